package app.zendato.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.widget.RemoteViewsCompat;

import app.zendato.MainActivity;
import app.zendato.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

// Time Tracking widget. The first live row of the "running" section is shown above the list as a
// header whose Chronometer counts up on the device clock from the row's start time, with an
// optional stop button. All other rows, except those of the "running" section, are rendered from
// the cached payload into the list.
public class TimeTrackingWidgetProvider extends AppWidgetProvider {

    // Per-PendingIntent request codes, kept distinct so that FLAG_UPDATE_CURRENT never replaces
    // one of the widget's PendingIntents with another.
    private static final int REQUEST_HEADER = 3;
    private static final int REQUEST_ROW_TEMPLATE = 4;
    /**
     * This shares MainActivity and the route action with REQUEST_HEADER. PendingIntent matching
     * ignores extras, so only this code keeps the running row's route from overwriting the
     * header's route.
     */
    private static final int REQUEST_RUNNING_ROUTE = 5;
    /**
     * This uses the same receiver and ACTION_ROW_TAP as REQUEST_ROW_TEMPLATE and differs only in
     * extras and flags, so a shared code would let one overwrite the other's extras.
     */
    private static final int REQUEST_RUNNING_STOP = 6;

    // Button image alpha while its action is in flight.
    private static final int BUSY_ALPHA = 90;

    // Section whose rows are shown in the running header instead of the list.
    private static final String SECTION_RUNNING = "running";

    private static final WidgetKind KIND = WidgetKind.TIME_TRACKING;

    @Override
    public void onEnabled(Context context) {
        WidgetWork.schedulePeriodic(context);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetWork.cancelIfNoWidgets(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            render(context, manager, id);
        }
        // This is requested on every update as well as in onEnabled, so the periodic work is asked
        // for again whenever the host redraws.
        WidgetWork.schedulePeriodic(context);
        WidgetWork.fetchNow(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        // A resize only needs a redraw from the cache, so no fetch is requested here.
        render(context, manager, appWidgetId);
    }

    /** Render every placed widget from the local cache alone — no network. */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : widgetIds(context)) {
            render(context, manager, id);
        }
    }

    private static int[] widgetIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Without a manager there is nothing to draw, so updateAll draws nothing.
        if (manager == null) {
            return new int[0];
        }
        return manager.getAppWidgetIds(
                new ComponentName(context, TimeTrackingWidgetProvider.class));
    }

    private static void render(Context context, AppWidgetManager manager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_time_tracking);

        PendingIntent openApp = openAppIntent(context);
        views.setOnClickPendingIntent(R.id.widget_header, openApp);
        views.setOnClickPendingIntent(R.id.widget_message, openApp);
        // Rows supply only fill-in extras, and this template gives them the receiver and
        // ACTION_ROW_TAP.
        views.setPendingIntentTemplate(R.id.widget_list, rowTemplateIntent(context));

        WidgetCache.State state = WidgetCache.state(context);
        // An unsupported device overrides every cache state: no payload is parsed and only the
        // not-supported text is shown.
        boolean deviceUnsupported = WidgetCache.isDeviceUnsupported(context);

        WidgetPayload payload = null;
        // Only an OK cache is parsed. A missing or unparsable payload leaves null and falls
        // through to the state messages.
        if (!deviceUnsupported && state == WidgetCache.State.OK) {
            payload = parse(WidgetCache.payload(context, KIND));
        }

        String message;
        if (deviceUnsupported) {
            message = context.getString(R.string.widget_not_supported);
        } else if (payload != null) {
            // With a payload, the status line is the payload's empty label, and it is visible only
            // when there are neither list rows nor a running header.
            message = payload.emptyLabel != null ? payload.emptyLabel : "";
        } else if ((state == WidgetCache.State.LOADING || state == WidgetCache.State.OK)
                && WidgetCache.isOutdated(context, KIND)) {
            // No usable snapshot and the cache is outdated, so "Loading…" would be misleading.
            // Terminal states (signed out, unsupported server, update the app) always win.
            message = context.getString(R.string.widget_load_failed);
        } else {
            message = context.getString(stateMessage(state));
        }
        views.setTextViewText(R.id.widget_title,
                payload != null && payload.title != null
                        ? payload.title
                        : context.getString(R.string.widget_time_tracking_name));

        renderUpdatedAt(context, views, payload != null);

        // Ids are list positions, which shift whenever rows change, so they are declared unstable.
        // The two view types match the section and row layouts that itemView returns, so a third
        // layout needs a higher count.
        RemoteViewsCompat.RemoteCollectionItems.Builder items =
                new RemoteViewsCompat.RemoteCollectionItems.Builder()
                        .setHasStableIds(false)
                        .setViewTypeCount(2);

        // Rows of the running section never go into the list; the first live, non-header one
        // becomes the header timer. Everything else renders straight from the cached payload.
        WidgetPayload.Item hero = null;
        // This counts list rows only. It is each row's id and, after the loop, the number of rows
        // shown.
        int rowIndex = 0;
        if (payload != null) {
            for (WidgetPayload.Item item : payload.items) {
                if (SECTION_RUNNING.equals(item.section)) {
                    // This is the same live test as in itemView. Later running rows and
                    // running-section headers are dropped, not listed.
                    if (hero == null && !item.isHeader && item.liveElapsed && item.at > 0L) {
                        hero = item;
                    }
                    continue;
                }
                items.addItem(rowIndex++, itemView(context, item));
            }
        }

        // The adapter is set even when it has no items, so rows from an earlier render are
        // replaced.
        RemoteViewsCompat.setRemoteAdapter(context, views, appWidgetId,
                R.id.widget_list, items.build());

        // A null hero hides the header block and stops its Chronometer.
        renderRunning(context, views, hero);

        boolean hasRows = rowIndex > 0;
        views.setViewVisibility(R.id.widget_list, hasRows ? View.VISIBLE : View.GONE);
        // The running header is real data and hides the status text, whatever the state.
        views.setViewVisibility(R.id.widget_message,
                hasRows || hero != null ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.widget_message, message);

        // This is a full update, so any property not set above keeps the layout default and each
        // render must set everything it relies on.
        manager.updateAppWidget(appWidgetId, views);
    }

    /** The state line: terminal states get their reason, everything else "Loading…". */
    private static int stateMessage(WidgetCache.State state) {
        switch (state) {
            case SIGNED_OUT:
                return R.string.widget_signed_out;
            case UNSUPPORTED_SERVER:
                return R.string.widget_unsupported_server;
            case UPDATE_APP:
                return R.string.widget_update_app;
            case LOADING:
            // OK arrives here when the payload is missing or unparsable and the cache is not
            // outdated.
            case OK:
            default:
                return R.string.widget_loading;
        }
    }

    private static WidgetPayload parse(String payloadJson) {
        if (payloadJson == null) {
            return null;
        }
        try {
            return WidgetPayload.parse(new JSONObject(payloadJson), KIND);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void renderUpdatedAt(Context context, RemoteViews views, boolean hasPayload) {
        long fetchedAt = WidgetCache.fetchedAt(context, KIND);
        // The stamp needs both a payload and a recorded fetch time; a fetch time of 0 or less
        // counts as never fetched.
        if (!hasPayload || fetchedAt <= 0L) {
            views.setViewVisibility(R.id.widget_updated, View.GONE);
            return;
        }
        if (WidgetCache.hasActionError(context, KIND)) {
            // A failed action replaces the freshness stamp.
            views.setTextViewText(R.id.widget_updated,
                    context.getString(R.string.widget_time_tracking_failed));
            views.setViewVisibility(R.id.widget_updated, View.VISIBLE);
            return;
        }
        // getTimeFormat follows the device's 12/24-hour setting.
        String time = DateFormat.getTimeFormat(context).format(new Date(fetchedAt));
        int template = WidgetCache.isOutdated(context, KIND)
                ? R.string.widget_outdated_at
                : R.string.widget_updated_at;
        views.setTextViewText(R.id.widget_updated, context.getString(template, time));
        views.setViewVisibility(R.id.widget_updated, View.VISIBLE);
    }

    /**
     * Render the header's running timer: a Chronometer that counts up against
     * SystemClock.elapsedRealtime() from the row's start time. Without a running row the block
     * is hidden and the Chronometer stopped.
     */
    private static void renderRunning(Context context, RemoteViews views, WidgetPayload.Item running) {
        if (running == null) {
            // The Chronometer is stopped as well as hidden, so it is not left running out of view.
            views.setChronometer(R.id.widget_running_elapsed,
                    SystemClock.elapsedRealtime(), null, false);
            views.setViewVisibility(R.id.widget_running, View.GONE);
            return;
        }

        views.setTextViewText(R.id.widget_running_title, running.title);
        if (running.subtitle != null) {
            views.setTextViewText(R.id.widget_running_subtitle, running.subtitle);
            views.setViewVisibility(R.id.widget_running_subtitle, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_running_subtitle, View.GONE);
        }

        int color = running.color;
        // A color of 0 means none and falls back to the accent, so a fully transparent dot cannot
        // be requested.
        if (color == WidgetPayload.NO_COLOR) {
            color = context.getColor(R.color.widget_accent);
        }
        views.setInt(R.id.widget_running_dot, "setColorFilter", color);

        // A start time in the future is shown as zero elapsed time.
        long age = System.currentTimeMillis() - running.at;
        long shown = Math.max(0L, age);
        // The start time is wall-clock, while the Chronometer base is elapsedRealtime. For a row
        // started 90000 ms ago, the base is elapsedRealtime() - 90000 and the timer shows 01:30.
        views.setChronometer(R.id.widget_running_elapsed,
                SystemClock.elapsedRealtime() - shown, null, true);

        // Tapping the block opens the row's route in the app.
        if (running.routeKey != null) {
            Intent detail = new Intent(context, MainActivity.class)
                    .setAction(MainActivity.ACTION_WIDGET_ROUTE)
                    .putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, running.routeKey)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (running.routeId != null) {
                detail.putExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID, running.routeId);
            }
            // FLAG_UPDATE_CURRENT makes the latest render's route extras replace the earlier ones.
            // Without a route key the block gets no click handler.
            PendingIntent detailIntent = PendingIntent.getActivity(context, REQUEST_RUNNING_ROUTE,
                    detail, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_running, detailIntent);
        }

        // Only a "button" row gets a header button; other action types hide it.
        if (WidgetPayload.ACTION_BUTTON.equals(running.actionType)) {
            // Busy is looked up by row id, the same key the receiver marks and the worker settles.
            boolean busy = WidgetCache.isActionActive(context, KIND, running.id);
            // The header is outside the list and cannot use the row template, so it needs a
            // complete broadcast intent with receiver, action and every extra.
            Intent fillIn = new Intent(context, WidgetActionReceiver.class)
                    .setAction(WidgetActionReceiver.ACTION_ROW_TAP)
                    .putExtra(WidgetActionReceiver.EXTRA_ACTION_KIND, KIND.id)
                    .putExtra(WidgetActionReceiver.EXTRA_ACTION_TYPE, running.actionType)
                    .putExtra(WidgetActionReceiver.EXTRA_ACTION_KEY, running.actionKey)
                    .putExtra(WidgetActionReceiver.EXTRA_ACTION_ID, running.id);
            PendingIntent stopIntent = PendingIntent.getBroadcast(context, REQUEST_RUNNING_STOP, fillIn,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_running_button, stopIntent);
            views.setContentDescription(R.id.widget_running_button,
                    context.getString(R.string.widget_action_stop));
            // While the action is in flight the button is dimmed, like the rows' buttons.
            views.setInt(R.id.widget_running_button, "setImageAlpha",
                    busy ? BUSY_ALPHA : 255);
            // A disabled button takes no further taps until the action finishes.
            views.setBoolean(R.id.widget_running_button, "setEnabled", !busy);
            views.setViewVisibility(R.id.widget_running_button, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_running_button, View.GONE);
        }

        views.setViewVisibility(R.id.widget_running, View.VISIBLE);
    }

    // -- Collection items ----------------------------------------------------

    private static RemoteViews itemView(Context context, WidgetPayload.Item item) {
        // Section headers get their own layout and no fill-in intent.
        if (item.isHeader) {
            RemoteViews view = new RemoteViews(context.getPackageName(),
                    R.layout.widget_time_tracking_section);
            view.setTextViewText(R.id.widget_section_title, item.title);
            return view;
        }

        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.widget_time_tracking_row);
        view.setTextViewText(R.id.widget_row_title, item.title);
        if (item.subtitle != null) {
            view.setTextViewText(R.id.widget_row_subtitle, item.subtitle);
            view.setViewVisibility(R.id.widget_row_subtitle, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.widget_row_subtitle, View.GONE);
        }

        int color = item.color;
        if (color == WidgetPayload.NO_COLOR) {
            color = context.getColor(R.color.widget_accent);
        }
        view.setInt(R.id.widget_row_dot, "setColorFilter", color);

        // Only rows with a start time show a running timer. Every child view is set either way
        // because row views are recycled.
        boolean live = item.liveElapsed && item.at > 0L;
        // Resource 0 clears the background, so a recycled live row does not keep its highlight.
        view.setInt(R.id.widget_row, "setBackgroundResource",
                live ? R.drawable.widget_running_background : 0);
        view.setViewVisibility(R.id.widget_row_icon,
                live && "timer".equals(item.icon) ? View.VISIBLE : View.GONE);
        if (live) {
            // This uses the same clock conversion as the header, and a start time in the future
            // shows zero.
            long ageMillis = Math.max(0L, System.currentTimeMillis() - item.at);
            view.setChronometer(R.id.widget_row_elapsed,
                    SystemClock.elapsedRealtime() - ageMillis, null, true);
            view.setViewVisibility(R.id.widget_row_elapsed, View.VISIBLE);
        } else {
            // The Chronometer is stopped when hidden, so a recycled view does not keep counting.
            view.setChronometer(R.id.widget_row_elapsed,
                    SystemClock.elapsedRealtime(), null, false);
            view.setViewVisibility(R.id.widget_row_elapsed, View.GONE);
        }

        if (WidgetPayload.ACTION_BUTTON.equals(item.actionType)) {
            bindButton(context, view, item);
        } else {
            // Explicitly hiding the button keeps recycled rows clean.
            view.setViewVisibility(R.id.widget_row_button, View.GONE);
        }

        // Tapping a routed row opens its route; without a route the fill-in carries no extras.
        Intent fill = new Intent();
        // This fill-in carries no action type, so the receiver opens the route. With no route key,
        // the tap does nothing.
        if (item.routeKey != null) {
            fill.putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, item.routeKey);
            if (item.routeId != null) {
                fill.putExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID, item.routeId);
            }
        }
        view.setOnClickFillInIntent(R.id.widget_row, fill);
        return view;
    }

    /** The action row's complete tap state: start/stop glyph plus in-flight treatment. */
    private static void bindButton(Context context, RemoteViews view, WidgetPayload.Item item) {
        boolean busy = WidgetCache.isActionActive(context, KIND, item.id);
        // Any icon other than "stop", including none, shows the play glyph.
        boolean stop = "stop".equals(item.actionIcon);

        // These extras are merged into the row template, which supplies the receiver and
        // ACTION_ROW_TAP, so the template must stay mutable.
        Intent fillIn = new Intent()
                .putExtra(WidgetActionReceiver.EXTRA_ACTION_KIND, KIND.id)
                .putExtra(WidgetActionReceiver.EXTRA_ACTION_TYPE, item.actionType)
                .putExtra(WidgetActionReceiver.EXTRA_ACTION_KEY, item.actionKey)
                .putExtra(WidgetActionReceiver.EXTRA_ACTION_ID, item.id);

        view.setImageViewResource(R.id.widget_row_button, stop
                ? R.drawable.ic_widget_stop
                : R.drawable.ic_widget_play);
        view.setContentDescription(R.id.widget_row_button, context.getString(stop
                ? R.string.widget_action_stop
                : R.string.widget_action_start));
        // While the row's action is in flight the glyph is dimmed and the button disabled, so
        // the row takes no second tap.
        view.setInt(R.id.widget_row_button, "setImageAlpha", busy ? BUSY_ALPHA : 255);
        view.setBoolean(R.id.widget_row_button, "setEnabled", !busy);

        // The button's own fill-in carries the action extras, so tapping it runs the action
        // instead of opening the row's route.
        view.setOnClickFillInIntent(R.id.widget_row_button, fillIn);
        view.setViewVisibility(R.id.widget_row_button, View.VISIBLE);
    }

    // -- PendingIntent factories --------------------------------------------

    private static PendingIntent openAppIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(MainActivity.ACTION_WIDGET_ROUTE)
                .putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, "time_tracking")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, REQUEST_HEADER, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent rowTemplateIntent(Context context) {
        Intent intent = new Intent(context, WidgetActionReceiver.class)
                .setAction(WidgetActionReceiver.ACTION_ROW_TAP);
        // Fill-ins can only add extras to a mutable PendingIntent. From Android 12 mutability must
        // be declared; earlier releases are mutable by default.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(context, REQUEST_ROW_TEMPLATE, intent, flags);
    }
}
