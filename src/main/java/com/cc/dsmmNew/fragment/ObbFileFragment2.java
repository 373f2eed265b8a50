/*
 * Shows a pull-to-refresh list of file entries loaded in the background, lets the user select the
 * entries whose mode is FILE, and acts on that selection by copying it into a chosen OBB target or
 * by removing it after a confirm dialog. initViews wires the views and starts reloadList; when the
 * loader hands back the list, onListLoaded fills the adapter and starts an ObbLoadTask in
 * non-apply mode unless the error dialog was dismissed. Selection state lives on the FileEntry
 * objects held by the adapter; countSelected and collectSelected read it, and collectSelected also
 * recomputes totalBytes. At most one loader and one export task are referenced at a time, and
 * starting either one cancels the running task of the same kind.
 */
package com.cc.dsmmNew.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.MainActivity;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.adapter.GridListAdapter;
import com.cc.dsmmNew.base.BaseActivity;
import com.cc.dsmmNew.base.BaseFragment;
import com.cc.dsmmNew.base.MoveButton;
import com.cc.dsmmNew.callback.EntryCheckListener;
import com.cc.dsmmNew.callback.ObbListListener;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.FileEntry.EntryMode;
import com.cc.dsmmNew.entity.ObbData;
import com.cc.dsmmNew.extract.ExtractTask2;
import com.cc.dsmmNew.task.ObbLoadTask;
import com.cc.dsmmNew.task.ObbModLoader;
import com.cc.dsmmNew.task.RemoveModsTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List screen that is also the listener for its adapter and both background tasks, so item taps
 * and task results all arrive at this object.
 */
public class ObbFileFragment2 extends BaseFragment implements EntryCheckListener, ObbListListener {
    private View rootView;
    private TextView selectedCountView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private GridListAdapter adapter;
    private CheckBox selectAllBox;
    private MoveButton exportButton;
    private MoveButton removeButton;
    /**
     * Background loader that fills the list; replaced on each reloadList call.
     */
    private ObbModLoader loadTask;
    /**
     * Background ObbLoadTask, started automatically after a load or from the export button.
     */
    private ObbLoadTask exportTask;
    /**
     * Sum of getBytes over the last collectSelected result; reset to zero at the start of each
     * collection.
     */
    private long totalBytes = 0;
    /**
     * Set from outside to request a reload the next time the screen is shown again; cleared once
     * that reload starts.
     */
    private boolean pendingRefresh;
    /**
     * Set when the neutral button of the onMessage dialog is pressed; while true, onListLoaded no
     * longer starts an export task.
     */
    private boolean dialogDismissed;
    /**
     * Details dialog, created once and reused for every entry shown while nothing is selected.
     */
    private AlertDialog detailDialog;
    /**
     * Shared instance handed out by getInstance.
     */
    private static ObbFileFragment2 instance;

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    public boolean isPendingRefresh() {
        return this.pendingRefresh;
    }

    public void setDialogDismissed(boolean dialogDismissed) {
        this.dialogDismissed = dialogDismissed;
    }

    public boolean isDialogDismissed() {
        return this.dialogDismissed;
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ObbFileFragment2 getInstance() {
        if (instance == null) {
            instance = new ObbFileFragment2();
        }
        return instance;
    }

    public ObbFileFragment2() {
        setTitle(StringDecoder.decode(StringDecoder.decode("")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.al, container, false);
        initViews();
        return this.rootView;
    }

    @Override
    public void initViews() {
        this.selectAllBox = this.rootView.findViewById(R.id.da);
        this.selectedCountView = this.rootView.findViewById(R.id.db);
        this.emptyView = this.rootView.findViewById(R.id.dg);
        this.removeButton = this.rootView.findViewById(R.id.df);
        this.exportButton = this.rootView.findViewById(R.id.de);
        // Both action buttons start hidden; updateSelectionUi fades them in once at least one
        // entry is selected.
        this.removeButton.setVisibility(View.GONE);
        this.exportButton.setVisibility(View.GONE);
        this.swipeRefresh = this.rootView.findViewById(R.id.dc);
        this.swipeRefresh.setOnRefreshListener(this);
        // The refresh spinner cycles through these four framework colours.
        int[] colorIds = new int[4];
        colorIds[0] = android.R.color.holo_blue_bright;
        colorIds[1] = android.R.color.holo_green_light;
        colorIds[2] = android.R.color.holo_orange_light;
        colorIds[3] = android.R.color.holo_red_light;
        this.swipeRefresh.setColorSchemeResources(colorIds);
        // Pull distance in pixels needed before onRefresh fires.
        this.swipeRefresh.setDistanceToTriggerSync(350);
        this.swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
        this.adapter = new GridListAdapter(getActivity());
        this.adapter.setListener(this);
        this.recyclerView = this.rootView.findViewById(R.id.dd);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Adapter updates do not change the RecyclerView's own size, so layout can skip
        // remeasuring it.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
        bindListeners();
        // The first load starts as soon as the views exist; onListLoaded needs swipeRefresh and
        // the adapter, so this call must stay after their setup.
        reloadList();
    }

    @Override
    public void onLoadingChanged(boolean hidden) {
        // On hide, the spinner is stopped and both tasks are cancelled so no result lands on a
        // hidden screen.
        if (hidden) {
            this.swipeRefresh.setRefreshing(false);
            this.swipeRefresh.destroyDrawingCache();
            this.swipeRefresh.clearAnimation();
            cancelTask(this.loadTask);
            cancelTask(this.exportTask);
        } else if (!hidden && isPendingRefresh()) {
            // The flag is cleared before reloading so that later show events do not trigger
            // another reload.
            setPendingRefresh(false);
            reloadList();
        }
    }

    @Override
    public void onItemSelected(FileEntry item) {
    }

    @Override
    public void onRefresh() {
        reloadList();
    }

    /**
     * cancelTask runs first, and a cancelled task reports isCancelled, so isTaskRunning is then
     * false and a fresh loader is started on every call. Example: a loader still running is
     * cancelled, the check sees it as not running, and a new ObbModLoader executes. synchronized
     * keeps two callers from each creating a loader.
     */
    public synchronized void reloadList() {
        cancelTask(this.loadTask);
        if (!isTaskRunning(this.loadTask)) {
            this.loadTask = new ObbModLoader(getActivity());
            this.loadTask.setListener(this);
            this.loadTask.execute(new String[0]);
        }
    }

    /**
     * Same cancel-then-start pattern as reloadList. applyResult is passed to the task:
     * onListLoaded passes false and the export button passes true.
     */
    public synchronized void exportObbs(boolean applyResult) {
        cancelTask(this.exportTask);
        if (!isTaskRunning(this.exportTask)) {
            this.exportTask = new ObbLoadTask(getActivity(), applyResult);
            this.exportTask.setCallback(this);
            this.exportTask.execute(new String[0]);
        }
    }

    /**
     * A task that is RUNNING but already cancelled counts as not running, which is what lets
     * reloadList and exportObbs replace it at once.
     */
    public boolean isTaskRunning(AsyncTask task) {
        return task != null && task.getStatus() == Status.RUNNING && !task.isCancelled();
    }

    /**
     * Unlike isTaskRunning, this ignores cancellation: a cancelled task still counts as busy until
     * its status leaves RUNNING.
     */
    public boolean isBusy() {
        boolean loading = this.loadTask != null && this.loadTask.getStatus() == Status.RUNNING;
        boolean exporting = this.exportTask != null && this.exportTask.getStatus() == Status.RUNNING;
        if (loading) {
            return true;
        }
        return exporting;
    }

    /**
     * Only RUNNING tasks are cancelled; pending or finished ones are left as they are. Passing
     * true interrupts the worker thread.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null && task.getStatus() == Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onListLoaded(List<FileEntry> items) {
        if (this.swipeRefresh.isShown()) {
            this.swipeRefresh.setRefreshing(false);
        }
        this.adapter.setItems(items);
        this.adapter.notifyDataSetChanged();
        updateSelectionUi();
        updateEmptyView();
        if (!isDialogDismissed()) {
            exportObbs(false);
        }
    }

    @Override
    public void onMessage(String message) {
        // Flags the OBB list screen's data as changed before the dialog opens. In the dialog, the
        // negative button moves to that screen, and the neutral button sets dialogDismissed, which
        // stops automatic export passes on later loads.
        ObbListFragment.getInstance().setDataChanged(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringDecoder.decode(StringDecoder.decode("")));
        builder.setMessage(message);
        builder.setNegativeButton(StringDecoder.decode(StringDecoder.decode("")), new HomeNavListener());
        builder.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), new DismissErrorListener());
        builder.show();
    }

    @Override
    public void onObbSelected(ObbData item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringDecoder.decode(StringDecoder.decode("")));
        StringBuffer buffer = new StringBuffer();
        StringBuffer buffer2 = new StringBuffer();
        builder.setMessage(buffer.append(buffer2.append(StringDecoder.decode(StringDecoder.decode(""))).append(item.getName()).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString());
        builder.setPositiveButton(StringDecoder.decode(StringDecoder.decode("")), new ObbCopyListener(item));
        builder.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), (DialogInterface.OnClickListener) null);
        builder.show();
    }

    @Override
    public void onItemChecked(FileEntry entry, CheckBox checkBox) {
        if (countSelected() > 0) {
            if (entry.isSelected()) {
                entry.setSelected(false);
            } else {
                entry.setSelected(true);
            }
            checkBox.setChecked(entry.isSelected());
            updateSelectionUi();
            return;
        }
        if (this.detailDialog == null) {
            this.detailDialog = new AlertDialog.Builder(getActivity()).create();
        }
        if (!this.detailDialog.isShowing()) {
            this.detailDialog.setTitle(entry.getTitle());
            this.detailDialog.setMessage(entry.getPath() + "\n\n" + entry.getDate() + " " + entry.getSize());
            this.detailDialog.show();
        }
    }

    @Override
    public void onItemAction(FileEntry entry) {
        if (entry.isSelected()) {
            entry.setSelected(false);
        } else {
            entry.setSelected(true);
        }
        updateSelectionUi();
    }

    /**
     * With a selection, the counter shows selected count and countItems. With none, it shows
     * countItems in both places. The buttons fade only when both share the opposite visibility, so
     * repeated calls do not restart the animation. One AlphaAnimation object drives both buttons
     * so they fade together over 800 ms. Any exception is printed and swallowed.
     */
    public void updateSelectionUi() {
        try {
            int selected = countSelected();
            TextView textView;
            StringBuffer buffer;
            StringBuffer buffer2;
            StringBuffer buffer3;
            if (selected > 0) {
                textView = this.selectedCountView;
                buffer = new StringBuffer();
                buffer2 = new StringBuffer();
                buffer3 = new StringBuffer();
                textView.setText(buffer.append(buffer2.append(buffer3.append(StringDecoder.decode(StringDecoder.decode(""))).append(selected).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()).append(countItems()).toString());
                if (this.removeButton.getVisibility() == View.GONE && this.exportButton.getVisibility() == View.GONE) {
                    this.removeButton.setVisibility(View.VISIBLE);
                    this.exportButton.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
                    alphaAnimation.setDuration(800);
                    this.exportButton.startAnimation(alphaAnimation);
                    this.removeButton.startAnimation(alphaAnimation);
                }
                return;
            }
            // countSelected never returns a negative value, so this branch handles every case left
            // after the one above.
            if (selected == 0) {
                int count = countItems();
                textView = this.selectedCountView;
                buffer = new StringBuffer();
                buffer2 = new StringBuffer();
                buffer3 = new StringBuffer();
                textView.setText(buffer.append(buffer2.append(buffer3.append(StringDecoder.decode(StringDecoder.decode(""))).append(count).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()).append(count).toString());
                if (this.removeButton.getVisibility() == View.VISIBLE && this.exportButton.getVisibility() == View.VISIBLE) {
                    this.removeButton.setVisibility(View.GONE);
                    this.exportButton.setVisibility(View.GONE);
                    AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0.1f);
                    alphaAnimation2.setDuration(800);
                    this.exportButton.startAnimation(alphaAnimation2);
                    this.removeButton.startAnimation(alphaAnimation2);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts only entries in FILE mode; entries in other modes never count, even when flagged as
     * selected.
     */
    private int countSelected() {
        int count = 0;
        for (FileEntry entryItem : this.adapter.getItems()) {
            if (entryItem.getMode() == EntryMode.FILE && entryItem.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Besides building the list, this overwrites totalBytes. Example: selected FILE entries of 100
     * and 250 bytes give a list of two and totalBytes 350. Call it before reading getTotalBytes.
     */
    private List<FileEntry> collectSelected() {
        setTotalBytes(0);
        List<FileEntry> selectedItems = new ArrayList<>();
        for (FileEntry entryItem : this.adapter.getItems()) {
            if (entryItem.getMode() == EntryMode.FILE && entryItem.isSelected()) {
                selectedItems.add(entryItem);
                setTotalBytes(getTotalBytes() + entryItem.getBytes());
            }
        }
        return selectedItems;
    }

    /**
     * Returns the adapter's size minus one, or 0 for an empty list. Example: 5 items give 4; 1
     * item gives 0.
     */
    private int countItems() {
        int itemCount = this.adapter.getItems().size();
        if (itemCount != 0) {
            return itemCount - 1;
        }
        return this.adapter.getItems().size();
    }

    private void updateEmptyView() {
        // Uses countItems, so a list holding a single entry also shows the empty view.
        if (countItems() < 1) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        this.selectAllBox.setOnClickListener(new SelectAllListener());
        this.exportButton.setOnClickListener(new ExportClickListener());
        this.removeButton.setOnClickListener(new MoveClickListener());
    }

    /**
     * Requires BaseActivity.acContext to be a MainActivity, since each call casts it. It switches
     * to the OBB list screen, marks its navigation item and opens the drawer.
     */
    class HomeNavListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((MainActivity) BaseActivity.acContext).switchContent(ObbListFragment.getInstance());
            ((MainActivity) BaseActivity.acContext).checkedNavigationViewItem(R.id.fz);
            ((MainActivity) BaseActivity.acContext).openDrawerLayout();
        }
    }

    class DismissErrorListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Read by onListLoaded to stop starting export passes after each load.
            ObbFileFragment2.this.setDialogDismissed(true);
        }
    }

    class ObbCopyListener implements DialogInterface.OnClickListener {
        private final ObbData item;

        ObbCopyListener(ObbData obbData) {
            this.item = obbData;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the select-all box is cleared here; the entries' own selected flags stay as
            // they are.
            ObbFileFragment2.this.selectAllBox.setChecked(false);
            File backupDir = new File(AppConfig.backupDir);
            // The backup directory is created when it is not present as a directory, before the
            // copy starts.
            if (!backupDir.exists() || backupDir.isFile()) {
                backupDir.mkdirs();
            }
            ExtractTask2 copyTask = new ExtractTask2(ObbFileFragment2.this.getActivity(), this.item.getPath());
            // collectSelected must run before getTotalBytes, because it is what recomputes the
            // byte total passed as the offset.
            copyTask.setEntries(ObbFileFragment2.this.collectSelected());
            copyTask.setOffset(ObbFileFragment2.this.getTotalBytes());
            copyTask.execute();
        }
    }

    class SelectAllListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // When checked, every FILE entry ends up selected, since both branches set true for
            // FILE entries and skip all others. When unchecked, every FILE entry is cleared.
            // notifyDataSetChanged redraws the row checkboxes to match.
            if (ObbFileFragment2.this.selectAllBox.isChecked()) {
                for (FileEntry entry : ObbFileFragment2.this.adapter.getItems()) {
                    if (entry.getMode() != EntryMode.FILE || !entry.isSelected()) {
                        if (entry.getMode() == EntryMode.FILE) {
                            entry.setSelected(true);
                        }
                    } else {
                        entry.setSelected(true);
                    }
                }
            } else {
                for (FileEntry entry : ObbFileFragment2.this.adapter.getItems()) {
                    if (entry.getMode() == EntryMode.FILE) {
                        entry.setSelected(false);
                    }
                }
            }
            ObbFileFragment2.this.adapter.notifyDataSetChanged();
            ObbFileFragment2.this.updateSelectionUi();
        }
    }

    class ExportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With nothing selected, a short toast is shown instead and no task starts.
            if (ObbFileFragment2.this.countSelected() > 0) {
                ObbFileFragment2.this.exportObbs(true);
            } else {
                Toast.makeText(ObbFileFragment2.this.getActivity(), StringDecoder.decode(StringDecoder.decode("")), 0).show();
            }
        }
    }

    class MoveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing on an empty selection. Otherwise the remove task gets the FILE mode id
            // as its category and shows its own confirm dialog for the selected entries.
            if (ObbFileFragment2.this.countSelected() > 0) {
                RemoveModsTask removeTask = new RemoveModsTask(ObbFileFragment2.this.getActivity());
                removeTask.setCategory(EntryMode.FILE.getId());
                removeTask.setListener(new MoveDoneListener());
                removeTask.showConfirmDialog(ObbFileFragment2.this.collectSelected());
            }
        }

        /**
         * After removal, select-all is cleared and the list reloads, so removed entries disappear
         * and the counter resets.
         */
        class MoveDoneListener implements RemoveModsTask.Listener {
            @Override
            public void onDone() {
                ObbFileFragment2.this.selectAllBox.setChecked(false);
                ObbFileFragment2.this.reloadList();
            }
        }
    }
}
