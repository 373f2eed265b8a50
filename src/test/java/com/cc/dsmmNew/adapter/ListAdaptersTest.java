/*
 * Robolectric tests of GridListAdapter and ItemListAdapter. Each test builds FileEntry rows, binds
 * them through the draw helper the way RecyclerView would, and then checks which layout each view
 * type inflates and which text it shows. One test checks how clicks on a grid row reach the
 * EntryCheckListener. The thumbnail tests write small images, either as files in a folder or as
 * entries in an OBB zip. Their header is a type byte, the width and height as ints, then three
 * zero bytes per pixel. Thumbnails load in the background, so the tests wait for them with
 * MainWindow.waitForBackground plus a main-looper idle. The last test reuses a row for a second
 * entry while the first entry's load is still pending, and checks that only the second entry's
 * image ends up shown.
 */
package com.cc.dsmmNew.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.dsmmNew.MainWindow;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.callback.EntryCheckListener;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.FileEntry.EntryKind;
import com.cc.dsmmNew.entity.FileEntry.EntryMode;
import com.cc.dsmmNew.entity.SafFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows made the way the loaders make them are drawn by the adapters as the fragments expect: headers as sections,
 * mod and backup rows as items (the very rows the fragments count and select, mode FILE), the loading row as such.
 * Grid item rows point at (empty) folders: a zip there would send the thumbnail loader into ZipUtils.readPrimaryEntry,
 * which never returns on the hidden separator.
 */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The view type comes from getItemViewType, so section, item and loading rows each get their
     * own layout. The FrameLayout stands in for the parent RecyclerView.
     */
    private static RecyclerView.ViewHolder draw(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()),
                adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void gridDrawsLoaderRowsAsSectionItemsAndLoadingAndHandsClicksOn() throws Exception {
        FileEntry header = new FileEntry("Mods", EntryMode.PARENT);                       // ModListLoader:200
        FileEntry mod = new FileEntry(new SafFile(tmp.newFolder("modA").getPath()), EntryKind.FOLDER); // ModListLoader:160
        FileEntry backup = new FileEntry(new SafFile(tmp.newFolder("backupB").getPath()), EntryKind.BACKUP_ARCHIVE);
        backup.setEntryMode(EntryMode.OBB);                                               // ObbModLoader:118
        FileEntry saved = new FileEntry(new SafFile(tmp.newFolder("savedC").getPath()), EntryKind.BACKUP_ARCHIVE);
        saved.setFileType(EntryMode.fromValue(EntryMode.OBB.getValue()));                 // ObbModLoader:93
        FileEntry loading = new FileEntry("", EntryMode.LOADING);
        GridListAdapter adapter = new GridListAdapter(context);
        // The rows are wrapped in an ArrayList so the adapter gets a resizable list, since
        // Arrays.asList is fixed size.
        adapter.setItems(new ArrayList<>(Arrays.asList(header, mod, backup, saved, loading)));
        // Records listener calls in order, so the test can check both which callback each gesture
        // reaches and the sequence.
        final List<String> calls = new ArrayList<>();
        adapter.setListener(new EntryCheckListener() {
            public void onItemAction(FileEntry item) { calls.add("action " + item.getTitle()); }
            public void onItemSelected(FileEntry item) { calls.add("selected " + item.getTitle()); }
            public void onItemChecked(FileEntry item, CheckBox cb) { calls.add("checked " + item.getTitle()); }
        });

        // The header row shows its title in the section-title view.
        assertEquals("Mods", text(draw(adapter, 0), R.id.dp));
        String[] titles = {"modA", "backupB", "savedC"};
        for (int position = 1; position <= 3; position++) {
            RecyclerView.ViewHolder holder = draw(adapter, position);
            // Item rows take their title from the folder name.
            assertEquals(titles[position - 1], text(holder, R.id.dl));
            assertEquals(EntryMode.FILE, adapter.getItems().get(position).getMode());
        }
        // The loading row inflates a layout that contains this view.
        assertNotNull(draw(adapter, 4).itemView.findViewById(R.id.dq));

        View row = draw(adapter, 1).itemView;
        // Click on dh reaches onItemChecked, click on dj reaches onItemAction, and long click on
        // dh reaches onItemSelected.
        row.findViewById(R.id.dh).performClick();
        row.findViewById(R.id.dj).performClick();
        row.findViewById(R.id.dh).performLongClick();
        assertEquals(Arrays.asList("checked modA", "action modA", "selected modA"), calls);
    }

    @Test
    public void itemListDrawsObbScanRowsWithTheirLabelAndTheThumbnailDecodedFromTheObb() throws Exception {
        File obb = tmp.newFile("main.obb");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(obb))) {
            out.putNextEntry(new ZipEntry("modA/preview"));
            DataOutputStream image = new DataOutputStream(out);
            image.writeByte(3);      // TYPE_B, RGB
            image.writeInt(3);
            image.writeInt(2);
            // A 3 × 2 image at three bytes per pixel needs 18 bytes of pixel data after the
            // header.
            image.write(new byte[3 * 2 * 3]);
            image.flush();
            out.closeEntry();
        }
        FileEntry header = new FileEntry("", EntryMode.HEADER);                            // ObbScanTask:152
        FileEntry mod = new FileEntry("", EntryMode.FILE);                                 // ObbScanTask:128-144
        mod.setFileName("modA");
        mod.setModInZipName("modA");
        mod.setLabel("Label A");
        // The thumbnail is read from this zip entry inside the file given by setObbPath.
        mod.setDirName("modA/preview");
        mod.setObbPath(obb.getPath());
        ItemListAdapter adapter = new ItemListAdapter(context);
        adapter.setItems(new ArrayList<>(Arrays.asList(header, mod)));

        assertNotNull(draw(adapter, 0).itemView.findViewById(R.id.dp));
        RecyclerView.ViewHolder holder = draw(adapter, 1);
        assertEquals("modA", text(holder, R.id.dl));
        assertEquals("Label A", text(holder, R.id.dm));
        ImageView thumbnail = (ImageView) holder.itemView.findViewById(R.id.di);
        // The bitmap is decoded off the main thread and handed back through the looper. This waits
        // up to 500 × 10 ms until an image of the written width appears.
        for (int i = 0; i < 500 && !(thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 3); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The decoded size must match the header: 3 wide, 2 high.
        assertEquals(3, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        assertEquals(2, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aLateThumbnailIsNotShownOnARowReusedForAnotherEntry() throws Exception {
        FileEntry[] mods = new FileEntry[2];
        FileEntry[] obbMods = new FileEntry[2];
        for (int i = 0; i < 2; i++) {
            File folder = tmp.newFolder("mod" + i); // a mod folder's first file is its thumbnail
            try (OutputStream out = new FileOutputStream(new File(folder, "preview"))) {
                // Widths 3 and 5 (3 + 2·i) let the check below tell the two entries' thumbnails
                // apart.
                writeImage(out, 3 + 2 * i);
            }
            mods[i] = new FileEntry(new SafFile(folder.getPath()), EntryKind.FOLDER);
            File obb = tmp.newFile("main" + i + ".obb");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(obb))) {
                out.putNextEntry(new ZipEntry("mod" + i + "/preview"));
                writeImage(out, 3 + 2 * i);
            }
            obbMods[i] = new FileEntry("", EntryMode.FILE);
            obbMods[i].setDirName("mod" + i + "/preview");
            obbMods[i].setObbPath(obb.getPath());
        }
        GridListAdapter grid = new GridListAdapter(context);
        grid.setItems(new ArrayList<>(Arrays.asList(mods)));
        ItemListAdapter items = new ItemListAdapter(context);
        items.setItems(new ArrayList<>(Arrays.asList(obbMods)));
        // Runs the same reuse scenario against the grid, which uses folder thumbnails, and the
        // item list, which uses OBB thumbnails.
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : Arrays.asList(grid, items)) {
            // Drains any loads left from the previous adapter, so they cannot settle during this
            // round.
            finishLoads();
            draw(adapter, 1);
            finishLoads(); // the second entry's thumbnail is now cached
            RecyclerView.ViewHolder row = draw(adapter, 0); // the first entry's thumbnail starts loading
            adapter.bindViewHolder(row, 1); // fast scrolling reuses the row for the second entry
            finishLoads();
            ImageView thumbnail = (ImageView) row.itemView.findViewById(R.id.di);
            // Width 5 belongs to the second entry, so the first entry's late width-3 result must
            // not have replaced it.
            assertEquals(5, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        }
    }

    private static void writeImage(OutputStream out, int width) throws Exception {
        DataOutputStream image = new DataOutputStream(out);
        image.writeByte(3); // TYPE_B, RGB
        image.writeInt(width);
        image.writeInt(2);
        // Writes width × 2 rows × 3 bytes of zero pixel data, matching the header just written.
        image.write(new byte[width * 2 * 3]);
        image.flush();
    }

    /**
     * The background wait finishes the decoding, and the idle delivers the decoded bitmaps to
     * their rows.
     */
    private static void finishLoads() throws Exception {
        MainWindow.waitForBackground();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
