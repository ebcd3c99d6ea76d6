/*
 * Schedules `PushPollWorker` through WorkManager as a 15-minute periodic job plus one immediate
 * run, both requiring a network connection. `stop` cancels both unique names.
 */
package app.zendato.widget;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Schedules/unschedules the push-poll worker. */
final class PushWork {
    /** WorkManager's periodic floor. */
    private static final long PERIOD_MINUTES = 15;

    private static final String PERIODIC = "push-poll-periodic";

    /** Separate name: KEEP on the periodic must not drop an immediate poll. */
    private static final String NOW = "push-poll-now";

    private PushWork() {}

    /** Idempotent: KEEP leaves the already-scheduled periodic untouched. */
    static void start(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager manager = WorkManager.getInstance(context);
        // KEEP means a second `start` does not reset the periodic timer.
        manager.enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(PushPollWorker.class, PERIOD_MINUTES, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build()
        );
        // An immediate poll alongside the periodic one.
        manager.enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(PushPollWorker.class)
                        .setConstraints(constraints)
                        .build()
        );
    }

    static void stop(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        // Cancelling does not wait for a run that is already executing, which is why
        // `PushSetup.disable` also takes the worker's lock.
        manager.cancelUniqueWork(PERIODIC);
        manager.cancelUniqueWork(NOW);
    }
}
