package com.NORRATIX.WavHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavHeaderReader {

    private final InputStream pInput;

    public WavHeaderReader(InputStream parInput) {
        pInput = parInput;
    }

    //fills parBuffer with the first 44 bytes of the stream: RIFF header, then the fmt chunk with the rate at 24 and the bits at 34
    public WavHeader read(byte[] parBuffer) throws IOException {
        new DataInputStream(pInput).readFully(parBuffer, 0, 44);
        final ByteBuffer tHeader = ByteBuffer.wrap(parBuffer).order(ByteOrder.LITTLE_ENDIAN);
        return new WavHeader(tHeader.getInt(24), tHeader.getShort(34));
    }
}
