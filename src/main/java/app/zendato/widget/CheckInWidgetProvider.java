/*
 * Renders a home-screen widget that lists check-in items from a cached JSON snapshot, with each
 * row showing up to six tappable option icons. Lifecycle callbacks draw every given widget id
 * through render and keep periodic work scheduled, while updateAll redraws placed instances from
 * the cache alone. render parses the stored payload only when the cache state is OK and the device
 * is supported; otherwise a status message takes the list's place. Taps on rows and options travel
 * through one shared broadcast template, which each view completes with its own fill-in extras for
 * route or action.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check-in widget: one row per check-in item, with the action's slider options rendered as a row
 * of icons.
 */
public class CheckInWidgetProvider extends AppWidgetProvider {
  /**
   * Selects this widget's entries in WidgetCache and is sent as the action kind with every option
   * tap.
   */
  private static final WidgetKind KIND = WidgetKind.CHECK_IN;

  @Override
  public void onEnabled(Context context) {
    WidgetWork.schedulePeriodic(context);
  }

  @Override
  public void onDisabled(Context context) {
    WidgetWork.cancelIfNoWidgets(context);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
    // Each instance is drawn from the cache first, so it shows something before the fetch started
    // below returns.
    for (int widgetId : widgetIds) {
      render(context, manager, widgetId);
    }
    WidgetWork.schedulePeriodic(context);
    // Kick a server fetch so a freshly added widget gets a snapshot.
    WidgetWork.fetchNow(context);
  }

  @Override
  public void onAppWidgetOptionsChanged(
      Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
    // A resize or options change only redraws from the cache; no fetch is started.
    render(context, manager, widgetId);
  }

  /** Redraws every placed instance from the cache only — no network. */
  public static void updateAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    for (int widgetId : widgetIds(context)) {
      render(context, manager, widgetId);
    }
  }

  private static int[] widgetIds(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // A null manager yields an empty array, so updateAll then draws nothing.
    if (manager == null) {
      return new int[0];
    }
    return manager.getAppWidgetIds(new ComponentName(context, CheckInWidgetProvider.class));
  }

  private static void render(Context context, AppWidgetManager manager, int widgetId) {
    RemoteViews views =
        new RemoteViews(context.getPackageName(), R.layout.widget_check_in);
    // Header and message share one intent that opens the app, while the list gets a template that
    // each row title and option completes with a fill-in intent.
    PendingIntent openIntent = openAppIntent(context);
    views.setOnClickPendingIntent(R.id.widget_header, openIntent);
    views.setOnClickPendingIntent(R.id.widget_message, openIntent);
    views.setPendingIntentTemplate(R.id.widget_list, rowTemplateIntent(context));

    WidgetCache.State state = WidgetCache.state(context);
    boolean deviceUnsupported = WidgetCache.isDeviceUnsupported(context);
    // A null payload, whether from the state check, a missing cache entry or unparsable JSON,
    // sends render down the message path.
    WidgetPayload payload =
        !deviceUnsupported && state == WidgetCache.State.OK ? snapshot(context) : null;

    views.setTextViewText(
        R.id.widget_title,
        payload != null && payload.title != null
            ? payload.title
            : context.getString(R.string.widget_check_in_name));
    // The update line is hidden whenever payload is null.
    renderUpdatedAt(context, views, payload != null);

    RemoteViewsCompat.RemoteCollectionItems.Builder items =
        new RemoteViewsCompat.RemoteCollectionItems.Builder()
            .setHasStableIds(false)
            .setViewTypeCount(1);
    // count is both the item id and the number of rows added, so ids run 0, 1, 2 with header
    // entries skipped; they aren't stable because rows are rebuilt on every render.
    int count = 0;
    if (payload != null) {
      for (WidgetPayload.Item item : payload.items) {
        if (item.isHeader) {
          continue;
        }
        items.addItem(count, itemView(context, item));
        count++;
      }
    }
    RemoteViewsCompat.setRemoteAdapter(context, views, widgetId, R.id.widget_list, items.build());

    // Exactly one of list and message is visible; the message text is set even when it is hidden.
    boolean hasItems = count > 0;
    views.setViewVisibility(R.id.widget_list, hasItems ? View.VISIBLE : View.GONE);
    views.setViewVisibility(R.id.widget_message, hasItems ? View.GONE : View.VISIBLE);
    views.setTextViewText(
        R.id.widget_message,
        emptyMessage(context, state, deviceUnsupported, payload));

    manager.updateAppWidget(widgetId, views);
  }

  /** Message shown when there are no rows to list. */
  private static String emptyMessage(
      Context context, WidgetCache.State state, boolean deviceUnsupported, WidgetPayload payload) {
    // Order matters: an unsupported device wins, then a parsed payload with zero rows shows its
    // own empty label (or an empty string), and only after that is the cache state consulted.
    if (deviceUnsupported) {
      return context.getString(R.string.widget_not_supported);
    }
    if (payload != null) {
      return payload.emptyLabel != null ? payload.emptyLabel : "";
    }
    // Still loading (or nothing parsable) with an outdated cache means the last fetch failed.
    if ((state == WidgetCache.State.LOADING || state == WidgetCache.State.OK)
        && WidgetCache.isOutdated(context, KIND)) {
      return context.getString(R.string.widget_load_failed);
    }
    return context.getString(stateMessage(state));
  }

  /**
   * Any state not listed here, including OK and LOADING, falls to the loading text, e.g. an OK
   * state whose payload failed to parse but is not outdated.
   */
  private static int stateMessage(WidgetCache.State state) {
    switch (state) {
      case SIGNED_OUT:
        return R.string.widget_signed_out;
      case UNSUPPORTED_SERVER:
        return R.string.widget_unsupported_server;
      case UPDATE_APP:
        return R.string.widget_update_app;
      default:
        return R.string.widget_loading;
    }
  }

  /**
   * Returns null for both a missing cache entry and malformed JSON, so callers treat the two alike
   * as no data.
   */
  private static WidgetPayload snapshot(Context context) {
    String json = WidgetCache.payload(context, KIND);
    if (json == null) {
      return null;
    }
    try {
      return WidgetPayload.parse(new JSONObject(json), KIND);
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Three outcomes: hidden when there is no payload or no positive fetch time, an error text when
   * a tracking call failed, and otherwise the fetch time in the device's time format inside an
   * updated or outdated template.
   */
  private static void renderUpdatedAt(Context context, RemoteViews views, boolean hasContent) {
    long fetchedAt = WidgetCache.fetchedAt(context, KIND);
    if (!hasContent || fetchedAt <= 0) {
      views.setViewVisibility(R.id.widget_updated, View.GONE);
      return;
    }
    if (WidgetCache.hasActionError(context, KIND)) {
      // A tracking call failed: show that instead of the update time.
      views.setTextViewText(
          R.id.widget_updated, context.getString(R.string.widget_time_tracking_failed));
      views.setViewVisibility(R.id.widget_updated, View.VISIBLE);
      return;
    }
    String time = DateFormat.getTimeFormat(context).format(new Date(fetchedAt));
    int resId =
        WidgetCache.isOutdated(context, KIND)
            ? R.string.widget_outdated_at
            : R.string.widget_updated_at;
    views.setTextViewText(R.id.widget_updated, context.getString(resId, time));
    views.setViewVisibility(R.id.widget_updated, View.VISIBLE);
  }

  private static RemoteViews itemView(Context context, WidgetPayload.Item item) {
    RemoteViews views =
        new RemoteViews(context.getPackageName(), R.layout.widget_check_in_row);
    views.setTextViewText(R.id.widget_row_title, item.title);
    Intent rowIntent = new Intent();
    // The route id is sent only together with a route key; an id without a key is dropped.
    if (item.routeKey != null) {
      rowIntent.putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, item.routeKey);
      if (item.routeId != null) {
        rowIntent.putExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID, item.routeId);
      }
    }
    // Only the title carries the row fill-in, so its extras merge into the list's broadcast
    // template when the title is tapped.
    views.setOnClickFillInIntent(R.id.widget_row_title, rowIntent);

    // A tap on this slider is still in flight: its options are dimmed and disabled below.
    // Only scale items track this.
    boolean busy =
        WidgetPayload.ACTION_SCALE.equals(item.actionType)
            && WidgetCache.isActionActive(context, KIND, item.id);

    // Non-scale items get count 0, which hides every option slot; a scale with more than six
    // options shows only the first six.
    int count = WidgetPayload.ACTION_SCALE.equals(item.actionType) ? item.options.size() : 0;
    for (int i = 0; i < OPTION_VIEWS.length; i++) {
      if (i >= count) {
        views.setViewVisibility(OPTION_VIEWS[i], View.GONE);
        continue;
      }
      // An option is selected only when the current value is known and matches it.
      boolean selected = item.actionValue != null && item.actionValue == item.options.get(i).value;
      bindOption(context, views, OPTION_VIEWS[i], item, item.options.get(i), i, selected, busy);
    }
    return views;
  }

  private static void bindOption(
      Context context,
      RemoteViews views,
      int viewId,
      WidgetPayload.Item item,
      WidgetPayload.Option option,
      int index,
      boolean selected,
      boolean busy) {
    // These extras identify the kind, action and chosen value; they merge into the row template,
    // so the tap reaches WidgetActionReceiver carrying them.
    Intent fillIn =
        new Intent()
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_KIND, KIND.id)
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_TYPE, item.actionType)
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_KEY, item.actionKey)
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_ID, item.id)
            .putExtra(WidgetActionReceiver.EXTRA_ACTION_VALUE, option.value);
    // Level-shaded actions use a dedicated drawable per level; other icons map by name.
    int levelIcon = levelIconRes(option.icon, option.value);
    views.setImageViewResource(viewId, levelIcon != 0 ? levelIcon : iconRes(option.icon));
    // Level drawables carry their own colors; other icons are tinted with the server's color.
    views.setInt(viewId, "setColorFilter", levelIcon != 0 ? 0 : option.color);
    // Resource 0 clears the background, so only the selected option shows the highlight.
    views.setInt(viewId, "setBackgroundResource", selected ? R.drawable.widget_check_in_option_selected : 0);
    // The description receives the title, the 1-based position and the option total, e.g. the
    // third of five options is described with 3 and 5.
    views.setContentDescription(
        viewId,
        context.getString(
            selected ? R.string.widget_check_in_option_selected : R.string.widget_check_in_option,
            item.title,
            index + 1,
            item.options.size()));
    // While a tap is in flight every option is dimmed and disabled.
    views.setInt(viewId, "setImageAlpha", busy ? 90 : 255);
    // A disabled view performs no click, so no second tap on this row's options can be sent while
    // one is active.
    views.setBoolean(viewId, "setEnabled", !busy);
    views.setOnClickFillInIntent(viewId, fillIn);
    views.setViewVisibility(viewId, View.VISIBLE);
  }

  /** The per-level drawable for a level-shaded action (see {@link #WATER_ICONS}), or 0 for the named icon. */
  private static int levelIconRes(String icon, int value) {
    // Only these three keys use level drawables, and the option value picks the level, e.g. water
    // with value 3 gives WATER_ICONS[2].
    switch (icon) {
      case "water":
        return WATER_ICONS[clampLevel(value, WATER_ICONS.length)];
      case "food_amount":
        return FOOD_AMOUNT_ICONS[clampLevel(value, FOOD_AMOUNT_ICONS.length)];
      case "menstruation":
        return MENSTRUATION_ICONS[clampLevel(value, MENSTRUATION_ICONS.length)];
      default:
        return 0;
    }
  }

  /** Turns a 1-based level into an index, clamped to an array of the given size. */
  private static int clampLevel(int level, int size) {
    // Out-of-range levels stick to the ends: level 0 gives index 0, and level 7 with size 5 gives
    // min 5, then index 4.
    return Math.max(1, Math.min(size, level)) - 1;
  }

  /** The round per-option drawable; an unmapped key falls back to Social Life. */
  private static int iconRes(String icon) {
    switch (icon) {
      case "alcohol":
        return R.drawable.ic_widget_checkin_alcohol;
      case "smoking":
        return R.drawable.ic_widget_checkin_smoking;
      case "dreams":
        return R.drawable.ic_widget_checkin_dreams;
      case "sleep":
        return R.drawable.ic_widget_checkin_sleep;
      case "work":
        return R.drawable.ic_widget_checkin_work;
      case "sport_dumbbell":
        return R.drawable.ic_widget_checkin_sport_dumbbell;
      case "sport_bike":
        return R.drawable.ic_widget_checkin_sport_bike;
      case "sport_footprints":
        return R.drawable.ic_widget_checkin_sport_footprints;
      case "sport_waves_ladder":
        return R.drawable.ic_widget_checkin_sport_waves_ladder;
      case "sport_mountain":
        return R.drawable.ic_widget_checkin_sport_mountain;
      case "sport_yoga":
        return R.drawable.ic_widget_checkin_sport_yoga;
      case "food_quality":
        return R.drawable.ic_widget_checkin_food_quality;
      case "mood_1":
        return R.drawable.ic_widget_checkin_mood_1;
      case "mood_2":
        return R.drawable.ic_widget_checkin_mood_2;
      case "mood_3":
        return R.drawable.ic_widget_checkin_mood_3;
      case "mood_4":
        return R.drawable.ic_widget_checkin_mood_4;
      case "mood_5":
        return R.drawable.ic_widget_checkin_mood_5;
      case "social_life":
      default:
        return R.drawable.ic_widget_checkin_social_life;
    }
  }

  // Per-level drawables for the level-shaded actions, indexed by level - 1.
  private static final int[] WATER_ICONS = new int[] {
      R.drawable.ic_widget_checkin_water_1,
      R.drawable.ic_widget_checkin_water_2,
      R.drawable.ic_widget_checkin_water_3,
      R.drawable.ic_widget_checkin_water_4,
      R.drawable.ic_widget_checkin_water_5
  };
  private static final int[] FOOD_AMOUNT_ICONS = new int[] {
      R.drawable.ic_widget_checkin_food_amount_1,
      R.drawable.ic_widget_checkin_food_amount_2,
      R.drawable.ic_widget_checkin_food_amount_3,
      R.drawable.ic_widget_checkin_food_amount_4,
      R.drawable.ic_widget_checkin_food_amount_5
  };
  private static final int[] MENSTRUATION_ICONS = new int[] {
      R.drawable.ic_widget_checkin_menstruation_1,
      R.drawable.ic_widget_checkin_menstruation_2,
      R.drawable.ic_widget_checkin_menstruation_3,
      R.drawable.ic_widget_checkin_menstruation_4,
      R.drawable.ic_widget_checkin_menstruation_5
  };

  /**
   * The array length caps how many options a row can show; itemView hides the slots past an item's
   * option count.
   */
  private static final int[] OPTION_VIEWS =
      new int[] {
        R.id.widget_option_1,
        R.id.widget_option_2,
        R.id.widget_option_3,
        R.id.widget_option_4,
        R.id.widget_option_5,
        R.id.widget_option_6
      };

  /**
   * Each PendingIntent here has its own request code; with FLAG_UPDATE_CURRENT, a matching intent
   * under the same code would have its extras replaced.
   */
  private static final int REQUEST_HEADER = 7;
  private static final int REQUEST_ROW_TEMPLATE = 8;

  private static PendingIntent openAppIntent(Context context) {
    Intent intent =
        new Intent(context, MainActivity.class)
            .setAction(MainActivity.ACTION_WIDGET_ROUTE)
            .putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, "check_in")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Immutable because nothing fills in this intent; FLAG_UPDATE_CURRENT refreshes the extras of
    // an existing match.
    return PendingIntent.getActivity(
        context,
        REQUEST_HEADER,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static PendingIntent rowTemplateIntent(Context context) {
    // From Android 12 the template must be explicitly mutable so the row and option fill-in
    // intents can add their extras; earlier versions lack FLAG_MUTABLE, and 0 keeps the older
    // default.
    int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    return PendingIntent.getBroadcast(
        context,
        REQUEST_ROW_TEMPLATE,
        new Intent(context, WidgetActionReceiver.class).setAction(WidgetActionReceiver.ACTION_ROW_TAP),
        PendingIntent.FLAG_UPDATE_CURRENT | mutable);
  }
}
