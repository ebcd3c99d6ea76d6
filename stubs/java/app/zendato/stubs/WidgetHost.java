// Stand-in for the launcher that hosts the app's widgets under Robolectric. ShadowAppWidgetManager
// applies a widget's RemoteViews outside an AppWidgetHostView, and Android fills a widget's list
// only inside one, so this draws the last RemoteViews a widget got the way a launcher does.
package app.zendato.stubs;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

public final class WidgetHost {
    private WidgetHost() {}

    /** The widget as drawn, or null when it has had no update yet. */
    public static View draw(Context context, int widgetId) {
        RemoteViews views = lastRemoteViews(Shadows.shadowOf(AppWidgetManager.getInstance(context)), widgetId);
        return views == null ? null : views.apply(context, new AppWidgetHostView(context));
    }

    private static RemoteViews lastRemoteViews(ShadowAppWidgetManager manager, int widgetId) {
        try {
            Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
            infos.setAccessible(true);
            Object info = ((Map<?, ?>) infos.get(manager)).get(widgetId);
            if (info == null) {
                return null;
            }
            Field last = info.getClass().getDeclaredField("lastRemoteViews");
            last.setAccessible(true);
            return (RemoteViews) last.get(info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
