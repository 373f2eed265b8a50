/*
 * Holds the app's folders and settings as static fields shared across the app. init works out
 * every folder from the context and loads four settings from a private preferences file, and
 * savePreferences writes those four back. init must run before any folder field is read, because
 * those fields stay null until then.
 */
package com.cc.dsmmNew.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class AppConfig {
    private static final String PREFERENCES_NAME = "settings";

    // mods search path, search-path dialog option, open the game after a restore, scan at start-up, copy the bundled assets at every start
    public static final String[] keyNames = {"mods_search_path", "search_path_option", "open_game_after_restore", "scan_at_start", "copy_assets_at_start"};

    public static String dataDir;       // the folder holding the app-data and OBB folders that need SAF access
    public static String parentDataDir; // the storage root above dataDir
    public static String grantedDir;    // the OBB folder reached through SAF
    public static String externalDir;   // local folder an OBB is moved to out of grantedDir
    public static String cacheDir;      // the app's own mods
    public static String downloadDir;   // the app's own OBB backups
    public static String logDir;        // scratch folder for mods being installed
    public static String backupDir;     // scratch folder for a backup being restored

    public static String modsSearchPath = "";
    public static String storedKey = "";
    public static String savedToken = "";
    public static String[] secretNames = new String[0];

    public static boolean optionEnabled;
    public static boolean openGameAfterRestore;
    public static boolean scanAtStart;

    public static void init(Context context) {
        // Example: if getObbDir is /storage/emulated/0/Android/obb/pkg, then grantedDir is
        // .../Android/obb, dataDir is .../Android and parentDataDir is /storage/emulated/0.
        File obbRoot = context.getObbDir().getParentFile();
        grantedDir = obbRoot.getPath();
        dataDir = obbRoot.getParent();
        parentDataDir = obbRoot.getParentFile().getParent();
        externalDir = context.getExternalFilesDir("obb").getPath();
        cacheDir = context.getExternalFilesDir("mods").getPath();
        downloadDir = context.getExternalFilesDir("backups").getPath();
        // Both scratch folders live in the external cache, apart from the files folders above.
        logDir = new File(context.getExternalCacheDir(), "install").getPath();
        backupDir = new File(context.getExternalCacheDir(), "restore").getPath();

        SharedPreferences preferences = getPreferences(context);
        // keyNames indexes 0 to 3 map to the four fields, and index 4 is not loaded into any
        // field. Missing keys give an empty path and false flags, as on a first start.
        modsSearchPath = preferences.getString(keyNames[0], "");
        optionEnabled = preferences.getBoolean(keyNames[1], false);
        openGameAfterRestore = preferences.getBoolean(keyNames[2], false);
        scanAtStart = preferences.getBoolean(keyNames[3], false);
    }

    /**
     * MODE_PRIVATE keeps the file to this app, and all reads and writes go to the one file named
     * by PREFERENCES_NAME.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void savePreferences(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(keyNames[0], modsSearchPath);
        editor.putBoolean(keyNames[1], optionEnabled);
        editor.putBoolean(keyNames[2], openGameAfterRestore);
        editor.putBoolean(keyNames[3], scanAtStart);
        // commit writes synchronously, so the values are on disk when the method returns.
        // keyNames[4] is not written here.
        editor.commit();
    }
}
