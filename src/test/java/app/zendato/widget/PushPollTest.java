/*
 * Runs PushPollWorker directly against the local TestBackend, whose constructor signs the app in.
 * Checks the requests the worker makes, the cursor it keeps and the notifications it posts. setUp
 * grants the notification permission and turns push on; each test queues answers, then polls.
 */
package app.zendato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushPollTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        backend = new TestBackend(context);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushState.setEnabled(context, true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void registersThenShowsTheNewestFiveWithASummaryAndKeepsTheCursor() {
        // The first poll registers the device, the POST in the request list below, and stores its
        // cursor without posting anything.
        backend.answer(200, "{\"cursor\":5}");
        poll();
        assertEquals(5, PushState.cursor(context));
        assertTrue(notifications().isEmpty());

        StringBuilder items = new StringBuilder();
        for (int id = 1; id <= 7; id++) {
            items.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"title\":\"N").append(id)
                    .append("\",\"url\":\"https://web.example/todos/").append(id).append("?tab=1\"}");
        }
        // An empty page at cursor 12 follows the seven items, and no further request is made after
        // it.
        backend.answer(200, "{\"items\":[" + items + "],\"cursor\":12}").answer(200, "{\"items\":[],\"cursor\":12}");
        poll();

        String device = PushState.deviceId(context);
        // Recorded GET lines end in a space since their body is empty; after moves from 5 to 12.
        assertEquals(List.of("POST /api/v1/widgets/notifications/devices {\"device_id\":\"" + device + "\"}",
                "GET /api/v1/widgets/notifications?device_id=" + device + "&after=5 ",
                "GET /api/v1/widgets/notifications?device_id=" + device + "&after=12 "), backend.requests);
        assertEquals(12, PushState.cursor(context));
        List<Notification> shown = notifications();
        // Six notifications for seven items: the five newest plus a summary counting the two left
        // out.
        assertEquals(6, shown.size());
        Notification newest = shown.stream()
                .filter(n -> "N7".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // The tap opens the path action with only the path and query of the item's url, the origin
        // dropped.
        Intent open = shadowOf(newest.contentIntent).getSavedIntent();
        assertEquals("app.zendato.action.OPEN_PATH", open.getAction());
        assertEquals("/todos/7?tab=1", open.getStringExtra("app.zendato.extra.OPEN_PATH"));
        assertTrue(shown.stream().anyMatch(n -> "2 more notifications".equals(
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void aLostRegistrationRegistersAgainAndARevokedTokenIsDropped() {
        PushState.setCursor(context, 5);
        // A 404 on the first request makes the worker register again, with the POST as the second
        // request, and it takes cursor 9 from that answer.
        backend.answer(404, null).answer(200, "{\"cursor\":9}");
        poll();
        assertEquals(9, PushState.cursor(context));
        assertTrue(backend.requests.get(1).startsWith("POST /api/v1/widgets/notifications/devices "));

        // A 401 drops the token but keeps the cursor.
        backend.answer(401, null);
        poll();
        assertNull(WidgetTokenStore.readToken(context));
        assertEquals(9, PushState.cursor(context));
    }

    private void poll() {
        // Runnable::run makes doWork run on the test thread; its result is not checked here.
        TestWorkerBuilder.from(context, PushPollWorker.class, Runnable::run).build().doWork();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
