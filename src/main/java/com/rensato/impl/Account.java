/*
 * Keeps the signed-in passenger's credentials, last map position, debug settings and many one-shot
 * UI flags in one private SharedPreferences file, through a single lazily created Account. The
 * constructor calls load(), which copies stored values into the fields and pushes the stored
 * fake-GPS settings into LocationService. The field setters only change memory until save() writes
 * the fields back, while the flag and toggle methods read and commit directly. Several flag
 * methods read a boolean that defaults to true, store false and return what they read, so only
 * their first call returns true. All storage goes through getPrefs(), which a test can redirect
 * with setTestSharedPreferences().
 */
package com.rensato.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.rensato.UI;
import com.rensato.net.PaymentMethods;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Vector;

public class Account {
    private static final String TAG = "Account";
    /**
     * Every read and write in this class goes to the preferences file with this name, opened in
     * private mode, unless a test override is set.
     */
    public static final String PREFS_FILE_NAME = "cabulousdroidpassenger";
    /**
     * logout() stores an empty string under this key through saveJSONString(), and getJSONString()
     * then returns that empty string.
     */
    public static final String PASSENGER = "PASSENGER_OBJECT";
    private static final String SHOW_PAST_RIDE_INTRO = "SHOW_PAST_RIDE_INTRO";
    private static final String INVITE_FRIENDS_AFTER_RIDE = "SHOW_INVITE_FRIENDS_AFTER_RIDE";
    private static final String SHOW_PICKUP_LOCATION_BUBBLE_INTRO = "SHOW_PICKUP_LOCATION_BUBBLE_INTRO";

    /**
     * Filled from "firstLaunch" by load() and set to false there once the first-launch event is
     * scheduled, so the next save() stores false under that key.
     */
    private boolean firstLaunch = false;
    private String username = "";
    private String password = "";
    private String oAuthId;
    private String oAuthProvider;
    private String oAuthToken;
    /**
     * Kept as ints and round-tripped unchanged by save() and load() under "lastMapLat" and
     * "lastMapLng", defaulting to 0 when absent.
     */
    private int lastMapLat = 0;
    private int lastMapLng = 0;
    /**
     * Same value as the constant getServerURL() returns in non-debuggable builds; in debuggable
     * builds load() replaces it with the stored or staging value.
     */
    private String serverURL = "https://mobile.rideapp.example";
    private String defaultPaymentMethodId = null;

    /**
     * Created on the first getInstance() call and kept for the life of the process, so load() runs
     * once unless deleteAccount() calls it again.
     */
    private static Account instance;

    /**
     * When non-null, getPrefs() returns it instead of the app's file, and load() skips the
     * first-launch analytics event.
     */
    private static SharedPreferences testSharedPreferences;

    /**
     * Default constructor.
     */
    private Account() {
        // Loading here means every field, and LocationService's fake-GPS state, reflects storage
        // as soon as the instance exists.
        load();
    }

    /**
     * Get static instance of account.
     */
    public final static Account getInstance() {
        if (instance == null) {
            instance = new Account();
        }
        return instance;
    }

    /**
     * Must be set before the first getInstance() call for load() to read from it, because the
     * constructor has already loaded otherwise; passing null returns getPrefs() to the real file.
     */
    public static void setTestSharedPreferences(SharedPreferences testSharedPreferences) {
        Account.testSharedPreferences = testSharedPreferences;
    }

    /**
     * Defaults to false when the key is absent; setTosAccepted() only ever stores true, so only
     * deleteAccount() clearing the file makes this false again.
     */
    public static Boolean isTosAccepted() {
        return getPrefs().getBoolean("isTosAccepted", false);
    }

    public static void setTosAccepted() {
        getPrefs().edit().putBoolean("isTosAccepted", true).commit();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOAuthToken(String oAuthToken) {
        this.oAuthToken = oAuthToken;
    }

    public String getOAuthToken() {
        return oAuthToken;
    }

    public void setOAuthId(String oAuthId) {
        this.oAuthId = oAuthId;
    }

    public String getOAuthId() {
        return oAuthId;
    }

    public void setOAuthProvider(String oAuthProvider) {
        this.oAuthProvider = oAuthProvider;
    }

    public String getOAuthProvider() {
        return oAuthProvider;
    }

    public boolean hasCredentials() {
        // True for a complete OAuth login (id, provider and token all non-empty) or for a
        // non-empty username and password pair; logout() empties all five, making this false.
        return isOAuthLogin() || (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(username));
    }

    public boolean isCrashlyticsEnabled() {
        boolean isCrashlyticsEnabled = true;

        // In non-debuggable builds the "crashlytics" preference is ignored and the result is
        // always true.
        if (BuildConfig.isDebuggable) {
            isCrashlyticsEnabled = getPrefs().getBoolean("crashlytics", true);
        }

        return isCrashlyticsEnabled;
    }

    public void enableCrashlytics(boolean isCrashlyticsEnabled) {
        SharedPreferences prefs = getPrefs();
        Editor editor = prefs.edit();
        editor.putBoolean("crashlytics", isCrashlyticsEnabled);
        editor.commit();
    }

    public boolean isBluetoothEnabled() {
        boolean isBluetoothEnabled = false;

        // In non-debuggable builds this is always false, whatever enableBluetooth() stored.
        if (BuildConfig.isDebuggable) {
            isBluetoothEnabled = getPrefs().getBoolean("bluetooth", false);
        }

        return isBluetoothEnabled;
    }

    public void enableBluetooth(boolean isBluetoothEnabled) {
        SharedPreferences prefs = getPrefs();
        Editor editor = prefs.edit();
        editor.putBoolean("bluetooth", isBluetoothEnabled);
        editor.commit();
    }

    public boolean shouldShowDontPayDriverReminder() {
        SharedPreferences prefs = getPrefs();
        // The counter is kept per username, so each account gets its own count.
        final String pref = "shownDontPayDriverReminder" + "_" + username;
        int shownDontPayDriverReminder = prefs.getInt(pref, 0);
        // Counter 0 stores 1 and returns true, 1 stores 2 and returns true, and 2 returns false,
        // so each username sees true on at most two calls.
        if (shownDontPayDriverReminder >= 2) {
            // just show the reminder twice max
            return false;
        }

        Editor editor = prefs.edit();
        editor.putInt(pref, shownDontPayDriverReminder + 1);
        editor.commit();

        return true;
    }

    public boolean shouldShowUpdateRecommended(final String serverVersion) {
        SharedPreferences prefs = getPrefs();
        final String pref = "shouldShowUpdateRecommended";
        String serverVersionStored = prefs.getString(pref, null);
        // serverVersion must not be null, since equals() is called on it; a stored null never
        // matches, so the first call returns true and stores the version, and only a different
        // version returns true again.
        if (serverVersion.equals(serverVersionStored)) {
            // dont show the reminder again if it has been shown once for this version
            return false;
        }

        Editor editor = prefs.edit();
        editor.putString(pref, serverVersion);
        editor.commit();

        return true;
    }

    public void showInviteFriendsNextTimeAfterRide() {
        SharedPreferences prefs = getPrefs();
        Editor editor = prefs.edit();

        // Writes only when the key is absent, so a flag that showInviteFriendsAfterRide() already
        // consumed (stored false) is not re-armed.
        if (!prefs.contains(INVITE_FRIENDS_AFTER_RIDE)) {
            editor.putBoolean(INVITE_FRIENDS_AFTER_RIDE, true);
            editor.commit();
        }
    }

    public boolean showInviteFriendsAfterRide(){
        SharedPreferences prefs = getPrefs();
        Editor editor = prefs.edit();

        // Absent key stores true and returns false; stored true is reset to false and returns
        // true; stored false returns false. From a fresh file, the first call returns false and
        // the second true.
        if (prefs.contains(INVITE_FRIENDS_AFTER_RIDE)) {
            boolean flag = prefs.getBoolean(INVITE_FRIENDS_AFTER_RIDE, false);
            if (flag) {
                editor.putBoolean(INVITE_FRIENDS_AFTER_RIDE, false);
                editor.commit();
                return true;
            }
        } else {
            editor.putBoolean(INVITE_FRIENDS_AFTER_RIDE, true);
            editor.commit();
        }

        return false;
    }

    private static SharedPreferences getPrefs() {
        // The test override wins over the app context, so tests never touch the real file.
        if(testSharedPreferences != null) {
            return testSharedPreferences;
        }

        Context context = App.getContext();
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads "firstInstall" without changing it.
     *
     * @return true if it is the first install or false otherwise.
     */
    public boolean isFirstInstallRO() {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean("firstInstall", true);
    }

    /**
     * This method checks "firstInstall" first and then sets it to false if it was true.
     *
     * @return true if it is the first install or false otherwise.
     */
    public boolean isFirstInstall() {
        SharedPreferences prefs = getPrefs();
        // Shares the "firstInstall" key with isFirstInstallRO(), which returns false once this
        // method has run.
        boolean firstInstall = prefs.getBoolean("firstInstall", true);
        if (firstInstall) {
            Editor editor = prefs.edit();
            editor.putBoolean("firstInstall", false);
            editor.commit();
        }
        return firstInstall;
    }

    /**
     * This method checks "firstLaunch" first and then sets the value immediately.
     *
     * @return true if it is the first launch or false otherwise.
     */
    public boolean isFirstLaunch() {
        SharedPreferences prefs = getPrefs();
        // Uses the same "firstLaunch" key that save() writes from the field, so a save() after
        // load() on first launch stores false and this then returns false.
        boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
        if (firstLaunch) {
            Editor editor = prefs.edit();
            editor.putBoolean("firstLaunch", false);
            editor.commit();
        }
        return firstLaunch;
    }

    /**
     * This method checks "firstPickupDetails" first and then sets the value immediately.
     *
     * @return true if the pickup details are shown for the first time or false otherwise.
     */
    public boolean isPickupDetailsFirsttime() {
        SharedPreferences prefs = getPrefs();
        boolean firstPickupDetails = prefs.getBoolean("firstPickupDetails", true);
        if (firstPickupDetails) {
            Editor editor = prefs.edit();
            editor.putBoolean("firstPickupDetails", false);
            editor.commit();
        }
        return firstPickupDetails;
    }

    /**
     * This method checks "isShowPickupLocationBubbleIntro" and then sets the value immediately.
     *
     * @return always false.
     */
    public boolean isShowPickupLocationBubbleIntro() {
        SharedPreferences prefs = getPrefs();
        // The stored flag is cleared on the first call, but the returned value does not depend on
        // it.
        boolean isShowPickupLocationBubbleIntro = prefs.getBoolean(SHOW_PICKUP_LOCATION_BUBBLE_INTRO, true);
        if (isShowPickupLocationBubbleIntro) {
            Editor editor = prefs.edit();
            editor.putBoolean(SHOW_PICKUP_LOCATION_BUBBLE_INTRO, false);
            editor.commit();
        }

        return false;
    }

    /**
     * This method checks "isShowPastRideIntro" and then sets the value immediately.
     *
     * @return always false.
     */
    public boolean isShowPastRideIntro() {
        SharedPreferences prefs = getPrefs();
        boolean isShowPastRideIntro = prefs.getBoolean(SHOW_PAST_RIDE_INTRO, true);
        if (isShowPastRideIntro) {
            Editor editor = prefs.edit();
            editor.putBoolean(SHOW_PAST_RIDE_INTRO, false);
            editor.commit();
        }

        return false;
    }

    public boolean isFirstCreditCardAdd() {
        SharedPreferences prefs = getPrefs();
        boolean firstCC = prefs.getBoolean("firstCCAdd", true);
        // The flag is cleared only when exactly one payment method is cached, and that call still
        // returns true; with zero or several cached methods it keeps returning true without
        // changing storage.
        if (firstCC && PaymentMethods.getCachedPaymentMethods().size() == 1) {
            Editor editor = prefs.edit();
            editor.putBoolean("firstCCAdd", false);
            editor.commit();
        }
        return firstCC;
    }

    public boolean isFirstAttempt() {
        SharedPreferences prefs = getPrefs();
        boolean firstAttempt = prefs.getBoolean("firstAttempt", true);
        if (firstAttempt) {
            Editor editor = prefs.edit();
            editor.putBoolean("firstAttempt", false);
            editor.commit();
        }
        return firstAttempt;
    }

    public boolean isFirstAttemptAfterComplete() {
        SharedPreferences prefs = getPrefs();
        boolean firstAttemptAfterComplete = prefs.getBoolean("firstAttemptAfterComplete", true);
        boolean completedRide = prefs.getBoolean("completedRide", false);
        // Before completedRide() has stored true, this returns false without consuming the flag,
        // so the single true result comes on the first call after a completed ride.
        if (completedRide && firstAttemptAfterComplete) {
            Editor editor = prefs.edit();
            editor.putBoolean("firstAttemptAfterComplete", false);
            editor.commit();
        }
        return completedRide && firstAttemptAfterComplete;
    }

    public boolean isRegistrationNoPromo() {
        SharedPreferences prefs = getPrefs();
        boolean firstRegistrationNoPromo = prefs.getBoolean("registrationNoPromo", true);
        if (firstRegistrationNoPromo) {
            Editor editor = prefs.edit();
            editor.putBoolean("registrationNoPromo", false);
            editor.commit();
        }

        return firstRegistrationNoPromo;
    }

    public boolean isRegistrationWithPromo() {
        SharedPreferences prefs = getPrefs();
        boolean firstRegistrationWithPromo = prefs.getBoolean("registrationWithPromo", true);
        if (firstRegistrationWithPromo) {
            Editor editor = prefs.edit();
            editor.putBoolean("registrationWithPromo", false);
            editor.commit();
        }

        return firstRegistrationWithPromo;
    }

    public boolean isOAuthLogin() {
        return !TextUtils.isEmpty(oAuthId) && !TextUtils.isEmpty(oAuthProvider) && !TextUtils.isEmpty(oAuthToken);
    }

    public void completedRide() {
        SharedPreferences prefs = getPrefs();
        boolean completedRide = prefs.getBoolean("completedRide", false);
        // Once true, the key is never written again by this class, except by deleteAccount()
        // clearing everything.
        if (!completedRide) {
            Editor editor = prefs.edit();
            editor.putBoolean("completedRide", true);
            editor.commit();
        }
    }

    /**
     * The value comes first and the key second; any key can be used, including ones this class
     * reads elsewhere.
     */
    public void saveJSONString(String json, String extra) {
        SharedPreferences prefs = getPrefs();
        Editor editor = prefs.edit();
        editor.putString(extra, json);
        editor.commit();
    }

    public String getJSONString(String extra) {
        SharedPreferences prefs = getPrefs();
        // An absent key yields an empty string, the same value logout() stores under PASSENGER.
        return prefs.getString(extra, "");
    }

    public void deleteAccount() {
        SharedPreferences prefs = getPrefs();
        // Clears every key in the file, including the terms-accepted flag, every one-shot flag,
        // the payment method id and the fake-GPS settings.
        prefs.edit().clear().commit();

        username = "";
        password = "";
        lastMapLat = 0;
        lastMapLng = 0;
        // In debuggable builds load() below replaces this with the stored or staging default,
        // which after the clear is the staging address.
        serverURL = "https://mobile.rideapp.example";

        // Reloading from the empty file resets the OAuth fields to empty, the payment method id to
        // null, fake GPS to off at 0,0, and sets firstLaunch to true, so the first-launch event is
        // scheduled again outside tests.
        load();
    }

    public int getLastMapLat() {
        return lastMapLat;
    }

    public void setLastMapLat(int lastLat) {
        this.lastMapLat = lastLat;
    }

    public int getLastMapLng() {
        return lastMapLng;
    }

    public void setLastMapLng(int lastLng) {
        this.lastMapLng = lastLng;
    }

    public String getServerURL() {
        // Non-debuggable builds always return this constant, whatever the field holds.
        String ret = "https://mobile.rideapp.example";

        if (BuildConfig.isDebuggable) {
            ret = serverURL;
        }

        return ret;
    }

    public void setServerURL(String serverURL) {
        // Ignored in non-debuggable builds, so the field keeps its initial value there.
        if (BuildConfig.isDebuggable) {
            this.serverURL = serverURL;
        }
    }

    /**
     * Reset local storage.
     */
    public void logout() {
        setUsername("");
        setPassword("");
        setOAuthId("");
        setOAuthProvider("");
        setOAuthToken("");
        // Unlike deleteAccount(), only the credential keys and the passenger entry change; all
        // flags and settings are kept.
        saveJSONString("", PASSENGER);
        save();
    }

    public void save() {
        final double longitude;
        final double latitude;
        final boolean useFakeGps;

        SharedPreferences prefs = getPrefs();
        Editor editor = prefs.edit();
        editor.putBoolean("firstLaunch", firstLaunch);
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putString("oAuthToken", oAuthToken);
        editor.putString("oAuthId", oAuthId);
        editor.putString("oAuthProvider", oAuthProvider);
        editor.putInt("lastMapLat", lastMapLat);
        editor.putInt("lastMapLng", lastMapLng);
        // The server address is only persisted in debuggable builds, matching load() reading it
        // only there.
        if (BuildConfig.isDebuggable) {
            editor.putString("serverURL", serverURL);
        }
        editor.putString("defaultPaymentMethodId", defaultPaymentMethodId);

        // Store GPS config
        useFakeGps = LocationService.getInstance().getUseFakeGps();
        editor.putBoolean("useFakeGps", useFakeGps);

        longitude = LocationService.getInstance().getFakeLongitude();
        // Degrees are stored as microdegrees in an int, truncated toward zero: 37.7749295 becomes
        // 37774929, which load() turns back into 37.774929.
        editor.putInt("fakeLongitude", (int) (longitude * 1e6));

        latitude = LocationService.getInstance().getFakeLatitude();
        editor.putInt("fakeLatitude", (int) (latitude * 1e6));

        editor.commit();
    }

    private boolean load() {
        SharedPreferences prefs = getPrefs();

        // Missing keys give an empty, not null, username, password and OAuth fields, so
        // hasCredentials() starts false on a fresh file.
        firstLaunch = prefs.getBoolean("firstLaunch", true);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        oAuthToken = prefs.getString("oAuthToken", "");
        oAuthId = prefs.getString("oAuthId", "");
        oAuthProvider = prefs.getString("oAuthProvider", "");
        lastMapLat = prefs.getInt("lastMapLat", 0);
        lastMapLng = prefs.getInt("lastMapLng", 0);
        final boolean useFakeGps;
        final double fakeLatitude;
        final double fakeLongitude;

        useFakeGps = prefs.getBoolean("useFakeGps", false);
        // Undoes the scaling from save(); with no stored value the fake position is 0,0.
        fakeLongitude = prefs.getInt("fakeLongitude", 0) / 1e6;
        fakeLatitude = prefs.getInt("fakeLatitude", 0) / 1e6;

        if (BuildConfig.isDebuggable) {
            // A debuggable build with no stored address uses the staging default rather than the
            // field's initial value.
            serverURL = prefs.getString("serverURL", "https://mobile-staging.rideapp.example");
        }
        defaultPaymentMethodId = prefs.getString("defaultPaymentMethodId", null);

        LocationService.getInstance().setUseFakeGps(useFakeGps);
        LocationService.getInstance().setFakeLatitude(fakeLatitude);
        LocationService.getInstance().setFakeLongitude(fakeLongitude);

        // Runs on every load() from a file whose "firstLaunch" is still true, so until save()
        // stores false the event can be scheduled again on the next load.
        if (firstLaunch && testSharedPreferences == null) {
            firstLaunch = false;

            // The analytics calls are posted through UI.invokeLater() instead of being made inside
            // load().
            UI.invokeLater(new Runnable() {
                public void run() {
                    AnalyticsService.trackEvent("first_launch", "Account");
                    AnalyticsService.flush();
                }
            });
        }

        // Always returns true; the constructor and deleteAccount() ignore the result.
        return true;
    }

    public boolean isAccountWithPT(){
        final String username = getUsername();
        // load() never sets null, but setUsername(null) can, and equals() below needs a non-null
        // username.
        if(username == null){
            return false;
        }
        final SharedPreferences prefs = getPrefs();
        // A missing key reads as an empty JSON array, so the loop runs zero times and the result
        // is false.
        final String dataString = prefs.getString("paratransit_cards", "[]");
        final Type type = new TypeToken<ArrayList<ParatransitCardHolder>>() {}.getType();
        final ArrayList<ParatransitCardHolder> cardList = App.getGson().fromJson(dataString, type);
        for(ParatransitCardHolder profile : cardList){
            if(username.equals(profile.mAccount)){
                // An entry for this username counts if it has either a single non-empty card
                // number or a non-empty list of numbers; other entries for the same username are
                // still checked if one fails.
                if(!TextUtils.isEmpty(profile.mParatransitCardNumber) || !profile.mParatransitCardNumbers.isEmpty()){
                    return true;
                }
            }
        }
        return false;
    }

    public void clearAccountPT(){
        final String username = getUsername();
        if(username == null){
            return;
        }
        final SharedPreferences prefs = getPrefs();
        final String dataString = prefs.getString("paratransit_cards", "[]");
        final Type type = new TypeToken<ArrayList<ParatransitCardHolder>>() {}.getType();
        final ArrayList<ParatransitCardHolder> cardList = App.getGson().fromJson(dataString, type);
        for(ParatransitCardHolder holder : cardList){
            // Only the first entry for the username is removed; any later duplicates stay in the
            // list that is written back.
            if(username.equals(holder.mAccount)){
                cardList.remove(holder);
                // Stopping right after remove() is what keeps the for-each iterator from throwing
                // ConcurrentModificationException on its next step.
                break;
            }
        }
        final Editor editor = prefs.edit();
        final Type typeToken = new TypeToken<ArrayList<ParatransitCardHolder>>() {}.getType();
        // The whole list is written back even when nothing matched, replacing a missing key with
        // the serialized empty list.
        editor.putString("paratransit_cards", App.getGson().toJson(cardList, typeToken));
        editor.commit();
    }

    @Deprecated
    private static class ParatransitCardHolder implements Serializable {
        private static final long serialVersionUID = 7305752089084279994L;

        @SerializedName("account")
        public String mAccount;

        @SerializedName("paratransit_card_number")
        public String mParatransitCardNumber;

        @SerializedName("paratransit_card_numbers")
        public Vector<String> mParatransitCardNumbers = new Vector<String>();

        @SerializedName("default_paratransit_card")
        public int mDefaultCardIndex = -1;
    }
}
