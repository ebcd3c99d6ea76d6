package app.zendato;

import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Colours the status and navigation bars to match the page.
 *
 * The page's background is sampled by drawing it into a hidden 1×1 canvas,
 * which turns any CSS colour value into plain RGB.
 *
 * Readings are debounced: every change schedules a read on the next frame and
 * another once things have settled, and only changed values are reported.
 */
@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {

    /**
     * This name must match window.ZendatoSystemBars in SCRIPT; if only one side is renamed, the
     * script finds no bridge and returns at once.
     */
    static final String JS_INTERFACE = "ZendatoSystemBars";

    /**
     * The script sends -1 when no colour could be read. A packed 0xRRGGBB value is never negative,
     * so it cannot clash with a real colour.
     */
    private static final int NO_COLOR = -1;

    /**
     * Keys are the third segment of a stylesheet href under /themes/. For example,
     * "/themes/xp/style.css".split('/') gives ["", "themes", "xp", "style.css"], so the key is
     * "xp". Each array needs exactly two entries with full alpha.
     */
    private static final Map<String, int[]> WALLPAPER_BAR_COLORS = new HashMap<>();

    static {
        // Theme id -> {status bar, navigation bar}.
        WALLPAPER_BAR_COLORS.put("aero", new int[] {0xFF123970, 0xFF185595});
        WALLPAPER_BAR_COLORS.put("xp", new int[] {0xFF167DD2, 0xFF455D0C});
        WALLPAPER_BAR_COLORS.put("skyrim", new int[] {0xFF1F2226, 0xFF0F0F0E});
    }

    /**
     * Only a fully opaque result is packed; a transparent or semi-transparent background gives -1.
     * For example, rgb(1, 2, 3) packs to 0x010203, which is 66051. The __zendatoSystemBars flag and
     * the top-window check keep the double injection down to one observer set, in the top frame
     * only.
     */
    private static final String SCRIPT =
        "(function () {" +
        "  var bridge = window.ZendatoSystemBars;" +
        "  if (!bridge || window !== window.top || window.__zendatoSystemBars) return;" +
        "  window.__zendatoSystemBars = true;" +
        "  var SETTLE_MS = 400;" +
        "  var canvas = document.createElement('canvas');" +
        "  canvas.width = canvas.height = 1;" +
        "  var ctx = canvas.getContext('2d', { willReadFrequently: true });" +
        "  function backgroundColor() {" +
        "    var el = document.querySelector('.page-container');" +
        "    if (!el) return -1;" +
        "    ctx.clearRect(0, 0, 1, 1);" +
        "    ctx.fillStyle = getComputedStyle(el).backgroundColor;" +
        "    ctx.fillRect(0, 0, 1, 1);" +
        "    var d = ctx.getImageData(0, 0, 1, 1).data;" +
        "    return d[3] === 255 ? (d[0] << 16) | (d[1] << 8) | d[2] : -1;" +
        "  }" +
        "  function themeId() {" +
        "    var link = document.querySelector('link[href^=\"/themes/\"]');" +
        "    return link ? link.getAttribute('href').split('/')[2] : '';" +
        "  }" +
        "  var last = null;" +
        "  function report() {" +
        "    var color = backgroundColor();" +
        "    var theme = themeId();" +
        "    var key = color + ' ' + theme;" +
        "    if (key === last) return;" +
        "    last = key;" +
        "    bridge.setBackground(color, theme);" +
        "  }" +
        "  var timer = null;" +
        "  function schedule() {" +
        "    requestAnimationFrame(report);" +
        "    clearTimeout(timer);" +
        "    timer = setTimeout(report, SETTLE_MS);" +
        "  }" +
        "  function start() {" +
        "    new MutationObserver(schedule).observe(document.documentElement," +
        "        { attributes: true, attributeFilter: ['class', 'style'] });" +
        "    new MutationObserver(function (mutations) {" +
        "      mutations.forEach(function (m) {" +
        "        m.addedNodes.forEach(function (n) {" +
        "          if (n.tagName === 'LINK') n.addEventListener('load', schedule);" +
        "        });" +
        "      });" +
        "      schedule();" +
        "    }).observe(document.head, { childList: true });" +
        "    if (!document.querySelector('.page-container')) {" +
        "      var mount = new MutationObserver(function () {" +
        "        if (!document.querySelector('.page-container')) return;" +
        "        mount.disconnect();" +
        "        schedule();" +
        "      });" +
        "      mount.observe(document.body, { childList: true, subtree: true });" +
        "    }" +
        "    schedule();" +
        "  }" +
        "  if (document.readyState === 'loading') {" +
        "    document.addEventListener('DOMContentLoaded', start);" +
        "  } else {" +
        "    start();" +
        "  }" +
        "})();";

    @Override
    public void load() {
        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new JsInterface(), JS_INTERFACE);

        // Injected at document start where supported, and again after every
        // page load; the script itself makes sure it only runs once per page.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // This is limited to the local bundle's origin. If the WebView rejects the origin
                // rule, it throws; the page-load injection below still installs the script.
                WebViewCompat.addDocumentStartJavaScript(
                    webView, SCRIPT, Collections.singleton(getBridge().getLocalUrl()));
            } catch (IllegalArgumentException e) {
                Logger.error("SystemBars: document-start script not added", e);
            }
        }

        // Added once the bridge is built: Capacitor's bridge builder replaces the listener list
        // after the plugins load.
        getBridge().executeOnMainThread(() -> getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // This runs after every load, which also covers WebViews without document-start
                // support. On those that have it, the script's own flag turns this run into a
                // no-op.
                view.evaluateJavascript(SCRIPT, null);
            }
        }));
    }

    /**
     * Called by the page from a WebView thread, not the UI thread.
     *
     * The page passes the background as 0xRRGGBB, or {@code -1} when it could
     * not be read, together with the id of the current theme, which is empty
     * when none was found. The theme picks the bar colours of the wallpaper
     * themes when no background could be read.
     */
    private class JsInterface {

        @JavascriptInterface
        public void setBackground(final int color, final String theme) {
            final Integer statusBarColor;
            final Integer navigationBarColor;
            if (color != NO_COLOR) {
                // Color.rgb makes the colour fully opaque.
                final int rgb = Color.rgb(
                    Color.red(color), Color.green(color), Color.blue(color));
                statusBarColor = rgb;
                navigationBarColor = rgb;
            } else if (WALLPAPER_BAR_COLORS.containsKey(theme)) {
                // The theme is looked up only when the background could not be read; a readable
                // colour always wins.
                final int[] barColors = WALLPAPER_BAR_COLORS.get(theme);
                statusBarColor = barColors[0];
                navigationBarColor = barColors[1];
            } else {
                // No colour could be determined.
                statusBarColor = null;
                navigationBarColor = null;
            }
            // Bar colours are applied on the UI thread. getActivity() is checked again there,
            // because only MainActivity can take them.
            getActivity().runOnUiThread(() -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setPageBarColors(statusBarColor, navigationBarColor);
                }
            });
        }
    }

}
