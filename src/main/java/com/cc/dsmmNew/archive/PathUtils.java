/*
 * Counts how often one string occurs in another.
 */
package com.cc.dsmmNew.archive;

public class PathUtils {

	public static int countOccurrences(String searchInThis, String searchFor) {
		int count = 0;
		// A null on either side counts as zero matches.
		if (searchInThis == null || searchFor == null)
			return count;
		if (searchFor.length() == 1) {
			char c = searchFor.charAt(0);
			for (char cur : searchInThis.toCharArray())
				if (cur == c)
					count++;
		} else {
			// Each match cuts the string just after itself, so matches never overlap: "aaaa" holds
			// "aa" twice, not three times.
			while (searchInThis.indexOf(searchFor) != -1) {
				count++;
				int begIndex = searchInThis.indexOf(searchFor) + searchFor.length();
				searchInThis = searchInThis.substring(begIndex);
			}
		}

		return count;
	}
}
