/*
 * Advances the main looper 3 s of clock time so that work the splash delays by up to that long has
 * run. It then builds the activity the splash started, or keeps the splash if it started none, and
 * lets 1 s more pass before drawing. The decor view is measured and drawn at a fixed 1080x1920.
 * writeTexts walks the tree depth-first, so texts.txt holds the visible non-empty texts in layout
 * order after a first line naming the screen class.
 */
package es.fenralio.schoolmates;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import es.fenralio.schoolmates.start.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start run (README): launches SplashActivity as the launcher would, against the stub server,
 * follows the app to the screen it lands on and writes target/start/screen.png and the screen's
 * visible texts to target/start/texts.txt. Not a test: surefire runs it only when named
 * (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // visible() attaches the activity's window, so its decor view can be measured and drawn
        // below.
        Activity screen = next == null ? splash : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = screen.getWindow().getDecorView();
        // Measuring and laying out with EXACTLY specs fixes the picture at 1080x1920, whatever
        // size the view had before.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, "texts.txt"), "UTF-8")) {
            texts.println("screen: " + screen.getClass().getName());
            writeTexts(root, texts);
        }
        System.out.println("Landed on " + screen.getClass().getName() + "; wrote "
                + new File(dir, "screen.png").getAbsolutePath());
    }

    private static void writeTexts(View view, PrintWriter out) {
        // A view that is not VISIBLE skips its whole subtree, so the children of a hidden group
        // are never written even if they are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, buttons included, counts; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                writeTexts(group.getChildAt(i), out);
            }
        }
    }
}
