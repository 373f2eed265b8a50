/*
 * Runs nothing and always returns 7 in this stub, unlike libp7zip, which runs the 7-Zip command
 * natively and returns its exit code.
 */
package com.hzy.libp7zip;

/**
 * Stand-in for a native 7-Zip library (not served by any registry). It does no work:
 * it understands no command and answers 7, 7-Zip's command-line error code.
 */
public class P7ZipApi {
    public static int executeCommand(String command) {
        return 7;
    }
}
