/*
 * Builds the day-view home-screen widget from cached JSON and pushes it to every placed instance
 * of this provider. The platform callbacks for enable, disable, update and resize, plus the static
 * updateAll entry point, all lead to render. render reads the WidgetCache state, parses the
 * payload, chooses a status message and fills a RemoteViews collection of section headers and
 * rows. Row clicks carry fill-in extras that merge into a broadcast template aimed at
 * WidgetActionReceiver, while the header and message open MainActivity. onUpdate first draws from
 * the cache, then schedules periodic work and asks for an immediate fetch.
 */
package app.zendato.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.widget.RemoteViewsCompat;

import app.zendato.MainActivity;
import app.zendato.R;

import java.util.Date;

public class YourDayWidgetProvider extends AppWidgetProvider {
    /**
     * Separate request codes keep the launch intent and the row broadcast template as two distinct
     * PendingIntents.
     */
    private static final int REQUEST_HEADER = 1;
    private static final int REQUEST_ROW_TEMPLATE = 2;
    private static final WidgetKind KIND = WidgetKind.YOUR_DAY;

    @Override
    public void onEnabled(Context context) {
        WidgetWork.schedulePeriodic(context);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetWork.cancelIfNoWidgets(context);
    }

    /**
     * Rendering before fetchNow means each widget shows whatever is already cached while fresh
     * data is requested.
     */
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int widgetId : ids) render(context, manager, widgetId);
        WidgetWork.schedulePeriodic(context);
        WidgetWork.fetchNow(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int appWidgetId, Bundle newOptions) {
        render(context, manager, appWidgetId);
    }

    /**
     * Redraws every placed instance of this provider from the current cache, without scheduling or
     * fetching anything.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : widgetIds(context)) render(context, manager, id);
    }

    private static int[] widgetIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A null manager yields an empty array, so updateAll loops zero times instead of failing.
        return manager == null ? new int[0] : manager.getAppWidgetIds(
            new ComponentName(context, YourDayWidgetProvider.class));
    }

    private static void render(Context context, AppWidgetManager manager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_your_day);
        PendingIntent open = openAppIntent(context);
        views.setOnClickPendingIntent(R.id.widget_header, open);
        views.setOnClickPendingIntent(R.id.widget_message, open);
        views.setPendingIntentTemplate(R.id.widget_list, rowTemplateIntent(context));

        WidgetCache.State state = WidgetCache.state(context);
        boolean deviceUnsupported = WidgetCache.isDeviceUnsupported(context);
        // The payload is null when the device is unsupported, the state is not OK, or the cached
        // JSON is missing or malformed.
        WidgetPayload payload = deviceUnsupported
            || state != WidgetCache.State.OK ? null : parse(WidgetCache.payload(context, KIND));
        // Choices are checked in order: unsupported device, then the payload's emptyLabel (or ""),
        // then the state's message unless the state is LOADING or OK with an outdated cache, which
        // yields load-failed. For example, OK with unparsable JSON and an outdated cache shows
        // widget_load_failed, while SIGNED_OUT shows widget_signed_out whether or not the cache is
        // outdated.
        String message = deviceUnsupported
            ? context.getString(R.string.widget_not_supported)
            : payload != null ? payload.emptyLabel != null ? payload.emptyLabel : ""
            : state != WidgetCache.State.LOADING && state != WidgetCache.State.OK
            || !WidgetCache.isOutdated(context, KIND)
            ? context.getString(stateMessage(state))
            : context.getString(R.string.widget_load_failed);
        views.setTextViewText(R.id.widget_title,
            payload != null && payload.title != null ? payload.title
            : context.getString(R.string.widget_your_day_name));
        renderUpdatedAt(context, views, payload != null);

        // The view type count of 2 matches the two layouts itemView can return, section and row.
        // Ids are list positions, so they are not stable across payloads.
        RemoteViewsCompat.RemoteCollectionItems.Builder items =
            new RemoteViewsCompat.RemoteCollectionItems.Builder()
                .setHasStableIds(false).setViewTypeCount(2);
        boolean hasItems = payload != null && !payload.items.isEmpty();
        if (hasItems) {
            for (int i = 0; i < payload.items.size(); i++) {
                items.addItem(i, itemView(context, payload.items.get(i)));
            }
        }
        // The adapter is set even when there are no items, so rows from an earlier render are
        // replaced by an empty list.
        RemoteViewsCompat.setRemoteAdapter(context, views, widgetId, R.id.widget_list, items.build());
        views.setViewVisibility(R.id.widget_list, hasItems ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_message, hasItems ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.widget_message, message);
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * LOADING, OK and any other state not listed fall through to the loading text.
     */
    private static int stateMessage(WidgetCache.State state) {
        switch (state) {
            case SIGNED_OUT: return R.string.widget_signed_out;
            case UNSUPPORTED_SERVER: return R.string.widget_unsupported_server;
            case UPDATE_APP: return R.string.widget_update_app;
            default: return R.string.widget_loading;
        }
    }

    /**
     * Missing or malformed JSON returns null, which render handles the same way as having no data.
     */
    private static WidgetPayload parse(String json) {
        if (json == null) return null;
        try { return WidgetPayload.parse(new org.json.JSONObject(json), KIND); }
        catch (org.json.JSONException e) { return null; }
    }

    /**
     * The line stays hidden without a payload or a positive fetch time. A recorded action error
     * replaces the time text, and an outdated cache switches to the outdated wording, with the
     * time formatted in the device's 12- or 24-hour style.
     */
    private static void renderUpdatedAt(Context context, RemoteViews views, boolean hasPayload) {
        long timestamp = WidgetCache.fetchedAt(context, KIND);
        if (!hasPayload || timestamp <= 0L) {
            views.setViewVisibility(R.id.widget_updated, View.GONE);
            return;
        }
        if (WidgetCache.hasActionError(context, KIND)) {
            views.setTextViewText(R.id.widget_updated, context.getString(R.string.widget_action_failed));
            views.setViewVisibility(R.id.widget_updated, View.VISIBLE);
            return;
        }
        String at = DateFormat.getTimeFormat(context).format(new Date(timestamp));
        int copy = WidgetCache.isOutdated(context, KIND)
            ? R.string.widget_outdated_at : R.string.widget_updated_at;
        views.setTextViewText(R.id.widget_updated, context.getString(copy, at));
        views.setViewVisibility(R.id.widget_updated, View.VISIBLE);
    }

    /**
     * Header items use the section layout and show only their title. Every other item uses the row
     * layout, with optional subtitle, time, and either a check or an icon.
     */
    private static RemoteViews itemView(Context context, WidgetPayload.Item item) {
        if (item.isHeader) {
            RemoteViews headerView = new RemoteViews(context.getPackageName(),
                R.layout.widget_your_day_section);
            headerView.setTextViewText(R.id.widget_section_title, item.title);
            return headerView;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_your_day_row);
        views.setTextViewText(R.id.widget_row_title, item.title);
        setOptionalText(views, R.id.widget_row_subtitle, item.subtitle);
        setOptionalText(views, R.id.widget_row_time, item.timeLabel);
        int icon = iconResource(item.icon);
        // A check action takes the icon's place, so only one of the two views is visible on a row.
        if (WidgetPayload.ACTION_CHECK.equals(item.actionType)) {
            bindCheck(context, views, item);
            views.setViewVisibility(R.id.widget_row_icon, View.GONE);
        } else {
            views.setViewVisibility(R.id.widget_row_check, View.GONE);
            if (icon != 0) {
                views.setImageViewResource(R.id.widget_row_icon, icon);
                views.setViewVisibility(R.id.widget_row_icon, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_row_icon, View.GONE);
            }
        }
        // Rows without a routeKey get no fill-in intent. Otherwise the route extras merge into the
        // row broadcast template that render set on the list.
        if (item.routeKey != null) {
            Intent fill = new Intent().putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY,
                item.routeKey);
            if (item.routeId != null) fill.putExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID, item.routeId);
            views.setOnClickFillInIntent(R.id.widget_row, fill);
        }
        return views;
    }

    /**
     * The box shows as checked if the payload marks it checked or the cache holds an active action
     * for this item id. A checked box is also disabled. From Android 12 a real compound button
     * reports the change; earlier versions swap an image and use a plain click.
     */
    private static void bindCheck(Context context, RemoteViews views, WidgetPayload.Item item) {
        boolean checked = item.actionChecked
            || WidgetCache.isActionActive(context, KIND, item.id);
        Intent fill = new Intent()
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_KIND, KIND.id)
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_TYPE, item.actionType)
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_KEY, item.actionKey)
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_ID, item.id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setCompoundButtonChecked(R.id.widget_row_check, checked);
            views.setBoolean(R.id.widget_row_check, "setEnabled", !checked);
            views.setOnCheckedChangeResponse(R.id.widget_row_check,
                RemoteViews.RemoteResponse.fromFillInIntent(fill));
        } else {
            views.setImageViewResource(R.id.widget_row_check,
                checked ? R.drawable.ic_widget_check_on : R.drawable.ic_widget_todo);
            views.setOnClickFillInIntent(R.id.widget_row_check, fill);
        }
        views.setContentDescription(R.id.widget_row_check,
            context.getString(R.string.widget_action_check));
        views.setViewVisibility(R.id.widget_row_check, View.VISIBLE);
    }

    /**
     * A null value hides the view instead of showing empty text, so the row layout collapses.
     */
    private static void setOptionalText(RemoteViews views, int id, String value) {
        if (value == null) {
            views.setViewVisibility(id, View.GONE);
            return;
        }
        views.setTextViewText(id, value);
        views.setViewVisibility(id, View.VISIBLE);
    }

    /**
     * Unrecognised or null names return 0, which itemView treats as no icon.
     */
    private static int iconResource(String value) {
        if ("event".equals(value)) return R.drawable.ic_widget_event;
        if ("todo".equals(value)) return R.drawable.ic_widget_todo;
        return 0;
    }

    /**
     * Immutable is enough here because nothing is filled into this launch intent.
     */
    private static PendingIntent openAppIntent(Context context) {
        return PendingIntent.getActivity(context, REQUEST_HEADER,
            new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * From Android 12, fill-in extras can only merge into a template created with FLAG_MUTABLE.
     * Earlier versions allow this by default, so no flag is added there.
     */
    private static PendingIntent rowTemplateIntent(Context context) {
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(context, REQUEST_ROW_TEMPLATE,
            new Intent(context, WidgetActionReceiver.class)
                .setAction(WidgetActionReceiver.ACTION_ROW_TAP),
            PendingIntent.FLAG_UPDATE_CURRENT | mutable);
    }
}
