/*
 * Holds the sample rate and bits per sample taken from a WAV header; both are fixed at
 * construction.
 */
package com.NORRATIX.WavHeader;

public class WavHeader {

    private final int pSampleRate;
    /**
     * WavHeaderReader reads this as a 16-bit value, widened to int here.
     */
    private final int pBitsPerSample;

    public WavHeader(int parSampleRate, int parBitsPerSample) {
        pSampleRate = parSampleRate;
        pBitsPerSample = parBitsPerSample;
    }

    public int getSampleRate() {
        return pSampleRate;
    }

    public int getBitsPerSample() {
        return pBitsPerSample;
    }
}
