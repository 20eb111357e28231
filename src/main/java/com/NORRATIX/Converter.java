package com.NORRATIX;

import com.NORRATIX.Support.InputStreamExtensions;
import com.NORRATIX.Support.XOBJ;
import com.NORRATIX.Support.XOUT;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

/**
 * Builds one shell pipeline per input file (SoX, optionally CamillaDSP with a generated YAML, then
 * SoX again) and runs them on a fixed thread pool. All the work happens inside the constructor.
 */
public class Converter {

    /**
     * Where the output of one file goes. SAME is the input's folder, SUBFOLDER is relative to the
     * input's folder, PATH is an absolute directory, and PIPE writes to stdout as "-".
     */
    public enum OutputDirOpt {
        SAME,
        SUBFOLDER,
        PATH,
        PIPE
    }

    public final static String EMPTY_STRING = "";
    public final static String SPACE = " ";
    private final ArrayList<String> pPaths;
    private final int pThreads;
    /**
     * Static, so zeroing it in the constructor resets it for every Converter instance, not only
     * this one.
     */
    public static int Processed;
    private AudioInfo.SampleRate pInputSampleRate;
    private AudioInfo.BitDepthFormat pInputBitDepth;
    private AudioInfo.SampleRate pOutputSampleRate;
    private AudioInfo.BitDepthFormat pOutputBitDepth;
    private final Main pMain;
    private String pToken;
    private final String pTempFolder;
    private String pTempYML;

    public Converter(ArrayList<String> parPaths, Main main) {

        if (main.debug()) {
            Debug.Add(main.getDebugFile(), Language.StartingConversion);
        }

        pPaths = parPaths;
        pThreads = main.getThreadNum();
        Processed = 0;
        pMain = main;
        pToken = EMPTY_STRING;
        pTempFolder = System.getProperty("java.io.tmpdir");

        // Any exception from the run, including a task failure surfaced by Future.get, is logged
        // here and never rethrown to the caller.
        try {
            run(main);
        } catch (Exception e) {
            Error.Add(e.toString());
        }
    }

    private void run(Main parMain) throws Exception {

        // A thread count of zero or less makes newFixedThreadPool throw IllegalArgumentException,
        // which ends the run before any file is processed.
        ExecutorService tExecutor = Executors.newFixedThreadPool(pThreads);

        final XOBJ<String> DSDFirFilePath = new XOBJ<>(null);
        String tOutFile = EMPTY_STRING;
        final XOBJ<String> OutputPath = new XOBJ<>();
        final XOBJ<OutputDirOpt> OutDirOpt = new XOBJ<>();
        final XOBJ<String> Command = new XOBJ<>(null);
        final XOBJ<SoXCommand> FirstStep = new XOBJ<>(null);
        final XOBJ<YamlConfig> SecondStep = new XOBJ<>(null);
        final XOBJ<SoXCommand> ThirdStep = new XOBJ<>(null);

        List<Future<Boolean>> tFutures = new ArrayList<>();
        final Set<String> tTokens = new HashSet<>();
        Output.Write("Number of files to process : " + pPaths.size() + "\n");

        // The XOBJ holders are reused across files and never cleared. FirstStep is set on every
        // pass, so Command starts fresh for each file. The other holders are set under the same
        // global flags every pass, so a file never mixes steps with another.
        for (String tInputFilePath : pPaths) {

            //Create a 16 byte random token used to name the temporary YAML file
            pToken = generateRandomHexToken(16);
            tTokens.add(pToken);
            pTempYML = new File(pTempFolder, pToken + ".yml").getPath();
            pTempYML = separatorsToSystem(pTempYML);

            setOutputDirectory(tInputFilePath, OutputPath.Out(), OutDirOpt.Out());

            // The input is only probed when the output rate or depth is derived from it (NextSync,
            // MaxSync or Null), or when the CamillaDSP YAML needs the input format. Otherwise the
            // requested values are used as they are.
            if (Arrays.asList(AudioInfo.SampleRate.NextSync, AudioInfo.SampleRate.MaxSync, AudioInfo.SampleRate.Null).contains(parMain.getOutputSampleRate())
                || parMain.getOutputBitDepth() == AudioInfo.BitDepthFormat.Null || parMain.isConvolutionEnabled() || parMain.isAudioProcessingEnabled()) {

                try {
                    if (Main.IsInputFromPipe) {
                        pInputBitDepth = parMain.getPipedWavInputBitDepth();
                        pInputSampleRate = parMain.getPipedWavInputSampleRate();
                    } else {
                        readInputFileInfo(tInputFilePath);
                    }
                    determineTargetSampleRate();
                    determineTargetBitDepth();
                } catch (IOException e) {
                    Error.Add(e.getMessage());
                }

            } else {
                pOutputBitDepth = parMain.getOutputBitDepth();
                pOutputSampleRate = parMain.getOutputSampleRate();
            }

            tOutFile = determineOutFile(OutDirOpt.get(), OutputPath.get(), tInputFilePath);
            createSoxCommandFirstStep(FirstStep.Out(), tOutFile, tInputFilePath);
            createCamillaYamlSecondStep(SecondStep.Out(), DSDFirFilePath.Out());
            createSoxCommandThirdStep(ThirdStep.Out(), tOutFile);

            if (!FirstStep.isNull()) {
                Command.set(FirstStep.Value.GetCommand());
            }

            if (!SecondStep.isNull()) {
                // Only appended when processing is enabled, because only then does the first step
                // write to stdout.
                Command.Value = Command.Value + "| " + parMain.getCamillaDir() + SPACE + pTempYML;
            }

            if (!ThirdStep.isNull()) {
                Command.Value = Command.Value + " | " + ThirdStep.Value.GetCommand();
            }

            if (parMain.debug()) {
                Debug.Add(parMain.getDebugFile(), Command.get());
            }

            tFutures.add(tExecutor.submit(new ConverterTask(Command.get(), OutputPath.get(), Paths.get(tInputFilePath), OutDirOpt.get(), pToken, pTempYML, DSDFirFilePath.get(), pMain, pPaths.size())));
        }

        // Each get blocks until its task finishes. The first task that throws aborts the run,
        // which skips the temp-file cleanup and "Done!".
        for (Future<Boolean> tFuture : tFutures) {
            tFuture.get();
        }

        tExecutor.shutdown();
        // Every future has already completed at this point, so this wait returns straight away.
        // Long.MAX_VALUE hours makes it effectively unbounded.
        tExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.HOURS);

        File tTempFolder = new File(pTempFolder);
        // Only files ending in "yml" whose base name is a token from this run are deleted, so
        // other files in the temp folder are untouched. listFiles returns null when the temp path
        // is not a readable directory, and requireNonNull then throws.
        for (File file : Objects.requireNonNull(tTempFolder.listFiles((f, p) -> p.endsWith("yml") && tTokens.contains(FilenameUtils.removeExtension(p))))) {
            if (!file.delete()) {
                Debug.Add(pMain.getDebugFile(), String.format(Language.ErrUnableToDeleteFile, file.getName()));
            }
        }

        Output.Write("Done!");
    }

    private void setOutputDirectory(String parInputFilePath, XOUT<String> parOutputPath, XOUT<OutputDirOpt> parOutDirOpt) throws IOException {
        Path tFilePath = Paths.get(parInputFilePath);

        // The order of checks matters. "." and absolute paths are tested before the pipe flag, so
        // only a relative subfolder name gives way to PIPE mode.
        if ((pMain.getOutputDir().equals("."))) {
            // getParent() is null for a bare file name with no directory part, and toString then
            // throws NullPointerException.
            parOutputPath.Obj.set(tFilePath.getParent().toString());
            parOutDirOpt.Obj.set(OutputDirOpt.SAME);
            parOutputPath.Obj.set(separatorsToSystem(parOutputPath.Obj.get()));

        } else if ((pMain.getOutputDir().startsWith("/") || (pMain.getOutputDir().contains(":")))) {
            parOutputPath.Obj.set(pMain.getOutputDir());
            parOutDirOpt.Obj.set(OutputDirOpt.PATH);
            parOutputPath.Obj.set(separatorsToSystem(parOutputPath.Obj.get()));

        } else if (!(Main.IsOutputToPipe)) {
            parOutputPath.Obj.set(tFilePath.getParent().toString() + "/" + pMain.getOutputDir());
            parOutDirOpt.Obj.set(OutputDirOpt.SUBFOLDER);
            parOutputPath.Obj.set(separatorsToSystem(parOutputPath.Obj.get()));

        } else { // PIPE MODE
            parOutputPath.Obj.set("-");
            parOutDirOpt.Obj.set(OutputDirOpt.PIPE);
        }
        // With piped output there is no directory to create, even when SAME or PATH was chosen
        // above.
        if (!(Main.IsOutputToPipe)) {
            if (!Files.exists(com.NORRATIX.Support.Path.of(parOutputPath.Obj.get()))) {
                Files.createDirectories(com.NORRATIX.Support.Path.of(parOutputPath.Obj.get()));
            }
        }
    }

    private void readInputFileInfo(String parPath) throws IOException, InterruptedException {
        String tTmp;

        List<String> tFileInfo = new ArrayList<String>();

        String[] tFileInfoCmd = new String[]{separatorsToSystem(pMain.getSoxDir().replace("\"", EMPTY_STRING)), "--i", separatorsToSystem(parPath)};

        // The SoX binary path has its quotes stripped because the args are passed as an array, not
        // through a shell.
        Process tFileInfoProc = Runtime.getRuntime().exec(tFileInfoCmd);
        tFileInfoProc.waitFor();
        BufferedReader tFileInfoReader = new BufferedReader(new InputStreamReader(tFileInfoProc.getInputStream()));

        while ((tTmp = tFileInfoReader.readLine()) != null) {
            tFileInfo.add(tTmp);
        }

        BufferedReader tFileInfoReaderErr = new BufferedReader(new InputStreamReader(tFileInfoProc.getErrorStream()));

        while ((tTmp = tFileInfoReaderErr.readLine()) != null) {
            Error.Add(tTmp);
        }

        // The value is read from character 17 on, after the padded label and ": ". For "Sample
        // Encoding" the characters 17–18 are parsed, so "16-bit ..." gives 16.
        for (String tInfoLine : tFileInfo) {
            if (tInfoLine.startsWith("Sample Rate")) {
                pInputSampleRate = AudioInfo.SampleRate.fromStringValue(tInfoLine.substring(17));
            }
            if (tInfoLine.startsWith("Sample Encoding")) {
                // A 1-bit DSD encoding has to be caught first: its two characters "1-" would make
                // parseInt throw. That NumberFormatException is not an IOException, so the handler
                // in run does not catch it.
                if (tInfoLine.startsWith("1-", 17)) { //DSD 1 bit
                    pInputBitDepth = AudioInfo.BitDepthFormat.DSD_1BIT;
                } else {
                    pInputBitDepth = AudioInfo.BitDepthFormat.fromInt(Integer.parseInt((tInfoLine.substring(17, 19))));
                }
            }
        }

        tFileInfo = null;
        tFileInfoCmd = null;
        tFileInfoProc = null;
        tFileInfoReader = null;
        tFileInfoReaderErr = null;
    }

    /**
     * Leaves pOutputSampleRate as it was when MaxSync meets an unlisted rate. A null
     * pInputSampleRate makes the switch throw NullPointerException.
     */
    private void determineTargetSampleRate() {
        if (pMain.getOutputSampleRate() == AudioInfo.SampleRate.NextSync) {
            // NextSync doubles the rate when the configured maximum allows it, otherwise it keeps
            // the input rate. For example, 44.1k becomes 88.2k, or stays 44.1k when 88.2k is over
            // the limit. Rates with no listed next step (705k, 768k, DSD512) are kept.
            switch (pInputSampleRate) {
                case SR_44k:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_88k, pMain.getMaxSampleRate())) ? AudioInfo.SampleRate.SR_88k : AudioInfo.SampleRate.SR_44k;
                    break;
                case SR_48k:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_96k, pMain.getMaxSampleRate())) ? AudioInfo.SampleRate.SR_96k : AudioInfo.SampleRate.SR_48k;
                    break;
                case SR_88k:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_176k, pMain.getMaxSampleRate())) ? AudioInfo.SampleRate.SR_176k : AudioInfo.SampleRate.SR_88k;
                    break;
                case SR_96k:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_192k, pMain.getMaxSampleRate())) ? AudioInfo.SampleRate.SR_192k : AudioInfo.SampleRate.SR_96k;
                    break;
                case SR_176k:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_352k, pMain.getMaxSampleRate())) ? AudioInfo.SampleRate.SR_352k : AudioInfo.SampleRate.SR_176k;
                    break;
                case SR_192k:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_384k, pMain.getMaxSampleRate())) ? AudioInfo.SampleRate.SR_384k : AudioInfo.SampleRate.SR_192k;
                    break;
                case SR_352k:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_705k, pMain.getMaxSampleRate())) ? AudioInfo.SampleRate.SR_705k : AudioInfo.SampleRate.SR_352k;
                    break;
                case SR_384k:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_768k, pMain.getMaxSampleRate())) ? AudioInfo.SampleRate.SR_768k : AudioInfo.SampleRate.SR_384k;
                    break;
                case DSD64:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.DSD128, pMain.getMaxDSDSampleRate())) ? AudioInfo.SampleRate.DSD128 : AudioInfo.SampleRate.DSD64;
                    break;
                case DSD128:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.DSD256, pMain.getMaxDSDSampleRate())) ? AudioInfo.SampleRate.DSD256 : AudioInfo.SampleRate.DSD128;
                    break;
                case DSD256:
                    pOutputSampleRate = (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.DSD512, pMain.getMaxDSDSampleRate())) ? AudioInfo.SampleRate.DSD512 : AudioInfo.SampleRate.DSD256;
                    break;
                default:
                    pOutputSampleRate = pInputSampleRate;
            }
        } else if (pMain.getOutputSampleRate() == AudioInfo.SampleRate.MaxSync) {
            // MaxSync picks the highest rate the limit allows within the input's own family
            // (multiples of 44.1k or of 48k), so a rate is never converted between families. DSD
            // inputs always go to the configured DSD maximum.
            switch (pInputSampleRate) {
                case SR_44k:
                case SR_88k:
                case SR_176k:
                case SR_352k:
                case SR_705k:
                    // Every branch ends in break. Without it, a 44.1k-family input would fall
                    // through into the 48k-family checks.
                    if (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_705k, pMain.getMaxSampleRate())) {
                        pOutputSampleRate = AudioInfo.SampleRate.SR_705k;
                        break;
                    } else if (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_352k, pMain.getMaxSampleRate())) {
                        pOutputSampleRate = AudioInfo.SampleRate.SR_352k;
                        break;
                    } else if (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_176k, pMain.getMaxSampleRate())) {
                        pOutputSampleRate = AudioInfo.SampleRate.SR_176k;
                        break;
                    } else if (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_88k, pMain.getMaxSampleRate())) {
                        pOutputSampleRate = AudioInfo.SampleRate.SR_88k;
                        break;
                    } else {
                        pOutputSampleRate = pInputSampleRate;
                        break;
                    }
                case SR_48k:
                case SR_96k:
                case SR_192k:
                case SR_384k:
                case SR_768k:
                    if (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_768k, pMain.getMaxSampleRate())) {
                        pOutputSampleRate = AudioInfo.SampleRate.SR_768k;
                        break;
                    } else if (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_384k, pMain.getMaxSampleRate())) {
                        pOutputSampleRate = AudioInfo.SampleRate.SR_384k;
                        break;
                    } else if (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_192k, pMain.getMaxSampleRate())) {
                        pOutputSampleRate = AudioInfo.SampleRate.SR_192k;
                        break;
                    } else if (AudioInfo.SampleRate.isSupported(AudioInfo.SampleRate.SR_96k, pMain.getMaxSampleRate())) {
                        pOutputSampleRate = AudioInfo.SampleRate.SR_96k;
                        break;
                    } else {
                        pOutputSampleRate = pInputSampleRate;
                        break;
                    }
                case DSD64:
                case DSD128:
                case DSD256:
                case DSD512:
                    pOutputSampleRate = pMain.getMaxDSDSampleRate();
                    break;
                default:
                    Error.Add(Language.ErrMaxSync + pInputSampleRate);
            }
        } else if (pMain.getOutputSampleRate() == AudioInfo.SampleRate.Null) {
            pOutputSampleRate = pInputSampleRate;
        } else {
            pOutputSampleRate = pMain.getOutputSampleRate();
        }
    }

    private void determineTargetBitDepth() {
        if (pMain.getOutputBitDepth() == AudioInfo.BitDepthFormat.Null) {
            pOutputBitDepth = pInputBitDepth;
        } else {
            pOutputBitDepth = pMain.getOutputBitDepth();
        }
    }

    private String determineOutFile(OutputDirOpt parOutDirOpt, String parOutputPath, String parInputFilePath) {
        String tOutFile = EMPTY_STRING;
        Path tFilePath = Paths.get(parInputFilePath);

        switch (parOutDirOpt) {
            case SAME:
                // In the input's own folder, the token is appended after the extension, giving
                // "<base>.<format><token>". This keeps the output name distinct from an input that
                // has the same base name and format. Paths are quoted because they are joined into
                // a single command string.
                tOutFile = separatorsToSystem("\"" + parOutputPath + "/" + FilenameUtils.removeExtension(String.valueOf(tFilePath.getFileName()))
                        + "." + pMain.getOutputFileFormat().name().toLowerCase()
                        + pToken + "\"");
                break;
            case SUBFOLDER:
            case PATH:
                tOutFile =separatorsToSystem("\"" + parOutputPath + "/" + FilenameUtils.removeExtension(String.valueOf(tFilePath.getFileName()))
                        + "." + pMain.getOutputFileFormat().name().toLowerCase()
                        + "\"");
                break;
            case PIPE: // PIPE MODE
                tOutFile = "-";
                break;
            default:
                // An unknown option logs an error and returns an empty output path.
                Error.Add(Language.ErrDetermineOutputPath);
        }

        return tOutFile;
    }

    private void createSoxCommandFirstStep(XOUT<SoXCommand> parFirstStep, String parOutFile, String parInputFilePath) {

        // Without processing, SoX writes the final file directly. With processing, the
        // two-argument SoXCommand is used, and the pipeline appends CamillaDSP and a second SoX
        // step.
        if (!pMain.isAudioProcessingEnabled()) {
            parFirstStep.Obj.set(new SoXCommand(pMain.getSoxDir(), parInputFilePath, parOutFile, pMain));

            // Piped input is read as WAV
            if (Main.IsInputFromPipe) {
                parFirstStep.Obj.Value.AddPreInputOpt(SoXCommand.PreFileOpts.type, "wav");
            }

            if (pMain.getOutputFileFormat() == AudioInfo.FileFormat.DSF) {
                parFirstStep.Obj.Value.AddPreOutputOpt(SoXCommand.PreFileOpts.bits, "1");
                // DSF output needs a 1-bit depth plus a rate effect followed by sdm, which SoX
                // uses to produce the DSD stream.
                parFirstStep.Obj.Value.AddPostOutputOpt(SoXCommand.PostFileOpts.rate, "-vIn " + pOutputSampleRate.getValue() + " sdm -f clans-8");
            }
        } else {
            parFirstStep.Obj.set(new SoXCommand(pMain.getSoxDir(), parInputFilePath));

            // Piped input is read as WAV
            if (Main.IsInputFromPipe) {
                parFirstStep.Obj.Value.AddPreInputOpt(SoXCommand.PreFileOpts.type, "wav");
            }

            // DSD input is converted to 2-channel signed 32-bit little-endian PCM at 352k. This
            // has to match the SR_352k/S32LE capture format that the DSD YAML in the second step
            // declares.
            if (pMain.getInputFileFormat() == AudioInfo.FileFormat.DSF) {
                parFirstStep.Obj.Value.AddPreOutputOpt(SoXCommand.PreFileOpts.channels, "2");
                parFirstStep.Obj.Value.AddPreOutputOpt(SoXCommand.PreFileOpts.encoding, "signed-integer");
                parFirstStep.Obj.Value.AddPreOutputOpt(SoXCommand.PreFileOpts.littleEndian, EMPTY_STRING);
                parFirstStep.Obj.Value.AddPreOutputOpt(SoXCommand.PreFileOpts.bits, String.valueOf(AudioInfo.BitDepthFormat.S32LE.getValue()));
                parFirstStep.Obj.Value.AddPostOutputOpt(SoXCommand.PostFileOpts.rate, "-vIn " + AudioInfo.SampleRate.SR_352k.getValue());
            }
        }
    }

    private void createCamillaYamlSecondStep(XOUT<YamlConfig> parSecondStep, XOUT<String> parDSDFirFilePath) throws IOException {
        String tTempFolder = System.getProperty("java.io.tmpdir");
        AudioInfo.SampleRate tProcessingDSDSampleRate = AudioInfo.SampleRate.SR_352k;
        InputStream tFileStream;

        // SecondStep is only ever set when processing is enabled. In every other case it stays
        // null and CamillaDSP is left out of the command.
        if (pMain.isAudioProcessingEnabled()) {
            if (pMain.getInputFileFormat() == AudioInfo.FileFormat.DSF) {

                if (pMain.getOutputFileFormat() == AudioInfo.FileFormat.DSF) {
                    // DSD to DSD keeps the FIR and the whole pipeline at 352k, and the third SoX
                    // step then converts to DSD. DSD to PCM uses the FIR that matches the output
                    // rate. The copy in the temp folder is prefixed with the token, so concurrent
                    // files never share it.
                    tFileStream = Main.class.getResourceAsStream("dsdfir_" + tProcessingDSDSampleRate.getValue() + ".dbl");
                    parDSDFirFilePath.Obj.set(tTempFolder + "/" + pToken + "_dsdfir_" + tProcessingDSDSampleRate.getValue() + ".dbl");
                } else {
                    tFileStream = Main.class.getResourceAsStream("dsdfir_" + pOutputSampleRate.getValue() + ".dbl");
                    parDSDFirFilePath.Obj.set(tTempFolder + "/" + pToken + "_dsdfir_" + pOutputSampleRate.getValue() + ".dbl");
                }

                parDSDFirFilePath.Obj.set(separatorsToSystem(parDSDFirFilePath.Obj.get()));

                Files.write(Paths.get(parDSDFirFilePath.Obj.get()), InputStreamExtensions.readAllBytes(tFileStream));
                tFileStream.close();

                if (pMain.getOutputFileFormat() == AudioInfo.FileFormat.DSF) {
                    parSecondStep.Obj.set(new YamlConfig(tProcessingDSDSampleRate,
                            tProcessingDSDSampleRate,
                            YamlConfig.ResamplerQuality.getCorrectResamplerQuality(tProcessingDSDSampleRate, tProcessingDSDSampleRate),
                            AudioInfo.BitDepthFormat.S32LE,
                            AudioInfo.BitDepthFormat.S32LE,
                            parDSDFirFilePath.Obj.get(),
                            "FLOAT64LE", pMain.getGain())
                    );
                } else {
                    parSecondStep.Obj.set(new YamlConfig(tProcessingDSDSampleRate,
                            pOutputSampleRate,
                            YamlConfig.ResamplerQuality.getCorrectResamplerQuality(tProcessingDSDSampleRate, pOutputSampleRate),
                            AudioInfo.BitDepthFormat.S32LE,
                            pOutputBitDepth,
                            parDSDFirFilePath.Obj.get(),
                            "FLOAT64LE", pMain.getGain())
                    );
                }

                if (pMain.isConvolutionEnabled()) {
                    YamlConfig.Filters filters = parSecondStep.Obj.Value.getFilters();

                    // The convolution filter always uses the 352k impulse here, whatever the
                    // output rate. "fir2" is appended to the names of every pipeline step.
                    YamlConfig.Filter filter = new YamlConfig.Filter("fir2", "Conv", "File", getMatchingImpulseFile(AudioInfo.SampleRate.SR_352k), pMain.getConvFileFormat());
                    filters.filters.add(filter);

                    YamlConfig.Pipeline pipeline = parSecondStep.Obj.Value.getPipeline();
                    for (YamlConfig.PipelineObj obj : pipeline.pipelineObjs) {
                        obj.names.add("fir2");
                    }
                }

                if (pMain.debug()) {
                    Debug.Add(pMain.getDebugFile(), parSecondStep.Obj.Value.createYaml());
                }

                Files.write(Paths.get(pTempYML), parSecondStep.Obj.Value.createYaml().getBytes());

            } else {
                if (pMain.isConvolutionEnabled()) {

                    // For DSF output, PCM is processed at 352k S32LE, matching what the DSF branch
                    // of the third step expects as input.
                    if (pMain.getOutputFileFormat() == AudioInfo.FileFormat.DSF) {
                        parSecondStep.Obj.set(new YamlConfig(pInputSampleRate,
                                AudioInfo.SampleRate.SR_352k,
                                YamlConfig.ResamplerQuality.getCorrectResamplerQuality(pInputSampleRate, AudioInfo.SampleRate.SR_352k),
                                pInputBitDepth,
                                AudioInfo.BitDepthFormat.S32LE,
                                getMatchingImpulseFile(AudioInfo.SampleRate.SR_352k),
                                pMain.getConvFileFormat(), pMain.getGain())
                        );
                    } else {
                        parSecondStep.Obj.set(new YamlConfig(pInputSampleRate,
                                pOutputSampleRate,
                                YamlConfig.ResamplerQuality.getCorrectResamplerQuality(pInputSampleRate, pOutputSampleRate),
                                pInputBitDepth,
                                pOutputBitDepth,
                                getMatchingImpulseFile(pOutputSampleRate),
                                pMain.getConvFileFormat(), pMain.getGain())
                        );
                    }

                    if (pMain.debug()) {
                        Debug.Add(pMain.getDebugFile(), parSecondStep.Obj.Value.createYaml());
                    }

                    Files.write(Paths.get(pTempYML), parSecondStep.Obj.Value.createYaml().getBytes());
                } else {
                    // With no convolution, the YAML only resamples stdin to stdout, as 2 channels
                    // with a chunk size of 4096.
                    parSecondStep.Obj.set(new YamlConfig());

                    YamlConfig.AudioIO capture = new YamlConfig.AudioIO(YamlConfig.AudioIOType.CAPTURE, "Stdin", 2, "", pInputBitDepth);
                    YamlConfig.AudioIO playback = new YamlConfig.AudioIO(YamlConfig.AudioIOType.PLAYBACK, "Stdout", 2, "", pOutputBitDepth);
                    YamlConfig.Devices devices = new YamlConfig.Devices(pInputSampleRate, pOutputSampleRate, 4096, true, YamlConfig.ResamplerQuality.getCorrectResamplerQuality(pInputSampleRate, pOutputSampleRate), 128, capture, playback);
                    parSecondStep.Obj.Value.setDevices(devices);

                    if (pMain.debug()) {
                        Debug.Add(pMain.getDebugFile(), parSecondStep.Obj.Value.createYamlNoFilters());
                    }

                    Files.write(Paths.get(pTempYML), parSecondStep.Obj.Value.createYamlNoFilters().getBytes());
                }
            }
        }
    }

    /**
     * Reads the CamillaDSP output from stdin ("-"). For DSF, it is told the stream is 352k S32LE
     * before converting to the output depth and rate.
     */
    private void createSoxCommandThirdStep(XOUT<SoXCommand> parThirdStep, String parOutFile) {

        if (pMain.isAudioProcessingEnabled()) {
            if (pMain.getOutputFileFormat() == AudioInfo.FileFormat.DSF) {
                parThirdStep.Obj.set(new SoXCommand(pMain.getSoxDir(), "-", parOutFile, String.valueOf(AudioInfo.SampleRate.SR_352k.getValue()), String.valueOf(AudioInfo.BitDepthFormat.S32LE.getValue()), String.valueOf(pOutputBitDepth.getValue()), String.valueOf(pOutputSampleRate.getValue()), pMain));
            } else {
                parThirdStep.Obj.set(new SoXCommand(pMain.getSoxDir(), "-", parOutFile, String.valueOf(pOutputSampleRate.getValue()), String.valueOf(pOutputBitDepth.getValue()), pMain));
            }
        }
    }

    private String getMatchingImpulseFile(AudioInfo.SampleRate outSampleRate) {
        String tFile;

        if (pMain.isConvolutionEnabled()) {
            // With multiple impulse files, the name is built from the rate value. For example,
            // 96000 with FLOAT64LE gives "<dir>/impulse96000.dbl". An unknown format logs an error
            // and leaves the extension empty.
            if (pMain.useMultipleConvFiles()) {
                String tExtension = EMPTY_STRING;

                switch (pMain.getConvFileFormat()) {
                    case "TEXT":
                        tExtension = ".txt";
                        break;
                    case "FLOAT64LE":
                        tExtension = ".dbl";
                        break;
                    case "FLOAT32LE":
                        tExtension = ".bin";
                        break;
                    default:
                        Error.Add(Language.ErrImpossibleToDetermineImpulseFormat);
                }
                tFile = separatorsToSystem(pMain.getConvolutionDir() + "/impulse" + outSampleRate.getValue() + tExtension);
            } else {
                // With a single impulse file, the configured convolution path is already the file
                // itself.
                tFile = pMain.getConvolutionDir();
            }
        } else
            tFile = pMain.getConvolutionDir();

        return tFile;
    }

    public static String generateRandomHexToken(int byteLength) {
        SecureRandom secureRandom = new SecureRandom(); // threadsafe
        byte[] token = new byte[byteLength];
        secureRandom.nextBytes(token);
        // The signed-magnitude conversion drops leading zero bytes. So 16 random bytes give at
        // most 32 hex characters, and fewer when the high bits are zero: a first byte of 0x00
        // gives at most 30.
        return new BigInteger(1, token).toString(16); //hex encoding
    }

    public static String separatorsToSystem(String res) {
        // Only the foreign separator is replaced. A null input is returned as null.
        if (res == null) return null;
        if (File.separatorChar == '\\') {
            // Convert to Windows separators
            return res.replace('/', File.separatorChar);
        } else {
            // Convert to Linux/Mac separators
            return res.replace('\\', File.separatorChar);
        }
    }
}
