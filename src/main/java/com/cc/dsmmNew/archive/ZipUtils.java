/*
 * Reads and unpacks zip archives with Apache Ant's zip classes: it tests that a path opens as an
 * archive, lists entry names, reads single entries as bytes or text, and extracts all or filtered
 * entries to disk. baseNameOf and directoryOf split an entry name into its last component and the
 * prefix before it, and readPrimaryEntry uses directoryOf to choose which matching entry to
 * return. Each public method that takes a path opens its own ZipFile and closes it before
 * returning, so calls share no state. Caught failures are printed and yield false, null or a
 * partial result instead of propagating.
 */
package com.cc.dsmmNew.archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.a.a.a.a.a_2;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipUtils {
	/**
	 * Takes a path to a file. Determines whether that file exists and if it is
	 * a zip file. Returns true if both of these conditions are met. Returns
	 * false if either of these is not met.
	 * */
	public static boolean isZipFile(String filename) {
		File f;
		ZipFile zf = null;
		boolean isZip = false;

		try {
			f = new File(filename);
			if (f.exists() && !f.isDirectory()) {
				// Constructing ZipFile throws for a file it cannot parse as an archive, which
				// leaves isZip false; the handle is closed at once because only the check matters.
				zf = new ZipFile(f);
				zf.close();
				isZip = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isZip;
	}

	public static List<String> listEntries(String filename) {
		ZipFile zf = null;
		List<String> names = null;

		try {
			File f = new File(filename);
			// A missing file gives null, while an existing archive with no entries gives an empty
			// list; a failure after the list is created returns the names gathered so far.
			if (!f.exists())
				return names;
			zf = new ZipFile(filename);
			names = new ArrayList<String>();
			Enumeration<ZipEntry> e = zf.getEntries();
			while (e.hasMoreElements())
				names.add(e.nextElement().getName());
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zf != null)
				try {
					zf.close();
				} catch (Exception e) {
				}
		}

		return names;
	}

	public static byte[] readEntry(String filename, String entryName) {
		ZipFile zf = null;
		byte[] bytes = null;
		try {
			zf = new ZipFile(filename);
			ZipEntry ze = zf.getEntry(entryName);
			// An absent entry yields null; the archive is closed here and again by the finally
			// block.
			if (ze == null) {
				zf.close();
				return bytes;
			}
			// readAllBytes also returns null on a read failure, so null covers both a missing and
			// an unreadable entry.
			bytes = readAllBytes(zf.getInputStream(ze));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zf != null)
				try {
					zf.close();
				} catch (Exception ex) {
				}
		}

		return bytes;
	}

	/**
	 * Writes every entry under path, optionally inside a folder named after the archive file, and
	 * creates missing parent directories; entries that resolve outside the caller's path are
	 * skipped.
	 */
	public static void extractAll(String filename, String path,
			boolean appendParentDirectory) {
		ZipFile zipFile = null;
		BufferedInputStream is = null;
		BufferedOutputStream dest = null;
		try {
			// Appends the a_2 suffix to path when it is missing, before entry names are
			// concatenated onto it.
			if (!path.endsWith(a_2
					.a(a_2.a(""))))
				path += a_2.a(a_2
						.a(""));
			File f = new File(filename);
			zipFile = new ZipFile(f);
			// baseDir is taken before the archive name is added, so isWithin checks against the
			// caller's path; for archive data.zip, entries go under path + "data.zip" +
			// File.separator, extension included.
			String baseDir = path;
			if (appendParentDirectory)
				path += f.getName() + File.separator;
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					File dir = new File(path + entry.getName());
					// Directory entries only create folders, and any that resolve outside baseDir
					// are silently ignored.
					if (isWithin(baseDir, dir))
						dir.mkdirs();
					continue;
				}
				f = new File(path + entry.getName());
				// Skips entries whose name canonicalises to a location outside baseDir, for
				// example through parent references.
				if (!isWithin(baseDir, f))
					continue;
				is = new BufferedInputStream(
						zipFile.getInputStream(entry));
				File parent = f.getParentFile();
				if (parent != null && !parent.exists())
					parent.mkdirs();
				// Bytes are written straight to fos; closing dest afterwards also closes fos.
				FileOutputStream fos = new FileOutputStream(f);
				dest = new BufferedOutputStream(fos, 1024);
				byte data[] = new byte[1024];
				int count;
				while ((count = is.read(data, 0, 1024)) != -1)
					fos.write(data, 0, count);
				dest.flush();
				dest.close();
				is.close();
			}
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The streams of the last entry are closed again here, and IOExceptions from these
			// closes are dropped.
			try {
				if (zipFile != null)
					zipFile.close();
				if (dest != null)
					dest.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Extracts only entries whose names contain entriesRoot, and writes each one to path plus the
	 * part of its name after entriesRoot, with keyPrefix in front when that is non-empty.
	 */
	public static void extractFiltered(String zipFilename, String path,
			String keyPrefix, String entriesRoot) {
		BufferedInputStream is = null;
		BufferedOutputStream dest = null;
		FileOutputStream fos = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipFilename);
			// entriesRoot, a non-empty keyPrefix and path each get the a_2 suffix when they lack
			// it, so all three end the same way before they are joined.
			if (!entriesRoot.endsWith(a_2
					.a(a_2.a(""))))
				entriesRoot += a_2
						.a(a_2.a(""));
			if (keyPrefix != null && !keyPrefix.equals("")
					&& !keyPrefix.endsWith(a_2
					.a(a_2.a("")))) {
				keyPrefix += a_2
						.a(a_2.a(""));
			}
			if (!path.endsWith(a_2
					.a(a_2.a(""))))
				path += a_2
						.a(a_2.a(""));
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();
				// The root entry itself is skipped, as is any entry that does not contain it
				// somewhere in its name; contains is used, not startsWith.
				if (entryName.equals(entriesRoot))
					continue;
				if (!entryName.contains(entriesRoot))
					continue;
				// The key is what follows the first occurrence of entriesRoot: for a name P +
				// entriesRoot + R the key is R, or keyPrefix + R.
				String key = entryName.substring(entryName
						.indexOf(entriesRoot) + entriesRoot.length());
				if (keyPrefix != null && !keyPrefix.equals(""))
					key = keyPrefix + key;
				String destinationPathName = path + key;
				// Names ending in the a_2 suffix get no file, although their key is computed
				// first.
				if (entryName
						.endsWith(a_2
								.a(a_2
										.a(""))))
					continue;
				File f = new File(destinationPathName);
				// Containment is checked against path after keyPrefix has been applied to the key.
				if (!isWithin(path, f))
					continue;
				File parent = f.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				is = new BufferedInputStream(zipFile.getInputStream(entry));
				fos = new FileOutputStream(f);
				dest = new BufferedOutputStream(fos, 1024);
				byte data[] = new byte[1024];
				int count;
				while ((count = is.read(data, 0, 1024)) != -1)
					fos.write(data, 0, count);
				dest.flush();
				fos.flush();
				dest.close();
				is.close();
			}
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zipFile != null)
					zipFile.close();
				if (dest != null)
					dest.close();
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Each entry containing the a_2 string m adds its name up to and including the first m, so A +
	 * m + B adds A + m; entries without m are added whole only when includeFiles is true.
	 */
	public static Set<String> listNames(String filename,
			boolean includeFiles) {
		ZipFile zf = null;
		Set<String> names = null;
		try {
			File f = new File(filename);
			// A missing file gives null rather than an empty set.
			if (!f.exists())
				return names;
			zf = new ZipFile(filename);
			// The HashSet holds a shared prefix only once and keeps no entry order.
			names = new HashSet<String>();
			Enumeration<ZipEntry> e = zf.getEntries();
			while (e.hasMoreElements()) {
				String entryName = e.nextElement().getName();
				if (entryName.contains(a_2
						.a(a_2.a(""))))
					names.add(entryName.substring(
							0,
							entryName.indexOf(a_2
									.a(a_2.a(""))) + 1));
				else if (includeFiles)
					names.add(entryName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zf != null)
					zf.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		return names;
	}

	/**
	 * Returns the bytes of one entry whose lowercased name ends with the second a_2 suffix,
	 * preferring one in the directory of an entry ending with the first suffix; failures inside
	 * are caught, leaving null.
	 */
	public static byte[] readPrimaryEntry(String filename) throws Exception {
		ZipFile zf = null;
		byte[] bytes = null;
		String primaryDirectory = null;
		ZipEntry firstMatch = null;
		Map<String, ZipEntry> entriesByDirectory = new HashMap<String, ZipEntry>();
		try {
			zf = new ZipFile(filename);

			Enumeration<ZipEntry> entries = zf.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				if (entry.isDirectory())
					continue;
				else if (entry
						.getName()
						.endsWith(
								a_2
										.a(a_2
												.a(""))))
					primaryDirectory = entryDirectory(entry);
				else if (entry.getName().toLowerCase()
						.endsWith(a_2.a(a_2.a("")))) {
					// firstMatch keeps the earliest match in archive order as the fallback.
					if (firstMatch == null) firstMatch = entry;
					String entryDir = entryDirectory(entry);
					// A later match in the same directory overwrites the earlier one.
					entriesByDirectory.put(entryDir, entry);
					
					// The scan stops early only when the marker entry came first; a marker seen
					// later still finds its match through the map.
					if (entryDir.equals(primaryDirectory)) break;
				}
			}

			// With no marker entry primaryDirectory stays null, and because directoryOf never
			// returns null no key is null, so the lookup falls back to firstMatch.
			if (entriesByDirectory.get(primaryDirectory) != null) {
				bytes = readAllBytes(zf.getInputStream(entriesByDirectory.get(primaryDirectory)));
			}
			else if (firstMatch != null) {
				bytes = readAllBytes(zf.getInputStream(firstMatch));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zf != null)
				try {
					zf.close();
				} catch (Exception ex) {
				}
		}

		return bytes;
	}

	public static String entryFileName(ZipEntry entry) {
		return baseNameOf(entry.getName());
	}

	/**
	 * Where m, the a_2 string, is one character: A + m + B + m gives B, A + m gives A, A + m + B
	 * gives B, and a name without m is returned unchanged.
	 */
	public static String baseNameOf(String entryName) {
		String fileName;
		if (entryName
				.endsWith(a_2
						.a(a_2.a(""))))
			if (countOccurrences(
					entryName,
					a_2.a(a_2
							.a(""))) == 1)
				fileName = entryName.substring(0, entryName.lastIndexOf(a_2
						.a(a_2.a(""))));
			else if (countOccurrences(
					entryName,
					a_2.a(a_2
							.a(""))) > 1) {
				String s = entryName.substring(0, entryName.lastIndexOf(a_2
						.a(a_2.a(""))));
				fileName = s.substring(s.lastIndexOf(a_2
						.a(a_2.a(""))) + 1);
			} else {
				fileName = entryName;
			}
		else if (entryName.indexOf(a_2.a(a_2.a(""))) != -1)
			fileName = entryName
					.substring(entryName.lastIndexOf(a_2
							.a(a_2.a(""))) + 1);
		else
			fileName = entryName;

		return fileName;
	}

	public static String entryDirectory(ZipEntry entry) {
		return directoryOf(entry.getName());
	}

	/**
	 * Where m is one character: A + m + B + m gives A + m, A + m gives "", A + m + B gives A + m,
	 * and a name without m gives ""; a non-null name never yields null.
	 */
	public static String directoryOf(String entryName) {
		String path;

		if (entryName
				.endsWith(a_2
						.a(a_2.a(""))))
			if (countOccurrences(
					entryName,
					a_2.a(a_2
							.a(""))) == 1)
				path = "";
			else if (countOccurrences(
					entryName,
					a_2.a(a_2
							.a(""))) > 1) {
				String s = entryName.substring(
						0,
						entryName
								.lastIndexOf(a_2
										.a(a_2
												.a(""))));
				path = s
						.substring(
								0,
								s.lastIndexOf(a_2
										.a(a_2
												.a("")))
										+ 1);
			} else {
				path = entryName;
			}
		else if (entryName.indexOf(a_2.a(a_2.a(""))) != -1)
			path = entryName.substring(0, entryName.lastIndexOf(a_2
					.a(a_2.a("")))
					+ 1);
		else
			path = "";

		return path;
	}

	/**
	 * Keeps names that start with m and contain exactly two m, taking the text between the first
	 * and last m, so m + D + m + F gives D; a null path or missing file gives an empty set.
	 */
	public static Set<String> listSubdirNames(String path) {
		ZipFile zipFile = null;
		Set<String> dirNames = new HashSet<String>();

		if (path != null) {
			try {
				if (!new File(path).exists())
					return dirNames;

				zipFile = new ZipFile(path);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If opening failed, zipFile is null here and the resulting exception is caught and
			// printed, which leaves the set empty.
			try {
				Enumeration<ZipEntry> e = zipFile.getEntries();
				while (e.hasMoreElements()) {
					String entryName = e.nextElement().getName();
					if (entryName.startsWith(a_2
							.a(a_2.a("")))
							&& countOccurrences(
									entryName,
									a_2
											.a(a_2
													.a(""))) == 2)
						dirNames.add(entryName.substring(
								entryName.indexOf(a_2
										.a(a_2.a(""))) + 1,
								entryName.lastIndexOf(a_2
										.a(a_2.a("")))));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return dirNames;
	}

	/**
	 * Creates a Map of subdirectory names to the first of their entries with
	 * the expected ending, or to null where there is none.
	 * */
	public static Map<String, String> mapSubdirNames(String path) {
		ZipFile zipFile = null;
		Map<String, String> dirNames = new HashMap<String, String>();

		if (path != null) {
			try {
				if (!new File(path).exists())
					return dirNames;

				zipFile = new ZipFile(path);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Enumeration<ZipEntry> e = zipFile.getEntries();
				while (e.hasMoreElements()) {
					String entryName = e.nextElement().getName();
					if (entryName.startsWith(a_2
							.a(a_2.a("")))
							&& countOccurrences(
									entryName,
									a_2
											.a(a_2
													.a(""))) == 2) {
						String key = entryName.substring(
								entryName.indexOf(a_2
										.a(a_2.a(""))) + 1,
								entryName.lastIndexOf(a_2
										.a(a_2.a(""))));
						// get returns null for an absent key and for one mapped to null alike, so
						// a directory whose earlier entries lacked the ending stays open to later
						// ones; once it holds a name, that name is fixed.
						if (dirNames.get(key) == null) {
							dirNames.put(key, null);
							if (entryName.endsWith(a_2
									.a(a_2.a(""))))
								dirNames.put(key, entryName);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return dirNames;
	}

	/**
	 * Tries two pairs of fixed entry names and reads the first one found in the first pair,
	 * otherwise the first in the second pair, as text; gives null if none exists or reading fails.
	 */
	public static String readTextEntry(String filename) {
		String text = null;
		ZipFile zf = null;
		try {
			zf = new ZipFile(filename);
			ZipEntry entry = zf
					.getEntry(a_2
							.a(a_2.a("")));

			if (entry == null)
				entry = zf.getEntry(a_2
						.a(a_2.a("")));

			if (entry != null)
				text = FileUtils.readAll(zf.getInputStream(entry));
			else {
				entry = zf.getEntry(a_2
						.a(a_2.a("")));

				if (entry == null)
					entry = zf.getEntry(a_2
							.a(a_2.a("")));

				if (entry != null)
					text = FileUtils.readAll(zf.getInputStream(entry));
			}

			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zf != null)
				try {
					zf.close();
				} catch (Exception ex) {
				}
		}

		return text;
	}

	/**
	 * Copies the stream to its end in 1024-byte chunks without closing it, and returns null on any
	 * failure, including a null stream.
	 */
	public static byte[] readAllBytes(InputStream is) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();

			int len;
			byte[] buffer = new byte[1024];

			while ((len = is.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}

			baos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
		}

		// toByteArray still works after close, since closing a ByteArrayOutputStream has no
		// effect.
		return baos.toByteArray();
	}

	/**
	 * Canonical paths resolve dot segments and symlinks, and the separator added to the prefix
	 * stops a sibling such as /out2 from matching base /out on Unix; an empty base means the
	 * current directory.
	 */
	private static boolean isWithin(String base, File target) throws IOException {
		String basePath = new File(base.length() == 0 ? "." : base)
				.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Counts non-overlapping hits and gives 0 for null input; a one-character pattern is counted
	 * with a char scan, and a longer one by cutting after each hit, so "aaaa" with "aa" counts 2.
	 */
	private static int countOccurrences(String searchInThis, String searchFor) {
		int count = 0;
		if (searchInThis == null || searchFor == null)
			return count;
		if (searchFor.length() == 1) {
			char c = searchFor.charAt(0);
			for (char cur : searchInThis.toCharArray())
				if (cur == c)
					count++;
		} else {
			while (searchInThis.indexOf(searchFor) != -1) {
				count++;
				int begIndex = searchInThis.indexOf(searchFor) + searchFor.length();
				searchInThis = searchInThis.substring(begIndex);
			}
		}

		return count;
	}
}
