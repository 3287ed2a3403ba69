/*
 * Base for batch compilers that holds the settings, an optional progress UI, a required log and an
 * optional interrupt source. It gives subclasses file copying, logging, UI updates and file-type
 * checks by name. compileAll drives a run: it sets up the UI, calls the subclass's
 * compileClassFiles, then close, and closes the UI in every case. prepare must run first to set
 * the package name and item count that the UI and status bar use.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import org.quadevex.jxutil.io.StreamCopier;
import com.dorratra.util.task.IInterruptSource;
import com.dorratra.wilyassert.Assertion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ABatchCompiler implements IBatchCompiler {
	private static final String kFailureOccurredDuringCopyMessage = "Copy requested but unable to comply since original problem occurred during an attempted copy";
    
    protected static final int NEW_STATE = 0;
    protected static final int RUNNING_STATE = 1;
    protected static final int PAUSED_STATE = 2;
    protected static final int CANCELLED_STATE = 3;
	
    /**
     * Buffer size in bytes used when fileCopy wraps the input file.
     */
    protected static final int kDefaultBufferSize = 16384;

    private IInterruptSource fInterruptSource;
    /**
     * Advanced by each updateStatusBar call and never reset here.
     */
    private int fEntryIndex;
	protected DGCompilerSettings fSettings;
    protected DGFileSettings fFileSettings;
    protected ICompilerUI fProgressUI;
    protected ICompilerLog fLog;
    protected String fPackageName;
    protected int fItemCount;

	protected ABatchCompiler( DGCompilerSettings settings, DGFileSettings fileSettings, ICompilerUI progressUI, ICompilerLog log ) {
        // The log is required; the UI and the interrupt source may be null, and every use of them
        // checks for null first.
        Assertion.wilyAssert( log != null );
        
        fSettings = settings;
        fFileSettings = fileSettings;
        fProgressUI = progressUI;
        fLog = log;
        fInterruptSource = null;
	}
	
	public ICompilerLog getLog() {
		return fLog;
	}

    public void setInterruptSource( IInterruptSource interruptSource ) {
        fInterruptSource = interruptSource;
    }

    public IInterruptSource getInterruptSource() {
        return fInterruptSource;
    }

    /**
     * Must run before setupUI and updateStatusBar. updateStatusBar takes the index modulo
     * fItemCount, so an item count of 0 makes it throw ArithmeticException when a UI is present.
     */
    protected void prepare( String packageName, int itemCount ) {
        fPackageName = packageName;
        fItemCount = itemCount;
    }

    protected void skipFile( String fileName ) {
        fLog.ICompilerLog_setSkippedFile( fileName );
    }

    /**
     * The input is closed in finally whatever happens, and a close error is swallowed so it cannot
     * hide an exception from the copy.
     */
    protected void fileCopy( File inputFile, File outputFile ) throws DGCompilationFailedException, IOException {
        InputStream input = new BufferedInputStream( new FileInputStream( inputFile ), kDefaultBufferSize );
        try {
            copyToFile( inputFile.getPath(), input, outputFile );
        } finally {
        	try {
        		input.close();
        	} catch( IOException e ) {
        		;
        	}
        }
    }

    protected void copyToFile( String inputFileName, InputStream input, File outFile ) throws DGCompilationFailedException, IOException {
        OutputStream output = null;
        try {
        	// Missing parent directories are created first so the output file can be opened; the
        	// result of mkdirs is ignored, so a failure surfaces as the open's IOException.
        	File parent = outFile.getParentFile();
        	if( parent != null ) {
        		parent.mkdirs();
        	}
            output = new FileOutputStream( outFile );
            copyFile( input, output, inputFileName );
        } finally {
            try {
            	if( output != null ) {
            		output.close();
            	}
            } catch( IOException e ) {
                ;
            }
        }
    }

    /**
     * An IOException is logged, reported to the UI and rethrown as STOP. The outer switch maps a
     * failure's option: COPY only logs a message because the failure came from a copy, SKIP
     * records the file as skipped and returns normally, STOP propagates, and any other option
     * becomes STOP.
     */
    protected void copyFile( InputStream input, OutputStream output, String inputFileName ) throws DGCompilationFailedException {
		try {
            try {
        	    // The file is recorded as copied before the copy runs, so the log lists it even if
        	    // the copy then fails.
        	    fLog.ICompilerLog_setCopiedFile( inputFileName );
                StreamCopier.copy( input, output );
    	    } catch( IOException ioe ) {
    	    	logException( inputFileName, ioe );
                if( fProgressUI != null ) {
        		    fProgressUI.ICompilerUI_handleExceptionCopyingFile( inputFileName, ioe );
                }                
                throw new DGCompilationFailedException( DGCompilationFailedException.STOP );
    	    }
        } catch( DGCompilationFailedException dgcfe ) {
            switch( dgcfe.getOption() ) {
            case DGCompilationFailedException.COPY :
        	    logMessage( kFailureOccurredDuringCopyMessage );
                break;
            case DGCompilationFailedException.SKIP :
                skipFile( inputFileName );
                break;
            case DGCompilationFailedException.STOP :
                throw dgcfe;
            default :
                throw new DGCompilationFailedException( DGCompilationFailedException.STOP );
            }
        }
    }

	protected void logMessage( String message ) {
		fLog.ICompilerLog_logMessage( message );
	}

	protected void logTitleMessage( String message ) {
		fLog.ICompilerLog_logTitleMessage( message );
	}
	
	protected void logErrorMessage( String message ) {
		fLog.ICompilerLog_logErrorMessage( message );
	}
	
	protected void logException( Exception exception ) {
		fLog.ICompilerLog_logException( exception );
	}
	
	protected void logException( String message, Exception exception ) {
		fLog.ICompilerLog_logException( message,  exception );
	}
	
	protected void updateStatusBar( String fileName ) {
        if( fProgressUI != null ) {
            // The index wraps at the item count: with 3 items, successive calls report 0, 1, 2, 0,
            // 1.
            fProgressUI.ICompilerUI_updateStatusBar( fileName, fEntryIndex++ % fItemCount );
        }
    }
	
	protected void setupUI() {
        if( fProgressUI != null ) {
            fProgressUI.ICompilerUI_setup( fPackageName, fItemCount );
        }
	}
    
	protected void finishUI() {
       if( fProgressUI != null ) {
            fProgressUI.ICompilerUI_close();
        }
	}

    /**
     * compileClassFiles declares no IOException, so the catch handles failures from close, logged
     * under the package name. finishUI runs in finally, after success and after either kind of
     * failure.
     */
    public void compileAll() throws DGCompilationFailedException {
        try {
            setupUI();
    		compileClassFiles();
            close();
    	} catch( IOException ioe ) {
    	    logException( fPackageName, ioe );
            if( fProgressUI != null ) {
                fProgressUI.ICompilerUI_handleExceptionCopyingFile( fPackageName, ioe );
            }                
            throw new DGCompilationFailedException( DGCompilationFailedException.STOP );
        } finally {
        	finishUI();
        }
    }
    
    protected boolean isClassFile( File file ) {
    	return isClassFile( file.getName() );
    }
    
    /**
     * The name is lowercased first, so Foo.CLASS also counts as a class file.
     */
    protected boolean isClassFile( String fileName ) {
        return fileName.toLowerCase().endsWith( ".class" );
    }

    protected boolean isArchiveFile( File file ) {
    	return isArchiveFile( file.getName() );
    }
    
    protected boolean isArchiveFile( String fileName ) {
    	return isJarFile( fileName ) || isZipFile( fileName );
    }
    
    protected boolean isJarFile( File file ) {
    	return isJarFile( file.getName() );
    }
    
    /**
     * Names ending in .war, .ear and .rar count as jar files too.
     */
    protected boolean isJarFile( String fileName ) {
	    return fileName.toLowerCase().endsWith( ".jar" )
    		|| fileName.toLowerCase().endsWith( ".war" )
    		|| fileName.toLowerCase().endsWith( ".ear" )
    		|| fileName.toLowerCase().endsWith( ".rar" );
    }
    
    protected boolean isZipFile( File file ) {
    	return isZipFile( file.getName() );
    }
    
    protected boolean isZipFile( String fileName ) {
	    return fileName.toLowerCase().endsWith( ".zip" );
    }

    protected abstract void compileClassFiles() throws DGCompilationFailedException;

    /**
     * Does nothing by default; an override runs after compileClassFiles succeeds, and any
     * IOException it throws becomes a STOP failure in compileAll.
     */
    protected void close() throws IOException {
    }
    
    protected void pauseIfNecessary() {
       if( fInterruptSource != null ) {
            fInterruptSource.IInterruptSource_pauseIfNecessary();
        }
    }

    /**
     * Without an interrupt source, the run never stops early.
     */
    protected boolean shouldStop() {
        if( fInterruptSource != null ) {
            return fInterruptSource.IInterruptSource_shouldStop();
        }
        return false;
    }
    
    protected void cancel() {
        if( fInterruptSource != null ) {
            fInterruptSource.IInterruptSource_hasCancelled();
        }
    }
    
    protected void finished() {
        if( fInterruptSource != null ) {
            fInterruptSource.IInterruptSource_hasFinished();
        }
    }
}
