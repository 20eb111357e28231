/*
 * Holds the user-facing text as static fields, used by the other classes for progress output,
 * debug log lines and error messages.
 */
package com.NORRATIX;

public class Language {
    public static String ParsingArgs = "Parsing arguments ...";
    public static String LoadingRACConfig = "Loading Recursive Audio Converter config ...";
    public static String LoadingConvConfig = "Loading convolution config ...";
    public static String LoadingWvConfig = "Loading Wavpack config ...";
    public static String LoadingFlacConfig = "Loading FLAC config ...";
    public static String PreparingConversion = "Preparing conversion ...";
    public static String OK ="OK";
    public static String ERROR ="ERROR";
    public static String StartingConversion ="Starting conversion ...";

    public static String ErrInputBitDepth = "Impossible to determine the input file bit depth";
    /**
     * These two messages end with "File sr: " so the caller can append the file's sampling rate.
     */
    public static String ErrNextSync = "Unable to determine the NextSync sampling rate for the file. File sr: ";
    public static String ErrMaxSync = "Unable to determine the MaxSync sampling rate for the file. File sr: ";
    public static String ErrDetermineOutputPath = "Impossible to determine the output path";
    /**
     * The deleting and renaming prefixes end with a space because ConverterTask appends file paths
     * directly after them.
     */
    public static String ErrDeletingFile = "Error while trying to delete the file ";
    public static String ErrRenamingFile = "Error while renaming files ";
    public static String ErrImpossibleToDetermineImpulseFormat = "Error. It's impossible to determine impulse file format";

    public static String ErrRedirectingInputPipe = "Error while redirecting the input pipe.";
    public static String ErrRedirectingOutputPipe = "Error while redirecting the output pipe.";
    /**
     * This message carries a {0} placeholder instead of a trailing space, so it has to be
     * formatted rather than concatenated.
     */
    public static String ErrUnableToDeleteFile = "Error. Unable to delete the file {0}";
}
