package app.zendato.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Кеш виджетов по видам в SharedPreferences ({@code MODE_PRIVATE}); все
 * записи — синхронным {@code commit()}.
 *
 * <p>Реестр действий {@code action_rows} хранит
 * {@code rowId → +startTs (в полёте) | -endTs (cooldown)}; отметки старше
 * {@link #ACTION_TTL_MS} или из будущего отбрасываются при чтении.
 */
public final class WidgetCache {

    private WidgetCache() {}

    static final String PREFS = "widget_cache";

    // Срок жизни отметки действия — и в полёте, и в cooldown.
    private static final long ACTION_TTL_MS = 5 * 60 * 1000L;

    public enum State { LOADING, OK, SIGNED_OUT, UNSUPPORTED_SERVER, UPDATE_APP }

    private static final String KEY_STATE = "state";
    private static final String KEY_DEVICE_UNSUPPORTED = "device_unsupported";
    // Маркер перехода на раскладку ключей по видам.
    private static final String KEY_PER_KIND = "per_kind";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_FETCHED_AT = "fetched_at";
    private static final String KEY_OUTDATED = "outdated";
    private static final String KEY_ACTION_ROWS = "action_rows";
    private static final String KEY_ACTION_ERROR = "action_error";

    // --- рендер / воркер ---

    public static State state(Context context) {
        try {
            // An unknown or corrupt stored name falls back to LOADING, the same as an absent one.
            return State.valueOf(prefs(context).getString(
                    KEY_STATE, State.LOADING.name()));
        } catch (IllegalArgumentException exc) {
            return State.LOADING;
        }
    }

    static String payload(Context context, WidgetKind kind) {
        return prefs(context).getString(key(kind, KEY_PAYLOAD), null);
    }

    static long fetchedAt(Context context, WidgetKind kind) {
        return prefs(context).getLong(key(kind, KEY_FETCHED_AT), 0);
    }

    static boolean isOutdated(Context context, WidgetKind kind) {
        return prefs(context).getBoolean(key(kind, KEY_OUTDATED), false);
    }

    static boolean isDeviceUnsupported(Context context) {
        return prefs(context).getBoolean(KEY_DEVICE_UNSUPPORTED, false);
    }

    /** OK + payload + сброс outdated + снятие cooldown'ов в одном commit(). */
    static synchronized void saveData(Context context, WidgetKind kind,
                                      String payload, long fetchedAt) {
        // actionRows() has already dropped expired stamps, so this write also prunes them.
        // Positive in-flight stamps survive, and a running action keeps its row blocked.
        JSONObject rows = actionRows(context, kind);
        // Завершённые действия (cooldown, отрицательная отметка)
        // снимаются вместе с сохранением новых данных.
        for (String rowId : keys(rows)) {
            if (rows.optLong(rowId) < 0) {
                rows.remove(rowId);
            }
        }
        // A single commit, so the state, the new payload and the cleared flags are never stored
        // apart.
        prefs(context).edit()
                .putString(KEY_STATE, State.OK.name())
                .putString(key(kind, KEY_PAYLOAD), payload)
                .putLong(key(kind, KEY_FETCHED_AT), fetchedAt)
                .putBoolean(key(kind, KEY_OUTDATED), false)
                .putString(key(kind, KEY_ACTION_ROWS), rows.toString())
                .putBoolean(key(kind, KEY_ACTION_ERROR), false)
                .commit();
    }

    static synchronized boolean isActionActive(Context context, WidgetKind kind,
                                               String rowId) {
        // Активна любая неистёкшая отметка — и в полёте, и cooldown.
        return actionRows(context, kind).has(rowId);
    }

    /** Старт действия над строкой; сбрасывает флаг ошибки вида.
     *  false = строка уже активна (в полёте или cooldown). */
    static synchronized boolean startAction(Context context, WidgetKind kind, String rowId) {
        JSONObject rows = actionRows(context, kind);
        // A second start on an active row is refused, so a repeated tap during flight or cooldown
        // sends no second request.
        if (rows.has(rowId)) {
            return false;
        }
        try {
            // Положительная отметка — действие в полёте.
            rows.put(rowId, System.currentTimeMillis());
        } catch (JSONException impossible) {
            return false;
        }
        prefs(context).edit()
                .putString(key(kind, KEY_ACTION_ROWS), rows.toString())
                .putBoolean(key(kind, KEY_ACTION_ERROR), false)
                .commit();
        return true;
    }

    /** Успех действия: отметка активной строки становится отрицательной
     *  (cooldown с момента завершения). */
    static synchronized void finishAction(Context context, WidgetKind kind, String rowId) {
        JSONObject rows = actionRows(context, kind);
        // If the mark has expired or been reverted, a late success creates no cooldown.
        if (!rows.has(rowId)) {
            return;
        }
        try {
            // The negated stamp expires ACTION_TTL_MS after completion, not after the start.
            rows.put(rowId, -System.currentTimeMillis());
        } catch (JSONException impossible) {
            return;
        }
        prefs(context).edit()
                .putString(key(kind, KEY_ACTION_ROWS), rows.toString())
                .commit();
    }

    /** Откат действия: отметка строки снимается; {@code showError}
     *  поднимает флаг ошибки вида. */
    static synchronized void revertAction(Context context, WidgetKind kind, String rowId,
                                          boolean showError) {
        JSONObject rows = actionRows(context, kind);
        // Removing an absent row is a no-op, but the map is still rewritten.
        rows.remove(rowId);
        SharedPreferences.Editor edit = prefs(context).edit()
                .putString(key(kind, KEY_ACTION_ROWS), rows.toString());
        if (showError) {
            edit.putBoolean(key(kind, KEY_ACTION_ERROR), true);
        }
        edit.commit();
    }

    static boolean hasActionError(Context context, WidgetKind kind) {
        return prefs(context).getBoolean(key(kind, KEY_ACTION_ERROR), false);
    }

    // --- состояния / сброс ---

    public static void setState(Context context, State state) {
        prefs(context).edit().putString(KEY_STATE, state.name()).commit();
    }

    static void markOutdated(Context context, WidgetKind kind) {
        prefs(context).edit()
                .putBoolean(key(kind, KEY_OUTDATED), true)
                .commit();
    }

    /**
     * @return true, если значение реально изменилось.
     */
    public static boolean setDeviceUnsupported(Context context, boolean unsupported) {
        // An unchanged value skips the write and returns false.
        if (isDeviceUnsupported(context) == unsupported) {
            return false;
        }
        prefs(context).edit().putBoolean(KEY_DEVICE_UNSUPPORTED, unsupported).commit();
        return true;
    }

    /** Выход: удалить данные всех видов, state → SIGNED_OUT. */
    public static synchronized void clear(Context context) {
        // Removes every kind's keys. KEY_DEVICE_UNSUPPORTED and the KEY_PER_KIND marker are kept.
        SharedPreferences.Editor edit = prefs(context).edit();
        for (WidgetKind kind : WidgetKind.values()) {
            for (String suffix : KIND_KEYS) {
                edit.remove(key(kind, suffix));
            }
        }
        edit.putString(KEY_STATE, State.SIGNED_OUT.name()).commit();
    }

    // --- внутренности ---

    /** Суффиксы ключей вида; в прежней раскладке те же имена хранились
     *  без префикса вида и удаляются при переходе. */
    private static final String[] KIND_KEYS = {
            KEY_PAYLOAD, KEY_FETCHED_AT, KEY_OUTDATED, KEY_ACTION_ROWS, KEY_ACTION_ERROR };

    /**
     * Returns a pruned copy. Pruning is stored only when a caller commits. Corrupt JSON yields an
     * empty map, which drops all marks.
     */
    private static JSONObject actionRows(Context context, WidgetKind kind) {
        try {
            JSONObject rows = new JSONObject(prefs(context).getString(
                    key(kind, KEY_ACTION_ROWS), "{}"));
            long now = System.currentTimeMillis();
            for (String rowId : keys(rows)) {
                long stamp = rows.optLong(rowId);
                // For example, with a TTL of 300000 ms, a stamp of -1000 read at now 301001 is
                // removed.
                long ts = Math.abs(stamp);   // cooldown -end = тот же срок жизни
                // Просроченные отметки и отметки из будущего (перевод часов)
                // удаляются.
                if (now - ts > ACTION_TTL_MS || now < ts) {
                    rows.remove(rowId);
                }
            }
            return rows;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Keys are copied so that callers can remove entries while looping. Removing through the live
     * keys() iterator can fail.
     */
    private static List<String> keys(JSONObject object) {
        List<String> out = new ArrayList<>();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            out.add(it.next());
        }
        return out;
    }

    /** Ключ вида: {@code <kind.id>.<suffix>}. */
    private static String key(WidgetKind kind, String suffix) {
        return kind.id + "." + suffix;
    }

    /**
     * Synchronized so the one-time removal of un-prefixed legacy keys runs once, before any
     * per-kind read. The application context is always used.
     */
    private static synchronized SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.getBoolean(KEY_PER_KIND, false)) {
            SharedPreferences.Editor e = p.edit();
            for (String old : KIND_KEYS) {
                e.remove(old);
            }
            e.putBoolean(KEY_PER_KIND, true).commit();   // синхронный commit
        }
        return p;
    }
}
