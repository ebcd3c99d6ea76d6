/*
 * Lists the three widget kinds, tying each to its backend id, the GET path built from that id, its
 * provider class, a render callback, and the section keys its payload may contain. WidgetApi.fetch
 * reads path, WidgetPayload.parse checks id and sectionKeys, and fromId maps a stored id back to a
 * constant. The static helpers loop over values() to render every kind or to ask AppWidgetManager
 * whether any widget is placed.
 */
package app.zendato.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The catalogue of backend-rendered widgets. Each entry couples the endpoint path with the
 * provider class and its renderer.
 */
public enum WidgetKind {
    /**
     * The id becomes the URL segment and must equal the payload's "kind"; the trailing strings are
     * the section keys allowed for that kind.
     */
    YOUR_DAY("your-day", YourDayWidgetProvider.class, YourDayWidgetProvider::updateAll,
            "today", "due", "upcoming"),
    TIME_TRACKING("time-tracking", TimeTrackingWidgetProvider.class, TimeTrackingWidgetProvider::updateAll,
            "running", "projects"),
    CHECK_IN("check-in", CheckInWidgetProvider.class, CheckInWidgetProvider::updateAll,
            "today", "own");

    private static final String PATH_PREFIX = "/api/v1/widgets/";

    final String id;
    /** GET path on the backend. */
    final String path;
    final Class<?> provider;
    /** Section keys this widget renders; parsing drops other sections. */
    final Set<String> sectionKeys;
    private final Consumer<Context> render;

    WidgetKind(String id, Class<?> provider, Consumer<Context> render,
            String... sectionKeys) {
        this.id = id;
        this.path = PATH_PREFIX + id;
        this.provider = provider;
        this.render = render;
        // Copying into a HashSet collapses duplicate keys, and the unmodifiable wrapper keeps the
        // set fixed after construction.
        this.sectionKeys = Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList(sectionKeys)));
    }

    /**
     * Linear scan by id; a null or unknown id returns null instead of throwing the way valueOf
     * does.
     */
    static WidgetKind fromId(String id) {
        if (id == null) {
            return null;
        }
        for (WidgetKind kind : values()) {
            if (kind.id.equals(id)) {
                return kind;
            }
        }
        return null;
    }

    /** Renders every widget kind. */
    public static void updateAll(Context context) {
        // Runs every render callback in declaration order, whether or not widgets of that kind are
        // placed.
        for (WidgetKind kind : values()) {
            kind.render(context);
        }
    }

    /** True when at least one widget of any kind is placed. */
    static boolean anyPlaced(Context context) {
        for (WidgetKind kind : values()) {
            if (kind.hasWidgets(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up widget ids bound to this kind's provider class; a null manager counts as none
     * placed.
     */
    boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return false;
        }
        return manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0;
    }

    void render(Context context) {
        render.accept(context);
    }
}
