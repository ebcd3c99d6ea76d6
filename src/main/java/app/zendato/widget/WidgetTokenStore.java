/*
 * Stores the widget sign-in that the web page hands over with "setToken" in the private
 * "widget_token" preferences: the bearer token, its expiry in epoch milliseconds and the origin of
 * the API. An expired token reads as none.
 */
package app.zendato.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** The widgets' bearer token and the API origin it belongs to. */
public final class WidgetTokenStore {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_API_URL = "api_url";

    static final String PREFS = "widget_token";

    private WidgetTokenStore() {}

    /**
     * Stores the token with its ISO expiry and the API's origin. Returns false, storing nothing,
     * when the expiry can't be read or the url has no http(s) scheme and host.
     */
    public static synchronized boolean save(Context context, String token, String expiresAt,
            String apiUrl) {
        long expires = IsoTime.parse(expiresAt);
        String origin = origin(apiUrl);
        if (token.isEmpty() || expires < 0 || origin == null) {
            return false;
        }
        // `commit` writes synchronously, so a fetch queued after the save sees the new token.
        return prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putLong(KEY_EXPIRES_AT, expires)
                .putString(KEY_API_URL, origin)
                .commit();
    }

    /** True when there is no token or it has expired. */
    public static boolean needsToken(Context context) {
        return readToken(context) == null;
    }

    /** The stored token, or null when there is none or it has expired. */
    public static synchronized String readToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null || prefs.getLong(KEY_EXPIRES_AT, 0) <= System.currentTimeMillis()) {
            return null;
        }
        return token;
    }

    /** The API origin stored with the token, e.g. "https://api.example", or null. */
    public static String apiUrl(Context context) {
        return prefs(context).getString(KEY_API_URL, null);
    }

    /** Removes the token only while it is still the given one, so a newer sign-in survives. */
    public static synchronized void clearIfCurrent(Context context, String token) {
        if (token != null && token.equals(prefs(context).getString(KEY_TOKEN, null))) {
            clear(context);
        }
    }

    public static synchronized void clear(Context context) {
        prefs(context).edit().clear().commit();
    }

    /** scheme://host[:port] of an http(s) url, or null. */
    private static String origin(String url) {
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            return null;
        }
        return scheme.toLowerCase() + "://" + uri.getEncodedAuthority().replaceFirst("^.*@", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
