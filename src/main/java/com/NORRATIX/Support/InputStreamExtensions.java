/*
 * Reads a stream to its end and returns every byte read as one array, leaving the stream open.
 */
package com.NORRATIX.Support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

//Java 8 back-port of InputStream.readAllBytes
public class InputStreamExtensions {

    public static byte[] readAllBytes(InputStream parStream) throws IOException {
        final ByteArrayOutputStream tOutput = new ByteArrayOutputStream();
        final byte[] tBuffer = new byte[8192];
        int tRead;
        // Loops until read returns -1; each pass appends only the tRead bytes filled, so an empty
        // stream gives a zero-length array.
        while ((tRead = parStream.read(tBuffer)) != -1) {
            tOutput.write(tBuffer, 0, tRead);
        }
        return tOutput.toByteArray();
    }
}
