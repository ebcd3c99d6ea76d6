/*
 * Stores push state in the private "push_state" preferences: the consent flag, a random
 * per-install device id, and the notification cursor. The cursor defaults to -1, the unregistered
 * sentinel, when unset.
 */
package app.zendato.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Persisted push state: the app's consent and the identity of this device.
 *
 * <p>The {@code enabled} flag is the authoritative on/off switch.
 */
public final class PushState {
    /** Cursor sentinel: the device has no server-side registration yet. */
    static final long UNREGISTERED = -1;

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CURSOR = "cursor";

    static final String PREFS = "push_state";

    private PushState() {}

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    static void setEnabled(Context context, boolean enabled) {
        // `commit` writes synchronously, so the new value is on disk before the caller continues
        // or releases the worker lock.
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    /** Stable per install; minted on first use so re-enabling stays one device. */
    static synchronized String deviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    static long cursor(Context context) {
        // A fresh install has no stored cursor and so reads as unregistered, which makes the first
        // poll register.
        return prefs(context).getLong(KEY_CURSOR, UNREGISTERED);
    }

    static void setCursor(Context context, long cursor) {
        prefs(context).edit().putLong(KEY_CURSOR, cursor).commit();
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so callers may pass any context without it being
        // retained.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
