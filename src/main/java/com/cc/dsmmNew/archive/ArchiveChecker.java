package com.cc.dsmmNew.archive;

import net.lingala.zip4j.core.ZipFile;

public class ArchiveChecker {
	public static boolean isValid(String path) {
		boolean valid = false;
		
		try {
			ZipFile p = new ZipFile(path);
			valid = p.isEncrypted();
		}
		catch (Exception ignore) {}
		
		return valid;
	}
}
