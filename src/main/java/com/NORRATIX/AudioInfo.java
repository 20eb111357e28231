/*
 * Defines the audio formats, sample rates and bit depths the converter works with. Each enum has
 * lookup helpers that map a constant name or a numeric value back to a constant. Every lookup
 * scans values() in declaration order and returns null when nothing matches, so callers must check
 * for null.
 */
package com.NORRATIX;

public class AudioInfo {
    public enum FileFormat
    {
        FLAC,
        WAV,
        DSF,
        WV,
        AIFF;

        /**
         * The match is exact and case-sensitive against the constant name, which is why Main
         * upper-cases the command-line value first; "flac" on its own would give null.
         */
        public static FileFormat fromString(final String format)
        {
            for (final FileFormat x : values())
            {
                if (x.name().equals(format))
                {
                    return x;
                }
            }
            return null;
        }
    }

    public enum SampleRate
    {
        SR_44k(44100),
        SR_48k(48000),
        SR_88k(88200),
        SR_96k(96000),
        SR_176k(176400),
        SR_192k(192000),
        SR_352k(352800),
        SR_384k(384000),
        SR_705k(705600),
        SR_768k(768000),
        DSD64(2822400),
        DSD128(5644800),
        DSD256(11289600),
        DSD512(22579200),
        /**
         * NextSync, MaxSync and Null are markers rather than real rates; their values of -1, -2
         * and 0 sit below every real rate, which matters in isSupported.
         */
        NextSync(-1),
        MaxSync(-2),
        Null(0);

        private final int sr;

        SampleRate(int sr) {
            this.sr = sr;
        }
        public int getValue() { return sr; }

        public static SampleRate fromInt(int sr) {
            for (SampleRate x : SampleRate.values()) {
                if (x.getValue() == sr) {
                    return x;
                }
            }
            return null;
        }

        /**
         * The DSD prefix tests do not depend on x, so they decide on the first pass: "2.8224"
         * gives DSD64. Plain digits fall through to the exact decimal comparison, so "44100" gives
         * SR_44k and "44.1" gives null.
         */
        public static SampleRate fromStringValue(String sr) {
            for (SampleRate x : SampleRate.values()) {
                if (sr.startsWith("2.8")) {
                    return SampleRate.DSD64;
                }
                else if (sr.startsWith("5.6")) {
                    return SampleRate.DSD128;
                }
                else if (sr.startsWith("11.2")) {
                    return SampleRate.DSD256;
                }
                else if (sr.startsWith("22.5")) {
                    return SampleRate.DSD512;
                }
                else if (String.valueOf(x.getValue()).equals(sr)) {
                    return x;
                }
            }
            return null;
        }

        public static SampleRate fromStringFormat(final String sr)
        {
            for (final SampleRate x : values())
            {
                if (x.name().equals(sr))
                {
                    return x;
                }
            }
            return null;
        }

        /**
         * Compares raw values, so SR_96k against SR_192k passes (96000 <= 192000), and the
         * negative or zero markers pass against any real limit.
         */
        public static boolean isSupported(final SampleRate sr, final SampleRate maxAllowed) {
            if (sr.getValue() <= maxAllowed.getValue()) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * True when target is a whole multiple of source: 44100 to 88200 leaves remainder 0, but
         * 44100 to 48000 does not. A source of Null divides by zero and throws
         * ArithmeticException.
         */
        public static boolean isMultiple(final SampleRate source, final SampleRate target) {
            if (target.getValue() % source.getValue() == 0) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    public enum BitDepthFormat
    {
        DSD_1BIT(1),    //for DSD
        S16LE(16),
        S24LE3(24),
        S32LE(32),
        FLOAT64LE(64),
        Null(0);

        private final int bit;

        BitDepthFormat(int bit) {
            this.bit = bit;
        }
        public int getValue() { return bit; }
        public static BitDepthFormat fromInt(int bit) {
            for (BitDepthFormat x : BitDepthFormat.values()) {
                if (x.getValue() == bit) {
                    return x;
                }
            }
            return null;
        }

        /**
         * The text is parsed on each pass, so a non-numeric value such as "24bit" throws
         * NumberFormatException rather than returning null; "24" gives S24LE3.
         */
        public static BitDepthFormat fromStringValue(String bit) {
            for (BitDepthFormat x : BitDepthFormat.values()) {
                if (x.getValue() == Integer.parseInt(bit)) {
                    return x;
                }
            }
            return null;
        }

        public static BitDepthFormat fromStringFormat(final String bit)
        {
            for (final BitDepthFormat x : values())
            {
                if (x.name().equals(bit))
                {
                    return x;
                }
            }
            return null;
        }
    }
}
