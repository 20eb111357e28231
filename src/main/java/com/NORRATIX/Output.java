/*
 * Prints progress text to stdout only when audio is not being piped there.
 */
package com.NORRATIX;

public class Output {

    public static void Write(String parMessage)
    {
        if(!Main.IsOutputToPipe)
        {
            System.out.println(parMessage);
        }
    }
}
