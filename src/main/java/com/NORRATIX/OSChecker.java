/*
 * Reports whether the os.name system property starts with "windows", ignoring case.
 */
package com.NORRATIX;

public class OSChecker {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
