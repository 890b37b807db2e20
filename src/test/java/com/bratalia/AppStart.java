/*
 * Runs the app's start-up under Robolectric: the manifest's launcher activity first, then each
 * activity the app asks to start, up to five, with the main looper idled between steps. The last
 * activity reached is the one whose visible texts are printed and whose window is drawn to a PNG.
 */
package com.bratalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way its host does (README: the start command): the stand-in server, the
 * Application from the manifest, the manifest's launcher activity, then whatever activity the app's
 * own code opens. Prints the visible texts of the screen it reaches and saves a PNG of it under
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** The stand-in server is up before Robolectric creates the Application, as the host's network is. */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to standard out, so the app's logging shows up in the test
        // output.
        ShadowLog.stream = System.out;
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The launch intent names the manifest's launcher activity; setup() takes it through
        // create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("launcher: " + activity.getClass().getName());
        // follow the app's own moves from screen to screen until it rests
        for (int hops = 0; hops < 5; hops++) {
            // Robolectric only records started activities, so each one is built here by hand; an
            // intent with no component (an implicit one) can't be built and ends the walk.
            Intent next = waitForNextActivity(app, 20000);
            if (next == null || next.getComponent() == null) {
                break;
            }
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("opened: " + activity.getClass().getName());
        }
        // Two more seconds let the last screen finish loading before its views are read.
        idle(2000);
        View decor = activity.getWindow().getDecorView();
        System.out.println("---- visible texts of " + activity.getClass().getSimpleName() + " ----");
        printTexts(decor);
        // Relative to the working directory; the target folder must already exist, as
        // FileOutputStream doesn't create it.
        File png = new File("target/start.png");
        // createBitmap throws for a zero width or height, so the decor must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    private static Intent waitForNextActivity(Application app, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        Intent next;
        // The check comes before idling, so an activity that was already started is returned at
        // once; null after the deadline.
        while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            idle(100);
        }
        return next;
    }

    private static void idle(long ms) throws InterruptedException {
        // Each step advances the main looper by 50 ms and also sleeps 50 ms of real time so other
        // threads can progress; 2000 gives 40 steps, and 120 rounds up to 3.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // A hidden or off-screen view ends the walk for its whole subtree; texts print depth-first
        // in child order.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
