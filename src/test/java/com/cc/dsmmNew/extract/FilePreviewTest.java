/*
 * Drives MainActivity under Robolectric to check the mod preview that opens when a row of the mods
 * list is clicked, plus the folder picker and archive browser that the preview's Open button leads
 * to. setUp resets MainWindow, builds and resumes the activity, and creates a Dragon folder
 * holding textures/a.txt as the mod. Background work runs on AsyncTask's serial executor, so
 * waitForTasks queues a no-op behind it and waits for that before idling the main looper. idle on
 * its own only runs what is already posted to the main thread within 100 ms. Private fields of the
 * fragment and dialog are read by reflection.
 */
package com.cc.dsmmNew.extract;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.dsmmNew.MainActivity;
import com.cc.dsmmNew.MainWindow;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.adapter.ClipboardListAdapter;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.fragment.ObbFileFragment;
import com.cc.dsmmNew.views.ArchiveBrowserDialog;
import com.cc.dsmmNew.views.FolderPickerDialog2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mod preview on a row click in the mods list, and what its Open button opens.
 * Going up a folder (FolderPickerDialog2, ArchiveBrowserDialog) or reading an archive with entries
 * (FilePreview, RecentFileAdapter) loops forever on a hidden empty separator, so no test goes there.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePreviewTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private File mod;

    @Before
    public void setUp() throws Exception {
        // Called before the activity is built, so the new activity starts from MainWindow's reset
        // state.
        MainWindow.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        mod = temp.newFolder("Dragon");
        new File(mod, "textures").mkdir();
        new File(mod, "textures/a.txt").createNewFile();
    }

    @Test
    public void rowClickWithNothingSelectedFillsThePreview() throws Exception {
        ObbFileFragment fragment = ObbFileFragment.getInstance();
        List<FileEntry> rows = new ArrayList<>();
        // The first row is a PARENT header, so the mod sits at position 1 and the click below
        // targets child 1.
        rows.add(new FileEntry("header", FileEntry.EntryMode.PARENT));
        FileEntry entry = new FileEntry(new SafFile(mod.getPath()), FileEntry.EntryKind.FOLDER);
        rows.add(entry);
        // Rows are fed straight to onListLoaded without a loader, and idle lets the RecyclerView
        // lay them out before the click.
        fragment.onListLoaded(rows);
        idle();
        ((RecyclerView) fragment.getView().findViewById(R.id.dd)).getChildAt(1).performClick();
        // A progress dialog shows first, while the preview's work is still queued.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // the filled view is shown once its metadata rows are read; the metadata file's name is hidden,
        // so the folder itself is opened as that file (FilePreview:181) and no rows come
        View view = (View) field(field(fragment, "detailDialog"), "dialogView");
        assertEquals("Dragon", ((TextView) view.findViewById(R.id.fb)).getText().toString());
        assertEquals(entry.getType(), ((TextView) view.findViewById(R.id.fc)).getText().toString());
        ImageView cover = view.findViewById(R.id.fa);
        // A folder entry gets the folder2 drawable as its cover.
        assertEquals(R.drawable.folder2, shadowOf(cover.getDrawable()).getCreatedFromResId());
        assertTrue(((RecyclerView) view.findViewById(R.id.fd)).getAdapter() instanceof ClipboardListAdapter);

        waitForTasks();
        // The progress dialog has to be closed once the queued work has finished.
        assertFalse(progress.isShowing());
    }

    @Test
    public void openFolderListsItAndEntersASubfolder() {
        // as the preview's Open button sets it up for a folder
        FolderPickerDialog2 picker = new FolderPickerDialog2(activity);
        // Files are listed as well as folders, one path at a time, with no parent row requested.
        picker.setDirectoriesOnly(false);
        picker.setPath(mod.getPath());
        picker.setShowParentEntry(false);
        picker.setMultiSelect(false);
        picker.show();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mod.getPath(), text(dialog, R.id.fi));
        RecyclerView list = dialog.findViewById(R.id.fj);
        // setShowParentEntry(false) still leaves a first row, so textures is at position 1.
        assertEquals(2, list.getChildCount()); // the way up, then the folder's entries
        assertEquals("textures", ((TextView) list.getChildAt(1).findViewById(R.id.fn)).getText().toString());

        // Clicking R.id.fk on a row enters that folder, and the title R.id.fi then shows the new
        // path.
        list.getChildAt(1).findViewById(R.id.fk).performClick();
        idle();
        assertEquals(new File(mod, "textures").getPath(), text(dialog, R.id.fi));
        // The same list is rebuilt in place, and position 1 now holds a.txt.
        assertEquals("a.txt", ((TextView) list.getChildAt(1).findViewById(R.id.fn)).getText().toString());
    }

    @Test
    public void openArchiveShowsTheBrowserNamedAfterIt() throws Exception {
        File zip = temp.newFile("Knight.zip");
        // Closing a fresh ZipOutputStream with no entries writes a valid empty archive, so the
        // browser has nothing to list.
        new ZipOutputStream(new FileOutputStream(zip)).close();
        // startLoading queues the read, and waitForTasks then lets the dialog appear.
        new ArchiveBrowserDialog(activity, zip.getPath()).startLoading();
        waitForTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The browser's title is the archive's file name, not its full path.
        assertEquals("Knight.zip", text(dialog, R.id.fi));
    }

    @Test
    public void previewThatShowsNothingIsNotLeftLoading() throws Exception {
        // no metadata rows come (the folder's metadata file name is hidden): the next row click must open a preview
        FilePreview preview = new FilePreview(activity, new FileEntry(new SafFile(mod.getPath()), FileEntry.EntryKind.FOLDER));
        preview.show();
        waitForTasks();
        // isLoading is back to false after an empty result.
        assertFalse(preview.isLoading());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until the app's tasks queued so far have run, then lets their results reach the window. */
    private static void waitForTasks() throws Exception {
        // The serial executor runs tasks one at a time in order, so once this no-op completes,
        // every task queued before it has too; the 20 second limit makes the test fail instead of
        // hang.
        FutureTask<Void> fence = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(fence);
        fence.get(20, TimeUnit.SECONDS);
        // Results come back through the main looper, which only runs when it is idled.
        idle();
    }

    private static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs everything due in that
        // window, including short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
