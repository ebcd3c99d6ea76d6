/*
 * Performs the widget HTTP calls against a backend origin and reduces every response to a small
 * Outcome, sometimes with the JSON "data" object. The public entry points build a URL from the
 * origin and a fixed path, then hand it to request or to the private postAction. Both of those
 * open the connection through open, which sets the method, timeouts, bearer token, Accept and
 * client-version headers, and turns off redirects. Statuses the callers do not handle themselves
 * go through outcome; any I/O, JSON or runtime error, an oversized body or a success:false
 * envelope ends as TEMPORARY_FAILURE. Each connection is disconnected in a finally block, and no
 * state is kept between calls.
 */
package app.zendato.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Blocking REST client for the widget endpoints. */
final class WidgetApi {
    /**
     * Applied separately to connecting and to each read, so one call can block for longer than 15
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * 1 MiB, or 1,048,576 bytes; readBody fails once the next chunk would pass it.
     */
    private static final int MAX_BODY_BYTES = 1024 * 1024;
    /**
     * Action URLs append "<actionKey>/<rowId>" to this path.
     */
    private static final String ACTIONS_PATH = "/api/v1/widgets/actions/";
    /**
     * Shared base: "/devices" for registration, "/devices/<id>" for removal, and a query string
     * for listing.
     */
    private static final String NOTIFICATIONS_PATH = "/api/v1/widgets/notifications";

    private WidgetApi() {}

    /**
     * TEMPORARY_FAILURE is the catch-all for network errors, bad envelopes, unfollowed redirects
     * and every status without its own mapping.
     */
    enum Outcome { OK, UNAUTHORIZED, NOT_FOUND, UPGRADE_REQUIRED, TEMPORARY_FAILURE }

    /**
     * data is only set together with OK, and even then it may be null for a DELETE.
     */
    static final class Result {
        final Outcome outcome;
        /** The "data" object; null when the response carried none. */
        final JSONObject data;

        Result(Outcome outcome, JSONObject data) {
            this.outcome = outcome;
            this.data = data;
        }
    }

    /**
     * GETs the kind's path, e.g. origin + "/api/v1/widgets/your-day", and returns the data object
     * unparsed.
     */
    static Result fetch(Context context, String origin, String token, WidgetKind kind) {
        return request(context, origin + kind.path, "GET", token, null);
    }

    /** Registers this device with the backend. */
    static Result registerDevice(Context context, String origin, String token, String deviceId) {
        String body;
        try {
            // put declares JSONException; if it throws, the call reports TEMPORARY_FAILURE without
            // touching the network.
            body = new JSONObject().put("device_id", deviceId).toString();
        } catch (JSONException error) {
            return new Result(Outcome.TEMPORARY_FAILURE, null);
        }
        // A POST needs a "data" object in a successful envelope; request reports TEMPORARY_FAILURE
        // without one.
        return request(context, origin + NOTIFICATIONS_PATH
                + "/devices", "POST", token, body);
    }

    /** Fetches the device's notifications after the given position. */
    static Result deviceNotifications(
            Context context, String origin, String token, String deviceId, long after) {
        // deviceId is percent-encoded and after is written in decimal, e.g.
        // "?device_id=a%20b&after=42".
        return request(context, origin + NOTIFICATIONS_PATH
                + "?device_id=" + Uri.encode(deviceId) + "&after=" + after, "GET", token, null);
    }

    /** Removes this device's registration. */
    static Outcome unregisterDevice(Context context, String origin, String token, String deviceId) {
        // Only the outcome is kept; for DELETE, request accepts a success envelope with no data
        // and still returns OK.
        return request(context, origin + NOTIFICATIONS_PATH + "/devices/"
                + Uri.encode(deviceId), "DELETE", token, null).outcome;
    }

    /**
     * Shared by fetch and the notification calls: it writes an optional JSON body, then maps the
     * status and the envelope to a Result.
     */
    private static Result request(
            Context context, String url, String method, String token, String body) {
        HttpURLConnection connection = null;
        try {
            connection = open(context, url, method, token);
            // A null body sends no request entity, as used for GET and DELETE.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Sends a Content-Length matching the UTF-8 byte count rather than the character
                // count.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(bytes);
                }
            }
            // Sends the request if it has not been sent yet, and blocks until the status line
            // arrives.
            int status = connection.getResponseCode();
            // Checked here because outcome() has no NOT_FOUND branch.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return new Result(Outcome.NOT_FOUND, null);
            }
            // Any other non-200 status, including 204 or an unfollowed 302, goes through
            // outcome().
            if (status != HttpURLConnection.HTTP_OK) {
                return new Result(outcome(status), null);
            }

            // A non-JSON body, or one past MAX_BODY_BYTES, throws and ends in the catch below.
            JSONObject json = new JSONObject(readBody(connection.getInputStream()));
            // A missing or false "success" flag counts as failure even with status 200.
            if (!json.optBoolean("success", false)) {
                return new Result(Outcome.TEMPORARY_FAILURE, null);
            }
            JSONObject data = json.optJSONObject("data");
            // DELETE has no payload in the envelope.
            if (data != null || "DELETE".equals(method)) {
                return new Result(Outcome.OK, data);
            }
            return new Result(Outcome.TEMPORARY_FAILURE, null);
        } catch (IOException | JSONException | RuntimeException error) {
            return new Result(Outcome.TEMPORARY_FAILURE, null);
        } finally {
            // connection is null only when open() threw; otherwise it is released on every return
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Posts an action without a body. */
    static Outcome postAction(
            Context context, String origin, String token, String actionKey, String rowId) {
        return postAction(context, origin, token, actionKey, rowId, false, null);
    }

    /** Posts an action with an explicit {"value":...} body. */
    static Outcome postAction(
            Context context, String origin, String token, String actionKey, String rowId,
            Integer value) {
        return postAction(context, origin, token, actionKey, rowId, true, value);
    }

    /**
     * Checks the key and row id locally before building the URL, so an invalid value never becomes
     * a path segment; invalid input reports NOT_FOUND without a request. Unlike request, the reply
     * body is never read.
     */
    private static Outcome postAction(
            Context context, String origin, String token, String actionKey, String rowId,
            boolean withValue, Integer value) {
        if (!WidgetPayload.isValidActionKey(actionKey) || !WidgetPayload.isValidRowId(rowId)) {
            return Outcome.NOT_FOUND;
        }
        HttpURLConnection connection = null;
        try {
            connection = open(context, origin + ACTIONS_PATH + actionKey + "/" + rowId,
                    "POST", token);
            connection.setDoOutput(true);
            if (withValue) {
                // Written by hand: 3 gives {"value":3}, and null gives {"value":null}, which
                // differs from the no-body overload.
                byte[] body = ("{\"value\":" + (value != null ? value.toString() : "null")
                        + "}").getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            } else {
                // The no-value overload still POSTs, with Content-Length 0; closing the stream
                // completes the empty body.
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }

            int status = connection.getResponseCode();
            // Only 200 counts as success; 201 or 204 would fall through to outcome() as
            // TEMPORARY_FAILURE.
            if (status == HttpURLConnection.HTTP_OK) {
                return Outcome.OK;
            }
            // Forbidden and missing rows both map to NOT_FOUND.
            if (status == HttpURLConnection.HTTP_FORBIDDEN
                    || status == HttpURLConnection.HTTP_NOT_FOUND) {
                return Outcome.NOT_FOUND;
            }
            return outcome(status);
        } catch (IOException | RuntimeException error) {
            return Outcome.TEMPORARY_FAILURE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Does not connect yet, so callers can still set body options before getOutputStream or
     * getResponseCode opens the connection.
     */
    private static HttpURLConnection open(Context context, String url, String method, String token)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        // Never follow redirects.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Client-Version", appVersion(context));
        return connection;
    }

    /**
     * Handles the statuses the callers left over: 401 becomes UNAUTHORIZED, and 426 (Upgrade
     * Required, which has no HttpURLConnection constant) becomes UPGRADE_REQUIRED. Anything else,
     * e.g. 500 or 302, becomes TEMPORARY_FAILURE.
     */
    private static Outcome outcome(int status) {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return Outcome.UNAUTHORIZED;
        }
        if (status == 426) {
            return Outcome.UPGRADE_REQUIRED;
        }
        return Outcome.TEMPORARY_FAILURE;
    }

    /** Reads the body, failing once it exceeds {@link #MAX_BODY_BYTES}. */
    private static String readBody(InputStream input) throws IOException {
        // try-with-resources closes the stream even when the size check throws.
        try (InputStream stream = input) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                // Checked before writing, so the buffer never exceeds the cap: with 1,044,480
                // bytes buffered, a full 8192-byte read makes 1,052,672 > 1,048,576 and throws.
                if (buffer.size() + read > MAX_BODY_BYTES) {
                    throw new IOException("Response too large");
                }
                buffer.write(chunk, 0, read);
            }
            // Always decoded as UTF-8, whatever charset the response headers name.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads this app's own versionName; both a null name and NameNotFoundException give an empty
     * header value.
     */
    private static String appVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException error) {
            return "";
        }
    }
}
