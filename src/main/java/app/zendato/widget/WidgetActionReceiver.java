/*
 * Handles widget tap broadcasts. It ignores every action except the row tap and copies all extras
 * defensively into locals. If an action type is present, it validates the type, key, id and value
 * against the cached payload. It then marks the row busy, re-renders, and hands the change to
 * `WidgetWork`. A rejected action makes every widget re-render. A tap with only a route key starts
 * `MainActivity` on that route instead.
 */
package app.zendato.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.zendato.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates widget taps into app launches or background actions.
 *
 * <p>Screen taps carry route jumps; widget controls carry
 * check/scale/toggle/counter/button action refs and run without opening the
 * app. Extras are re-validated on receipt: everything reaches the process
 * through Intent extras, so the dispatch must not trust it.
 */
public class WidgetActionReceiver extends BroadcastReceiver {
    static final String ACTION_ROW_TAP = "app.zendato.action.WIDGET_ROW_TAP";

    static final String EXTRA_ACTION_KIND = "app.zendato.extra.WIDGET_ACTION_KIND";
    static final String EXTRA_ACTION_TYPE = "app.zendato.extra.WIDGET_ACTION_TYPE";
    static final String EXTRA_ACTION_KEY = "app.zendato.extra.WIDGET_ACTION_KEY";
    static final String EXTRA_ACTION_ID = "app.zendato.extra.WIDGET_ACTION_ID";
    static final String EXTRA_ACTION_VALUE = "app.zendato.extra.WIDGET_ACTION_VALUE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_ROW_TAP.equals(intent.getAction())) return;
        String actionKind;
        String actionType;
        String actionKey;
        String actionId;
        Integer actionValue;
        String routeKey;
        String routeId;
        // Reading extras can throw when the bundle cannot be unparcelled, so every read sits
        // inside this guard.
        try {
            actionKind = intent.getStringExtra(EXTRA_ACTION_KIND);
            actionType = intent.getStringExtra(EXTRA_ACTION_TYPE);
            actionKey = intent.getStringExtra(EXTRA_ACTION_KEY);
            actionId = intent.getStringExtra(EXTRA_ACTION_ID);
            // A Bundle lookup so a non-Integer value is ignored instead of crashing.
            Bundle extras = intent.getExtras();
            Object raw = extras == null ? null : extras.get(EXTRA_ACTION_VALUE);
            actionValue = raw instanceof Integer ? (Integer) raw : null;
            routeKey = intent.getStringExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY);
            routeId = intent.getStringExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID);
        } catch (RuntimeException ignored) {
            // Malformed extras: drop the tap.
            return;
        }

        // An action type takes precedence; the route extras are used only when no action is
        // present.
        if (actionType != null) {
            if (!runAction(context, WidgetKind.fromId(actionKind), actionType,
                    actionKey, actionId, actionValue)) {
                // Rejected tap: re-render so the widgets show the true state.
                WidgetKind.updateAll(context);
            }
        } else if (routeKey != null) {
            openRoute(context, routeKey, routeId);
        }
    }

    /** Runs the action only against the current ok payload and a matching action. */
    private static boolean runAction(
            Context context,
            WidgetKind kind,
            String type,
            String key,
            String id,
            Integer value
    ) {
        boolean isCheck = WidgetPayload.ACTION_CHECK.equals(type);
        boolean isScale = WidgetPayload.ACTION_SCALE.equals(type);
        boolean isToggle = WidgetPayload.ACTION_TOGGLE.equals(type);
        boolean isCounter = WidgetPayload.ACTION_COUNTER.equals(type);
        boolean isButton = WidgetPayload.ACTION_BUTTON.equals(type);
        // An unknown widget kind or action type is rejected before the cache is touched.
        if (kind == null || !(isCheck || isScale || isToggle || isCounter || isButton)) return false;
        if (isScale && value == null) return false;
        // A counter value of 2 or 0 is rejected; only single steps pass.
        if (isCounter && (value == null || (value != 1 && value != -1))) return false;
        if (!WidgetPayload.isValidActionKey(key) || !WidgetPayload.isValidRowId(id)) return false;
        // Actions run only while the cache is in its OK state, so a stale or failed payload cannot
        // be acted on.
        if (WidgetCache.state(context) != WidgetCache.State.OK) return false;

        WidgetPayload payload = cachedPayload(context, kind);
        WidgetPayload.Item item = payload == null ? null : payload.findAction(type, key, id);
        // A check that is already checked is rejected, so checking never undoes itself from the
        // widget.
        if (item == null || (isCheck && item.actionChecked)) return false;
        // The tapped value must be one of the item's offered options; for example, 7 is refused
        // when the options are 1 to 5.
        if (isScale && !item.hasOption(value)) return false;

        // A false return, for example when the row is already busy, takes the rejected path and
        // re-renders.
        if (!WidgetCache.startAction(context, kind, id)) return false;
        // The dim state must beat the network round trip onto the screen.
        kind.render(context);
        if (isScale) {
            // Tapping the rendered value clears it back to neutral.
            WidgetWork.runAction(context, kind, key, id,
                    value.equals(item.actionValue) ? null : value);
        } else if (isToggle) {
            // No value toggles on (1); any value toggles off (null).
            WidgetWork.runAction(context, kind, key, id,
                    item.actionValue == null ? 1 : null);
        } else if (isCounter) {
            // Counter steps are +1 or -1.
            WidgetWork.runAction(context, kind, key, id, value);
        } else {
            // Check and button actions carry no value.
            WidgetWork.runAction(context, kind, key, id);
        }
        // An accepted action skips the full re-render, because the row was already rendered in its
        // busy state above.
        return true;
    }

    private static void openRoute(Context context, String routeKey, String routeId) {
        // `FLAG_ACTIVITY_NEW_TASK` is required because a receiver has no activity task to launch
        // into.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(MainActivity.ACTION_WIDGET_ROUTE)
                .putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, routeKey)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The route id is optional and is added only when present.
        if (routeId != null) {
            intent.putExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID, routeId);
        }
        context.startActivity(intent);
    }

    private static WidgetPayload cachedPayload(Context context, WidgetKind kind) {
        String json = WidgetCache.payload(context, kind);
        if (json == null) return null;
        try {
            // A cached payload that no longer parses counts as missing, so the action is rejected.
            return WidgetPayload.parse(new JSONObject(json), kind);
        } catch (JSONException e) {
            return null;
        }
    }
}
