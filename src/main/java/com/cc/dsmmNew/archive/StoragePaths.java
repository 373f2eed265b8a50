/*
 * Lists the storage roots the app can write to, as plain path strings.
 */
package com.cc.dsmmNew.archive;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoragePaths {

	// the primary storage first, then every other writable volume under /storage
	public static List<String> getWritableStoragePaths() {
		List<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory().getPath());
		// listFiles returns null when /storage cannot be listed, and the result then holds only
		// the primary path.
		File[] volumes = new File("/storage").listFiles();
		if (volumes != null) {
			for (File volume : volumes) {
				// The contains check keeps any path from being added twice.
				if (volume.canWrite() && !paths.contains(volume.getPath())) {
					paths.add(volume.getPath());
				}
			}
		}
		return paths;
	}
}
