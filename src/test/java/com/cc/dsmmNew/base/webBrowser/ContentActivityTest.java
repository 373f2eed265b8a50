/*
 * Starts ContentActivity under Robolectric with a single string extra holding a test URL, and digs
 * its WebView out of the content layout. Through Robolectric's WebView shadow, it then checks what
 * the page load and each options-menu item do. setUp runs before every test, so each test gets a
 * freshly created activity that has already been handed the URL. Menu items are triggered by their
 * numeric ids, and dialogs are found as the latest one Robolectric recorded. The download path is
 * reached two ways: through the WebView's download listener, and by calling handleDownloadedFile
 * via reflection.
 */
package com.cc.dsmmNew.base.webBrowser;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.cc.dsmmNew.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web page screen: loads the URL it is started with; its options menu. */
@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    /**
     * The URL every test starts with, and expects back from the load and from the clipboard.
     */
    private static final String URL = "https://example.com/mods/page.html";

    private ContentActivity activity;
    private ShadowWebView webView;

    @Before
    public void setUp() {
        // the URL's extra key is hidden (""); the title and subtitle keys are too, so the same extra fills them
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("", URL);
        // setup() takes the activity through create, start and resume before any test body runs.
        activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The walk is positional: the content root's first child, then that child's second child,
        // whose first child is the WebView. Any change to the layout order breaks this line first.
        ViewGroup x5WebView = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        webView = shadowOf((WebView) x5WebView.getChildAt(0));
    }

    @Test
    public void loadsTheUrlItIsStartedWith() {
        assertEquals(URL, webView.getLastLoadedUrl());
    }

    @Test
    public void copyUrlMenuPutsTheUrlOnTheClipboard() {
        shadowOf(activity).clickMenuItem(1110);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip must carry exactly the URL the activity was started
        // with.
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void enterUrlMenuAsksForAUrl() {
        shadowOf(activity).clickMenuItem(1112);
        // Idling the main looper lets the posted dialog actually show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // its OK button has a hidden (empty) label (ContentActivity:242), so the dialog hides it
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // R.id.ew is the text field inside the prompt; finding it tells this dialog apart from
        // others.
        assertTrue(dialog.findViewById(R.id.ew) instanceof EditText);
    }

    @Test
    public void refreshMenuClearsTheCacheAndReloads() {
        shadowOf(activity).clickMenuItem(2000);

        // Refresh must clear the cache including disk files, and reload exactly once.
        assertTrue(webView.wasClearCacheCalled());
        assertTrue(webView.didClearCacheIncludeDiskFiles());
        assertEquals(1, webView.getReloadInvocations());
    }

    @Test
    public void closeMenuFinishesTheScreen() {
        shadowOf(activity).clickMenuItem(1111);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadWithoutOrWithAStrayPercentInItsDispositionAsksForAName() {
        // null stands for a missing Content-Disposition, and the second value has a stray % in its
        // filename; both cases must end in a name prompt.
        for (String disposition : new String[]{null, "attachment; filename=100%.zip"}) {
            webView.getDownloadListener().onDownloadStart("https://example.com/mod.zip", "agent", disposition, "application/zip", 10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(dialog.findViewById(R.id.ew) instanceof EditText);
            // Dismissing before the next round keeps the next getLatestDialog check about the new
            // prompt.
            dialog.dismiss();
        }
    }

    @Test
    public void downloadedFileNoAppCanOpenLeavesTheScreenOpen() throws Exception {
        File file = File.createTempFile("notes", ".txt");
        // checkActivities(true) makes Robolectric fail startActivity when no activity matches the
        // intent, so nothing can open the text/plain file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // the download receiver gets there once its DownloadManager is found (its service name is hidden, ContentActivity:406)
        ReflectionHelpers.callInstanceMethod(activity, "handleDownloadedFile", ClassParameter.from(Context.class, activity),
                ClassParameter.from(File.class, file), ClassParameter.from(Uri.class, Uri.fromFile(file)),
                ClassParameter.from(String.class, "text/plain"));
        // With no app able to open the file, the screen must stay open rather than finish.
        assertFalse(activity.isFinishing());
        // createTempFile puts the file outside the JUnit folder, so it is deleted here by hand.
        file.delete();
    }
}
