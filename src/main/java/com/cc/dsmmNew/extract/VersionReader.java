/*
 * Extracts an integer version from an input stream by walking its named entries for one whose
 * name, with its first and last character stripped, matches either of two decoded keys.
 * parseVersion renders the matching part's content as text, keeps the last line starting with a
 * decoded prefix, and parses its final space-separated token as hexadecimal. Zero is returned when
 * nothing matches.
 */
package com.cc.dsmmNew.extract;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import com.strings.crypto.codec.core.StringDecoder;

import b.a.a_2;
import org.b.a.f;
import org.b.a.g;
import org.b.a.j;
import org.b.b.b_2;

public class VersionReader {
    private static final String primaryKey = StringDecoder.decode(StringDecoder.decode(""));
    private static final String fallbackKey = StringDecoder.decode(StringDecoder.decode(""));

    /**
     * entryType is passed unchanged to the stream factory. The first entry matching either key
     * ends the loop, so entry order rather than key priority decides which one is read.
     */
    public static int readVersion(InputStream inStream, int entryType) throws IOException {
        int version = 0;

        j jarIn = new j(org.b.a.d.e.a(inStream, entryType));
        for (g en : jarIn.h.a()) {
            String entryName = en.c().c();
            entryName = entryName.substring(1, entryName.length() - 1);// remove surrounding quotes

            if (entryName.equals(fallbackKey)) {
                return parseVersion(en.d());

            } else if (entryName.equals(primaryKey)) {
                return parseVersion(en.d());
            }
        }

        return version;
    }

    private static int parseVersion(f data) throws IOException {
        int version = 0;
        if (data != null) {
            f.b_2[] parts = data.c();
            for (int i = 0; i < parts.length; i++) {
                f.b_2 part = parts[i];
                if (part.a.g().c().equals(StringDecoder.decode(StringDecoder.decode("")))) {
                    a_2 dec = new a_2(part.c);

                    StringBuilder sb = new StringBuilder(4096);
                    b_2 wtr = new b_2(sb);

                    dec.a(wtr);
                    Scanner scn = new Scanner(sb.toString());
                    String verStr = "";
                    // keep the last matching line
                    while (scn.hasNext()) {
                        String line = scn.nextLine();
                        if (line.startsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                            verStr = line;
                        }
                    }
                    scn.close();

                    // With no space in verStr, including when no line matched and it is still
                    // empty, version stays 0. Example: a final token "1f" parses in base 16 to 31;
                    // a non-hex token makes parseInt throw NumberFormatException.
                    if (verStr.lastIndexOf(" ") != -1) {
                        verStr = verStr.substring(verStr.lastIndexOf(" ") + 1);
                        String badStart = StringDecoder.decode(StringDecoder.decode(""));
                        // Everything up to and including the last occurrence of the marker is cut
                        // before parsing.
                        if (verStr.contains(badStart)) {
                            verStr = verStr.substring(verStr.lastIndexOf(badStart) + badStart.length());
                        }
                        version = Integer.parseInt(verStr, 16);
                    }
                    // Only the first matching part is read, even if its text yields no version.
                    break;
                }
            }
        }
        return version;
    }
}
