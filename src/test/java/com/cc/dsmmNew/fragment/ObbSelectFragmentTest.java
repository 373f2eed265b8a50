/*
 * Robolectric tests of the fragment that lists the mods inside the active OBB, opened with the
 * drawer item R.id.fu. setUp builds the row list by hand, a header then modA and modB, and tests
 * hand it to onModsLoaded. They then click rows and the select-all box and read the rows' selected
 * flags and the visibility of R.id.df. Error and refresh paths are driven through onError and
 * onRefresh, and background scans are drained by MainWindow.runTasks.
 */
package com.cc.dsmmNew.fragment;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cc.dsmmNew.MainActivity;
import com.cc.dsmmNew.MainWindow;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.entity.FileEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mods inside the active OBB (ObbSelectFragment + ItemListAdapter) and choosing the ones to remove. */
@RunWith(RobolectricTestRunner.class)
public class ObbSelectFragmentTest {
    private MainActivity activity;
    private ObbSelectFragment fragment;
    private List<FileEntry> mods;

    @Before
    public void setUp() throws Exception {
        // The first test checks that this leaves this fragment as the shown frame.
        activity = MainWindow.open(R.id.fu);
        fragment = ObbSelectFragment.getInstance();
        // the list as ObbScanTask builds it from the OBB's mod folders (the scan stops at ObbScanTask:196)
        mods = new ArrayList<>();
        // A HEADER-mode row with an empty title comes first, at index 0.
        mods.add(new FileEntry("", FileEntry.EntryMode.HEADER));
        for (String name : new String[]{"modA", "modB"}) {
            // Each mod is a FILE-mode row with the same name inside the zip, a label and the OBB
            // path its row shows.
            FileEntry mod = new FileEntry(name, FileEntry.EntryMode.FILE);
            mod.setModInZipName(name);
            mod.setLabel("label of " + name);
            mod.setObbPath("/obb/main.obb");
            mods.add(mod);
        }
    }

    @Test
    public void drawerOpensTheModsInTheObbAndTheScannedModsAreListed() throws Exception {
        assertSame(fragment, activity.getUseFrame());
        fragment.onModsLoaded(mods);
        shadowOf(Looper.getMainLooper()).idle();
        // The header plus one row per mod.
        assertEquals(3, list().getChildCount());
        for (int i = 1; i <= 2; i++) {
            assertEquals(mods.get(i).getTitle(), text(i, R.id.dl));
            assertEquals(mods.get(i).getDetail(), text(i, R.id.dm));
            assertEquals("/obb/main.obb", text(i, R.id.dn));
        }
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.dg).getVisibility());
        // Nothing is selected yet, so R.id.df is hidden.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.df).getVisibility());
    }

    @Test
    public void selectionRules() throws Exception {
        fragment.onModsLoaded(mods);
        shadowOf(Looper.getMainLooper()).idle();
        // a click on a row selects its mod and shows the remove button
        row(1).findViewById(R.id.dh).performClick();
        // The click on R.id.dh inside the row takes effect at once, without idling the looper.
        assertTrue(mods.get(1).isSelected());
        assertTrue(((CheckBox) row(1).findViewById(R.id.dj)).isChecked());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.df).getVisibility());
        // a second click unselects it and hides the button
        row(1).findViewById(R.id.dh).performClick();
        assertFalse(mods.get(1).isSelected());
        // Unselecting the only selected mod hides R.id.df.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.df).getVisibility());
        // select-all selects every mod but not the header
        fragment.getView().findViewById(R.id.da).performClick();
        assertTrue(mods.get(1).isSelected() && mods.get(2).isSelected());
        // The header at index 0 is never selected.
        assertFalse(mods.get(0).isSelected());
        // an empty result shows the empty notice
        fragment.onModsLoaded(new ArrayList<FileEntry>());
        // An empty list, without even a header, shows the view under R.id.dg.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.dg).getVisibility());
    }

    @Test
    public void scanErrorLeadsToTheObbList() throws Exception {
        // Shows the message in an alert and marks the OBB list's data as changed.
        fragment.onError("no active OBB");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("no active OBB", shadowOf(notice).getMessage().toString());
        assertTrue(ObbListFragment.getInstance().getDataChanged());
        // The negative button switches the shown frame to the OBB list once the looper runs.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ObbListFragment.getInstance(), activity.getUseFrame());
    }

    private RecyclerView list() {
        return fragment.getView().findViewById(R.id.dd);
    }

    private View row(int position) {
        // Found by adapter position, so index 0 is the header row.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void refreshWhileTheLastScanStillRunsStartsANewScan() throws Exception {
        // Starts the first scan; its task is then read from scanTask.
        fragment.loadData();
        AsyncTask<?, ?, ?> running = ReflectionHelpers.getField(fragment, "scanTask");
        fragment.onRefresh(); // the first has not ended: it stays RUNNING until the main looper runs its end
        assertNotSame(running, ReflectionHelpers.getField(fragment, "scanTask"));
        // Runs both scans and their results so neither runs on after the test.
        MainWindow.runTasks();
    }

    @Test
    public void selectAllAfterAModIsSelectedSelectsEveryMod() throws Exception {
        fragment.onModsLoaded(mods);
        shadowOf(Looper.getMainLooper()).idle();
        row(1).findViewById(R.id.dh).performClick();
        // Select-all after one mod is already selected selects every mod rather than clearing the
        // selected one.
        fragment.getView().findViewById(R.id.da).performClick();
        assertTrue(mods.get(1).isSelected() && mods.get(2).isSelected());
    }
}
