/*
 * Works as a screen preview rather than a check: the only assertion is that WelcomeActivity hands
 * on to MainActivity, and everything else is output on stdout and in a PNG file. Native graphics
 * mode and the fixed screen qualifiers make the drawn image reflect real rendering at one known
 * size.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way a phone does: the launcher opens WelcomeActivity, which hands on to
 * MainActivity. Prints the front screen's texts and writes it to target/start.png.
 * Options: -Dtab=0|1|2 picks a tab of the main screen; -Dscreen=SimpleClassName opens that
 * screen of com.drarobex.main.activity from the main screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // If the welcome screen started anything other than MainActivity, the preview stops here.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity front = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        String tab = System.getProperty("tab");
        if (tab != null) {
            ((MainActivity) front).viewPager.setCurrentItem(Integer.parseInt(tab), false);
        }
        String screen = System.getProperty("screen");
        if (screen != null) {
            // An unknown name throws ClassNotFoundException, and a class that is not an activity
            // throws ClassCastException. The screen gets a plain intent, so a screen that needs
            // extras receives none.
            Class<? extends Activity> type = Class.forName("com.drarobex.main.activity." + screen).asSubclass(Activity.class);
            front = Robolectric.buildActivity(type, new Intent(front, type)).setup().get();
        }
        // Idling the main looper runs posted layout and loading work before the texts are read and
        // the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Front screen: " + front.getClass().getSimpleName());
        printTexts(front.getWindow().getDecorView());
        View root = front.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size; for a decor view filling the 360x640 dp
        // xhdpi screen, that is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // isShown also requires every ancestor to be visible, and empty texts are skipped; texts
        // print depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
