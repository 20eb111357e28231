/*
 * Assembles one SoX command-line string from a program path, an input, an output and five option
 * buckets. Each constructor sets the file tokens and seeds the buckets, either from the settings
 * held by Main or from fixed raw-stream values. The Add methods then append more options.
 * GetCommand joins everything in SoX's argument order: global options, input format options, input
 * file, post-input options, pre-output options, output file and finally effects. Every option must
 * be added before GetCommand is called, because it reads the buckets only at that moment.
 */
package com.NORRATIX;

import java.util.Map;

public class SoXCommand {

    /**
     * Both file tokens carry their own trailing space, so GetCommand can join them to the buckets
     * without adding separators.
     */
    private final String inFile, outFile;
    /**
     * Each bucket is a run of space-terminated tokens. They start empty, so an unused bucket adds
     * nothing to the command.
     */
    private String
            soxOpts = "", preInputOpts = "",
            postInputOpts = "", preOutputOpts = "",
            postOutputOpts = "";
    /**
     * Starts as the SoX path plus a space, and GetCommand appends the joined buckets to it.
     */
    private String result = "";

    /**
     * Global option names. normalize ends with '=', so its value is glued to it, as in --norm=-1.
     */
    public static class SoXOpts {
        public static String
                gainGuard = "-G", noDither = "-D", buffer = "--buffer", inputBuffer = "--input-buffer",
                info = "--info", normalize = "--norm=", quiet = "-q", multiThread = "--multi-threaded";
    }

    public static class PreFileOpts {
        public static String bits = "--bits", channels = "--channels",
                encoding = "--encoding", rate = "--rate", type = "--type",
                littleEndian = "-L", bigEndian = "-B", endianSwap = "-x",
                comment = "--comment", compression = "--compression";
    }

    /**
     * Effect names, which SoX reads after the output file; they belong in the post-output bucket.
     */
    public static class PostFileOpts {
        public static String dither = "dither", gain = "gain",
                normalize = "norm", rate = "rate";
    }

    /**
     * Converts an input file to the output format chosen in Main. The input is quoted unless it is
     * "-", which stands for standard input and must reach SoX bare. The output path is not quoted
     * here.
     */
    public SoXCommand(String soxPath, String inFile, String outFile, Main main) {

        result = soxPath +" ";

        if(!inFile.equals("-")) { this.inFile = "\"" + inFile + "\" "; }
        else { this.inFile  = inFile  + " "; }
        this.outFile = outFile + " ";

        // The format name is the enum constant lowercased, so FLAC becomes --type flac.
        AddPreOutputOpt(PreFileOpts.type, main.getOutputFileFormat().name().toLowerCase());

        if(main.getThreadNum() > 1)
            AddSoxOpt(SoXOpts.multiThread, "");

        // A compression level is passed for every format except AIFF, WAV and DSF.
        if(main.getOutputFileFormat() != AudioInfo.FileFormat.AIFF &&
           main.getOutputFileFormat() != AudioInfo.FileFormat.WAV &&
           main.getOutputFileFormat() != AudioInfo.FileFormat.DSF)
            AddPreOutputOpt(PreFileOpts.compression, String.valueOf(main.getCompressionLevel()));

        // A normalization of "0" means off. Any other value, such as "-1", becomes --norm=-1 with
        // no space.
        if(!main.getNormalization().equals("0"))
            AddSoxOpt(SoXOpts.normalize, main.getNormalization());

    }

    /**
     * Decodes an input to raw samples on standard output ("-"), so another process can read them
     * from the pipe.
     */
    public SoXCommand(String soxPath, String inFile) {

        result = soxPath +" ";

        if(!inFile.equals("-")) { this.inFile = "\"" + inFile + "\" "; }
        else { this.inFile  = inFile  + " "; }
        this.outFile = "- ";

        AddPreOutputOpt(PreFileOpts.type, "raw");
    }

    /**
     * Encodes a raw stereo stream of little-endian signed integers, at the given bits and rate,
     * into the output format. Here the input is quoted only when it contains a space, so "-"
     * passes unquoted.
     */
    public SoXCommand(String soxPath, String inFile, String outFile, String inputRate, String inputBits, Main main) {

        result = soxPath +" ";

        if(inFile.contains(" ")) { this.inFile = "\"" + inFile + "\" "; }
        else { this.inFile  = inFile  + " "; }
        this.outFile = outFile + " ";

        AddPreInputOpt(PreFileOpts.type, "raw");
        AddPreInputOpt(PreFileOpts.bits, inputBits);
        AddPreInputOpt(PreFileOpts.rate, inputRate);
        AddPreInputOpt(PreFileOpts.channels, "2");
        AddPreInputOpt(PreFileOpts.encoding, "signed-integer");
        AddPreInputOpt(PreFileOpts.littleEndian, "");

        AddPreOutputOpt(PreFileOpts.type, main.getOutputFileFormat().name().toLowerCase());

        if(main.getThreadNum() > 1)
            AddSoxOpt(SoXOpts.multiThread, "");

        // Only FLAC gets a compression level on this path, and the value carries its own trailing
        // space.
        if(main.getOutputFileFormat() == AudioInfo.FileFormat.FLAC)
            AddPreOutputOpt(PreFileOpts.compression, main.getCompressionLevel() + " ");

        if(!main.getNormalization().equals("0"))
            AddSoxOpt(SoXOpts.normalize, main.getNormalization());

    }

    /**
     * Works like the previous raw-input constructor, but also sets the output bit depth. It
     * resamples to outputRate with a rate effect placed after the output file.
     */
    public SoXCommand(String soxPath, String inFile, String outFile, String inputRate,
                      String inputBits, String outputBits, String outputRate, Main main) {

        result = soxPath +" ";

        if(inFile.contains(" ")) { this.inFile = "\"" + inFile + "\" "; }
        else { this.inFile  = inFile  + " "; }
        this.outFile = outFile + " ";

        AddPreInputOpt(PreFileOpts.type, "raw");
        AddPreInputOpt(PreFileOpts.bits, inputBits);
        AddPreOutputOpt(PreFileOpts.bits, outputBits);
        AddPreInputOpt(PreFileOpts.rate, inputRate);
        AddPreInputOpt(PreFileOpts.channels, "2");
        AddPreInputOpt(PreFileOpts.encoding, "signed-integer");
        AddPreInputOpt(PreFileOpts.littleEndian, "");

        AddPreOutputOpt(PreFileOpts.type, main.getOutputFileFormat().name().toLowerCase());

        if(main.getThreadNum() > 1)
            AddSoxOpt(SoXOpts.multiThread, "");

        if(main.getOutputFileFormat() == AudioInfo.FileFormat.FLAC)
            AddPreOutputOpt(PreFileOpts.compression, main.getCompressionLevel() + " ");

        // For DSF output, an sdm effect follows the rate effect in the same token string. For
        // other formats, an outputRate of "96000" yields just rate -vIn 96000.
        if(main.getOutputFileFormat() == AudioInfo.FileFormat.DSF)
            AddPostOutputOpt(PostFileOpts.rate, "-vIn " + outputRate + " sdm -f clans-8");
        else
            AddPostOutputOpt(PostFileOpts.rate, "-vIn " + outputRate);

        if(!main.getNormalization().equals("0"))
            AddSoxOpt(SoXOpts.normalize, main.getNormalization());

    }

    /**
     * Shared pattern of all five single Add methods: write the name, then a space unless the name
     * ends with '=', then the value and a space when the value is not empty. AddSoxOpt("-q", "")
     * gives "-q ", and AddSoxOpt("--norm=", "-3") gives "--norm=-3 ".
     */
    public void AddSoxOpt(String optName, String optValue) {

        this.soxOpts += optName;
        //If it ends with '=', it means it will be directly followed by the value
        if (!optName.endsWith("="))
            this.soxOpts += " ";
        if (!optValue.isEmpty())
            this.soxOpts += optValue + " ";
    }

    public void AddPreInputOpt(String optName, String optValue) {

        this.preInputOpts += optName;
        //If it ends with '=', it means it will be directly followed by the value
        if (!optName.endsWith("="))
            this.preInputOpts += " ";
        if (!optValue.isEmpty())
            this.preInputOpts += optValue + " ";
    }

    public void AddPostInputOpt(String optName, String optValue) {

        this.postInputOpts += optName;
        //If it ends with '=', it means it will be directly followed by the value
        if (!optName.endsWith("="))
            this.postInputOpts += " ";
        if (!optValue.isEmpty())
            this.postInputOpts += optValue + " ";
    }

    public void AddPreOutputOpt(String optName, String optValue) {

        this.preOutputOpts += optName;
        //If it ends with '=', it means it will be directly followed by the value
        if (!optName.endsWith("="))
            this.preOutputOpts += " ";
        if (!optValue.isEmpty())
            this.preOutputOpts += optValue + " ";
    }

    /**
     * Post-output options are SoX effects written after the output file, so effects run in the
     * order they are added here.
     */
    public void AddPostOutputOpt(String optName, String optValue) {

        this.postOutputOpts += optName;
        //If it ends with '=', it means it will be directly followed by the value
        if (!optName.endsWith("="))
            this.postOutputOpts += " ";
        if (!optValue.isEmpty())
            this.postOutputOpts += optValue + " ";
    }

    /**
     * The map variants add entries in the map's iteration order. This matters for effects, and a
     * LinkedHashMap keeps insertion order.
     */
    public void AddSoxOpts(Map<String, String> opts) {
        opts.forEach(this::AddSoxOpt);
    }

    public void AddPreInputOpts(Map<String, String> opts) {
        opts.forEach(this::AddPreInputOpt);
    }

    public void AddPostInputOpts(Map<String, String> opts) {
        opts.forEach(this::AddPostInputOpt);
    }

    public void AddPreOutputOpts(Map<String, String> opts) {
        opts.forEach(this::AddPreOutputOpt);
    }

    public void AddPostOutputOpts(Map<String, String> opts) {
        opts.forEach(this::AddPostOutputOpt);
    }

    public void AddBulkSoXOpts(Map<String, String> soxOpts) {
        soxOpts.forEach(this::AddSoxOpt);
    }

    public void AddBulkInputOpts(Map<String, String> preInputOpts, Map<String, String> postInputOpts) {
        preInputOpts.forEach(this::AddPreInputOpt);
        postInputOpts.forEach(this::AddPostInputOpt);
    }

    public void AddBulkOutputOpts(Map<String, String> preOutputOpts, Map<String, String> postOutputOpts) {
        preOutputOpts.forEach(this::AddPreOutputOpt);
        postOutputOpts.forEach(this::AddPostOutputOpt);
    }

    /**
     * Fills all five buckets in one call. Each map must be non-null, even when it is empty.
     */
    public void AddBulkOpts(Map<String, String> soxOpts,
                            Map<String, String> preInputOpts, Map<String, String> postInputOpts,
                            Map<String, String> preOutputOpts, Map<String, String> postOutputOpts) {
        soxOpts.forEach(this::AddSoxOpt);
        preInputOpts.forEach(this::AddPreInputOpt);
        postInputOpts.forEach(this::AddPostInputOpt);
        preOutputOpts.forEach(this::AddPreOutputOpt);
        postOutputOpts.forEach(this::AddPostOutputOpt);
    }

    /**
     * Example: the third constructor with in.raw, bits "24", rate "48000", one thread, no
     * normalization and FLAC at level 8 yields, spacing aside, sox --type raw --bits 24 --rate
     * 48000 --channels 2 --encoding signed-integer -L in.raw --type flac --compression 8 out.flac.
     */
    public String GetCommand() {
        result += soxOpts + preInputOpts + inFile + postInputOpts
                + preOutputOpts + outFile + postOutputOpts;
        return result;
    }
}
