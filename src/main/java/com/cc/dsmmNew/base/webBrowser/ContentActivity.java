/*
 * Shows a web page inside a WebView with a thin progress bar above it, and turns page downloads
 * into files that the app records as mods. onCreate builds the layout, reads title, subtitle and
 * start address from the launching intent, configures the WebView and registers a broadcast
 * receiver. A download starts in DownloadStartListener, which asks the user for a file name and
 * then calls startDownload; that method enqueues the request with DownloadManager and stores its
 * id in pendingDownloads. When DownloadCompleteReceiver sees a completed id from that map, it
 * passes the file to handleDownloadedFile, which saves it as a mod record or offers it to another
 * app.
 */
package com.cc.dsmmNew.base.webBrowser;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.cc.dsmmNew.R;
import com.cc.dsmmNew.extract.ArchiveChecker;
import com.cc.dsmmNew.entity.SaveModData;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.NamedStructure;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.archive.NetworkUtils;
import com.cc.dsmmNew.archive.DisplayUtils;
import com.cc.dsmmNew.archive.UriPathResolver;
import com.cc.dsmmNew.fragment.ObbFileFragment;
import com.cc.dsmmNew.fragment.ObbFileFragment2;
import com.cc.dsmmNew.views.InputDialog;
import com.strings.crypto.codec.core.StringDecoder;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import hook.ActivityHook;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ContentActivity extends AppCompatActivity {
	/**
	 * Start address used when the launching intent has no address extra. Later loads through the
	 * address dialog or links do not change it, so the copy menu item always copies this value.
	 */
	private String url = StringDecoder.decode(StringDecoder.decode(""));
	private ProgressBar progressBar;
	private WebView webView;
	/**
	 * Time of the last back press that showed the exit hint; it starts at 0, so the first press
	 * always shows the hint.
	 */
	private long lastBackPressTime;

	/**
	 * Built in onCreate from the app's external files directory plus a suffix; only its last path
	 * component is used, as the subdirectory for downloads.
	 */
	private String downloadDir;
	/**
	 * Maps each DownloadManager id enqueued by startDownload to its file name; the receiver acts
	 * only on ids found here and removes each one once handled.
	 */
	private Map<Long, String> pendingDownloads;
	private DownloadCompleteReceiver downloadReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityHook.attach(this, StringDecoder.decode(StringDecoder.decode("")));
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// Build.VERSION.SDK is a string, so a failed parse is caught and hardware acceleration is
		// simply not requested.
		try {
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
				ContentActivity.this.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		} catch (Exception e) {
		}
		// The content view must be built first because it creates webView and progressBar, which
		// initWebView and the progress callbacks use.
		View view = createContentView();
		setContentView(view);
		Intent intent = getIntent();
		String subtitle = intent.getStringExtra(StringDecoder.decode(StringDecoder.decode("")));
		String title =
				intent.getStringExtra(StringDecoder.decode(StringDecoder.decode("")));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String urlExtra = intent.getStringExtra(StringDecoder.decode(StringDecoder.decode("")));
		// The default address is replaced only when the extra is present; a null extra keeps it.
		if (urlExtra != null) {
			url = urlExtra;
		}

		downloadDir = new StringBuffer().append(getExternalFilesDir(null)).append(
				StringDecoder.decode(StringDecoder.decode(""))).toString();

		// Created before the download listener is attached, so the map exists before startDownload
		// can be called.
		pendingDownloads = new HashMap<Long, String>();

		initWebView();
		registerDownloadReceiver();
	}


	private void registerDownloadReceiver() {
		try {
			DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction(StringDecoder.decode(StringDecoder.decode("")));
			registerReceiver(receiver, intentFilter);
			// Assigned only after registration succeeds, so onDestroy unregisters only a receiver
			// that was really registered.
			downloadReceiver = receiver;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initWebView() {
		configureWebSettings();

		// Settings are applied before the first load; the clients and download listener are
		// attached right after it.
		webView.loadUrl(url);
		webView.setWebViewClient(new UrlHandlingWebViewClient());
		webView.setWebChromeClient(new ProgressWebChromeClient());
		webView.setDownloadListener(new DownloadStartListener());
	}

	private void configureWebSettings() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.supportMultipleWindows();
		webSettings.setAllowContentAccess(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);

		webSettings.setGeolocationEnabled(true);

		webSettings.setPluginsEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		webSettings.setDomStorageEnabled(true);

		// Fall back to the cache when there is no connection
		if (NetworkUtils.isNetworkConnected(ContentActivity.this)) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webSettings.setDatabaseEnabled(true);

		webSettings.setAppCacheEnabled(true);
		// 1024 * 1024 * 20 = 20,971,520 bytes, i.e. a 20 MB application cache.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 20);
		webSettings.setAppCachePath(getDir(
				StringDecoder.decode(StringDecoder.decode("")),
				Context.MODE_PRIVATE)
				.getPath());

		// The sync manager instance is created here before sync is requested on it.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();
	}

	private void startDownload(String url, String fileName) {
		// Only the last path component of the typed name is kept, so "a/b/mod.zip" becomes
		// "mod.zip" and the file stays inside the download subdirectory. Names that reduce to "",
		// "." or ".." are dropped without enqueuing anything.
		fileName = new File(fileName).getName();
		if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
			return;
		}
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setAllowedOverMetered(true);
		request.setVisibleInDownloadsUi(true);

		request.setAllowedOverRoaming(true);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);

		// The file goes under the app's external files directory, in a subfolder named after the
		// last component of downloadDir.
		request.setDestinationInExternalFilesDir(ContentActivity.this,
				(new File(downloadDir)).getName(), fileName);

		DownloadManager manager = (DownloadManager) ContentActivity.this
				.getSystemService(StringDecoder.decode(
						StringDecoder.decode("")));
		long id = manager.enqueue(request);
		// The id is recorded so the completion receiver can recognise this download and recover
		// its file name.
		pendingDownloads.put(new Long(id), fileName);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem;
		// The menu is cleared before items are added, so repeated prepare calls do not add the
		// items again.
		menu.clear();
		menu.add(0, 1110, 0, StringDecoder.decode(StringDecoder.decode("")));
		menu.add(0, 1112, 0, StringDecoder.decode(StringDecoder.decode("")));

		menu.add(0, 1111, 0, StringDecoder.decode(StringDecoder.decode("")));

		menuItem =
				menu.add(0, 2000, 0,
						StringDecoder.decode(StringDecoder.decode("")));
		menuItem.setIcon(R.drawable.cn);
		// This item is always shown in the action bar as an icon; the other three stay in the
		// overflow menu.
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case 1110:
				try {
					// Copies the stored start address, trimmed, and confirms with a short toast.
					ClipboardManager clipboard = (ClipboardManager)
							getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(url.trim());
					Toast.makeText(ContentActivity.this,
							StringDecoder.decode(StringDecoder.decode("")),
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			case 1112:
				try {
					InputDialog inputDialog = new InputDialog(
							ContentActivity.this);
					inputDialog.setText(StringDecoder.decode(StringDecoder.decode("")));
					inputDialog.showInputDialog(StringDecoder.decode(StringDecoder.decode("")),
							StringDecoder.decode(StringDecoder.decode("")));
					// The dialog's result is passed to UrlSelectionCallback, which loads it into
					// the WebView.
					inputDialog.setListener(new UrlSelectionCallback());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;

			case 1111:
				finish();
				return true;

			case 2000:
				// Deletes a private app directory, drops the WebView cache including disk files,
				// then reloads the current page.
				FileUtils.deleteRecursively(getDir(StringDecoder.decode(StringDecoder.decode("")),
						Context.MODE_PRIVATE));
				webView.clearCache(true);
				webView.reload();
				return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps back through the WebView history; only when there is none does it go to
		// the double-press exit check.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPress();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Loads an empty page and clears history before the view is taken out of its parent
			// and destroyed; webView is then set to null so this block cannot run twice.
			webView.loadDataWithBaseURL(null, "", StringDecoder.decode(StringDecoder.decode("")),
					StringDecoder.decode(StringDecoder.decode("")), null);
			webView.clearHistory();

			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		super.onDestroy();
	}

	private View createContentView() {
		RelativeLayout contentView = new RelativeLayout(this);

		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		// The fixed id is needed because the WebView's BELOW rule refers to the progress bar by
		// id.
		progressBar.setId(1234);
		contentView.addView(progressBar);

		webView = new WebView(this);
		contentView.addView(webView);

		// The cast works because addView gave the child default RelativeLayout layout params.
		LayoutParams progressParam = (LayoutParams) progressBar
				.getLayoutParams();
		progressParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		progressParam.width = LayoutParams.MATCH_PARENT;
		// The bar spans the full width and is 3 dp tall, converted to pixels for the current
		// screen.
		progressParam.height = DisplayUtils.dpToPx(this, 3);
		progressBar.setLayoutParams(progressParam);

		LayoutParams webViewParam = (LayoutParams) webView.getLayoutParams();
		webViewParam.addRule(RelativeLayout.BELOW, progressBar.getId());
		webViewParam.width = LayoutParams.MATCH_PARENT;
		webViewParam.height = LayoutParams.MATCH_PARENT;
		webView.setLayoutParams(webViewParam);

		return contentView;
	}

	private void handleDownloadedFile(Context context, File file, Uri uri,
									  String mimeType) {
		FileEntry.EntryKind modStructure;
		SaveModData newMod;

		// The scan reports the archive's structure kind and, possibly, a name found inside it.
		NamedStructure result = ArchiveChecker.scanArchive(file.getPath());

		modStructure = result.getStructure();
		// A recognised structure is saved as a mod record with its structure and any inner name; a
		// successful save marks the first OBB list to reload, a failed one shows a toast.
		if (modStructure != FileEntry.EntryKind.NONE) {
			newMod = new SaveModData(file.getPath(), file.lastModified());
			newMod.setModStructure(modStructure.getValue());
			if (result.getName() != null) {
				newMod.setModInZipName(result.getName());
			}

			if (!newMod.save()) {
				Toast.makeText(context,
						StringDecoder.decode(StringDecoder.decode("")),
						Toast.LENGTH_SHORT).show();
			}
			else {
				ObbFileFragment.getInstance().setReloadPending(true);
			}
		}
		else {
			// When the scan finds no structure, the file extension alone is checked; a match is
			// saved with the SECONDARY file type, while its structure value stays that of NONE.
			FileEntry.EntryKind backupKind = ArchiveChecker.checkExtensions(file.getPath());
			if (backupKind != FileEntry.EntryKind.NONE) {
				newMod = new SaveModData(file.getPath(), file.lastModified());
				newMod.setFileType(FileEntry.EntryMode.SECONDARY.getValue());
				newMod.setModStructure(modStructure.getValue());
				if (!newMod.save()) {
					Toast.makeText(context,
							StringDecoder.decode(StringDecoder.decode("")),
							Toast.LENGTH_SHORT).show();
				}
				else {
					// A successful save marks the second OBB list to refresh.
					ObbFileFragment2.getInstance().setPendingRefresh(true);
				}
			}
			else {
				// Not a recognised mod: let another app open it
				Intent intent = new Intent(StringDecoder.decode(StringDecoder.decode("")));
				intent.setDataAndType(uri, mimeType);
				try {
					// If no app can handle the URI and MIME type, the exception is caught and the
					// file is just left in place.
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handleBackPress() {
		// A second press within 2000 ms finishes the activity. Example: a press at 10,000 ms shows
		// the hint and stores that time; a press at 11,500 ms gives 1,500 ≤ 2000 and finishes,
		// while one at 12,500 ms gives 2,500 and shows the hint again.
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			Toast.makeText(this,
					StringDecoder.decode(StringDecoder.decode("")),
					Toast.LENGTH_SHORT).show();
			lastBackPressTime = System.currentTimeMillis();
		}
		else {
			finish();
		}
	}

	/**
	 * Inner receiver that finishes handling downloads started from this screen; it reads
	 * pendingDownloads and calls handleDownloadedFile on the activity.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		private final ContentActivity activity;

		public DownloadCompleteReceiver() {
			activity = ContentActivity.this;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				DownloadManager manager;
				Uri uri;

				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// -1 is the default when the extra is missing; it is never an id stored by
					// startDownload, so the lookup finds nothing.
					long downloadId = intent.getLongExtra(StringDecoder
							.decode(StringDecoder.decode("")), -1);
					String name = activity.pendingDownloads.get(new Long(
							downloadId));

					// Only handle downloads started from this screen
					if (name != null) {
						// The entry is removed before the file is handled, so a repeated broadcast
						// for the same id is ignored.
						activity.pendingDownloads.remove(new Long(downloadId));

						manager = (DownloadManager) context
								.getSystemService(StringDecoder.decode(StringDecoder.decode("")));
						String mimeType = manager
								.getMimeTypeForDownloadedFile(downloadId);
						// When DownloadManager reports no MIME type, a fixed fallback type is used
						// for the open intent.
						if (TextUtils.isEmpty(mimeType)) {
							mimeType = StringDecoder.decode(StringDecoder.decode(""));
						}
						uri = manager.getUriForDownloadedFile(downloadId);
						if (uri != null) {
							String path = UriPathResolver.getPathFromUri(context,
									uri);
							File file = new File(path);
							// The toast and mod handling happen only when the resolved path points
							// to an existing regular file.
							if (file.exists() && file.isFile()) {
								Toast.makeText(
										context,
										new StringBuffer().append(file.getName()).append(
												StringDecoder.decode(StringDecoder.decode(""))).toString(),
										Toast.LENGTH_SHORT).show();
								activity.handleDownloadedFile(context, file, uri, mimeType);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the address typed into the dialog; the url field is not changed.
	 */
	class UrlSelectionCallback implements InputDialog.ResultListener {
		private final ContentActivity activity;

		UrlSelectionCallback() {
			activity = ContentActivity.this;
		}

		@Override
		public void onResult(String url) {
			activity.webView.loadUrl(url);
		}
	}

	class UrlHandlingWebViewClient extends WebViewClient {
		private final ContentActivity activity;

		UrlHandlingWebViewClient() {
			activity = ContentActivity.this;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			try {
				// URLs with this prefix are parsed as intent URIs. Clearing the component and
				// selector makes Android resolve the intent from its action, data and categories
				// instead of an explicit target.
				if (url.startsWith(StringDecoder.decode(StringDecoder.decode("")))) {
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(StringDecoder.decode(StringDecoder.decode("")));
						intent.setComponent(null);

						// setSelector is available only from API 15, so the call is skipped on
						// older systems.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							intent.setSelector(null);
						}

						// The intent is started only when at least one activity resolves it. True
						// is returned either way, so the WebView never loads the URL itself; a
						// parse error falls through to the checks below.
						if (activity.getPackageManager()
								.queryIntentActivities(intent, 0)
								.size() > 0) {
							activity.startActivity(intent);
						}
						return true;
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}

				// Other URLs are handed to an external app
				if (!url.startsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
						!url.startsWith(StringDecoder.decode(StringDecoder.decode("")))) {
					try {
						Intent browserIntent = new Intent(StringDecoder.decode(StringDecoder.decode("")), Uri.parse(url));
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(browserIntent);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.shouldOverrideUrlLoading(webView, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load; the page is not shown.
			handler.cancel();
		}
	}

	class ProgressWebChromeClient extends WebChromeClient {
		private final ContentActivity activity;

		ProgressWebChromeClient() {
			activity = ContentActivity.this;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// Progress runs from 0 to 100; the bar is shown while loading and hidden once the
			// value reaches 100.
			if (progress >= 100) {
				activity.progressBar.setProgress(progress);
				activity.progressBar.setVisibility(View.GONE);
			}
			else {
				activity.progressBar.setVisibility(View.VISIBLE);
				activity.progressBar.setProgress(progress);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
		}
	}

	class DownloadStartListener implements DownloadListener {
		private final ContentActivity activity;

		DownloadStartListener() {
			activity = ContentActivity.this;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype, long contentLength) {
			// Pull a suggested file name out of the Content-Disposition header (it may be missing)
			String dispName = contentDisposition != null ? contentDisposition : "";
			try {
				dispName = URLDecoder.decode(dispName);
			} catch (IllegalArgumentException e) {
				// a '%' that starts no escape: the header is kept as it is
			}
			// A marker string is stripped from the header before the name is looked for.
			if (dispName.contains(StringDecoder
					.decode(StringDecoder.decode("")))) {
				dispName = dispName.replace(StringDecoder
						.decode(StringDecoder.decode("")), "");
			}
			String matchStr = StringDecoder.decode(StringDecoder.decode(""));
			// The name is the text after the match string, cut at the next end marker and trimmed.
			// Example: if the match string starts at index 10 and is 9 characters long, the text
			// from index 19 on is kept. Without a match, the whole decoded header is offered as
			// the name.
			if (dispName.contains(matchStr)) {
				int nStartIndex = dispName.indexOf(matchStr) + matchStr.length();
				dispName = dispName.substring(nStartIndex);
				if (dispName.contains(StringDecoder.decode(StringDecoder.decode("")))) {
					int nPos = dispName
							.indexOf(StringDecoder.decode(StringDecoder.decode("")));
					dispName = dispName.substring(0, nPos);
				}
				dispName = dispName.trim();
			}

			// The user can edit the suggested name; DownloadNameCallback then starts the download
			// under the chosen name.
			InputDialog inputDialog = new InputDialog(activity);
			inputDialog.setText(StringDecoder.decode(StringDecoder.decode("")));
			inputDialog.showInputDialog(StringDecoder.decode(StringDecoder.decode("")),
					dispName);
			inputDialog.setListener(new DownloadNameCallback(url));
		}

		/**
		 * Keeps the URL of this particular download, so each dialog downloads its own link
		 * whatever name the user types.
		 */
		class DownloadNameCallback implements InputDialog.ResultListener {
			private final String url;
			private final DownloadStartListener owner;

			DownloadNameCallback(String url) {
				owner = DownloadStartListener.this;
				this.url = url;
			}

			@Override
			public void onResult(String name) {
				owner.activity.startDownload(url, name);
			}
		}
	}
}
