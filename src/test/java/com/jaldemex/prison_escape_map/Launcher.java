/*
 * The screenshot run drives the paused main looper by hand, so posted callbacks and dialogs appear
 * only when it is idled. MainActivityTest reuses startMainActivity and shownDialog. start waits a
 * further 203 ms, captures whichever window is on top and lists its texts through printTexts.
 */
package com.jaldemex.prison_escape_map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the Android launcher's part with Robolectric as the host. It starts MainActivity,
 * runs the main looper until the info server's answer has been handled, writes the top window to
 * target/screen.png and prints the texts it shows. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Starts the manifest's launcher activity and runs the main looper until the info server's
     * answer has been handled, a few seconds at most; with no network no answer comes.
     */
    static MainActivity startMainActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Takes the class the manifest marks as launcher rather than naming MainActivity; the cast
        // below throws ClassCastException if it is some other class.
        Class<? extends Activity> launcherActivity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcherActivity, launch).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // At most 50 rounds of 100 ms, about 5 s: each sleep gives the request time, each idle
        // runs what was posted, and a non-null gdprConsent ends the wait. With no active network
        // the test fails before the first sleep, so there is no wait.
        for (int i = 0; i < 50 && activity.gdprConsent == null && connectivity.getActiveNetworkInfo() != null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    /** Runs what is due on the main looper, then gives the dialog that is up, or null. */
    static Dialog shownDialog() {
        // Idling first lets a dialog that was posted but not yet shown come up before it is looked
        // for.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dialog after it is dismissed, so isShowing decides
        // whether one is up.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = startMainActivity();
        // Moves the looper's clock on so delayed posts run before the capture, such as the server
        // message that MainActivityTest sees only after this wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(203));

        Dialog dialog = shownDialog();
        View screen = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        // createBitmap throws on a width or height of 0, so the view must already be laid out, as
        // setup does.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(dialog != null ? "Dialog up:" : "Main screen, no dialog:");
        printTexts(screen);
    }

    /**
     * Depth first, in child order; Buttons count too, since they extend TextView, and a view under
     * a hidden parent is not shown and is left out.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
