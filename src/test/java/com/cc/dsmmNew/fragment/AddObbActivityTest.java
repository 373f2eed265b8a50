/*
 * Drives AddObbActivity in Robolectric through four flows: saving a new OBB row, editing or
 * deleting a selected one, and filling in the path from its file picker and its app picker. Each
 * test starts the activity with start(), types a name and path with fill(), clicks a menu item,
 * then reads the rows back through LitePal. Edit and delete need a saved row selected in
 * ObbListFragment before the activity is built, so selectSavedRow() runs before
 * start(openedFor(row)). Dialogs are found as ShadowDialog's latest one, so each step must have
 * shown its dialog before the next lookup.
 */
package com.cc.dsmmNew.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cc.dsmmNew.MainWindow;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.entity.ObbData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add/edit/delete an OBB (AddObbActivity) with its file and app pickers. */
@RunWith(RobolectricTestRunner.class)
public class AddObbActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, before any activity is built.
        MainWindow.reset();
    }

    @Test
    public void saveWritesANewObbRow() throws Exception {
        AddObbActivity activity = start(new Intent());
        // A zip archive as the path, since the next test shows that a file holding plain text is
        // refused.
        File obb = MainWindow.zip(temp.newFile("main.obb"));
        fill(activity, "My game", obb.getPath());
        shadowOf(activity).clickMenuItem(2000);
        List<ObbData> rows = LitePal.findAll(ObbData.class);
        assertEquals(1, rows.size());
        assertEquals("My game", rows.get(0).getName());
        assertEquals(obb.getPath(), rows.get(0).getPath());
        assertTrue(activity.isFinishing());
        // Delete ends with the same result code 100, so both ways of closing report alike to the
        // activity that opened this one.
        assertEquals(100, shadowOf(activity).getResultCode());
    }

    @Test
    public void saveRefusesAMissingPathAFolderAndANonZipButTakesAnEmptyFile() throws Exception {
        AddObbActivity activity = start(new Intent());
        File notZip = temp.newFile("notes.obb");
        java.nio.file.Files.write(notZip.toPath(), "text".getBytes());
        // Four refused paths in turn: an empty one, a file that does not exist, a folder, and a
        // file holding plain text. Each must show a dialog, save nothing and leave the activity
        // open for the next try.
        for (String path : new String[]{"", temp.getRoot().getPath() + "/missing.obb", temp.getRoot().getPath(), notZip.getPath()}) {
            fill(activity, "Game", path);
            shadowOf(activity).clickMenuItem(2000);
            // The path is the assertion message, so a failure names the case that was let through.
            assertTrue(path, ShadowDialog.getLatestDialog().isShowing());
            // Without this dismiss, a later case that showed no dialog would still pass, because
            // the latest dialog would be this one, still showing.
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(path, 0, LitePal.findAll(ObbData.class).size());
            assertFalse(activity.isFinishing());
        }
        // A zero-byte file is taken even though it is not a zip archive, unlike the plain-text
        // file above.
        fill(activity, "Game", temp.newFile("empty.obb").getPath());
        shadowOf(activity).clickMenuItem(2000);
        assertEquals(1, LitePal.findAll(ObbData.class).size());
    }

    @Test
    public void editSavesTheChangesIntoTheSelectedRow() throws Exception {
        ObbData row = selectSavedRow();
        AddObbActivity activity = start(openedFor(row));
        // The view fill() writes the path into already shows the selected row's path when the
        // screen opens.
        assertEquals(row.getPath(), ((EditText) activity.findViewById(R.id.cf)).getText().toString());
        File moved = MainWindow.zip(temp.newFile("moved.obb"));
        fill(activity, "Renamed", moved.getPath());
        shadowOf(activity).clickMenuItem(2000);
        List<ObbData> rows = LitePal.findAll(ObbData.class);
        // Still one row, so the edit updates the selected row rather than adding another.
        assertEquals(1, rows.size());
        assertEquals("Renamed", rows.get(0).getName());
        assertEquals(moved.getPath(), rows.get(0).getPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesTheSelectedRowAndKeepsItsFile() throws Exception {
        ObbData row = selectSavedRow();
        AddObbActivity activity = start(openedFor(row));
        shadowOf(activity).clickMenuItem(1000);
        // With the box left unticked, the negative button removes only the database row and the
        // OBB file stays on disk.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, LitePal.findAll(ObbData.class).size());
        assertTrue(new File(row.getPath()).exists());
        assertTrue(activity.isFinishing());
        assertEquals(100, shadowOf(activity).getResultCode());
    }

    @Test
    public void deleteRules() throws Exception {
        // ticking the box deletes the file as well
        ObbData row = selectSavedRow();
        AddObbActivity activity = start(openedFor(row));
        shadowOf(activity).clickMenuItem(1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.d5)).setChecked(true);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // With the box ticked, the same button also deletes the file behind the row.
        assertFalse(new File(row.getPath()).exists());
        // a new OBB has nothing to delete: the screen just closes
        AddObbActivity adding = start(new Intent());
        shadowOf(adding).clickMenuItem(1000);
        assertTrue(adding.isFinishing());
        // The latest dialog is still the one from the first half, so this menu click opened no
        // confirmation at all.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void filePickerPutsThePickedFileIntoThePath() throws Exception {
        AddObbActivity activity = start(new Intent());
        // The game folder is made next to the app's own OBB folder, inside the parent of
        // getObbDir(), which is where the picker browses from.
        File folder = new File(activity.getObbDir().getParentFile(), "com.example.game");
        folder.mkdirs();
        File obb = MainWindow.zip(new File(folder, "main.obb"));
        activity.findViewById(R.id.cg).performClick();
        // Idling lets the click's posted work show the picker before the test looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is opened into the game folder first and then on the file, each found by the
        // title shown in its row.
        clickRow(picker, "com.example.game");
        clickRow(picker, "main.obb");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(obb.getPath(), ((EditText) activity.findViewById(R.id.cf)).getText().toString());
        assertFalse(picker.isShowing());
    }

    @Test
    public void appPickerOffersToCreateTheGamesObbAndCreatesAnEmptyOne() throws Exception {
        // Robolectric's package manager will report this package as installed, with an apk that is
        // a zip holding classes.dex and a fixed label that the picker shows as the row title.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.versionName = "1.0";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.sourceDir = MainWindow.zip(temp.newFile("game.apk"), "classes.dex").getPath();
        game.applicationInfo.nonLocalizedLabel = "Example Game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        AddObbActivity activity = start(new Intent());
        activity.findViewById(R.id.ch).performClick();
        // runTasks follows each click whose result is read next: the app list here, and the offer
        // after the row click.
        MainWindow.runTasks();
        clickRow((AlertDialog) ShadowDialog.getLatestDialog(), "Example Game");
        MainWindow.runTasks();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the offer fills both fields: the new OBB's path and the app's label.
        click(offer, AlertDialog.BUTTON_POSITIVE);
        String path = ((EditText) activity.findViewById(R.id.cf)).getText().toString();
        // The created path lies under the parent of the app's own OBB folder and contains the
        // package name, and the archive has no entries.
        assertTrue(path, path.startsWith(activity.getObbDir().getParent()) && path.contains(game.packageName));
        try (ZipFile created = new ZipFile(path)) {
            assertEquals(0, created.size());
        }
        assertEquals("Example Game", ((EditText) activity.findViewById(R.id.ce)).getText().toString());
    }

    private ObbData selectSavedRow() throws Exception {
        // The file is a zip so that it is a path save accepts, and the row is read back from
        // LitePal so the selection is the stored row as the database returns it.
        ObbData row = new ObbData("Game", MainWindow.zip(temp.newFile("main.obb")).getPath());
        row.save();
        row = LitePal.findAll(ObbData.class).get(0);
        // what a long click on its card does before ObbListFragment:239 stops it
        ObbListFragment.getInstance().setSelectedData(row);
        return row;
    }

    // the card's long click hands the OBB over under the hidden extra names, each "" in this build
    private static Intent openedFor(ObbData row) {
        return new Intent().putExtra("", row.getPath());
    }

    private static AddObbActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // menu exist before a test touches them.
        return Robolectric.buildActivity(AddObbActivity.class, intent).setup().get();
    }

    private static void fill(AddObbActivity activity, String name, String path) {
        ((EditText) activity.findViewById(R.id.ce)).setText(name);
        ((EditText) activity.findViewById(R.id.cf)).setText(path);
    }

    private static void clickRow(Dialog dialog, String title) {
        // Idling first lets the RecyclerView lay out its rows; only attached children are
        // searched, so a row laid out off screen would not be found.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.fj);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.fn)).getText().toString())) {
                // The click goes to a view inside the row rather than the row itself, and the
                // looper is idled afterwards so whatever the click posts is done before returning.
                row.findViewById(R.id.fk).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    // the button's label is a hidden string, so the dialog hides the button; its listener still runs
    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles the main looper so work posted by the listener has run by the time the caller
        // checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
