package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.List;

/**
 *
 * This is a log-file interface which is used by the various compiler
 * classes and their friends to Log the processing stages.
 * <p>
 */
public interface ICompilerLog {
/**
 * Returns the log information file path
 */
	public abstract String ICompilerLog_getPath();

/**
 * Logs the header content.
 * <p>
 */
	public abstract void ICompilerLog_logHeader(
		String copyrightString,
		String releaseAndBuilderVersion,
		String dgVersion);
/**
 * Logs when user requests to skip instrumentation of all the classes in
 * bootstrap archive.
 * <p>
 */
	public abstract void ICompilerLog_logSkippedBootstrapClass(String archive);
/**
 * Logs when user specifies(via Settings file) class names that should not 
 * be mutated.
 * <p>
 */
	public abstract void ICompilerLog_logSkippedClass(String className);
/**
 * Logs when class is not processed because of its name (class or package).
 * <p>
 */
	public abstract void ICompilerLog_logSkippedClassForFlag(String rule);
/**
 * Logs when user specifies(via Settings file) that instrumentation needs to 
 * be skiped for a given method and method belongs to a class that was not 
 * loaded yet.
 * <p>
 */
	public abstract void ICompilerLog_logSkippedMethod(IClassName cls, IMethodName mtd);
/**
 * Logs when class is being mutated.
 * <p>
 */
	public abstract void ICompilerLog_setCurrentClass(IClassName className);
/**
 * Logs when method is being processed.
 * <p>
 */
	public abstract void ICompilerLog_setCurrentMethod(
		IClassName className,
		IMethodName methodName);

/**
 * Logs when class is skipped because other log methods do no not apply.
 * <p>
 */
	public abstract void ICompilerLog_setSkippedClass(IClassName className);
/**
 * Logs when files needed to be just copied over.
 * <p>
 */
	public abstract void ICompilerLog_setCopiedFile(String entryName);
/**
 * Logs when file need not be processed.
 * <p>
 */
	public abstract void ICompilerLog_setSkippedFile(String entryName);
/**
 * Log start processing .zip archive.
 * <p>
 */
	public abstract void ICompilerLog_startArchive(String archive);

/**
 * Logs end of archive.
 * <p>
 */
	public abstract void ICompilerLog_finishArchive(String archive);
/**
 * Log start processing directory.
 * <p>
 */
	public abstract void ICompilerLog_startDirectory(String directory);

/**
 * Log finished processing directory.
 * <p>
 */
	public abstract void ICompilerLog_finishDirectory(String directory);
/**
 * Log finished processing of the given element process aborted
 * because of the error and course is corrected and abort is not
 * propagated.
 * <p>
 */
	public abstract void ICompilerLog_finishAborted(String elementName);
/**
 * Log finished processing of the given element. Element name is most likely to be
 * a file name. Exception is an error that terminates processing of the element, but not of 
 * the whole batch. Whole batch termination is logged as exception at in caller context. 
 * <p>
 */
	public abstract void ICompilerLog_finishException(String elementName);
/**
 * Logs the change of inheritance of the current class needed to establish 
 * the manipulated extension class. Second parameter can be null if it is not
 * available.
 * <p> 
 */
	public abstract void ICompilerLog_logInheritanceChange(
		IClassName inspectedParent, IClassName substitutedParent);
/**
 * Log of the member variable reference changed to establish access to 
 * the manipulated extension class.
 * <p>
 */
	public abstract void ICompilerLog_logMemberReferenceChange(
		String referenceDescription, String newReferenceDescription);
/**
 * Log of a field added to the given class.
 * <p>
 */
	public abstract void ICompilerLog_logFieldInjection(
		IModeledClass targetClass, String fieldName, String fieldDesc);
/**
 * Log of the calls to the startup method inserted into the given brank 
 * of the method code. Third passed parameter provides name of the class that
 * was instrumented whcih caused startup method call insertion (ar null). 
 * <p>
 */
	public abstract void ICompilerLog_logStartupCallInsertion(
		IModeledMethod method, int branchAddress, IClassName traceCls);
/**
 * Logs replacement of one of the type related operations in the referencing
 * class with similar operation in the manipulated extension class.
 * <p>
 */
	public abstract void ICompilerLog_logClassSubstitution(
		IModeledMethod method,
		int pc,
		String newOpcodeName,
		String originalRef);
/**
 * Logs instrumenatttion detail -- what was inserted. 
 * <p>
 */
	public abstract void ICompilerLog_logInstrumentation(
		IModeledMethod method, int pc, String instDetails);
/**
 * Logs specific details about tracer use. 
 * <p>
 */
	public abstract void ICompilerLog_logMethodTracer(
		IModeledMethod method, int pc, MethodTracer tracer);
/**
 * Log the result of substitution.
 * <p>
 */
	public abstract void ICompilerLog_logSubstituteResult(
		IModeledMethod method, String details);
/**
 * Log of the notification applied to the constructor method when it is ready
 * to be instrumented.
 * <p>
 */
	public abstract void ICompilerLog_logNoticeConstructorCompletion(
		IModeledMethod method, String instDetails);
/**
 * Log of the notification applied to the method where the object is created and 
 * initialized in single statement.
 * <p>
 */
	public abstract void ICompilerLog_logNoticeObjectCreation(
		IModeledMethod method, String instDetails, IClassName cls);
/**
 * Log of the notification applied to the method where the return value is assigned to
 * the field of the object.
 * <p>
 */
	public abstract void ICompilerLog_logNoticeFieldAssignment(
		IModeledMethod method,
		String instDetails,
		String referenceDescription,
		IClassName cls);
/**
 * Log that class is already instrumented
 * <p>
 */
	public abstract void ICompilerLog_logClassAlreadyInstrumented();
/**
 * Logs detail of internal error occured during the mutation. 
 * <p>
 */
	public abstract void ICompilerLog_logInternalError(IModeledMethod method, int pc, String details);
/**
 * Logs details of the file settings. 
 * <p>
 */
	public abstract void ICompilerLog_logFileSettings(DGFileSettings settings);
/**
 * Logs content of the file. 
 * <p>
 */
	public abstract void ICompilerLog_dumpFile(String context, String fileName, List content);
/**
 * Logs invalid settings in the settings file. 
 * <p>
 */
	public abstract void ICompilerLog_logInvalidSettings(String invSpecifics);

/**
 * Logs message 
 * <p>
 */
	public abstract void ICompilerLog_logTitleMessage(String message);
/**
 * Logs error message 
 * <p>
 */
	public abstract void ICompilerLog_logErrorMessage(String message);
/**
 * Logs common message 
 * <p>
 */
	public abstract void ICompilerLog_logMessage(String message);
/**
 * Logs exception 
 * <p>
 */
	public abstract void ICompilerLog_logException(Throwable thr);
/**
 * Logs exception 
 * <p>
 */
	public abstract void ICompilerLog_logException(
		String description,
		Throwable thr);

/**
 * Marks the end of the main part of the log. 
 * <p>
 */
	public abstract void ICompilerLog_close();
/**
 * Returns summary info.
 * <p>
 */
	public abstract ISummaryInfo ICompilerLog_getSummaryInfo();
//
//!!!!!!!!!!!! specialized methods which may seem to be not so needed
//
	public abstract boolean ICompilerLog_isLogDynamicInstrEnabled();
/**
 * Log of the calls to the startup method inserted into the given merhod
 * This method gets called right after logging of the first call inside
 * method instrumentation activity
 * <p>
 */
	public abstract void ICompilerLog_logMethodCalls(
		IModeledMethod method, List content);

/**
 * Log that method has been just traced
 * <p>
 */
	public abstract void ICompilerLog_logMethodTraced(IModeledMethod method);
/**
 * Log that class has been just traced
 * <p>
 */
	public abstract void ICompilerLog_logClassTraced(String className);


//
//  technical methods which provide interface for advanced features.
//

	/**
	 * Technical method which suggests ICompilesLog to flush buffers to 
	 * output file or device.
	 * <p>
	 */
	public abstract void ICompilerLog_suggestFlush();
/**
 * Technical method which allows to log details associated with 
 * Compiler start events
 * <p>
 */
public abstract void ICompilerLog_logDetails(CompilerLogDetails details);

	/**
	 * Ttechnical method which makes compilerLog to save the reference to the
	 * last class which was modified.
	 * <br>Will wrsite this class later into logfile. 
	 */
	public abstract void ICompilerLog_saveLastMutatedClass(IModeledClass lastClass);

	/**
	 * Technical mehtod which allows to log changes done to the class which 
	 * was modified last.
	 */
public abstract void ICompilerLog_logLastMutatedClass();
}
