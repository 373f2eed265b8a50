/*
 * Reports whether zip4j flags the archive at path as encrypted, and reports false on any
 * exception.
 */
package com.cc.dsmmNew.archive;

import net.lingala.zip4j.core.ZipFile;

public class ArchiveChecker {
	public static boolean isEncrypted(String path) {
		boolean encrypted = false;
		
		try {
			ZipFile zipFile = new ZipFile(path);
			encrypted = zipFile.isEncrypted();
		}
		catch (Exception ignore) {}
		
		return encrypted;
	}
}
