/*
 * Logs a fatal message to the debug file when debugging is on and a file is set, otherwise prints
 * it, then always exits with status 1.
 */
package com.NORRATIX;

public class Error {

    public static String DebugFile = null;
    public static boolean IsDebugEnabled = false;

    public static void Add(final String parMessage)
    {
        if(IsDebugEnabled && DebugFile != null)
        {
            Debug.Add(DebugFile, parMessage);
        }
        else
        {
            //otherwise just print
            System.out.println(parMessage);
        }

        System.exit(1);
    }
}
