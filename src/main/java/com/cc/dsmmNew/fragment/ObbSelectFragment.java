/*
 * Shows the entries found by ObbScanTask and lets the user pick files to extract into the OBB that
 * the scan task reports. Scan results come back through onModsLoaded or onError. Each selection
 * change recomputes the count label and fades the move button in or out, and confirming a move
 * starts ExtractTask3 with paths built from the selected entries. A scan error flags
 * ObbListFragment to reload and offers a dialog that switches MainActivity to that list.
 * needsReload, set for example by ObbListFragment.onObbChecked, triggers a single rescan the next
 * time the fragment is shown.
 */
package com.cc.dsmmNew.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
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

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.MainActivity;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.adapter.ItemListAdapter;
import com.cc.dsmmNew.base.BaseActivity;
import com.cc.dsmmNew.base.BaseFragment;
import com.cc.dsmmNew.base.MoveButton;
import com.cc.dsmmNew.callback.EntryCheckListener;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.extract.ExtractTask3;
import com.cc.dsmmNew.task.ObbScanTask;

import java.util.ArrayList;
import java.util.List;

public class ObbSelectFragment extends BaseFragment implements EntryCheckListener, ObbScanTask.ObbScanCallback
{
    /**
     * Reused on every getInstance call, so ObbListFragment's flag reaches the fragment that is
     * displayed.
     */
    private static ObbSelectFragment instance = null;

    public static ObbSelectFragment getInstance() {
        if (instance == null) {
            instance = new ObbSelectFragment();
        }
        return instance;
    }

    private boolean needsReload = false;

    public void setNeedsReload(boolean needsReload)
    {
        this.needsReload = needsReload;
    }

    public boolean getNeedsReload()
    {
        return needsReload;
    }

    private View rootView;
    private ItemListAdapter adapter;
    private RecyclerView listView;
    private ObbScanTask scanTask;
    private SwipeRefreshLayout refreshLayout;
    private CheckBox selectAllBox;
    private MoveButton moveButton,leftButton;
    private TextView countText, emptyText;

    public ObbSelectFragment()
    {
        setTitle(StringDecoder.decode(StringDecoder.decode("")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.al, container, false);
        initViews();

        return rootView;
    }

    @Override
    public void initViews()
    {
        this.selectAllBox = rootView.findViewById(R.id.da);
        this.countText = rootView.findViewById(R.id.db);
        this.emptyText = rootView.findViewById(R.id.dg);
        this.moveButton = rootView.findViewById(R.id.df);
        this.leftButton = rootView.findViewById(R.id.de);

        // Both buttons start hidden; updateCounts shows moveButton only while at least one file is
        // selected, and leftButton is not shown anywhere here.
        moveButton.setVisibility(View.GONE);
        leftButton.setVisibility(View.GONE);
        this.refreshLayout = rootView.findViewById(R.id.dc);

        this.refreshLayout.setOnRefreshListener(this);

        this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        this.refreshLayout.setDistanceToTriggerSync(350);
        this.refreshLayout.setSize(SwipeRefreshLayout.LARGE);

        this.adapter = new ItemListAdapter(this.getActivity());
        this.adapter.setListener(this);

        this.listView = rootView.findViewById(R.id.dd);

        this.listView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.listView.setHasFixedSize(true);
        this.listView.setAdapter(this.adapter);

        this.bindClickListeners();

        this.loadData();
    }

    @Override
    public void onLoadingChanged(boolean hidden)
    {
        if (hidden)
        {
            this.refreshLayout.setRefreshing(false);
            this.refreshLayout.destroyDrawingCache();
            this.refreshLayout.clearAnimation();

            // Cancelling the scan while hidden keeps its results out of a list the user cannot
            // see.
            this.cancelTask(scanTask);
        }
        else if (!hidden && this.getNeedsReload())
        {
            // The flag is cleared first so that each request causes only one rescan.
            this.setNeedsReload(false);
            this.loadData();
        }
    }

    @Override
    public void onRefresh()
    {
        this.loadData();
    }

    /**
     * Like ObbListFragment.loadData: a running scan is cancelled and marked cancelled, so
     * isTaskRunning returns false and a new ObbScanTask always starts.
     */
    public synchronized void loadData()
    {
        this.cancelTask(scanTask);

        if (!this.isTaskRunning(scanTask))
        {
            this.scanTask = new ObbScanTask(this.getActivity());

            this.scanTask.setListener(this);
            this.scanTask.execute(new String[0]);
        }
    }

    public boolean isTaskRunning(AsyncTask task)
    {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled())
        {
            return true;
        }

        return false;
    }

    private void cancelTask(AsyncTask task)
    {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
        {
            task.cancel(true);
        }
    }

    /**
     * The adapter items are replaced before the counts are taken, because countSelected and
     * getTotalCount read those items.
     */
    @Override
    public void onModsLoaded(List<FileEntry> data)
    {
        if (this.refreshLayout.isShown())
        {
            this.refreshLayout.setRefreshing(false);
        }

        this.adapter.setItems(data);
        this.adapter.notifyDataSetChanged();

        this.updateCounts();
        this.updateEmptyView();
    }

    /**
     * The adapter keeps its previous items, so the counts and the empty view are recomputed over
     * the old list before the error dialog opens.
     */
    @Override
    public void onError(String message)
    {
        // The list screen reloads when it is next shown, since a failed scan may mean its records
        // changed.
        ObbListFragment.getInstance().setDataChanged(true);

        if (this.refreshLayout.isShown())
        {
            this.refreshLayout.setRefreshing(false);
        }

        this.updateCounts();
        this.updateEmptyView();

        this.showErrorDialog(message);
    }

    /**
     * Flips the selection and sets the checkbox directly, without rebinding the adapter row.
     */
    @Override
    public void onItemChecked(FileEntry item, CheckBox checkBox)
    {
        if (item.isSelected())
        {
            item.setSelected(false);
        }
        else
        {
            item.setSelected(true);
        }

        checkBox.setChecked(item.isSelected());

        this.updateCounts();
    }

    /**
     * Flips the selection without touching any view or notifying the adapter; only the count label
     * and move button are refreshed.
     */
    @Override
    public void onItemAction(FileEntry item)
    {
        if (item.isSelected())
        {
            item.setSelected(false);
        }
        else
        {
            item.setSelected(true);
        }

        this.updateCounts();
    }

    @Override
    public void onItemSelected(FileEntry item)
    {
    }

    /**
     * The negative button switches to the OBB list screen; the neutral button has no listener and
     * only closes the dialog.
     */
    private void showErrorDialog(String errorString)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());

        dialog.setTitle(StringDecoder.decode(StringDecoder.decode("")));
        dialog.setMessage(errorString);
        dialog.setNegativeButton(StringDecoder.decode(StringDecoder.decode("")), new SwitchToListListener());
        dialog.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), null);
        dialog.show();
    }

    private void bindClickListeners()
    {
        this.selectAllBox.setOnClickListener(new SelectAllClickListener());
        this.moveButton.setOnClickListener(new MoveClickListener());
    }

    /**
     * Recomputes the label and the move button from the current selection. For example, 2 selected
     * of 6 items shows 2 together with the total of 5, and 0 selected shows only the total. The
     * button fades over 800 ms, and only when its visibility actually changes, so repeated calls
     * do not replay the animation. Exceptions are printed and swallowed.
     */
    public void updateCounts()
    {
        try {
            int selectedCount = this.countSelected();

            if (selectedCount > 0) {
                this.countText.setText(StringDecoder.decode(StringDecoder.decode("")) + +selectedCount + StringDecoder.decode(StringDecoder.decode("")) + this.getTotalCount());

                if (this.moveButton.getVisibility() == View.GONE) {
                    this.moveButton.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
                    alphaAnimation.setDuration(800);
                    moveButton.startAnimation(alphaAnimation);
                }
            } else if (selectedCount == 0) {
                int totalCount = this.getTotalCount();

                this.countText.setText(StringDecoder.decode(StringDecoder.decode("")) + totalCount + StringDecoder.decode(StringDecoder.decode("")));

                if (this.moveButton.getVisibility() == View.VISIBLE) {
                    this.moveButton.setVisibility(View.GONE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
                    alphaAnimation.setDuration(800);
                    moveButton.startAnimation(alphaAnimation);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only FILE entries that are selected contribute; each path is the entry's mod name between
     * two fixed strings.
     */
    private List<String> getSelectedPaths()
    {
        List<String> pathList = new ArrayList<String>();

        for (FileEntry item : adapter.getItems())
        {
            if (item.getMode() == FileEntry.EntryMode.FILE && item.isSelected())
            {
                pathList.add(StringDecoder.decode(StringDecoder.decode("")) + item.getModName() + StringDecoder.decode(StringDecoder.decode("")));
            }
        }

        return pathList;
    }

    /**
     * Counts only selected FILE entries, so entries in other modes never enable the move button.
     */
    private int countSelected()
    {
        int count = 0;

        for (FileEntry item : adapter.getItems())
        {
            if (item.getMode() == FileEntry.EntryMode.FILE && item.isSelected())
            {
                count++;
            }
        }

        return count;
    }

    // a non-empty list holds one entry that is not counted
    private int getTotalCount()
    {
        // For example, 6 items give 5, while an empty list gives 0 rather than -1.
        return this.adapter.getItems().size() == 0 ? this.adapter.getItems().size() : this.adapter.getItems().size() - 1;
    }

    private void updateEmptyView()
    {
        // The empty text shows when the list is empty or holds a single item, since both give a
        // total below 1.
        if (this.getTotalCount() < 1)
        {
            this.emptyText.setVisibility(View.VISIBLE);
        }
        else
        {
            this.emptyText.setVisibility(View.GONE);
        }
    }


    /**
     * When the box is checked, every FILE entry becomes selected; when it is unchecked, every FILE
     * entry is cleared. Entries in other modes are not touched, and the whole list is rebound
     * afterwards.
     */
    class SelectAllClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (selectAllBox.isChecked())
            {
                for (FileEntry item : adapter.getItems())
                {
                    if (item.getMode() == FileEntry.EntryMode.FILE && item.isSelected())
                    {
                        item.setSelected(true);
                    }
                    else if (item.getMode() == FileEntry.EntryMode.FILE)
                    {
                        item.setSelected(true);
                    }
                }
            }
            else
            {
                for (FileEntry item : adapter.getItems())
                {
                    if (item.getMode() == FileEntry.EntryMode.FILE)
                    {
                        item.setSelected(false);
                    }
                }
            }

            adapter.notifyDataSetChanged();
            updateCounts();
        }
    }

    /**
     * Reaches the activity through the static BaseActivity.acContext and expects it to be a
     * MainActivity. It shows the list fragment, checks its drawer item and opens the drawer.
     */
    class SwitchToListListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            ((MainActivity) BaseActivity.acContext).switchContent(ObbListFragment.getInstance());

            ((MainActivity) BaseActivity.acContext).checkedNavigationViewItem(R.id.fz);

            ((MainActivity) BaseActivity.acContext).openDrawerLayout();
        }
    }

    /**
     * Does nothing unless at least one file is selected and the scan task has OBB data. The
     * confirmation dialog names that OBB, and the neutral button only closes it.
     */
    class MoveClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View clickedView)
        {
            if (countSelected() > 0 && scanTask.getObbData() != null)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                dialog.setTitle(StringDecoder.decode(StringDecoder.decode("")));
                dialog.setMessage(StringDecoder.decode(StringDecoder.decode("")) + scanTask.getObbData().getName() + StringDecoder.decode(StringDecoder.decode("")));
                dialog.setPositiveButton(StringDecoder.decode(StringDecoder.decode("")), new MoveConfirmListener());
                dialog.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), null);
                dialog.show();
            }
        }

        class MoveConfirmListener implements DialogInterface.OnClickListener
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the select-all box is reset; the entries keep their selection state.
                selectAllBox.setChecked(false);

                // The target is the path of the OBB that the scan task holds at confirm time, and
                // the paths are read from the current selection.
                ExtractTask3 extractTask = new ExtractTask3(getActivity(), scanTask.getObbData().getPath());

                extractTask.setPaths(getSelectedPaths());
                extractTask.execute();
            }
        }
    }
}
