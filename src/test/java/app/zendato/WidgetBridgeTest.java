/*
 * Robolectric tests of MainActivity's widget bridge: routes and paths held until the page is
 * ready, tokens and widget states set by the page, and the notification-permission flow. page()
 * posts a message as the page, and settle() waits until the shared reply list reaches an expected
 * size. The counts passed to them are cumulative from the start of each test.
 */
package app.zendato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.zendato.stubs.Start;
import app.zendato.widget.WidgetCache;
import app.zendato.widget.WidgetTokenStore;

import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The page's side of window.ZendatoWidgets, played through the WebView's message channel. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBridgeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * A static list shared with the WebView from Start; every index below counts from the start of
     * the test.
     */
    private final List<String> replies = SupportLibReflectionUtil.REPLIES;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // A test WorkManager must exist before the activity is built, since a stored token
        // enqueues the widget-fetch-now work checked later.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        Start.installWebView();
        replies.clear();
    }

    @Test
    public void routesAndPathsWaitForReadyThenGoStraightToThePage() throws Exception {
        // A route intent at start and an open-path intent afterwards both arrive before the page
        // is ready, so nothing may be sent yet.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_WIDGET_ROUTE)
                .putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, "todo")
                .putExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID, "t1")).setup();
        controller.newIntent(new Intent(MainActivity.ACTION_OPEN_PATH).putExtra(MainActivity.EXTRA_OPEN_PATH, "/calendar/e2"));
        assertTrue(replies.isEmpty());

        // On ready, the held route goes out first, then the path with its slashes escaped as \/,
        // then the token status.
        page("{\"type\":\"ready\"}", 3);
        assertEquals(List.of("{\"type\":\"navigate\",\"key\":\"todo\",\"id\":\"t1\"}",
                "{\"type\":\"open\",\"path\":\"\\/calendar\\/e2\"}",
                "{\"type\":\"status\",\"needsToken\":true}"), replies);

        // The page is ready now, yet only the last of these three intents replies. The path
        // starting with // and the key "Bad key" are dropped, and a key without an id navigates
        // with no id field.
        controller.newIntent(new Intent(MainActivity.ACTION_OPEN_PATH).putExtra(MainActivity.EXTRA_OPEN_PATH, "//evil.example"));
        controller.newIntent(new Intent(MainActivity.ACTION_WIDGET_ROUTE).putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, "Bad key"));
        controller.newIntent(new Intent(MainActivity.ACTION_WIDGET_ROUTE).putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, "event"));
        assertEquals(4, replies.size());
        assertEquals("{\"type\":\"navigate\",\"key\":\"event\"}", replies.get(3));

        // A new page gets its route once it is ready.
        Start.pageLoads(controller.get().getBridge().getWebView());
        controller.newIntent(new Intent(MainActivity.ACTION_WIDGET_ROUTE).putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, "todo"));
        assertEquals(4, replies.size());
        // The second ready releases the held route and adds a status reply, making six.
        page("{\"type\":\"ready\"}", 6);
        assertEquals("{\"type\":\"navigate\",\"key\":\"todo\"}", replies.get(4));
    }

    @Test
    public void tokenFromThePageIsStoredAndFetchedAndSigningOutClearsIt() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first setToken lacks apiUrl and the second carries it. After both, the token reads
        // back, the state is LOADING and one fetch is queued.
        page("{\"type\":\"setToken\",\"token\":\"tok\",\"expiresAt\":\"2099-01-01T00:00:00Z\"}", 0);
        page("{\"type\":\"setToken\",\"token\":\"tok\",\"expiresAt\":\"2099-01-01T00:00:00Z\",\"apiUrl\":\"https://api.example\"}", 0);
        page("{\"type\":\"ready\"}", 1);
        assertEquals("{\"type\":\"status\",\"needsToken\":false}", replies.get(0));
        assertEquals("tok", WidgetTokenStore.readToken(context));
        assertEquals(WidgetCache.State.LOADING, WidgetCache.state(context));
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("widget-fetch-now").get().size());

        // State messages send nothing themselves; each following ready adds one status reply,
        // hence the counts 2 and 3.
        page("{\"type\":\"clear\"}", 0);
        page("{\"type\":\"ready\"}", 2);
        assertNull(WidgetTokenStore.readToken(context));
        assertEquals(WidgetCache.State.SIGNED_OUT, WidgetCache.state(context));
        page("{\"type\":\"unsupported\"}", 0);
        page("{\"type\":\"ready\"}", 3);
        assertEquals(WidgetCache.State.UNSUPPORTED_SERVER, WidgetCache.state(context));
    }

    @Test
    public void pushConsentAsksOnceAndAnswersEveryRequest() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page("{\"type\":\"getPushStatus\",\"id\":\"p1\"}", 1);
        assertEquals("{\"type\":\"pushStatus\",\"id\":\"p1\",\"enabled\":false,\"permission\":\"prompt\"}", replies.get(0));

        page("{\"type\":\"enablePush\",\"id\":\"p2\"}", 1);
        // The second enablePush must not open another dialog while the first is open, which
        // assertSame checks by identity.
        ShadowActivity.PermissionsRequest dialog = shadowOf(controller.get()).getLastRequestedPermission();
        page("{\"type\":\"enablePush\",\"id\":\"p3\"}", 1);
        assertSame(dialog, shadowOf(controller.get()).getLastRequestedPermission());
        // Granting answers both waiting requests, making three replies. containsAll is used
        // because their order is not asserted.
        answerPermission(true, 3);
        assertTrue(replies.containsAll(List.of(
                "{\"type\":\"pushStatus\",\"id\":\"p2\",\"enabled\":true,\"permission\":\"granted\"}",
                "{\"type\":\"pushStatus\",\"id\":\"p3\",\"enabled\":true,\"permission\":\"granted\"}")));

        page("{\"type\":\"disablePush\",\"id\":\"p4\"}", 4);
        assertEquals("{\"type\":\"pushStatus\",\"id\":\"p4\",\"enabled\":false,\"permission\":\"granted\"}", replies.get(3));

        // With the permission revoked, the next request opens the dialog, and a denial answers
        // enabled false with permission denied.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page("{\"type\":\"enablePush\",\"id\":\"p5\"}", 4);
        answerPermission(false, 5);
        assertEquals("{\"type\":\"pushStatus\",\"id\":\"p5\",\"enabled\":false,\"permission\":\"denied\"}", replies.get(4));
        // After a denial the next request opens the dialog again.
        page("{\"type\":\"enablePush\",\"id\":\"p6\"}", 5);
        answerPermission(true, 6);
        assertEquals("{\"type\":\"pushStatus\",\"id\":\"p6\",\"enabled\":true,\"permission\":\"granted\"}", replies.get(5));
    }

    /** The page posts a message, then the app's work settles until it has sent {@code replied} replies. */
    private void page(String message, int replied) throws Exception {
        assertTrue(SupportLibReflectionUtil.postFromPage(controller.get().getBridge().getWebView(), "ZendatoWidgets", message));
        settle(replied);
    }

    private void settle(int replied) throws Exception {
        // Waits up to about one second in 25 ms steps, idling the main looper each time. At least
        // five rounds always run so late replies can arrive, and a count never reached is left to
        // the caller's assertions.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            if (i >= 4 && replies.size() >= replied) {
                return;
            }
        }
    }

    /** The user answers the one notification-permission dialog that is open. */
    private void answerPermission(boolean grant, int replied) throws Exception {
        // Fails at once when no dialog is open to answer.
        assertTrue(Start.answerPermission(controller.get(), grant));
        settle(replied);
    }
}
