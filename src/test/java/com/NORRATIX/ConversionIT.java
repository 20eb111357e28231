/*
 * Integration tests that start the packaged jar as a separate process through Program.run, each in
 * a fresh JUnit temp folder, after sox has written short test tones there. Each test converts
 * whole folders, a piped stream or a missing folder, then checks exit codes, the files that appear
 * and their audio properties as sox reports them. The asserted paths fix where outputs go: a
 * relative --output-dir becomes a subfolder beside each input, an absolute one collects every
 * output directly, "." writes beside the inputs, and stdin/stdout pipe a single stream.
 */
package com.NORRATIX;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import static com.NORRATIX.Program.JAR;
import static com.NORRATIX.Program.assertSameAudio;
import static com.NORRATIX.Program.run;
import static com.NORRATIX.Program.tone;
import static com.NORRATIX.Program.wavTree;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConversionIT {

    @TempDir
    Path tDir;

    private static String[] names(Path parFolder) throws Exception {
        try (Stream<Path> tFiles = Files.list(parFolder)) {
            // Only direct entries that are regular files are kept, so subfolders such as music/sub
            // or music/flac never show up. Names are sorted so that assertArrayEquals compares
            // them in a fixed order, and try-with-resources closes the directory handle that
            // Files.list holds open.
            return tFiles.filter(Files::isRegularFile).map(f -> f.getFileName().toString()).sorted().toArray(String[]::new);
        }
    }

    @Test
    void noArgumentPrintsTheHelp() throws Exception {
        // With no arguments and no stdin, the test expects exit code 0 and help text on stdout
        // that mentions --output-rate.
        final Program.Run tRun = run(JAR, tDir, null);

        assertEquals(0, tRun.Exit);
        assertTrue(new String(tRun.Out, "UTF-8").contains("--output-rate"));
    }

    @Test
    void wavTreeToFlacInSubfolders() throws Exception {
        final Path[] tInputs = wavTree(tDir);
        // A name with parentheses in a subfolder: the output must keep it unchanged as c(1).flac.
        final Path tParenthesised = tone(tDir.resolve("music/sub/c(1).wav"), 44100, 16, 1000);
        //a YAML file of another program in the shared temp folder
        final Path tForeign = Files.createTempFile("foreign", ".yml");

        // The relative "flac" is expected once per input folder: music/flac and music/sub/flac, as
        // the asserts below show.
        assertEquals(0, run(JAR, tDir, null, "--input-dir", "music", "--input-format", "wav", "--output-dir", "flac", "--output-format", "flac").Exit);

        assertSameAudio(tInputs[0], tDir.resolve("music/flac/a b.flac"), "flac");
        assertSameAudio(tInputs[1], tDir.resolve("music/sub/flac/c.flac"), "flac");
        assertSameAudio(tParenthesised, tDir.resolve("music/sub/flac/c(1).flac"), "flac");
        // The file was made in the system temp folder, not in tDir, so the test deletes it itself.
        assertTrue(Files.exists(tForeign));
        Files.delete(tForeign);
    }

    @Test
    void wavTreeToAiffInAnAbsoluteFolder() throws Exception {
        final Path[] tInputs = wavTree(tDir);
        // With an absolute folder, outputs from music and music/sub land side by side in tOut,
        // without any subfolder.
        final Path tOut = tDir.resolve("aiff").toAbsolutePath();

        assertEquals(0, run(JAR, tDir, null, "--input-dir", "music", "--input-format", "wav", "--output-dir", tOut.toString(), "--output-format", "aiff").Exit);

        assertSameAudio(tInputs[0], tOut.resolve("a b.aiff"), "aiff");
        assertSameAudio(tInputs[1], tOut.resolve("c.aiff"), "aiff");
    }

    @Test
    void besideTheInputsANewFormatIsAddedAndTheSameFormatReplaced() throws Exception {
        final Path[] tInputs = wavTree(tDir);

        assertEquals(0, run(JAR, tDir, null, "--input-dir", "music", "--input-format", "wav", "--output-dir", ".", "--output-format", "flac").Exit);
        // After the first run the top folder holds the WAV and its new FLAC; sub is a folder and
        // is filtered out by names().
        assertArrayEquals(new String[]{"a b.flac", "a b.wav"}, names(tDir.resolve("music")));
        assertSameAudio(tInputs[1], tDir.resolve("music/sub/c.flac"), "flac");

        final Path tFlac = tDir.resolve("music/a b.flac");
        // The inode number, read through the "unix:ino" attribute, works only on file systems with
        // the unix attribute view.
        final Object tBefore = Files.readAttributes(tFlac, "unix:ino").get("ino");
        //as an earlier --output-dir flac leaves it: a folder is no input file
        Files.createDirectories(tDir.resolve("music/flac"));
        assertEquals(0, run(JAR, tDir, null, "--input-dir", "music", "--input-format", "flac", "--output-dir", ".", "--output-format", "flac").Exit);

        // A different inode shows the FLAC was replaced by a new file rather than rewritten in
        // place.
        assertNotEquals(tBefore, Files.readAttributes(tFlac, "unix:ino").get("ino"));
        assertArrayEquals(new String[]{"a b.flac", "a b.wav"}, names(tDir.resolve("music")));
        // No extra files remain beside c.wav after the FLAC-to-FLAC pass.
        assertArrayEquals(new String[]{"c.flac", "c.wav"}, names(tDir.resolve("music/sub")));
        assertSameAudio(tInputs[0], tFlac, "flac");
    }

    @Test
    void wavPipedInToStandardOutputAndToAnAbsoluteFolder() throws Exception {
        final File tInput = tone(tDir.resolve("in.wav"), 48000, 24, 1000).toFile();
        // The reference stream comes from running the sox stub directly with compression 5; the
        // jar's stdout must match it byte for byte.
        final Program.Run tExpected = Program.start(Arrays.asList(Program.SOX, "--type", "wav", "-", "--type", "flac", "--compression", "5", "-"), tDir, tInput, false);

        final Program.Run tRun = run(JAR, tDir, tInput, "--input-dir", "stdin", "--input-format", "wav", "--output-dir", "stdout", "--output-format", "flac");
        assertEquals(0, tRun.Exit);
        assertArrayEquals(tExpected.Out, tRun.Out);

        final Path tOut = tDir.resolve("out").toAbsolutePath();
        assertEquals(0, run(JAR, tDir, tInput, "--input-dir", "stdin", "--input-format", "wav", "--output-dir", tOut.toString(), "--output-format", "flac").Exit);
        // A piped input written to a folder is expected to be named "-.flac".
        assertSameAudio(tInput.toPath(), tOut.resolve("-.flac"), "flac");
    }

    @Test
    void aMissingInputFolderEndsInError() throws Exception {
        final Program.Run tRun = run(JAR, tDir, null, "--input-dir", "missing", "--input-format", "wav", "--output-dir", "flac", "--output-format", "flac");

        assertEquals(1, tRun.Exit);
        // debug.log is expected in the working directory, tDir.
        assertTrue(new String(Files.readAllBytes(tDir.resolve("debug.log")), "UTF-8").contains(Language.ERROR));
    }
}
