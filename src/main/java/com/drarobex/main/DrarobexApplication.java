/*
 * Runs per-process setup for the app. attachBaseContext stores the instance and hands it to
 * AppContext before onCreate runs. onCreate then finds the current process name by matching its
 * pid among running processes. It takes the secondary-process path (ProcessInitializer, WebView
 * suffix, AppContext.init) or the main-process path (AppContext.init then initMainProcess).
 */
package com.drarobex.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.List;

import unnamed.ProcessInitializer;
import unnamed.StringDecoder;
import unnamed.AppContext;
import unnamed.AppIdProvider;

public class DrarobexApplication extends Application {

    /**
     * Set in attachBaseContext, so it holds this object from then on for the life of the process.
     */
    public static Application instance;

    /**
     * Returns null for a null context or when no running-process entry matches this pid.
     */
    public String findProcessName(Context context) {
        if (context == null) return null;
        final String ActivityManagerName = StringDecoder.decode("","");
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processInfoList =
                activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        AppContext.attach(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String currentProcessName = findProcessName(this);
        // A null name also takes this branch, since equals on the package name then returns false.
        if (!getPackageName().equals(currentProcessName)) {
            ProcessInitializer.initProcess(this,AppIdProvider.getAppId(this));
            // Secondary processes need their own WebView data directory
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(currentProcessName);
            }
            AppContext.init(this);
            return;
        }
        // Both paths call AppContext.init, but only the main process continues to initMainProcess.
        AppContext.init(this);
        AppContext.initMainProcess();
    }
}
