/*
 * Fetches widget data for each widget kind that has placed widgets and writes the results to
 * WidgetCache before refreshing every widget. The token and API address are read once, and every
 * request uses them. Each kind's outcome either saves its payload, marks it outdated and asks for
 * a retry, or sets a global state that ends the run at once. After the loop all widgets are
 * redrawn, and the run is retried while the attempt count stays below the limit.
 */
package app.zendato.widget;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Общий воркер фетча для всех видов с размещёнными виджетами.
 * 401 — токен и кеш очищаются; 404 — {@code UNSUPPORTED_SERVER};
 * 426 или более новая схема payload'а — {@code UPDATE_APP}; временный
 * сбой или невалидный ответ — вид помечается {@code outdated}, а воркер
 * повторяется до {@link #MAX_RETRIES} раз.
 */
public class WidgetFetchWorker extends Worker {

    /**
     * getRunAttemptCount starts at 0, so attempts 0, 1 and 2 may return retry and attempt 3
     * returns success: at most four runs.
     */
    private static final int MAX_RETRIES = 3;

    public WidgetFetchWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!WidgetKind.anyPlaced(context)) {
            return Result.success();   // нет размещённых виджетов
        }
        String token = WidgetTokenStore.readToken(context);
        String apiUrl = WidgetTokenStore.apiUrl(context);
        if (token == null || apiUrl == null) {
            // Нет токена или адреса: кеш очищается, state → SIGNED_OUT.
            WidgetCache.clear(context);
            WidgetKind.updateAll(context);
            return Result.success();
        }

        // Фетчим только виды с размещёнными виджетами.
        boolean retry = false;
        for (WidgetKind kind : WidgetKind.values()) {
            if (!kind.hasWidgets(context)) {
                continue;
            }
            WidgetApi.Result result = WidgetApi.fetch(context, apiUrl, token, kind);
            // A different stored token means the account changed during the request, so this
            // result is dropped instead of cached.
            if (!token.equals(WidgetTokenStore.readToken(context))) {
                return Result.success();   // токен сменился во время запроса
            }
            WidgetCache.State stop = null;
            switch (result.outcome) {
                case OK:
                    if (WidgetPayload.isNewerSchema(result.data)) {
                        stop = WidgetCache.State.UPDATE_APP;
                    } else {
                        WidgetPayload payload = WidgetPayload.parse(result.data, kind);
                        if (payload == null) {
                            // The previous payload is kept, and only the outdated flag is set.
                            WidgetCache.markOutdated(context, kind);   // кривой ответ
                            retry = true;
                        } else {
                            // saveData also sets state OK, clears the action error flag and drops
                            // finished-action cooldowns for this kind.
                            WidgetCache.saveData(context, kind, result.data.toString(),
                                    System.currentTimeMillis());
                            // A refreshAt of zero or below schedules no extra fetch.
                            if (payload.refreshAt > 0) {
                                WidgetWork.fetchAt(context, kind, payload.refreshAt);
                            }
                        }
                    }
                    break;
                case UNAUTHORIZED:
                    WidgetTokenStore.clearIfCurrent(context, token);
                    // clear sets state SIGNED_OUT for every kind, not just this one.
                    WidgetCache.clear(context);
                    WidgetKind.updateAll(context);
                    return Result.success();
                case NOT_FOUND:
                    stop = WidgetCache.State.UNSUPPORTED_SERVER;
                    break;
                case UPGRADE_REQUIRED:
                    stop = WidgetCache.State.UPDATE_APP;
                    break;
                case TEMPORARY_FAILURE:
                default:
                    WidgetCache.markOutdated(context, kind);
                    retry = true;
                    break;
            }
            // A global state skips the remaining kinds and asks for no retry.
            if (stop != null) {
                WidgetCache.setState(context, stop);
                WidgetKind.updateAll(context);
                return Result.success();
            }
        }
        WidgetKind.updateAll(context);   // состояния + плашка outdated
        // Example: a temporary failure on the third attempt (count 2) still retries, and on the
        // fourth (count 3) it ends with success.
        if (retry && getRunAttemptCount() < MAX_RETRIES) {
            return Result.retry();
        }
        return Result.success();
    }
}
