/*
 * Walks the app as a user sees it, rather than asserting anything. From the launch intent it
 * builds each activity, lets its delayed work run, prints the visible texts and follows whatever
 * activity that one starts next. The loop stops at the first activity that starts nothing, and
 * that screen is drawn into a bitmap and written out.
 */
package com.brirotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does, with Robolectric as the host: the launcher that the manifest
 * names, then each activity that it starts. Prints each screen and saves the last as
 * target/screen.png. Run with: mvn -q test -Dtest=AppStarter
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // With no stored code the chain is the splash, then the code form, which starts nothing
        // and so ends the loop.
        while (intent != null) {
            activity = LaunchTest.start(intent);
            // Three seconds covers the splash's 2000 ms delay, so its pending start is queued
            // before getNextStartedActivity reads it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println(activity.getClass().getSimpleName() + ":" + texts);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view as laid out during setup; NATIVE graphics mode
        // makes draw paint real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    /**
     * Goes depth first over the view tree; a view that is not shown is skipped together with all
     * of its children.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field falls back to its hint, so the empty code form prints the EditText's
            // hint; a null hint is dropped by the next check.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.append(" [").append(text).append("]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
