/*
 * Instruments the one class file given at construction. compileClassFiles logs a start title and
 * honors a pause or stop request. It then streams the source through compileClassFile into the
 * destination, or skips a source that is not a class file. handleClassFile opens buffered streams
 * over both files, closes them even on failure, and maps a failure's option: 10 copies the source
 * unchanged, 11 skips it, and any other propagates. An I/O error or a propagated failure is logged
 * under an error title before the failure is rethrown to the caller.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.io.LazyFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DGClassCompiler instruments a single class file.
 * Its constructor accepts the input and output class file.
 *
 */
public class DGClassCompiler extends DGStreamBatchCompiler {

    /**
     * Title prefixes that bracket the work on the source file; each is followed by the file's
     * canonical path.
     */
    private static final String kStartingFile   = "Starting class file ";
    private static final String kFinishedFile   = "Finished class file ";

    /**
     * Error prefixes: the first is used when a stop request cancels the run before the file is
     * read, the second when a compilation failure escapes compileClassFiles.
     */
    private static final String kAbortedMessage     = "Processing aborted for ";
    private static final String kErrorMessage       = "Processing stopped because of error for ";

    private File fSourceFile;
    private File fDestFile;

    public DGClassCompiler(DGCompilerSettings settings,
                           DGFileSettings fileSettings,
                           ICompilerUI ui,
                           ICompilerLog log,
                           File sourceFile,
                           File destFile) {
        super(settings, fileSettings, ui, log);
        initialize(sourceFile, destFile);
    }

    private void initialize(File sourceFile, File destFile) {
        fSourceFile = sourceFile;
        fDestFile = destFile;

        // Prepares the batch with the source file name and a count of one, matching the single
        // file that compileClassFiles handles.
        prepare(sourceFile.getName(), 1);
    }

    @Override
    protected void compileClassFiles() throws DGCompilationFailedException {
        logMessage("");
        logTitleMessage(kStartingFile + ExtendedFile.safeGetCanonicalPath(fSourceFile));

        try {
            // Pause and stop are checked once, before any file is opened; a stop at this point
            // logs the abort, cancels and returns normally rather than throwing.
            pauseIfNecessary();

            if (shouldStop()) {
                logErrorMessage(kAbortedMessage + ExtendedFile.safeGetCanonicalPath(fSourceFile));
                cancel();
                return;
            }

            try {
                if (isClassFile(fSourceFile)) {
                    handleClassFile(fSourceFile, fDestFile);
                } else {
                    skipFile(fSourceFile.getPath());
                }
            } catch (IOException ioe) {
                logException(fSourceFile.getPath(), ioe);
                // An I/O error, for example the source being absent when FileInputStream opens it,
                // becomes option 12, so the outer handler logs the error line and rethrows.
                throw new DGCompilationFailedException(12);
            }

            logTitleMessage(kFinishedFile + ExtendedFile.safeGetCanonicalPath(fSourceFile));
            logMessage("");
        } catch(DGCompilationFailedException dgcfe) {
            logErrorMessage(kErrorMessage + ExtendedFile.safeGetCanonicalPath(fSourceFile));
            logMessage("");
            throw dgcfe;
        }
    }

    /**
     * Nested finally blocks close the output, then the input, so the destination is closed even
     * when compileClassFile throws. A DGClassException raised while compiling arrives here as
     * option 10, so the source is copied byte for byte instead; option 11 skips the file.
     */
    private void handleClassFile(File source, File dest) throws DGCompilationFailedException, IOException {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(source), 16384);

            try {
                OutputStream out = new BufferedOutputStream(new LazyFileOutputStream(dest), 16384);

                try {
                    compileClassFile(in, out, source.getName());
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
        } catch (DGCompilationFailedException dgcfe) {
            switch(dgcfe.getOption()) {
                case 10:
                    fileCopy(source, dest);
                    break;

                case 11:
                    skipFile(source.getPath());
                    break;

                default:
                    throw dgcfe;
            }
        }
    }
}
