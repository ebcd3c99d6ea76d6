/*
 * Runs WidgetFetchWorker directly against TestBackend with a your-day and a check-in widget
 * placed. Checks the requests, the cached state and payloads, the scheduled refreshes and the
 * retry limit. fetch(attempt) builds the worker with a given run-attempt count and runs doWork on
 * the test thread.
 */
package app.zendato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.zendato.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetFetchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        backend = new TestBackend(context);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // With these two widgets placed, the run requests your-day before check-in.
        widgets.createWidget(YourDayWidgetProvider.class, R.layout.widget_your_day);
        widgets.createWidget(CheckInWidgetProvider.class, R.layout.widget_check_in);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void fetchCachesEachPlacedKindAndSchedulesItsRefresh() throws Exception {
        // Only your-day has refresh_at, so only it gets a timed fetch under its unique name;
        // check-in's stays empty.
        backend.answer(200, "{\"kind\":\"your-day\",\"refresh_at\":\"2099-01-01T00:00:00Z\"}")
                .answer(200, "{\"kind\":\"check-in\"}");
        assertEquals(ListenableWorker.Result.success(), fetch(0));

        assertEquals(List.of("GET /api/v1/widgets/your-day ", "GET /api/v1/widgets/check-in "), backend.requests);
        assertEquals(WidgetCache.State.OK, WidgetCache.state(context));
        assertTrue(WidgetCache.payload(context, WidgetKind.CHECK_IN).contains("check-in"));
        assertEquals(1, WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("widget-fetch-at-your-day").get().size());
        assertTrue(WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("widget-fetch-at-check-in").get().isEmpty());
    }

    @Test
    public void stopStatesEndTheRunForEveryKind() {
        // Each fetch stops at its first answer: 404, then 426, then a payload with schema_version
        // 2. That is why three runs over two kinds make only three requests.
        backend.answer(404, null).answer(426, null).answer(200, "{\"kind\":\"your-day\",\"schema_version\":2}");
        fetch(0);
        assertEquals(WidgetCache.State.UNSUPPORTED_SERVER, WidgetCache.state(context));
        fetch(0);
        assertEquals(WidgetCache.State.UPDATE_APP, WidgetCache.state(context));
        // Resetting to OK shows that the third payload sets UPDATE_APP itself, rather than the
        // earlier state being left in place.
        WidgetCache.setState(context, WidgetCache.State.OK);
        fetch(0);
        assertEquals(WidgetCache.State.UPDATE_APP, WidgetCache.state(context));
        assertEquals(3, backend.requests.size());
    }

    @Test
    public void unauthorizedSignsOut() {
        // A cached payload is put in first so its removal on sign-out can be seen.
        WidgetCache.saveData(context, WidgetKind.YOUR_DAY, "{}", 1);
        backend.answer(401, null);
        // A 401 still ends in success: the token and the cached payload are removed, and the state
        // becomes SIGNED_OUT.
        assertEquals(ListenableWorker.Result.success(), fetch(0));
        assertNull(WidgetTokenStore.readToken(context));
        assertNull(WidgetCache.payload(context, WidgetKind.YOUR_DAY));
        assertEquals(WidgetCache.State.SIGNED_OUT, WidgetCache.state(context));
    }

    @Test
    public void failuresMarkTheKindOutdatedAndRetryThreeTimes() {
        // A server error, then a payload of the wrong kind.
        backend.answer(500, null).answer(200, "{\"kind\":\"time-tracking\"}");
        // At attempt count 2, the failures ask for a retry and mark both kinds outdated. At count
        // 3 the worker returns success, ending the retries.
        assertEquals(ListenableWorker.Result.retry(), fetch(2));
        assertTrue(WidgetCache.isOutdated(context, WidgetKind.YOUR_DAY));
        assertTrue(WidgetCache.isOutdated(context, WidgetKind.CHECK_IN));
        assertEquals(ListenableWorker.Result.success(), fetch(3));
    }

    private ListenableWorker.Result fetch(int attempt) {
        // setRunAttemptCount sets the attempt number the worker sees, letting one test play
        // WorkManager's retries without waiting.
        return TestWorkerBuilder.from(context, WidgetFetchWorker.class, Runnable::run)
                .setRunAttemptCount(attempt).build().doWork();
    }
}
