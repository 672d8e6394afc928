/*
 * A Robolectric test that boots the app the way a launcher would. It follows the chain of
 * activities that finish themselves and start another, until one stays open, then reports on that
 * final screen. The steps must run in order: server, permissions, launch loop, then the dump of
 * texts and the image.
 */
package com.privilia.android.chinadriving;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import replacement.server.ReplacementServer;

/**
 * The start (see README): Robolectric is this phone app's host. It starts the server replacement, launches the
 * manifest's launcher activity with its permissions granted, lets it open the screen it goes on to, prints that
 * screen's visible texts, one a line, and saves a PNG of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ReplacementServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // All permissions the manifest requests are granted up front, so no screen stops on a
        // permission prompt.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions);

        // The loop ends when a screen does not finish or finishes without starting another. The
        // last screen built is the one that is reported.
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and the first layout.
            screen = Robolectric.buildActivity(type, intent).setup().get();
            // Running the queued main-thread tasks lets a screen finish itself and start the next
            // one before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            intent = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which depends on the layout done by
        // setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible view and its whole subtree are skipped, so only what is on screen is
        // printed.
        if (!view.isShown()) {
            return;
        }
        // Views with empty text are left out; every other TextView, including buttons, prints one
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
