/*
 * Activity screen for creating, editing or deleting an OBB archive entry made of a display name
 * and a file path, prefilled from launch intent extras when they are present. The path comes from
 * typing, from a folder browser rooted at the parent of the app's OBB directory, or from an item
 * picked in a list dialog. Picking an item runs ZipCheckTask, whose callback builds a folder and
 * file path under that parent directory and, if the file is missing, offers to create an empty
 * archive there, falling back to the Storage Access Framework when plain file access fails. Saving
 * validates the path and either updates the selected entry in ObbListFragment or saves a new
 * ObbData; deleting removes the selected entry; both set result code 100 and finish.
 */
package com.cc.dsmmNew.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.entity.ModItem;
import com.cc.dsmmNew.entity.ObbData;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.task.ZipCheckTask;
import com.cc.dsmmNew.views.FolderPickerDialog;
import com.cc.dsmmNew.views.FolderPickerDialog2;

import hook.ActivityHook;

import java.io.File;
import java.util.List;

import org.apache.tools.zip.ZipOutputStream;

public class AddObbActivity extends AppCompatActivity
{
	/**
	 * Display name; when it is left empty on save, a title is built from decoded text plus an
	 * integer intent extra plus one.
	 */
	private EditText nameEdit;
	/**
	 * Archive file path; any text placed here is only validated when saveObbEntry runs.
	 */
	private EditText pathEdit;
	private Button pathPickButton;
	private Button appPickButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ActivityHook.beforeCreate(this, StringDecoder.decode(StringDecoder.decode("")));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a1);
		setupActionBar();
		// initViews must run before bindListeners, which sets listeners on the buttons it looks
		// up; reversing them would dereference null buttons.
		initViews();
		bindListeners();
	}
	
	private void setupActionBar()
	{
		setTitle(StringDecoder.decode(StringDecoder.decode("")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void initViews()
	{
		nameEdit = findViewById(R.id.ce);
		pathEdit = findViewById(R.id.cf);
		pathPickButton = findViewById(R.id.cg);
		appPickButton = findViewById(R.id.ch);
		Intent intent = getIntent();
		// When the name extra is present the field is prefilled and the cursor moved to its end;
		// the instanceof check guards the cast, and any failure is only logged.
		if (intent.getStringExtra(StringDecoder.decode(StringDecoder.decode(""))) != null)
		{
			nameEdit.setText(intent.getStringExtra(StringDecoder.decode(StringDecoder.decode(""))));
			try
			{
				CharSequence nameInput = nameEdit.getText();
				if ((nameInput instanceof Spannable)) {
					Selection.setSelection((Spannable) nameInput, nameInput.length());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The path extra is applied independently of the name extra, so either can be prefilled
		// alone.
		if (intent.getStringExtra(StringDecoder.decode(StringDecoder.decode(""))) != null) {
			pathEdit.setText(intent.getStringExtra(StringDecoder.decode(StringDecoder.decode(""))));
		}
	}
	
	private void bindListeners()
	{
		pathPickButton.setOnClickListener(new ChooseDirectoryListener());
		appPickButton.setOnClickListener(new ChooseObbListener());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Ids 1000 and 2000 are matched in onOptionsItemSelected (delete dialog and save), so a
		// change here needs the same change there.
		MenuItem deleteItem = menu.add(0, 1000, 0, StringDecoder.decode(StringDecoder.decode("")));
		deleteItem.setIcon(R.drawable.d1);
		deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem saveItem = menu.add(0, 2000, 0, StringDecoder.decode(StringDecoder.decode("")));
		saveItem.setIcon(R.drawable.d0);
		saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns false only for ids not handled here, leaving them to the framework; the up arrow
		// just finishes without saving.
		boolean ret = true;
		switch (item.getItemId())
		{
		case 1000:
			showDeleteDialog();
			break;
		case 2000:
			saveObbEntry();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Runs ZipCheckTask for the picked item with an empty argument array; ObbCopyCallback receives
	 * the folder and file names it reports and turns them into full paths.
	 */
	private void resolveObbPath(ModItem app)
	{
		ZipCheckTask task = new ZipCheckTask(this, app);
		task.setCallback(new ObbCopyCallback(app));
		task.execute(new String[0]);
	}
	
	/**
	 * A regular file that exists fills the path field and, only if the name field is empty, sets
	 * defaultName; a missing file or a directory leads to the create-file dialog instead.
	 * refreshSaf is called before the checks, matching the order in saveObbEntry.
	 */
	private void handlePickedPath(String targetDirPath, String targetFilePath, String defaultName)
	{
		SafFile obbFile = new SafFile(targetFilePath);
		obbFile.refreshSaf(this);
		if ((obbFile.exists()) && (!obbFile.isDirectory()))
		{
			pathEdit.setText(targetFilePath);
			if ((nameEdit.getText() == null) || (nameEdit.getText().toString().isEmpty()))
			{
				nameEdit.setText(defaultName);
				try
				{
					CharSequence name = nameEdit.getText();
					if ((name instanceof Spannable)) {
						Selection.setSelection((Spannable) name, name.length());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			// The target file is missing: offer to create it
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// Not cancelable, so it closes only through create (positive) or the neutral button,
			// which has no listener and just dismisses.
			dialog.setCancelable(false);
			dialog.setTitle(StringDecoder.decode(StringDecoder.decode("")));
			dialog.setMessage(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(targetFilePath).toString());
			dialog.setPositiveButton(StringDecoder.decode(StringDecoder.decode("")), new CreateObbFileListener(targetDirPath, targetFilePath, obbFile, defaultName));
			dialog.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), null);
			dialog.show();
		}
	}
	
	private void showDeleteDialog()
	{
		// Without the extra there is no stored entry to delete, so the screen simply closes.
		if (getIntent().getStringExtra(StringDecoder.decode(StringDecoder.decode(""))) == null)
		{
			finish();
		}
		else
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			View layout = getLayoutInflater().inflate(R.layout.aj, null);
			TextView message1 = layout.findViewById(R.id.d3);
			TextView message2 = layout.findViewById(R.id.d4);
			CheckBox deleteFileCheck = layout.findViewById(R.id.d5);
			deleteFileCheck.setText(StringDecoder.decode(StringDecoder.decode("")));
			message1.setText(StringDecoder.decode(StringDecoder.decode("")));
			message2.setText(StringDecoder.decode(StringDecoder.decode("")));
			dialog.setView(layout);
			// Only the negative button carries the delete action, passing along the checkbox; the
			// neutral button dismisses with no effect.
			dialog.setNegativeButton(StringDecoder.decode(StringDecoder.decode("")), new SaveChoiceListener(deleteFileCheck));
			dialog.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), null);
			dialog.show();
		}
	}
	
	/**
	 * Each check shows an alert and returns on failure, in order: text present, non-empty, file
	 * exists, not a directory, then an archive check for non-empty files only. A zero-length file
	 * skips that check, so an empty file created by CreateObbFileListener can be saved. Exceptions
	 * are only logged and the screen stays open.
	 */
	private void saveObbEntry()
	{
		try
		{
			if (pathEdit.getText() == null)
			{
				showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
				return;
			}
			String path = pathEdit.getText().toString();
			if ((path == null) || (path.isEmpty()))
			{
				showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
				return;
			}
			SafFile obbFile = new SafFile(path);
			obbFile.refreshSaf(this);
			if (!obbFile.exists())
			{
				showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
				return;
			}
			if (obbFile.isDirectory())
			{
				showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
				return;
			}
			// Non-empty files must be a valid archive, checked through SAF when not directly readable
			if (obbFile.length() != 0L) {
				if (obbFile.canRead())
				{
					// Rejected only when both ZipUtils and ZipUtils3 fail, so either one accepting
					// the file is enough.
					if ((!ZipUtils.isZipFile(path)) && (!ZipUtils3.isZipFile(path)))
					{
						showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
						return;
					}
				}
				else if (obbFile.isUseSaf())
				{
					DocumentFile documentFile = obbFile.getDocumentFile(this);
					if (documentFile == null)
					{
						showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
						return;
					}
					if (!ZipUtils2.isValidZip(this, documentFile))
					{
						showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
						return;
					}
				}
				else
				{
					// Neither directly readable nor reachable through SAF, so the file cannot be
					// checked and is refused.
					showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
					return;
				}
			}
			String title = null;
			if (nameEdit.getText() != null)
			{
				String nameText = nameEdit.getText().toString();
				if ((nameText != null) && (!nameText.isEmpty())) {
					title = nameText;
				}
			}
			Intent intent = getIntent();
			// Fallback title: decoded text followed by an integer extra plus one, e.g. an extra of
			// 2 gives suffix 3, and an absent extra (default 0) gives 1.
			if (title == null) {
				title = new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(intent.getIntExtra(StringDecoder.decode(StringDecoder.decode("")), 0) + 1).toString();
			}
			// With the edit extra present, the selected entry is updated instead of a new ObbData
			// being saved; a failed save shows a toast and keeps the screen open.
			if (intent.getStringExtra(StringDecoder.decode(StringDecoder.decode(""))) != null)
			{
				ObbListFragment.getInstance().updateSelected(title, path);
				setResult(100);
				finish();
			}
			else if (new ObbData(title, path).save())
			{
				setResult(100);
				finish();
			}
			else
			{
				showToast(StringDecoder.decode(StringDecoder.decode("")));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		// Back closes without saving or setting a result, so the caller gets the default canceled
		// result.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * No buttons are set, so these alerts close only by cancelling, for example with back.
	 */
	private void showAlert(String title, String msg)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.show();
	}
	
	private void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Creates the missing file after the user confirms, then fills the fields if targetFile
	 * reports that it exists.
	 */
	class CreateObbFileListener
			implements DialogInterface.OnClickListener
	{
		private final String dirPath;
		private final String filePath;
		private final SafFile targetFile;
		private final String defaultName;
		
		CreateObbFileListener (String targetDirPath, String targetFilePath, SafFile obbFile, String defaultName)
		{
			dirPath = targetDirPath;
			filePath = targetFilePath;
			targetFile = obbFile;
			this.defaultName = defaultName;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				// Direct access is used when the parent of the app's OBB directory is readable:
				// mkdir makes one folder level, and opening then closing a ZipOutputStream writes
				// an empty archive.
				File obbDirFile = new File(AddObbActivity.this.getObbDir().getParent());
				if (obbDirFile.canRead())
				{
					File file = new File(dirPath);
					if (!file.exists()) {
						file.mkdir();
					}
					File obbFile = new File(filePath);
					ZipOutputStream zipOutput = new ZipOutputStream(obbFile);
					zipOutput.close();
					AddObbActivity.this.showToast(StringDecoder.decode(StringDecoder.decode("")));
				}
				else
				{
					// No direct access: create the folder and file through the Storage Access Framework
					Uri treeUri = DocumentFileHelper.toUri(obbDirFile.getPath());
					// Tree access to the OBB parent; if it can't be opened or read, a failure
					// toast is shown.
					DocumentFile documentFile = DocumentFile.fromTreeUri(AddObbActivity.this, treeUri);
					if ((documentFile != null) && (documentFile.canRead()))
					{
						DocumentFile targetDocument = null;
						SafFile targetFolder = new SafFile(dirPath);
						targetFolder.refreshSaf(AddObbActivity.this);
						if (!targetFolder.exists()) {
							// The folder is created directly under the tree root by name, which
							// fits dirPath as ObbCopyCallback builds it, one level below the OBB
							// parent.
							targetDocument = documentFile.createDirectory(targetFolder.getName());
						}
						String mimeType = StringDecoder.decode(StringDecoder.decode(""));
						File obbFile = new File(filePath);
						// If no folder was created here (it already existed) or the new one can't
						// be read, the file is created in the existing folder through
						// DocumentsContract; if that folder can't be opened or read, nothing is
						// shown. A null from either create call means failure.
						if ((targetDocument == null) || (!targetDocument.canRead()))
						{
							Uri parentUri = DocumentFileHelper.toUri(dirPath);
							DocumentFile parentDocument = DocumentFile.fromSingleUri(AddObbActivity.this, parentUri);
							if ((parentDocument != null) && (parentDocument.canRead())) {
								if (DocumentsContract.createDocument(AddObbActivity.this.getContentResolver(), parentUri, mimeType, obbFile.getName()) != null) {
									AddObbActivity.this.showToast(StringDecoder.decode(StringDecoder.decode("")));
								} else {
									AddObbActivity.this.showToast(StringDecoder.decode(StringDecoder.decode("")));
								}
							}
						}
						else if (targetDocument.createFile(mimeType, obbFile.getName()) != null)
						{
							AddObbActivity.this.showToast(StringDecoder.decode(StringDecoder.decode("")));
						}
						else
						{
							AddObbActivity.this.showToast(StringDecoder.decode(StringDecoder.decode("")));
						}
					}
					else
					{
						AddObbActivity.this.showToast(StringDecoder.decode(StringDecoder.decode("")));
					}
				}
			}
			catch (Exception e)
			{
				// Failure is reported by toast, but control still reaches the existence check
				// below.
				AddObbActivity.this.showToast(StringDecoder.decode(StringDecoder.decode("")));
			}
			if (targetFile.exists())
			{
				pathEdit.setText(filePath);
				if ((nameEdit.getText() == null) || (nameEdit.getText().toString().isEmpty()))
				{
					nameEdit.setText(defaultName);
					try
					{
						CharSequence text = nameEdit.getText();
						if ((text instanceof Spannable)) {
							Selection.setSelection((Spannable) text, text.length());
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	class ChooseObbListener
			implements View.OnClickListener
	{
		ChooseObbListener() {}
		
		@Override
		public void onClick(View v)
		{
			// The selected ModItem is passed to resolveObbPath; the callback is registered before
			// load.
			FolderPickerDialog appPicker = new FolderPickerDialog(AddObbActivity.this);
			
			appPicker.onItemClick(new ObbPickedCallback());
			appPicker.load();
		}
		
		class ObbPickedCallback
				implements FolderPickerDialog.SelectionCallback
		{
			ObbPickedCallback() {}
			
			@Override
			public void onItemSelected(ModItem app)
			{
				resolveObbPath(app);
			}
		}
	}
	
	class ObbCopyCallback
			implements ZipCheckTask.ResultCallback
	{
		private final ModItem app;
		
		ObbCopyCallback(ModItem app)
		{
			this.app = app;
		}
		
		@Override
		public void accept(String folderName, String fileName)
		{
			// Paths are joined as OBB parent plus decoded text plus folderName, then plus decoded
			// text plus fileName; the item's title becomes the default name.
			String targetDirPath = new StringBuffer().append(new StringBuffer().append(AddObbActivity.this.getObbDir().getParent()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()).append(folderName).toString();
			String targetFilePath = new StringBuffer().append(new StringBuffer().append(targetDirPath).append(StringDecoder.decode(StringDecoder.decode(""))).toString()).append(fileName).toString();
			handlePickedPath(targetDirPath, targetFilePath, app.getTitle());
		}
	}
	
	class SaveChoiceListener
			implements DialogInterface.OnClickListener
	{
		private final CheckBox deleteFileCheck;
		
		SaveChoiceListener(CheckBox deleteFileCheck)
		{
			this.deleteFileCheck = deleteFileCheck;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The checkbox state becomes deleteSelected's flag, and the result code is the same
			// 100 as a save.
			if (deleteFileCheck.isChecked()) {
				ObbListFragment.getInstance().deleteSelected(true);
			} else {
				ObbListFragment.getInstance().deleteSelected(false);
			}
			setResult(100);
			finish();
		}
	}
	
	class ChooseDirectoryListener
			implements View.OnClickListener
	{
		ChooseDirectoryListener() {}
		
		@Override
		public void onClick(View v)
		{
			FolderPickerDialog2 dialog = new FolderPickerDialog2(AddObbActivity.this);
			// Multi-select capped at one entry, with no parent entry or hidden files, starting at
			// the parent of the app's OBB directory.
			dialog.setMultiSelect(true);
			dialog.setMaxSelection(1);
			dialog.setShowParentEntry(false);
			dialog.setShowHidden(false);
			dialog.setPath(AddObbActivity.this.getObbDir().getParent());
			dialog.setSelectionListener(new DirectoryPickedCallback());
			dialog.show();
		}
		
		class DirectoryPickedCallback
				implements FolderPickerDialog2.SelectionListener
		{
			DirectoryPickedCallback() {}
			
			@Override
			public void onSelected(List<SafFile> selection, String rootPath)
			{
				// Anything other than exactly one selected entry shows a short toast; the chosen
				// path is not checked here but later, by saveObbEntry.
				if (selection.size() == 1) {
					pathEdit.setText(selection.get(0).getPath());
				} else {
					Toast.makeText(AddObbActivity.this, StringDecoder.decode(StringDecoder.decode("")), 0).show();
				}
			}
		}
	}
}
