/*
 * Runs as a Robolectric test that launches the app through AppRun, lets its startup work settle,
 * prints the visible text of the screen and of any dialog on top, then renders the window to a
 * PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.brivorix;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does (README: start command), prints what the screen shows and
 * saves a picture of it as target/start-screen.png. Not part of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Activity start = AppRun.launch();
        System.out.println("Launcher activity started " + start.getClass().getName());
        // The sleep gives real background threads time to finish; idleFor then advances the main
        // looper's clock and runs tasks posted with delays of up to four seconds.
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        System.out.println("Screen " + start.getClass().getSimpleName() + ":");
        print(start.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View root = start.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the window must have been measured with a
        // non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist or
        // FileOutputStream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Skips invisible and gone views together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        else if (view.getClass().getName().contains("WebView"))
            System.out.println(indent + "WebView");
        // Children keep the same indent, so the output is a flat list in depth-first order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
