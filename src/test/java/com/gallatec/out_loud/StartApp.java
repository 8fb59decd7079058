/*
 * A Robolectric run that puts three installed apps and a speech engine on the emulated device,
 * starts MainActivity and waits for it to settle. It then prints each visible view that has text
 * or a check state, with its window position and depth, and draws the decor view into a PNG under
 * target/screenshots.
 */
package com.gallatec.out_loud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.gallatec.out_loud.activity.MainActivity;
import com.gallatec.out_loud.activity.MainActivityTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the device's part only (three installed apps and a speech engine), then
 * MainActivity through the real manifest and resources. Prints the screen and saves
 * target/screenshots/start.png. Not a test (Surefire skips the name); run it with
 *   mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @After
    public void tearDown() {
        // Clears observers and the unlock flag so they do not leak into later tests in the same
        // process.
        TestSupport.reset();
    }

    @Test
    public void start() throws Exception {
        // The apps and engine are registered before buildActivity, so they already exist when the
        // activity starts.
        MainActivityTest.addApp("com.example.mail", "Mail");
        MainActivityTest.addApp("com.example.chat", "Chat");
        MainActivityTest.addApp("com.example.calendar", "Calendar");
        TestSupport.registerTtsEngine("com.example.tts");

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.await(activity, false, 4);

        View root = activity.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder("=== screen of MainActivity (title: ").append(activity.getTitle()).append(") ===\n");
        dump(root, 0, sb);
        System.out.print(sb);

        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/start.png");
        // Creates target/screenshots when missing, as FileOutputStream cannot create directories.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("=== screenshot: " + out.getAbsolutePath() + " ===");
    }

    /** Prints the visible texts and check states in screen order. */
    static void dump(View v, int depth, StringBuilder sb) {
        // A hidden or zero-sized view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) return;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        String check = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ") : "";
        if (text.length() > 0 || check.length() > 0) {
            int[] xy = new int[2];
            v.getLocationInWindow(xy);
            // A checked "Mail" at 12,80 at depth 3 prints as "  12,80   ", six spaces, "[x] " and
            // "Mail" in quotes; indentation stops growing at depth 12.
            sb.append(String.format("%4d,%-4d %s%s\"%s\"%n", xy[0], xy[1], "  ".repeat(Math.min(depth, 12)), check, text));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children go in index order, which is the order in which they are drawn.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
