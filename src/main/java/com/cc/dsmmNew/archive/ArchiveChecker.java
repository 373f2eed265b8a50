package com.cc.dsmmNew.archive;

import c.a.a.a.b_2;

public class ArchiveChecker {
	public static boolean isValid(String path) {
		boolean valid = false;
		
		try {
			b_2 p = new b_2(path);
			valid = p.a();
		}
		catch (Exception ignore) {}
		
		return valid;
	}
}
