/*
 * Robolectric tests that drive the mods fragment inside a built MainActivity. They feed rows
 * straight into its onListLoaded listener, click rows, check boxes and buttons, and then read
 * views, the rows' checked flags and the latest dialogs. setUp clears MainWindow's state, builds
 * the activity, takes the fragment from ObbFileFragment.getInstance() and writes two mod folders
 * under a temporary folder, so every test starts from a header row plus Dragon and Knight. Work
 * the fragment starts runs on AsyncTask.SERIAL_EXECUTOR threads while its results wait on the main
 * looper, so tests alternate clicks with idle(), poll the disk with waitFor and drain the executor
 * with waitForTasks. The install test queues a latch on that same executor first, holding the copy
 * back long enough to see its progress dialog.
 */
package com.cc.dsmmNew.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.cc.dsmmNew.extract.FileCopier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mods list, installing and removing mods, through ObbFileFragment as MainActivity shows it.
 * ModListLoader stops at its hidden Class.forName (ModListLoader:87), so rows are handed to the
 * fragment through its own listener, as the loader would hand them.
 */
@RunWith(RobolectricTestRunner.class)
public class ObbFileFragmentTest {

    /**
     * JUnit makes a new temporary folder before each test and deletes it afterwards, so the mod
     * folders and zips written by modRows and emptyZip never outlive one test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private ObbFileFragment fragment;
    /**
     * Index 0 is the header, 1 is Dragon and 2 is Knight; the tests use the same numbers as
     * RecyclerView child indexes.
     */
    private List<FileEntry> rows;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the fragment taken below belongs to this test's
        // activity rather than to one kept from an earlier test.
        MainWindow.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the main looper run what setup posted before the fragment is fetched and its views
        // are searched.
        idle();
        fragment = ObbFileFragment.getInstance();
        rows = modRows("Dragon", "Knight");
    }

    @Test
    public void loadedModsAreDrawnAndPullToRefreshReloads() throws Exception {
        // Hands the rows over on the test thread, as the list loader would; idle() then lets the
        // list lay out before its children are counted.
        fragment.onListLoaded(rows);
        idle();
        RecyclerView list = view(R.id.dd);
        // Three children: the header row at 0, then one row per mod.
        assertEquals(3, list.getChildCount());
        assertEquals("Dragon", ((TextView) list.getChildAt(1).findViewById(R.id.dl)).getText().toString());
        assertEquals("Knight", ((TextView) list.getChildAt(2).findViewById(R.id.dm)).getText().toString());
        // With mod rows present the view under R.id.dg stays hidden; the header-only test below
        // shows it again.
        assertEquals(View.GONE, view(R.id.dg).getVisibility());

        // a pull ends in the layout calling its refresh listener (its spinner animation does not run here)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Kept so the asserts can tell that the refresh opened a new dialog rather than finding an
        // older one still showing.
        Dialog before = ShadowDialog.getLatestDialog();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.dc))).onRefresh();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The refresh queued a reload on the serial executor; draining it here keeps that task and
        // its result from running on into the next test.
        waitForTasks();
    }

    @Test
    public void listWithOnlyItsHeaderShowsEmptyText() {
        // Only the header row, copied into a new list because subList is a view backed by rows.
        fragment.onListLoaded(new ArrayList<>(rows.subList(0, 1)));
        idle();
        // A list holding just the header counts as empty, so the view under R.id.dg is shown.
        assertEquals(View.VISIBLE, view(R.id.dg).getVisibility());
    }

    @Test
    public void checkingARowSelectsItAndShowsTheButtons() {
        fragment.onListLoaded(rows);
        idle();
        checkBoxOfRow(1).performClick();
        idle();
        assertTrue(rows.get(1).isChecked());
        // selected count, then all mods (the header row is not counted); the words around them are hidden
        assertEquals("12", ((TextView) view(R.id.db)).getText().toString());
        // Once one row is checked, both R.id.de and R.id.df are visible; the install and remove
        // tests click them.
        assertEquals(View.VISIBLE, view(R.id.de).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.df).getVisibility());

        checkBoxOfRow(1).performClick();
        idle();
        assertFalse(rows.get(1).isChecked());
        // Unchecking the only checked row hides R.id.df again.
        assertEquals(View.GONE, view(R.id.df).getVisibility());
    }

    @Test
    public void rowClickWhileSelectingTogglesTheRow() {
        fragment.onListLoaded(rows);
        idle();
        checkBoxOfRow(1).performClick();
        // No idle between the two clicks: row 1 is already checked, so the plain click on Knight's
        // row is taken as a toggle of its check box.
        rowOf(2).performClick();
        idle();
        assertTrue(rows.get(2).isChecked());
        assertTrue(((CheckBox) rowOf(2).findViewById(R.id.dj)).isChecked());
        // Two mods checked out of two, written as "2" then "2".
        assertEquals("22", ((TextView) view(R.id.db)).getText().toString());
    }

    @Test
    public void selectAllSelectsEveryModRowAndClearsThemAgain() {
        fragment.onListLoaded(rows);
        idle();
        CheckBox selectAll = view(R.id.da);
        selectAll.performClick();
        idle();
        // The header at index 0 is never checked by select-all.
        assertFalse(rows.get(0).isChecked());
        assertTrue(rows.get(1).isChecked() && rows.get(2).isChecked());
        assertTrue(checkBoxOfRow(1).isChecked() && checkBoxOfRow(2).isChecked());

        // A second click on the same box clears every mod row.
        selectAll.performClick();
        idle();
        assertFalse(rows.get(1).isChecked() || rows.get(2).isChecked());
        // With nothing checked, R.id.de is hidden again.
        assertEquals(View.GONE, view(R.id.de).getVisibility());
    }

    @Test
    public void installCopiesTheSelectedModsForPacking() throws Exception {
        // An empty zip named main.obb in its own folder, so its path can be handed over as the
        // active OBB.
        File obb = emptyZip(new File(temp.newFolder("game"), "main.obb"));
        fragment.onListLoaded(rows);
        idle();
        // Only Dragon is checked, so only its folder should be copied.
        checkBoxOfRow(1).performClick();
        view(R.id.de).performClick();
        idle();
        // ObbLoadTask stops at its hidden Class.forName (ObbLoadTask:77); the active OBB it would hand over:
        fragment.onObbSelected(new ObbData("main.obb", obb.getPath()));
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the OBB file handed over above.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("main.obb"));

        CountDownLatch gate = new CountDownLatch(1); // holds the app's tasks back until the progress is seen
        // The serial executor runs one task at a time in order, so this blocking task, queued
        // first, keeps every app task queued after it waiting until gate is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> awaitQuietly(gate));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // its label is hidden, so the button is too
        idle();
        // Taken while the copy is still held back, so the latest dialog is the progress one and
        // must be showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        gate.countDown();
        // Copies land under AppConfig.logDir keeping the mod's name and inner path:
        // mods/Dragon/textures/a.txt becomes logDir/Dragon/textures/a.txt, with the text "Dragon".
        File copied = new File(AppConfig.logDir, "Dragon/textures/a.txt");
        // waitFor never idles the main looper, so the copied file is checked before the task's
        // result runs there; after waitForTasks below, logDir is gone.
        waitFor(() -> copied.isFile() && "Dragon".equals(read(copied)));
        // Knight was not checked, so no folder is made for it.
        assertFalse(new File(AppConfig.logDir, "Knight").exists());

        waitForTasks();
        assertFalse(progress.isShowing());
        // Once the task's result has run on the main looper, the progress dialog is hidden and the
        // whole logDir folder is gone.
        assertFalse(new File(AppConfig.logDir).exists());
    }

    @Test
    public void removeAsksWithTheNamesOfTheSelectedMods() {
        fragment.onListLoaded(rows);
        idle();
        // Checks Knight, at index 2, alone.
        checkBoxOfRow(2).performClick();
        view(R.id.df).performClick();
        idle();
        // The dialog lists each checked mod's name followed by a line break, so one mod gives
        // "Knight\n".
        assertEquals("Knight\n", dialogText(R.id.d4));
    }

    @Test
    public void removeFromBackupsAsksWithTheNamesOfTheSelectedBackups() throws Exception {
        NavigationView drawer = activity.findViewById(R.id.cj);
        // Picks the drawer item R.id.fw before ObbFileFragment2's instance is taken and its view
        // is used.
        drawer.getMenu().performIdentifierAction(R.id.fw, 0);
        idle();
        ObbFileFragment2 backups = ObbFileFragment2.getInstance();
        List<FileEntry> backupRows = new ArrayList<>();
        // A HEADER-mode header, unlike the PARENT-mode header of the mod rows, then one
        // BACKUP_ARCHIVE entry per empty zip, each switched to OBB mode.
        backupRows.add(new FileEntry("header", FileEntry.EntryMode.HEADER));
        for (String name : new String[]{"one.zip", "two.zip"}) {
            FileEntry entry = new FileEntry(new SafFile(emptyZip(temp.newFile(name)).getPath()), FileEntry.EntryKind.BACKUP_ARCHIVE);
            entry.setEntryMode(FileEntry.EntryMode.OBB);
            backupRows.add(entry);
        }
        // ObbModLoader stops at its hidden Class.forName (ObbModLoader:76); the rows it would hand over:
        backups.onListLoaded(backupRows);
        idle();
        RecyclerView list = backups.getView().findViewById(R.id.dd);
        // Checks one.zip, at index 1, and leaves two.zip out.
        list.getChildAt(1).findViewById(R.id.dj).performClick();
        backups.getView().findViewById(R.id.df).performClick();
        idle();
        assertEquals("one.zip\n", dialogText(R.id.d4));
    }

    @Test
    public void copyingWithoutAListenerCopiesEveryMod() throws Exception {
        new File(AppConfig.logDir).mkdirs();
        // With no listener, copyAll copies every entry it is given: subList(1, 3) holds indexes 1
        // and 2, Dragon and Knight, and leaves the header out.
        new FileCopier(activity).copyAll(temp.getRoot().getPath(), rows.subList(1, 3));
        assertEquals("Dragon", read(new File(AppConfig.logDir, "Dragon/textures/a.txt")));
        assertEquals("Knight", read(new File(AppConfig.logDir, "Knight/textures/a.txt")));
    }

    /**
     * Builds a PARENT-mode header, then for each name a folder mods/<name>/textures/a.txt whose
     * text is the name itself, so each copy can be told apart by its content.
     */
    private List<FileEntry> modRows(String... names) throws Exception {
        List<FileEntry> list = new ArrayList<>();
        list.add(new FileEntry("header", FileEntry.EntryMode.PARENT));
        // TemporaryFolder.newFolder throws if "mods" already exists, so this helper can run only
        // once per test, and setUp already runs it.
        File mods = temp.newFolder("mods");
        for (String name : names) {
            File file = new File(mods, name + "/textures/a.txt");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
            // The entry points at the mod's folder, not its file; the mod name set next equals the
            // folder's own name.
            FileEntry entry = new FileEntry(new SafFile(new File(mods, name).getPath()), FileEntry.EntryKind.FOLDER);
            entry.setModName(name);
            list.add(entry);
        }
        return list;
    }

    private static File emptyZip(File file) throws Exception {
        // Closing a ZipOutputStream with no entries writes only a zip's end record, a valid empty
        // archive of 22 bytes; close also closes the FileOutputStream.
        new ZipOutputStream(new FileOutputStream(file)).close();
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * T is taken from the assignment target, so callers need no cast, and a view of another type
     * fails with ClassCastException at the call. Only the fragment's own view is searched, so
     * dialogs are read through dialogText instead.
     */
    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    private View rowOf(int position) {
        // getChildAt counts laid-out children; they match row indexes here only because the list
        // is unscrolled and all its rows are laid out.
        return ((RecyclerView) view(R.id.dd)).getChildAt(position);
    }

    private CheckBox checkBoxOfRow(int position) {
        return rowOf(position).findViewById(R.id.dj);
    }

    private static String dialogText(int id) {
        // Reads the latest AlertDialog, so it must be called after the dialog in question opened
        // and before any other one does.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the main looper's tasks that fall due within the next 100 ms of looper time, posted
        // delays included; it does not wait for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Unlike BooleanSupplier, done may throw, so checks that call read can be passed to waitFor
     * directly.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /** Waits for a background task without letting its results reach the window. */
    private static void waitFor(Check check) throws Exception {
        // Wall-clock time: the check is polled every 20 ms for up to 20000 ms, about 1000 polls,
        // and then the assert fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the app's tasks queued so far have run, then lets their results reach the window. */
    private static void waitForTasks() throws Exception {
        // A no-op task queued behind the app's tasks; the serial executor runs tasks one by one in
        // order, so it ends only once every earlier task has ended.
        FutureTask<Void> fence = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(fence);
        // Throws TimeoutException if the earlier tasks take more than 20 s; tasks queued later, by
        // the results idle() then runs, are not waited for.
        fence.get(20, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Runs on the executor's thread; the 20 s limit lets the queue go on even if a test never
     * counts the latch down, and an interrupt is flagged again rather than swallowed.
     */
    private static void awaitQuietly(CountDownLatch gate) {
        try {
            gate.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void refreshOrScanWhileTheLastOneStillRunsStartsANewOne() throws Exception {
        // The same check for both tasks: loadTask is started by onRefresh and scanTask by
        // scanMods(false).
        for (String field : new String[]{"loadTask", "scanTask"}) {
            Runnable start = field.equals("loadTask") ? fragment::onRefresh : () -> fragment.scanMods(false);
            start.run();
            AsyncTask<?, ?, ?> running = ReflectionHelpers.getField(fragment, field);
            start.run(); // the first has not ended: it stays RUNNING until the main looper runs its end
            AsyncTask<?, ?, ?> now = ReflectionHelpers.getField(fragment, field);
            // A second start while the first task is still RUNNING must put a new task in the
            // field instead of keeping the old one.
            assertNotSame(running, now);
        }
        // Drains both pairs of tasks so none runs on after the test.
        waitForTasks();
    }

    @Test
    public void selectAllAfterARowIsSelectedSelectsEveryRow() {
        fragment.onListLoaded(rows);
        idle();
        checkBoxOfRow(1).performClick();
        // Select-all after one row is already checked selects every mod rather than clearing the
        // one that is checked.
        view(R.id.da).performClick();
        idle();
        assertTrue(rows.get(1).isChecked() && rows.get(2).isChecked());
    }

    @Test
    public void mainWindowIsRestoredAfterItsProcessWasKilled() throws Exception {
        MainWindow.reset();
        Bundle saved = new Bundle();
        // Saves the state into saved, as the system does before it kills a process in the
        // background, then takes the activity down.
        Robolectric.buildActivity(MainActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
        MainWindow.reset(); // a new process holds none of the fragments yet
        // setup(saved) hands the bundle to the activity's create and restore calls, as after a
        // restart.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        idle();
        // The frame shown after the restore must be the fragment that getInstance returns.
        assertSame(ObbFileFragment.getInstance(), restored.getUseFrame());
        assertTrue(restored.getUseFrame().isVisible());
    }
}
