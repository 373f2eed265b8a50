/*
 * Robolectric tests of the main activity. They cover the drawer and its fragment switching, the
 * back-key sequence, and the start-up message dialog. They also cover the options-menu actions:
 * scan setup, stopping a scan, and about. Finally they cover the image dialog and the options
 * screen that saves settings. Each test starts a fresh activity through start, which runs setup
 * and then idles the main looper. The helpers drawerItem, optionsMenu, back and settle drive the
 * UI the way a user would and then idle again. Settings live in static AppConfig fields, so setUp
 * reloads them from empty preferences and tests set them directly before starting. tearDown
 * destroys the activity because the fragments are shared singletons.
 */
package com.cc.dsmmNew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cc.dsmmNew.base.BaseFragment;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.fragment.ObbFileFragment;
import com.cc.dsmmNew.fragment.ObbFileFragment2;
import com.cc.dsmmNew.fragment.ObbListFragment;
import com.cc.dsmmNew.fragment.ObbSelectFragment;
import com.cc.dsmmNew.fragment.OptionsFragment;
import com.cc.dsmmNew.task.ModScanTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main window: drawer, toolbar, options menu (mod scan, about), image dialog, options screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives the tests real folders on disk that are deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Kept in a field so tearDown can run the activity's lifecycle down to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // shared storage with an OBB folder, as on a device (the host has none: getObbDir() would be null)
        ShadowEnvironment.addExternalDir("sdcard");
        // the lists' loaders stay queued: they stop at Class.forName of hidden names (ModListLoader:87 etc.)
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // settings back to this test's empty preferences (they are statics)
        AppConfig.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // the fragments are singletons: detach them from this window so the next one can add them
        controller.pause().stop().destroy();
    }

    /**
     * setup takes the activity through create, start, resume and visible. The idle call then runs
     * anything those steps posted, such as fragment transactions.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void startsWithDrawerToolbarAndModsList() {
        start();
        NavigationView navigation = activity.findViewById(R.id.cj);
        Toolbar toolbar = activity.findViewById(R.id.cn);

        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getNavigationIcon());
        // This drawer item must be absent, while the one for the first screen must start out
        // checked.
        assertNull(navigation.getMenu().findItem(R.id.fx));
        assertTrue(navigation.getMenu().findItem(R.id.ft).isChecked());
        TextView version = navigation.getHeaderView(0).findViewById(R.id.dv);
        assertTrue(version.getText().toString().contains(activity.getString(R.string.as)));
        assertShown(ObbFileFragment.getInstance());
    }

    @Test
    public void drawerItemsSwitchContentAndSubtitle() {
        start();
        // Drawer items and the fragments they show are paired by index. The last pair returns to
        // the starting fragment, so every step switches away from a different visible fragment.
        int[] items = {R.id.fu, R.id.fw, R.id.fz, R.id.g8, R.id.ft};
        BaseFragment[] fragments = {ObbSelectFragment.getInstance(), ObbFileFragment2.getInstance(),
                ObbListFragment.getInstance(), OptionsFragment.getInstance(), ObbFileFragment.getInstance()};
        for (int i = 0; i < items.length; i++) {
            BaseFragment previous = activity.getUseFrame();
            drawerItem(items[i]);
            assertShown(fragments[i]);
            // Switching hides the previous fragment instead of removing it.
            assertTrue(previous.isHidden());
        }
    }

    @Test
    public void backClosesTheDrawerThenWarnsBeforeExit() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.ci);
        // The drawer animates, so settle has to draw frames before isDrawerOpen reports the new
        // state.
        activity.openDrawerLayout();
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        back();
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Closing the drawer uses up the first back press without warning.
        assertEquals(0, ShadowToast.shownToastCount());

        // a second back within two seconds calls System.exit, which would end the test JVM: not pressed here
        back();
        // With the drawer closed, one back press shows the exit warning toast and leaves the
        // activity running.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startUpMessageIsShownInADialogThatCannotBeCancelled() {
        // the notice and exit keys are hidden (both ""), so one extra fills both and the exit dialog wins
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("", "Please update"));

        AlertDialog dialog = shownDialogWithMessage("Please update");
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void scanSetupDialogOkSavesThePathAndStartsTheScan() throws Exception {
        // The folder exists, so the setup dialog keeps the saved path instead of falling back.
        String folder = temp.newFolder("mods").getPath();
        AppConfig.modsSearchPath = folder;
        start();
        Menu menu = optionsMenu();
        // While no scan is running, the menu offers the scan-setup item 20001 and not the stop
        // item 20000.
        assertNull(menu.findItem(20000));
        menu.performIdentifierAction(20001, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView path = dialog.findViewById(R.id.ez);
        assertEquals(folder, path.getText().toString());
        // Confirms the dialog. This saves the path, closes the dialog and starts the scan thread.
        dialog.findViewById(R.id.f2).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(folder, AppConfig.getPreferences(activity).getString(AppConfig.keyNames[0], null));
        // the scan thread then stops at ModScanTask:216 (showNotification, Class.forName of a hidden name at :496)
        ModScanTask scan = ReflectionHelpers.getField(activity, "modManager");
        assertEquals(folder, scan.getCurrentPath());
        ((Thread) ReflectionHelpers.getField(scan, "scanThread")).join(10000);
        idle();
    }

    @Test
    public void scanSetupFallsBackToStorageWhenTheSavedPathIsGone() {
        // This path is never created, so the dialog must show the storage root instead.
        AppConfig.modsSearchPath = new File(temp.getRoot(), "gone").getPath();
        start();
        optionsMenu().performIdentifierAction(20001, 0);

        TextView path = ShadowDialog.getLatestDialog().findViewById(R.id.ez);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), path.getText().toString());
    }

    @Test
    public void stopMenuWhileScanningCancelsAndWaitsForTheScan() throws Exception {
        start();
        ModScanTask scan = ReflectionHelpers.getField(activity, "modManager");
        // Marks the scan as running, so the rebuilt menu shows stop (20000) in place of scan setup
        // (20001).
        scan.setRunning(true);
        Menu menu = optionsMenu();
        assertNull(menu.findItem(20001));
        menu.performIdentifierAction(20000, 0);

        assertTrue(scan.isCancelled());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        scan.setRunning(false);
        // the progress timer (every 500 ms) closes the dialog once the scan has stopped
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Stops the timer, so no tick fires after the test has finished.
        ReflectionHelpers.callInstanceMethod(scan, "stopTimer");
        assertFalse(progress.isShowing());
    }

    @Test
    public void searchPathDialogSavesTheObbFolderAndOption() {
        start();
        activity.initSearchModPath();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView path = dialog.findViewById(R.id.ez);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), path.getText().toString());

        // This button switches the path to the parent of the OBB folder's parent. For example,
        // <root>/Android/obb/<package> becomes <root>/Android.
        dialog.findViewById(R.id.f0).performClick();
        String obbStorage = activity.getObbDir().getParentFile().getParent();
        assertEquals(obbStorage, path.getText().toString());
        // The first click toggles the option saved under keyNames[1]. The second confirms and
        // saves both the path and the option.
        dialog.findViewById(R.id.f1).performClick();
        dialog.findViewById(R.id.f2).performClick();

        assertFalse(dialog.isShowing());
        SharedPreferences preferences = AppConfig.getPreferences(activity);
        assertEquals(obbStorage, preferences.getString(AppConfig.keyNames[0], null));
        assertTrue(preferences.getBoolean(AppConfig.keyNames[1], false));
    }

    @Test
    public void aboutDialogShowsNameAndVersion() {
        start();
        optionsMenu().performIdentifierAction(20004, 0);

        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.fg);
        assertTrue(title.getText().toString().contains(activity.getString(R.string.a)));
        assertTrue(title.getText().toString().contains(activity.getString(R.string.as)));
    }

    @Test
    public void imageDrawerItemLoadsThenShowsTheImageDialog() {
        start();
        // A fresh paused executor holds only the image task started by this drawer item, so runAll
        // runs just that task.
        PausedExecutorService loader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loader);
        drawerItem(R.id.g6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        loader.runAll();
        // Delivers the task's result to the main thread, which closes the progress dialog and
        // opens the image dialog.
        idle();

        assertFalse(progress.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.et));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void optionsScreenSavesAChangedSetting() {
        start();
        drawerItem(R.id.g8);
        // The options screen is reached by child index: 1 is the path field, 2 the check box and 6
        // the button that saves.
        LinearLayout options = (LinearLayout) OptionsFragment.getInstance().getView();
        ((EditText) options.getChildAt(1)).setText("/sdcard/mods");
        ((CheckBox) options.getChildAt(2)).performClick();
        options.getChildAt(6).performClick();

        assertEquals("/sdcard/mods", AppConfig.modsSearchPath);
        // Clears the statics and reloads them from preferences. This proves the values were
        // written to storage and not only assigned.
        AppConfig.modsSearchPath = "";
        AppConfig.scanAtStart = false;
        AppConfig.init(activity);
        assertEquals("/sdcard/mods", AppConfig.modsSearchPath);
        assertTrue(AppConfig.scanAtStart);
    }

    /**
     * Also checks that the toolbar subtitle follows the visible fragment. String.valueOf turns a
     * missing subtitle into the text "null", so a mismatch fails the assertion instead of
     * throwing.
     */
    private void assertShown(BaseFragment fragment) {
        assertSame(fragment, activity.getUseFrame());
        assertTrue(fragment.isAdded());
        assertFalse(fragment.isHidden());
        assertEquals(fragment.getTitle(), String.valueOf(((Toolbar) activity.findViewById(R.id.cn)).getSubtitle()));
    }

    /**
     * Performs the item as a tap would, then idles so the fragment switch it commits has been
     * applied.
     */
    private void drawerItem(int id) {
        ((NavigationView) activity.findViewById(R.id.cj)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Invalidating and idling rebuilds the menu from the activity's current state, for example
     * whether a scan is running.
     */
    private Menu optionsMenu() {
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.cn)).getMenu();
    }

    // the drawer slides only as frames are drawn
    private void settle() {
        // A 1x1 canvas is enough because only the drawing pass, which advances the drawer's slide,
        // matters. Twenty 50 ms steps give the drawer about a second to finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private void back() {
        // Down and up are both sent, as a real key press would send them, so the activity sees one
        // complete back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static AlertDialog shownDialogWithMessage(String message) {
        // Searches every dialog shown so far, because a later dialog may have opened on top of the
        // one being looked for.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog shows " + message);
    }

    /**
     * Runs every task already due on the main looper, including tasks those tasks post.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
