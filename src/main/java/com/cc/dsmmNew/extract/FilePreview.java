/*
 * Shows a preview dialog for a file entry, either a folder or an archive file, with a cover image
 * and label/value rows read from a key/value text file. show() inflates the layout, sets a default
 * cover and type text, then starts a MetadataLoader task if the path can be read directly or
 * through the document provider. The task parses metadata with parseMetadata, turns it into rows
 * with buildRows and decodes a cover image in the background, then onPostExecute fills the shared
 * views and shows the dialog. The loading flag is set at the start of show and cleared when the
 * dialog closes, the task is cancelled, no rows were produced, or no access route exists.
 */
package com.cc.dsmmNew.extract;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.dsmmNew.R;
import com.cc.dsmmNew.adapter.ClipboardListAdapter;
import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.archive.PathUtils;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.views.ArchiveBrowserDialog;
import com.cc.dsmmNew.views.FolderPickerDialog2;
import com.strings.crypto.codec.core.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.a.a.a.y;

public class FilePreview {
	
	/**
	 * Entry being previewed; its path decides folder or archive handling and is read again by the
	 * loader and by the open button at click time, so calling setItem changes what all of them
	 * use.
	 */
	private FileEntry item;
	private Activity activity;
	private RecyclerView rowList;
	private ImageView coverView;
	private ClipboardListAdapter rowAdapter;
	/**
	 * Built in show and handed to the result dialog in onPostExecute, so the task must be started
	 * by show after this view exists.
	 */
	private View dialogView;
	/**
	 * Task started by the latest show; the cancel button of the timeout dialog cancels whatever
	 * task this field holds at click time.
	 */
	private MetadataLoader loader;
	/**
	 * True from the start of show until the preview is closed, dismissed or cancelled, or ends
	 * without rows; callers can poll isLoading to avoid opening a second preview.
	 */
	private boolean loading;
	public FilePreview(Activity activity,FileEntry item){
		this.activity=activity;
		this.item=item;
	}
	
	public void setItem(FileEntry item){
		this.item=item;
	}

	private void setLoading(boolean loading){
		this.loading=loading;
	}
	
	public boolean isLoading(){
		return loading;
	}

	public void show() { 
		setLoading(true);
		dialogView = activity.getLayoutInflater().inflate(R.layout.b_, null);
		TextView nameView=dialogView.findViewById(R.id.fb);
		TextView infoView=dialogView.findViewById(R.id.fc);
		rowList =dialogView.findViewById(R.id.fd);
		rowList.setLayoutManager(new LinearLayoutManager(activity));
		rowList.setHasFixedSize(true);
		rowAdapter =new ClipboardListAdapter(activity);
		rowList.setAdapter(rowAdapter);
		coverView=dialogView.findViewById(R.id.fa);
		// A path that does not exist also takes the folder branch, because isFile returns false
		// for it.
		File file=new File(item.getPath());
		if(file.isFile()){
			infoView.setText(item.getType()+" "+item.getSizeText());
			//load here cover image default
			coverView.setImageResource(R.drawable.archive);
			nameView.setText(item.getName());
		}else{
			//folder
			infoView.setText(item.getType());
			coverView.setImageResource(R.drawable.folder2);
			nameView.setText(item.getName());
		}
		// Direct java.io access is preferred; the document provider is used only when the path is
		// a provider path and a DocumentFile is found. With neither route no task runs and no
		// dialog is shown.
		if(file.canRead()){
			//access normally
			loader=new MetadataLoader(true);
			loader.execute();
		}else if(DocumentFileHelper.isSafPath(file) 
			&&DocumentFileHelper.findDocumentFile(activity, item.getPath())!=null){
			//access via document provider
			loader=new MetadataLoader(false);
			loader.execute();
		}else{
			setLoading(false);
		}
		
	}
	
	/*
	 * Loads the metadata rows and the cover image of the item,
	 * then shows them in a dialog
	 */
	private class MetadataLoader extends AsyncTask<String,Integer,List<String[]>> {
		/**
		 * Explicit handle on the outer instance, used by the nested listener classes to reach its
		 * item, activity and loader.
		 */
		private final FilePreview owner=FilePreview.this;
		/**
		 * Written on the background thread and read in onPostExecute; left null, the default
		 * drawable chosen in show stays.
		 */
		private Bitmap cover;
		/**
		 * May be replaced by TimeoutRunnable, so onPostExecute and onCancelled dismiss whichever
		 * instance is current when they run.
		 */
		private AlertDialog progressDialog;
		/**
		 * True reads through File and ZipFile, false through the document provider.
		 */
		private boolean directAccess;
		/**
		 * Kept in a field so each metadata entry parsed overwrites it and the last one wins;
		 * doInBackground returns it.
		 */
		private List<String[]> rows;
		public MetadataLoader(boolean directAccess) {
			this.directAccess=directAccess;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new AlertDialog.Builder(activity).create();
			progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
			progressDialog.getWindow().setDimAmount(0);
			progressDialog.setCancelable(false);
			// The Handler is created on the UI thread in onPreExecute, so the runnable runs there
			// 6000 ms later whether or not the task is still working.
			new Handler().postDelayed(new TimeoutRunnable(), 6000);
			progressDialog.show();
		}
		
		
		/*
		 * Replaces the progress dialog with a cancellable one
		 * if the metadata loading is taking too long
		 */
		class TimeoutRunnable implements Runnable{
			private MetadataLoader loader=MetadataLoader.this;
			
			@Override
			public void run() {
				// The isShowing check makes the timeout do nothing once onPostExecute or
				// onCancelled has already dismissed the dialog.
				if(loader.progressDialog!=null&& loader.progressDialog.isShowing()){
					loader.progressDialog.dismiss();
					loader.progressDialog = new AlertDialog.Builder(loader.owner.activity).create();
					loader.progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
					loader.progressDialog.setCancelable(false);
					loader.progressDialog.getWindow().setDimAmount(0);
					class CancelListener implements DialogInterface.OnClickListener{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancels only while the task is running; cancel(true) makes
							// isCancelled true, which the zip loops check once per entry, and
							// AsyncTask then calls onCancelled instead of onPostExecute.
							if(loader.owner.loader!=null
								&&loader.owner.loader.getStatus() == MetadataLoader.Status.RUNNING){
								loader.owner.loader.cancel(true);
							}
						}
					}
					loader.progressDialog.setButton(StringDecoder.decode(StringDecoder.decode("")),new CancelListener());
					loader.progressDialog.show();
				}
			}
		}
		
		

		
		@Override
		protected List<String[]> doInBackground(String... params) {
			ZipFile directArchive=null;
			y documentArchive=null;
			String coverEntryName="";
			Map<String, ZipEntry> images=new HashMap<String, ZipEntry>();
			ZipEntry defaultImage=null;
			Map<String,Object> meta=null;
			ZipEntry coverEntry=null;
			try{
				if(!new File(item.getPath()).isFile()){
					//folder: read metadata from a file inside it, use the first image as cover
					File file=new File(item.getPath()+StringDecoder.decode(StringDecoder.decode("")));
	
					if(directAccess){
						meta=parseMetadata(new FileInputStream(file));
					}else{
						DocumentFile docFile=DocumentFileHelper.findDocumentFile(activity, file.getAbsolutePath());
						// A null DocumentFile throws here; the exception is caught below and rows
						// stays null, so no dialog appears.
						InputStream in = activity.getContentResolver().openInputStream(docFile.getUri());
						if(in!=null){
							meta=parseMetadata(in);
						}
					}
	
					if(meta!=null){
						this.rows =buildRows(meta,item.getPath());
					}
					
					if(directAccess){
						File firstImage=FileUtils.findFirstFile(item.getPath());
		
						if(firstImage!=null){
							cover=ImageDecoder.decodeFile(firstImage);
						}
					}else{
						DocumentFile docFileFolder=DocumentFileHelper.findDocumentFile(activity, item.getPath());
						if(docFileFolder!=null
							&&docFileFolder.canRead()){
							File fileFolder=new File(item.getPath());
							// The folder listing comes from the provider, and the chosen file is
							// turned back into a Uri to open its stream.
							File firstImage=FileUtils.findFirstFileIn(DocumentFileHelper.listFiles(activity, fileFolder));
							if(firstImage!=null){
								Uri firstImageUri=DocumentFileHelper.toUri(firstImage.getPath());
								InputStream in=activity.getContentResolver().openInputStream(firstImageUri);
								if(in!=null){
									cover=ImageDecoder.decodeStream(in);
								}
							}
						}
					}
	
				}else{
					//archive: load metadata and cover from its entries
					if(directAccess){
						// Before any metadata entry is seen, coverEntryName is empty, so an image
						// ends the scan early only if its directory also gives an empty name.
						directArchive=new ZipFile(item.getPath());
						Enumeration<ZipEntry> e=directArchive.getEntries();
						while (e.hasMoreElements()) {
							
							// Checking once per entry lets the timeout dialog's cancel button stop
							// a long scan; returning null leads AsyncTask to call onCancelled.
							if(isCancelled()){
								return null;
							}
							ZipEntry entry=e.nextElement();
							
							if(entry.isDirectory()){
								continue;
							}
							
							if(entry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))){
								// The metadata entry's directory becomes the wanted cover
								// directory, so a later image from the same directory ends the
								// scan.
								coverEntryName=ZipUtils.entryDirectory(entry);
								//metadata entry
								if(directAccess){
									meta=parseMetadata(directArchive.getInputStream(entry));
								}else{
									meta=parseMetadata(documentArchive.a(entry));
								}
								if(meta!=null){
									this.rows=buildRows(meta,item.getPath());
								}
							}else if(entry.getName().toLowerCase().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
								
								// The first image seen is kept as the fallback cover for archives
								// with no image beside the metadata.
								if(defaultImage==null){
									defaultImage=entry;
								}
								String entryName=ZipUtils.entryDirectory(entry);
								// Later images from the same directory overwrite earlier ones, so
								// the map holds the last one seen per directory.
								images.put(entryName, entry);
								
								if(entryName.equals(coverEntryName)){
									//there was matching cover image found in Zip File
									coverEntry=entry;
									break;
								}
							}
						}
						// Looking up by directory also finds an image stored before the metadata
						// entry: for images "b/1", then metadata in "b/", the scan continues and
						// images.get returns "b/1"; if no image shares that directory, the first
						// image is used.
						if((coverEntry=images.get(coverEntryName))!=null){
							cover = ImageDecoder.decodeStream(directArchive.getInputStream(coverEntry));
						}else if(defaultImage!=null){
							cover = ImageDecoder.decodeStream(directArchive.getInputStream(defaultImage));
						}
					}else{//read via document provider
						DocumentFile docFile=DocumentFileHelper.findDocumentFile(activity, item.getPath());
						// Mirrors the direct branch step for step; only the source of entries and
						// streams differs.
						documentArchive=new y(activity, docFile);
						Enumeration<ZipEntry> e=documentArchive.a();
						while (e.hasMoreElements()) {
							if(isCancelled()){
								return null;
							}
							ZipEntry entry=e.nextElement();
							
							if(entry.isDirectory()){
								continue;
							}
							
							if(entry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))){
								coverEntryName=ZipUtils.entryDirectory(entry);
								//metadata entry
								if(directAccess){
									meta=parseMetadata(directArchive.getInputStream(entry));
								}else{
									meta=parseMetadata(documentArchive.a(entry));
								}
								if(meta!=null){
									this.rows=buildRows(meta,item.getPath());
								}
							}else if(entry.getName().toLowerCase().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
								
								if(defaultImage==null){
									defaultImage=entry;
								}
								String entryName=ZipUtils.entryDirectory(entry);
								images.put(entryName, entry);
								
								if(entryName.equals(coverEntryName)){
									//there was matching cover image found in Zip File
									coverEntry=entry;
									break;
								}
							}
						}
						if((coverEntry=images.get(coverEntryName))!=null){
							cover = ImageDecoder.decodeStream(documentArchive.a(coverEntry));
						}else if(defaultImage!=null){
							cover = ImageDecoder.decodeStream(documentArchive.a(defaultImage));
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				//close archive explicitly
				try {
					if(documentArchive!=null){
						documentArchive.close();
					}
					ZipFile.closeQuietly(directArchive);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return rows;
		}
		


		@Override
		protected void onProgressUpdate(Integer... args) {
	
		}

		@Override
		protected void onPostExecute(List<String[]> rows) {
			try{
				// The cover is applied even without rows, but the view is then never shown.
				if(cover!=null){
					coverView.setImageBitmap(cover);
				}
				// The dialog appears only when metadata produced rows; otherwise the loading flag
				// is cleared and nothing is shown.
				if(rows!=null){
					rowAdapter.setItems(rows);
					rowAdapter.notifyDataSetChanged();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					AlertDialog dialog = builder.create();
					dialog.setView(dialogView);
					dialog.getWindow().setDimAmount(0);
					class OpenClickListener implements DialogInterface.OnClickListener{
						private MetadataLoader loader=MetadataLoader.this;

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The type is checked again at click time: an archive opens in
							// ArchiveBrowserDialog by path or by DocumentFile, and a folder opens
							// FolderPickerDialog2 at its path listing files as well, with one
							// selection and no parent entry.
							if(new File(loader.owner.item.getPath()).isFile()){//Open
								if(loader.directAccess){
									ArchiveBrowserDialog browser=new ArchiveBrowserDialog(loader.owner.activity,loader.owner.item.getPath());
									browser.startLoading();
								}else{
									DocumentFile docFile=DocumentFileHelper.findDocumentFile(loader.owner.activity, loader.owner.item.getPath());
									if(docFile!=null
										&&docFile.canRead()){
										ArchiveBrowserDialog browser=new ArchiveBrowserDialog(loader.owner.activity,docFile,loader.owner.item.getPath());
										browser.startLoading();
									}
								}
							}else{//its a folder
								FolderPickerDialog2 folderPicker2=new FolderPickerDialog2(loader.owner.activity);
								folderPicker2.setDirectoriesOnly(false);
								folderPicker2.setPath(loader.owner.item.getPath());
								folderPicker2.setShowParentEntry(false);
								folderPicker2.setMultiSelect(false);
								folderPicker2.show();
							}
						}

					}
					dialog.setButton(StringDecoder.decode(StringDecoder.decode("")),new OpenClickListener() );
					class CloseClickListener implements DialogInterface.OnClickListener{
						private MetadataLoader loader=MetadataLoader.this;
						public void onClick(DialogInterface dialog, int which) {
							// AlertDialog buttons also dismiss the dialog, so the dismiss listener
							// clears the flag too; clearing it twice changes nothing.
							loader.owner.setLoading(false);
						}

					}
					dialog.setButton3(StringDecoder.decode(StringDecoder.decode("")),new CloseClickListener() );
					class DismissListener implements DialogInterface.OnDismissListener{
						private MetadataLoader loader=MetadataLoader.this;
						public void onDismiss(DialogInterface dialog) {
							// Covers every way the dialog closes, including the open button, back
							// press and a touch outside.
							loader.owner.setLoading(false);
						}
					}
					dialog.setOnDismissListener(new DismissListener());
					dialog.show();
				}else{
					setLoading(false);
				}
			}catch(Exception e){
				// A failure while building the dialog appears as a short toast with the exception
				// message.
				Toast.makeText(activity,e.getMessage(),Toast.LENGTH_SHORT).show();
			}finally{
				//just to make sure progressdialog closed
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
			}
		}
		@Override
		protected void onCancelled() {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			setLoading(false);
			Toast.makeText(activity, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Reads the stream line by line into a key/value map. Empty input gives an empty map rather
	 * than null, so callers still build rows; on an exception the map holds the lines parsed
	 * before it.
	 */
	private Map<String,Object> parseMetadata(InputStream in){
		Map<String,Object> props=null;
		Set<String> keys=new HashSet<String>();
		try {
			props=new HashMap<String,Object>();
			Scanner scanner=new Scanner(in);
			while(scanner.hasNextLine()){
				String data=scanner.nextLine();
				// A line is skipped if it lacks the separator, contains either of two counted
				// markers more than twice, or starts with a given prefix.
				if((data.indexOf(StringDecoder.decode(StringDecoder.decode("")))==-1
					||PathUtils.countOccurrences(data, StringDecoder.decode(StringDecoder.decode("")))>2
					||PathUtils.countOccurrences(data,StringDecoder.decode(StringDecoder.decode("")))>2
					||data.startsWith(StringDecoder.decode(StringDecoder.decode(""))))){
					continue;
				}

				String value=null;
				String key=null;
				// When the line has this marker, the value runs from one character past its first
				// occurrence up to the last occurrence of an end marker, if present; otherwise it
				// is everything after the separator.
				if(data.indexOf(StringDecoder.decode(StringDecoder.decode("")))!=-1){
					String rest=data.substring(data.indexOf(StringDecoder.decode(StringDecoder.decode("")))+1);
					value=rest;
					if(rest.lastIndexOf(StringDecoder.decode(StringDecoder.decode("")))!=-1){
						value=rest.substring(0,rest.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
					}
					value=value.trim();
				}else{
					value=data.substring(data.indexOf(StringDecoder.decode(StringDecoder.decode("")))+1).trim();
				}
					
				// The key is the trimmed text before the first separator, so separators inside the
				// value do not split it.
				key=data.substring(0, data.indexOf(StringDecoder.decode(StringDecoder.decode("")))).trim();
				//the first occurrence of a key wins
				if(keys.add(key)){
					props.put(key, value);
				}
			}
			// Closing the scanner also closes the stream passed in; on an exception this line is
			// skipped.
			scanner.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return props;
	}
	
	/**
	 * Each known key present in props adds one label/value row in a fixed order, and missing keys
	 * add no row; a path row is always appended last, so the list is never empty.
	 */
	private List<String[]> buildRows(Map<String,Object> props,String title){
		List<String[]> rows=new ArrayList<String[]>();
		String type="";
		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info1=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();
			if(info1.endsWith(StringDecoder.decode(StringDecoder.decode("")))){
				// Drops exactly one trailing character when the value ends with the marker.
				info1=info1.substring(0, info1.length()-1);
			}
			String[] row=new String[]{StringDecoder.decode(StringDecoder.decode("")),info1};
			rows.add(row);
		}

		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info2=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();
			rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),info2});
		}

		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info3=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();
			if(info3.contains(StringDecoder.decode(StringDecoder.decode("")))){
				// Keeps only the text before the last occurrence of the marker.
				info3=info3.substring(0, info3.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
			}
			String[] row=new String[]{StringDecoder.decode(StringDecoder.decode("")),info3};
			rows.add(row);
		}

		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			type=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();
			rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),type});
		}

		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info5=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();
			String[] row=new String[]{StringDecoder.decode(StringDecoder.decode("")),info5};
			rows.add(row);
		}

		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info6=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();

			// Two specific values map to fixed display texts and any other value to a third, so
			// unknown values still add a row.
			if(info6.equals(StringDecoder.decode(StringDecoder.decode("")))){
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}else if(info6.equals(StringDecoder.decode(StringDecoder.decode("")))){
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}else{
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}
		}

		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info7=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();

			// Same three-way mapping as above, for another key.
			if(info7.equals(StringDecoder.decode(StringDecoder.decode("")))){
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}else if(info7.equals(StringDecoder.decode(StringDecoder.decode("")))){
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}else{
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}
		}

		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info8=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();

			// Same three-way mapping again, for a third key.
			if(info8.equals(StringDecoder.decode(StringDecoder.decode("")))){
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}else if(info8.equals(StringDecoder.decode(StringDecoder.decode("")))){
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}else{
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),StringDecoder.decode(StringDecoder.decode(""))});
			}
		}

		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info9=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();
			// An empty value adds no row here, unlike the other keys.
			if(!info9.equals("")){
				rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),info9});
			}
		}
		
		
		if(props.get(StringDecoder.decode(StringDecoder.decode("")))!=null){
			String info10=props.get(StringDecoder.decode(StringDecoder.decode(""))).toString();
			// Splits the value into several rows; only the first gets the label, and the rest get
			// an empty label so they read as its continuation.
			String[] compats=info10.split(StringDecoder.decode(StringDecoder.decode("")));
			for(int i=0;i<compats.length;i++){
				if(i==0){
					rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),compats[i]});
				}else{
					rows.add(new String[]{"",compats[i]});
				}
			}
		}
		
		//add path
		rows.add(new String[]{StringDecoder.decode(StringDecoder.decode("")),title});
		return rows;
	}



}
