package com.rensato.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.rensato.impl.App;

import java.util.Map;

/**
 * Class for keeping track of installation params
 */
public class InstallationController {

    public static final String PREFS_NAME = "FlywheelInstallationPrefs";
    public static final String PROMOCODE_INSTALL_PARAMETER = "promo_code";

    /**
     * Method for saving installation params
     * @param context current context
     * @param params installation params
     */
    public static void processInstallationParams(Context context, Map<String,String> params) {
        // Mode 0 is MODE_PRIVATE. getPromoCode reads the same file through the application
        // context.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // Only promo_code is stored; other keys are ignored.
        if(params.containsKey(PROMOCODE_INSTALL_PARAMETER)){
            // commit writes synchronously on the calling thread.
            prefs.edit().putString(PROMOCODE_INSTALL_PARAMETER, params.get(PROMOCODE_INSTALL_PARAMETER)).commit();
        }
    }

    /**
     * Get stored promo code
     * @return promo code
     */
    public static String getPromoCode(){
        SharedPreferences prefs = getPrefs();
        // Returns an empty string when no code is stored.
        return prefs.getString(PROMOCODE_INSTALL_PARAMETER, "");
    }

    /**
     * Clear stored promo code
     */
    public static void clearPromoCode() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().remove(PROMOCODE_INSTALL_PARAMETER).commit();
    }

    private static SharedPreferences getPrefs() {
        SharedPreferences prefs = App.getContext().getSharedPreferences(PREFS_NAME, 0);
        return prefs;
    }
}
