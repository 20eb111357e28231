/*
 * Appends a timestamped line to a debug log file, creating the file first if it is absent; I/O
 * failures only print a stack trace.
 */
package com.NORRATIX;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;

public class Debug {

    public static void Add(String parDebugFile, String parMessage) {

        try {
            final File file = new File(parDebugFile);
            if(!file.exists()){
                file.createNewFile();
            }
            final Writer output = new BufferedWriter(new FileWriter(parDebugFile, true));
            // Each entry is the local date-time, a "####" separator, then the message.
            output.append(LocalDateTime.now().toString() + "    ####    " + parMessage);
            output.append("\n");
            output.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
