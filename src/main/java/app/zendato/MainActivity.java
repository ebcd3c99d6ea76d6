/*
 * Hosts the Capacitor bridge's WebView and fits it to Android: it wraps the WebView in a
 * pull-to-refresh layout, keeps it clear of system bars and the keyboard, colors the system bars,
 * and turns incoming intents into web navigation. onCreate registers the plugins before
 * super.onCreate, which builds the bridge. It then rebuilds the view tree and handles the launch
 * intent. onNewIntent and onConfigurationChanged repeat the steps that apply to them. Widget and
 * open-path intents are checked here and handed to the WidgetBridge plugin, which also hears about
 * the notification permission result. The refresh listener, page-load callbacks and a layout
 * listener share the refresh state through the main-thread handler.
 */
package app.zendato;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
    public static final String ACTION_WIDGET_ROUTE = "app.zendato.action.WIDGET_ROUTE";

    public static final String EXTRA_WIDGET_ROUTE_KEY = "app.zendato.extra.WIDGET_ROUTE_KEY";

    public static final String EXTRA_WIDGET_ROUTE_ID = "app.zendato.extra.WIDGET_ROUTE_ID";

    public static final String ACTION_OPEN_PATH = "app.zendato.action.OPEN_PATH";

    public static final String EXTRA_OPEN_PATH = "app.zendato.extra.OPEN_PATH";

    /**
     * A route key starts with a lowercase letter, followed by lowercase letters, digits,
     * underscores, dots or hyphens; "check_in.mood" matches, "Mood" and "1day" do not.
     */
    private static final Pattern ROUTE_KEY = Pattern.compile("[a-z][a-z0-9_.-]*");

    private static final int MAX_ROUTE_KEY_LENGTH = 64;

    private static final int MAX_ROUTE_ID_LENGTH = 128;

    private static final int MAX_OPEN_PATH_LENGTH = 2048;

    /**
     * Class put on the html element while the keyboard is open; the injected CSS rules select on
     * it.
     */
    private static final String KEYBOARD_CLASS = "zendato-keyboard";

    private static final String KEYBOARD_STYLE_ID = "zendato-keyboard-style";

    /**
     * Upper bound on how long the spinner may run if the reload never reports back.
     */
    private static final long REFRESH_TIMEOUT_MS = 15000;

    /** Where an idle refresh indicator rests, in dp below the top of the WebView. */
    private static final int REFRESH_INDICATOR_REST_DP = 64;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread that owns the refresh layout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept in a field so removeCallbacks gets the same Runnable instance that postDelayed queued;
     * a fresh method reference would not match it.
     */
    private final Runnable stopRefreshing = this::finishRefresh;

    /**
     * Stays null if the WebView had no ViewGroup parent to wrap, so every user checks for null.
     */
    private PullToRefreshLayout swipeRefresh;

    /**
     * Last keyboard state sent to the page; the script runs only when this changes.
     */
    private boolean keyboardVisible = false;

    /** WebView top, in px, that the indicator offset was last computed for. */
    private int appliedIndicatorTop = 0;

    /**
     * Bar colors declared by the page, or null to follow the app theme.
     */
    private Integer pageStatusBarColor = null;

    private Integer pageNavigationBarColor = null;

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts. The granted flag is ignored; the plugin is told in either case.
     */
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted ->
    {
        WidgetBridgePlugin widgets = widgetBridge();
        if (widgets != null) {
            widgets.onNotificationPermissionResult();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These must come before super.onCreate, which creates the bridge that later getPlugin
        // lookups rely on.
        registerPlugin(PullToRefreshPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(WidgetBridgePlugin.class);
        super.onCreate(savedInstanceState);
        // The insets listener is set on the WebView before it is moved; setupPullToRefresh then
        // asks for insets to be dispatched again.
        applyKeyboardInsets();
        setupPullToRefresh();
        handleShareIntent(getIntent());
        // On recreation getIntent returns the same launch intent, so widget and open-path routes
        // are only acted on for a fresh start.
        if (savedInstanceState == null) {
            handleWidgetIntent(getIntent());
            handleOpenPathIntent(getIntent());
        }
        // Runs after setupPullToRefresh so swipeRefresh exists when the indicator is styled.
        applySystemBarAppearance();
        styleRefreshIndicator();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents are always fresh, so all three handlers run without the saved-state check.
        super.onNewIntent(intent);
        handleShareIntent(intent);
        handleWidgetIntent(intent);
        handleOpenPathIntent(intent);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restyles for a day/night switch; page colors set by setPageBarColors are kept.
        applySystemBarAppearance();
        styleRefreshIndicator();
    }

    private void setupPullToRefresh() {
        WebView webView = getBridge().getWebView();
        if (!(webView.getParent() instanceof ViewGroup)) {
            return;
        }

        ViewGroup parent = (ViewGroup) webView.getParent();
        // The index and layout params are read before removal so the wrapper takes the WebView's
        // exact slot.
        int originalIndex = parent.indexOfChild(webView);
        ViewGroup.LayoutParams originalParams = webView.getLayoutParams();
        parent.removeView(webView);

        // Plain frame that holds the WebView inside the refresh layout
        FrameLayout scrollContainer = new FrameLayout(this);
        // Margin params are copied so margins carry over. The copy is itself a MarginLayoutParams,
        // which keeps the cast in the insets listener valid after the move.
        scrollContainer.addView(
            webView,
            originalParams instanceof ViewGroup.MarginLayoutParams
                ? new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) originalParams)
                : new FrameLayout.LayoutParams(
                      ViewGroup.LayoutParams.MATCH_PARENT,
                      ViewGroup.LayoutParams.MATCH_PARENT
                  )
        );

        // Assumes the PullToRefresh plugin was registered in onCreate; the layout asks it whether
        // a pull may start.
        final PullToRefreshPlugin gate = (PullToRefreshPlugin) getBridge().getPlugin("PullToRefresh").getInstance();
        swipeRefresh = new PullToRefreshLayout(this);
        swipeRefresh.setGate(new PullToRefreshLayout.Gate() {
            @Override
            public void onTouchDown() {
                gate.onTouchDown();
            }

            @Override
            public boolean canContentScrollUp() {
                return gate.canContentScrollUp(webView);
            }
        });
        swipeRefresh.addView(scrollContainer, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        parent.addView(swipeRefresh, originalIndex, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // A refresh reloads the WebView. The timeout stops the spinner
        // in case the reload never finishes.
        swipeRefresh.setOnRefreshListener(() -> {
            // Dropping the old timeout first means repeated refreshes leave a single timer,
            // counting from the latest pull.
            mainHandler.removeCallbacks(stopRefreshing);
            mainHandler.postDelayed(stopRefreshing, REFRESH_TIMEOUT_MS);
            webView.reload();
        });

        // A load and an error both end the refresh, so the spinner stops either way.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                finishRefresh();
            }

            @Override
            public void onReceivedError(WebView view) {
                finishRefresh();
            }
        });

        // Re-anchor the indicator whenever the WebView's top moves
        webView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        {
            // Only a vertical move changes the indicator anchor. Posting defers the work until
            // after the current layout pass.
            if (top != oldTop) {
                v.post(this::applyRefreshIndicatorOffset);
            }
        });

        // Dispatch insets again to the rearranged view hierarchy
        ViewCompat.requestApplyInsets(swipeRefresh);
    }

    private void applyKeyboardInsets() {
        // Below API 35 no listener is installed and the WebView keeps the default inset handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(getBridge().getWebView(), (view, windowInsets) ->
        {
            // Margins keep the WebView out from under the system bars and cutouts.
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layout.leftMargin = systemBars.left;
            layout.topMargin = systemBars.top;
            layout.rightMargin = systemBars.right;
            // The bottom margin takes the larger inset. With a 48 px navigation bar and a 900 px
            // keyboard it is 900; once the keyboard closes the IME inset is 0, so it drops back to
            // 48.
            layout.bottomMargin = Math.max(systemBars.bottom, keyboard.bottom);
            view.setLayoutParams(layout);

            boolean visible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            if (visible != keyboardVisible) {
                keyboardVisible = visible;
                ((WebView) view).evaluateJavascript(keyboardScript(visible), null);
            }
            // Returning CONSUMED stops the same insets from being applied again further down the
            // tree.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Toggles a class on the document root while the keyboard is open. The
     * injected CSS hides the mobile navigation and drops the modal bottom padding.
     */
    private static String keyboardScript(boolean open) {
        // The style element is added once, guarded by its id. toggle with a boolean forces the
        // state rather than flipping it, so open=true concatenates to
        // classList.toggle('zendato-keyboard', true).
        return (
            "(function () {" +
            "  var d = document;" +
            "  if (!d.getElementById('" +
            KEYBOARD_STYLE_ID +
            "')) {" +
            "    var s = d.createElement('style');" +
            "    s.id = '" +
            KEYBOARD_STYLE_ID +
            "';" +
            "    s.textContent =" +
            "      'html." +
            KEYBOARD_CLASS +
            " div:has(> .nav-mobile-container) { display: none; }' +" +
            "      'html." +
            KEYBOARD_CLASS +
            " .modal-blur { padding-bottom: 0; }';" +
            "    d.head.appendChild(s);" +
            "  }" +
            "  d.documentElement.classList.toggle('" +
            KEYBOARD_CLASS +
            "', " +
            open +
            ");" +
            "})();"
        );
    }

    private void finishRefresh() {
        // Called from page load, page error and the timeout itself, so the pending timeout is
        // always cleared.
        mainHandler.removeCallbacks(stopRefreshing);
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        // Re-anchor the indicator now that it is idle.
        applyRefreshIndicatorOffset();
    }

    /** Anchors the idle refresh indicator to the WebView's current top. */
    private void applyRefreshIndicatorOffset() {
        // A running spinner is not moved; finishRefresh calls this again once it has stopped.
        if (swipeRefresh == null || swipeRefresh.isRefreshing()) {
            return;
        }

        int webViewTop = getBridge().getWebView().getTop();
        // Skips recomputing when the top is unchanged. Since the cache starts at 0, a WebView at
        // top 0 keeps the layout's default offset.
        if (webViewTop == appliedIndicatorTop) {
            return;
        }

        appliedIndicatorTop = webViewTop;
        int restDistance = Math.round(REFRESH_INDICATOR_REST_DP * getResources().getDisplayMetrics().density);
        // The start offset hides the circle just above the WebView top, and the end offset rests
        // it 64 dp below. At density 2.75 and top 100 px the rest point is 100 + 176 = 276 px.
        swipeRefresh.setProgressViewOffset(false, webViewTop - swipeRefresh.getProgressCircleDiameter(), webViewTop + restDistance);
    }

    private void styleRefreshIndicator() {
        if (swipeRefresh == null) {
            return;
        }

        // Night mode picks a dark surface behind the spinner; the arrow cycles through light blue
        // and green.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        swipeRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, dark
                                                                ? R.color.zendato_surface_dark
                                                                : R.color.zendato_bg_light));
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.zendato_lightblue), ContextCompat.getColor(this, R.color.zendato_green));
    }

    /**
     * Handles a plain-text share from another app. The shared text is
     * forwarded to the web app's share page.
     */
    private void handleShareIntent(Intent intent) {
        // Only plain-text SEND intents are handled. It runs on every creation, not only a fresh
        // start.
        if (intent == null
            || !Intent.ACTION_SEND.equals(intent.getAction())
            || !"text/plain".equals(intent.getType())) {
            return;
        }

        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText == null || sharedText.isEmpty()) {
            return;
        }

        // The text travels URL-encoded in the query, so no JavaScript quoting is needed.
        String encoded = Uri.encode(sharedText);
        // Posting defers loadUrl to the WebView's message queue instead of calling it from inside
        // intent handling.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl("https://web.example/share?q=" + encoded));
    }

    /**
     * Routes an intent from a home screen widget. The widget sends a route key
     * and an optional ID, which are handed to the web app.
     */
    private void handleWidgetIntent(Intent intent) {
        if (intent == null || !ACTION_WIDGET_ROUTE.equals(intent.getAction())
            // Skip intents replayed from recents so a route is not opened again
            || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }

        String routeKey;
        String routeId;
        // Reading extras from another process's intent can throw
        try {
            routeKey = intent.getStringExtra(EXTRA_WIDGET_ROUTE_KEY);
            routeId = intent.getStringExtra(EXTRA_WIDGET_ROUTE_ID);
            // Consume exactly what was read so it is not handled again
            intent.removeExtra(EXTRA_WIDGET_ROUTE_KEY);
            intent.removeExtra(EXTRA_WIDGET_ROUTE_ID);
        } catch (RuntimeException transactionException) {
            return;
        }

        // The values come from another process, so they are validated here.
        if (routeKey == null || routeKey.length() > MAX_ROUTE_KEY_LENGTH || !ROUTE_KEY.matcher(routeKey).matches()
            || (routeId != null && (routeId.isEmpty() || routeId.length() > MAX_ROUTE_ID_LENGTH))) {
            return;
        }

        // If the WidgetBridge plugin cannot be found, the route is silently dropped.
        WidgetBridgePlugin widgets = widgetBridge();
        if (widgets != null) {
            widgets.openRoute(routeKey, routeId);
        }
    }

    /**
     * Opens an app-relative path passed in an intent.
     */
    private void handleOpenPathIntent(Intent intent) {
        if (intent == null || !ACTION_OPEN_PATH.equals(intent.getAction())
            || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }

        String path;
        try {
            path = intent.getStringExtra(EXTRA_OPEN_PATH);
            // Consume the extra so the same path is not opened twice
            intent.removeExtra(EXTRA_OPEN_PATH);
        } catch (RuntimeException transactionException) {
            // Unreadable extras are ignored.
            return;
        }

        if (path == null || path.length() > MAX_OPEN_PATH_LENGTH || !path.startsWith("/")
            || path.startsWith("//") || path.contains("\\")) {
            return;
        }

        WidgetBridgePlugin widgets = widgetBridge();
        if (widgets != null) {
            widgets.openPath(path);
        }
    }

    /** Asks the OS for notification permission; the result goes to {@link WidgetBridgePlugin}. */
    void requestNotificationPermission() {
        // The result arrives in the notificationPermission callback, which forwards it to the
        // plugin.
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private WidgetBridgePlugin widgetBridge() {
        // Returns null before the bridge exists or when the plugin is not registered; every caller
        // checks.
        PluginHandle plugin = getBridge() != null ? getBridge().getPlugin("WidgetBridge") : null;
        return plugin != null ? (WidgetBridgePlugin) plugin.getInstance() : null;
    }

    /** Sets the bar colors declared by the page; null falls back to the app theme. */
    void setPageBarColors(@Nullable Integer statusBarColor, @Nullable Integer navigationBarColor) {
        // Stored so that a later configuration change repaints with the page's colors instead of
        // the theme.
        pageStatusBarColor = statusBarColor;
        pageNavigationBarColor = navigationBarColor;
        applySystemBarAppearance();
    }

    /**
     * Colors the system bars from the page's colors or the app theme, and
     * picks light or dark bar icons for each bar independently.
     */
    private void applySystemBarAppearance() {
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The same theme color backs both bars when the page declares none.
        int fallback = ContextCompat.getColor(this, dark ? R.color.zendato_bg_dark : R.color.zendato_bg_light);
        int statusColor = pageStatusBarColor != null ? pageStatusBarColor : fallback;
        int navColor = pageNavigationBarColor != null ? pageNavigationBarColor : fallback;
        boolean statusLight = isLightColor(statusColor);
        boolean navLight = isLightColor(navColor);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35+ the app is drawn edge to edge, so the bars are painted
            // through the window background: status color on top, navigation color below
            GradientDrawable backdrop = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {statusColor, statusColor, navColor, navColor});
            window.setBackgroundDrawable(backdrop);
        } else {
            // The flag is required before the window will draw the colors set on the next two
            // lines.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
            // Before API 26 navigation bar icons can't be dark, so a light bar becomes black
            window.setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !navLight ? navColor : Color.BLACK);
        }

        // The WebView background matches the navigation bar color
        getBridge().getWebView().setBackgroundColor(navColor);

        // Keep the system from adding a scrim behind the navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(statusLight);
        controller.setAppearanceLightNavigationBars(navLight);
    }

    private static boolean isLightColor(int color) {
        // The background counts as light when black text contrasts with it more than white does;
        // for white, black scores 21 against 1, so the bar gets dark icons.
        return ColorUtils.calculateContrast(Color.BLACK, color) > ColorUtils.calculateContrast(Color.WHITE, color);
    }
}
