// Stand-in (Robolectric shadow) for the device's WebView provider: Robolectric's WebView has no
// provider class loader, so androidx.webkit can't find the provider's support glue. This hands it
// the class loader that holds the message-channel stand-in (org.chromium.support_lib_glue).
package app.zendato.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewProvider extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowWebViewProvider.class.getClassLoader();
    }
}
