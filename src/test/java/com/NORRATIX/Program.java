/*
 * Test helpers that start the packaged jar and the sox stub as child processes, with stubs/ first
 * on PATH, and capture each child's exit code and stdout as a Run. The sox-based helpers build on
 * each other: tone makes inputs, info parses one line of sox --i, seconds and assertSameAudio
 * build on info, and measure parses sox stat after resampling. jarWithConfig prepares a copy of
 * the jar next to a modified config, for the tests that need other settings.
 */
package com.NORRATIX;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

//starts the packaged program and sox as a user does, with stubs/ first on PATH
final class Program {

    /**
     * Resolved from the JVM's working directory, so tests must run with the project root as
     * working directory.
     */
    static final Path PROJECT = Paths.get("").toAbsolutePath();
    static final Path JAR = PROJECT.resolve("target/recursive-audio-converter.jar");
    static final String SOX = PROJECT.resolve("stubs/sox").toString();

    /**
     * The exit code and every byte the child wrote to stdout.
     */
    static final class Run {
        final int Exit;
        final byte[] Out;

        Run(int parExit, byte[] parOut) {
            Exit = parExit;
            Out = parOut;
        }
    }

    //a copy of the jar beside its own config: the project's, with the given Key=Value lines
    static Path jarWithConfig(Path parFolder, String... parSettings) throws Exception {
        final Properties tConfig = new Properties();
        try (InputStream tInput = Files.newInputStream(PROJECT.resolve("config/config.properties"))) {
            tConfig.load(tInput);
        }
        for (String tSetting : parSettings) {
            // Each setting must be Key=Value without a further '=' in the value, because only the
            // first two pieces of the split are used.
            tConfig.setProperty(tSetting.split("=")[0], tSetting.split("=")[1]);
        }
        Files.createDirectories(parFolder.resolve("config"));
        try (OutputStream tOutput = Files.newOutputStream(parFolder.resolve("config/config.properties"))) {
            tConfig.store(tOutput, null);
        }
        // Files.copy throws if the jar already exists in parFolder, so call this once per folder.
        return Files.copy(JAR, parFolder.resolve(JAR.getFileName()));
    }

    static Run run(Path parJar, Path parWorkDir, File parStdin, String... parArgs) throws Exception {
        // Starts the jar with the same Java runtime that runs the tests.
        final List<String> tCommand = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar", parJar.toString()));
        tCommand.addAll(Arrays.asList(parArgs));
        return start(tCommand, parWorkDir, parStdin, false);
    }

    //sox's output and messages; fails unless it ends well
    static String sox(String... parArgs) throws Exception {
        final List<String> tCommand = new ArrayList<>(Arrays.asList(SOX));
        tCommand.addAll(Arrays.asList(parArgs));
        // Runs in the project folder with stderr merged into the output, so messages sox writes to
        // stderr are part of the returned text.
        final Run tRun = start(tCommand, PROJECT, null, true);
        final String tOut = new String(tRun.Out, "UTF-8");
        assertEquals(0, tRun.Exit, String.join(" ", tCommand) + "\n" + tOut);
        return tOut;
    }

    //a stereo sine of 0.3 s at half of full scale
    static Path tone(Path parFile, int parRate, int parBits, int parFrequency) throws Exception {
        Files.createDirectories(parFile.getParent());
        // "-n" gives no input file, and synth makes a 0.3 s sine that vol 0.5 scales to half
        // amplitude.
        sox("-n", "--rate", "" + parRate, "--channels", "2", "--bits", "" + parBits, parFile.toString(), "synth", "0.3", "sine", "" + parFrequency, "vol", "0.5");
        return parFile;
    }

    //music/a b.wav at 44.1 kHz 16-bit and music/sub/c.wav at 48 kHz 24-bit
    static Path[] wavTree(Path parDir) throws Exception {
        return new Path[]{tone(parDir.resolve("music/a b.wav"), 44100, 16, 1000), tone(parDir.resolve("music/sub/c.wav"), 48000, 24, 500)};
    }

    //a line of sox --i: "Sample Rate", "Precision", "Duration"...
    static String info(Path parFile, String parLabel) throws Exception {
        for (String tLine : sox("--i", parFile.toString()).split("\n")) {
            if (tLine.startsWith(parLabel)) {
                // The value starts at column 17, after the padded label and ": ": "Sample Rate
                // : 44100" gives "44100". The first line starting with the label wins.
                return tLine.substring(17).trim();
            }
        }
        throw new AssertionError(parLabel + " of " + parFile);
    }

    static double seconds(Path parFile) throws Exception {
        final String tDuration = info(parFile, "Duration");
        // A line like "00:00:00.30 = 13230 samples ~ ..." gives "13230", and 13230 / 44100 = 0.3
        // s; counting samples avoids the rounded time field.
        final String tSamples = tDuration.substring(tDuration.indexOf('=') + 1).trim().split(" ")[0];
        return Double.parseDouble(tSamples) / Double.parseDouble(info(parFile, "Sample Rate"));
    }

    //RMS amplitude and rough frequency of the first channel, at 44.1 kHz
    static double[] measure(Path parFile, Path parTempDir) throws Exception {
        final Path tWav = Files.createTempFile(parTempDir, "measure", ".wav");
        // Resampling to 44.1 kHz 16-bit first lets DSF and high-rate files be measured like the
        // inputs.
        sox(parFile.toString(), "--rate", "44100", "--bits", "16", tWav.toString());
        // remix 1 keeps only the first channel before stat computes its statistics.
        final String tStat = sox(tWav.toString(), "-n", "remix", "1", "stat");
        Files.delete(tWav);
        return new double[]{stat(tStat, "RMS     amplitude:"), stat(tStat, "Rough   frequency:")};
    }

    private static double stat(String parStat, String parLabel) {
        // The labels carry the padding sox stat prints, and the value is the first
        // whitespace-separated token after the label.
        final String tRest = parStat.substring(parStat.indexOf(parLabel) + parLabel.length()).trim();
        return Double.parseDouble(tRest.split("\\s")[0]);
    }

    //the input's format, rate, bit depth and length
    static void assertSameAudio(Path parInput, Path parOutput, String parType) throws Exception {
        // sox --i -t prints only the file type, compared here with "flac" or "aiff".
        assertEquals(parType, sox("--i", "-t", parOutput.toString()).trim());
        for (String tLabel : new String[]{"Sample Rate", "Precision", "Duration"}) {
            assertEquals(info(parInput, tLabel), info(parOutput, tLabel), tLabel + " of " + parOutput);
        }
    }

    static Run start(List<String> parCommand, Path parWorkDir, File parStdin, boolean parWithErrors) throws Exception {
        final ProcessBuilder tBuilder = new ProcessBuilder(parCommand).directory(parWorkDir.toFile());
        // The stubs folder is prepended, so programs the child looks up by name on PATH are found
        // there first.
        tBuilder.environment().put("PATH", PROJECT.resolve("stubs") + File.pathSeparator + System.getenv("PATH"));
        if (parWithErrors) {
            tBuilder.redirectErrorStream(true);
        } else {
            // Stderr goes to the test's console, so Out holds only stdout, for instance the FLAC
            // stream compared byte for byte.
            tBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        if (parStdin != null) {
            tBuilder.redirectInput(parStdin);
        }
        final Process tProcess = tBuilder.start();
        // Stdout is read to its end before waitFor, so a child that writes more than the pipe
        // holds is not blocked waiting.
        final byte[] tOut = IOUtils.toByteArray(tProcess.getInputStream());
        return new Run(tProcess.waitFor(), tOut);
    }
}
