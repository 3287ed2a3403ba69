package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.ABatchCompiler;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for batch compilers that instrument class files read from streams,
 * each one through a DGStreamSingleCompiler.
 *
 */
public abstract class DGStreamBatchCompiler extends ABatchCompiler {

    protected DGStreamBatchCompiler(DGCompilerSettings settings,
                                    DGFileSettings fileSettings,
                                    ICompilerUI ui,
                                    ICompilerLog log) {
        super(settings, fileSettings, ui, log);
    }

    /**
     * Compiles one class file from the input stream into the output stream.
     * @param classIn The input stream containing the class file
     * @param classOut The output stream receiving the new, compiled class file
     * @param classFileName The name of the class file used for status bar reporting
     */
    protected void compileClassFile(InputStream classIn,
                                    OutputStream classOut,
                                    String classFileName) throws DGCompilationFailedException {
        // Show the class file name in the UI
        updateStatusBar(classFileName);

        // Compile the file and report problems
        try {
            // The caller's streams are not closed here. Closing them, and thus flushing the
            // output, is left to the caller.
            DGStreamSingleCompiler compiler = new DGStreamSingleCompiler(fSettings, fLog, new BufferedInputStream(classIn, 16384), classOut);
            compiler.compileOneClass();
        } catch (DGClassException dgce) {
            logException(classFileName, dgce);
            // The UI is optional. When present, it is notified before the failure is raised.
            if (fProgressUI != null) {
                fProgressUI.ICompilerUI_handleExceptionProcessingFile(classFileName, dgce);
            }
            throw new DGCompilationFailedException(10);
        } catch (IOException ioe) {
            logException(classFileName, ioe);
            if (fProgressUI != null) {
                fProgressUI.ICompilerUI_handleExceptionProcessingFile(classFileName, ioe);
            }
            throw new DGCompilationFailedException(12);
        }
    }
}
