package app.zendato.widget;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

// Sends a widget row action to the server and updates the cached action state from the outcome.
public class WidgetActionWorker extends Worker {
    static final String INPUT_KIND = "kind";
    static final String INPUT_KEY = "key";
    static final String INPUT_ID = "id";
    // Present only when a value is sent with the action.
    static final String INPUT_VALUE = "value";
    /**
     * When has_value is set but no integer value is stored, the value-bearing call still runs with
     * null.
     */
    static final String INPUT_HAS_VALUE = "has_value";

    public WidgetActionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // kind selects the cache bucket. A missing value falls back to Your Day; an unknown one
        // drops the work.
        String rawKind = getInputData().getString(INPUT_KIND);
        WidgetKind bucket = rawKind == null ? WidgetKind.YOUR_DAY : WidgetKind.fromId(rawKind);
        String key = getInputData().getString(INPUT_KEY);
        String id = getInputData().getString(INPUT_ID);
        if (bucket == null || !WidgetPayload.isValidActionKey(key)
                || !WidgetPayload.isValidRowId(id)) {
            // This returns success, not failure, so WorkManager never retries input that cannot
            // become valid.
            return Result.success();
        }

        String token = WidgetTokenStore.readToken(context);
        String apiUrl = WidgetTokenStore.apiUrl(context);
        if (token == null || apiUrl == null) {
            // No login: clear the cache instead of leaving the row busy.
            WidgetCache.clear(context);
            WidgetKind.updateAll(context);
            return Result.success();
        }

        Data input = getInputData();
        WidgetApi.Outcome outcome = input.getBoolean(INPUT_HAS_VALUE, false)
                ? WidgetApi.postAction(context, apiUrl, token, key, id,
                        input.hasKeyWithValueOfType(INPUT_VALUE, Integer.class)
                                ? input.getInt(INPUT_VALUE, 0) : null)
                : WidgetApi.postAction(context, apiUrl, token, key, id);

        // If the token changed while the request ran, undo the busy state and ignore the outcome.
        if (!token.equals(WidgetTokenStore.readToken(context))) {
            WidgetCache.revertAction(context, bucket, id, false);
            WidgetKind.updateAll(context);
            return Result.success();
        }

        switch (outcome) {
            case OK:
            // NOT_FOUND is settled like OK: the row leaves the busy state and a fresh fetch
            // follows.
            case NOT_FOUND:
                WidgetCache.finishAction(context, bucket, id);
                WidgetWork.fetchNow(context);
                break;
            case UNAUTHORIZED:
                // The server rejected the current token.
                WidgetTokenStore.clearIfCurrent(context, token);
                // Clearing the cache also drops the row's busy state.
                WidgetCache.clear(context);
                break;
            case UPGRADE_REQUIRED:
                // The busy state is undone before the state switches to UPDATE_APP.
                WidgetCache.revertAction(context, bucket, id, false);
                WidgetCache.setState(context, WidgetCache.State.UPDATE_APP);
                break;
            default:
                // Other outcomes revert with the flag set to true, unlike the token-change and
                // upgrade paths.
                WidgetCache.revertAction(context, bucket, id, true);
                break;
        }
        WidgetKind.updateAll(context);
        // Every path returns success, so WorkManager never retries a failed action; reverting the
        // cache is the only recovery.
        return Result.success();
    }
}
