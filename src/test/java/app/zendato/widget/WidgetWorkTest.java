/*
 * Checks the background work behind widgets. WorkManager runs on a SynchronousExecutor, and a
 * TestBackend records each request as "METHOD path body" and can be told which status to answer.
 * Tests queue jobs through WidgetWork or by placing and removing widgets, and runEnqueued then
 * marks the queued jobs' constraints met so they run. The assertions look at the recorded requests
 * and at what WidgetCache and WidgetTokenStore hold afterwards.
 */
package app.zendato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.zendato.R;
import app.zendato.stubs.WidgetHost;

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
public class WidgetWorkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new androidx.work.Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        backend = new TestBackend(context);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void actionWorkCarriesKindKeyIdAndValueToTheBackend() throws Exception {
        // A placeholder payload at time 1 gives the check-in kind cached data before its row is
        // marked busy.
        WidgetCache.saveData(context, WidgetKind.CHECK_IN, "{}", 1);
        WidgetCache.startAction(context, WidgetKind.CHECK_IN, "m");
        WidgetWork.runAction(context, WidgetKind.CHECK_IN, "check_in.mood", "m", 3);
        WidgetWork.runAction(context, WidgetKind.YOUR_DAY, "todo.done", "t1");
        // These are three ways to carry the value: 3 sends {"value":3}, leaving it out sends an
        // empty body, and an explicit null sends {"value":null}.
        WidgetWork.runAction(context, WidgetKind.TIME_TRACKING, "timer.toggle", "x", null);
        runEnqueued();

        assertEquals(List.of("POST /api/v1/widgets/actions/check_in.mood/m {\"value\":3}",
                "POST /api/v1/widgets/actions/todo.done/t1 ",
                "POST /api/v1/widgets/actions/timer.toggle/x {\"value\":null}"), backend.requests);
        // The check-in row's busy mark became a cooldown, so the kind was carried too.
        assertTrue(WidgetCache.isActionActive(context, WidgetKind.CHECK_IN, "m"));
    }

    @Test
    public void failedActionsRevertTheBusyRow() throws Exception {
        WidgetCache.saveData(context, WidgetKind.YOUR_DAY, "{}", 1);
        WidgetCache.saveData(context, WidgetKind.CHECK_IN, "{}", 1);
        WidgetCache.startAction(context, WidgetKind.YOUR_DAY, "t1");
        // A 500 answer is expected to clear the busy mark and flag an action error on the kind.
        backend.answer(500, null);
        WidgetWork.runAction(context, WidgetKind.YOUR_DAY, "todo.done", "t1");
        runEnqueued();
        assertFalse(WidgetCache.isActionActive(context, WidgetKind.YOUR_DAY, "t1"));
        assertTrue(WidgetCache.hasActionError(context, WidgetKind.YOUR_DAY));

        WidgetCache.startAction(context, WidgetKind.CHECK_IN, "m");
        // A 426 answer is expected to move the whole cache to UPDATE_APP without a per-kind error.
        backend.answer(426, null);
        WidgetWork.runAction(context, WidgetKind.CHECK_IN, "check_in.mood", "m", 1);
        runEnqueued();
        assertFalse(WidgetCache.isActionActive(context, WidgetKind.CHECK_IN, "m"));
        assertFalse(WidgetCache.hasActionError(context, WidgetKind.CHECK_IN));
        assertEquals(WidgetCache.State.UPDATE_APP, WidgetCache.state(context));

        // A 401 answer is expected to clear the token and sign the widgets out; this run starts
        // with no busy mark.
        backend.answer(401, null);
        WidgetWork.runAction(context, WidgetKind.CHECK_IN, "check_in.mood", "m", 1);
        runEnqueued();
        assertNull(WidgetTokenStore.readToken(context));
        assertEquals(WidgetCache.State.SIGNED_OUT, WidgetCache.state(context));
    }

    @Test
    public void placingSchedulesTheFetchesAndTheLastRemovalCancelsThem() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int yourDay = widgets.createWidget(YourDayWidgetProvider.class, R.layout.widget_your_day);
        int checkIn = widgets.createWidget(CheckInWidgetProvider.class, R.layout.widget_check_in);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, enqueued().size());   // the periodic fetch and one at once

        WidgetHost.remove(context, yourDay);
        shadowOf(Looper.getMainLooper()).idle();
        // The check-in widget still stands, so both jobs remain.
        assertEquals(2, enqueued().size());
        WidgetHost.remove(context, checkIn);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enqueued().isEmpty());
    }

    private List<WorkInfo> enqueued() throws Exception {
        return WorkManager.getInstance(context)
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
    }

    private void runEnqueued() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // Only jobs queued when this starts are run, and their initial delay is not marked met, so
        // a job queued by a run, or one with a delay, stays queued.
        for (WorkInfo work : enqueued()) {
            driver.setAllConstraintsMet(work.getId());
        }
    }
}
