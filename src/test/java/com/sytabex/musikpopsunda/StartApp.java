/*
 * Drives one app start and records it. The launcher class is resolved through the package manager
 * and built with its MAIN intent, optionally followed by one tap into the chosen screen. The
 * visible result is printed as text and drawn into a PNG. print and find both walk the view tree
 * depth first.
 */
package com.sytabex.musikpopsunda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part, as a device would do it: starts the launcher from the manifest's MAIN/LAUNCHER
 * intent, lets any data source play and runs the app's services (Host), and with
 * -Dstart.screen=AudioNNNNNN taps that screen's entry.
 * Prints the texts on screen and saves target/start.png. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.sytabex.musikpopsunda");
        // The launcher is whichever activity the manifest matches to MAIN with LAUNCHER, so the
        // test follows a manifest change without edits; setClassName then makes the intent
        // explicit.
        String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name;
        main.setClassName("com.sytabex.musikpopsunda", launcher);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();

        // Without -Dstart.screen the property is empty, and the launcher itself is printed and
        // drawn.
        String screen = System.getProperty("start.screen", "");
        if (!screen.isEmpty()) {
            Intent next = Host.tap(activity, screen);
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Runs the screen's queued work before its views are read.
            Host.run();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(root);
        // The decor view is measured and laid out at exactly 480 by 800 before drawing, matching
        // the bitmap, so the PNG shows the layout at that fixed size. The file goes under target
        // relative to the working directory, and an existing one is overwritten.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Prints each non-empty TextView text in depth-first order; a view that is not VISIBLE ends
     * the walk into its whole subtree, so text under a hidden or gone parent is never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Returns the first view of the given type in pre-order, checking the view itself before each
     * child's subtree in turn; gives null when none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
