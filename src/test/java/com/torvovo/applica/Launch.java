/*
 * One Robolectric test starts the app as a launcher would, with shared preferences carried across
 * runs through target/device. It copies those preferences in, runs SplashActivity until it
 * finishes, and builds whatever activity the splash started. With the launch.onboard system
 * property it first runs onboarding. After three seconds it renders the window to
 * target/screen.png, copies the preferences back out and prints the screen's name.
 */
package com.torvovo.applica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torvovo.applica.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start (README): opens SplashActivity as a launcher does, follows it to the next screen, prints that
 * screen's name and saves its screenshot. The device's preferences persist in target/device between starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        File device = new File("target/device/shared_prefs");
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        // The copy happens before the splash is built, so the splash reads the preferences left by
        // the previous run.
        copy(device, prefs);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Wait.until(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
        // Boolean.getBoolean is true only when the system property launch.onboard is set to
        // "true".
        if (Boolean.getBoolean("launch.onboard")) {
            activity = Onboarding.complete(activity);
        }
        long settle = System.currentTimeMillis() + 3000;
        Wait.until(() -> System.currentTimeMillis() > settle);

        View v = activity.getWindow().getDecorView();
        // 720x1280 px equals the configured 360x640 dp at xhdpi's factor of 2. The window is
        // measured and laid out at that size before being drawn.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Preferences are written back after the screen has run, so anything it saved is there on
        // the next start.
        copy(prefs, device);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (screenshot target/screen.png)");
    }

    /**
     * When the source is missing or not a directory, listFiles returns null and nothing is copied.
     * Only the directory's direct entries are copied, overwriting existing files of the same name.
     */
    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File f : files) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
