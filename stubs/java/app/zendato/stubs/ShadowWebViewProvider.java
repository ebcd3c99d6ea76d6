// Stand-in (Robolectric shadow) for the device's WebView provider: Robolectric's WebView has no
// provider class loader, so androidx.webkit can't find the provider's support glue. This hands it
// the class loader that holds the message-channel stand-in (org.chromium.support_lib_glue). It
// also keeps every script that the app evaluated (ShadowWebView keeps the last), and its page has
// loaded fully, as a device's WebView reports when a load finishes.
package app.zendato.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewProvider extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowWebViewProvider.class.getClassLoader();
    }

    public final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        evaluated.add(script);
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
