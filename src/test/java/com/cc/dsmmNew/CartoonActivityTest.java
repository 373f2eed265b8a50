/*
 * Robolectric tests of the start-up activity. They cover the permission prompt when permission is
 * missing, and the background preparation of storage folders when it is granted. They also check
 * the error path when there is no shared storage: a toast and a dialog that cannot be cancelled.
 * The activity's AsyncTasks are routed to a paused executor, so each test decides when background
 * work runs by calling runAll. Main-looper work runs only when the test idles the looper.
 */
package com.cc.dsmmNew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;

import com.cc.dsmmNew.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash screen: storage permission, data preparation, folder access. */
@RunWith(RobolectricTestRunner.class)
public class CartoonActivityTest {
    // the splash's background work runs when the test says so, on a thread of its own
    private final PausedExecutorService background = new PausedExecutorService();

    /**
     * The override has to be in place before an activity is built. Otherwise the activity's first
     * task would go to the default executor.
     */
    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void permissionDialogAcceptAsksForThePermission() {
        // Permissions are not granted here, so setup ends with the prompt dialog showing.
        CartoonActivity activity = Robolectric.buildActivity(CartoonActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // Before permission, the image has no animation attached.
        assertNull(((ImageView) activity.findViewById(R.id.ck)).getAnimation());
        // its buttons have hidden (empty) labels, so the dialog hides them; the click goes to the listener
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread, including the permission request.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(permissionsOf(activity), request.requestedPermissions);
    }

    @Test
    public void grantedPermissionFadesInAndPreparesTheFolders() {
        // Gives the host a shared-storage root. Without it, getObbDir would return null and the
        // folder paths below could not be derived.
        ShadowEnvironment.addExternalDir("sdcard");
        ActivityController<CartoonActivity> controller = Robolectric.buildActivity(CartoonActivity.class);
        // Permissions are granted before setup, so the activity finds them already held when it
        // starts and skips the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissionsOf(controller.get()));
        CartoonActivity activity = controller.setup().get();

        assertNotNull(((ImageView) activity.findViewById(R.id.ck)).getBackground());
        // Runs the queued preparation task. The static paths in AppConfig are only filled in after
        // it has run.
        background.runAll();

        // its result then goes to launching the main window, which stops at Class.forName of a hidden name
        File obbRoot = activity.getObbDir().getParentFile();
        // For an OBB folder of <root>/Android/obb/<package>, the granted directory is
        // <root>/Android/obb and the data directory is <root>/Android.
        assertEquals(obbRoot.getPath(), AppConfig.grantedDir);
        assertEquals(obbRoot.getParent(), AppConfig.dataDir);
        assertEquals(activity.getExternalFilesDir("mods").getPath(), AppConfig.cacheDir);
    }

    @Test
    public void withoutSharedStorageTheErrorIsShownAndFolderAccessAsked() {
        // Clears a static that an earlier test in the same JVM may have set. No external dir is
        // added here, so the host has no shared storage.
        AppConfig.dataDir = null;
        ActivityController<CartoonActivity> controller = Robolectric.buildActivity(CartoonActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissionsOf(controller.get()));
        controller.setup();

        background.runAll();
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NoClassDefFoundError stop) {
            // DocumentFileHelper:178 looks up a hidden class name after showing its dialog
        }

        // Exactly one toast must have appeared, which is the storage error.
        assertEquals(1, ShadowToast.shownToastCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /**
     * Reads the activity's private permission array, so the expected list always matches whatever
     * the activity asks for.
     */
    private static String[] permissionsOf(CartoonActivity activity) {
        return ReflectionHelpers.getField(activity, "permissions");
    }

    @Test
    public void anInterruptedPermissionRequestLeavesTheSplashOpen() {
        CartoonActivity activity = Robolectric.buildActivity(CartoonActivity.class).setup().get();
        // an interrupted request comes back with no permissions and no results
        activity.onRequestPermissionsResult(1000, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
    }
}
