package com.NORRATIX;

import com.NORRATIX.Support.PipeIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FilenameUtils;

/**
 * One conversion job: runs a prepared shell command for a single input file, then moves its
 * tokened output into place and removes the per-file temp files.
 */
public class ConverterTask implements Callable<Boolean>
{
    private final String pCommand;
    private final String pOutputPath;
    private final Path pInputFilePath;
    private final Converter.OutputDirOpt pOutDirOpt;
    private final String pToken;
    private final String pTempYML;
    private final String pDSDFirFilePath;
    private final Main pMain;
    private final int pTotalInputFiles;

    public ConverterTask(final String parCommand,
                         final String parOutputPath,
                         final Path parInputFilePath,
                         final Converter.OutputDirOpt parOutDirOpt,
                         final String parToken,
                         final String parTempYML,
                         final String parDSDFirFilePath,
                         final Main parMain,
                         final int parTotalInputFiles)
    {
        pCommand = parCommand;
        pOutputPath = parOutputPath;
        pInputFilePath = parInputFilePath;
        pOutDirOpt = parOutDirOpt;
        pToken = parToken;
        pTempYML = parTempYML;
        pDSDFirFilePath = parDSDFirFilePath;
        pMain = parMain;
        pTotalInputFiles = parTotalInputFiles;
    }

    @Override
    public Boolean call() {

        Future<Boolean> tRedirectInput = null;

        try
        {
            //run the command through the system shell
            final ProcessBuilder tProcessBuilder;

            final String[] tCmd;
            if(OSChecker.isWindows()) {
                // The parentheses make cmd.exe run the whole string as one grouped command.
                tCmd = new String[] {"cmd.exe", "/c", "(" + pCommand + ")"};

            }
            else {
                tCmd = new String[] {"/bin/sh", "-c", pCommand};
            }

            //create process
            tProcessBuilder = new ProcessBuilder(tCmd);

            //inherit this process stdout
            if(Main.IsOutputToPipe) {
                // In pipe mode the child writes audio straight to this process's stdout instead of
                // through a Java stream.
                tProcessBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            }
            final Process tProcess = tProcessBuilder.start();

            //read the error stream in a separated thread
            final Thread tErrorReader = new Thread(() -> {

                //read error stream
                final BufferedReader tInputStreamReader = new BufferedReader(new InputStreamReader(tProcess.getErrorStream()));
                String tTmpLine;
                try
                {
                    // Drains stderr until the child closes it so the child cannot stall on a full
                    // error pipe; lines are kept only when debug is on.
                    while ((tTmpLine = tInputStreamReader.readLine()) != null) {
                        if (pMain.debug()) {
                            Debug.Add(pMain.getDebugFile(), tTmpLine);
                        }
                    }
                    tInputStreamReader.close();
                } catch (Exception e) { Error.Add(e.toString()); }
            });
            tErrorReader.start();

            //redirect standard input with a thread separated
            if (Main.IsInputFromPipe) {

                // Copies the stdin audio held by Main into the child's stdin on its own thread.
                tRedirectInput = Executors.newSingleThreadExecutor().submit(
                new PipeIO(
                    pMain.getInputStream(),
                    tProcess.getOutputStream())
                );
            }

            // get() blocks until the whole input has been copied; a false result ends the program
            // through Error.Add.
            if (tRedirectInput != null && !tRedirectInput.get()) {
                throw new Exception(Language.ErrRedirectingInputPipe);
            }

            //let the reader finish before the process is destroyed
            tErrorReader.join();
            // A non-zero exit code goes to Error.Add, which terminates the whole program.
            if (tProcess.waitFor() == 0) {
                //if needed write to debug file
                if (pMain.debug()) {
                    Debug.Add(pMain.getDebugFile(), Language.OK);
                }
            } else {
                Error.Add(Language.ERROR);
            }

            tProcess.destroy();

            if(!Main.IsOutputToPipe) {

                /******rename tmp file with token --> remove token *****/
                //To avoid a file is only partially written
                //we write first the file with a token appended to its name
                //then we rename it, removing the token
                //this assures that if a file exists, is for sure complete
                try {

                    File tWithToken;
                    File tOriginal;
                    // Renaming happens only for the SAME output option.
                    if (pOutDirOpt == Converter.OutputDirOpt.SAME) {

                        //if the file format has not been changed, it means the same file should be overwritten at the end
                        //--> delete the old one and rename the temporary file
                        //
                        //else, if the file format has been changed, it means the original file will stay
                        // as it is and the new one should get the new extension
                        //--> just rename the temporary

                        if (pMain.getInputFileFormat() == pMain.getOutputFileFormat()) {

                            //e.g /home/filename.ext + token
                            tWithToken = new File(Converter.separatorsToSystem(pOutputPath + "/" + FilenameUtils.removeExtension(String.valueOf(pInputFilePath.getFileName())) + "." + pMain.getOutputFileFormat().name().toLowerCase() + pToken));
                            //e.g /home/filename.ext
                            tOriginal = new File(pInputFilePath.toString());

                            // The original is deleted first because renameTo may fail onto an
                            // existing file; between these two steps no file exists at the
                            // original path.
                            if (!tOriginal.delete()) {
                                throw new Exception(Language.ErrDeletingFile + tOriginal.toString());
                            }

                            if (!tWithToken.renameTo(tOriginal)) {
                                throw new Exception(Language.ErrRenamingFile + tWithToken.toString() + " to " + tOriginal.toString());
                            }
                        }
                        else {

                            // The new extension is the lower-case output format name, e.g. a.wav
                            // gives a.flac plus the token, renamed to a.flac; the original a.wav
                            // stays.
                            tWithToken = new File(Converter.separatorsToSystem(pOutputPath + "/" + FilenameUtils.removeExtension(String.valueOf(pInputFilePath.getFileName())) + "." + pMain.getOutputFileFormat().name().toLowerCase() + pToken));
                            tOriginal = new File(Converter.separatorsToSystem(pOutputPath + "/" + FilenameUtils.removeExtension(String.valueOf(pInputFilePath.getFileName())) + "." + pMain.getOutputFileFormat().name().toLowerCase()));

                            if (!tWithToken.renameTo(tOriginal)) {
                                throw new Exception(Language.ErrRenamingFile + tWithToken.toString() + " to " + tOriginal.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any delete or rename failure ends the program here, since Error.Add exits.
                    Error.Add(e.toString());
                }
            }

            //delete the temp yml
            File tTemporaryYML =  new File(pTempYML);
            if(tTemporaryYML.exists()) {
                if (!tTemporaryYML.delete()) {
                    Error.Add(Language.ErrDeletingFile);
                }
            }

            // Conversions without a FIR file pass null, which is skipped.
            if(pDSDFirFilePath != null) {
                File tTemporaryDSDFir = new File(pDSDFirFilePath);
                if (tTemporaryDSDFir.exists()) {
                    if (!tTemporaryDSDFir.delete()) {
                        Error.Add(Language.ErrDeletingFile);
                    }
                }
            }

            tTemporaryYML = null;
            // Static count shared by all tasks; the queue figure is total minus this, e.g. 10
            // files with 3 processed shows 7.
            Converter.Processed++;
            final int tFileLeft = pTotalInputFiles - Converter.Processed;
            Output.Write("Converted " + Converter.Processed + " files! Queue: " + tFileLeft + " files.");
        } catch (Exception e) {
            Error.Add(e.toString());
            return false;
        }
        return true;
    }
}
