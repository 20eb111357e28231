/*
 * Round trips through DSD: three WAV tones are converted to DSF at 2822400 Hz into an absolute
 * tDir/dsf folder, and each test then checks or reconverts those files. Each output is compared
 * with its source tone by sample rate, length, RMS level ratio and rough frequency, using the
 * helpers in Program. Other tests feed the DSF files back in with a second config, a NextSync rate
 * or a one-tap convolution.
 */
package com.NORRATIX;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static com.NORRATIX.Program.JAR;
import static com.NORRATIX.Program.info;
import static com.NORRATIX.Program.jarWithConfig;
import static com.NORRATIX.Program.measure;
import static com.NORRATIX.Program.run;
import static com.NORRATIX.Program.seconds;
import static com.NORRATIX.Program.tone;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DsdIT {

    /**
     * The order matches the inputs array in wavsToDsf, and "c d" checks a name containing a space.
     */
    private static final String[] NAMES = {"a", "b", "c d"};

    @TempDir
    Path tDir;

    //WAV files made by sox, and the DSD64 files that the program makes of them in dsf/
    private Path[] wavsToDsf(String... parArgs) throws Exception {
        // Different rates, depths and frequencies (1000, 500 and 2000 Hz), so each output can only
        // match its own input.
        final Path[] tInputs = {tone(tDir.resolve("music/a.wav"), 44100, 16, 1000), tone(tDir.resolve("music/b.wav"), 48000, 24, 500),
                tone(tDir.resolve("music/c d.wav"), 44100, 16, 2000)};
        // Extra arguments are appended after the fixed ones. The absolute --output-dir puts all
        // three DSF files directly in tDir/dsf.
        assertEquals(0, run(JAR, tDir, null, Stream.concat(Stream.of("--input-dir", "music", "--input-format", "wav", "--output-format", "dsf",
                "--output-rate", "2822400", "--output-dir", tDir.resolve("dsf").toString()), Stream.of(parArgs)).toArray(String[]::new)).Exit);
        return tInputs;
    }

    //the output's rate, the input's length, and the input's tone at the given level
    private void assertConverted(Path[] parInputs, String parFolder, String parExtension, String parRate, double parGain) throws Exception {
        for (int i = 0; i < NAMES.length; i++) {
            final Path tOutput = tDir.resolve(parFolder).resolve(NAMES[i] + parExtension);
            assertEquals(parRate, info(tOutput, "Sample Rate"));
            // Lengths may differ by up to 1 ms.
            assertEquals(seconds(parInputs[i]), seconds(tOutput), 0.001);
            final double[] tIn = measure(parInputs[i], tDir);
            final double[] tOut = measure(tOutput, tDir);
            // The level ratio must be within 0.02 of the expected gain: 0.98 to 1.02 for a gain of
            // 1.
            assertEquals(parGain, tOut[0] / tIn[0], 0.02, "level of " + tOutput);
            // The frequency must be within 1 % of the input's: a 1000 Hz tone allows 990 to 1010
            // Hz.
            assertEquals(tIn[1], tOut[1], tIn[1] / 100, "frequency of " + tOutput);
        }
    }

    @Test
    void wavToDsd64() throws Exception {
        assertConverted(wavsToDsf(), "dsf", ".dsf", "2822400", 1);
    }

    @Test
    void dsfFilesToFlacOnMoreFilesThanThreads() throws Exception {
        final Path[] tInputs = wavsToDsf();
        // Threads=2 with three input files, so at least one file has to wait for a free worker.
        final Path tJar = jarWithConfig(tDir.resolve("app"), "Threads=2");

        assertEquals(0, run(tJar, tDir, null, "--input-dir", "dsf", "--input-format", "dsf", "--output-format", "flac", "--output-dir", "flac",
                "--output-bit", "24", "--output-rate", "88200").Exit);

        // The relative "flac" is resolved beside the DSF inputs, giving dsf/flac.
        assertConverted(tInputs, "dsf/flac", ".flac", "88200", 1);
        assertEquals("24-bit", info(tDir.resolve("dsf/flac/a.flac"), "Precision"));
    }

    @Test
    void dsfToDsfNextSyncIsDsd128() throws Exception {
        final Path[] tInputs = wavsToDsf();

        assertEquals(0, run(JAR, tDir, null, "--input-dir", "dsf", "--input-format", "dsf", "--output-format", "dsf", "--output-dir", "dsd128",
                "--output-rate", "NextSync").Exit);

        // From a 2822400 Hz input, NextSync is expected to double the rate: 2822400 × 2 = 5644800.
        assertConverted(tInputs, "dsf/dsd128", ".dsf", "5644800", 1);
    }

    @Test
    void wavToDsfThroughAnImpulse() throws Exception {
        // A one-line impulse of 0.5 is a single tap, so convolution should only scale the signal
        // by half; the expected gain below is 0.5.
        Files.write(tDir.resolve("half.txt"), "0.5\n".getBytes("UTF-8"));

        assertConverted(wavsToDsf("--output-bit", "1", "--convolution", "half.txt"), "dsf", ".dsf", "2822400", 0.5);
    }
}
