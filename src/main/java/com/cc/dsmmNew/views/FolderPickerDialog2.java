/*
 * Lets the user pick folders or files in a dialog, listing either through java.io.File or, for
 * paths DocumentFileHelper reports as SAF paths, through a DocumentsContract children query.
 * Callers set the flags and the start path before show, which checks the start path, builds the
 * dialog and lists the first folder. loadDirectory rebuilds the adapter's list for one path and
 * stores that path in the path view's tag, which the click handlers read back. In the code here, a
 * SafFile's deletable flag marks the way-up entry and its read-only flag marks an entry as
 * selected. Confirming checks the selection count against maxSelection before passing the
 * selection to the SelectionListener.
 */
package com.cc.dsmmNew.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.adapter.FileListAdapter;
import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.PathUtils;
import com.cc.dsmmNew.base.EllipsizingTextView;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.extract.FileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderPickerDialog2 implements FileListAdapter.ItemClickListener {
    private Activity activity;
    private AlertDialog dialog;
    private FileListAdapter adapter;
    private SelectionListener selectionListener;
    private RecyclerView recyclerView;
    private EllipsizingTextView pathView;
    private RelativeLayout dialogView;
    /**
     * With the default empty path, show falls back to AppConfig.parentDataDir, because
     * File("").exists() is false.
     */
    private String path = "";
    /**
     * maxSelection starts at Integer.MAX_VALUE, so the count is unlimited unless a caller lowers
     * it.
     */
    private int scrollTop, scrollPosition, maxSelection;
    /**
     * All four flags start false: hidden entries are left out, both files and folders are listed,
     * files cannot be selected and the way-up entry depends on the parent being reachable.
     */
    private boolean directoriesOnly, showParentEntry, multiSelect, showHidden;

    public FolderPickerDialog2(Activity activity) {
        this.activity = activity;
        maxSelection = Integer.MAX_VALUE;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    public int getMaxSelection() {
        return maxSelection;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowParentEntry(boolean showParentEntry) {
        this.showParentEntry = showParentEntry;
    }

    public void setDirectoriesOnly(boolean directoriesOnly) {
        this.directoriesOnly = directoriesOnly;
    }

    public boolean isDirectoriesOnly() {
        return directoriesOnly;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Resolves the start path before listing: a missing path, or an unreadable one that is neither
     * an SAF path nor found by DocumentFileHelper, falls back to AppConfig.parentDataDir; a
     * readable file is replaced by its parent folder.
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
        adapter = new FileListAdapter(activity);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        File file = new File(path);
        if (!file.exists()) {
            setPath(AppConfig.parentDataDir);
        } else if (!file.canRead()) {
            if (DocumentFileHelper.isSafPath(file)) {
                if (DocumentFileHelper.findDocumentFile(activity, path) == null) {
                    setPath(AppConfig.parentDataDir);
                }
            } else {
                setPath(AppConfig.parentDataDir);
            }
        } else {
            if (file.isFile()) {
                setPath(file.getParentFile().getPath());
            } else {
                setPath(file.getPath());
            }
        }
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.setButton(StringDecoder.decode(StringDecoder.decode("")), new NeutralClickListener());
        dialog.setButton2(StringDecoder.decode(StringDecoder.decode("")), new ClearClickListener());
        dialog.show();
        // Replacing the positive button's listener after show keeps the dialog open on a click, so
        // an oversized selection only shows a toast; getButton returns the button only once the
        // dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener());
        pathView.setText(getPath());
        loadDirectory(getPath());
    }

    /**
     * synchronized so that two calls cannot interleave while building and handing over the list.
     */
    public synchronized void loadDirectory(String path) {
        try {
            List<SafFile> list = new ArrayList<SafFile>();
            pathView.setText(path);
            pathView.setTag(path);
            // The way-up entry is left out for the decoded top-level path and is otherwise added
            // when the parent is reachable or showParentEntry forces it.
            if (!path.equals(StringDecoder.decode(StringDecoder.decode(""))) && (hasAccessibleParent(path) || showParentEntry)) {
                // entry without a path that leads back to the parent folder
                SafFile entry = new SafFile("");
                // The deletable flag is how onItemClick and the selection counts recognise this
                // entry.
                entry.setDeletable(true);
                list.add(entry);
            }
            File file = new File(path);
            if (file.canRead()) {
                // listFiles returns null for a path that is not a directory or cannot be listed,
                // which the loop condition covers.
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    File entry = files[i];
                    if (!showHidden && entry.isHidden()) {
                        continue;
                    }
                    // In directories-only mode, files are dropped here, so they can never be
                    // selected.
                    if (isDirectoriesOnly()) {
                        if (entry.isDirectory()) {
                            list.add(new SafFile(entry.getPath()));
                        }
                    } else {
                        list.add(new SafFile(entry.getPath()));
                    }
                }
            } else if (DocumentFileHelper.isSafPath(file)) {
                Uri treeUri = DocumentFileHelper.toUri(path);
                DocumentFile treeFile = DocumentFile.fromSingleUri(activity, treeUri);
                if (treeFile.canRead()) {
                    Uri childrenUri;
                    Cursor docCursor = null;
                    try {
                        childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
                        docCursor = activity.getContentResolver().query(childrenUri, new String[]{StringDecoder.decode(StringDecoder.decode(""))}, null, null, null);
                        while (docCursor.moveToNext()) {
                            String docId = docCursor.getString(0);
                            String entryPath = file.getPath() + StringDecoder.decode(StringDecoder.decode("")) + docId;
                            SafFile entry = new SafFile(entryPath);
                            // Marking the entry as SAF makes onItemClick ask its DocumentFile
                            // whether it is a file.
                            entry.setUseSaf(true);
                            if (!showHidden && entry.isHidden()) {
                                continue;
                            }
                            if (isDirectoriesOnly()) {
                                if (entry.isDirectory()) {
                                    list.add(entry);
                                }
                            } else {
                                list.add(entry);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (docCursor != null) {
                            docCursor.close();
                        }
                    }
                } else {
                    Toast.makeText(activity, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
            }
            adapter.setItems(FileComparator.sortFiles(list));
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveScrollPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View topView = layoutManager.getChildAt(0);
        if (topView != null) {
            scrollTop = topView.getTop();
            scrollPosition = layoutManager.getPosition(topView);
        }
    }

    private void restoreScrollPosition() {
        if (recyclerView.getLayoutManager() != null && scrollPosition >= 0) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, scrollTop);
        }
    }

    private void resetScrollPosition() {
        if (recyclerView.getLayoutManager() != null && scrollPosition >= 0) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
    }

    @Override
    public void onItemClick(SafFile entry, int position) {
        // The tag holds the folder currently listed.
        String path = pathView.getTag().toString();
        if (entry.isDeletable()) {
            setPath(resolveParentPath(path));
            loadDirectory(getPath());
            restoreScrollPosition();
        } else {
            // For SAF entries the DocumentFile's answer replaces the File-based one.
            boolean isFile = entry.isFile();
            if (entry.isUseSaf()) {
                isFile = entry.getDocumentFile(activity).isFile();
            }
            if (isFile) {
                // Tapping a file flips its read-only flag, which here means selected; without
                // multiSelect, file taps do nothing.
                if (multiSelect) {
                    if (entry.isReadOnly()) {
                        entry.setReadOnly(false);
                    } else {
                        entry.setReadOnly(true);
                    }
                    adapter.notifyItemChanged(position);
                }
            } else if (countSelectedEntries() <= 0) {
                resetScrollPosition();
                // Entered paths always end with the decoded suffix, which resolveParentPath relies
                // on when trimming.
                if (entry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                    setPath(entry.getPath());
                } else {
                    setPath(entry.getPath() + StringDecoder.decode(StringDecoder.decode("")));
                }
                loadDirectory(getPath());
            }
        }
    }

    /**
     * True when the parent folder exists and is readable, or when DocumentFileHelper treats it as
     * an SAF path that can be listed the other way.
     */
    private boolean hasAccessibleParent(String path) {
        File parentFile = new File(path).getParentFile();
        return (parentFile.exists() && parentFile.canRead()) || DocumentFileHelper.isSafPath(parentFile);
    }

    /**
     * Returns the path unchanged when it equals the decoded top-level value, or when none of the
     * three cases below applies.
     */
    private String resolveParentPath(String path) {
        if (!path.equals(StringDecoder.decode(StringDecoder.decode("")))) {
            int pathDepth = PathUtils.countOccurrences(path, StringDecoder.decode(StringDecoder.decode("")));
            // A path with exactly two decoded separators goes straight to the decoded top-level
            // value.
            if (pathDepth == 2) {
                path = StringDecoder.decode(StringDecoder.decode(""));
            } else if (hasAccessibleParent(path)) {
                // File.getParent drops the trailing separator, so it is appended again to match
                // paths built by onItemClick.
                path = new File(path).getParent();
                if (!path.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                    path += StringDecoder.decode(StringDecoder.decode(""));
                }
            } else if (showParentEntry) {
                // The first cut drops the trailing separator and the second keeps everything up to
                // and including the one before it, giving the parent with its own trailing
                // separator.
                path = path.substring(0, path.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
                path = path.substring(0, path.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1);
            }
        }
        return path;
    }

    /**
     * Collects entries whose read-only flag marks them as selected; the way-up entry is excluded
     * through its deletable flag.
     */
    private List<SafFile> getSelectedEntries() {
        List<SafFile> result = new ArrayList<SafFile>();
        for (SafFile entry : adapter.getItems()) {
            if (!entry.isDeletable() && entry.isReadOnly()) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Same test as getSelectedEntries, counted without building a list.
     */
    private int countSelectedEntries() {
        int selectedCount = 0;
        for (SafFile entry : adapter.getItems()) {
            if (!entry.isDeletable() && entry.isReadOnly()) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            List<SafFile> selectedFiles = getSelectedEntries();
            // Over the limit, a toast naming maxSelection is shown and the dialog stays open.
            if (selectedFiles.size() > getMaxSelection()) {
                Toast.makeText(activity, new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(getMaxSelection()).toString() + StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
            } else {
                if (selectionListener != null) {
                    // An empty list is passed when nothing is selected, together with the folder
                    // being shown.
                    selectionListener.onSelected(selectedFiles, pathView.getTag().toString());
                }
                dialog.dismiss();
            }
        }
    }

    class ClearClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Passes null to the adapter; the dialog then closes as AlertDialog buttons do by
            // default, and the selection listener is not called.
            adapter.setItems(null);
        }
    }

    /**
     * Records the top row on every scroll-state change so going back up can return to it.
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


    class NeutralClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Receives the selected entries and the folder that was listed when the selection was
     * confirmed.
     */
    public interface SelectionListener {
        public void onSelected(List<SafFile> list, String path);
    }
}
