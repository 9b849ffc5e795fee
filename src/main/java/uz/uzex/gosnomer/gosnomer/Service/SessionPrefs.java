/*
 * Stores session values as strings in the app's default SharedPreferences, with one fixed key per
 * value. The values are the token key, filter, last filter URL, password, UUID, username, user id,
 * user type and version. Getters return null when a key has never been written or has been
 * removed. Setters use apply, which updates the in-memory preferences at once and writes to disk
 * in the background. clearSession uses commit, which writes synchronously.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SessionPrefs {

    public static void clearSession(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removes seven login-related keys, including the last filter URL. The UUID, filter and
        // version keys are kept, so the device id from AppSession survives a logout. commit blocks
        // until the write finishes, so a restart straight after clearing does not bring old values
        // back.
        prefs.edit()
                .remove("PREF_USERNAME_DXARID")
                .remove("PREF_USERID_DXARID")
                .remove("PREF_LAST_LIKE_DXArid")
                .remove("PREF_LAST_FILTER_URL")
                .remove("PREF_PASSWORD_DXARID")
                .remove("PREF_USERTYPE_DXARID")
                .remove("PREF_KEY_DXARID")
                .commit();
    }

    public static void setKey(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // AppSession loads this value into the rebuilt profile as its token.
        edit.putString("PREF_KEY_DXARID", key);
        edit.apply();
    }

    public static String getKey(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("PREF_KEY_DXARID", null);
    }
    public static void setFilter(Context context, String filter) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // clearSession does not remove this key, so the filter outlives a logout.
        edit.putString("PREF_FILTER_DXARID", filter);
        edit.apply();
    }

    public static String getFilter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("PREF_FILTER_DXARID", null);
    }

    public static void setLastFilterUrl(Context context, String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // No getter for this key appears here; clearSession removes it.
        edit.putString("PREF_LAST_FILTER_URL", url);
        edit.apply();
    }

    public static String getPassword(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // AppSession copies this into the rebuilt profile's password field.
        return prefs.getString("PREF_PASSWORD_DXARID", null);
    }

    public static void setPassword(Context context, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PREF_PASSWORD_DXARID", password);
        edit.apply();
    }

    public static String getUuid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null result tells the AppSession constructor to generate a new UUID and store it
        // through setUuid.
        return prefs.getString("PREF_UUID", null);
    }

    public static void setUuid(Context context, String uuid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PREF_UUID", uuid);
        // AppSession keeps its own copy of the id, and apply updates the in-memory preferences at
        // once, so the background disk write does not affect reads within the same process.
        edit.apply();
    }

    public static String getUsername(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("PREF_USERNAME_DXARID", null);
    }

    public static void setUsername(Context context, String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PREF_USERNAME_DXARID", username);
        edit.apply();
    }

    public static String getUserId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The user id is kept as a string, not a number, and is passed to the profile in that
        // form.
        return prefs.getString("PREF_USERID_DXARID", null);
    }

    public static void setUserId(Context context, String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PREF_USERID_DXARID", id);
        edit.apply();
    }

    public static String getUserType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // AppSession reads this value as the profile's account type.
        return prefs.getString("PREF_USERTYPE_DXARID", null);
    }

    public static void setUserType(Context context, String type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PREF_USERTYPE_DXARID", type);
        edit.apply();
    }

    public static String getVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The version key is not touched by clearSession.
        return prefs.getString("PREF_VER", null);
    }

    public static void setVersion(Context context, String ver) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PREF_VER", ver);
        edit.apply();
    }
}
