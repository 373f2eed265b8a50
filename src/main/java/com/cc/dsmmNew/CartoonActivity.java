/*
 * Runs the startup splash: it makes sure one runtime permission is granted, fades in a splash
 * image, then prepares asset data on a background task before opening the next screen. On API 23
 * and above, onCreate, the permission dialogs, the settings screen and onActivityResult loop until
 * the permission is granted or the user exits, and each successful path ends in playFadeIn. The
 * end of the fade starts InitTask, which copies and unpacks assets into app-specific external
 * storage depending on a stored version code. Its onPostExecute calls prepareData, which may ask
 * for folder access before launchNextActivity hands the content and status fields, filled in by
 * the task, to the next activity.
 */
package com.cc.dsmmNew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import bootstrap.DataMap;
import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileStreams;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.strings.crypto.codec.core.StringDecoder.decode;

public class CartoonActivity extends Activity {

	private AlertDialog permissionDialog;
	/**
	 * permissionRequestCode tags the runtime permission request and settingsRequestCode tags the
	 * settings screen, so each result callback can tell them apart; onActivityResult also checks
	 * the literal 1000, the same value as permissionRequestCode, for results that carry a data
	 * Uri.
	 */
	private int permissionRequestCode = 1000, settingsRequestCode = 1100;
	/**
	 * Only element 0 is checked and used when deciding between dialogs, though the whole array is
	 * passed to requestPermissions.
	 */
	private String[] permissions = {decode(decode(""))};
	private ImageView splashImage = null;
	/**
	 * content and status start empty and are only set inside InitTask, so the next activity gets
	 * empty strings for any path that skips those steps; prefsName names the preferences file that
	 * holds the stored version code.
	 */
	private String content = "", status = "", prefsName = decode(decode(""));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DataMap.setup(this, decode(decode("")));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a3);
		
		splashImage = findViewById(R.id.ck);

		// Below API 23 permissions are granted at install time, so the splash starts at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(CartoonActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
				showPermissionDialog();
				// Returning here defers the fade until a grant arrives in
				// onRequestPermissionsResult or onActivityResult.
				return;
			}
		}

		playFadeIn();
	}

	/**
	 * Not cancelable, so the user must either request the permission or close the activity.
	 */
	private void showPermissionDialog() {
		new AlertDialog.Builder(CartoonActivity.this)
		.setTitle(decode(decode("")))
		.setMessage(new StringBuffer().append(getString(R.string.a)).append(decode(decode(""))).toString())
		.setPositiveButton(decode(decode("")), new PermissionAcceptListener())
		.setNegativeButton(decode(decode("")), new PermissionExitListener())
		.setCancelable(false).show();
	}

	private void requestStoragePermission() {
		ActivityCompat.requestPermissions(CartoonActivity.this, permissions, permissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults array, which the platform delivers when the request is
		// interrupted, leaves the screen as it is.
		if (requestCode == permissionRequestCode && grantResults.length > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// After a denial, a false rationale means the system will not prompt again, so
					// only the settings screen can grant it; a true rationale means a plain
					// denial, which closes the activity.
					if (!shouldShowRequestPermissionRationale(permissions[0]))
						showSettingsDialog();
					else
						finish();
				} else
					playFadeIn();
			}
		}
	}

	private void showSettingsDialog() {
		// Kept in a field so onActivityResult can dismiss it once the permission turns up granted.
		permissionDialog = new AlertDialog.Builder(CartoonActivity.this)
				.setTitle(decode(decode("")))
				.setMessage(new StringBuffer().append(new StringBuffer().append(decode(decode(""))).append(getString(R.string.a)).toString()).append(decode(decode(""))).toString())
				.setPositiveButton(decode(decode("")), new SettingsOpenListener())
				.setNegativeButton(decode(decode("")), new SettingsExitListener()).setCancelable(false).show();
	}

	private void openAppSettings() {
		Intent intent = new Intent();
		intent.setAction(decode(decode("")));
		// A package-scheme Uri built from this app's package name points the settings screen at
		// this app.
		intent.setData(Uri.fromParts(decode(decode("")), getPackageName(), (String) null));
		startActivityForResult(intent, settingsRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings screen gives no useful result code, so the permission is checked again;
		// while it is still denied the dialog reappears.
		if (requestCode == settingsRequestCode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(CartoonActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED)
					showSettingsDialog();
				else {
					if (permissionDialog != null && permissionDialog.isShowing())
						permissionDialog.dismiss();
					playFadeIn();
				}
			}
		} else if (requestCode == 1000 && data != null) {
			Uri result = data.getData();
			if (result != null) {
				// Only the read and write bits of the returned flags are kept, since those are the
				// flags that can be persisted; flags holding read plus other bits persist just
				// read.
				final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission(result, takeFlags);
				// With access now persisted, the file checks run again and may lead straight to
				// launch.
				prepareData();
			}
		}
	}

	private void playFadeIn() {

		// Opacity goes from 0.3 to 1.0 over 1000 ms.
		final AlphaAnimation animation = new AlphaAnimation(0.3F, 1.0F);
		animation.setDuration(1000L);
		splashImage.startAnimation(animation);
		animation.setAnimationListener(new FadeAnimationListener());
	}
	
	private class FadeAnimationListener implements AlphaAnimation.AnimationListener {

		@Override
		public void onAnimationStart(Animation anim) {

			splashImage.setBackgroundResource(R.drawable.an);
		}

		@Override
		public void onAnimationEnd(Animation anim) {
			try {
				// Initialisation starts only once the fade has finished.
				new InitTask().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAnimationRepeat(Animation anim) {

		}

	}

	/**
	 * doInBackground always returns null, and onPostExecute calls prepareData whether or not the
	 * work failed.
	 */
	private class InitTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				AppConfig.init(CartoonActivity.this);

				// This subdirectory of the external files directory is wiped on each start before
				// any assets are copied.
				File dir = new File(new StringBuffer().append(getExternalFilesDir((String) null).getAbsolutePath()).append(decode(decode(""))).toString());
				if (dir.exists() && dir.isDirectory())
					FileUtils.deleteRecursively(dir);

				// No stored preferences counts as a first run: both assets are copied, the version
				// code is recorded and content is read from an asset.
				if (getPrefs().getAll().size() <= 0) {
					copyAssetToStorage(decode(decode("")));
					copyAssetToStorage(decode(decode("")));
					writeVersionCode();
					content = FileUtils.readAll(getResources().getAssets().open(decode(decode(""))));
				} else {
					int currentAppVersion = 0;
					try {
						currentAppVersion = getPackageManager().getPackageInfo(CartoonActivity.this.getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					// Defaulting to the installed version treats a missing key as up to date. For
					// example, installed 12 and stored 10 recopies everything, while stored 12
					// recopies only if the keyNames[4] flag is true. If the package lookup failed,
					// both values are 0.
					int versionCodeLocal = getPrefs().getInt(decode(decode("")), currentAppVersion);
					SharedPreferences prefs = AppConfig.getPreferences(CartoonActivity.this);
					if (currentAppVersion > versionCodeLocal) {
						copyAssetToStorage(decode(decode("")));
						copyAssetToStorage(decode(decode("")));
						writeVersionCode();
						content = FileUtils.readAll(getResources().getAssets().open(decode(decode(""))));
					} else {
						// On this path content is not read again and stays empty.
						if (prefs.getBoolean(AppConfig.keyNames[4], false)) {
							copyAssetToStorage(decode(decode("")));
							copyAssetToStorage(decode(decode("")));
						}
					}
				}

			} catch (Exception e) {
				// The message is shown as a toast on the UI thread; the remaining steps are
				// skipped, but prepareData still runs.
				publishProgress(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// A duration of 0 is the value of Toast.LENGTH_SHORT.
			Toast.makeText(CartoonActivity.this, new StringBuffer().append(decode(decode(""))).append(values[0]).toString(), 0).show();
		}

		@Override
		protected void onPostExecute(String result) {
			prepareData();
		}

		@Override
		protected void onCancelled() {

		}

	}

	class PermissionAcceptListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			requestStoragePermission();

		}

	}

	class PermissionExitListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();

		}

	}

	class SettingsOpenListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			openAppSettings();

		}

	}

	class SettingsExitListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();

		}

	}

	private void prepareData() {

		String dir = AppConfig.dataDir;

		File file1 = new File(new StringBuffer().append(dir).append(decode(decode(""))).toString());
		File file2 = new File(new StringBuffer().append(dir).append(decode(decode(""))).toString());

		// When both files under the data directory can be read, no folder access is needed.
		if (file1.canRead() && file2.canRead()) {
			launchNextActivity();
		} else {
			// Ask for folder access only where no persisted URI permission exists yet
			Map<String, String> grantedUris = new HashMap<String, String>();
			// Persisted grants are collected by Uri string; only whether a key is present matters,
			// not its value.
			List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
			if (uriPermissions != null && uriPermissions.size() > 0) {
				for (UriPermission permission : uriPermissions) {
					grantedUris.put(permission.getUri().toString(), decode(decode("")));
				}
			}

			Uri docUri1 = DocumentFileHelper.toUri(file1.getPath());
			// Only one access dialog is shown at a time: the second file is checked only when the
			// first is readable or already granted.
			if (!DocumentFile.fromSingleUri(this, docUri1).canRead() && grantedUris.get(docUri1.toString()) == null) {
				DocumentFileHelper docHelper = new DocumentFileHelper();
				docHelper.setCallback(new UriGrantCallbackOne());
				docHelper.showDialog(CartoonActivity.this, decode(decode("")));
			} else {
				Uri docUri2 = DocumentFileHelper.toUri(file2.getPath());
				if (!DocumentFile.fromSingleUri(this, docUri2).canRead() && grantedUris.get(docUri2.toString()) == null) {
					DocumentFileHelper docHelper = new DocumentFileHelper();
					docHelper.setCallback(new UriGrantCallbackTwo());
					docHelper.showDialog(CartoonActivity.this, decode(decode("")));
				} else
					launchNextActivity();
			}
		}
	}

	/**
	 * Cancelling the access dialog still goes on to the next activity, without that access.
	 */
	class UriGrantCallbackOne implements DocumentFileHelper.Callback {

		@Override
		public void onCancel() {
			launchNextActivity();
		}

	}

	class UriGrantCallbackTwo implements DocumentFileHelper.Callback {

		@Override
		public void onCancel() {
			launchNextActivity();
		}

	}

	/**
	 * The target class is looked up by name at run time; a lookup failure is rethrown as
	 * NoClassDefFoundError, an Error that the catch of Exception below does not stop.
	 */
	private void launchNextActivity() {
		try {
			Class<?> nextActivity;
			try {
				nextActivity = Class.forName(decode(decode("")));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}

			Intent intent = new Intent(CartoonActivity.this, nextActivity);
			intent.putExtra(decode(decode("")), content);
			intent.putExtra(decode(decode("")), status);
			startActivity(intent);
			// Finishing removes the splash from the back stack.
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(prefsName, MODE_PRIVATE);
	}

	public void writeVersionCode() {
		SharedPreferences.Editor editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
		try {
			editor.putInt(decode(decode("")), getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// commit writes synchronously, which is acceptable here because InitTask calls this from
		// its background thread.
		editor.commit();
	}

	private void copyAssetToStorage(String assetName) {

		try {
			String dirPath = new StringBuffer().append(getExternalFilesDir((String) null).getAbsolutePath()).append(decode(decode(""))).toString();

			try (InputStream inputStream = getResources().getAssets().open(assetName);
					FileOutputStream fileOutputStream = new FileOutputStream(new StringBuffer().append(dirPath).append(assetName).toString())) {
				byte[] buffer = new byte[8192];

				int length;
				// Copies in 8 KB chunks until read returns -1 at the end of the asset.
				while ((length = inputStream.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, length);
				}
			}

			File inputFile = new File(new StringBuffer().append(dirPath).append(assetName).toString());

			// The last 4 bytes decide whether the copied asset is unpacked
			String suffix = FileStreams.readTail(inputFile.getPath(), 4);
			// An asset whose last 4 bytes do not match is left as copied, and status records that
			// outcome for the next activity.
			if (suffix == null || !suffix.equals(decode(decode("")))) {

				status = decode(decode(""));

			} else {
				FileInputStream fis = new FileInputStream(inputFile);
				// The transformed stream is given the file's full length and the 4-byte tail size,
				// and its output is unpacked into the same directory.
				InputStream decodedStream = FileStreams.transformStream(fis, (int) inputFile.length(), 4);
				ZipUtils3.extractStream(decodedStream, inputFile.getName(), dirPath, false);

				// After unpacking, the copied archive is removed and only the extracted files
				// remain.
				inputFile.delete();
			}
		} catch (final Exception e) {
			// runs on the init task's background thread: the toast goes to the main thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CartoonActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

}
