/*
 * Connects the web page to the home-screen widgets through a WebMessageListener. The page posts
 * JSON text with a "type" field, onPostMessage dispatches it on the UI thread, and replies go back
 * through a JavaScriptReplyProxy. Token, cache and push work runs on a single-thread executor;
 * results that must reach the page are posted back to the main looper before sending. Routes and
 * paths requested before the page sends "ready" are kept and flushed in onReady, and a page load
 * clears the stored reply target. Enable-push requests that need the Android 13 notification
 * permission wait in awaitingPermission until onNotificationPermissionResult is called.
 */
package app.zendato;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.zendato.widget.PushSetup;
import app.zendato.widget.WidgetCache;
import app.zendato.widget.WidgetKind;
import app.zendato.widget.WidgetTokenStore;
import app.zendato.widget.WidgetWork;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brücke zwischen der Web-App und den Widgets: nimmt Nachrichten von
 * `window.ZendatoWidgets` entgegen und antwortet über denselben Kanal.
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    private static final String TAG = "WidgetBridge";
    /** Name des JS-Objekts, über das die Seite Nachrichten schickt. */
    private static final String JS_OBJECT = "ZendatoWidgets";
    /** Oberhalb dessen gehen wir von keiner echten Meldung aus. */
    private static final int MAX_MESSAGE_LENGTH = 16 * 1024;
    /**
     * Upper bound for the "id" of push requests, checked in pushRequest; an empty or longer id
     * drops the request without any reply.
     */
    private static final int MAX_REQUEST_ID_LENGTH = 64;

    /**
     * A single thread runs tasks in submission order, so a "refresh" or "clear" queued after
     * "setToken" sees the token already saved.
     */
    private final ExecutorService storage = Executors.newSingleThreadExecutor();
    /**
     * Used to hop back from the storage thread to the UI thread, where replyProxy is read and sent
     * on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Nur auf dem UI-Thread angefasst. */
    private JavaScriptReplyProxy replyProxy;
    /** Eine Route, die vor der Bridge kam. Nur die jüngste zählt. */
    private String pendingRouteKey;
    /**
     * May be null; only a non-null pendingRouteKey marks a pending route.
     */
    private String pendingRouteId;

    /** Aktivierungen, die auf die Antwort zur Benachrichtigungs-Erlaubnis warten. */
    private final List<PushRequest> awaitingPermission = new ArrayList<>();

    @Override
    public void load() {
        // The application context is captured by storage tasks that can outlive the activity.
        Context context = getContext().getApplicationContext();

        // Ohne WebMessageListener gibt es keine Bridge; die Widgets werden
        // dann als nicht unterstützt markiert.
        // `WebViewCompat.addWebMessageListener` wirft ohne Prüfung eine
        // UnsupportedOperationException.
        boolean supported = WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_LISTENER);
        if (supported) {
            try {
                WebViewCompat.addWebMessageListener(
                        getBridge().getWebView(),
                        JS_OBJECT,
                        // Nur die eigene Seite darf Nachrichten schicken.
                        Collections.singleton(getBridge().getLocalUrl()),
                        this::onPostMessage);
            } catch (IllegalArgumentException e) {
                // Ungültige Origin-Regel.
                Log.w(TAG, "Message listener not added", e);
                supported = false;
            }
        }

        // Copied into an effectively final local because the lambda cannot capture the reassigned
        // `supported`.
        boolean unsupported = !supported;
        storage.execute(() -> {
            // Runs whether or not the listener was added, so the stored flag is written with false
            // as well as true.
            if (WidgetCache.setDeviceUnsupported(context, unsupported)) {
                // Der Zustand hat sich geändert: die Widgets neu zeichnen.
                WidgetKind.updateAll(context);
            }
        });

        // Without a listener no page message can arrive, so no page-start hook is needed.
        if (!supported) {
            return;
        }

        // Neue Seite = neue JS-Realität: ein altes Antwort-Ziel gilt nicht mehr. Added once the
        // bridge is built: Capacitor's bridge builder replaces the listener list after the
        // plugins load.
        getBridge().executeOnMainThread(() -> getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // With no target, openRoute and openPath keep their request until the new page
                // sends "ready".
                replyProxy = null;
            }
        }));
    }

    @Override
    protected void handleOnDestroy() {
        // Already queued tasks still run; the executor rejects new submissions.
        storage.shutdown();
    }

    /**
     * Navigiert zu einer Route. Ist die Bridge schon da, geht sie direkt raus,
     * sonst wartet sie bis `ready`.
     */
    void openRoute(String key, String id) {
        // Read once into a local so the null check and the send use the same value.
        JavaScriptReplyProxy proxy = replyProxy;
        if (proxy != null) {
            sendNavigate(proxy, key, id);
        } else {
            // A later call overwrites an earlier one: two widget taps before "ready" leave only
            // the second route.
            pendingRouteKey = key;
            pendingRouteId = id;
        }
    }

    /** Öffnet einen Pfad; wartet wie {@link #openRoute} bis `ready`. */
    void openPath(String path) {
        JavaScriptReplyProxy proxy = replyProxy;
        if (proxy != null) {
            sendOpen(proxy, path);
        } else {
            // Kept apart from the pending route; if both are set, onReady sends the route first,
            // then the path.
            pendingPath = path;
        }
    }

    /**
     * Der Erlaubnis-Dialog ist beantwortet: wartende Aktivierungen fortsetzen
     * oder als verweigert melden.
     */
    void onNotificationPermissionResult() {
        // Copying and clearing first means a later enable request starts a new dialog instead of
        // joining this finished one.
        List<PushRequest> waiting = new ArrayList<>(awaitingPermission);
        awaitingPermission.clear();
        Context context = getContext().getApplicationContext();
        // Checked once; the same answer applies to every waiting request.
        boolean granted = PushSetup.canNotify(context);
        for (PushRequest request : waiting) {
            if (granted) {
                enablePush(context, request);
            } else {
                // denied=true makes the reply say "denied" instead of "prompt" while the
                // permission is missing.
                replyPushStatus(context, request, /* denied: */ true);
            }
        }
    }

    /**
     * Latest path waiting for "ready", like pendingRouteKey.
     */
    private String pendingPath;

    /** Nachricht von {@code window.ZendatoWidgets}, läuft auf dem UI-Thread. */
    private void onPostMessage(WebView view, WebMessageCompat message,
            Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy reply) {
        // Nur der Hauptframe darf Nachrichten schicken, und nur als Text.
        if (!isMainFrame || message.getType() != WebMessageCompat.TYPE_STRING) {
            return;
        }
        String data = message.getData();
        // The limit counts chars, so anything over 16384 characters is dropped silently.
        if (data == null || data.length() > MAX_MESSAGE_LENGTH) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            // Malformed JSON is ignored with no reply.
            return;
        }
        Context context = getContext().getApplicationContext();
        // optString yields "" for a missing type, which falls through to the default branch.
        switch (json.optString("type")) {
            case "ready" -> onReady(context, reply);
            case "setToken" -> onSetToken(context, json);
            // Queued on the storage thread, so it runs after any earlier setToken has been saved.
            case "refresh" -> storage.execute(() -> WidgetWork.fetchNow(context));
            case "getPushStatus" -> {
                // Without a valid id the page could not match an answer, so nothing is sent.
                PushRequest request = pushRequest(reply, json);
                if (request != null) {
                    replyPushStatus(context, request, false);
                }
            }
            case "enablePush" -> {
                PushRequest request = pushRequest(reply, json);
                if (request != null) {
                    onEnablePush(context, request);
                }
            }
            case "disablePush" -> {
                PushRequest request = pushRequest(reply, json);
                if (request != null) {
                    storage.execute(() -> {
                        PushSetup.disable(context);
                        // Sent after disabling, so "enabled" reflects the new state.
                        replyPushStatusNow(context, request, /* denied: */ false);
                    });
                }
            }
            // All steps run as one task, so no other storage task runs between them.
            case "clear" -> storage.execute(() -> {
                PushSetup.disable(context);
                WidgetTokenStore.clear(context);
                WidgetCache.clear(context);
                WidgetKind.updateAll(context);
            });
            // Der Server wird nicht unterstützt: Token und Cache verwerfen.
            case "unsupported" -> storage.execute(() -> {
                WidgetTokenStore.clear(context);
                WidgetCache.clear(context);
                WidgetCache.setState(context, WidgetCache.State.UNSUPPORTED_SERVER);
                WidgetKind.updateAll(context);
            });
            default -> { }
        }
    }

    /** Anfrage mit gültiger ID, sonst {@code null}. */
    private static PushRequest pushRequest(JavaScriptReplyProxy reply, JSONObject json) {
        // stringField rejects non-strings, so a numeric id such as 5 becomes null and the request
        // is dropped.
        String id = stringField(json, "id");
        if (id == null || id.isEmpty() || id.length() > MAX_REQUEST_ID_LENGTH) {
            return null;
        }
        return new PushRequest(reply, id);
    }

    private void onEnablePush(Context context, PushRequest request) {
        if (PushSetup.canNotify(context)) {
            enablePush(context, request);
            return;
        }
        // Fehlt die Erlaubnis, ist jetzt der Augenblick für den Dialog.
        MainActivity activity = getActivity() instanceof MainActivity
                ? (MainActivity) getActivity() : null;
        // The runtime notification dialog exists only from Android 13; on older versions, or
        // without MainActivity, the request is answered as denied at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity != null) {
            // Computed before adding, so only the first waiting request opens the dialog.
            boolean alreadyAsking = !awaitingPermission.isEmpty();
            awaitingPermission.add(request);
            // Läuft schon eine Anfrage, keinen zweiten Dialog öffnen.
            if (!alreadyAsking) {
                activity.requestNotificationPermission();
            }
        } else {
            replyPushStatus(context, request, /* denied: */ true);
        }
    }

    /**
     * Enabling and the status reply share one task, so the reply reads the state after enable.
     */
    private void enablePush(Context context, PushRequest request) {
        storage.execute(() -> {
            PushSetup.enable(context);
            replyPushStatusNow(context, request, /* denied: */ false);
        });
    }

    private void replyPushStatus(Context context, PushRequest request, boolean denied) {
        storage.execute(() -> replyPushStatusNow(context, request, denied));
    }

    /** Läuft auf dem Speicher-Thread; gesendet wird auf dem UI-Thread. */
    private void replyPushStatusNow(Context context, PushRequest request, boolean denied) {
        // Both checks run on the storage thread; only the send moves to the UI thread.
        boolean enabled = PushSetup.isOn(context);
        // Example: no permission, denied false, API 34 gives "prompt"; the same on API 30 gives
        // "denied".
        String permission = PushSetup.canNotify(context)
                ? "granted"
                // Nach einem verneinten Dialog oder vor Android 13 gibt es
                // keine Nachfrage mehr.
                : (denied || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        ? "denied" : "prompt";
        mainHandler.post(() -> {
            try {
                post(request.proxy, new JSONObject()
                        .put("type", "pushStatus")
                        .put("id", request.id)
                        .put("enabled", enabled)
                        .put("permission", permission));
            } catch (JSONException e) {
                Log.w(TAG, "Push status not sent", e);
            }
        });
    }

    /** Eine Push-Anfrage der Seite samt Antwort-Ziel. */
    private static final class PushRequest {
        /**
         * The frame's own proxy, not replyProxy, so pushStatus reaches the sender even before it
         * sent "ready".
         */
        final JavaScriptReplyProxy proxy;
        final String id;

        PushRequest(JavaScriptReplyProxy proxy, String id) {
            this.proxy = proxy;
            this.id = id;
        }
    }

    // ========================= ready / setToken / navigate =========================

    /** Die Seite ist bereit: erst das Antwort-Ziel setzen, dann Gemerktes melden. */
    private void onReady(Context context, JavaScriptReplyProxy proxy) {
        // Stored first so that later openRoute and openPath calls send directly instead of
        // queuing.
        replyProxy = proxy;
        if (pendingRouteKey != null) {
            sendNavigate(proxy, pendingRouteKey, pendingRouteId);
            pendingRouteKey = null;
            pendingRouteId = null;
        }
        if (pendingPath != null) {
            sendOpen(proxy, pendingPath);
            pendingPath = null;
        }
        // Der Speicherzugriff läuft auf dem Speicher-Thread.
        storage.execute(() -> {
            // Read off the UI thread; only the reply goes back to it.
            boolean needsToken = WidgetTokenStore.needsToken(context);
            // Inzwischen kann eine neue Seite geladen sein; dann nicht antworten.
            mainHandler.post(() -> {
                // Identity check: after a reload replyProxy is null or another proxy, and the
                // status is dropped.
                if (proxy != replyProxy) {
                    return;
                }
                try {
                    post(proxy, new JSONObject()
                            .put("type", "status")
                            .put("needsToken", needsToken));
                } catch (JSONException e) {
                    Log.w(TAG, "Status not sent", e);
                }
            });
        });
    }

    /** Speichert das Token der Seite auf dem Speicher-Thread und lädt die Widget-Daten. */
    private void onSetToken(Context context, JSONObject message) {
        String token = stringField(message, "token");
        String expiresAt = stringField(message, "expiresAt");
        String apiUrl = stringField(message, "apiUrl");
        // Any missing or non-string field drops the message silently.
        if (token == null || expiresAt == null || apiUrl == null) {
            return;
        }
        storage.execute(() -> {
            // If saving fails, the state is not changed and nothing is fetched.
            if (!WidgetTokenStore.save(context, token, expiresAt, apiUrl)) {
                return;
            }
            // Zeigen die Widgets noch keine Daten, auf Laden schalten.
            if (WidgetCache.state(context) != WidgetCache.State.OK) {
                WidgetCache.setState(context, WidgetCache.State.LOADING);
                WidgetKind.updateAll(context);
            }
            // Runs after the save on the same thread, so the fetch sees the new token.
            WidgetWork.fetchNow(context);
        });
    }

    private void sendNavigate(JavaScriptReplyProxy proxy, String key, String id) {
        try {
            JSONObject message = new JSONObject()
                    .put("type", "navigate")
                    .put("key", key);
            // Without an id the key is left out rather than sent as null.
            if (id != null) {
                message.put("id", id);
            }
            post(proxy, message);
        } catch (JSONException e) {
            Log.w(TAG, "Navigate not sent", e);
        }
    }

    private void sendOpen(JavaScriptReplyProxy proxy, String path) {
        try {
            post(proxy, new JSONObject().put("type", "open").put("path", path));
        } catch (JSONException e) {
            Log.w(TAG, "Open not sent", e);
        }
    }

    // ========================= Helfer =========================

    private static void post(JavaScriptReplyProxy proxy, JSONObject message) {
        // Sent as a string; the page has to parse the JSON itself.
        proxy.postMessage(message.toString());
    }

    private static String stringField(JSONObject json, String field) {
        // opt returns null for a missing field; the instanceof check also turns JSONObject.NULL
        // and numbers into null.
        Object value = json.opt(field);
        return value instanceof String ? (String) value : null;
    }
}
