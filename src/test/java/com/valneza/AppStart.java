/*
 * Starts the local backend, then under Robolectric builds the launcher activity and, for each
 * activity the current screen started, builds that one in turn, so the loop ends on the screen
 * where the app settles. That screen's visible texts are printed and its window is drawn at a
 * fixed phone size into a PNG, and the server is stopped however the boot ends.
 */
package com.valneza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valneza.backend.server.BackendServer;
import com.valneza.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): with the backend stand-in running, boots the app from its launcher intent as
 * the host would, follows each screen it hands on to, prints what the last one shows and saves it
 * as target/start.png.
 * Not part of the test suite (the name matches no test pattern): run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = LocalServer.start();
        try {
            boot();
        } finally {
            server.stop();
        }
    }

    private void boot() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and the first layout, and the class is loaded by name
        // from the intent's component.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        Intent next;
        // The shadow application queues started intents in order and each read removes one, so the
        // loop follows a chain of hand-offs until a screen starts nothing; if the launcher starts
        // none, its own window is the one drawn.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started " + activity.getClass().getName() + " -> " + next.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(next), next);
            activity = controller.setup().visible().get();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);

        // A headless window has no display size, so the root is measured and laid out at exactly
        // 1080×1920, the bitmap's size, before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped along with all its children, so only text a
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
