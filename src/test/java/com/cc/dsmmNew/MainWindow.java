/*
 * Test helper shared by tests that need a working main activity. reset clears the singleton
 * fragments through their private static instance fields, adds a shared-storage root and reloads
 * the settings, and open calls it before building the activity. waitForBackground blocks on a
 * no-op task queued behind everything on AsyncTask's serial executor. runTasks alternates that
 * wait with idling the main looper, so results posted back to the main thread, and any tasks those
 * start, also get run. zip builds small archives whose content can be predicted.
 */
package com.cc.dsmmNew;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.fragment.ObbFileFragment;
import com.cc.dsmmNew.fragment.ObbFileFragment2;
import com.cc.dsmmNew.fragment.ObbListFragment;
import com.cc.dsmmNew.fragment.ObbSelectFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the main window as the splash leaves it, waiting for the app's background tasks, and zips to feed it. */
public class MainWindow {

    /** Drops the singleton fragments an earlier test's window left, gives the host shared storage and loads the settings. */
    public static void reset() throws Exception {
        // Setting each static field to null makes the next getInstance call build a new fragment,
        // not reuse one still attached to a destroyed window.
        for (Class<?> type : new Class<?>[]{ObbFileFragment.class, ObbFileFragment2.class, ObbSelectFragment.class, ObbListFragment.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowEnvironment.addExternalDir("sdcard"); // the host has none: getObbDir() would be null
        AppConfig.init(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity and picks a drawer item, as a user does. */
    public static MainActivity open(int drawerItem) throws Exception {
        reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.cj)).getMenu().performIdentifierAction(drawerItem, 0);
        runTasks();
        return activity;
    }

    /** Waits until the background tasks queued so far have run. */
    public static void waitForBackground() throws Exception {
        // The serial executor runs tasks one at a time in submission order. So once this no-op
        // completes, every task queued before it has finished. After 20 seconds, get throws
        // TimeoutException.
        FutureTask<Void> fence = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(fence);
        fence.get(20, TimeUnit.SECONDS);
    }

    /** Runs the background tasks and what they hand back to the main thread, a few rounds deep. */
    public static void runTasks() throws Exception {
        // Three rounds cover a task whose result starts another task, whose result starts a third.
        for (int i = 0; i < 3; i++) {
            waitForBackground();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Writes a zip holding the named entries, each with its name as content. */
    public static File zip(File file, String... names) throws Exception {
        // Closing the stream, done here by try-with-resources, writes the zip's central directory.
        // A reader would fail on the file without it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name in the platform's default charset, so a
                // test can tell entries apart by reading them.
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return file;
    }
}
