/*
 * Drives the app end to end under Robolectric with native graphics, so that drawing the window
 * yields real pixels. It sets up StartActivity and polls for up to 20 s until it starts an
 * activity, then builds MainActivity from that intent. It grants the storage permission if one was
 * requested and idles about a second longer. Then it renders the decor view to
 * target/start-screen.png and prints every visible non-empty text, depth first. It asserts nothing
 * and only throws when the launcher starts nothing or a step fails.
 */
package com.velmeria.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's runner (README), not a test: starts the app in Robolectric as a user would,
 * from the launcher to the player screen, then saves a picture of the window and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = null;
        // Each pass idles the main looper so StartActivity's posted work runs, checks for a
        // started intent and sleeps 50 ms so background threads can progress; the loop ends on the
        // first intent or after 20 s.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
        }
        if (next == null) throw new IllegalStateException("the launcher started nothing");
        System.out.println("settings: custom = " + next.getStringExtra("custom"));
        // Passing the launcher's own intent gives MainActivity the same setting and custom extras
        // it would get on a real start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Allow, as a user taps it, when the player asked for the storage permission.
        if (shadowOf(main).getLastRequestedPermission() != null) {
            // The grant comes before the result callback, so any permission check made while
            // handling the result already finds the permission held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Twenty rounds of idling plus a 50 ms sleep give roughly a second for posted work and
        // background replies to settle before the picture is taken.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder doesn't exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        System.out.println("texts on screen:");
        printTexts(decor);
    }

    /**
     * Walks the tree pre-order: a view that is not shown is skipped along with its whole subtree,
     * and a TextView, including subclasses such as Button, prints only when its text is non-empty.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
