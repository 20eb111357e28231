/*
 * Tests of the signal processing options: output rate and bit depth, the NextSync and MaxSync rate
 * choices, convolution with one impulse file or a folder of impulses per rate, and processing of a
 * piped stream. Every folder run goes through convert, which always converts WAV files under music
 * to FLAC. Results are read back with sox and compared with the generated input tones by rate,
 * precision, length or RMS gain. A config with an unusable impulse format is expected to end in
 * exit code 1 and a logged message.
 */
package com.NORRATIX;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static com.NORRATIX.Program.JAR;
import static com.NORRATIX.Program.info;
import static com.NORRATIX.Program.jarWithConfig;
import static com.NORRATIX.Program.measure;
import static com.NORRATIX.Program.run;
import static com.NORRATIX.Program.seconds;
import static com.NORRATIX.Program.sox;
import static com.NORRATIX.Program.tone;
import static com.NORRATIX.Program.wavTree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessingIT {

    @TempDir
    Path tDir;

    private Program.Run convert(Path parJar, String... parArgs) throws Exception {
        // Fixed input options come first, and each test appends its own output folder and
        // processing options.
        return run(parJar, tDir, null, Stream.concat(Stream.of("--input-dir", "music", "--input-format", "wav", "--output-format", "flac"),
                Stream.of(parArgs)).toArray(String[]::new));
    }

    private static void assertProcessed(Path parInput, Path parOutput, String parRate, String parPrecision) throws Exception {
        assertEquals(parRate, info(parOutput, "Sample Rate"));
        assertEquals(parPrecision, info(parOutput, "Precision"));
        // The length in samples, divided by the rate, must agree within 1 ms even after
        // resampling.
        assertEquals(seconds(parInput), seconds(parOutput), 0.001);
    }

    //the output's RMS level against the input's
    private double gain(Path parInput, Path parOutput) throws Exception {
        // Both files go through measure, which converts them to 44.1 kHz 16-bit before sox
        // computes RMS, so different output rates and depths compare on the same basis.
        return measure(parOutput, tDir)[0] / measure(parInput, tDir)[0];
    }

    @Test
    void rateAndBitDepthAreSet() throws Exception {
        final Path[] tInputs = wavTree(tDir);

        assertEquals(0, convert(JAR, "--output-dir", "hires", "--output-rate", "96000", "--output-bit", "24").Exit);

        assertProcessed(tInputs[0], tDir.resolve("music/hires/a b.flac"), "96000", "24-bit");
        assertProcessed(tInputs[1], tDir.resolve("music/sub/hires/c.flac"), "96000", "24-bit");
    }

    @Test
    void nextSyncAndMaxSyncFollowTheInputRateFamily() throws Exception {
        final Path[] tInputs = wavTree(tDir);

        assertEquals(0, convert(JAR, "--output-dir", "next", "--output-rate", "NextSync").Exit);
        assertEquals(0, convert(JAR, "--output-dir", "max", "--output-rate", "MaxSync").Exit);

        // 44100 goes to 88200 with NextSync and to 352800 (×8) with MaxSync; 48000 goes to 96000
        // and 384000. Precision stays that of each input, since no --output-bit is given.
        assertProcessed(tInputs[0], tDir.resolve("music/next/a b.flac"), "88200", "16-bit");
        assertProcessed(tInputs[1], tDir.resolve("music/sub/next/c.flac"), "96000", "24-bit");
        assertProcessed(tInputs[0], tDir.resolve("music/max/a b.flac"), "352800", "16-bit");
        assertProcessed(tInputs[1], tDir.resolve("music/sub/max/c.flac"), "384000", "24-bit");
    }

    @Test
    void oneImpulseFileFiltersEveryFile() throws Exception {
        final Path[] tInputs = wavTree(tDir);
        // A single coefficient of 0.5 as text makes a one-tap impulse that halves the level of
        // every file.
        Files.write(tDir.resolve("half.txt"), "0.5\n".getBytes("UTF-8"));

        assertEquals(0, convert(JAR, "--output-dir", "conv", "--convolution", "half.txt").Exit);

        assertEquals(0.5, gain(tInputs[0], tDir.resolve("music/conv/a b.flac")), 0.01);
        assertEquals(0.5, gain(tInputs[1], tDir.resolve("music/sub/conv/c.flac")), 0.01);
    }

    @Test
    void aFolderOfImpulsesGivesEachRateItsOwnAndTheGainIsApplied() throws Exception {
        final Path[] tInputs = wavTree(tDir);
        Files.createDirectories(tDir.resolve("impulses"));
        // Eight bytes hold one little-endian double, matching ConvolutionFileFormat=FLOAT64LE. The
        // rate in the file name picks the impulse: 0.5 for the 44.1 kHz file, 0.25 for the 48 kHz
        // one.
        Files.write(tDir.resolve("impulses/impulse44100.dbl"), ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(0.5).array());
        Files.write(tDir.resolve("impulses/impulse48000.dbl"), ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(0.25).array());
        // PreProcessGain=-6 dB is a factor of 10^(-6/20) ≈ 0.501, applied on top of the impulse.
        final Path tJar = jarWithConfig(tDir.resolve("app"), "UseMultipleConvolutionFiles=true", "ConvolutionFileFormat=FLOAT64LE", "PreProcessGain=-6");

        assertEquals(0, convert(tJar, "--output-dir", "conv", "--convolution", "impulses").Exit);

        // Expected gain: 0.5 × 0.501 ≈ 0.2505, within 0.005.
        assertEquals(0.5 * 0.501, gain(tInputs[0], tDir.resolve("music/conv/a b.flac")), 0.005);
        assertEquals(0.25 * 0.501, gain(tInputs[1], tDir.resolve("music/sub/conv/c.flac")), 0.005);
    }

    @Test
    void aWavPipedThroughIsProcessed() throws Exception {
        final Path tInput = tone(tDir.resolve("in.wav"), 44100, 16, 1000);

        // Rate and depth options apply to the piped stream as well: 44.1 kHz 16-bit in, 96 kHz
        // 24-bit expected out.
        final Program.Run tRun = run(JAR, tDir, tInput.toFile(), "--input-dir", "stdin", "--input-format", "wav", "--output-dir", "stdout", "--output-format", "flac", "--output-rate", "96000", "--output-bit", "24");

        assertEquals(0, tRun.Exit);
        //a FLAC written to a pipe has no length in its header: sox reads it to the end
        final Path tDecoded = tDir.resolve("piped.wav");
        // The captured stdout is saved as a file and decoded to WAV before sox reads its
        // properties.
        sox(Files.write(tDir.resolve("piped.flac"), tRun.Out).toString(), tDecoded.toString());
        assertProcessed(tInput, tDecoded, "96000", "24-bit");
    }

    @Test
    void anUnknownImpulseFormatEndsInError() throws Exception {
        wavTree(tDir);
        // No impulses folder is made here; the test asserts only the exit code and the logged
        // message.
        final Path tJar = jarWithConfig(tDir.resolve("app"), "UseMultipleConvolutionFiles=true", "ConvolutionFileFormat=S24LE");

        assertEquals(1, convert(tJar, "--output-dir", "conv", "--convolution", "impulses").Exit);
        // The message is expected in debug.log in the working directory.
        assertTrue(new String(Files.readAllBytes(tDir.resolve("debug.log")), "UTF-8").contains(Language.ErrImpossibleToDetermineImpulseFormat));
    }
}
