/*
 * Checks how the three widget kinds render from cached JSON. Each test places a widget with
 * Robolectric's ShadowAppWidgetManager, saves a payload for its WidgetKind in WidgetCache stamped
 * with the current time, and calls the provider's updateAll. It then idles the main looper and
 * draws the widget through WidgetHost. Assertions read texts, visibility and check state off the
 * drawn view and off rows built by its list adapter, where each section's header comes before its
 * rows. The check-in case then clears the cache and changes its state to see which message
 * replaces the list.
 */
package app.zendato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import androidx.work.testing.WorkManagerTestInitHelper;

import app.zendato.R;
import app.zendato.stubs.WidgetHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetRenderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // A test WorkManager replaces the default one before every case, so any work an update
        // enqueues lands in it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @Test
    public void yourDayRendersSectionsRowsAndCheckState() {
        int id = widgets.createWidget(YourDayWidgetProvider.class, R.layout.widget_your_day);
        // Besides the "today" section, the payload holds one keyed "bogus". The count of 3
        // asserted below is today's header plus its two rows, so the unknown section and its row
        // must be left out; keeping them would give 5.
        cache(WidgetKind.YOUR_DAY, "{\"kind\":\"your-day\",\"labels\":{\"title\":\"My day\"},"
                + "\"sections\":[{\"key\":\"today\",\"title\":\"Today\",\"rows\":["
                + "{\"id\":\"t1\",\"title\":\"Buy milk\",\"action\":{\"type\":\"check\",\"key\":\"todo.done\",\"checked\":true}},"
                + "{\"title\":\"Standup\",\"time_label\":\"09:00\",\"icon\":\"event\"}]},"
                + "{\"key\":\"bogus\",\"title\":\"Hidden\",\"rows\":[{\"title\":\"x\"}]}]}");
        YourDayWidgetProvider.updateAll(context);

        View view = view(id);
        assertEquals("My day", text(view, R.id.widget_title));
        // Only the prefix is checked because the saved time, and so the rest of the label, changes
        // with each run.
        assertTrue(text(view, R.id.widget_updated).startsWith("Updated "));
        ListView rows = view.findViewById(R.id.widget_list);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Today", text(row(rows, 0), R.id.widget_section_title));
        View todo = row(rows, 1);
        assertEquals("Buy milk", text(todo, R.id.widget_row_title));
        CheckBox check = todo.findViewById(R.id.widget_row_check);
        assertTrue(check.isChecked());
        // The row is already checked, so its box is expected to be shown but not tappable.
        assertFalse(check.isEnabled());
        // The event row has a time label and no action, and it shows its time in the row's time
        // view.
        assertEquals("09:00", text(row(rows, 2), R.id.widget_row_time));
        assertEquals(View.GONE, view.findViewById(R.id.widget_message).getVisibility());
    }

    @Test
    public void timeTrackingShowsRunningHeaderApartFromList() {
        int id = widgets.createWidget(TimeTrackingWidgetProvider.class, R.layout.widget_time_tracking);
        // The payload carries no labels, so the title asserted below is the widget's default one;
        // the running section also has no title.
        cache(WidgetKind.TIME_TRACKING, "{\"kind\":\"time-tracking\",\"sections\":["
                + "{\"key\":\"running\",\"rows\":[{\"id\":\"r1\",\"title\":\"Writing\",\"live\":\"elapsed\","
                + "\"at\":\"2020-01-01T00:00:00Z\",\"action\":{\"type\":\"button\",\"key\":\"timer.stop\",\"icon\":\"stop\"}}]},"
                + "{\"key\":\"projects\",\"title\":\"Projects\",\"rows\":[{\"id\":\"p1\",\"title\":\"Docs\","
                + "\"action\":{\"type\":\"button\",\"key\":\"timer.start\",\"icon\":\"play\"}}]}]}");
        TimeTrackingWidgetProvider.updateAll(context);

        View view = view(id);
        assertEquals("Time Tracking", text(view, R.id.widget_title));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_running).getVisibility());
        assertEquals("Writing", text(view, R.id.widget_running_title));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_running_button).getVisibility());
        ListView rows = view.findViewById(R.id.widget_list);
        // The two entries are the Projects header and the Docs row; the running row is drawn only
        // in the header above the list.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Docs", text(row(rows, 1), R.id.widget_row_title));
        // A timer.start button with the play icon is expected to be described as "Start".
        assertEquals("Start", row(rows, 1).findViewById(R.id.widget_row_button).getContentDescription());
    }

    @Test
    public void checkInShowsOptionsAndStateMessages() {
        int id = widgets.createWidget(CheckInWidgetProvider.class, R.layout.widget_check_in);
        cache(WidgetKind.CHECK_IN, "{\"kind\":\"check-in\",\"sections\":[{\"key\":\"today\",\"title\":\"Today\","
                + "\"rows\":[{\"id\":\"m\",\"title\":\"Mood\",\"action\":{\"type\":\"scale\",\"key\":\"check_in.mood\","
                + "\"value\":2,\"options\":[{\"value\":1,\"icon\":\"mood_1\",\"color\":\"#FF0000\"},"
                + "{\"value\":2,\"icon\":\"mood_2\",\"color\":\"#00FF00\"}]}}]}]}");
        CheckInWidgetProvider.updateAll(context);

        View view = view(id);
        ListView rows = view.findViewById(R.id.widget_list);
        assertEquals(1, rows.getAdapter().getCount());
        View mood = row(rows, 0);
        assertEquals("Mood", text(mood, R.id.widget_row_title));
        // Value 2 matches the second of the two offered options, which gives the description
        // "Mood: option 2 of 2, selected".
        assertEquals("Mood: option 2 of 2, selected",
                mood.findViewById(R.id.widget_option_2).getContentDescription());
        assertEquals(View.GONE, mood.findViewById(R.id.widget_option_3).getVisibility());

        // Without data the state decides the message; an outdated load shows the failure.
        WidgetCache.clear(context);
        CheckInWidgetProvider.updateAll(context);
        // With the cache cleared, the expected message is the signed-out one.
        assertEquals(context.getString(R.string.widget_signed_out), text(view(id), R.id.widget_message));
        WidgetCache.setState(context, WidgetCache.State.LOADING);
        WidgetCache.markOutdated(context, WidgetKind.CHECK_IN);
        CheckInWidgetProvider.updateAll(context);
        // Loading while the kind is marked outdated is expected to show the load-failure message
        // and hide the updated label.
        assertEquals(context.getString(R.string.widget_load_failed), text(view(id), R.id.widget_message));
        assertEquals(View.GONE, view(id).findViewById(R.id.widget_updated).getVisibility());
    }

    private View view(int id) {
        // Idling first runs whatever the update posted to the main looper, so the drawn view
        // reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        return WidgetHost.draw(context, id);
    }

    private void cache(WidgetKind kind, String json) {
        WidgetCache.saveData(context, kind, json, System.currentTimeMillis());
    }

    private static View row(ListView rows, int position) {
        // A null convertView makes the adapter build a fresh row view on each call, so rows are
        // never reused between assertions.
        return rows.getAdapter().getView(position, null, rows);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
