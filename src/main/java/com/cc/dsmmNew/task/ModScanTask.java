/*
 * Scans a chosen storage directory for mod archives and mod folders and records them as
 * SaveModData rows through LitePal. It reaches files either by plain file access or by the storage
 * access framework. The setup dialogs pick and check a root path and store it in AppConfig;
 * confirming the main one starts run() on a background thread. run() loads the stored rows into a
 * map keyed by path, walks the tree through scanDirectory and checkFile, saves new rows in one
 * batch and updates known rows in place. Toasts, dialogs and list refreshes are posted through a
 * Handler, and a Timer polls every 500 ms to close the progress dialog once the running flag is
 * cleared.
 */
package com.cc.dsmmNew.task;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.MainActivity;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.StoragePaths;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.NamedStructure;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.entity.SaveModData;
import com.cc.dsmmNew.extract.ArchiveChecker;
import com.cc.dsmmNew.fragment.ObbFileFragment;
import com.cc.dsmmNew.fragment.ObbFileFragment2;
import com.cc.dsmmNew.views.FolderPickerDialog2;
import com.cc.dsmmNew.views.InputDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.LitePal;

/**
 * Serves as the Runnable for its own worker thread, so run() executes off the UI thread while the
 * listener classes below execute on it. The running and cancelled flags are the state shared
 * between the two sides.
 */
public class ModScanTask implements Runnable {

    private MainActivity activity;
    /**
     * True when the OBB checkbox was ticked on confirm; run() then also walks parentObbPath after
     * the main root.
     */
    private boolean scanParent;
    /**
     * Snapshot of the path shown before a checkbox replaced it, so unticking the box can restore
     * it.
     */
    private String defaultPath;
    /**
     * Set for the whole body of run(); it gates both starting a new thread and closing the
     * progress dialog.
     */
    private boolean running;
    /**
     * Checked before and during each directory level, so setting it stops a walk at the next check
     * rather than at once.
     */
    private boolean cancelled;
    private String currentPath;
    private AlertDialog pathDialog;
    private TimerTask tickTask;
    private Timer timer;
    private Thread scanThread;

    /**
     * Stored rows keyed by file path, rebuilt at the start of each run; it decides whether a found
     * item is inserted or updated.
     */
    private Map<String, SaveModData> existingMods;
    /**
     * New rows found during one walk, saved together by LitePal.saveAll when the walk ends.
     */
    private List<SaveModData> pendingMods;
    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Both paths are rebuilt each time a dialog opens, from the directories two and three levels
     * above the app's OBB directory plus a decoded suffix. For an OBB directory of
     * /storage/emulated/0/Android/obb/<package>, the bases are /storage/emulated/0/Android and
     * /storage/emulated/0.
     */
    private String obbPath;
    private String parentObbPath;

    public ModScanTask(MainActivity activity){
        this.activity=activity;
        // The no-argument Handler binds to the looper of the constructing thread, so the task must
        // be built on a thread with a looper (normally the UI thread) for posted UI work to run
        // there.
        handler= new Handler();
    }

    public void setScanParent(boolean scanParent){
        this.scanParent=scanParent;
    }

    public boolean isScanParent(){
        return scanParent;
    }

    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    public String getDefaultPath() {
        return defaultPath;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Opens the scan setup dialog. The starting path is the saved AppConfig.modsSearchPath when it
     * is still an existing directory, else the first writable storage root. The two checkboxes
     * then swap the path between OBB locations, that root and the remembered default.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showSetupDialog() {
        obbPath = new StringBuffer().append(activity.getObbDir().getParentFile().getParentFile()).append(StringDecoder.decode(StringDecoder.decode(""))).toString();
        parentObbPath=new StringBuffer().append(activity.getObbDir().getParentFile().getParentFile().getParent()).append(StringDecoder.decode(StringDecoder.decode(""))).toString();

        SafFile savedDir = new SafFile(AppConfig.modsSearchPath);
        savedDir.refreshSaf(activity);
        if(savedDir.exists()  && savedDir.isDirectory()){
            setCurrentPath(savedDir.getPath());
        }else{
            setCurrentPath(StoragePaths.getWritableStoragePaths().get(0));
        }

        // Remembers the starting path so that unticking either checkbox can put it back.
        setDefaultPath(getCurrentPath());

        @SuppressLint({"InflateParams", "WrongViewCast"}) RelativeLayout dialogLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.b3, null);

        final TextView path = dialogLayout.findViewById(R.id.ez);
        final CheckBox useObb = dialogLayout.findViewById(R.id.f0);
        final CheckBox useDefaultPath = dialogLayout.findViewById(R.id.f1);
        Button ok = dialogLayout.findViewById(R.id.f2);

        path.setText(getCurrentPath());
        path.setOnClickListener(new PathClickListener(path));
        path.setOnLongClickListener(new PathLongClickListener(path));

        // The OBB and default-path boxes each clear the other when ticked, so at most one replaces
        // the path text at a time.
        useObb.setOnClickListener(new ObbCheckListener(useObb, useDefaultPath, path));
        useDefaultPath.setOnClickListener(new DefaultPathCheckListener(useDefaultPath, useObb, path));
        ok.setOnClickListener(new ConfirmButtonListener(path, useObb));

        pathDialog = new AlertDialog.Builder(activity).create();
        pathDialog.setView(dialogLayout);
        // A dim amount of zero leaves the screen behind the dialog undimmed.
        pathDialog.getWindow().setDimAmount(0);
        pathDialog.show();
    }

    /**
     * Reuses the same layout with relabelled title, option box and button to let the user choose
     * and save a search path and option flag; confirming here stores settings but starts no scan.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showPathDialog() {
        obbPath=new StringBuffer().append(activity.getObbDir().getParentFile().getParentFile()).append(StringDecoder.decode(StringDecoder.decode(""))).toString();
        parentObbPath=new StringBuffer().append(activity.getObbDir().getParentFile().getParentFile().getParent()).append(StringDecoder.decode(StringDecoder.decode(""))).toString();

        @SuppressLint({"InflateParams", "WrongViewCast"}) RelativeLayout dialogLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.b3, null);

        final TextView titleView = dialogLayout.findViewById(R.id.ex);
        final TextView path = dialogLayout.findViewById(R.id.ez);
        final CheckBox useObb = dialogLayout.findViewById(R.id.f0);
        CheckBox optionBox = dialogLayout.findViewById(R.id.f1);
        Button ok = dialogLayout.findViewById(R.id.f2);

        titleView.setText(StringDecoder.decode(StringDecoder.decode("")));
        optionBox.setText(StringDecoder.decode(StringDecoder.decode("")));
        ok.setText(StringDecoder.decode(StringDecoder.decode("")));
        // The text always starts at the first writable storage root here, not at the saved search
        // path.
        path.setText(StoragePaths.getWritableStoragePaths().get(0));
        path.setOnClickListener(new PickClickListener(path));
        path.setOnLongClickListener(new PickLongClickListener(path));

        useObb.setOnClickListener(new ObbOnlyCheckListener(useObb, path));
        ok.setOnClickListener(new ConfirmPickListener(path, optionBox));

        pathDialog = new AlertDialog.Builder(activity).create();
        pathDialog.setView(dialogLayout);
        pathDialog.getWindow().setDimAmount(0);
        pathDialog.show();
    }

    /**
     * Starts a scan of an explicit path. A path that is missing or is not a directory opens the
     * setup dialog instead.
     */
    public void startScan(String path) {
        SafFile f = new SafFile(path);
        f.refreshSaf(activity);
        if (!f.exists() || !f.isDirectory()) {
            showSetupDialog();
            return;
        }

        setCurrentPath(path);
        setCancelled(false);
        // When a scan is already running no second thread starts; the running walk keeps its
        // original root, and clearing the cancelled flag above lets it carry on.
        if (!isRunning()) {
            scanThread = new Thread(this);
            scanThread.start();
        }
    }

    /**
     * Same start logic as startScan but without checking the path, because ConfirmButtonListener
     * has already checked it as a directory.
     */
    private void reloadScan() {
        setCancelled(false);
        if (!isRunning()) {
            scanThread = new Thread(this);
            scanThread.start();
        }
    }

    /**
     * Sets the cancel flag so any walk in progress stops at its next check, then shows a progress
     * dialog the user cannot dismiss. The timer closes that dialog once the running flag is false.
     */
    public void startProgress() {
        setCancelled(true);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
        progressDialog.setCancelable(false);
        progressDialog.show();
        startTimer();
    }

    /**
     * Worker body: load the known rows, walk the root and optionally the parent OBB path,
     * batch-save new rows, then refresh the file lists. The finally block always clears the
     * running flag and reports how many new rows were found.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void run() {
        try {

            // Set first, so the polling timer cannot close the progress dialog while the walk is
            // still going.
            setRunning(true);
            showToast(StringDecoder.decode(StringDecoder.decode("")));
            // Notification id 2 is reused at the end of this method, so the closing notice
            // replaces this one.
            showNotification(2, StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")) + getCurrentPath());

            pendingMods = new ArrayList<>();
            Class modelClass;
            // The model class is looked up by a decoded name and its rows are treated as
            // SaveModData. A missing class becomes NoClassDefFoundError, which is an Error, so the
            // catch below skips it while the finally block still runs.
            try {
                modelClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            List<SaveModData> dbMods = LitePal.findAll(modelClass);
            existingMods = new HashMap<>();
            // Rows are keyed by file path; if two rows share a path, the later one in the list
            // wins the map entry.
            if (dbMods != null) {
                for (SaveModData modData : dbMods) {
                    existingMods.put(modData.getFilePath(), modData);
                }
            }

            scanDirectory(getCurrentPath());

            // The parent OBB location is skipped when it is the same as the root just scanned, so
            // it is not walked twice.
            if (isScanParent() && !parentObbPath.equals(getCurrentPath())) {
                SafFile parentObbDir = new SafFile(parentObbPath);
                parentObbDir.refreshSaf(activity);
                if (parentObbDir.exists() && parentObbDir.isDirectory()) {
                    scanDirectory(parentObbPath);
                }
            }

            // Only new rows go through saveAll; rows that already existed were saved one by one
            // during the walk.
            if (pendingMods.size() > 0) {
                LitePal.saveAll(pendingMods);
                existingMods.clear();
                existingMods = null;
            }

            refreshFragments();

        } catch (Exception ex) {

            // Errors from the walk surface as a dialog posted to the UI thread; the finally block
            // still restores state.
            ex.printStackTrace();
            showErrorDialog(StringDecoder.decode(StringDecoder.decode("")), ex.getMessage());

        } finally {

            // The flag must be cleared before dismissProgress, which posts the dismissal only when
            // not running. The count in the toast and notification is the number of new rows only,
            // not updated ones.
            setRunning(false);
            stopTimer();
            dismissProgress();
            showToast(StringDecoder.decode(StringDecoder.decode("")) + pendingMods.size() + StringDecoder.decode(StringDecoder.decode("")));
            showNotification(2,StringDecoder.decode(StringDecoder.decode("")) + pendingMods.size() + StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
            pendingMods.clear();
            pendingMods = null;

        }
    }

    /**
     * Recursive walk of one path. A matching file is handed to checkFile; a directory that
     * ArchiveChecker classifies as FOLDER is recorded as one mod and not entered; any other
     * directory is recursed into. Each level catches its own exceptions, so a failure below only
     * ends that subtree and the parent moves on to the next sibling.
     */
    private void scanDirectory(String path) {
        try {
            if (isCancelled()) {
                return;
            }

            SafFile directory = new SafFile(path);
            directory.refreshSaf(activity);

            // Lets a root that is itself a file be checked directly when its name passes the same
            // prefix and extension tests used for children.
            if (directory.isFile() && !directory.getName().startsWith(StringDecoder.decode(StringDecoder.decode(""))) && directory.getName().toLowerCase().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                checkFile(directory);
                return;
            }

            // Stops on a non-directory, on a directory whose name starts with the excluded prefix,
            // or on cancellation.
            if (!directory.isDirectory() || directory.getName().startsWith(StringDecoder.decode(StringDecoder.decode(""))) || isCancelled()) {
                return;
            }

            // Listing falls back from direct access to a SAF listing; when neither works the list
            // stays empty and the loop does nothing.
            List<File> files = new ArrayList<>();
            if (directory.canRead()) {
                File[] fileArray = directory.listFiles();
                if (fileArray != null && fileArray.length > 0) {
                    files = Arrays.asList(fileArray);
                }
            } else if (directory.isUseSaf()) {
                files = DocumentFileHelper.listFiles(activity, directory);
            }

            for (File f : files) {

                SafFile child = new SafFile(f.getPath());
                child.refreshSaf(activity);

                // Children with the excluded name prefix are skipped, matching the check on the
                // root above.
                if (child.getName().startsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                    continue;
                }

                // Skips everything under the parent of the app's own external files directory, so
                // the app does not index its own data.
                if (child.getPath().startsWith(activity.getExternalFilesDir(null).getParent())) {
                    continue;
                }

                // Checked for each child, so a cancel stops this level between entries and not
                // only at entry.
                if (isCancelled()) {
                    return;
                }

                if (child.isFile()) {
                    if (child.getName().toLowerCase().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                        checkFile(child);
                    }
                } else if (child.isDirectory()) {
                    if (!isCancelled()) {

                        // Folder classification uses a direct path check when readable, or the SAF
                        // listing otherwise; NONE when neither access works.
                        FileEntry.EntryKind storageStructure = FileEntry.EntryKind.NONE;
                        if (child.canRead()) {
                            storageStructure = ArchiveChecker.checkDirectory(child.getPath());
                        } else if (child.isUseSaf()) {
                            storageStructure = ArchiveChecker.checkFileList(DocumentFileHelper.listFiles(activity, child));
                        }

                        // A directory classified as FOLDER is a mod by itself, so its contents are
                        // not scanned further.
                        if (storageStructure == FileEntry.EntryKind.FOLDER) {

                            if (existingMods.get(child.getPath()) == null) {
                                SaveModData modData = new SaveModData(child.getPath(), child.lastModified());
                                modData.setModStructure(storageStructure.getCode());
                                modData.setModInZipName(child.getName());
                                pendingMods.add(modData);
                            } else {
                                // For a known folder the row is updated with type MOD, current
                                // structure, time and name, and saved at once rather than batched.
                                SaveModData modData = existingMods.get(child.getPath());
                                modData.setModStructure(storageStructure.getCode());
                                modData.setFileType(FileEntry.EntryMode.MOD.getCode());
                                modData.setFileTime(child.lastModified());
                                modData.setModInZipName(child.getName());
                                modData.save();
                            }

                        } else {
                            scanDirectory(child.getPath());
                        }
                    } else {
                        // Cancellation while on a directory leaves this level; parent levels see
                        // the same flag and stop too.
                        return;
                    }
                }


            }

        } catch (Exception ex) {

            ex.printStackTrace();
            showErrorDialog(StringDecoder.decode(StringDecoder.decode("")), ex.getMessage());

        }
    }

    /**
     * Decides whether one file is a mod. The archive contents are inspected first; if that finds
     * no structure, it falls back to an extension check that marks the row as type FILE.
     * Exceptions are printed and swallowed, so an unreadable file is skipped and the walk
     * continues.
     */
    private void checkFile(File file) {
        try {
            // A path not in the map produces a new row queued in pendingMods; a known path is
            // updated and saved in place below.
            if (existingMods.get(file.getPath()) == null) {

                NamedStructure storageStructure;
                // Direct file access is used when readable; otherwise the file is resolved to a
                // DocumentFile and scanned through the context.
                if (file.canRead()) {
                    storageStructure = ArchiveChecker.scanArchive(file.getPath());
                } else {
                    DocumentFile f = DocumentFileHelper.findDocumentFile(activity, file.getAbsolutePath());
                    storageStructure = ArchiveChecker.scanContextArchive(activity, f);
                }

                if (storageStructure.getStructure() != FileEntry.EntryKind.NONE) {

                    SaveModData modData = new SaveModData(file.getPath(), file.lastModified());
                    modData.setModStructure(storageStructure.getStructure().getCode());
                    // The inner name is set only when the archive scan returned one.
                    if (storageStructure.getName() != null) {
                        modData.setModInZipName(storageStructure.getName());
                    }
                    pendingMods.add(modData);

                } else {

                    FileEntry.EntryKind extensionKind = FileEntry.EntryKind.NONE;
                    if (file.canRead()) {
                        extensionKind = ArchiveChecker.checkExtensions(file.getPath());
                    } else {
                        DocumentFile f = DocumentFileHelper.findDocumentFile(activity, file.getAbsolutePath());
                        extensionKind = ArchiveChecker.checkContextExtensions(activity, f);

                    }

                    if (extensionKind != FileEntry.EntryKind.NONE) {
                        SaveModData modData = new SaveModData(file.getPath(), file.lastModified());
                        modData.setFileType(FileEntry.EntryMode.FILE.getCode());
                        modData.setModStructure(storageStructure.getStructure().getCode());
                        pendingMods.add(modData);
                    }
                }

            } else {
                // File already exists, check if timestamp is good
                SaveModData modData = existingMods.get(file.getPath());
                // A known file is reopened only when its modification time differs from the stored
                // one. For example, stored 1000 and file 1000 skips all reading; file 2000
                // triggers a rescan and the row is saved with 2000. If neither check matches after
                // a rescan, the stored row is left unchanged.
                if (modData.getFileTime() != file.lastModified()) {

                    NamedStructure storageStructure;
                    if (file.canRead()) {
                        storageStructure = ArchiveChecker.scanArchive(file.getPath());
                    } else {
                        DocumentFile f = DocumentFileHelper.findDocumentFile(activity, file.getAbsolutePath());
                        storageStructure = ArchiveChecker.scanContextArchive(activity, f);
                    }

                    // A structured archive updates the row to type MOD with the new time,
                    // structure and optional inner name.
                    if (storageStructure.getStructure() != FileEntry.EntryKind.NONE) {

                        modData = existingMods.get(file.getPath());
                        modData.setFileTime(file.lastModified());
                        modData.setModStructure(storageStructure.getStructure().getCode());
                        modData.setFileType(FileEntry.EntryMode.MOD.getCode());
                        if (storageStructure.getName() != null) {
                            modData.setModInZipName(storageStructure.getName());
                        }
                        modData.save();

                    } else {

                        FileEntry.EntryKind extensionKind = FileEntry.EntryKind.NONE;
                        if (file.canRead()) {
                            extensionKind = ArchiveChecker.checkExtensions(file.getPath());
                        } else {
                            DocumentFile f = DocumentFileHelper.findDocumentFile(activity, file.getAbsolutePath());
                            extensionKind = ArchiveChecker.checkContextExtensions(activity,f);
                        }

                        // An extension match without structure updates the row to type FILE.
                        if (extensionKind != FileEntry.EntryKind.NONE) {
                            modData = existingMods.get(file.getPath());
                            modData.setFileTime(file.lastModified());
                            modData.setModStructure(storageStructure.getStructure().getCode());
                            modData.setFileType(FileEntry.EntryMode.FILE.getCode());
                            modData.save();
                        }

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The three helpers below post to the Handler, since run() and scanDirectory call them from
     * the worker thread.
     */
    private void showToast(String text) {
        handler.post(new ShowToastRunnable(text));
    }

    private void showErrorDialog(String title, String message) {
        handler.post(new ShowDialogRunnable(title, message));
    }

    private void refreshFragments() {
        handler.post(new RefreshFragmentsRunnable());
    }

    /**
     * Synchronized with stopTimer. It cancels any previous timer first, so only one poll exists.
     * The first tick is after 500 ms and then every 500 ms until stopTimer. A fresh Timer is
     * created each time because a cancelled Timer cannot schedule again.
     */
    protected synchronized void startTimer() {
        stopTimer();
        if (tickTask == null) {
            tickTask = new ProgressTimerTask();
            timer = new Timer();
            timer.schedule(tickTask, 500, 500);
        }
    }

    /**
     * Cancels both the task and its Timer and drops the task reference, which lets startTimer
     * build a new pair later.
     */
    protected synchronized void stopTimer() {
        try {
            if (tickTask != null) {
                tickTask.cancel();
                tickTask = null;
                timer.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called both by the timer ticks and by run(); while a scan is running it does nothing, so the
     * dialog stays up until the flag clears.
     */
    private void dismissProgress() {
        if (!isRunning()) {
            handler.post(new DismissProgressRunnable());
        }
    }

    /**
     * Builds and posts a notification that opens a decoded activity class when tapped. Because a
     * given notifyId replaces the earlier notification with that id, run() shows one notice that
     * is updated from start to end.
     */
    public void showNotification(int notifyId, String text, String ticker) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(StringDecoder.decode(StringDecoder.decode("")));
        PendingIntent intent;
        try {
            // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
            // updates its extras.
            intent = PendingIntent.getActivity(activity, 100, new Intent(activity, Class.forName(StringDecoder.decode(StringDecoder.decode("")))), PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        Notification.Builder builder = new Notification.Builder(activity);
        Notification notification;
        // Ongoing keeps the notice from being swiped away, while auto-cancel removes it when the
        // user taps it.
        builder.setContentTitle(activity.getString(R.string.a))
                .setContentText(text)
                .setTicker(ticker)
                .setSmallIcon(R.drawable.cc)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(intent);

        notification = builder.build();

        nm.notify(notifyId, notification);
    }

    /**
     * Opens a single-selection folder picker on the setup dialog's path text and writes the chosen
     * directory back into that text.
     */
    private class PathClickListener implements View.OnClickListener {
        private final TextView path;
        PathClickListener(TextView path) {
            this.path=path;
        }

        @Override
        public void onClick(View view) {
            // The picker starts at the current text when it names an existing directory, else at
            // the first writable storage root; an empty text also falls back to that root.
            String showPath=path.getText()!=null && !path.getText().toString().isEmpty() ? path.getText().toString() : StoragePaths.getWritableStoragePaths().get(0);
            SafFile f=new SafFile(showPath);
            f.refreshSaf(activity);
            if(!f.exists() || f.isFile()){
                showPath=StoragePaths.getWritableStoragePaths().get(0);
            }
            FolderPickerDialog2 pickerDialog = new FolderPickerDialog2(activity);
            pickerDialog.setMultiSelect(false);
            pickerDialog.setDirectoriesOnly(true);
            pickerDialog.setShowParentEntry(false);
            pickerDialog.setShowHidden(false);
            pickerDialog.setPath(showPath);
            pickerDialog.setSelectionListener(new DirectoryPickedListener(path));
            pickerDialog.show();
        }

        class DirectoryPickedListener implements FolderPickerDialog2.SelectionListener {
            private final TextView path;
            public DirectoryPickedListener(TextView path) {
                this.path=path;
            }

            @Override
            public void onSelected(List<SafFile> file, String selectedPath) {
                path.setText(selectedPath);
            }
        }
    }

    /**
     * Lets the user type a path instead of picking one. It returns true to consume the long press,
     * so the plain click listener does not also fire.
     */
    private class PathLongClickListener implements View.OnLongClickListener {
        private final TextView path;

        PathLongClickListener(TextView path) {
            this.path=path;
        }

        @Override
        public boolean onLongClick(View view) {
            String showPath=path.getText()!=null && !path.getText().toString().isEmpty() ? path.getText().toString() : StoragePaths.getWritableStoragePaths().get(0);
            SafFile f=new SafFile(showPath);
            f.refreshSaf(activity);
            if(!f.exists() || f.isFile()){
                showPath=StoragePaths.getWritableStoragePaths().get(0);
            }
            InputDialog dialog = new InputDialog(activity);
            dialog.showInputDialog(StringDecoder.decode(StringDecoder.decode("")),showPath);
            dialog.setListener(new PathInputListener(path));
            return true;
        }

        class PathInputListener implements InputDialog.ResultListener{
            private final TextView path;
            public PathInputListener(TextView path){
                this.path=path;
            }

            @Override
            public void onResult(String filePath) {

                SafFile f = new SafFile(filePath);
                f.refreshSaf(activity);

                // A typed path is accepted only if it is an existing non-file that is either
                // directly readable or reachable through SAF; anything else leaves the text
                // unchanged and shows a toast.
                if (f.exists() && !f.isFile()) {
                    if (!f.canRead()) {
                        if(f.isUseSaf()){
                            path.setText(filePath);
                        }else{
                            showToast(StringDecoder.decode(StringDecoder.decode("")));
                        }
                    }else{
                        path.setText(filePath);
                    }
                } else {
                    showToast(StringDecoder.decode(StringDecoder.decode("")));
                }
            }
        }
    }

    /**
     * Ticking the OBB box clears the default box and moves the path to the app's OBB base, or to
     * the parent base when the first is missing. When neither exists the text stays as it was.
     */
    private class ObbCheckListener implements View.OnClickListener {
        private final CheckBox useObb, useDefault;
        private final TextView path;
        ObbCheckListener(CheckBox useObb, CheckBox useDefault, TextView path) {
            this.useObb=useObb;
            this.useDefault=useDefault;
            this.path=path;
        }

        @Override
        public void onClick(View view) {
            if (useObb.isChecked()) {
                useDefault.setChecked(false);
                SafFile f=new SafFile(obbPath);
                f.refreshSaf(activity);
                if(f.exists() && f.isDirectory()){
                    // The current path is saved before the text is replaced, so unticking restores
                    // it at the line below.
                    setDefaultPath(getCurrentPath());
                    path.setText(obbPath);
                }else{
                    SafFile parentObbDir=new SafFile(parentObbPath);
                    parentObbDir.refreshSaf(activity);
                    if(parentObbDir.exists() && parentObbDir.isDirectory()){
                        setDefaultPath(getCurrentPath());
                        path.setText(parentObbPath);
                    }
                }
            } else {
                path.setText(getDefaultPath());
            }
        }
    }

    /**
     * Ticking moves the path to the first writable storage root and clears the OBB box; unticking
     * restores the saved default.
     */
    private class DefaultPathCheckListener implements View.OnClickListener {
        private final CheckBox useDefault, useObb;
        private final TextView path;
        DefaultPathCheckListener(CheckBox useDefault, CheckBox useObb, TextView path) {
            this.useDefault=useDefault;
            this.useObb=useObb;
            this.path=path;
        }

        @Override
        public void onClick(View view) {
            if(useDefault.isChecked()){
                useObb.setChecked(false);
                setDefaultPath(getCurrentPath());
                path.setText(StoragePaths.getWritableStoragePaths().get(0));
            }else{
                path.setText(getDefaultPath());
            }
        }
    }

    /**
     * Checks the setup path in order: empty, missing, a file, then a directory. Only a directory
     * is acted on; a path that exists but is neither leaves the dialog open with no message.
     */
    private class ConfirmButtonListener implements View.OnClickListener {
        private final TextView path;
        private final CheckBox useObb;
        ConfirmButtonListener(TextView path, CheckBox useObb) {
            this.path=path;
            this.useObb=useObb;
        }

        @Override
        public void onClick(View view) {

            // The path is resolved before the empty check; an empty text still builds a SafFile
            // but is rejected by the next check.
            SafFile f=new SafFile(path.getText().toString());
            f.refreshSaf(activity);

            if (path.getText() == null || path.getText().toString().isEmpty()) {
                showErrorDialog( StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
                return;
            }

            if(!f.exists()){
                showErrorDialog( StringDecoder.decode(StringDecoder.decode("")), new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(path.getText().toString()).toString());
                return;
            }

            if(f.isFile()){
                showErrorDialog( StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
                return;
            }

            // The OBB checkbox state decides whether run() also walks the parent OBB path. The
            // root is persisted so the next setup dialog opens there.
            if(f.isDirectory()){
                setScanParent(useObb.isChecked());
                setCurrentPath(path.getText().toString());

                AppConfig.modsSearchPath = getCurrentPath();
                AppConfig.savePreferences(activity);

                // The dialog is closed before the scan starts so the scan's toasts and dialogs
                // appear above it.
                pathDialog.dismiss();
                reloadScan();
                return;
            }
        }
    }

    /**
     * Same picker behaviour as PathClickListener, but for the dialog opened by showPathDialog.
     */
    private class PickClickListener implements View.OnClickListener {
        private final TextView path;
        PickClickListener(TextView path) {
            this.path=path;
        }

        @Override
        public void onClick(View view) {
            String defaultPath=StoragePaths.getWritableStoragePaths().get(0);
            String showPath=path.getText()!=null && !path.getText().toString().isEmpty() ? path.getText().toString() : StoragePaths.getWritableStoragePaths().get(0);
            SafFile f=new SafFile(showPath);
            f.refreshSaf(activity);
            if(!f.exists() || f.isFile()){
                showPath=StoragePaths.getWritableStoragePaths().get(0);
            }
            FolderPickerDialog2 pickerDialog = new FolderPickerDialog2(activity);
            pickerDialog.setMultiSelect(false);
            pickerDialog.setDirectoriesOnly(true);
            pickerDialog.setShowParentEntry(false);
            pickerDialog.setShowHidden(false);
            pickerDialog.setPath(showPath);
            pickerDialog.setSelectionListener(new PickDirectoryListener(path));
            pickerDialog.show();
        }

        class PickDirectoryListener implements FolderPickerDialog2.SelectionListener {
            private final TextView path;
            public PickDirectoryListener(TextView path) {
                this.path=path;
            }

            @Override
            public void onSelected(List<SafFile> file, String selectedPath) {
                path.setText(selectedPath);
            }
        }
    }

    /**
     * Typed-path entry for the showPathDialog variant, with the same acceptance rules as
     * PathInputListener.
     */
    private class PickLongClickListener implements View.OnLongClickListener {
        private final TextView path;

        PickLongClickListener(TextView path) {
            this.path=path;
        }

        @Override
        public boolean onLongClick(View view) {
            String defaultPath=StoragePaths.getWritableStoragePaths().get(0);
            String showPath=path.getText()!=null && !path.getText().toString().isEmpty() ? path.getText().toString() : StoragePaths.getWritableStoragePaths().get(0);
            SafFile f=new SafFile(showPath);
            f.refreshSaf(activity);
            if(!f.exists() || f.isFile()){
                showPath=StoragePaths.getWritableStoragePaths().get(0);
            }
            InputDialog dialog = new InputDialog(activity);
            dialog.showInputDialog(StringDecoder.decode(StringDecoder.decode("")),showPath);
            dialog.setListener(new PickInputListener(path));
            return true;
        }

        class PickInputListener implements InputDialog.ResultListener{
            private final TextView path;
            public PickInputListener(TextView path){
                this.path=path;
            }

            @Override
            public void onResult(String filePath) {

                SafFile f = new SafFile(filePath);
                f.refreshSaf(activity);

                if (f.exists() && !f.isFile()) {
                    if (!f.canRead()) {
                        if(f.isUseSaf()){
                            path.setText(filePath);
                        }else{
                            showToast(StringDecoder.decode(StringDecoder.decode("")));
                        }
                    }else{
                        path.setText(filePath);
                    }
                } else {
                    showToast(StringDecoder.decode(StringDecoder.decode("")));
                }
            }
        }
    }

    /**
     * Unlike ObbCheckListener, it keeps no default snapshot, so unticking always resets the text
     * to the first writable storage root.
     */
    private class ObbOnlyCheckListener implements View.OnClickListener {
        private final TextView path;
        private final CheckBox useObb;

        ObbOnlyCheckListener(CheckBox useObb, TextView path) {
            this.useObb=useObb;
            this.path=path;
        }

        @Override
        public void onClick(View view) {
            if (useObb.isChecked()) {
                SafFile f=new SafFile(obbPath);
                f.refreshSaf(activity);
                if(f.exists() && f.isDirectory()){
                    path.setText(obbPath);
                }else{
                    SafFile parentObbDir=new SafFile(parentObbPath);
                    parentObbDir.refreshSaf(activity);
                    if(parentObbDir.exists() && parentObbDir.isDirectory()){
                        path.setText(parentObbPath);
                    }
                }
            } else {
                path.setText(StoragePaths.getWritableStoragePaths().get(0));
            }
        }
    }

    /**
     * Same path checks as ConfirmButtonListener, but a valid directory only saves the search path
     * and option flag and closes the dialog; no scan is started.
     */
    private class ConfirmPickListener implements View.OnClickListener {
        private final TextView path;
        private final CheckBox checkBox;
        ConfirmPickListener(TextView path, CheckBox checkBox) {
            this.path=path;
            this.checkBox=checkBox;
        }

        @Override
        public void onClick(View view) {
            SafFile f=new SafFile(path.getText().toString());
            f.refreshSaf(activity);

            if (path.getText() == null || path.getText().toString().isEmpty()) {
                showErrorDialog( StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
                return;
            }

            if(!f.exists()){
                showErrorDialog( StringDecoder.decode(StringDecoder.decode("")), new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(path.getText().toString()).toString());
                return;
            }
            if(f.isFile()){
                showErrorDialog( StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
                return;
            }

            if(f.isDirectory()){
                AppConfig.optionEnabled = checkBox.isChecked();
                 AppConfig.modsSearchPath=path.getText().toString();
                AppConfig.savePreferences(activity);

                pathDialog.dismiss();
            }

        }
    }

    /**
     * Posted from the worker thread so the toast is created on the Handler's thread.
     */
    private class ShowToastRunnable implements Runnable {
        private final String text;
        ShowToastRunnable(String text) {
            this.text=text;
        }

        @Override
        public void run() {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    private class ShowDialogRunnable implements Runnable {
        private final String title;
        private final String message;
        ShowDialogRunnable(String title, String message) {
            this.title=title;
            this.message=message;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The title is optional; a null title gives a dialog with only the message.
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.show();
        }
    }

    /**
     * Runs on the Timer thread, not the UI thread, so it only calls dismissProgress, which posts
     * the actual dismissal.
     */
    public class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            dismissProgress();
        }
    }

    private class DismissProgressRunnable implements Runnable {
        DismissProgressRunnable() {
        }

        @Override
        public void run() {
            // The dialog exists only after startProgress, so a scan started without it skips the
            // dismissal.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Refreshes the file lists after a scan. A visible fragment that reports no busy work reloads
     * at once; every other path, including when neither fragment is shown, ends by setting the
     * pending-reload flags on both fragments so they refresh later.
     */
    private class RefreshFragmentsRunnable implements Runnable {
        RefreshFragmentsRunnable() {
        }

        @Override
        public void run() {
            if (activity.getUseFrame() instanceof ObbFileFragment) {
                if (!ObbFileFragment.getInstance().isAnyTaskRunning()) {
                    ObbFileFragment.getInstance().reloadList();
                    return;
                }
                ObbFileFragment2.getInstance().setPendingRefresh(true);
            }else if (activity.getUseFrame() instanceof ObbFileFragment2) {
                if (!ObbFileFragment2.getInstance().isBusy()) {
                    ObbFileFragment2.getInstance().reloadList();
                    return;
                }
                ObbFileFragment.getInstance().setReloadPending(true);
            }
            ObbFileFragment.getInstance().setReloadPending(true);
            ObbFileFragment2.getInstance().setPendingRefresh(true);

        }
    }
}
