package app.zendato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPluginsAndThemeBarColors() {
        // The device's WebView package, which Capacitor checks for its minimum version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String plugin : new String[] {"PullToRefresh", "SystemBars", "WidgetBridge"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin).getInstance());
        }
        int light = ContextCompat.getColor(activity, R.color.zendato_bg_light);
        assertBars(activity, light, true);

        RuntimeEnvironment.setQualifiers("+night");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertBars(activity, ContextCompat.getColor(activity, R.color.zendato_bg_dark), false);
    }

    private static void assertBars(MainActivity activity, int color, boolean lightIcons) {
        GradientDrawable bars = (GradientDrawable) activity.getWindow().getDecorView().getBackground();
        assertArrayEquals(new int[] {color, color, color, color}, bars.getColors());
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        if (lightIcons) {
            assertTrue(controller.isAppearanceLightStatusBars());
        } else {
            assertFalse(controller.isAppearanceLightStatusBars());
        }
    }
}
