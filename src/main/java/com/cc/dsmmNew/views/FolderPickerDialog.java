/*
 * Loads a list of ModItem rows in the background with ListLoadTask and, once they arrive, shows
 * them in a dialog built around a RecyclerView and CheckableListAdapter. A click on a row
 * dismisses the dialog and passes the row to the SelectionCallback registered through onItemClick.
 * The dialog field is set only when the loaded list is shown, and the click listener depends on
 * it. The callback may be set at any time before a row is clicked. If it is never set, the click
 * only closes the dialog.
 */
package com.cc.dsmmNew.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import com.cc.dsmmNew.R;
import com.cc.dsmmNew.adapter.CheckableListAdapter;
import com.cc.dsmmNew.entity.ModItem;
import com.cc.dsmmNew.task.ListLoadTask;

import java.util.List;

/**
 * Lists the installed user apps and hands the picked one to the callback
 */
public class FolderPickerDialog {
    /**
     * The activity supplies both the context for the loader and the inflater for the dialog
     * layout.
     */
    private Activity activity;
    private AlertDialog dialog;
    private SelectionCallback callback;

    public FolderPickerDialog(Activity activity) {
        this.activity = activity;
    }

    public void onItemClick(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns at once. The dialog appears later, when the task reports its list through
     * AppsLoadedListener.
     */
    public void load() {
        ListLoadTask task = new ListLoadTask(activity);
        task.setListener(new AppsLoadedListener());
        task.execute(new String[0]);
    }

    private void showApps(List<ModItem> apps) {
        RelativeLayout dialogView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.bd, null);
        RecyclerView recyclerView = dialogView.findViewById(R.id.fj);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        CheckableListAdapter adapter = new CheckableListAdapter();
        adapter.setItems(apps);
        adapter.setOnItemClickListener(new AppClickListener());
        recyclerView.setAdapter(adapter);
        // A new dialog is built for each loaded list, and the field is overwritten each time, so a
        // click always dismisses the most recently shown dialog.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(dialogView);
        dialog.show();
    }

    class AppsLoadedListener implements ListLoadTask.ListLoadCallback {
        @Override
        public void onLoaded(List<ModItem> apps) {
            showApps(apps);
        }
    }

    class AppClickListener implements CheckableListAdapter.ItemClickListener {
        @Override
        public void onItemClick(ModItem item) {
            // Dismissing comes before the callback, so the callback is free to open another window
            // without this dialog still on top.
            dialog.dismiss();
            if (callback != null) {
                callback.onItemSelected(item);
            }
        }
    }

    public interface SelectionCallback {
        void onItemSelected(ModItem item);
    }
}
