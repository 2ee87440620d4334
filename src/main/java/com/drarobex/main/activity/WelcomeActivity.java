/*
 * Shows a themed splash layout, then starts MainActivity and finishes. If the AppContext exit flag
 * is set, it finishes instead and kills the process 100 ms later.
 */
package com.drarobex.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.feilun.main.R;

import unnamed.StatusBarHelper;
import unnamed.AppContext;

public class WelcomeActivity extends Activity {

    public boolean canStartMain = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_layout);
        StatusBarHelper.apply(this, true);

        if (AppContext.shouldExit) {
            finish();
            AppContext.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    killProcessOnWelcome();

                }
            }, 100);
        } else {

           proceed();
        }
    }
    public static void killProcessOnWelcome() {
        Process.killProcess(Process.myPid());
    }


    public void proceed() {
            startMainActivity();
    }


    /**
     * canStartMain makes this run once. After the first launch the activity finishes and further
     * calls do nothing.
     */
    public final void startMainActivity() {

        if (canStartMain) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            canStartMain = false;
        }


    }
}
