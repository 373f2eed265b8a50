/*
 * Checks the backups screen ObbFileFragment2 inside MainActivity. It covers listing backups,
 * selecting them through row clicks, boxes and select-all, starting a restore with ExtractTask2,
 * and the notice shown when no OBB is active. setUp opens the activity on this screen and builds
 * the list the way its loader would: a parent entry at position 0, then two empty zip backups,
 * which most tests hand over with onListLoaded. Asynchronous steps are moved along by idling the
 * main looper or by MainWindow helpers. The restore test runs the looper one task at a time, so
 * the task's later progress reports never run.
 */
package com.cc.dsmmNew.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cc.dsmmNew.MainActivity;
import com.cc.dsmmNew.MainWindow;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.ObbData;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.extract.ExtractTask2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OBB backups list (ObbFileFragment2) and the start of a restore into the active OBB (ExtractTask2). */
@RunWith(RobolectricTestRunner.class)
public class ObbFileFragment2Test {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;
    private ObbFileFragment2 fragment;
    private List<FileEntry> backups;

    @Before
    public void setUp() throws Exception {
        activity = MainWindow.open(R.id.fw);
        // The shared instance, which the first test asserts is the fragment the activity shows.
        fragment = ObbFileFragment2.getInstance();
        fragment.setDialogDismissed(true); // the "no active OBB" notice was dismissed: the list does not look again
        // the list as its loader hands it over (ObbModLoader stops at :76), backups from the backups folder
        backups = new ArrayList<>();
        // With the parent entry at position 0, the backups sit at positions 1 and 2 in every row()
        // and title() lookup.
        backups.add(new FileEntry("", FileEntry.EntryMode.PARENT));
        for (String name : new String[]{"backup1.obb", "backup2.obb"}) {
            File file = new File(AppConfig.downloadDir, name);
            // Closing a ZipOutputStream that has no entries leaves a valid, empty archive on disk.
            new ZipOutputStream(new FileOutputStream(file)).close();
            FileEntry entry = new FileEntry(new SafFile(file.getPath()), FileEntry.EntryKind.BACKUP_ARCHIVE);
            entry.setEntryMode(FileEntry.EntryMode.OBB);
            backups.add(entry);
        }
    }

    @Test
    public void drawerOpensTheBackupsAndTheLoadedBackupsAreListed() throws Exception {
        assertSame(fragment, activity.getUseFrame());
        fragment.onListLoaded(backups);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getView().findViewById(R.id.dd);
        // Three children: the parent row and both backups.
        assertEquals(3, list.getChildCount());
        assertEquals("backup1.obb", title(1));
        assertEquals("backup2.obb", title(2));
        // Nothing is selected yet, so both views start hidden.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.dg).getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.de).getVisibility());
    }

    @Test
    public void selectionRules() throws Exception {
        fragment.onListLoaded(backups);
        shadowOf(Looper.getMainLooper()).idle();
        // a click with nothing selected shows the backup's details
        row(1).findViewById(R.id.dh).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The details message begins with the backup's path.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(backups.get(1).getPath()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // ticking a box selects the backup and shows the restore and remove buttons
        row(1).findViewById(R.id.dj).performClick();
        assertTrue(backups.get(1).isSelected());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.de).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.df).getVisibility());
        // once something is selected a click on a row selects it too
        row(2).findViewById(R.id.dh).performClick();
        assertTrue(backups.get(2).isSelected());
        assertTrue(((CheckBox) row(2).findViewById(R.id.dj)).isChecked());
        // clearing select-all unselects every backup and hides the buttons again
        CheckBox selectAll = fragment.getView().findViewById(R.id.da);
        selectAll.setChecked(true);
        // performClick toggles the box from checked back to unchecked, so the click handler sees
        // select-all being cleared.
        selectAll.performClick();
        assertFalse(backups.get(1).isSelected() || backups.get(2).isSelected());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.de).getVisibility());
    }

    @Test
    public void restoreAsksAboutTheActiveObbAndStartsRestoringTheSelectedBackups() throws Exception {
        fragment.onListLoaded(backups);
        shadowOf(Looper.getMainLooper()).idle();
        row(1).findViewById(R.id.dj).performClick();
        fragment.getView().findViewById(R.id.de).performClick(); // looks up the active OBB: ObbLoadTask stops at :77
        // Lets the lookup's background work finish; its result is then handed over by calling
        // onObbSelected directly.
        MainWindow.waitForBackground();
        File obb = temp.newFile("main.obb");
        new ZipOutputStream(new FileOutputStream(obb)).close();
        fragment.onObbSelected(new ObbData("My game", obb.getPath())); // what ObbLoadTask hands over
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("My game"));
        // Idles so the question dialog has finished showing before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // its label is hidden, its listener runs
        // Runs at most 20 main-looper tasks and stops as soon as a newer dialog appears, so the
        // progress dialog is caught without running more of the task's main-thread work.
        for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == ask; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the click's listener only
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(new File(AppConfig.backupDir).isDirectory());
        // ExtractTask2 runs on; its first progress report stops it on the main thread (ExtractTask2:167-169),
        // so the main looper is not run again here
        MainWindow.waitForBackground();
    }

    @Test
    public void noActiveObbNoticeLeadsToTheObbList() throws Exception {
        fragment.onMessage("no OBB");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("no OBB", shadowOf(notice).getMessage().toString());
        // The notice marks the OBB list as changed as soon as it is shown, before any button is
        // pressed.
        assertTrue(ObbListFragment.getInstance().getDataChanged());
        // The negative button switches to the OBB list fragment and checks its drawer item.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ObbListFragment.getInstance(), activity.getUseFrame());
        assertTrue(((NavigationView) activity.findViewById(R.id.cj)).getMenu().findItem(R.id.fz).isChecked());
    }

    @Test
    public void finishedRestoreWithQuickLaunchClosesItsProgressAndClearsTheScratchFolder() throws Exception {
        File obb = temp.newFile("main.obb");
        // The scratch folder is given a file, so the check below shows the folder is removed
        // together with its contents, not only when empty.
        new File(AppConfig.backupDir).mkdirs();
        new File(AppConfig.backupDir, "old.txt").createNewFile();
        ExtractTask2 task = new ExtractTask2(activity, obb.getPath());
        // The two AsyncTask callbacks are protected, so they are called through reflection on the
        // test thread, without doInBackground ever running.
        Method pre = ExtractTask2.class.getDeclaredMethod("onPreExecute");
        Method post = ExtractTask2.class.getDeclaredMethod("onPostExecute", String.class);
        pre.setAccessible(true);
        post.setAccessible(true);
        pre.invoke(task);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A static flag, switched on only around the call and reset in finally so that later tests
        // see it off.
        AppConfig.openGameAfterRestore = true;
        try {
            post.invoke(task, ""); // what doInBackground returns on success: its marker is hidden, so empty
        } finally {
            AppConfig.openGameAfterRestore = false;
        }
        // The progress dialog that onPreExecute showed is closed, and the scratch folder is gone.
        assertFalse(progress.isShowing());
        assertFalse(new File(AppConfig.backupDir).exists());
    }

    private View row(int position) {
        RecyclerView list = fragment.getView().findViewById(R.id.dd);
        // findViewHolderForAdapterPosition gives null for a position with no bound view, which is
        // why callers idle the main looper after loading the list.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.dl)).getText().toString();
    }

    @Test
    public void refreshWhileTheLastLoadStillRunsStartsANewLoad() throws Exception {
        fragment.reloadList();
        // The private field loadTask holds the load that reloadList started.
        AsyncTask<?, ?, ?> running = ReflectionHelpers.getField(fragment, "loadTask");
        fragment.onRefresh(); // the first has not ended: it stays RUNNING until the main looper runs its end
        // A refresh during a running load replaces the task instead of keeping the old one.
        assertNotSame(running, ReflectionHelpers.getField(fragment, "loadTask"));
        // Runs the started loads on rather than leaving them pending when the test ends.
        MainWindow.runTasks();
    }

    @Test
    public void selectAllAfterABackupIsSelectedSelectsEveryBackup() throws Exception {
        fragment.onListLoaded(backups);
        shadowOf(Looper.getMainLooper()).idle();
        row(1).findViewById(R.id.dj).performClick();
        // The counterpart of the clearing case: clicking select-all once after one box is ticked
        // must select both backups.
        fragment.getView().findViewById(R.id.da).performClick();
        assertTrue(backups.get(1).isSelected() && backups.get(2).isSelected());
    }
}
