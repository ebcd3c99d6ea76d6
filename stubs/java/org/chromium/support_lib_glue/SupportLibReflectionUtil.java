// Stand-in for the device WebView's side of androidx.webkit, which Robolectric's WebView lacks:
// androidx.webkit loads this class by name from the WebView's class loader. It offers only the
// WEB_MESSAGE_LISTENER feature, keeps the listeners that the app adds, and lets the start example
// play the page: post a message from the main frame and read what the app posted back.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    /** Per WebView: the page's JS object name → the app's listener and its allowed origin. */
    private static final Map<WebView, Map<String, Object[]>> LISTENERS = new WeakHashMap<>();
    /** Per WebView: the reply channel of the page now loaded. */
    private static final Map<WebView, InvocationHandler> REPLY_PROXIES = new WeakHashMap<>();
    /** Messages the app posted back to the page, oldest first. */
    public static final List<String> REPLIES = new ArrayList<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER"};
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addWebMessageListener")) {
                throw new UnsupportedOperationException(method.getName());
            }
            String[] origins = (String[]) args[1];
            LISTENERS.computeIfAbsent(view, v -> new HashMap<>())
                    .put((String) args[0], new Object[] {args[2], origins.length > 0 ? origins[0] : null});
            return null;
        };
    }

    /** A new page is loaded: it gets a new reply channel. */
    public static void newPage(WebView view) {
        REPLY_PROXIES.remove(view);
    }

    /** Posts text from the page's main frame to {@code window.<jsObject>}; false without a listener. */
    public static boolean postFromPage(WebView view, String jsObject, String data) {
        Map<String, Object[]> listeners = LISTENERS.get(view);
        Object[] listener = listeners == null ? null : listeners.get(jsObject);
        if (listener == null) {
            return false;
        }
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            case "getSupportedFeatures" -> new String[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        InvocationHandler reply = REPLY_PROXIES.computeIfAbsent(view, v -> replyProxy());
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessageListenerBoundaryInterface.class, (InvocationHandler) listener[0])
                .onPostMessage(view, message, Uri.parse(String.valueOf(listener[1])), true, reply);
        return true;
    }

    private static InvocationHandler replyProxy() {
        Object[] peer = new Object[1];
        return (proxy, method, args) -> switch (method.getName()) {
            case "postMessage" -> REPLIES.add((String) args[0]);
            case "getOrCreatePeer" -> peer[0] != null ? peer[0] : (peer[0] = ((Callable<?>) args[0]).call());
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }
}
