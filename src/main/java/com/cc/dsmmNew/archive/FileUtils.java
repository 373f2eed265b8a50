/*
 * Static java.io helpers with no shared state: copying single files and whole directory trees,
 * recursive deletion, listing subdirectories, finding the first file whose name ends with a
 * decoded suffix, formatting sizes and dates, and reading a stream into a string. The copy,
 * listing and search methods print and swallow exceptions instead of throwing them.
 */
package com.cc.dsmmNew.archive;

import com.strings.crypto.codec.core.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class FileUtils {

	public static void copyFile(String oldPath, String newPath) {
		InputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			// A missing source does nothing and reports nothing; an existing target is
			// overwritten.
			if (oldfile.exists()) {
				inStream = new FileInputStream(oldPath);
				outStream = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				int bytesum = 0;
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					outStream.write(buffer, 0, byteread);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void copyDirectory(String sourceDir, String targetDir) {
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			// The target is created first, so an empty or unreadable source still leaves the
			// target directory behind. If the source is not a directory, list() returns null and
			// the loop throws; that exception is caught and printed.
			new File(targetDir).mkdirs();
			File sourceFile = new File(sourceDir);
			String[] names = sourceFile.list();
			File child = null;
			for (int i = 0; i < names.length; i++) {
				// Avoids a doubled separator when sourceDir already ends with one.
				if (sourceDir.endsWith(File.separator)) {
					child = new File(new StringBuffer().append(sourceDir)
							.append(names[i]).toString());
				} else {
					child = new File(new StringBuffer()
							.append(
									new StringBuffer().append(sourceDir)
											.append(File.separator).toString())
							.append(names[i]).toString());
				}
				if (child.isFile()) {
					input = new FileInputStream(child);
					output = new FileOutputStream(new StringBuffer()
							.append(
									new StringBuffer().append(targetDir)
											.append(File.separator).toString())
							.append(child.getName().toString()).toString());
					byte[] b = new byte[1024 * 5];
					int len;
					while ((len = input.read(b)) != -1) {
						output.write(b, 0, len);
					}
					output.flush();
					// Streams are closed after each file, so only the last pair can still be open
					// for the finally block. An exception stops copying the remaining entries at
					// this level, while each recursive call handles its own.
					output.close();
					input.close();
				}
				if (child.isDirectory()) {

					copyDirectory(
							new StringBuffer().append(sourceDir)
									.append(File.separator).toString()
									+ names[i],
							new StringBuffer().append(targetDir)
									.append(File.separator).toString()
									+ names[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// Deletes depth first and stops at the first failure, returning false and leaving the
			// remaining entries in place; a directory is deleted only after all its children are
			// gone.
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
			return dir.delete();
		} else {
			return dir.delete();
		}
	}

	public static String formatSize(String size) {
		// Text that is not a number throws NumberFormatException to the caller.
		return formatSize(new Long(size));
	}

	
	public static String formatSize(long size) {
		// Zero and negative sizes return a fixed decoded string instead of a number.
		if(size>0){
			DecimalFormat df = new DecimalFormat(StringDecoder.decode(StringDecoder.decode("")));
			String fileSizeString = "";
			// The thresholds are powers of 1024. 1536 bytes gives 1536/1024 = 1.5, which goes
			// through the decimal format followed by the next unit's suffix; below 1024 the whole
			// byte count is printed.
			if (size < 1024) {
				fileSizeString = new StringBuffer().append(
						new Double(size).intValue()).append(StringDecoder.decode(StringDecoder.decode(""))).toString();
			} else if (size < 1048576) {
				fileSizeString = df.format((double) size / 1024) + StringDecoder.decode(StringDecoder.decode(""));
			} else if (size < 1073741824) {
				fileSizeString = df.format((double) size / 1048576)
						+ StringDecoder.decode(StringDecoder.decode(""));
			} else {
				fileSizeString = df.format((double) size / 1073741824)
						+ StringDecoder.decode(StringDecoder.decode(""));
			}

			return fileSizeString;
		}else {
			return StringDecoder.decode(StringDecoder.decode(""));
		}
		
	}

	public static String formatDate(long time) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Uses the device's default time zone and locale.
		return cal.getTime().toLocaleString();
	}

	public static List<String> listSubdirectories(String path) {
		ArrayList<String> nameList = null;
		try {
			nameList = new ArrayList<String>();
			// Keeps only names that are directories directly under path. A missing path makes
			// list() return null, which throws, and the empty list is returned.
			String[] list = new File(path).list();
			String name;
			if (list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					name = list[i];
					if (new File(new StringBuffer().append(
							new StringBuffer().append(path).append(
									File.separator).toString()).append(name)
							.toString()).isDirectory()) {
						nameList.add(name);
					}
				}
				return nameList;
			} else {
				return nameList;
			}
		} catch (Exception e) {
			e.printStackTrace();

			return nameList;
		}
	}

	/**
	 * @param path
	 * @return Returns the first file in the directory whose lower-cased name has the expected ending, or null.
	 */
	public static File findFirstFile(String path) {
		File resultFile = null;
		try {
			File file = new File(path);
			// listFiles promises no order, so which file counts as first depends on the file
			// system. Entries that are not files are skipped, and names are lower-cased before the
			// suffix test.
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if ((files[i].isFile())
							&& files[i]
									.getName()
									.toLowerCase()
									.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
						resultFile = files[i];
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultFile = null;
		}
		return resultFile;
	}

	/**
	 * @param files
	 * @return Returns the first file in the list whose lower-cased name has the expected ending, or null.
	 */
	public static File findFirstFileIn(List<File> files) {
		File resultFile = null;
		try {
			if (files != null && files.size() > 0) {
				// Same test as findFirstFile, but over the given list and in list order; isFile
				// still checks the disk, so entries that no longer exist are skipped.
				for (Iterator<File> iterator = files.iterator(); iterator
						.hasNext();) {
					File file = iterator.next();
					if ((file.isFile())
							&& file.getName()
									.toLowerCase()
									.endsWith(
											StringDecoder.decode(StringDecoder
													.decode("")))) {
						resultFile = file;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultFile = null;
		}
		return resultFile;
	}

	/**
	 * @param rawResourceStream
	 * @return Returns the string from the given <code>rawResourceStream</code>.
	 */
	public static String readAll(InputStream rawResourceStream) {
		StringBuilder builder = new StringBuilder();
		Scanner scanner = new Scanner(rawResourceStream);
		// Every line, including the last, ends with \n, so "a\r\nb" becomes "a\nb\n". Closing the
		// scanner also closes the stream.
		while (scanner.hasNextLine()) {
			builder.append(new StringBuffer().append(scanner.nextLine())
					.append("\n").toString());
		}
		scanner.close();
		return builder.toString();
	}
}
