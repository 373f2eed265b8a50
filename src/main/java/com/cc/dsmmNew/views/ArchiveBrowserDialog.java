/*
 * Shows the entries of a zip archive as a browsable folder tree inside a dialog. A constructor
 * opens the archive either as a ZipFile from a path or as documentArchive from a DocumentFile.
 * startLoading then runs LoadEntriesTask, which reads the flat entry list on a background thread
 * and, when it gets a count, calls show to build the dialog and list the root. loadDirectory
 * narrows allEntries to the direct children of one directory prefix in visibleEntries, the list
 * the adapter is built on. onItemClick moves between levels, and the scroll listener records the
 * position restored when going back up.
 */
package com.cc.dsmmNew.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.adapter.RecentFileAdapter;
import com.cc.dsmmNew.archive.PathUtils;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.base.EllipsizingTextView;
import com.cc.dsmmNew.extract.FileComparator2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.a.a.a.y;

public class ArchiveBrowserDialog implements RecentFileAdapter.ItemActionListener {
    /**
     * Archive path; only its last name part is used, as the head of the path bar text.
     */
    private String path;
    private String currentDir;
    private Activity activity;
    private AlertDialog dialog;
    private RecyclerView recyclerView;
    private EllipsizingTextView pathView;
    private RelativeLayout dialogView;
    private RecentFileAdapter adapter;
    private ZipFile archiveFile;
    private y documentArchive;
    /**
     * allEntries is the flat list read once from the archive; visibleEntries is the current level,
     * created in loadEntries and handed to the adapter in show.
     */
    private List<ZipEntry> allEntries, visibleEntries;
    private LoadEntriesTask loadTask;
    /**
     * Offset in pixels and adapter position of the first visible row, updated on every
     * scroll-state change; both start at 0.
     */
    private int scrollTop, scrollPosition;

    /**
     * If the ZipFile cannot be opened, a toast is shown and archiveFile stays null.
     */
    public ArchiveBrowserDialog(Activity activity, String path) {
        try {
            this.activity = activity;
            this.path = path;
            this.archiveFile = new ZipFile(path);
        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(activity, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
        }
    }

    public ArchiveBrowserDialog(Activity activity, DocumentFile documentFile, String path) {
        try {
            this.activity = activity;
            this.path = path;
            this.documentArchive = new y(activity, documentFile);
        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(activity, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A new task is built on each call because an AsyncTask instance can execute only once; the
     * task calls show itself once loading succeeds.
     */
    public void startLoading() {
        loadTask = new LoadEntriesTask();
        loadTask.execute();
    }

    public void setCurrentDir(String currentDir) {
        this.currentDir = currentDir;
    }

    public String getCurrentDir() {
        return currentDir;
    }

    public EllipsizingTextView getPathView() {
        return pathView;
    }

    /**
     * Needs visibleEntries to exist already, since the adapter is built on that list; loadEntries
     * creates it before onLoaded calls this method.
     */
    public void show() {
        dialogView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.bd, null);
        pathView = dialogView.findViewById(R.id.fi);
        pathView.setEllipsizeNoun(TextUtils.TruncateAt.START);
        pathView.setMaxLines(1);
        recyclerView = dialogView.findViewById(R.id.fj);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new ScrollListener());
        adapter = new RecentFileAdapter(visibleEntries);
        adapter.setOnItemActionListener(this);
        recyclerView.setAdapter(adapter);
        dialog = new AlertDialog.Builder(activity).create();
        // The dialog cannot be dismissed by back or an outside tap, so its single button, which
        // also releases the archive, is the way out.
        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.setButton(StringDecoder.decode(StringDecoder.decode("")), new CloseClickListener());
        dialog.show();
        // Each showing starts at the archive root, the empty prefix.
        setCurrentDir("");
        loadDirectory(getCurrentDir());
    }

    /**
     * The path view's tag holds the prefix last passed to loadDirectory, so it names the level
     * currently listed.
     */
    @Override
    public void onItemClick(ZipEntry entry) {
        String dir = getPathView().getTag().toString();
        // An entry whose name matches this decoded marker goes up one level instead of being
        // opened.
        if (entry.getName().equals(StringDecoder.decode(StringDecoder.decode("")))) {
            // With exactly one decoded separator in the current prefix, the parent is the root, so
            // the empty prefix is loaded; deeper prefixes get their parent from
            // ZipUtils.directoryOf.
            if (PathUtils.countOccurrences(dir, StringDecoder.decode(StringDecoder.decode(""))) == 1) {
                loadDirectory("");
                // Going up restores the row position saved while scrolling.
                restoreScrollPosition();
            } else {
                loadDirectory(ZipUtils.directoryOf(dir));
                restoreScrollPosition();
            }
        } else if (entry.isDirectory()) {
            // A directory entry's full name is itself the prefix of its children; the list starts
            // again at the top.
            loadDirectory(entry.getName());
            resetScrollPosition();
        } else {
            String fileName = entry.getName().toLowerCase();
            if (fileName.endsWith(StringDecoder.decode(StringDecoder.decode(""))) || fileName.endsWith(StringDecoder.decode(StringDecoder.decode(""))) || fileName.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            } else if (fileName.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            }
        }
    }

    /**
     * Rebuilds visibleEntries in place: each entry in allEntries under dir is reduced to the
     * immediate child it belongs to, each child is listed once, the list is sorted and a way-up
     * entry is prepended below the root.
     */
    private void loadDirectory(String dir) {
        try {
            visibleEntries.clear();
            getPathView().setTag(dir);
            StringBuffer sbf = new StringBuffer();
            File file = new File(path);
            sbf.append(file.getName()).append(StringDecoder.decode(StringDecoder.decode(""))).append(dir);
            getPathView().setText(sbf.toString());
            Set<String> checkedEntries = new HashSet<String>();
            for (ZipEntry entry : allEntries) {
                // The entry for the folder itself is not listed among its own children.
                if (entry.getName().equals(dir)) {
                    continue;
                }
                boolean alreadyChecked = false;
                if (checkedEntries.size() >= 1) {
                    for (String checkedEntryName : checkedEntries) {
                        // Once a name ending in "/" such as "a/b/" has been collected, later
                        // entries like "a/b/c.txt" or "a/b/d/" fall inside it and are skipped, so
                        // a subfolder shows only once however many entries it holds.
                        if (checkedEntryName.endsWith("/") && entry.getName().startsWith(checkedEntryName)) {
                            alreadyChecked = true;
                            break;
                        }
                    }
                }
                if (alreadyChecked) {
                    continue;
                }

                if (entry.getName().startsWith(dir)) {
                    String entryName = entry.getName();
                    // Because the name starts with dir, indexOf returns 0 and this keeps the part
                    // after the prefix; for a 4-character dir the remainder starts at index 4, and
                    // for the empty root prefix the whole name is kept.
                    entryName = entryName.substring(entryName.indexOf(dir) + dir.length());
                    String newEntryName = entryName;
                    // When the remainder still contains the decoded separator, it is cut just
                    // after the first one and given the prefix again, giving the immediate child
                    // folder's full name.
                    if (newEntryName.indexOf(StringDecoder.decode(StringDecoder.decode(""))) != -1) {
                        newEntryName = dir + newEntryName.substring(0, newEntryName.indexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1);
                    }
                    // Names without the decoded ending get the dir prefix put back, so every
                    // collected name is a full path inside the archive.
                    if (!newEntryName.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                        newEntryName = dir + newEntryName;
                    }
                    checkedEntries.add(newEntryName);
                    // The archive's own entry is used when one exists under that name; otherwise a
                    // new ZipEntry is built with the child's time, so a folder the archive holds
                    // no entry for still appears.
                    if (archiveFile != null) {
                        if (archiveFile.getEntry(newEntryName) != null) {
                            visibleEntries.add(archiveFile.getEntry(newEntryName));
                        } else {
                            ZipEntry zipFakeEntry = new ZipEntry(newEntryName);
                            zipFakeEntry.setTime(entry.getTime());
                            visibleEntries.add(zipFakeEntry);
                        }
                    } else if (documentArchive != null) {
                        if (documentArchive.a(newEntryName) != null) {
                            visibleEntries.add(documentArchive.a(newEntryName));
                        } else {
                            ZipEntry zipFakeEntry = new ZipEntry(newEntryName);
                            zipFakeEntry.setTime(entry.getTime());
                            visibleEntries.add(zipFakeEntry);
                        }
                    }
                }
            }
            // Sorting runs before the way-up entry is inserted, so that entry stays at index 0.
            FileComparator2.sortFiles(visibleEntries);
            // The root, the empty prefix, has no level above it and gets no way-up entry.
            if (!dir.equals("")) {
                visibleEntries.add(0, new ZipEntry(StringDecoder.decode(StringDecoder.decode(""))));
            }
            adapter.setItems(visibleEntries);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Toast.makeText(activity, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the archive's entry enumeration into a list; if reading fails partway, the entries
     * read so far are returned.
     */
    private List<ZipEntry> readEntries(ZipFile archiveFile) {
        List<ZipEntry> entries = null;
        try {
            entries = new ArrayList<ZipEntry>();
            Enumeration<? extends ZipEntry> ent = archiveFile.getEntries();
            while (ent.hasMoreElements()) {
                ZipEntry entry = ent.nextElement();
                entries.add(entry);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return entries;
    }

    /**
     * Same copy as the ZipFile overload, reading the enumeration from documentArchive.
     */
    private List<ZipEntry> readEntries(y documentArchive) {
        List<ZipEntry> entries = null;
        try {
            entries = new ArrayList<ZipEntry>();
            Enumeration<? extends ZipEntry> ent = documentArchive.a();
            while (ent.hasMoreElements()) {
                ZipEntry entry = ent.nextElement();
                entries.add(entry);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return entries;
    }

    /**
     * With no attached child rows, the previously saved values are kept.
     */
    private void saveScrollPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View topView = layoutManager.getChildAt(0);
        if (topView != null) {
            scrollTop = topView.getTop();
            scrollPosition = layoutManager.getPosition(topView);
        }
    }

    private void restoreScrollPosition() {
        // The guard skips restoring when the saved position is negative.
        if (recyclerView.getLayoutManager() != null && scrollPosition >= 0) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, scrollTop);
        }
    }

    /**
     * Scrolls to the first row; it uses the same guard as the restore.
     */
    private void resetScrollPosition() {
        if (recyclerView.getLayoutManager() != null && scrollPosition >= 0) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
    }

    @Override
    public void onItemLongClick(ZipEntry entry) {
    }

    /**
     * Only one position is kept, so going back up several levels restores the position recorded
     * last.
     */
    class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (recyclerView.getLayoutManager() != null) {
                saveScrollPosition();
            }
        }
    }

    class CloseClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // closeQuietly tolerates a null archiveFile, which is the case when the archive
                // came from a DocumentFile; the dialog dismisses itself after the button click.
                ZipFile.closeQuietly(archiveFile);
                if (documentArchive != null) {
                    documentArchive.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The String result carries the entry count as text; null means reading failed, and the dialog
     * is then not shown.
     */
    public class LoadEntriesTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            // The progress dialog does not dim the screen and cannot be cancelled, so it stays
            // until onLoaded dismisses it.
            progressDialog.getWindow().setDimAmount(0.0f);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
            progressDialog.show();
        }

        /**
         * Runs on the background thread; it replaces visibleEntries with a fresh list and fills
         * allEntries from whichever archive source was opened.
         */
        protected String loadEntries(String... params) {
            String allCount = null;
            try {
                visibleEntries = new ArrayList<ZipEntry>();
                if (archiveFile != null) {
                    allEntries = readEntries(archiveFile);
                } else {
                    allEntries = readEntries(documentArchive);
                }
                allCount = String.valueOf(allEntries.size());
            } catch (Exception ex) {
                Toast.makeText(activity, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
            }
            return allCount;
        }

        protected void onProgress(Integer... values) {
        }

        /**
         * Runs on the UI thread after loading; the finally block dismisses the progress dialog
         * whether or not show succeeds.
         */
        protected void onLoaded(String total) {
            try {
                if (total != null) {
                    try {
                        show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return loadEntries(params);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(String result) {
            onLoaded(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }
    }
}
