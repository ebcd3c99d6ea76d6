/*
 * Robolectric tests of MainActivity: the plugins it registers, system bar colours from the theme
 * or the page, pull to refresh and its gate, the keyboard, and shared text. The page's side is
 * played through js, which calls the JavaScript interfaces registered on the shadowed WebView.
 * assertBars reads the bar colours back after idling the main looper. Each test builds its own
 * activity after setUp has installed the WebView from Start.
 */
package app.zendato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.zendato.stubs.ShadowWebViewProvider;
import app.zendato.stubs.Start;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Start.installWebView();
    }

    @Test
    public void startsWithPluginsAndThemeBarColors() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin name doubles as the assertion message, so a failure names the missing plugin.
        for (String plugin : new String[] {"PullToRefresh", "SystemBars", "WidgetBridge"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin).getInstance());
        }
        int light = ContextCompat.getColor(activity, R.color.zendato_bg_light);
        assertBars(activity, light, light, true);

        // The qualifier only reaches activities built afterwards, hence the fresh activity on the
        // next line.
        RuntimeEnvironment.setQualifiers("+night");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int dark = ContextCompat.getColor(activity, R.color.zendato_bg_dark);
        assertBars(activity, dark, dark, false);
    }

    @Test
    public void pageColorsTheBarsOrItsWallpaperThemeDoes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page sends a colour without alpha, and both bars must show it opaque: 0x102030
        // becomes 0xFF102030. The light-status-bar flag is off here.
        js(activity, "ZendatoSystemBars", "setBackground", 0x102030, "aero");
        assertBars(activity, 0xFF102030, 0xFF102030, false);
        // With -1 for the colour, the named wallpaper theme decides, and for "aero" the status and
        // navigation bars get different colours.
        js(activity, "ZendatoSystemBars", "setBackground", -1, "aero");
        assertBars(activity, 0xFF123970, 0xFF185595, false);
        js(activity, "ZendatoSystemBars", "setBackground", -1, "");
        int light = ContextCompat.getColor(activity, R.color.zendato_bg_light);
        assertBars(activity, light, light, true);
    }

    @Test
    public void pullReloadsUnlessThePageHandlesTheTouchAndTheLoadEndsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshLayout layout = Start.find(activity.getWindow().getDecorView(), PullToRefreshLayout.class);
        WebView webView = activity.getBridge().getWebView();
        js(activity, "ZendatoPullToRefresh", "ready");

        // The first drag, flagged true, is one the page handles, so there is no spinner and no
        // reload. The second, flagged false, starts both, with exactly one reload.
        Start.drag(layout, webView, true);
        assertFalse(layout.isRefreshing());
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        Start.drag(layout, webView, false);
        assertTrue(layout.isRefreshing());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // The reloaded page stops the spinner and gets both page scripts again.
        List<String> evaluated = ((ShadowWebViewProvider) Shadow.extract(webView)).evaluated;
        // Clearing first makes the count below cover only what the reloaded page receives.
        evaluated.clear();
        Start.pageLoads(webView);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layout.isRefreshing());
        assertEquals(2, evaluated.size());
        assertTrue(evaluated.get(0).contains("window.ZendatoPullToRefresh;"));
        assertTrue(evaluated.get(1).contains("window.ZendatoSystemBars;"));

        // A reload that never reports back stops the spinner after its timeout.
        Start.drag(layout, webView, false);
        assertTrue(layout.isRefreshing());
        // Fifteen seconds of looper time pass with no page load, and the spinner must be off by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void gateWaitsBrieflyForThePageOnceItsScriptIsReady() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin itself is the gate that is asked whether the WebView can still scroll up, so
        // its methods are called directly.
        PullToRefreshPlugin gate = (PullToRefreshPlugin) activity.getBridge().getPlugin("PullToRefresh").getInstance();
        WebView webView = activity.getBridge().getWebView();
        js(activity, "ZendatoPullToRefresh", "ready");
        // Right after a touch down, the gate reports the content as scrollable, which holds back
        // the pull. After 300 ms of idled looper time it reports false.
        gate.onTouchDown();
        assertTrue(gate.canContentScrollUp(webView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(gate.canContentScrollUp(webView));
    }

    @Test
    public void keyboardTogglesThePageClassAndLiftsTheWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        // Showing the keyboard gives the WebView a bottom margin of 900 and toggles the page class
        // on. Hiding it leaves 48, not zero, and toggles the class off.
        Start.keyboard(webView, true);
        assertEquals(900, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("toggle('zendato-keyboard', true)"));
        Start.keyboard(webView, false);
        assertEquals(48, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("toggle('zendato-keyboard', false)"));
    }

    @Test
    public void sharedTextOpensTheSharePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Milk & eggs?"));
        shadowOf(Looper.getMainLooper()).idle();
        // The text goes percent-encoded into q: space, ampersand and question mark become %20, %26
        // and %3F.
        assertEquals("https://web.example/share?q=Milk%20%26%20eggs%3F",
                shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    /**
     * Idles the looper so posted colour changes land, then expects the decor gradient's four stops
     * to be status, status, navigation, navigation. Only the status-bar icon flag is checked.
     */
    private static void assertBars(MainActivity activity, int status, int navigation, boolean lightIcons) {
        shadowOf(Looper.getMainLooper()).idle();
        GradientDrawable bars = (GradientDrawable) activity.getWindow().getDecorView().getBackground();
        assertArrayEquals(new int[] {status, status, navigation, navigation}, bars.getColors());
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        assertEquals(lightIcons, controller.isAppearanceLightStatusBars());
    }

    /** The page calls one of the app's JavaScript interfaces. */
    private static void js(MainActivity activity, String name, String method, Object... args) throws Exception {
        // Invokes every public method of the named interface whose name and argument count match.
        // invoke unboxes the boxed arguments, so the int literals above reach int parameters.
        Object target = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(name);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                candidate.invoke(target, args);
            }
        }
    }
}
