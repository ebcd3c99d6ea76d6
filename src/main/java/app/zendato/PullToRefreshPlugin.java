package app.zendato;

import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

/**
 * Decides whether a pull gesture may refresh the page.
 *
 * A script injected into the page reports on every touch whether the touched element or
 * one of its ancestors is scrolled, an overlay, fixed, or restricts vertical panning.
 * Until the script is ready in the current document, the WebView's own scroll state
 * decides. The script is added at document start where the WebView supports it, and
 * otherwise evaluated after each page load.
 */
@CapacitorPlugin(name = "PullToRefresh")
public class PullToRefreshPlugin extends Plugin {

	static final String JS_INTERFACE = "ZendatoPullToRefresh";

	/**
	 * Limits how long a pull waits for the page's touchstart report; with no answer after that,
	 * the pull is allowed.
	 */
	private static final long JS_ANSWER_TIMEOUT_MS = 300;

	/** True once the injected script is ready in the current document. */
	private volatile boolean scriptReady = false;

	/** True once the injected script has answered for the current gesture. */
	private volatile boolean answered = false;

	/** True when the page reported that the current gesture must not pull. */
	private volatile boolean blocked = false;

	/** Last ACTION_DOWN, on the SystemClock.uptimeMillis timebase. */
	private long touchDownTime = 0;

	@Override
	public void load() {
		WebView webView = getBridge().getWebView();
		webView.addJavascriptInterface(new JsInterface(), JS_INTERFACE);

		if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
			try {
				// Limited to the bridge's local URL. After an IllegalArgumentException only the
				// post-load evaluation injects the script.
				WebViewCompat.addDocumentStartJavaScript(webView, SCRIPT, Collections.singleton(getBridge().getLocalUrl()));
			} catch (IllegalArgumentException exception) {
				Logger.error("PullToRefresh: document-start script not added", exception);
			}
		}

		// Without document-start injection the script only runs after a page has loaded;
		// until then scriptReady stays false and the native scroll check decides. Capacitor's
		// bridge builder replaces the listener list after the plugins load, so the listener is
		// added once the bridge is built.
		getBridge().executeOnMainThread(() -> getBridge().addWebViewListener(
			new WebViewListener() {
				@Override
				public void onPageStarted(WebView webView) {
					// A new document starts without the script; a document-start script, limited to
					// the local URL, calls ready() itself again, and the post-load run does elsewhere.
					scriptReady = false;
				}

				@Override
				public void onPageLoaded(WebView webView) {
					// Runs after every load, even with document-start injection; the window flag
					// in the script makes a second run only call ready() again.
					webView.evaluateJavascript(SCRIPT, null);
				}
			}
		));
	}

	/** Starts a new gesture; called on ACTION_DOWN before the layout intercepts it. */
	void onTouchDown() {
		answered = false;
		blocked = false;
		touchDownTime = SystemClock.uptimeMillis();
	}

	/** Scroll-up check for the SwipeRefreshLayout; true suppresses the refresh. */
	boolean canContentScrollUp(WebView webView) {
		// Before the script is ready, the WebView's own upward scroll state decides.
		if (!scriptReady) return webView.canScrollVertically(-1);
		if (!answered) {
			// Block until the page answers, but at most JS_ANSWER_TIMEOUT_MS after the touch.
			long waited = SystemClock.uptimeMillis() - touchDownTime;
			// E.g. 120 ms after the touch with no answer still blocks; from 300 ms on the pull is
			// allowed.
			return waited < JS_ANSWER_TIMEOUT_MS;
		}
		return blocked;
	}

	/**
	 * JavascriptInterface methods run on a WebView thread rather than the main thread, which is
	 * why the flags they set are volatile.
	 */
	private class JsInterface {

		@JavascriptInterface
		public void ready() {
			scriptReady = true;
		}

		@JavascriptInterface
		public void report(boolean pullHandled) {
			// blocked is written before answered, so a reader that sees answered true also sees
			// this gesture's value.
			blocked = pullHandled;
			answered = true;
		}
	}

	/**
	 * Does nothing if the interface is missing. Listeners are registered on window once per
	 * document, and the touchstart listener is passive so it never delays scrolling. Errors in the
	 * check, or more than one touch, block the pull.
	 */
	private static final String SCRIPT =
		"(function () {" +
		"  var bridge = window.ZendatoPullToRefresh;" +
		"  if (!bridge) return;" +
		"  if (window.__zendatoPullToRefresh) { bridge.ready(); return; }" +
		"  window.__zendatoPullToRefresh = true;" +

		"  var OVERLAY = 'dialog[open], [role=\"dialog\"], [role=\"alertdialog\"], [aria-modal=\"true\"]';" +

		"  function blocksPull(el) {" +
		// A zoomed-in page pans instead of pulling.
		"    if (window.visualViewport && window.visualViewport.scale > 1.01) return true;" +
		// A scrolled document or scrolled ancestor blocks the pull, as does an open overlay.
		"    var root = document.scrollingElement;" +
		"    if (root && root.scrollTop > 0) return true;" +
		"    for (var n = el; n && n.nodeType === 1 && n !== document.documentElement; n = n.parentElement) {" +
		"      if (n.scrollTop > 0) return true;" +
		"      if (n.matches(OVERLAY)) return true;" +
		// Fixed elements and a touch-action without downward panning block it as well.
		"      var s = getComputedStyle(n);" +
		"      if (s.position === 'fixed') return true;" +
		"      var ta = s.touchAction;" +
		"      if (ta && ta !== 'auto' && ta !== 'manipulation'" +
		"          && ta.indexOf('pan-y') < 0 && ta.indexOf('pan-down') < 0) return true;" +
		"    }" +
		"    return false;" +
		"  }" +

		// Decided on touchstart and reported to the native gate; multi-touch always blocks.
		"  var blocked = false;" +

		"  window.addEventListener('touchstart', function (e) {" +
		"    var t = e.target;" +
		"    if (t && t.nodeType !== 1) t = t.parentElement;" +
		"    try { blocked = e.touches.length > 1 || blocksPull(t); } catch (err) { blocked = true; }" +
		"    bridge.report(blocked);" +
		"  }, { capture: true, passive: true });" +

		// A move cancelled by the page later in the gesture also blocks the pull.
		"  window.addEventListener('touchmove', function (e) {" +
		"    if (blocked) return;" +
		// Checked after the page's other listeners for this event have run.
		"    setTimeout(function () {" +
		"      if (e.defaultPrevented && !blocked) { blocked = true; bridge.report(true); }" +
		"    }, 0);" +
		"  }, { passive: true });" +

		"  bridge.ready();" +
		"})();";
}
