/*
 * Launches the launcher activity under Robolectric, then follows each explicit activity the
 * current screen starts, building it from that intent, until a screen starts none. For each screen
 * it saves a PNG of the decor view and appends the visible texts to one UTF-8 file, which is
 * printed to standard output at the end.
 */
package com.syveto.anfomo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the app starts as Android starts it, App and then the launcher
 * SonarMapActivity, against the web API stand-in; each screen shown is written to target/ as a PNG
 * and its texts to target/start-screen.txt. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        try (PrintWriter texts = new PrintWriter(new File("target/start-screen.txt"), "UTF-8")) {
            // n numbers the PNG files from 1. The loop ends only when the assignment below leaves
            // screen null.
            for (int n = 1; screen != null; n++) {
                waitFor("the screen to settle", () -> true);
                String name = screen.getClass().getSimpleName();
                write(screen.getWindow().getDecorView(), new File("target/start-screen-" + n + ".png"));
                texts.println("== " + name + " (target/start-screen-" + n + ".png)");
                printTexts(screen.getWindow().getDecorView(), texts);
                Intent next = shadowOf(screen).getNextStartedActivity();
                // Each call takes one intent off the queue. Intents without a component, such as
                // implicit action intents, cannot be built as an activity, so they are skipped.
                // Only the first explicit one is followed, and any later ones stay queued.
                while (next != null && next.getComponent() == null) {
                    next = shadowOf(screen).getNextStartedActivity();
                }
                // The class is loaded by its component name. asSubclass throws ClassCastException
                // if it is not an Activity. Passing next lets the new screen see the extras its
                // caller set.
                screen = next == null ? null : (Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        // Runs after the try block has closed the writer, so everything printed has been flushed
        // to the file.
        System.out.println(new String(java.nio.file.Files.readAllBytes(new File("target/start-screen.txt").toPath()), "UTF-8"));
    }

    /**
     * Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out is
     * saved as a 1 by 1 image. PNG is lossless, so the quality of 100 has no effect.
     */
    private static void write(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE hides its whole
     * subtree, and empty texts are skipped. Buttons and edit fields are TextViews, so their texts
     * are printed as well.
     */
    private static void printTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
