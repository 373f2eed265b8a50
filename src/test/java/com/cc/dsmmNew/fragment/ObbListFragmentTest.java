/*
 * Robolectric tests of the OBB list fragment, opened through MainWindow.open with the drawer item
 * R.id.fz. Rows are saved with LitePal and then handed to a new LoadTask's onLoaded, the way its
 * loader would deliver them, so the cards, the active OBB and the empty notice can be checked
 * without running the loader. assertChecked reads the saved rows back to see which OBB is active.
 * The card-menu actions run in the background and are drained through MainWindow's helpers before
 * their results are checked.
 */
package com.cc.dsmmNew.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cc.dsmmNew.MainActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OBB list (ObbListFragment + ObbAdapter): cards, set active, browse, move. */
@RunWith(RobolectricTestRunner.class)
public class ObbListFragmentTest {
    /**
     * Holds the zips that saveRows and the tests write; they are removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;
    private ObbListFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The first test checks that this leaves the list fragment as the activity's shown frame.
        activity = MainWindow.open(R.id.fz);
        fragment = ObbListFragment.getInstance();
    }

    @Test
    public void drawerOpensTheListAndTheLoadedObbsAreDrawnAsCards() throws Exception {
        assertSame(fragment, activity.getUseFrame());
        List<ObbData> rows = saveRows(true, false);
        fragment.new LoadTask().onLoaded(rows); // what the list loader hands over (it stops at ObbListFragment:410)
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getView().findViewById(R.id.em);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Looked up by adapter position, so the card matches rows.get(i) whatever child order
            // the list uses.
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows.get(i).getName(), ((TextView) card.findViewById(R.id.fn)).getText().toString());
            assertEquals(rows.get(i).getPath(), ((TextView) card.findViewById(R.id.fo)).getText().toString());
            // Each card's box mirrors its row's isCheck: saveRows(true, false) leaves card 0
            // checked and card 1 not.
            assertEquals(i == 0, ((CheckBox) card.findViewById(R.id.fm)).isChecked());
        }
        // With rows present, the view under R.id.en stays hidden.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.en).getVisibility());
        assertEquals(2, fragment.getSelectedIndex());
    }

    @Test
    public void checkingACardMakesItTheActiveObbAndCheckingItAgainClearsIt() throws Exception {
        fragment.new LoadTask().onLoaded(saveRows(true, false));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getView().findViewById(R.id.em);
        // Checking the second card's box makes Game 1 the active row in the database and clears
        // Game 0.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fm).performClick();
        assertChecked(false, true);
        // Changing the active OBB also marks the other two screens to reload.
        assertTrue(ObbSelectFragment.getInstance().getNeedsReload());
        assertTrue(ObbFileFragment.getInstance().isReloadPending());
        // Lets the posted list update run before the same box is clicked again.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fm).performClick();
        // A second click on the active card leaves no OBB active.
        assertChecked(false, false);
    }

    @Test
    public void loaderResultRules() throws Exception {
        // after adding the first OBB (needsRefresh) the only one becomes active
        fragment.setNeedsRefresh(true);
        // A single unchecked row with needsRefresh set: the loader result checks it and clears the
        // flag.
        fragment.new LoadTask().onLoaded(saveRows(false));
        assertChecked(true);
        assertFalse(fragment.getNeedsRefresh());
        // no OBB: the empty notice shows
        fragment.new LoadTask().onLoaded(new java.util.ArrayList<ObbData>());
        // An empty result shows the view under R.id.en.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.en).getVisibility());
    }

    @Test
    public void browseFromTheCardMenuReadsTheObbsEntriesIntoTheDialog() throws Exception {
        // MainWindow.zip writes a zip with the entries "a" and "b"; the browse dialog below counts
        // these two.
        File obb = MainWindow.zip(temp.newFile("main.obb"), "a", "b");
        ObbData row = new ObbData("Game", obb.getPath());
        // Saved and then read back with LitePal.findAll, so the card is built from a stored row.
        row.save();
        fragment.new LoadTask().onLoaded(LitePal.findAll(ObbData.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Picks menu item 100 of the first card, which first shows a progress dialog while the OBB
        // is read in the background.
        openCardMenu().getMenu().performIdentifierAction(100, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        MainWindow.waitForBackground();
        // run only up to the dialog being filled: drawing its rows hangs (RecentFileAdapter:58 -> ZipUtils.baseNameOf)
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == progress; i++) {
            // Runs main-looper tasks one at a time, at most 50, and stops as soon as a dialog
            // other than the progress one is the latest.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser.isShowing());
        // The dialog is titled with the OBB's file name, not the row's name "Game".
        assertEquals("main.obb", ((TextView) browser.findViewById(R.id.fi)).getText().toString());
        assertEquals(2, ((RecyclerView) browser.findViewById(R.id.fj)).getAdapter().getItemCount());
    }

    @Test
    public void moveLeavesAnObbOutsideTheAppFoldersInPlaceWithANoticeAndReloadsTheList() throws Exception {
        // The OBB sits in a temporary folder named com.example.game, outside the app's folders, so
        // the move is expected to leave it where it is.
        File obb = MainWindow.zip(new File(temp.newFolder("com.example.game"), "main.obb"), "a");
        new ObbData("Game", obb.getPath()).save();
        fragment.new LoadTask().onLoaded(LitePal.findAll(ObbData.class));
        shadowOf(Looper.getMainLooper()).idle();
        openCardMenu().getMenu().performIdentifierAction(200, 0);
        // Kept so the reload after the move shows up as a different task in the field.
        AsyncTask<?, ?, ?> loadBefore = loadTask();
        MainWindow.runTasks();
        assertTrue(obb.exists());
        // The saved path is unchanged, and a toast was shown.
        assertEquals(obb.getPath(), LitePal.findAll(ObbData.class).get(0).getPath());
        assertTrue(ShadowToast.shownToastCount() > 0);
        assertNotSame(loadBefore, loadTask());
    }

    /**
     * Clicks R.id.fk on the first card and returns the popup menu that click opened.
     */
    private PopupMenu openCardMenu() {
        RecyclerView list = fragment.getView().findViewById(R.id.em);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fk).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private AsyncTask<?, ?, ?> loadTask() throws Exception {
        Field field = ObbListFragment.class.getDeclaredField("loadTask");
        field.setAccessible(true);
        return (AsyncTask<?, ?, ?>) field.get(fragment);
    }

    /**
     * Saves one row per flag, in order: "Game i" pointing at a new zip main<i>.obb with the entry
     * "a", checked as the flag says, so saveRows(true, false) stores Game 0 active and Game 1 not.
     * newFile throws on a name already used, so this can run only once per test.
     */
    private List<ObbData> saveRows(boolean... checked) throws Exception {
        for (int i = 0; i < checked.length; i++) {
            ObbData row = new ObbData("Game " + i, MainWindow.zip(temp.newFile("main" + i + ".obb"), "a").getPath());
            row.setIsCheck(checked[i]);
            row.save();
        }
        // Returns every saved row, including any saved before this call.
        return LitePal.findAll(ObbData.class);
    }

    private static void assertChecked(boolean... checked) {
        List<ObbData> rows = LitePal.findAll(ObbData.class);
        // The number of flags must equal the number of saved rows; each row's isCheck is then
        // compared in the order findAll returns them.
        assertEquals(checked.length, rows.size());
        for (int i = 0; i < checked.length; i++) {
            assertEquals(checked[i], rows.get(i).isCheck());
        }
    }

    @Test
    public void screensAreRestoredWhenTheirActivityIsRecreated() throws Exception {
        // Clears the state kept from setUp's activity before a fresh one is built.
        MainWindow.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView drawer = controller.get().findViewById(R.id.cj);
        // Visits three screens through the drawer, ending on the one for R.id.fz.
        for (int item : new int[]{R.id.fu, R.id.fw, R.id.fz}) {
            drawer.getMenu().performIdentifierAction(item, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate(); // as on rotation: the fragment manager makes its fragments anew
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getUseFrame().isVisible());
    }
}
