/*
 * Runs as a JUnit test, but only to show the app rather than to check it. The wait, the sleep and
 * Host.idle come before printing so that loaded content is on screen. The texts come from
 * Host.current's window, while the picture is drawn from the launcher activity's window, which
 * holds the tab bar and the tab content.
 */
package com.jaldetec.android.afterhours;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the stand-in servers, the launcher activity, the tab it shows. Prints
 * that tab's texts and writes a picture of the screen to target/screen.png. A tab's label given as
 * -Dtab=Schedule taps it first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AfterhoursActivity app = Host.launch();
        ViewGroup tabBar = app.findViewById(R.id.tabs);
        String tab = System.getProperty("tab");
        // A null tab skips the loop, and every child whose label matches is clicked.
        for (int i = 0; tab != null && i < tabBar.getChildCount(); i++) {
            if (((TextView) tabBar.getChildAt(i)).getText().toString().equals(tab))
                tabBar.getChildAt(i).performClick();
        }
        Host.await(() -> true);
        // A fixed second lets background work started by launch or the click finish; Host.idle
        // then runs what it posted.
        Thread.sleep(1000);
        Host.idle();
        System.out.println("Showing " + app.getTabHost().getCurrentTabTag() + ":");
        print(Host.current().getWindow().getDecorView());
        View screen = app.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist or
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view) {
        // isShown drops text in hidden views and hidden tabs, and empty texts are skipped. The
        // walk is depth-first in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
