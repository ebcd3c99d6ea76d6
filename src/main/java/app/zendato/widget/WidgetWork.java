/*
 * Schedules the widget workers through WorkManager: `WidgetFetchWorker` at once, at a payload's
 * refresh_at, and every 30 minutes while widgets are placed; `WidgetActionWorker` for each tapped
 * action. All of them need a network connection.
 */
package app.zendato.widget;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Schedules/unschedules the widget fetch and action workers. */
public final class WidgetWork {
    private static final long PERIOD_MINUTES = 30;

    private static final String PERIODIC = "widget-fetch-periodic";
    private static final String NOW = "widget-fetch-now";
    /** One timed fetch per kind, followed by the kind's id. */
    private static final String AT = "widget-fetch-at-";

    private WidgetWork() {}

    /** Fetches every placed kind as soon as the network allows; replaces a waiting fetch. */
    public static void fetchNow(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WidgetFetchWorker.class)
                        .setConstraints(constraints())
                        .build());
    }

    /** One fetch at epochMillis (at once if past), replacing the kind's earlier timed fetch. */
    static void fetchAt(Context context, WidgetKind kind, long epochMillis) {
        long delay = Math.max(0, epochMillis - System.currentTimeMillis());
        WorkManager.getInstance(context).enqueueUniqueWork(AT + kind.id, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WidgetFetchWorker.class)
                        .setConstraints(constraints())
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build());
    }

    /** Idempotent: KEEP leaves an already scheduled periodic fetch untouched. */
    static void schedulePeriodic(Context context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(WidgetFetchWorker.class, PERIOD_MINUTES, TimeUnit.MINUTES)
                        .setConstraints(constraints())
                        .build());
    }

    /** Cancels all widget fetches once no widget of any kind is placed. */
    static void cancelIfNoWidgets(Context context) {
        if (WidgetKind.anyPlaced(context)) {
            return;
        }
        WorkManager manager = WorkManager.getInstance(context);
        manager.cancelUniqueWork(PERIODIC);
        manager.cancelUniqueWork(NOW);
        for (WidgetKind kind : WidgetKind.values()) {
            manager.cancelUniqueWork(AT + kind.id);
        }
    }

    /** Posts an action without a value. */
    static void runAction(Context context, WidgetKind kind, String key, String id) {
        enqueueAction(context, new Data.Builder()
                .putString(WidgetActionWorker.INPUT_KIND, kind.id)
                .putString(WidgetActionWorker.INPUT_KEY, key)
                .putString(WidgetActionWorker.INPUT_ID, id));
    }

    /** Posts an action with a value; a null value is sent as such ("clear"). */
    static void runAction(Context context, WidgetKind kind, String key, String id, Integer value) {
        Data.Builder input = new Data.Builder()
                .putString(WidgetActionWorker.INPUT_KIND, kind.id)
                .putString(WidgetActionWorker.INPUT_KEY, key)
                .putString(WidgetActionWorker.INPUT_ID, id)
                .putBoolean(WidgetActionWorker.INPUT_HAS_VALUE, true);
        if (value != null) {
            input.putInt(WidgetActionWorker.INPUT_VALUE, value);
        }
        enqueueAction(context, input);
    }

    private static void enqueueAction(Context context, Data.Builder input) {
        WorkManager.getInstance(context).enqueue(
                new OneTimeWorkRequest.Builder(WidgetActionWorker.class)
                        .setConstraints(constraints())
                        .setInputData(input.build())
                        .build());
    }

    private static Constraints constraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }
}
