// The start example: plays the host's part under Robolectric (the launcher, the web page, the
// user, the permission dialog and WorkManager's scheduler) and prints what the app did. It reads
// one command a line from the script named by -Dscript (see stubs/start-example.txt):
//
//   mvn -B test -Dtest=Start -Dscript=stubs/start-example.txt
package app.zendato.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.zendato.MainActivity;
import app.zendato.R;
import app.zendato.widget.CheckInWidgetProvider;
import app.zendato.widget.TimeTrackingWidgetProvider;
import app.zendato.widget.YourDayWidgetProvider;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private int replies;

    @Test
    public void run() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        for (String line : Files.readAllLines(Path.of(System.getProperty("script", "stubs/start-example.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                String[] words = line.trim().split(" ", 2);
                try {
                    run(words[0], words.length > 1 ? words[1] : "");
                } catch (Exception e) {
                    System.out.println("  failed: " + e);
                }
                settle();
            }
        }
    }

    private void run(String command, String rest) throws Exception {
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" ");
        switch (command) {
            case "launch" -> launch(new Intent(app, MainActivity.class));
            case "share" -> deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest));
            case "route" -> deliver(new Intent(MainActivity.ACTION_WIDGET_ROUTE)
                    .putExtra(MainActivity.EXTRA_WIDGET_ROUTE_KEY, args[0])
                    .putExtra(MainActivity.EXTRA_WIDGET_ROUTE_ID, args.length > 1 ? args[1] : null));
            case "open" -> deliver(new Intent(MainActivity.ACTION_OPEN_PATH).putExtra(MainActivity.EXTRA_OPEN_PATH, rest));
            case "page" -> System.out.println("  delivered: "
                    + SupportLibReflectionUtil.postFromPage(webView(), "ZendatoWidgets", rest));
            case "reload" -> reload();
            case "js" -> callJs(args);
            case "pull" -> pull(args);
            case "keyboard" -> keyboard(args[0].equals("show"));
            case "permission" -> System.out.print(answerPermission(controller.get(), args[0].equals("grant"))
                    ? "" : "  no dialog open\n");
            case "add" -> addWidget(args[0]);
            case "remove" -> WidgetHost.remove(app, Integer.parseInt(args[0]));
            case "widgets" -> printWidgets();
            case "tap" -> tap(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
            case "work" -> runWork();
            case "notifications" -> printNotifications();
            case "tap-notification" -> tapNotification(Integer.parseInt(args[0]));
            default -> throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /** Lets the app's background threads finish and its main looper run. */
    private void settle() throws Exception {
        // Settling is four rounds of a 150 ms sleep plus looper idling, 600 ms in all, rather than
        // a wait for the app's threads to finish; slower background work shows up only after a
        // later command.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> posted = SupportLibReflectionUtil.REPLIES;
        for (; replies < posted.size(); replies++) {
            System.out.println("  page got " + posted.get(replies));
        }
    }

    /** The launcher starts MainActivity with the given intent. */
    private void launch(Intent intent) {
        installWebView();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        System.out.println("  loaded " + shadowOf(webView()).getLastLoadedUrl());
        printBars();
    }

    /** An intent that a widget or notification started: a fresh start, or a new intent. */
    private void start(Intent intent) throws Exception {
        if (intent == null) {
            return;
        }
        if (controller == null) {
            launch(intent);
        } else {
            deliver(intent);
        }
    }

    /** The device's WebView package, which Capacitor checks for its minimum version. */
    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        // The package and version are fixed here, where a device reports the WebView it has
        // installed, so any version check sees only 120.0.0.0.
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    private void deliver(Intent intent) throws Exception {
        controller.newIntent(intent);
        settle();
        System.out.println("  loaded " + shadowOf(webView()).getLastLoadedUrl());
    }

    private void reload() throws Exception {
        ShadowWebViewProvider page = Shadow.extract(webView());
        int ran = page.evaluated.size();
        pageLoads(webView());
        settle();
        System.out.println("  refreshing " + find(controller.get().getWindow().getDecorView(),
                SwipeRefreshLayout.class).isRefreshing());
        for (String script : page.evaluated.subList(ran, page.evaluated.size())) {
            System.out.println("  page ran " + script.substring(0, Math.min(script.length(), 70)) + "…");
        }
    }

    /**
     * The page loads anew (the app's reload or the user's), reported to Capacitor's WebViewClient
     * as the device's WebView does: a new page has a new message channel.
     */
    public static void pageLoads(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, view.getUrl(), null);
        SupportLibReflectionUtil.newPage(view);
        client.onPageFinished(view, view.getUrl());
    }

    private void callJs(String[] args) throws Exception {
        Object target = shadowOf(webView()).getJavascriptInterface(args[0]);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(args[1]) && method.getParameterCount() == args.length - 2) {
                Object[] values = new Object[args.length - 2];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    values[i] = type == boolean.class ? Boolean.parseBoolean(args[i + 2])
                            : type == int.class ? (int) Long.parseLong(args[i + 2].replace("#", ""), 16)
                            : args[i + 2];
                }
                method.setAccessible(true);
                method.invoke(target, values);
                settle();
                printBars();
                return;
            }
        }
        throw new IllegalArgumentException("no such method " + args[1]);
    }

    private void printBars() {
        GradientDrawable bars = (GradientDrawable) controller.get().getWindow().getDecorView().getBackground();
        System.out.print("  bars");
        for (int color : bars.getColors()) {
            System.out.printf(" #%08X", color);
        }
        System.out.println();
    }

    /** "pull true|false" has the page answer the touch; a bare "pull" lets the gate's wait run out. */
    private void pull(String[] args) throws Exception {
        SwipeRefreshLayout layout = find(controller.get().getWindow().getDecorView(), SwipeRefreshLayout.class);
        int reloads = shadowOf(webView()).getReloadInvocations();
        drag(layout, webView(), args.length > 0 ? Boolean.parseBoolean(args[0]) : null);
        settle();
        System.out.println("  refreshing " + layout.isRefreshing() + ", reloads "
                + (shadowOf(webView()).getReloadInvocations() - reloads));
    }

    /**
     * A finger drags down from the top of the page, which answers the touch as its injected
     * script does; with no answer the gate's wait for one runs out.
     */
    public static void drag(SwipeRefreshLayout layout, WebView webView, Boolean pageHandles) throws Exception {
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        if (pageHandles != null) {
            Object gate = shadowOf(webView).getJavascriptInterface("ZendatoPullToRefresh");
            Method report = gate.getClass().getMethod("report", boolean.class);
            report.setAccessible(true);
            report.invoke(gate, pageHandles);
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // Thirty moves of 40 px, 40 ms apart, take the finger to y 1200, and it lifts 100 ms after
        // the last move; a device's drag has its own steps and speed.
        for (int y = 40; y <= 1200; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        // Robolectric runs the spinner's animation but, unlike a device, doesn't tell the spinner
        // that it ended, and that end is what starts the refresh.
        View spinner = layout.getChildAt(1);
        boolean animating = spinner.getAnimation() != null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        if (animating && spinner.getAnimation() == null) {
            Method ended = View.class.getDeclaredMethod("onAnimationEnd");
            ended.setAccessible(true);
            ended.invoke(spinner);
        }
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void keyboard(boolean show) {
        keyboard(webView(), show);
        System.out.println("  bottom margin " + ((ViewGroup.MarginLayoutParams) webView().getLayoutParams()).bottomMargin
                + ", page ran " + shadowOf(webView()).getLastEvaluatedJavascript());
    }

    /** The soft keyboard opens (900 px) or closes above a 48 px navigation bar. */
    public static void keyboard(WebView webView, boolean show) {
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, show ? 900 : 0))
                .setVisible(WindowInsetsCompat.Type.ime(), show)
                .build());
    }

    /**
     * The user answers the open permission dialog and Android hands the activity its result;
     * false if no dialog is open.
     */
    public static boolean answerPermission(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult dialog = shadow.peekNextStartedActivityForResult();
        if (dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            // Every requested permission gets the same answer, while the system dialog lets a user
            // grant some and deny others.
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(names);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return true;
    }

    private void addWidget(String kind) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        Class<? extends android.appwidget.AppWidgetProvider> provider = switch (kind) {
            case "your-day" -> YourDayWidgetProvider.class;
            case "time-tracking" -> TimeTrackingWidgetProvider.class;
            default -> CheckInWidgetProvider.class;
        };
        int layout = switch (kind) {
            case "your-day" -> R.layout.widget_your_day;
            case "time-tracking" -> R.layout.widget_time_tracking;
            default -> R.layout.widget_check_in;
        };
        ComponentName component = new ComponentName(app, provider);
        if (AppWidgetManager.getInstance(app).getAppWidgetIds(component).length == 0) {
            // Robolectric's createWidget does not send ACTION_APPWIDGET_ENABLED, which the system
            // sends when a provider's first widget is placed, so it is sent by hand before the
            // first one.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("  placed widget " + widgets.createWidget(provider, layout));
    }

    private void printWidgets() {
        for (Class<?> provider : List.of(YourDayWidgetProvider.class, TimeTrackingWidgetProvider.class,
                CheckInWidgetProvider.class)) {
            for (int id : AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, provider))) {
                View view = WidgetHost.draw(app, id);
                System.out.println("  widget " + id + " (" + provider.getSimpleName() + "): " + texts(view));
                ListView list = find(view, ListView.class);
                Adapter adapter = list == null ? null : list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    System.out.println("    [" + i + "] " + texts(adapter.getView(i, null, list)));
                }
            }
        }
    }

    /** The visible texts of a view tree, in order. */
    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView text) {
            String shown = text.getText().toString();
            String state = view instanceof android.widget.Checkable checkable
                    ? (checkable.isChecked() ? "[x]" : "[ ]") : "";
            return shown.isEmpty() ? state : state + shown;
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup group && !(view instanceof ListView)) {
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return out.toString();
    }

    /** Taps a list row of a placed widget, or a named view in it; row -1 is the widget itself. */
    private void tap(int widgetId, int position, String viewName) throws Exception {
        View view = WidgetHost.draw(app, widgetId);
        ListView list = find(view, ListView.class);
        View target = position < 0 ? view : list.getChildAt(position - list.getFirstVisiblePosition());
        if (viewName != null) {
            target = target.findViewById(app.getResources().getIdentifier(viewName, "id", app.getPackageName()));
            System.out.println("  clicked " + target.performClick());
        } else {
            System.out.println("  clicked " + list.performItemClick(target, position, list.getItemIdAtPosition(position)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        start(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A round of WorkManager's scheduler while time goes on: each job queued when it begins runs
     * once (a periodic fetch once a round), and so do the jobs that those runs enqueue for now.
     * A job that a run replaced or cancelled is not run.
     */
    private void runWork() throws Exception {
        WorkManager manager = WorkManager.getInstance(app);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        Set<UUID> due = new HashSet<>();
        Set<UUID> ran = new HashSet<>();
        for (WorkInfo work : manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            due.add(work.getId());
        }
        for (WorkInfo work = nextWork(manager, due, ran); work != null; work = nextWork(manager, due, ran)) {
            ran.add(work.getId());
            // Constraints, initial delay and period are forced met, so a job runs in this round
            // whatever network or wait it asks for, where a device's scheduler would hold it back.
            driver.setAllConstraintsMet(work.getId());
            driver.setInitialDelayMet(work.getId());
            if (work.getPeriodicityInfo() != null) {
                driver.setPeriodDelayMet(work.getId());
            }
            settle();
            System.out.println("  ran " + work.getTags() + " -> "
                    + manager.getWorkInfoById(work.getId()).get().getState());
        }
    }

    /** A queued job that has not run in this round and is due, or has no delay left to wait. */
    private static WorkInfo nextWork(WorkManager manager, Set<UUID> due, Set<UUID> ran) throws Exception {
        for (WorkInfo work : manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            if (!ran.contains(work.getId()) && (due.contains(work.getId())
                    || work.getNextScheduleTimeMillis() <= System.currentTimeMillis())) {
                return work;
            }
        }
        return null;
    }

    private void printNotifications() {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        for (int i = 0; i < posted.size(); i++) {
            System.out.println("  [" + i + "] " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void tapNotification(int index) throws Exception {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(index);
        // Sending the content intent starts its activity but, unlike a tap in the notification
        // shade, never dismisses the notification, even one set to cancel on tap.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        start(shadowOf(app).getNextStartedActivity());
    }
}
