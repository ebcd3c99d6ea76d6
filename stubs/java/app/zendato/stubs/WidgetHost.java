// Stand-in for the launcher that hosts the app's widgets under Robolectric. ShadowAppWidgetManager
// applies a widget's RemoteViews outside an AppWidgetHostView, and Android fills a widget's list
// only inside one, so this draws the last RemoteViews a widget got the way a launcher does.
package app.zendato.stubs;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
        if (views == null) {
            return null;
        }
        View view = views.apply(context, new AppWidgetHostView(context));
        // Laid out at a launcher's size, so that a list shows its rows as children to tap.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2400);
        return view;
    }

    /** The user removes a placed widget: the host tells its provider, as Android does. */
    public static void remove(Context context, int widgetId) {
        ShadowAppWidgetManager manager = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        ComponentName provider = new ComponentName(context, manager.getAppWidgetProviderFor(widgetId).getClass());
        widgetInfos(manager).remove(widgetId);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(provider).length == 0) {
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        }
    }

    private static Map<?, ?> widgetInfos(ShadowAppWidgetManager manager) {
        try {
            Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
            infos.setAccessible(true);
            return (Map<?, ?>) infos.get(manager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RemoteViews lastRemoteViews(ShadowAppWidgetManager manager, int widgetId) {
        try {
            Object info = widgetInfos(manager).get(widgetId);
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
