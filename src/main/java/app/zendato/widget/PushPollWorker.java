/*
 * A WorkManager worker that pulls pending notifications from the backend and displays them. Each
 * run holds `LOCK` and does nothing unless push is on and a token and api url are stored. A device
 * whose cursor is still -1 is only registered on that run, storing the cursor the server returns.
 * A registered device fetches up to ten pages from its cursor, collects their items, shows them,
 * and then saves the highest cursor seen. A 401 clears the token, and a 404 on the first page
 * resets and redoes the registration. The run reports success in every case.
 */
package app.zendato.widget;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The polling step of Android push delivery.
 *
 * <p>Every run polls {@code /notifications} from the persisted cursor. The
 * very first run registers the device instead, which makes the worker
 * self-contained. WidgetApi failures are not mapped to {@link
 * ListenableWorker.Result#retry()}: the next run polls again anyway.
 */
public class PushPollWorker extends Worker {
    /**
     * Poll/register and toggle/unregister serialize on this: an in-flight
     * poll must never clobber a concurrent turn-off's cursor=-1 with a stale
     * newCursor, nor re-register a device that was just turned off.
     */
    static final Object LOCK = new Object();

    /** Runaway guard for a backend that never empties its pages. */
    private static final int MAX_PAGES = 10;

    public PushPollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // The same lock that `PushSetup.disable` takes, so a turn-off waits for this run to
        // finish.
        synchronized (LOCK) {
            poll(getApplicationContext());
        }
        return Result.success();
    }

    private static void poll(Context context) {
        // A no-op when disabled: turning off just outran this run.
        if (!PushSetup.isOn(context)) return;
        String token = WidgetTokenStore.readToken(context);
        String apiUrl = WidgetTokenStore.apiUrl(context);
        if (token == null || apiUrl == null) return;

        String deviceId = PushState.deviceId(context);
        long cursor = PushState.cursor(context);
        // A registering run fetches nothing, so notifications first appear on the following run.
        if (cursor == PushState.UNREGISTERED) {
            register(context, apiUrl, token, deviceId);
            return;
        }

        List<JSONObject> pending = new ArrayList<>();
        long nextCursor = cursor;
        for (int page = 0; page < MAX_PAGES; page++) {
            WidgetApi.Result result = WidgetApi.deviceNotifications(
                    context, apiUrl, token, deviceId, nextCursor);
            // When a later page is revoked, the items gathered from earlier pages are still shown
            // and their cursor is saved below.
            if (dropIfRevoked(context, token, result)) break;
            // Only the first page re-registers; a 404 on a later page falls through to the break
            // below, keeping what was collected.
            if (result.outcome == WidgetApi.Outcome.NOT_FOUND && page == 0) {
                // The registration vanished server-side: re-register and
                // resume from its fresh history.
                PushState.setCursor(context, PushState.UNREGISTERED);
                register(context, apiUrl, token, deviceId);
                return;
            }
            // Any other failure stops paging, but the items already gathered are still displayed.
            if (result.outcome != WidgetApi.Outcome.OK || result.data == null) break;

            JSONArray items = result.data.optJSONArray("items");
            // An empty page means the backlog is drained.
            if (items == null || items.length() == 0) break;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) pending.add(item);
            }
            // The max keeps the cursor from moving backwards. If a page omits "cursor", the next
            // request reuses the same one, and `MAX_PAGES` bounds that loop.
            nextCursor = Math.max(nextCursor, result.data.optLong("cursor", nextCursor));
        }

        PushNotifier.show(context, pending);
        // Persist only after display.
        if (nextCursor != cursor) PushState.setCursor(context, nextCursor);
    }

    private static void register(Context context, String apiUrl, String token, String deviceId) {
        WidgetApi.Result result = WidgetApi.registerDevice(context, apiUrl, token, deviceId);
        if (dropIfRevoked(context, token, result)) return;
        if (result.outcome == WidgetApi.Outcome.OK && result.data != null) {
            // A missing or negative server cursor is stored as 0, which also keeps it off the -1
            // sentinel.
            PushState.setCursor(context, Math.max(0, result.data.optLong("cursor", 0)));
        }
    }

    /** A 401 means the token is dead: clear it if it is still the stored one. */
    private static boolean dropIfRevoked(Context context, String token, WidgetApi.Result result) {
        if (result.outcome != WidgetApi.Outcome.UNAUTHORIZED) return false;
        // The stored token may have been replaced while the request was in flight; only the token
        // that got the 401 is removed.
        WidgetTokenStore.clearIfCurrent(context, token);
        return true;
    }
}
