/*
 * Turns a list of fetched JSON notifications into system notifications on one channel. `show`
 * returns early unless there is something to show and every system gate is open. It then makes
 * sure the channel exists and posts the newest five items as separate cards, each keyed by its own
 * "id". If more than five arrive, it adds a single summary card under id 0 that counts the older
 * items. Tapping a card opens `MainActivity`: an item card carries the path and query of its
 * "url", and the summary does a plain launch. Titles and bodies are trimmed string fields, and the
 * app name stands in for a missing title.
 */
package app.zendato.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.zendato.MainActivity;
import app.zendato.R;

import java.util.List;

import org.json.JSONObject;

/** Renders fetched app notifications as system notifications. */
final class PushNotifier {
    /** The single default channel. */
    static final String CHANNEL_ID = "zendato";

    /** Only the newest notifications get their own card; older ones are summarized. */
    private static final int SHOWN_INDIVIDUALLY = 5;

    /** Reserved id for the overflow summary so it can never collide with a row id. */
    private static final int SUMMARY_ID = 0;

    private PushNotifier() {}

    /** Shows notifications oldest-first; the newest land on top of the shade. */
    static void show(Context context, List<JSONObject> notifications) {
        // An empty list returns before the channel is created or the manager is fetched.
        if (notifications.isEmpty() || !PushSetup.canNotify(context)) return;
        createChannel(context);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // With eight notifications, start is 3: indices 3 to 7 get cards and the summary counts 3.
        // With five or fewer, start is 0 and no summary is posted.
        int start = Math.max(0, notifications.size() - SHOWN_INDIVIDUALLY);
        try {
            for (int i = start; i < notifications.size(); i++) {
                JSONObject notification = notifications.get(i);
                int id = notificationId(notification);
                // Posting under an id that is already showing replaces that card, so items whose
                // ids map to the same value overwrite one another.
                manager.notify(id, notification(context, notification, id));
            }
            // start doubles as the number of older items that were left out.
            if (start > 0) {
                manager.notify(SUMMARY_ID, summary(context, start));
            }
        } catch (SecurityException ignored) {
            // Permission revoked between canNotify and notify.
        }
    }

    private static void createChannel(Context context) {
        // Channels exist only from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        ));
    }

    /**
     * The notification id is also the PendingIntent request code, so each card keeps its own tap
     * intent instead of sharing one whose extras `FLAG_UPDATE_CURRENT` would overwrite.
     */
    private static Notification notification(Context context, JSONObject notification, int id) {
        String title = text(notification, "title");
        String body = text(notification, "body");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title == null ? context.getString(R.string.app_name) : title)
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, appPath(text(notification, "url")), id));
        // Without a body the card shows only its title; with one, the big-text style lets long
        // bodies expand.
        if (body != null) {
            builder.setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
        return builder.build();
    }

    /**
     * collapsed goes to `getQuantityString` twice: once to pick the plural form and once as the
     * format argument.
     */
    private static Notification summary(Context context, int collapsed) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getResources().getQuantityString(
                        R.plurals.push_more, collapsed, collapsed))
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, null, SUMMARY_ID))
                .build();
    }

    private static PendingIntent openIntent(Context context, String appPath, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A usable path opens that screen; otherwise, as for the summary, the intent is a plain
        // main launch.
        if (appPath != null) {
            intent.setAction(MainActivity.ACTION_OPEN_PATH)
                    .putExtra(MainActivity.EXTRA_OPEN_PATH, appPath);
        } else {
            intent.setAction(Intent.ACTION_MAIN);
        }
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The path and query of the tap url; the origin itself is dropped.
     * Urls without an absolute path yield null.
     */
    private static String appPath(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath();
        if (path == null || !path.startsWith("/")) return null;
        String query = uri.getEncodedQuery();
        return query == null ? path : path + "?" + query;
    }

    /** Derived from the push id, clamped away from the summary's reserved 0. */
    private static int notificationId(JSONObject notification) {
        // A missing id counts as 1. `Integer.MAX_VALUE` reduces to 0 and negative ids give
        // negative remainders; both clamp to 1, so these all share one card.
        long id = notification.optLong("id", 1);
        return (int) Math.max(1, id % Integer.MAX_VALUE);
    }

    private static String text(JSONObject json, String key) {
        Object value = json.opt(key);
        // Numbers, nulls and blank strings all come back as null, which the callers treat as
        // absent.
        if (!(value instanceof String)) return null;
        String trimmed = ((String) value).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
