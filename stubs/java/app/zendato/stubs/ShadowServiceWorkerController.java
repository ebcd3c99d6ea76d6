// Stand-in (Robolectric shadow) for the WebView's ServiceWorkerController. Robolectric has no
// WebView provider, so ServiceWorkerController.getInstance() throws; Capacitor's Bridge calls it
// to route service-worker requests. This one keeps the client and settings it is handed.
package app.zendato.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    public static ServiceWorkerClient client() {
        return INSTANCE.client;
    }

    /**
     * This stub only remembers what it is given. The client is stored but never sent a request,
     * and the settings affect no load, unlike the platform controller, which routes service-worker
     * fetches through them.
     */
    static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;
        private final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
            private int cacheMode = WebSettings.LOAD_DEFAULT;
            private boolean contentAccess = true;
            private boolean fileAccess;
            private boolean blockNetworkLoads;

            @Override public void setCacheMode(int mode) { cacheMode = mode; }
            @Override public int getCacheMode() { return cacheMode; }
            @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
            @Override public boolean getAllowContentAccess() { return contentAccess; }
            @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
            @Override public boolean getAllowFileAccess() { return fileAccess; }
            @Override public void setBlockNetworkLoads(boolean flag) { blockNetworkLoads = flag; }
            @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
        };

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
