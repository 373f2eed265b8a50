/*
 * Reads installed packages from the PackageManager and turns each into a ModItem. Each ModItem
 * carries the package name, icon, label, APK path, version name and formatted APK size, plus two
 * flags: whether the app sits on external storage and whether it is a non-system app. listUserApps
 * filters through collectApps, while findApp scans the same list for one package by name. Each
 * call queries the package list afresh, and nothing is kept between calls.
 */
package com.cc.dsmmNew.extract;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.Formatter;

import com.cc.dsmmNew.entity.ModItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppLister {

    /**
     * Passing user=true and system=false to collectApps drops every package with FLAG_SYSTEM and
     * keeps the rest, so only non-system apps are returned.
     */
    public static List<ModItem> listUserApps(Context context) {
        return collectApps(context, true, false);
    }
    
    /**
     * Linear scan of all installed packages that returns the first whose name equals packageName
     * exactly, or null when none does; fields are filled the same way collectApps fills them.
     */
    public static ModItem findApp(Context context,String packageName){
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> infList = pm.getInstalledPackages(0);

        for (PackageInfo pkgInfo : infList) {
            String thisPackage = pkgInfo.packageName;
            if(thisPackage.equals(packageName)){
                ModItem appItem = new ModItem();
                appItem.setDescription(thisPackage);
                appItem.setIcon(pkgInfo.applicationInfo.loadIcon(pm));
                appItem.setTitle(pkgInfo.applicationInfo.loadLabel(pm).toString());
                String path = pkgInfo.applicationInfo.sourceDir;
                appItem.setPath(path);
                appItem.setVersion(pkgInfo.versionName);
                // Size is that of the APK file at sourceDir, read with File.length (0 if the file
                // cannot be read) and formatted for display by the platform Formatter.
                appItem.setSize(Formatter.formatFileSize(context, new File(path).length()));
                int flags = pkgInfo.applicationInfo.flags;
                // FLAG_EXTERNAL_STORAGE marks an app installed on external storage and maps
                // directly to onSdCard.
                if ((flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                    appItem.setOnSdCard(true);
                } else {
                    appItem.setOnSdCard(false);
                }
                //check it, if app was packaged by system
                if((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    appItem.setUserApp(false);
                } else {
                    appItem.setUserApp(true);
                }
                return appItem;
            }
        }
        return null;
    }

    /**
     * The two booleans act as exclusions: user=true skips system packages and system=true skips
     * non-system ones. Both false returns every package, and both true returns an empty list.
     * Items keep getInstalledPackages order.
     */
    private static List<ModItem> collectApps(Context context, boolean user, boolean system) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(0);

        ArrayList<ModItem> appList = new ArrayList<>();
        
        for (PackageInfo pkgInfo : apps) {
            // FLAG_SYSTEM picks the branch, and within each branch userApp is set from the branch
            // rather than checked again.
            if((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                if(!user) {
                    // package is system package
                    ModItem appItem = new ModItem();
                    appItem.setDescription(pkgInfo.packageName);
                    appItem.setIcon(pkgInfo.applicationInfo.loadIcon(pm));
                    appItem.setTitle(pkgInfo.applicationInfo.loadLabel(pm).toString());
                    String path = pkgInfo.applicationInfo.sourceDir;
                    appItem.setPath(path);
                    appItem.setVersion(pkgInfo.versionName);
                    appItem.setSize(Formatter.formatFileSize(context, new File(path).length()));
                    
                    int flags = pkgInfo.applicationInfo.flags;
                    if ((flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                        appItem.setOnSdCard(true);
                    } else {
                        appItem.setOnSdCard(false);
                    }
                    appItem.setUserApp(false);
                    appList.add(appItem);
                }
            } else {
                // what if packaged by user
                if(!system) {
                    ModItem appItem = new ModItem();
                    appItem.setDescription(pkgInfo.packageName);
                    appItem.setIcon(pkgInfo.applicationInfo.loadIcon(pm));
                    appItem.setTitle(pkgInfo.applicationInfo.loadLabel(pm).toString());
                    String path = pkgInfo.applicationInfo.sourceDir;
                    appItem.setPath(path);
                    appItem.setVersion(pkgInfo.versionName);
                    appItem.setSize(Formatter.formatFileSize(context, new File(path).length()));

                    int flags = pkgInfo.applicationInfo.flags;
                    if ((flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                        appItem.setOnSdCard(true);
                    } else {
                        appItem.setOnSdCard(false);
                    }
                    appItem.setUserApp(true);
                    appList.add(appItem);
                }
            }
        }
        
        return appList;
    }

}
