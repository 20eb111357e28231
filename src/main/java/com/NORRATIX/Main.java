package com.NORRATIX;

import com.NORRATIX.WavHeader.WavHeader;
import com.NORRATIX.WavHeader.WavHeaderReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry point: reads config/config.properties beside the jar, parses arguments, collects input
 * files (or stdin in pipe mode) and hands them to Converter.
 */
public class Main {

    public static final String EMPTY_STRING = "";

    //file names list & properties
    public static class NamesList {

        //config file name
        public static String configFile = "config.properties";

        public static class Properties {

            //threads num
            public static String threads = "Threads";
            //sox path
            public static String sox = "SoXDir";
            //camilla path
            public static String camilla = "CamillaDSPDir";
            //debug file path
            public static String debugFile = "DebugFile";
            //sox normalize params
            public static String norm = "Normalize";
            //compression params
            public static String compressionLevel = "CompressionLevel";
            //use sox quality param
            public static String useMaxResamplerQuality = "UseMaxResamplerQuality";
            //convolution file format
            public static String convFileFormat = "ConvolutionFileFormat";
            //use multiple convolution files
            public static String multipleConvolution = "UseMultipleConvolutionFiles";
            //pre-process gain
            public static String preProcessGain = "PreProcessGain";
            //maximum allowed sampling rate
            public static String maxSampleRate = "MaxSampleRate";
            //maximum allowed dsd sampling rate
            public static String maxDSDSampleRate = "MaxDSDSampleRate";
        }
    }

    //list of all input files
    protected ArrayList<String> pFiles;
    //current path
    private String pCurrentPath;
    //config path
    private String pConfigPath;
    //sox path
    private String pSoXPath;
    //camilla path
    private String pCamillaPath;
    //debug file path
    private String pDebugFilePath;
    //input path
    private String pInputDir;
    //output path
    private String pOutputDir;
    //input file format
    private AudioInfo.FileFormat pInputFormat;
    //output file format
    private AudioInfo.FileFormat pOutputFormat;
    //convolution file path
    private String pConvolutionDir;
    //output bit depth
    private String pOutputBitDepth;
    //output sampling rate
    private String pOutputSampleRate;
    //keep tags
    private boolean pKeepTags;
    //is debug enabled?
    private boolean pDebug;
    //is audio processing enabled? (enabled if convolution or bit depth/sampling rate have been set)
    private boolean pAudioProcessingEnabled;
    //is input from pipe?
    public static boolean IsInputFromPipe;
    //is output to pipe?
    public static boolean IsOutputToPipe;
    //sampling rate for the piped wavs
    private AudioInfo.SampleRate pPipedWavInputSampleRate;
    //bit depth for the piped wavs
    private AudioInfo.BitDepthFormat pPipedWavInputBitDepth;
    //raw audio stream, for pipe mode
    private InputStream pInputStream;
    //use high quality setting for SoX resampler?
    public static boolean UseMaxResamplerQuality;
    //raw config.properties
    private java.util.Properties pConfig;

    public static void main(String[] args) {
        //initialize settings
        final Main tMain = new Main();
        tMain.pConvolutionDir = EMPTY_STRING;
        tMain.pOutputSampleRate = EMPTY_STRING;
        tMain.pOutputBitDepth = EMPTY_STRING;
        tMain.pOutputDir = EMPTY_STRING;
        tMain.pInputDir = EMPTY_STRING;
        tMain.pKeepTags = false;
        // Debug starts enabled before any argument is read.
        tMain.pDebug = true;
        IsInputFromPipe = false;
        IsOutputToPipe = false;

        //prepare paths
        tMain.loadConfig();
        // Must follow loadConfig, which sets the pCurrentPath and pConfig read here.
        tMain.loadPaths();
        // Set only after the config loads, so errors raised while loading it go to stdout rather
        // than the debug file.
        Error.DebugFile = tMain.pDebugFilePath;
        Error.IsDebugEnabled = tMain.pDebug;

        //prepare sox mode
        UseMaxResamplerQuality = Boolean.parseBoolean(tMain.pConfig.getProperty(NamesList.Properties.useMaxResamplerQuality));

        //parse all available parameter from the args
        if (args.length > 0) {
            // With no arguments, help is printed and the program exits with status 0 before any
            // conversion.
            tMain.parseArgs(args);
        }
        else {
            new Help();
            System.exit(0);
        }

        //begin preparing to conversion
        tMain.prepareConversion();

        System.exit(0);
    }

    private void loadPaths() {

        //prepare the program paths
        final String tConfigFilesPath = Converter.separatorsToSystem(pCurrentPath + "/config/");
        pConfigPath = tConfigFilesPath + Main.NamesList.configFile;

        //prepare parameters
        pCamillaPath = pConfig.getProperty(NamesList.Properties.camilla);
        pSoXPath = pConfig.getProperty(NamesList.Properties.sox);
        pDebugFilePath = pConfig.getProperty(NamesList.Properties.debugFile);
    }

    /**
     * Each value flag takes the next argument; only the first occurrence counts, and a value flag
     * given last throws IndexOutOfBoundsException. Audio processing is on with --convolution, or
     * with --output-bit/--output-rate unless a non-DSF input is turned into DSF: FLAC to DSF with
     * --output-bit 24 gives false, DSF to DSF gives true.
     */
    private void parseArgs(String[] args) {

        if(pDebug) {
            Debug.Add(pDebugFilePath, Language.ParsingArgs);
        }

        List<String> params = Arrays.asList(args);

        final String input_DIR = "--input-dir";
        final String input_FORMAT = "--input-format";
        final String output_DIR = "--output-dir";
        final String output_FORMAT = "--output-format";
        final String output_BIT = "--output-bit";
        final String output_RATE = "--output-rate";
        final String convolution_DIR = "--convolution";
        final String keep_TAGS = "--keep-tags";
        final String dbg_LEVEL = "--debug";

        if (params.contains(input_DIR)) {
            pInputDir = params.get(params.indexOf(input_DIR) + 1);
        }
        if (params.contains(input_FORMAT)) {
            // Format names are upper-cased before matching, so "flac" works; an unknown name
            // leaves the format null.
            pInputFormat = AudioInfo.FileFormat.fromString(params.get(params.indexOf(input_FORMAT) + 1).toUpperCase());
        }
        if (params.contains(output_DIR)) {
            pOutputDir = params.get(params.indexOf(output_DIR) + 1);
        }
        if (params.contains(output_FORMAT)) {
            pOutputFormat = AudioInfo.FileFormat.fromString(params.get(params.indexOf(output_FORMAT) + 1).toUpperCase());
        }
        if (params.contains(output_BIT)) {
            pOutputBitDepth = params.get(params.indexOf(output_BIT) + 1);
        }
        if (params.contains(output_RATE)) {
            pOutputSampleRate = params.get(params.indexOf(output_RATE) + 1);
        }
        if (params.contains(convolution_DIR)) {
            pConvolutionDir = params.get(params.indexOf(convolution_DIR) + 1);
        }
        if (params.contains(keep_TAGS)) {
            pKeepTags = true;
        }
        if (params.contains(dbg_LEVEL)) {
            pDebug = true;
        }

        //set the audio processing flag
        pAudioProcessingEnabled = ((params.contains(convolution_DIR)) || ((params.contains(output_BIT) || params.contains(output_RATE)) && (pOutputFormat != AudioInfo.FileFormat.DSF || pInputFormat == AudioInfo.FileFormat.DSF)));

        // The literal names "stdin" and "stdout" switch on pipe mode; both directories default to
        // empty strings, so these never see null.
        IsInputFromPipe = pInputDir.equals("stdin");
        IsOutputToPipe = pOutputDir.equals("stdout");
     }

    private void loadConfig() {

        try {

            //get the JAR current path
            String tPath = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            //Windows fixer
            if(OSChecker.isWindows()) {
                // On Windows the code-source path starts with a slash before the drive, e.g.
                // "/C:/app/x.jar", so that slash is dropped.
                tPath = tPath.substring(1);
            }
            // The jar's parent folder is the program folder; the config lives in its config
            // subfolder.
            pCurrentPath = Paths.get(tPath).getParent().toString();

            //load config file
            final String tConfigPath = Converter.separatorsToSystem(pCurrentPath + "/config/" + Main.NamesList.configFile);
            InputStream input = new FileInputStream(tConfigPath);
            final java.util.Properties prop = new java.util.Properties();
            prop.load(input);
            pConfig = prop;

        }
        catch (Exception e) {
            Error.Add(e.toString());
        }
    }

    private void prepareConversion() {

        //create the list of input files
        pFiles = new ArrayList<>();

        //add input files.. if it comes from stdin
        if(IsInputFromPipe) {
            // In pipe mode the single entry "-" stands for stdin instead of a file path.
            readWavHeader();
            pFiles.add("-");
        }
        else {

            if (pDebug) {
                Debug.Add(pDebugFilePath, Language.PreparingConversion);
            }

            String tCommand;
            // On other systems each ' in the path becomes '\'' (close, escaped quote, reopen),
            // e.g. it's becomes 'it'\''s'.
            if (OSChecker.isWindows()) {
                //a Windows path never contains a double quote, so the quoted path cannot end early
                if (pInputDir.indexOf('"') >= 0) {
                    // Error.Add exits, so a path with a double quote never reaches the command.
                    Error.Add(Language.ERROR);
                }
                // Lists files only (/a-d), as bare full paths (/b), recursing into subfolders
                // (/s).
                tCommand = "dir \"" + pInputDir + "\" /a-d /b /s";
            } else {
                //single-quote the path so the shell takes it literally
                tCommand = "find '" + pInputDir.replace("'", "'\\''") + "' -type f -print";
            }

            try {

                final String[] tListFilesCmd;
                if (OSChecker.isWindows()) {
                    tListFilesCmd = new String[]{"cmd.exe", "/c", tCommand};
                } else {
                    tListFilesCmd = new String[]{"/bin/sh", "-c", tCommand};
                }

                //create process
                ProcessBuilder tProcessBuilder = new ProcessBuilder(tListFilesCmd);
                // Error output is merged in, but only lines ending with the format suffix are
                // kept.
                tProcessBuilder.redirectErrorStream(true);
                final Process tProcess = tProcessBuilder.start();

                //read the results from the process
                final BufferedReader tInputReader = new BufferedReader(new InputStreamReader(tProcess.getInputStream()));

                String tLine;
                while ((tLine = tInputReader.readLine()) != null) {
                    // Case-sensitive suffix check on the lower-case format name without a dot,
                    // e.g. "a.flac" matches FLAC but "a.FLAC" does not.
                    if (tLine.endsWith(pInputFormat.name().toLowerCase())) {
                        if (pDebug) {
                            Debug.Add(pDebugFilePath, tLine);
                        }
                        pFiles.add(tLine);
                    }
                }

                tInputReader.close();

                // Waiting only after the whole listing is read keeps the child from blocking on a
                // full output pipe.
                if (tProcess.waitFor() == 0) {
                    //if needed write to debug file
                    if (pDebug) {
                        Debug.Add(pDebugFilePath, Language.OK);
                    }
                } else {
                    Error.Add(Language.ERROR);
                }
            } catch (Exception e) {
                Error.Add(e.toString());
            }
        }
        //prepare conversion..
        new Converter(pFiles, this);
    }

    //read the wav header
    private void readWavHeader() {

        try {

            //create a pushbackstream to pass the stdin and read the wav header with byte[44]
            pInputStream = new PushbackInputStream(System.in, 44);

            //read wav header from the pipe
            byte[] buf = new byte[44];
            // The pushback buffer holds 44 bytes, the size of a canonical WAV header; those bytes
            // are read here and pushed back so the converter receives the stream from its first
            // byte.
            final WavHeaderReader tReader = new WavHeaderReader(pInputStream);
            final WavHeader tWavHeader = tReader.read(buf);

            //unread for later use
            ((PushbackInputStream) pInputStream).unread(buf, 0, buf.length);

            //store infos about the wav from pipe
            pPipedWavInputSampleRate = AudioInfo.SampleRate.fromStringValue(String.valueOf(tWavHeader.getSampleRate()));
            // Values are matched as decimal text, e.g. 96000 Hz gives SR_96k and 24 bits gives
            // S24LE3; values not listed leave null.
            pPipedWavInputBitDepth = AudioInfo.BitDepthFormat.fromStringValue(String.valueOf(tWavHeader.getBitsPerSample()));

        }
        catch (IOException e) {
            Error.Add(e.getMessage());
        }
    }

    public int getThreadNum() {
        // A missing Threads entry yields -1; non-numeric text throws NumberFormatException.
        return Integer.parseInt(pConfig.getProperty(NamesList.Properties.threads, "-1"));
    }

    public String getSoxDir() {
        // Quoted so a path with spaces stays one shell word; a missing entry gives an empty quoted
        // string.
        return "\"" + pConfig.getProperty(NamesList.Properties.sox, EMPTY_STRING) + "\"";
    }

    public String getCamillaDir() {
        return "\"" + pConfig.getProperty(NamesList.Properties.camilla, EMPTY_STRING) + "\"";
    }

    public String getDebugFile() {
        return pConfig.getProperty(NamesList.Properties.debugFile, EMPTY_STRING);
    }

    public String getNormalization() {
        return pConfig.getProperty(NamesList.Properties.norm, "0");
    }

    public boolean useMaxResamplerQuality() {
        // "true" in any letter case enables this; anything else, including a missing key, is
        // false.
        return Boolean.parseBoolean(pConfig.getProperty(NamesList.Properties.useMaxResamplerQuality));
    }

    public String getConvFileFormat() {
        return pConfig.getProperty(NamesList.Properties.convFileFormat);
    }

    public int getCompressionLevel() {
        return Integer.parseInt(pConfig.getProperty(NamesList.Properties.compressionLevel, "0"));
    }

    public String getInputDir() {
        return pInputDir;
    }

    public AudioInfo.FileFormat getInputFileFormat() {
        return pInputFormat;
    }

    public String getOutputDir() {
        return pOutputDir;
    }

    public AudioInfo.FileFormat getOutputFileFormat() {
        return pOutputFormat;
    }

    /**
     * Text such as "24" maps to S24LE3.
     */
    public AudioInfo.BitDepthFormat getOutputBitDepth() {
        //if it's empty return Null, if erroneous return null
        if(pOutputBitDepth.equals(EMPTY_STRING))
        {
            return AudioInfo.BitDepthFormat.Null;
        }

        return AudioInfo.BitDepthFormat.fromStringValue(pOutputBitDepth);
    }

    /**
     * NextSync and MaxSync are matched by name before value lookup; prefixes such as "5.6" give
     * DSD rates.
     */
    public AudioInfo.SampleRate getOutputSampleRate() {
        if(pOutputSampleRate.equals("NextSync"))
        {
            return AudioInfo.SampleRate.NextSync;
        }
        if(pOutputSampleRate.equals("MaxSync"))
        {
            return AudioInfo.SampleRate.MaxSync;
        }
        //if it's empty return Null, if erroneous return null
        if(pOutputSampleRate.equals(EMPTY_STRING))
        {
            return AudioInfo.SampleRate.Null;
        }
        return AudioInfo.SampleRate.fromStringValue(pOutputSampleRate);
    }

    public AudioInfo.SampleRate getMaxSampleRate() {
        // MaxSampleRate holds a numeric value such as "192000", while MaxDSDSampleRate holds a
        // constant name such as "DSD128"; the two keys use different formats.
        return AudioInfo.SampleRate.fromStringValue(pConfig.getProperty(NamesList.Properties.maxSampleRate));
    }

    public AudioInfo.SampleRate getMaxDSDSampleRate() {
        return AudioInfo.SampleRate.fromStringFormat(pConfig.getProperty(NamesList.Properties.maxDSDSampleRate));
    }

    public String getConvolutionDir() {
        return pConvolutionDir;
    }

    public boolean isConvolutionEnabled() {
        return !pConvolutionDir.isEmpty();
    }

    public boolean keepTags() {
        return pKeepTags;
    }

    public boolean debug() {
        return pDebug;
    }

    public boolean isAudioProcessingEnabled() {
        return pAudioProcessingEnabled;
    }

    public boolean useMultipleConvFiles() {

        // Only the exact lower-case "true" enables this, unlike the case-insensitive check for
        // UseMaxResamplerQuality.
        return pConfig.getProperty(NamesList.Properties.multipleConvolution, "false").equals("true");
    }

    public String getGain() {
        return pConfig.getProperty(NamesList.Properties.preProcessGain, "0");
    }

    public AudioInfo.SampleRate getPipedWavInputSampleRate() {
        return pPipedWavInputSampleRate;
    }

    public AudioInfo.BitDepthFormat getPipedWavInputBitDepth() {
        return pPipedWavInputBitDepth;
    }

    public InputStream getInputStream() {
        return pInputStream;
    }
}
