/*
 * Prints the bundled help.txt resource line by line when constructed; a read error goes to
 * Error.Add, which ends the process.
 */
package com.NORRATIX;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Help {

    public Help() {
        try {
            BufferedReader tReader = new BufferedReader(new InputStreamReader(Main.class.getResourceAsStream("help.txt")));
            String tLine;
            while ((tLine = tReader.readLine()) != null) {
                System.out.println(tLine);
            }
        } catch (IOException e) {
            Error.Add(e.toString());
        }
    }
}
