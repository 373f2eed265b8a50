/*
 * Loads a list of file entries in the background, shows them in a refreshable list, and lets the
 * user check entries and act on the checked ones. A ModListLoader fills the adapter through
 * onListLoaded, and each list that arrives while the initialized flag is false starts an
 * ObbLoadTask scan whose results return through onMessage or onObbSelected. Checked FILE entries
 * drive the count label and whether the two action buttons are shown; those buttons start a scan
 * or a RemoveModsTask, which reloads the list when done. Confirming a selected ObbData hands the
 * checked entries and their summed size to an ExtractTask.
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
import com.cc.dsmmNew.entity.ObbData;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.extract.ExtractTask;
import com.cc.dsmmNew.extract.FilePreview;
import com.cc.dsmmNew.task.ModListLoader;
import com.cc.dsmmNew.task.ObbLoadTask;
import com.cc.dsmmNew.task.RemoveModsTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ObbFileFragment extends BaseFragment implements EntryCheckListener, ObbListListener
{

	private View rootView;

	private SwipeRefreshLayout refreshLayout;

	private RecyclerView listView;
	private GridListAdapter adapter;
	private ModListLoader loadTask;
	private FilePreview detailDialog;

	private TextView countText;
	private TextView emptyText;
	private MoveButton scanButton;
	private MoveButton removeButton;
	private CheckBox selectAllBox;

	private ObbLoadTask scanTask;
	/**
	 * Set from outside; onLoadingChanged consumes it when the fragment is shown again, clearing it
	 * before reloading so one flag yields one reload.
	 */
	private boolean reloadPending;
	/**
	 * Sum of getSize over the entries gathered by the last collectSelected call, passed to
	 * ExtractTask as its size limit.
	 */
	private long selectedSize = 0;

	/**
	 * While false, every finished list load triggers scanMods(false); only DismissClickListener
	 * sets it to true.
	 */
	private boolean initialized;

	public void setReloadPending(boolean reloadPending)
	{
		this.reloadPending = reloadPending;
	}

	public boolean isReloadPending()
	{
		return reloadPending;
	}

	public void setSelectedSize(long selectedSize)
	{
		this.selectedSize = selectedSize;
	}

	public long getSelectedSize()
	{
		return selectedSize;
	}

	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	private static ObbFileFragment instance;

	/**
	 * Creates the shared instance on first call and returns that same object afterwards.
	 */
	public static ObbFileFragment getInstance()
	{
		if (instance == null)
		{
			instance = new ObbFileFragment();
		}
		return instance;
	}

	public ObbFileFragment()
	{
		setTitle(StringDecoder.decode(StringDecoder.decode("")));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching, because the container adds the returned view itself.
		rootView = inflater.inflate(R.layout.al, container, false);
		// Runs on every view creation, so listeners are rebound and a fresh list load starts each
		// time.
		initViews();
		return rootView;
	}

	@Override
	public void initViews()
	{
		selectAllBox = rootView.findViewById(R.id.da);
		countText = rootView.findViewById(R.id.db);
		emptyText = rootView.findViewById(R.id.dg);
		removeButton = rootView.findViewById(R.id.df);
		scanButton = rootView.findViewById(R.id.de);
		// Both buttons start hidden; updateSelectionUi shows them only once at least one FILE
		// entry is checked.
		removeButton.setVisibility(View.GONE);
		scanButton.setVisibility(View.GONE);
		refreshLayout = rootView.findViewById(R.id.dc);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		refreshLayout.setDistanceToTriggerSync(350);
		refreshLayout.setSize(SwipeRefreshLayout.LARGE);
		adapter = new GridListAdapter(getActivity());
		adapter.setListener(this);
		listView = rootView.findViewById(R.id.dd);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		listView.setHasFixedSize(true);
		listView.setAdapter(adapter);
		bindButtons();
		// Called last so that the adapter, views and listeners that onListLoaded writes into
		// already exist.
		reloadList();
	}

	@Override
	public void onLoadingChanged(boolean hidden)
	{
		// Hiding stops the spinner and cancels both background tasks; showing again reloads only
		// if a reload was requested meanwhile.
		if (hidden)
		{
			refreshLayout.setRefreshing(false);
			refreshLayout.destroyDrawingCache();
			refreshLayout.clearAnimation();
			cancelTask(loadTask);
			cancelTask(scanTask);
		}
		else if (!hidden && this.isReloadPending())
		{
			this.setReloadPending(false);
			reloadList();
		}
	}

	@Override
	public void onRefresh()
	{
		reloadList();
	}

	public synchronized void reloadList()
	{
		// Cancelling first makes isTaskRunning false for the old loader, so each call goes on to
		// start a new ModListLoader.
		cancelTask(loadTask);
		if (!isTaskRunning(loadTask))
		{
			loadTask = new ModListLoader(getActivity());
			loadTask.setListener(this);
			loadTask.execute();
		}
	}

	/**
	 * applyResult is false for the automatic scan after a list load and true when the scan button
	 * starts it.
	 */
	public synchronized void scanMods(boolean applyResult)
	{
		cancelTask(scanTask);
		if (!isTaskRunning(scanTask))
		{
			scanTask = new ObbLoadTask(getActivity(), applyResult);
			scanTask.setCallback(this);
			scanTask.execute();
		}
	}

	public boolean isTaskRunning(AsyncTask task)
	{
		// Unlike isAnyTaskRunning, a task that is running but already cancelled counts as not
		// running here.
		return task != null && task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled();
	}

	public boolean isAnyTaskRunning()
	{
		return (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
				|| (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING);
	}

	private void cancelTask(AsyncTask task)
	{
		// Null, pending and finished tasks are left untouched; only a running task is interrupted.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
		{
			task.cancel(true);
		}
	}

	@Override
	public void onListLoaded(List<FileEntry> items)
	{
		if (refreshLayout.isRefreshing())
		{
			refreshLayout.setRefreshing(false);
		}
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
		updateSelectionUi();
		updateEmptyView();
		// Chains the scan after the load, so scan results always refer to the list just shown.
		if (!this.isInitialized())
		{
			scanMods(false);
		}
	}

	@Override
	public void refresh()
	{
		// Rebuilds the search path entry and refreshes it; if it is missing or is a plain file,
		// the main activity sets the path up again.
		SafFile searchDir = new SafFile(AppConfig.modsSearchPath);
		searchDir.refreshSaf(getActivity());
		if (!searchDir.exists() || searchDir.isFile())
		{
			((MainActivity) BaseActivity.acContext).initSearchModPath();
		}
	}

	@Override
	public void onMessage(String msg)
	{
		// Marks the list fragment's data as changed before showing the result, so it reloads when
		// next displayed.
		ObbListFragment.getInstance().setDataChanged(true);
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(StringDecoder.decode(StringDecoder.decode("")));
		dlg.setMessage(msg);
		// The negative button navigates to the list fragment; only the neutral button sets
		// initialized, which stops further automatic scans.
		dlg.setNegativeButton(StringDecoder.decode(StringDecoder.decode("")), new NavigateClickListener());
		dlg.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), new DismissClickListener());
		dlg.show();
	}

	@Override
	public void onObbSelected(ObbData item)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(StringDecoder.decode(StringDecoder.decode("")));
		dlg.setMessage(new StringBuilder().append(new StringBuilder()
				.append(StringDecoder.decode(StringDecoder.decode("")))
				.append(item.getName()).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString());
		// The positive button starts extraction into this item; the neutral button has no listener
		// and only closes the dialog.
		dlg.setPositiveButton(StringDecoder.decode(StringDecoder.decode("")), new ConfirmMoveClickListener(item));
		dlg.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), (DialogInterface.OnClickListener)null);
		dlg.show();
	}

	@Override
	public void onItemChecked(FileEntry entry, CheckBox checkBox)
	{
		// Once anything is checked, a tap toggles the entry; with nothing checked it opens a
		// preview instead.
		if (countSelected() > 0)
		{
			if (entry.isChecked())
			{
				entry.setChecked(false);
			}
			else
			{
				entry.setChecked(true);
			}
			// The row's checkbox is updated directly because the adapter is not notified here.
			checkBox.setChecked(entry.isChecked());
			updateSelectionUi();
		}
		else
		{
			// One FilePreview is reused; it is not reshown for a new entry while it is still
			// loading.
			if (detailDialog == null)
			{
				detailDialog = new FilePreview(getActivity(), entry);
				detailDialog.show();
			}
			else if (!detailDialog.isLoading())
			{
				detailDialog.setItem(entry);
				detailDialog.show();
			}
		}
	}

	@Override
	public void onItemSelected(FileEntry entry)
	{}

	/**
	 * Toggles the entry whatever the current selection count, then refreshes only the label and
	 * buttons.
	 */
	@Override
	public void onItemAction(FileEntry entry)
	{
		if (entry.isChecked())
		{
			entry.setChecked(false);
		}
		else
		{
			entry.setChecked(true);
		}
		updateSelectionUi();
	}

	/**
	 * Builds the label from the checked count and getItemCount, and fades the buttons in or out
	 * only when both share the same visibility.
	 */
	public void updateSelectionUi()
	{
		try
		{
			int selected = countSelected();
			if (selected > 0)
			{
				countText.setText(new StringBuilder().append(new StringBuilder()
						.append(new StringBuilder().append(StringDecoder.decode(StringDecoder.decode("")))
								.append(selected).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString())
								.append(getItemCount()).toString());
				if (removeButton.getVisibility() == View.GONE && scanButton.getVisibility() == View.GONE)
				{
					removeButton.setVisibility(View.VISIBLE);
					scanButton.setVisibility(View.VISIBLE);
					// One animation object is shared, so both buttons fade in together over 800
					// ms.
					AlphaAnimation anim = new AlphaAnimation(0.1F, 1.0F);
					anim.setDuration(800);
					scanButton.startAnimation(anim);
					removeButton.startAnimation(anim);
				}
			}
			else
			{
				// countSelected is never negative, so this branch is the nothing-checked case.
				if (selected == 0)
				{
					int total = getItemCount();
					// When the loader reports checked entries the label shows the total and that
					// count; otherwise it shows the total twice.
					if (loadTask.getCheckedCount() > 0)
					{
						countText.setText(new StringBuilder().append(new StringBuilder()
								.append(new StringBuilder().append(StringDecoder.decode(StringDecoder.decode("")))
										.append(total).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString())
										.append(loadTask.getCheckedCount()).toString());
					}
					else
					{
						countText.setText(new StringBuilder().append(new StringBuilder()
								.append(new StringBuilder().append(StringDecoder.decode(StringDecoder.decode("")))
										.append(total).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString())
										.append(total).toString());
					}
					if (removeButton.getVisibility() == View.VISIBLE && scanButton.getVisibility() == View.VISIBLE)
					{
						removeButton.setVisibility(View.GONE);
						scanButton.setVisibility(View.GONE);
						AlphaAnimation anim = new AlphaAnimation(1.0F, 0.1F);
						anim.setDuration(800);
						scanButton.startAnimation(anim);
						removeButton.startAnimation(anim);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and swallowed, which can leave the label or buttons half
			// updated.
			e.printStackTrace();
		}
	}

	private int countSelected()
	{
		int count = 0;
		for (FileEntry item : adapter.getItems())
		{
			// Only FILE entries count; entries in other modes never add to the selection.
			if (item.getMode() == FileEntry.EntryMode.FILE)
			{
				if (item.isChecked())
				{
					count++;
				}
			}
		}
		return count;
	}

	private List<FileEntry> collectSelected()
	{
		// Recomputes the total from zero on each call; for checked files of sizes 100 and 250 it
		// ends at 350.
		setSelectedSize(0);
		List<FileEntry> result = new ArrayList<FileEntry>();
		for (FileEntry item : adapter.getItems())
		{
			if (item.getMode() == FileEntry.EntryMode.FILE)
			{
				if (item.isChecked())
				{
					result.add(item);
					setSelectedSize(this.getSelectedSize() + item.getSize());
				}
			}
		}
		return result;
	}

	// the adapter holds one entry more than the counted items
	private int getItemCount()
	{
		// Example: 5 adapter entries report 4, while an empty adapter reports 0 rather than -1.
		if (adapter.getItems().size() == 0)
		{
			return adapter.getItems().size();
		}
		return adapter.getItems().size() - 1;
	}

	private void updateEmptyView()
	{
		// A single-entry adapter also counts as empty, since getItemCount reports 0 for it.
		if (getItemCount() < 1)
		{
			emptyText.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyText.setVisibility(View.GONE);
		}
	}

	private void bindButtons()
	{
		// The remove button is wired to MergeClickListener, which runs a RemoveModsTask on the
		// checked entries.
		selectAllBox.setOnClickListener(new SelectAllClickListener());
		scanButton.setOnClickListener(new ScanClickListener());
		removeButton.setOnClickListener(new MergeClickListener());
	}

	class NavigateClickListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			((MainActivity) BaseActivity.acContext).switchContent(ObbListFragment.getInstance());
			((MainActivity) BaseActivity.acContext).checkedNavigationViewItem(R.id.fz);
			((MainActivity) BaseActivity.acContext).openDrawerLayout();
		}

	}

	class DismissClickListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setInitialized(true);
		}

	}

	class ConfirmMoveClickListener implements DialogInterface.OnClickListener
	{

		private final ObbData item;

		ConfirmMoveClickListener(ObbData item)
		{
			this.item = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only the select-all box is cleared; entries keep their checked state so
			// collectSelected can still read them.
			selectAllBox.setChecked(false);
			File outputDir = new File(AppConfig.logDir);
			if (!outputDir.exists() || outputDir.isFile())
			{
				// Ensures the output directory exists before the extraction task starts.
				outputDir.mkdirs();
			}
			ExtractTask task = new ExtractTask(getActivity(), item.getPath());
			// collectSelected must run before getSelectedSize, because it recomputes the total the
			// next line reads.
			task.setEntries(collectSelected());
			task.setSizeLimit(getSelectedSize());
			task.execute();
		}
	}

	class SelectAllClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// The box has already toggled when this runs: checked marks every FILE entry,
			// unchecked clears them, and other modes stay as they were.
			if (selectAllBox.isChecked())
			{
				// selects all file entries
				for (FileEntry item : adapter.getItems())
				{
					if (item.getMode() == FileEntry.EntryMode.FILE)
					{
						if (item.isChecked())
						{
							item.setChecked(true);
						}
						else if (item.getMode() == FileEntry.EntryMode.FILE)
						{
							item.setChecked(true);
						}
					}
				}
			}
			else
			{
				for (FileEntry item : adapter.getItems())
				{
					if (item.getMode() == FileEntry.EntryMode.FILE)
					{
						item.setChecked(false);
					}
				}
			}
			// A full notify is used because any number of rows may have changed.
			adapter.notifyDataSetChanged();
			updateSelectionUi();
		}
	}

	class ScanClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// A scan needs at least one checked entry; otherwise only a short toast is shown.
			if (countSelected() > 0)
			{
				scanMods(true);
			}
			else
			{
				Toast.makeText(getActivity(), StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
			}
		}
	}

	class MergeClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// With nothing checked the click does nothing; otherwise the task asks for
			// confirmation on the checked entries.
			if (countSelected() > 0)
			{
				RemoveModsTask task = new RemoveModsTask(getActivity());
				task.setListener(new MergeCallback());
				task.showConfirmDialog(collectSelected());
			}
		}

		/**
		 * After removal, clears the select-all box and reloads the list so removed entries
		 * disappear.
		 */
		private class MergeCallback implements RemoveModsTask.Listener
		{

			@Override
			public void onDone()
			{
				selectAllBox.setChecked(false);
				reloadList();
			}
		}
	}
}
