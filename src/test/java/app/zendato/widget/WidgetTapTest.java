package app.zendato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.zendato.MainActivity;
import app.zendato.R;
import app.zendato.stubs.WidgetHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        WidgetCache.saveData(context, WidgetKind.YOUR_DAY, "{\"kind\":\"your-day\",\"sections\":[{\"key\":\"today\",\"rows\":["
                + "{\"id\":\"e1\",\"title\":\"Standup\",\"route\":{\"key\":\"event\",\"id\":\"e1\"}},"
                + "{\"id\":\"t1\",\"title\":\"Buy milk\",\"action\":{\"type\":\"check\",\"key\":\"todo.done\"}},"
                + "{\"id\":\"t2\",\"title\":\"Done\",\"action\":{\"type\":\"check\",\"key\":\"todo.done\",\"checked\":true}}]}]}",
                System.currentTimeMillis());
        WidgetCache.saveData(context, WidgetKind.CHECK_IN, "{\"kind\":\"check-in\",\"sections\":[{\"key\":\"today\",\"rows\":["
                + "{\"id\":\"m\",\"title\":\"Mood\",\"action\":{\"type\":\"scale\",\"key\":\"check_in.mood\","
                + "\"options\":[{\"value\":1,\"icon\":\"mood_1\"},{\"value\":2,\"icon\":\"mood_2\"}]}},"
                + "{\"id\":\"w\",\"title\":\"Water\",\"action\":{\"type\":\"counter\",\"key\":\"check_in.water\",\"value\":3}}]}]}",
                System.currentTimeMillis());
    }

    @Test
    public void tapsOnTheDrawnWidgetOpenARouteOrRunAnAction() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(YourDayWidgetProvider.class, R.layout.widget_your_day);
        ListView rows = drawnRows(id);
        // Row 0 is the event, which has a route and no action, so clicking it should start
        // MainActivity with the route rather than queue work.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_WIDGET_ROUTE, started.getAction());
        assertEquals("event", started.getStringExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY));
        assertEquals("e1", started.getStringExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID));

        drawnRows(id).getChildAt(1).findViewById(R.id.widget_row_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WidgetCache.isActionActive(context, WidgetKind.YOUR_DAY, "t1"));
        // The click both marks t1 busy in the cache and queues exactly one action job.
        assertEquals(1, actionWork());
    }

    @Test
    public void tapsThatBreakARuleAreRejected() throws Exception {
        tap("your-day", "check", "todo.done", "t2", null);        // already checked
        tap("check-in", "scale", "check_in.mood", "m", 7);       // not an offered option
        tap("check-in", "counter", "check_in.water", "w", 2);    // not a single step
        tap("check-in", "toggle", "check_in.mood", "m", null);   // another action of the row
        WidgetCache.setState(context, WidgetCache.State.LOADING);
        tap("check-in", "scale", "check_in.mood", "m", 1);       // cache not in its OK state
        // None of the five taps above may queue work or mark the mood row busy.
        assertEquals(0, actionWork());
        assertFalse(WidgetCache.isActionActive(context, WidgetKind.CHECK_IN, "m"));

        WidgetCache.setState(context, WidgetCache.State.OK);
        // Minus one is a single step from the counter's 3, so this tap is taken and marks the
        // water row busy; the next tap then finds the row busy.
        tap("check-in", "counter", "check_in.water", "w", -1);
        tap("check-in", "counter", "check_in.water", "w", 1);    // the row is still busy
        assertEquals(1, actionWork());
    }

    private ListView drawnRows(int widgetId) {
        shadowOf(Looper.getMainLooper()).idle();
        return WidgetHost.draw(context, widgetId).findViewById(R.id.widget_list);
    }

    private void tap(String kind, String type, String key, String id, Integer value) {
        Intent tap = new Intent(WidgetActionReceiver.ACTION_ROW_TAP)
                .putExtra(WidgetActionReceiver.EXTRA_ACTION_KIND, kind)
                .putExtra(WidgetActionReceiver.EXTRA_ACTION_TYPE, type)
                .putExtra(WidgetActionReceiver.EXTRA_ACTION_KEY, key)
                .putExtra(WidgetActionReceiver.EXTRA_ACTION_ID, id);
        // With no value, the extra is left out rather than set to null.
        if (value != null) {
            tap.putExtra(WidgetActionReceiver.EXTRA_ACTION_VALUE, value);
        }
        new WidgetActionReceiver().onReceive(context, tap);
    }

    private int actionWork() throws Exception {
        // WorkManager tags each request with its worker's class name, and the tag query counts
        // jobs in any state, finished ones included.
        return WorkManager.getInstance(context).getWorkInfosByTag(WidgetActionWorker.class.getName()).get().size();
    }
}
