/*
 * Builds a text list of entry names under AppConfig.logDir, then copies it to a second path there.
 * The names come from the subdirectories of logDir plus folder names read from the source at
 * filePath, which may be a zip, a path handled through ZipUtils3, or a storage-access-framework
 * document. Text read from that source, or from the profile's path as a fallback, supplies the
 * header lines and the per-name prefixes. writeList drives the work, using parseEntries to map
 * names to prefixes and readHeader to keep the leading text. setProfile must be called before
 * writeList for the fallback to apply.
 */
package com.cc.dsmmNew.extract;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.entity.ModItem;
import com.strings.crypto.codec.core.StringDecoder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class ModListWriter {

    /**
     * Optional source whose path is read for text when filePath yields none.
     */
    private ModItem profile;

    /**
     * headerMarker ends the copied header in readHeader and is written back after it;
     * sectionMarker follows it in the output.
     */
    private String filePath, headerMarker, sectionMarker;

    private Context context;

    /**
     * path is the source that writeList reads; both markers are decoded once here.
     */
    public ModListWriter(Context context, String path) {
        headerMarker = StringDecoder.decode(StringDecoder.decode(""));
        sectionMarker = StringDecoder.decode(StringDecoder.decode(""));
        this.context = context;
        filePath = path;
    }

    public void setProfile(ModItem profile){
        this.profile = profile;
    }

    public ModItem getProfile(){
        return profile;
    }

    public void writeList() {
        String data = null;
        List<String> containers = null;
        FileWriter os = null;
        try {
            // list gathers every name to write, and the HashSet removes duplicates, so the order
            // of lines in the output is unspecified.
            Set<String> list = new HashSet<>();
            // dataMap records the names that exist as subdirectories of logDir; those names always
            // get savedToken as their prefix, whatever the parsed text says.
            Map<String,String> dataMap = new HashMap<>();
            containers = FileUtils.listSubdirectories(com.cc.dsmmNew.config.AppConfig.logDir);
            for (String item : containers) {
                dataMap.put(item,item);
            }
            // The output file is created when absent. If creation throws, the trace is printed and
            // writing still goes ahead, because FileWriter opens or creates the file itself.
            File output = new File(new StringBuffer().append(com.cc.dsmmNew.config.AppConfig.logDir).append(StringDecoder.decode(StringDecoder.decode(""))).toString());
            if (!output.exists()) {
                try {
                    output.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            list.addAll(containers);
            File file = new File(filePath);
            // A directly readable path is read as a zip when ZipUtils recognizes it, and through
            // ZipUtils3 otherwise. An unreadable path is tried as a SAF document. If neither
            // applies, only the logDir names are listed and data stays null.
            if (file.canRead()) {
                if (ZipUtils.isZipFile(filePath)) {
                    Set<String> modList = ZipUtils.listSubdirNames(filePath);
                    list.addAll(modList);
                    data = ZipUtils.readTextEntry(filePath);
                } else {
                    Set<String> modList = ZipUtils3.listDirNames(filePath);
                    list.addAll(modList);
                    data = ZipUtils3.readKnownEntryText(filePath);
                }
            } else if (DocumentFileHelper.isSafPath(file)) {
                DocumentFile doc = DocumentFileHelper.findDocumentFile(context, filePath);
                if (doc != null) {
                    Set<String> subdirNames = ZipUtils2.listSubfolderNames(context, doc);
                    list.addAll(subdirNames);
                    data = ZipUtils2.readFirstEntryText(context, doc);
                }
            }
            // Falls back to the profile's path for text only when the source gave none; the
            // profile's folder names are not added to list.
            if (data == null && getProfile() != null) {
                if (ZipUtils.isZipFile(getProfile().getPath())) {
                    data = ZipUtils.readTextEntry(getProfile().getPath());
                } else {
                    data = ZipUtils3.readKnownEntryText(getProfile().getPath());
                }
            }
            // Every key that parseEntries returns is already in list, because it filters on that
            // same set.
            Map<String, String> scanData = parseEntries(data, list);
            if (scanData.size() >= 1) {
                list.addAll(scanData.keySet());
            }

            // Passing false truncates the file, so each run rewrites the list from scratch.
            os = new FileWriter(output, false);
            PrintWriter out = new PrintWriter(os);
            // Lines of data before the header marker are copied first, each ending in a newline,
            // so existing text above the generated block carries over into the new file.
            String firstSection = readHeader(data);
            if (!firstSection.isEmpty()) {
                out.print(firstSection);
            }
            out.println(headerMarker);
            out.println(sectionMarker);
            out.println(StringDecoder.decode(StringDecoder.decode("")));
            out.println();
            out.println(StringDecoder.decode(StringDecoder.decode("")));
            // Each name gets one line. The prefix is savedToken when the name is a logDir
            // subdirectory or has no parsed prefix, and the parsed prefix otherwise. For example,
            // a name found only in the archive with parsed prefix P is written with P.
            for (String entry : list) {
                if (scanData.get(entry) != null) {
                    if(dataMap.get(entry)!=null) {
                        out.println(new StringBuffer().append(com.cc.dsmmNew.config.AppConfig.savedToken).append(StringDecoder.decode(StringDecoder.decode(""))).toString() + entry + StringDecoder.decode(StringDecoder.decode("")));
                    }else {
                        out.println(new StringBuffer().append(scanData.get(entry)).append(StringDecoder.decode(StringDecoder.decode(""))).toString() + entry + StringDecoder.decode(StringDecoder.decode("")));
                    }
                    out.flush();
                    os.flush();
                } else {
                    out.println(new StringBuffer().append(com.cc.dsmmNew.config.AppConfig.savedToken).append(StringDecoder.decode(StringDecoder.decode(""))).toString() + entry + StringDecoder.decode(StringDecoder.decode("")));
                    out.flush();
                    os.flush();
                }
            }
            out.close();
            // os is closed again in finally, which does nothing for a writer that is already
            // closed.
            os.close();
            String toPath = new StringBuffer().append(com.cc.dsmmNew.config.AppConfig.logDir).append(StringDecoder.decode(StringDecoder.decode(""))).toString();
            // The finished list is copied to a second name under logDir. A failed copy, like any
            // other exception in this method, is only printed.
            FileUtils.copyFile(output.getPath(), toPath);


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Maps each listed entry name to the text written before it on its line.
    private Map<String, String> parseEntries(String data, Set<String> entries) {
        // The map is created before any parsing, so it is never null, and an exception returns
        // whatever entries were found up to that point.
        Map<String, String> scanData = null;
        try {
            scanData = new HashMap<>();
            if (data != null) {
                Scanner scanner = new Scanner(data);
                // hasNext looks for a token, so the loop stops before trailing lines that hold
                // only whitespace.
                while (scanner.hasNext()) {
                    String line = scanner.nextLine().trim();
                    // A line counts only if it does not start with the first decoded token and
                    // contains both delimiters. The key runs from just past the first delimiter to
                    // the last occurrence of the second. The value is the trimmed text before the
                    // first delimiter. If the delimiters appear out of order, substring throws and
                    // scanning stops there.
                    if (!line.startsWith(StringDecoder.decode(StringDecoder.decode(""))) && line.contains(StringDecoder.decode(StringDecoder.decode(""))) && line.contains(StringDecoder.decode(StringDecoder.decode("")))) {
                        String key = line.substring(line.indexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1, line.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
                        String value = line.substring(0, line.indexOf(StringDecoder.decode(StringDecoder.decode("")))).trim();
                        if (entries.contains(key)) {
                            scanData.put(key, value);
                        }
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scanData;
    }

    /**
     * Returns an empty string when data is null or its first line begins with headerMarker. Text
     * with no marker is copied whole, and lines are rejoined with a newline whatever their
     * original ending.
     */
    private String readHeader(String data) {
        StringBuffer header = null;
        try {
            // keep every line that comes before the header marker
            header = new StringBuffer();
            if (data != null) {
                Scanner scanner = new Scanner(data);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith(headerMarker))
                        break;
                    header.append(line + "\n");
                }
                scanner.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return header.toString();
    }

}
