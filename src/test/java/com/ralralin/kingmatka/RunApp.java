/*
 * Runs the whole app once under Robolectric from a plain main method and records each screen it
 * reaches on its own. main hands this class to JUnitCore so the Robolectric runner sets up the
 * Android environment, then exits with the result. run starts SplashActivity and, for each screen,
 * waits up to 8 s for it to start another. show captures the screen's texts and a PNG, and the
 * next screen is launched from the started intent. The walk stops at the first screen that starts
 * nothing.
 */
package com.ralralin.kingmatka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): starts the server stand-in, launches SplashActivity in Robolectric
 * and follows the screens the app opens by itself, printing each screen's texts and writing a PNG
 * of it under target/screens. Not a test: surefire does not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(RunApp.class);
        // Failures are printed as full stack traces, since JUnitCore prints nothing by itself.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric's main thread is not a daemon: end the JVM here
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Touching SERVER starts the server and sets api.base.url before any app code runs.
        System.out.println("Server stand-in: " + AppTestSupport.SERVER.baseUrl());
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // n numbers the screens and the PNG file names, starting at 1.
        for (int n = 1; ; n++) {
            Intent next = waitForNextScreen(screen);
            // The screen is captured even when nothing follows, so the final screen also gets a
            // PNG.
            show(screen, n, dir);
            if (next == null) {
                System.out.println("The app stays on " + screen.getClass().getSimpleName() + " and waits for the user.");
                return;
            }
            // The next screen is built from the class named in the started intent and receives
            // that intent, as the system would pass it.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Runs the app for up to 8 s, until it opens another screen. */
    private static Intent waitForNextScreen(Activity screen) throws InterruptedException {
        // Each round advances both the looper clock and wall time by 10 ms, so 8 s allows about
        // 800 rounds, and timers the app posted fire as time passes.
        long deadline = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < deadline) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return null;
    }

    private static void show(Activity screen, int n, File dir) throws Exception {
        View view = screen.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is still showing covers the activity, so its window is captured instead. A
        // dismissed dialog is ignored.
        if (dialog != null && dialog.isShowing()) {
            view = dialog.getWindow().getDecorView();
        }
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName() + (view == screen.getWindow().getDecorView() ? "" : " (dialog)"));
        texts.forEach(text -> System.out.println("    " + text));
        // The bitmap takes the view's laid-out size, and in native graphics mode draw renders real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    -> " + png.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are walked depth-first in child order, so the printed texts follow the view
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
