/*
 * Shows the stored OBB records as a list of cards and keeps that list in step with the files on
 * disk. The inner LoadTask reads every record from LitePal on a worker thread, deletes the records
 * whose file is gone, and hands the rest to ObbAdapter together with the empty-view state. Tapping
 * a card opens a popup that either browses the archive in ArchiveBrowserDialog or runs
 * ObbMoveTask, and the list reloads once a move finishes. Checking a card unchecks every other
 * card and flags ObbFileFragment and ObbSelectFragment to reload. The record stored by onObbOpened
 * is the one that deleteSelected and updateSelected later act on.
 */
package com.cc.dsmmNew.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.adapter.ObbAdapter;
import com.cc.dsmmNew.base.BaseFragment;
import com.cc.dsmmNew.callback.ObbCardListener;
import com.cc.dsmmNew.entity.ObbData;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.task.ObbMoveTask;
import com.cc.dsmmNew.views.ArchiveBrowserDialog;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class ObbListFragment extends BaseFragment implements ObbCardListener {
    /**
     * Created on the first getInstance call and reused after that, so flags set by other fragments
     * reach the same object that is on screen.
     */
    private static ObbListFragment instance = null;

    public static ObbListFragment getInstance() {
        if (instance == null) {
            instance = new ObbListFragment();
        }

        return instance;
    }

    /**
     * When true and a load returns exactly one record, onLoaded marks that record checked and
     * clears the flag, so this happens once per setting.
     */
    private boolean needsRefresh = false;

    public void setNeedsRefresh(boolean needsRefresh)
    {
        this.needsRefresh = needsRefresh;
    }

    public boolean getNeedsRefresh()
    {
        return needsRefresh;
    }

    /**
     * Set by onObbOpened; deleteSelected and updateSelected dereference it without a null check,
     * so one of them must run only after a record was opened.
     */
    private ObbData selectedData;

    public void setSelectedData(ObbData selectedData)
    {
        this.selectedData = selectedData;
    }

    public ObbData getSelectedData()
    {
        return this.selectedData;
    }

    /**
     * Overwritten after each load with the number of loaded records, then sent as an extra by
     * AddClickListener.
     */
    private int selectedIndex = 0;
    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    /**
     * Set from outside, for example by ObbSelectFragment.onError; onLoadingChanged reads it when
     * the fragment is shown again and reloads once.
     */
    private boolean dataChanged = false;

    public void setDataChanged(boolean dataChanged)
    {
        this.dataChanged = dataChanged;
    }

    public boolean getDataChanged()
    {
        return this.dataChanged;
    }

    private View rootView;
    private ObbAdapter adapter;
    private RecyclerView listView;
    private LoadTask loadTask;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;
    private Button addButton;

    public ObbListFragment()
    {
        setTitle(StringDecoder.decode(StringDecoder.decode("")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.az, container, false);

        // initViews looks every view up from rootView, so rootView must be assigned before this
        // call.
        this.initViews();

        return rootView;
    }

    @Override
    public void initViews()
    {
        this.emptyText = rootView.findViewById(R.id.en);
        this.addButton = rootView.findViewById(R.id.ek);
        this.refreshLayout = rootView.findViewById(R.id.el);

        this.refreshLayout.setOnRefreshListener(this);

        this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The user must pull 350 pixels before onRefresh fires.
        this.refreshLayout.setDistanceToTriggerSync(350);
        this.refreshLayout.setSize(SwipeRefreshLayout.LARGE);

        this.adapter = new ObbAdapter();

        this.adapter.setListener(this);

        this.listView = rootView.findViewById(R.id.em);

        this.listView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.listView.setHasFixedSize(true);
        this.listView.setAdapter(this.adapter);

        this.addButton.setOnClickListener(new AddClickListener());

        // The first load starts as soon as the views exist.
        this.loadData();
    }

    @Override
    public void onLoadingChanged(boolean hidden)
    {
        if (hidden)
        {
            // Hiding stops the spinner and cancels any running load, so a cancelled task runs
            // onCancelled instead of onLoaded and does not fill a hidden list.
            this.refreshLayout.setRefreshing(false);
            this.refreshLayout.destroyDrawingCache();
            this.refreshLayout.clearAnimation();

            this.cancelLoad();
        }
        else if (!hidden && this.getDataChanged())
        {
            // The flag is cleared before loading so that the next show does not reload again
            // unless the data changes once more.
            this.setDataChanged(false);
            this.loadData();
        }
    }

    @Override
    public void onRefresh()
    {
        this.loadData();
    }

    /**
     * Runs cancelLoad first; cancel marks the task cancelled, so isLoading then returns false and
     * each call starts a fresh LoadTask, while the older task ends in onCancelled.
     */
    public synchronized void loadData()
    {
        this.cancelLoad();

        if (!this.isLoading())
        {
            this.loadTask = new LoadTask();
            this.loadTask.execute(new String[0]);
        }
    }

    public boolean isLoading()
    {
        // A task only counts as loading while it is RUNNING and not cancelled, so a cancelled task
        // that is still running returns false.
        return this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING && !this.loadTask.isCancelled();
    }

    @Override
    public void onCardClicked(ObbData obbData, CardView cardView)
    {
        PopupMenu popupMenu = new PopupMenu(this.getActivity(), cardView);
        Menu menu = popupMenu.getMenu();

        // Item ids 100 and 200 must match the cases in ItemMenuListener: 100 opens the archive
        // browser and 200 starts a move.
        menu.add(0, 100, 0, StringDecoder.decode(StringDecoder.decode("")));
        menu.add(0, 200, 0, StringDecoder.decode(StringDecoder.decode("")));

        popupMenu.setOnMenuItemClickListener(new ItemMenuListener(obbData));

        popupMenu.show();
    }

    @Override
    public void onObbChecked(ObbData obbData)
    {
        // Checking an unchecked card clears every other card first, so it ends up the only checked
        // one.
        if (!obbData.isCheck())
        {
            for (ObbData item : adapter.getItems())
            {
                item.setIsCheck(false);
            }

            obbData.setIsCheck(true);

            // saveAll persists the whole list, because the other cards' states changed as well.
            LitePal.saveAll(adapter.getItems());
        }else{
            obbData.setIsCheck(false);
            // Unchecking saves only this record and leaves any other record as it is.
            obbData.save();
        }

        adapter.notifyDataSetChanged();

        // The other screens reload the next time they are shown, not right away.
        ObbFileFragment.getInstance().setReloadPending(true);
        ObbSelectFragment.getInstance().setNeedsReload(true);
    }

    @Override
    public void onObbOpened(ObbData obbData)
    {
        this.setSelectedData(obbData);

        FragmentActivity activity = this.getActivity();
        Class targetClass;

        // the target activity is resolved by name
        try {
            // A missing class is rethrown as NoClassDefFoundError, an Error that ends the click
            // handler instead of being handled here.
            targetClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        Intent intent = new Intent(activity, targetClass);

        intent.putExtra(StringDecoder.decode(StringDecoder.decode("")),obbData.getName());
        intent.putExtra(StringDecoder.decode(StringDecoder.decode("")),obbData.getPath());

        // The activity is started from the host activity and not the fragment, so request code 100
        // comes back to the activity's onActivityResult.
        this.getActivity().startActivityForResult(intent, 100);
    }

    /**
     * Removes the selected record from the database first; with andFromDisk it also deletes the
     * file, directly when it is readable and through its SAF DocumentFile otherwise. A file that
     * is neither readable nor SAF-backed stays on disk.
     */
    public void deleteSelected(boolean andFromDisk)
    {
        ObbFileFragment.getInstance().setReloadPending(true);

        this.getSelectedData().delete();

        if (andFromDisk)
        {
            SafFile oldFile = new SafFile(this.getSelectedData().getPath());

            // The SAF state is refreshed against the activity before canRead and isUseSaf are
            // checked.
            oldFile.refreshSaf(this.getActivity());

            if (oldFile.canRead())
            {
                oldFile.delete();
            }
            else if (oldFile.isUseSaf())
            {
                DocumentFile safFile = oldFile.getDocumentFile(this.getActivity());

                if (safFile != null)
                {
                    safFile.delete();
                }
            }
        }
    }

    /**
     * Returns the boolean from LitePal save, so false means the renamed record was not stored,
     * even though ObbFileFragment is already flagged to reload.
     */
    public boolean updateSelected(String newName, String newPath)
    {
        ObbFileFragment.getInstance().setReloadPending(true);

        this.getSelectedData().setName(newName);
        this.getSelectedData().setPath(newPath);

        return this.getSelectedData().save();
    }

    /**
     * Uses the same two access routes as deleteSelected. If the file is neither readable nor
     * SAF-backed, or no DocumentFile is found, nothing opens and no message is shown.
     */
    private void openFile(String path)
    {
        SafFile file = new SafFile(path);

        file.refreshSaf(this.getActivity());

        if (file.canRead())
        {
            ArchiveBrowserDialog browser = new ArchiveBrowserDialog(this.getActivity(), path);
            browser.startLoading();
        }
        else if (file.isUseSaf())
        {
            DocumentFile docFile = file.getDocumentFile(this.getActivity());

            if (docFile != null)
            {
                ArchiveBrowserDialog browser = new ArchiveBrowserDialog(this.getActivity(), docFile, path);
                browser.startLoading();
            }
        }
    }

    /**
     * Only a RUNNING task is cancelled; a pending or finished task is left alone.
     */
    private void cancelLoad()
    {
        if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.loadTask.cancel(true);
        }
    }

    /**
     * Expects a non-empty list; onLoaded calls it only when exactly one record loaded. It saves
     * and shows a toast only when the state actually changes.
     */
    private void ensureFirstChecked()
    {
        ObbData firstItem = adapter.getItems().get(0);

        if (!firstItem.isCheck()) {
            firstItem.setIsCheck(true);
            firstItem.save();

            Toast.makeText(getActivity(), StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts an activity resolved by class name and passes selectedIndex, which is the current
     * record count, with request code 100.
     */
    class AddClickListener implements View.OnClickListener {
        @Override
        public void onClick(View clickedView) {
            FragmentActivity activity = getActivity();
            Class targetClass;

            try {
                targetClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }

            Intent intent = new Intent(activity, targetClass);

            intent.putExtra(StringDecoder.decode(StringDecoder.decode("")), getSelectedIndex());

            getActivity().startActivityForResult(intent, 100);
        }
    }

    /**
     * Holds the record of the card that was tapped, so the action applies to that card even if the
     * list reloads while the menu is open.
     */
    class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
        private final ObbData data;

        public ItemMenuListener(ObbData data) {
            this.data = data;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 100:
                    openFile(data.getPath());
                    break;

                case 200: {
                    ObbMoveTask moveTask = new ObbMoveTask(getActivity(), data);

                    moveTask.setListener(new MenuTaskCallback());
                    moveTask.execute(new String[0]);

                    break;
                }
            }

            return false;
        }

        /**
         * Reloads after the move finishes so that the list shows the record's new state.
         */
        class MenuTaskCallback implements ObbMoveTask.OnFinishListener {
            @Override
            public void onComplete() {
                loadData();
            }
        }
    }

    /**
     * Extends the raw AsyncTask; the overrides at the bottom cast their arguments and call the
     * typed methods loadInBackground, onLoaded and showProgress.
     */
    public class LoadTask extends AsyncTask
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
            // Setting the dim amount to 0 keeps the screen behind the non-cancelable dialog
            // undimmed.
            progressDialog.getWindow().setDimAmount(0.0F);

            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @SuppressWarnings("unchecked")
        protected List<ObbData> loadInBackground(String[] params) {
            List<ObbData> obbList = new ArrayList<ObbData>();

            try {
                Class cls = null;

                try {
                    cls = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                List<ObbData> results = LitePal.findAll(cls);

                if (results != null) {
                    for (ObbData obb : results) {
                        SafFile file = new SafFile(obb.getPath());

                        file.refreshSaf(getActivity());

                        if (file.exists() && file.isFile()) {
                            obbList.add(obb);
                        } else {
                            obb.delete();
                        }
                    }
                }
            } catch (Exception e) {
                this.publishProgress(new String[]{StringDecoder.decode(StringDecoder.decode(""))});
            }

            return obbList;
        }

        /**
         * Only the first published value is shown.
         */
        protected void showProgress(String[] progress) {
            Toast.makeText(getActivity(), progress[0], Toast.LENGTH_SHORT).show();
        }

        /**
         * Runs in place of onLoaded when loadData or onLoadingChanged cancelled the task, so the
         * dialog and spinner still close.
         */
        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (refreshLayout.isShown()) {
                refreshLayout.setRefreshing(false);
            }
        }

        protected void onLoaded(List<ObbData> results) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (refreshLayout.isShown()) {
                refreshLayout.setRefreshing(false);
            }

            // Three loaded records, for example, give a selected index of 3, which
            // AddClickListener then passes on.
            setSelectedIndex(results.size());

            adapter.setItems(results);

            // With exactly one record and needsRefresh set, that record becomes checked; with two
            // or more records, or with the flag clear, nothing is checked automatically.
            if (results.size() == 1 && getNeedsRefresh()) {
                setNeedsRefresh(false);
                ensureFirstChecked();
            }

            if (results.size() < 1) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
        }

        // the raw AsyncTask callbacks hand over to the typed methods above
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because loadData passes a String[] as the varargs array.
            return loadInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((List<ObbData>) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress((String[]) values);
        }
    }
}
