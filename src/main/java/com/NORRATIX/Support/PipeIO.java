/*
 * Copies an input stream into an output stream as a Callable, so an executor can run the copy, and
 * returns true on success.
 */
package com.NORRATIX.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

//copies a whole input stream into an output stream, then closes the output
public class PipeIO implements Callable<Boolean> {

    private final InputStream pInput;
    private final OutputStream pOutput;

    public PipeIO(InputStream parInput, OutputStream parOutput) {
        pInput = parInput;
        pOutput = parOutput;
    }

    @Override
    public Boolean call() {
        final byte[] tBuffer = new byte[65536];
        int tRead;
        try {
            while ((tRead = pInput.read(tBuffer)) != -1) {
                pOutput.write(tBuffer, 0, tRead);
            }
            // Closing the output ends the data for its reader; it runs only after input reaches
            // end of stream, so a failure leaves the output open.
            pOutput.close();
        } catch (IOException e) {
            // Read and write failures become false instead of being thrown; the input is never
            // closed here.
            return false;
        }
        return true;
    }
}
