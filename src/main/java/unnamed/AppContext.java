/*
 * Holds process-wide state as static fields: the Application, a main-thread Handler, the activity
 * in front, VPN connection state and a few screen flags. init must run before any call that uses
 * the handler, since only init creates it and registers the lifecycle callbacks that track the
 * activity in front. notifyEvent and runOnUiThread use that handler to reach the UI. The VPN, URL,
 * favourite and exit helpers build on these fields.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/** The application's context and its process-wide state. */
public class AppContext {

    /**
     * attach stores only the Application; handler and activity tracking exist only after init.
     */
    private static Application application;
    private static Handler handler;
    /**
     * A weak reference, so tracking an activity never keeps a finished one in memory.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /** The running VPN service, or null when it is stopped. */
    public static volatile LchaService vpnService;
    /** Failed proxy connections in a row. */
    public static final AtomicInteger failedConnections = new AtomicInteger();
    public static boolean shouldExit;
    /** The user is asked of the server again when the main screen shows; once at start. */
    public static boolean needsRefresh = true;
    public static boolean loadingFlag;
    public static boolean favoritesChanged;

    public static void attach(Application app) {
        application = app;
    }

    public static void init(Application app) {
        application = app;
        handler = new Handler(Looper.getMainLooper());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both creation and resume mark the activity as the one in front.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the one tracked, so an older
                // screen's destruction leaves a newer one in place.
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }
        });
    }

    public static void initMainProcess() {
        NodeManager.getInstance().loadFromCache();
    }

    public static Context getContext() {
        return application;
    }

    /** The activity in front, or null. */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /** The activity in front, or the application when there is none. */
    public static Context getCurrentContext() {
        Activity activity = getCurrentActivity();
        return activity != null ? activity : application;
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static Resources getAppResources() {
        return application.getResources();
    }

    public static String getString(int resId) {
        return application.getString(resId);
    }

    public static int getColor(int resId) {
        return application.getColor(resId);
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once; elsewhere it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /** Hands a message to the activity in front (1000 user, 1001 node list, 1006 favourites, 1007 node). */
    public static void notifyEvent(int what) {
        // The front activity is looked up when the post runs, not when it is made; with no
        // activity in front, or one that is not a BaseActivity, the message is dropped.
        handler.post(() -> {
            Activity activity = getCurrentActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).getHandler().sendEmptyMessage(what);
            }
        });
    }

    public static boolean isConnected() {
        return vpnService != null;
    }

    /** Stops the VPN when it runs; else asks for the VPN permission (request 102) or starts it. */
    public static void toggleConnect(Activity activity) {
        if (isConnected()) {
            vpnService.stop();
            return;
        }
        // prepare returns null when VPN permission is already granted; otherwise the system
        // dialog's answer reaches the activity's onActivityResult with request 102.
        Intent permission = VpnService.prepare(activity);
        if (permission != null) {
            activity.startActivityForResult(permission, 102);
        } else {
            activity.startService(new Intent(activity, LchaService.class).setAction(StringDecoder.decode("", "")));
        }
    }

    /** A server path made absolute under the API's base URL; an absolute URL stays as it is. */
    public static String toFullUrl(String path) {
        if (ApkUtils.isBlank(path) || Uri.parse(path).getScheme() != null) {
            return path;
        }
        return RequestParams.getBaseUrl() + path;
    }

    public static void addFavorite(String title, String url, Runnable onSaved) {
        FavoriteStore.getInstance().add(title, url);
        // onSaved runs right after the add, on the caller's thread.
        onSaved.run();
    }

    /** When the tunnel came up (Clock.now()); the home screen's connection timer counts from it. */
    public static volatile long connectStartTime;
    public static volatile boolean hasConnectStart;

    /** The my tab's red dot: binding an account would earn VIP days. */
    public static boolean hasRedDot() {
        return ApiClient.getInstance().canBindForVip();
    }

    /** The process stays on exit while the VPN runs in it. */
    public static boolean keepProcessOnExit() {
        return isConnected();
    }

    /** Closes the screen in front and ends the process. */
    public static void exitApp() {
        // The flag is set before the front screen is finished, and the kill waits 100 ms so the
        // finish can start first.
        shouldExit = true;
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
        handler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
    }

    // The account screens' helpers.

    /** Restarts the launchers, so that they show the launcher icon just switched on. */
    public static void refreshLauncher() {
        // Kills the background processes of every app that answers the home intent;
        // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and affects only
        // processes in the background.
        ActivityManager manager = application.getSystemService(ActivityManager.class);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(home, 0)) {
            manager.killBackgroundProcesses(info.activityInfo.packageName);
        }
    }

    /** Opens the online customer service page. */
    public static void openCustomerService(Activity activity) {
        ApkUtils.routeLinkWithoutTitleBar(activity, RequestParams.getCustomerServiceUrl());
    }
}
