package com.rensato.impl;

/**
 * Run-time build settings. App.onCreate fills isDebuggable, LOGGING and VERSION; tests set
 * testMode before that.
 */
public class BuildConfig {
    public static boolean testMode = false;
    public static boolean isDebuggable = false;
    public static boolean LOGGING = false;
    public static boolean FEATURE_PAY_WITH_FLYWHEEL_BLE = false;
    public static String VERSION;

    private static String gcmRegistrationID;

    public static String getGcmRegistrationID() {
        return gcmRegistrationID;
    }

    public static void setGcmRegistrationID(String id) {
        gcmRegistrationID = id;
    }

    /**
     * Base URL of the server. Read on every call, so an environment switch in About applies to
     * the next Hoot instance.
     */
    public static String getElroyServerName() {
        return Account.getInstance().getServerURL();
    }
}
