/*
 * Keeps the app's session, ntfy subscription, version floor and onboarding flags as keys in one
 * private SharedPreferences file, read and written through paired getters and setters. Each setter
 * commits with apply(), so later reads in the same process see the new value at once while the
 * disk write happens in the background. Instances are thin wrappers: get builds a new one each
 * call, and all of them read the same file through the application context. The clear methods
 * remove related keys in one edit, so those keys disappear together.
 */
package com.zentania.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored state: the web session, the ntfy subscription, the hard version floor and the
 * push onboarding flags. Kept in private SharedPreferences.
 */
public final class SecureStore {
    private static final String SESSION_TOKEN = "session_token";
    private static final String OWNER = "owner";
    private static final String PAGE_SESSION_ORIGIN = "page_session_origin";
    private static final String NTFY_SERVER = "ntfy_server";
    private static final String NTFY_TOPIC = "ntfy_topic";
    private static final String NTFY_LAST_ID = "ntfy_last_id";
    private static final String FORCE_BLOCKED_MIN_CODE = "force_blocked_min_code";
    private static final String PUSH_ONBOARDED = "push_onboarded";
    private static final String NOTIF_HINT_SHOWN = "notif_hint_shown";
    private static final String PENDING_BETA_APK_PATH = "pending_beta_apk_path";

    private final SharedPreferences prefs;

    public SecureStore(Context context) {
        // Going through the application context means the store keeps no reference to an activity
        // passed in. MODE_PRIVATE limits the file to this app's user id.
        prefs = context.getApplicationContext().getSharedPreferences("dada_secure", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new wrapper on every call. State lives in the preferences file, so any two
     * instances see the same values.
     */
    public static SecureStore get(Context context) {
        return new SecureStore(context);
    }

    /**
     * Null until a token is set, and null again after clearSession.
     */
    public String getSessionToken() { return prefs.getString(SESSION_TOKEN, null); }

    public void setSessionToken(String token) { prefs.edit().putString(SESSION_TOKEN, token).apply(); }

    public boolean isOwner() { return prefs.getBoolean(OWNER, false); }

    public void setOwner(boolean owner) { prefs.edit().putBoolean(OWNER, owner).apply(); }

    public String getPageSessionOrigin() { return prefs.getString(PAGE_SESSION_ORIGIN, null); }

    public void setPageSessionOrigin(String origin) { prefs.edit().putString(PAGE_SESSION_ORIGIN, origin).apply(); }

    public String getNtfyServer() { return prefs.getString(NTFY_SERVER, null); }

    public void setNtfyServer(String server) { prefs.edit().putString(NTFY_SERVER, server).apply(); }

    public String getNtfyTopic() { return prefs.getString(NTFY_TOPIC, null); }

    public void setNtfyTopic(String topic) { prefs.edit().putString(NTFY_TOPIC, topic).apply(); }

    /**
     * Null before any id is stored and after clearPushState.
     */
    public String getNtfyLastId() { return prefs.getString(NTFY_LAST_ID, null); }

    public void setNtfyLastId(String id) { prefs.edit().putString(NTFY_LAST_ID, id).apply(); }

    /** The highest minimum_build seen; -1 when none. */
    public int getForceBlockedMinCode() { return prefs.getInt(FORCE_BLOCKED_MIN_CODE, -1); }

    /**
     * Writes the given code unconditionally and does not compare it with the stored value.
     */
    public void setForceBlockedMinCode(int code) { prefs.edit().putInt(FORCE_BLOCKED_MIN_CODE, code).apply(); }

    public boolean getPushOnboarded() { return prefs.getBoolean(PUSH_ONBOARDED, false); }

    public void setPushOnboarded(boolean done) { prefs.edit().putBoolean(PUSH_ONBOARDED, done).apply(); }

    public boolean getNotifHintShown() { return prefs.getBoolean(NOTIF_HINT_SHOWN, false); }

    public void setNotifHintShown(boolean shown) { prefs.edit().putBoolean(NOTIF_HINT_SHOWN, shown).apply(); }

    public String getPendingBetaApkPath() { return prefs.getString(PENDING_BETA_APK_PATH, null); }

    public void setPendingBetaApkPath(String path) { prefs.edit().putString(PENDING_BETA_APK_PATH, path).apply(); }

    /** Drops the web session: token, owner flag and the page origin it was bound to. */
    public void clearSession() {
        // A single edit removes all three keys, so after the apply no reader sees a token without
        // its owner flag or origin.
        prefs.edit().remove(SESSION_TOKEN).remove(OWNER).remove(PAGE_SESSION_ORIGIN).apply();
    }

    /** Drops the ntfy subscription and its resume cursor. */
    public void clearPushState() {
        // These keys are separate from the session keys, so clearSession leaves them in place
        // until this method runs too.
        prefs.edit().remove(NTFY_SERVER).remove(NTFY_TOPIC).remove(NTFY_LAST_ID).apply();
    }

    public void clearPendingBeta() {
        // Removes only the stored path; any file at that path is left untouched here.
        prefs.edit().remove(PENDING_BETA_APK_PATH).apply();
    }
}
