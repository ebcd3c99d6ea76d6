/*
 * Static entry points for push delivery. `canNotify` checks three system gates: the app-wide
 * switch, the Android 13+ runtime permission, and whether the channel is set to none. `isOn` adds
 * the user's stored consent on top. `enable` stores consent and schedules the poll worker.
 * `disable` cancels the work, then, under the worker's lock, clears consent, asks the server to
 * unregister a registered device, and resets the cursor to -1.
 */
package app.zendato.widget;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Public push facade.
 *
 * <p>Android delivery is the {@link PushPollWorker} work; callers reach it
 * through these static calls.
 */
public final class PushSetup {
    private PushSetup() {}

    /** True when this app may show notifications at all (all gates, cheap). */
    public static boolean canNotify(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        // Before Android 13 there is no runtime permission for posting notifications, so only this
        // check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return !isChannelBlocked(context);
    }

    /** The user silenced the default channel in system settings. */
    private static boolean isChannelBlocked(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null
                ? null
                : manager.getNotificationChannel(PushNotifier.CHANNEL_ID);
        // A channel not yet created counts as open, since `PushNotifier` creates it on first
        // display.
        return channel != null
                && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /** Enabled AND able to notify. */
    public static boolean isOn(Context context) {
        // A permission revoked in settings makes this false even while consent stays stored, so
        // polling runs become no-ops.
        return PushState.isEnabled(context) && canNotify(context);
    }

    /** Persists the consent and starts push-polling. */
    public static void enable(Context context) {
        PushState.setEnabled(context, true);
        // Calling this again while already on keeps the existing periodic schedule and only queues
        // a new immediate poll.
        PushWork.start(context);
    }

    /** Stops polling, then persists the revocation and unregisters the device. */
    public static void disable(Context context) {
        // Stop the worker first, then kill-switch and drain an in-flight run
        // under the worker's lock: once the run is gone, it cannot touch the
        // cursor anymore, so the -1 below sticks and re-enabling re-registers.
        PushWork.stop(context);
        synchronized (PushPollWorker.LOCK) {
            PushState.setEnabled(context, false);
            String token = WidgetTokenStore.readToken(context);
            String apiUrl = WidgetTokenStore.apiUrl(context);
            // A device that was never registered has nothing to unregister on the server.
            if (token != null && apiUrl != null
                    && PushState.cursor(context) != PushState.UNREGISTERED) {
                // Best effort.
                WidgetApi.unregisterDevice(context, apiUrl, token, PushState.deviceId(context));
            }
            // The reset happens even if the unregister call failed or was skipped, so the next
            // enable registers again under the same device id.
            PushState.setCursor(context, PushState.UNREGISTERED);
        }
    }
}
