/*
 * Writes a line-oriented text log of a bytecode instrumentation run and keeps counters that are
 * printed as a results summary when the log is closed. The public entry points lead into
 * ICompilerLog_logMessage, logOperation or logBorder, which write to one PrintWriter under a
 * private lock object. When the size-limit system property is positive, writes instead go through
 * the logOperationWithAutoprobeSizeSet variants, which check the file size every hundredth write
 * and close the writer once the limit is reached. ICompilerLog_setCurrentClass should come before
 * the per-class change calls, because it resets the flag that lets each modified class be counted
 * once. INameChangeListener_nameChanged swaps the writer for one on a renamed file, and
 * ICompilerLog_close writes the summary and footer before closing.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.INameChangeListener;
import com.dorratra.introscope.agent.util.LogFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.io.NullOutputStream;
import com.dorratra.util.text.IStringLocalizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class DGCompilerLog implements ICompilerLog, INameChangeListener {
	//    ------------------------------------------------------------------------
	//    private constants
	//    ------------------------------------------------------------------------
	private static final String        kProcessingClassPrefix                    = "Processing class ";	
    private static final String        kSkippingClassPrefix                      = "Skipping class ";
    private static final String        kSkippingBootstrapClassPrefix             = "Skipping bootstrap class ";
    public static final String        kSkippingClassForFlagPrefix               = "Skipping class for Tracer group ";
    private static final String        kProcessingMethodPrefix                   = "Processing method ";
    private static final String        kProcessingMethodClassSeparator           = "::";
    private static final String        kSkippingMethodPrefix                     = "Skipping method ";
    private static final String        kSkippingMethodClassSeparator             = "::";
    private static final String        kCopyingFilePrefix                        = "Copying file ";
    private static final String        kSkippingFilePrefix                       = "Skipping file ";
    private static final String        kStartingDirectory                        = "Starting directory ";
    private static final String        kFinishedDirectory                        = "Finished directory ";
    private static final String        kStartingArchive                          = "Starting archive ";
    private static final String        kFinishedArchive                          = "Finished archive ";
    private static final String        kClassAlreadyInstrumentedMessage          = "The class file has already been instrumented.  No additional changes will be attempted.";
    private static final String        kAbortedMessage                           = "Processing aborted for ";
    private static final String        kErrorMessage                             = "Processing stopped because of error for ";
    private static final String        kFileSettingsHeader                       = "Instrumentation File Settings";
    private static final String        kFileSettingsCopyItemsMessage             = "Copy non-bytecode files and archive entries";
    private static final String        kFileSettingsSkipItemsMessage             = "Skip non-bytecode files and archive entries";
    private static final String        kStartingFileDumpPrefix                   = "Starting file dump for ";
    private static final String        kFileDumpIndent                           = "> ";
    private static final String        kEndingFileDumpPrefix                     = "Finished file dump for ";
    private static final String        kInvalidSettingsPrefix                    = "Unable to instrument.  Invalid settings provided: ";
    private static final String        kExceptionWithoutContextPrefix            = "A problem occurred";
    private static final String        kExceptionWithContextPrefix               = "A problem occurred while processing ";
    private static final String        kMessageSeparator                         = ": ";
    private static final String        kSummaryHeader                            = "Results Summary:";
    private static final String        kSummaryNumClassesPrefix                  = "\tTotal Classes Encountered:     ";
    private static final String        kSummaryNumModifiedClassesPrefix          = "\tTotal Classes Modified:        ";
    private static final String        kSummaryNumSkippedClassesPrefix           = "\tTotal Classes Skipped:         ";
    private static final String        kSummaryNumArchivesPrefix                 = "\tTotal Number Of Archives:      ";
    private static final String        kSummaryNumCopiedFilesPrefix              = "\tTotal Number Of Files Copied:  ";
    private static final String        kSummaryNumSkippedFilesPrefix             = "\tTotal Number Of Files Skipped: ";
    private static final String        kSummaryNumErrorsPrefix                   = "\tTotal Number Of Errors:        ";
    private static final char          kTitleCharacter                           = '=';
    private static final char          kErrorCharacter                           = '*';
    /**
     * A dedicated private type for the monitor means no outside code can obtain this lock object
     * and synchronize on it.
     */
    private final static class Lock    {} 
    private final Lock                 fLoggingLock                            	 = new Lock();
	/**
	 * Charset name for the writer, filled in by initialize from the product property with
	 * file.encoding as the fallback; a null or empty value makes createPrintWriterForEncoding use
	 * the platform default.
	 */
	private String 					   fEncoding								 = null;
	/**
	 * Destination of every write; it is replaced in initialize and in
	 * INameChangeListener_nameChanged, and closed by ICompilerLog_close or when the size limit is
	 * reached.
	 */
	private PrintWriter 			   fLog;
	/**
	 * Absolute path returned by ICompilerLog_getPath; it is set by safeMakeFile, by the
	 * path-taking constructor after initialize, or from file when neither supplied one.
	 */
	private String 					   fPath;
	/**
	 * Size limit in KB; -1, or any value not above zero, turns size checking off, while a positive
	 * value routes all writes through the logOperationWithAutoprobeSizeSet methods.
	 */
	private int 					   fAutoProbeLogLimit							= -1;
	/**
	 * Number of writes between file-size checks, so the file length is read once per hundred
	 * writes rather than on each one.
	 */
	private static final int 		   kLogSizeCheckFrequency							= 100;
	/**
	 * Log file opened by createPrintWriterWithFile and measured by the size checks; it is assigned
	 * before the open is attempted, so it is non-null whenever the limit is positive after
	 * initialize.
	 */
	private File file;
	/**
	 * Static, so this write counter is shared by every instance; it goes back to zero only after a
	 * check finds the file still under the limit.
	 */
	private static int count = 0;
    private IStringLocalizer            fStringLocalizer             = null;
    private IModuleFeedbackChannel      fModuleFeedback              = null;
    private String                      fApplicationName             = null;
    /**
     * fFullName is the current file name and changes on a successful rename; fBaseName is the name
     * that the new agent identifier is appended to.
     */
    private String                      fFullName                    = null;
    private String                      fBaseName                    = null;
    /**
     * Counters reported by logSummary and exposed through ICompilerLog_getSummaryInfo; they are
     * updated without taking the logging lock.
     */
    private DGSummaryInfo               fSummary;
    /**
     * True once the current class has been counted as modified; ICompilerLog_setCurrentClass
     * resets it, so several changes to one class add only one to the modified total.
     */
    private boolean                     fCurrentClassModified;
    /**
     * Directories created by safeMakeFile, innermost first; it stays null when the parent
     * directory already existed.
     */
    private File []        				fCreatedDirs;
    
    /**
     * Column width that padPostfix pads or trims the description to before the message is
     * appended.
     */
    private static final int     kIndentation                         = 35;
    private boolean fUseTabSeparator                = false;
    private IModeledClass fLastMutatedClass = null;
	//      ========================================================================
    //		CONSTRUCTORS
    //      ========================================================================
    public DGCompilerLog(File logFile, String applicationName,
		   IStringLocalizer localizer, IModuleFeedbackChannel feedback)
    throws IOException {
        // safeMakeOutputStream runs before initialize and sets fPath, so initialize does not
        // replace fPath with the path of file.
        initialize(logFile.toString(), logFile.toString(), safeMakeOutputStream(logFile.toString()), applicationName, localizer, feedback);
    }
    public DGCompilerLog(String fullName, String baseName, OutputStream out,
	   String applicationName, IStringLocalizer localizer, IModuleFeedbackChannel feedback)
    throws IOException {
        initialize(fullName, baseName, out, applicationName, localizer, feedback);
    }

	// supports getPath with an explicitly given path
	public DGCompilerLog(String fullName, String baseName, OutputStream out,
			String path, String applicationName, IStringLocalizer localizer,
			IModuleFeedbackChannel feedback) throws IOException {
		initialize(fullName, baseName, out, applicationName, localizer,
				feedback);
		// Assigned after initialize, so the given path overrides any path that initialize derived
		// from file.
		fPath = path;
	}

    public DGCompilerLog (String fullName, OutputStream out,
	   String applicationName, IStringLocalizer localizer, IModuleFeedbackChannel feedback) {
        // Uses the full name as the base name as well; unlike the other constructors, this one
        // does not declare IOException.
        initialize(fullName, fullName, out, applicationName, localizer, feedback);
    }

    private void initialize(String fullName, String baseName, OutputStream out,
	    String applicationName, IStringLocalizer localizer, IModuleFeedbackChannel feedback) {
        fApplicationName = applicationName;
        fStringLocalizer = localizer;
        fModuleFeedback = feedback;
        fLastMutatedClass = null;
        // Use the configured default encoding, falling back to file.encoding
        fEncoding = System.getProperty("com.dorratra.introscope.default.encoding");
        // An unset or empty product property falls back to the JVM's file.encoding.
        if(fEncoding == null || ("").equals(fEncoding)) {
            fEncoding = System.getProperty("file.encoding");
        }
        // Optional log size limit in KB
        String logSize = System.getProperty("com.dorratra.autoprobe.logSizeInKB");
        // A value that does not parse as an int is reported to the feedback channel and leaves
        // size checking off; for example "500" gives a 500 KB limit, while "500k" gives -1.
        if(logSize != null) {
        	try {
        		fAutoProbeLogLimit = Integer.parseInt(logSize);
        	} catch (Exception e) {
        		getModuleFeedback().error("Error occured while getting autoprobe log limit ",e);
        		fAutoProbeLogLimit = -1;
        	}
        }
        // In size-limited mode the writer is opened in append mode on the file named by fullName,
        // so that file can be measured later; the passed stream is used only when that open fails.
        if(fAutoProbeLogLimit > 0) { // size-limited logging writes directly to the file
        	 PrintWriter log;	
        	try {
        		log = createPrintWriterWithFile(fullName, out);
        		if(log == null) {
        			log = createPrintWriterForEncoding(fEncoding, out);
        		}
        	} 
        	catch(FileNotFoundException fnfe) {
        		getModuleFeedback().error("File Not Found",fnfe);
        		log = createPrintWriterForEncoding(fEncoding, out);
        	}
        	// The writer is published under the same lock that every write takes.
        	synchronized (getLoggingLock()) {
        		fLog = log;
             }
		} else {
			// Without a limit, the caller's stream is wrapped using the chosen encoding, with
			// auto-flush on println.
			PrintWriter log = createPrintWriterForEncoding(fEncoding, out);
	        synchronized (getLoggingLock()) {
	            fLog = log;
	        }
		}
        fFullName = fullName;
        fBaseName = baseName;
        fSummary = new DGSummaryInfo();
        fCurrentClassModified = false;
        // Only size-limited mode sets file, so this fills fPath only in that mode and only when
        // neither a constructor nor safeMakeFile supplied a path.
        if (fPath == null && file!= null) {
			fPath = file.getAbsolutePath();
		}
    }
    /**
     * Opens fullName for appending and records it in file for the size checks; this writer uses
     * the platform default encoding and does not auto-flush. A FileNotFoundException is rethrown
     * so the caller can fall back, and any other failure is reported and answered with a writer on
     * out.
     */
    private PrintWriter createPrintWriterWithFile(String fullName, OutputStream out) throws FileNotFoundException {
    	PrintWriter log = null;
    	try {
    		 file = new File(fullName);
        	 if (file != null) {
        		 log = new PrintWriter(new FileOutputStream(file,true));
        	}
    	} catch(FileNotFoundException fnfe) {
    		throw fnfe;
    	} catch(Throwable t) {
    		getModuleFeedback().error("Exception occured",t);
    		log = createPrintWriterForEncoding(fEncoding, out);
    	}
		return log;
	}
	/**
	 * Wraps out with auto-flush on println; the parameter shadows the field of the same name, so
	 * the caller's value decides the encoding. An encoding the JVM does not support prints a stack
	 * trace and falls back to the platform default.
	 */
	private PrintWriter createPrintWriterForEncoding(String fEncoding, OutputStream out) {
		try {
			if(fEncoding == null || ("").equals(fEncoding)) {
	        	return new PrintWriter(out, true);
	        } else {
	        	return new PrintWriter(new OutputStreamWriter(out, fEncoding), true);
	        }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new PrintWriter(out, true);
		}
	}	
	private final Lock getLoggingLock()
    {
        return fLoggingLock;
    }

	/**
	 * Opens the file after safeMakeFile has ensured its parent directories exist; FileOutputStream
	 * without append truncates an existing file, and output is buffered.
	 */
	protected OutputStream safeMakeOutputStream (final String fileName)
	   throws IOException {
	   File filePath = safeMakeFile(fileName);
	   return new BufferedOutputStream (new FileOutputStream(filePath));
	}

	/**
	 * Canonicalizes the name, creates any missing parent directories and records the absolute path
	 * in fPath.
	 */
	protected File safeMakeFile (final String fileName) throws IOException {
		File filePath = ExtendedFile.getCanonicalFile(fileName);

        String pathHead = filePath.getParent();
		if (pathHead != null) {
            ExtendedFile path = new ExtendedFile(pathHead);
			if (!path.exists()) {
                // missingDirs has to run before makeDirectories, because afterwards every
                // directory exists and the list would come back empty.
                fCreatedDirs = missingDirs (path.getFile()) ;
				path.makeDirectories();
			}
		}
		//
		// note fPath is always fully-qualified
		//
        fPath = filePath.getAbsolutePath(); 
        return filePath;
	}

	// collects the directories that do not exist yet, innermost first
	private File [] missingDirs (File path)
	{
		// Walks up from path through its parents until one exists; for /a/b/c where only /a
		// exists, the result is [/a/b/c, /a/b].
		Vector	newDirs = new Vector();
		File	fn = path;
        String parent;
		
		while (fn != null && !fn.exists()) {
			newDirs.addElement(fn);
            parent = fn.getParent();
			fn = new File(parent);
		}

		File [] dirs = new File [newDirs.size()] ;
		newDirs.copyInto(dirs);

		return dirs ;
	}
	
	public File [] getCreatedDirectories()
	{
		return fCreatedDirs;
	}

    //    ========================================================================
    //        ICompilerLog interface
    //    ========================================================================
    public String ICompilerLog_getPath () {
		return fPath;
	}
    
    public ISummaryInfo ICompilerLog_getSummaryInfo() {
        return fSummary;
    }

    /**
     * Writes four header lines followed by a separator line; the open time uses the default
     * Date.toString format.
     */
    public void ICompilerLog_logHeader(String copyrightString, String releaseAndBuildVersion, String dgVersion) {
        ICompilerLog_logMessage(fApplicationName + " Log: " + fFullName);
        ICompilerLog_logMessage(releaseAndBuildVersion + "(" + dgVersion + ")");
        ICompilerLog_logMessage("Log opened at " + new Date());
        ICompilerLog_logMessage(copyrightString);
        ICompilerLog_logMessage("==================================================================");
    }

    /**
     * Counts the class as both encountered and skipped and writes both lines, since no
     * ICompilerLog_setCurrentClass call is made for it.
     */
    public void ICompilerLog_logSkippedBootstrapClass(String className) {
        ICompilerLog_logMessage(kProcessingClassPrefix + className);
        fSummary.ISummaryInfo_addClass();
        ICompilerLog_logMessage(kSkippingBootstrapClassPrefix + className);
        fSummary.ISummaryInfo_addSkippedClass();

    }
    public void ICompilerLog_logSkippedClass(String className) {
        ICompilerLog_logMessage(kProcessingClassPrefix + className);
        fSummary.ISummaryInfo_addClass();
        ICompilerLog_logMessage(kSkippingClassPrefix + className);
        fSummary.ISummaryInfo_addSkippedClass();
    }

    /**
     * Goes through logOperation with the "< n/a >" description, so the line is indented and padded
     * like other operations, and no counter changes.
     */
    public void ICompilerLog_logSkippedClassForFlag(String flagName) {
       logOperation(kSkippingClassForFlagPrefix + flagName);
    }

    public void ICompilerLog_logSkippedMethod(IClassName className, IMethodName methodName) {
        ICompilerLog_logMessage(kSkippingMethodPrefix + className.getContainerAndPackageAndNameString() +
	                kSkippingMethodClassSeparator + methodName.getNameAndSignatureString());
    }

    /**
     * Starts a class: counts it as encountered and clears fCurrentClassModified, so the next
     * change recorded counts it as modified.
     */
    public void ICompilerLog_setCurrentClass(IClassName className) {
        ICompilerLog_logMessage(kProcessingClassPrefix + className.getContainerAndPackageAndNameString());
        fSummary.ISummaryInfo_addClass();
        fCurrentClassModified = false;
    }

    public void ICompilerLog_setCurrentMethod(IClassName className, IMethodName methodName) {
        ICompilerLog_logMessage(kProcessingMethodPrefix + className.getContainerAndPackageAndNameString() +
	                kProcessingMethodClassSeparator + methodName.getNameAndSignatureString());
    }

    /**
     * Increments only the skipped total; unlike ICompilerLog_logSkippedClass, it does not add to
     * the encountered total.
     */
    public void ICompilerLog_setSkippedClass(IClassName className) {
        ICompilerLog_logMessage(kSkippingClassPrefix + className.getContainerAndPackageAndNameString());
        fSummary.ISummaryInfo_addSkippedClass();
    }


    public void ICompilerLog_setCopiedFile(String filename) {
        ICompilerLog_logMessage(kCopyingFilePrefix + filename);
        fSummary.ISummaryInfo_addCopiedFile();
    }

    public void ICompilerLog_setSkippedFile(String filename) {
        ICompilerLog_logMessage(kSkippingFilePrefix + filename);
        fSummary.ISummaryInfo_addSkippedFile();
    }

    /**
     * Writes a blank line, a titled banner and then counts the archive; ICompilerLog_finishArchive
     * mirrors this with the banner before the blank line.
     */
    public void ICompilerLog_startArchive(String archive) {
        ICompilerLog_logMessage("");
        ICompilerLog_logTitleMessage(kStartingArchive + archive);
        fSummary.ISummaryInfo_addArchive();
    }

    public void ICompilerLog_finishArchive(String archive) {
        ICompilerLog_logTitleMessage(kFinishedArchive + archive);
        ICompilerLog_logMessage("");
    }

    public void ICompilerLog_startDirectory(String directory) {
        ICompilerLog_logMessage("");
        ICompilerLog_logTitleMessage(kStartingDirectory + directory);
    }

    public void ICompilerLog_finishDirectory(String directory) {
        ICompilerLog_logTitleMessage(kFinishedDirectory + directory);
        ICompilerLog_logMessage("");
    }

    /**
     * Neither this method nor ICompilerLog_finishException adds to the error count; only
     * ICompilerLog_logInternalError and ICompilerLog_logException do.
     */
    public void ICompilerLog_finishAborted(String element) {
        ICompilerLog_logErrorMessage(kAbortedMessage + element);
    }

    public void ICompilerLog_finishException(String element) {
        ICompilerLog_logErrorMessage(kErrorMessage + element);
        ICompilerLog_logMessage("");
    }

    /**
     * Each change-recording method below follows the same pattern: write the operation line, then
     * count the current class as modified only on its first change. For example, an inheritance
     * change followed by two instrumentation points in one class adds one to the modified total.
     */
    public void ICompilerLog_logInheritanceChange(IClassName originalSuperClass, IClassName newSuperClass) {
       logOperation("Inheritance Change: Superclass changed from " + originalSuperClass.getContainerAndPackageAndNameString()
	                + " to " + newSuperClass.getContainerAndPackageAndNameString());
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }        
    }

    public void ICompilerLog_logMemberReferenceChange(String originalMember, String newMember) {
        logOperation("Member reference change: references changed from " + originalMember
	                + " to " + newMember);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    /**
     * The line number becomes part of the description; a value of zero or less lets logOperation
     * look up the method's own line when the method is a DGMethod.
     */
    public void ICompilerLog_logStartupCallInsertion(IModeledMethod method, int lineNumber, IClassName traceClassName) {
		logOperation(method, lineNumber, "Inserted startup call to "
				+ traceClassName.getContainerAndPackageAndNameString()
				+ ".ProbeBuilderEntryPoint_initializeAgentShim()");
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logClassSubstitution(IModeledMethod method, int lineNumber,
                                                  String originalClassName, String substituteClassName) {
    	logOperation(method, lineNumber, "Substitute Class Allocation: " + originalClassName + " replaced by " + substituteClassName);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logInstrumentation(IModeledMethod  method,
	                                            			int             lineNumber,
	                                            	  String          fullyQualifiedMethodName) {
        logOperation(method, lineNumber, "Instrumentation Point: call to static method " + fullyQualifiedMethodName);
        
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logMethodTracer(IModeledMethod method, int lineNumber, MethodTracer tracer) {
		String tracerName = tracer.getTracerClass().getContainerAndPackageAndNameString();
		logOperation(method, lineNumber, "inserted method tracer object allocation: " + tracerName);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logSubstituteResult(IModeledMethod method, String substituteMethod) {
        logOperation(method, 0, "substituted result with result of: " + substituteMethod);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logNoticeConstructorCompletion(IModeledMethod method,
                                                            String myNotificationMethod) {
        logOperation(method, 0, "noticed constructor completion with: " + myNotificationMethod);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logNoticeObjectCreation(IModeledMethod method,
                                                     String createdType,
                                                     IClassName notificationClass) {
        logOperation(method, 0, "noticed creation of type " + createdType +
			" with class " + notificationClass.getContainerAndPackageAndNameString());
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logNoticeFieldAssignment(IModeledMethod method, 
                                                      String fieldClass, 
                                                      String fieldName,
                                                      IClassName notificationClass) {
        logOperation(method, 0, "noticed assignment of field " + fieldClass + "." + fieldName +
			" with class " + notificationClass.getContainerAndPackageAndNameString());
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logClassAlreadyInstrumented() {
        ICompilerLog_logMessage(kClassAlreadyInstrumentedMessage);
    }

    /**
     * Record an internal error and count it in the summary.
     */
    public void ICompilerLog_logInternalError(IModeledMethod method, int lineNumber, String msg) {
        String message = "Error: " + msg;
        logOperation(method, lineNumber, message);
        fSummary.ISummaryInfo_addError();
    }

    /**
     * Used for operations that have no method context.
     */
    private void logOperation(final String message) {
        logOperation("< n/a >", message);
    }

    /**
     * Uses only the class's name string as the description.
     */
    private void logOperation(final IModeledClass targetClass, final String message) {
		logOperation(targetClass.getClassName().getNameString(), message);
    }

    private void logOperation(final IModeledMethod method, int lineNumber, final String message) {
		String methodName = "<Unknown>";
		if (method != null)
			methodName = method.getModeledClass().getClassName().getNameString() + "." + method.getMethodName().getNameString();

		String line = null;

		if (lineNumber <= 0 && method instanceof DGMethod) {
			lineNumber = ((DGMethod) method).getLineOfCode();
		}

		if (lineNumber > 0)
			line = Integer.toString(lineNumber);

		String desc = (line == null) ? methodName : (methodName + ":" + line);

		logOperation(desc, message);
    }
    
    /**
     * Used by the size-limited path; a null description writes the message alone, which is how
     * ICompilerLog_logMessage lines reach the file in that mode.
     */
    private void doPrint(String desc, String message){
    	synchronized (getLoggingLock()) {
			if (desc != null) {
				fLog.println(buildIndentation()
							+ padPostfix(desc, kIndentation) + message);
			} else {
				fLog.println(message);
			}
		}
    }
    
    /**
     * Writes length copies of borderChar followed by a line break; a length of zero gives an empty
     * line.
     */
    private void doLogBorder(int length, char borderChar){
    	synchronized (getLoggingLock()) {
			for (int i = 0; i < length; ++i) {
				fLog.print(borderChar);
			}
			fLog.println();
		}
    }
    
    /**
     * Border counterpart of the size check below; each border line counts as one write.
     */
    private void logOperationWithAutoprobeSizeSet(int length, char borderChar){
    	count++;
    	if(count >= kLogSizeCheckFrequency) {
    		// Divides by 1000 rather than 1024, so one KB here means a thousand bytes.
    		if((file.length()/1000) >= fAutoProbeLogLimit) {
    			synchronized (getLoggingLock()) {
    				fLog.close();
    			}
    		} else {
    			doLogBorder(length, borderChar);
    			count = 0;
    		}
    	} else {
    		doLogBorder(length, borderChar);
    	}
    }
    /**
     * Each call adds one to count; on the hundredth, the file length in thousands of bytes is
     * compared with the limit. With a 500 KB limit and a 512,345-byte file, 512 >= 500 closes the
     * writer and this message is not written; with 480,000 bytes the message is written and count
     * restarts at zero. After a close, count stays at 100 or more, so every later call repeats the
     * check, and PrintWriter raises no exception on writes after close.
     */
    private void logOperationWithAutoprobeSizeSet(String desc, String message){
    	count++;
    	if(count >= kLogSizeCheckFrequency) {
    		if((file.length()/1000) >= fAutoProbeLogLimit) {
    			synchronized (getLoggingLock()) {
    				fLog.close();
    			}
    		} else {
    			doPrint(desc, message);
    			count = 0;
    		}
    	} else {
    		doPrint(desc, message);
    	}
    }
    	
    /**
     * Routes plain messages through doPrint with no description.
     */
    private void logOperationWithAutoprobeSizeSet(String message){
    	logOperationWithAutoprobeSizeSet(null,  message);
    }
    
    /**
     * Unlike ICompilerLog_logMessage, this always uses the indented layout: eight spaces or a tab,
     * the description padded to 35 columns, then the message.
     */
    private void logOperation(String desc, String message) {
    	if(fAutoProbeLogLimit > 0) {
    		logOperationWithAutoprobeSizeSet(desc, message);
    	} else {
    		synchronized (getLoggingLock()) {
                fLog.println(buildIndentation()
	                         + padPostfix(desc, kIndentation) + message);
            }
    	}
    }

    /**
     * Writes the settings banner followed by whichever of the two copy modes applies.
     */
    public void ICompilerLog_logFileSettings(DGFileSettings fileSettings) {
        ICompilerLog_logTitleMessage(kFileSettingsHeader);
        if (fileSettings.shouldCopyItems()) {
            ICompilerLog_logMessage(kFileSettingsCopyItemsMessage);
        } else {
            ICompilerLog_logMessage(kFileSettingsSkipItemsMessage);
        }
    }

    /**
     * Each entry of contents must be a String because it is cast; a null list writes only the
     * start and end markers.
     */
    public void ICompilerLog_dumpFile(String context, String filename, List contents) {
        ICompilerLog_logMessage("");
        ICompilerLog_logMessage(context);
        ICompilerLog_logMessage(kStartingFileDumpPrefix + filename);
        
        if (contents != null){
	        for (int i = 0; i < contents.size(); i++) {
	            ICompilerLog_logMessage(kFileDumpIndent + (String)contents.get(i));
	        }
        }

        ICompilerLog_logMessage(kEndingFileDumpPrefix + filename);
        ICompilerLog_logMessage("");
    }

    /**
     * Sets the invalid-settings flag in AInstrumentationHelper in addition to writing the boxed
     * error.
     */
    public void ICompilerLog_logInvalidSettings(String specifics) {
		AInstrumentationHelper.setAutoProbeInvalidSettings(true);
        ICompilerLog_logErrorMessage(kInvalidSettingsPrefix + specifics);
    }

    /**
     * Frames the message with '=' lines of the same length; for example, "Starting archive a.jar"
     * (22 characters) gets 22 '=' above and below. In size-limited mode each of the three lines
     * counts as one write.
     */
    public void ICompilerLog_logTitleMessage(String message) {
    	logBorder(message.length(), kTitleCharacter);
    	ICompilerLog_logMessage(message);
    	logBorder(message.length(), kTitleCharacter);
	}

    public void ICompilerLog_logErrorMessage(String error) {
    	logBorder(error.length(), kErrorCharacter);
    	ICompilerLog_logMessage(error);
    	logBorder(error.length(), kErrorCharacter);
	}
    
    /**
     * Without a limit, the border is written directly under the lock; with a limit, it goes
     * through the counted size check.
     */
    private void logBorder(int length, char borderChar){
    	if(fAutoProbeLogLimit <= 0) {
    	synchronized (getLoggingLock()) {
			for (int i = 0; i < length; ++i) {
				fLog.print(borderChar);
			}
			fLog.println();
		}
    	} else {
    		logOperationWithAutoprobeSizeSet(length, borderChar);
    	}   
    }

    /**
     * Central plain writer that most public methods end in; in size-limited mode each call counts
     * as one write.
     */
    public void ICompilerLog_logMessage(String message) {
    	if(fAutoProbeLogLimit > 0) {
    		logOperationWithAutoprobeSizeSet(message);
    	} else {
    		synchronized (getLoggingLock()) {
    			fLog.println(message);
    		}
    	}   
    }

    public void ICompilerLog_logException(Throwable e) {
        ICompilerLog_logException(null, e);
    }

    /**
     * The lock is held across the box and the stack trace so that lines from other writing threads
     * cannot fall between them; Java monitors are reentrant, so the nested acquisitions do not
     * block. The stack trace goes straight to fLog, bypassing the size check, and a null exception
     * message prints as "null".
     */
    public void ICompilerLog_logException(String context, Throwable e) {
        synchronized (getLoggingLock()) {
            if (context == null) {
                ICompilerLog_logErrorMessage(kExceptionWithoutContextPrefix + kMessageSeparator + e.getMessage());
            } else {
                ICompilerLog_logErrorMessage(kExceptionWithContextPrefix + context + kMessageSeparator + e.getMessage());
            }
            e.printStackTrace(fLog);
            fSummary.ISummaryInfo_addError();
        }
    }

    /**
     * The summary and footer are written under the same lock before the close; in size-limited
     * mode these lines are counted, and they are dropped if a size check closes the writer first.
     */
    public void ICompilerLog_close() {
        synchronized (getLoggingLock()) {
            logSummary();
            logFooter();
            fLog.close();
        }
    }
    
    /**
     * Prints the seven counters in a fixed order, with tab-prefixed, aligned labels.
     */
    private void logSummary() {
        ICompilerLog_logMessage("");
        ICompilerLog_logMessage(kSummaryHeader);
        ICompilerLog_logMessage(kSummaryNumClassesPrefix + fSummary.ISummaryInfo_getNumClasses());
        ICompilerLog_logMessage(kSummaryNumModifiedClassesPrefix + fSummary.ISummaryInfo_getNumModifiedClasses());
        ICompilerLog_logMessage(kSummaryNumSkippedClassesPrefix + fSummary.ISummaryInfo_getNumSkippedClasses());
        ICompilerLog_logMessage(kSummaryNumArchivesPrefix + fSummary.ISummaryInfo_getNumArchives());
        ICompilerLog_logMessage(kSummaryNumCopiedFilesPrefix + fSummary.ISummaryInfo_getNumCopiedFiles());
        ICompilerLog_logMessage(kSummaryNumSkippedFilesPrefix + fSummary.ISummaryInfo_getNumSkippedFiles());
        ICompilerLog_logMessage(kSummaryNumErrorsPrefix + fSummary.ISummaryInfo_getNumErrors());
        ICompilerLog_logMessage("");
    }

	private void logFooter() {
        ICompilerLog_logMessage("Log closed at: " + new Date());
    }

	private IStringLocalizer getStringLocalizer() {
		return fStringLocalizer;
	}

	private IModuleFeedbackChannel getModuleFeedback() {
		return fModuleFeedback;
	}

    /**
     * Moves the log to a file whose name is the base name with the new agent name added; it does
     * nothing when that name is already in use or when either stored name is null.
     */
    public void INameChangeListener_nameChanged(String newAgentName) {
        synchronized (getLoggingLock()) {
            if (fBaseName != null && fFullName != null) {
                String newFilename = LogFileUtilities.appendIdentifierToLogFileName(fBaseName, newAgentName);
                if (fFullName.equals(newFilename)) {
                     return;        // already using the requested name
                }
                // The writer is closed before LogFileUtilities renames the file, so this log does
                // not hold the file open during the rename.
                fLog.close();
                boolean success = LogFileUtilities.renameLogFile(fFullName, newFilename,false,  256*1024 );
                FileOutputStream output = null ;
                // The new file is opened in append mode, so the renamed content is kept; if that
                // open fails, success becomes false and the failure branch runs.
                if (success) {
                    try {
                        output = new FileOutputStream(newFilename, true);
                    } catch (FileNotFoundException e) {
                        success = false;
                        getModuleFeedback().verbose(e);
                    }
                }
                if(success) {
                	// Without a limit, the opened stream is wrapped directly; with a limit,
                	// createPrintWriterWithFile opens the new name itself and repoints file, so
                	// later size checks measure the renamed file.
                	if(fAutoProbeLogLimit  <= 0) {
                		getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Diagnos_Log_File_Renamed", fApplicationName, fFullName, newFilename));
                    	fFullName = newFilename;
                    	fLog = createPrintWriterForEncoding(fEncoding, output);
                	} else {
            			getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Diagnos_Log_File_Renamed", fApplicationName, fFullName, newFilename));
                    	fFullName = newFilename;
                    	try {
                    		fLog = createPrintWriterWithFile(fFullName, output);
                    	}catch(FileNotFoundException fnfe) {
                    		getModuleFeedback().error("File Not Found",fnfe);
                    		fLog = createPrintWriterForEncoding(fEncoding, output);
                    	}                		
                	}
                } else {
                    // On failure, the log continues under the old name in append mode; if even
                    // that cannot be opened, writes go to a NullOutputStream and are discarded.
                    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Diagnos_Log_File_Renaming_Failed", fApplicationName, fFullName, newFilename));
                    try {
                    	if(fAutoProbeLogLimit  <= 0) {	
                    		output = new FileOutputStream(fFullName, true);
                    		fLog = createPrintWriterForEncoding(fEncoding, output);
                    	}else {
                    		fLog = createPrintWriterWithFile(fFullName, output);
                    	}
                    } catch (FileNotFoundException fnfe) {
						getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Diagnos_Log_File_Unable_To_Open_Log_File", fApplicationName, fFullName, fnfe.getLocalizedMessage()));
                        getModuleFeedback().verbose(fnfe);
						fLog = new PrintWriter(new NullOutputStream());
                    } 
                }
            }
        }
    }
    
	private String buildIndentation()
	{
		// Eight spaces by default, or a tab when fUseTabSeparator is set.
		String indentation = "        ";
		if ( fUseTabSeparator )  {
		  indentation = "\t";
		}
		return indentation;
	}
	
	private String padPostfix( final String string, int desired_length )
	{
		// Tab mode leaves the description unpadded and separates it from the message with a tab.
		if ( fUseTabSeparator ) {
		  return string + "\t";
		}
		return staticPadPostfix(string, desired_length);
	}
	
	/**
	 * Returns exactly desired_length characters. Shorter strings are padded with spaces, so
	 * "Foo.run:42" (10 characters) gets 25 spaces at width 35. Strings at or above the width keep
	 * their last desired_length - 3 characters between ".." and a trailing space, so a
	 * 40-character string keeps its last 32. The trimming branch needs desired_length of at least
	 * 3.
	 */
	public static String staticPadPostfix( final String string, int desired_length )
	{
		if ( string.length() >= desired_length ) {
		  return ".." + string.substring(string.length() - desired_length + 3) + " ";
		} else {
		  char [] temp = new char[ desired_length - string.length()];
		  for ( int i=0; i< temp.length; i++ ) { temp[i] = ' '; }
		  return string + new String(temp);
		}
	}

	/**
	 * Class tracing is not recorded; this call has no effect.
	 */
	public void ICompilerLog_logClassTraced(String className) {
	}

	public void ICompilerLog_suggestFlush() {
		// this method is deliberately empty.
	}
	public void ICompilerLog_logMethodCalls (final IModeledMethod    method, final List   methodCalls)
	{
		// Writes only the method with a fixed text; the methodCalls list is not written and no
		// counter changes.
		logOperation(method, 0, "not modified: ");
	}
	public void ICompilerLog_logMethodTraced (final IModeledMethod    method)
	{
		// Marks the method as modified and counts the current class as modified on its first
		// change.
		logOperation(method, 0, "modified");
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
	}
	
	public void ICompilerLog_logDetails(CompilerLogDetails details){
		//not supported yet
	}
	
	public boolean ICompilerLog_isLogDynamicInstrEnabled() {
		// Reports dynamic-instrumentation logging as off for this log.
		return false;
	}
     public void ICompilerLog_saveLastMutatedClass(IModeledClass mutatedClass) {
		// Only stores the reference; ICompilerLog_logLastMutatedClass dumps it later.
		fLastMutatedClass = mutatedClass;
	}

	public void ICompilerLog_logLastMutatedClass() {
		// debugDump writes straight to fLog without taking the lock or counting toward the size
		// check; nothing is written until a class has been saved.
		if (fLastMutatedClass != null) {
				fLastMutatedClass.debugDump(fLog);
		} 
	}
	public void ICompilerLog_logFieldInjection(IModeledClass targetClass, String fieldName, String fieldDesc) {
		// The description is the target class's name string, with no method or line.
		logOperation(targetClass, "New Field is added " + " fieldName = " + fieldName + " fieldDesc = " + fieldDesc);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
	}
}
