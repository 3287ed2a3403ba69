/*
 * Counts processing events in a DGSummaryInfo instead of writing text, and returns that object
 * from ICompilerLog_getSummaryInfo. The class total grows with setCurrentClass and the skip
 * callbacks, archive and file totals grow with the start, copy and skip calls, and errors grow
 * with the internal-error and exception callbacks. Every callback that reports a change to a class
 * goes through logModified, which uses fCurrentClassModified to count each class as modified at
 * most once. setCurrentClass resets that flag, so it must come before a class's change callbacks.
 * Messages, directory events and finish events are ignored.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.List;

/**
 * This is a  Summary logger which collects statistical information for
 * various aspects of processing (archives, files, classes, errors...).
 * <p>
 */


public class SummaryLog implements ICompilerLog {
	/**
	 * Created once and never replaced, so getSummaryInfo always returns this same object, and its
	 * counts keep growing after it has been handed out.
	 */
	private DGSummaryInfo fSummary = new DGSummaryInfo();
	
	/**
	 * True once the current class has been counted as modified; cleared only by setCurrentClass.
	 */
	private boolean fCurrentClassModified = false;
	
	
	
	/**
	 * This log writes no file, so there is no path to report.
	 */
	public String ICompilerLog_getPath() {
		return null;
	}
	public void ICompilerLog_logHeader(
		String copyrightString,
		String releaseAndBuildVersion,
		String dgVersion) {
	}
	
/**
 * Returns summary info.
 * <p>
 */
	public ISummaryInfo ICompilerLog_getSummaryInfo() {
		return fSummary;
	}

/**
 * Logs when user requests to skip instrumentation of all the classes in
 * bootstrap archive.
 * <p>
 */
	public void ICompilerLog_logSkippedBootstrapClass(String className) {
		// Raises both the class total and the skipped total, so a class that is skipped still
		// appears in the class count.
		fSummary.ISummaryInfo_addClass();
		fSummary.ISummaryInfo_addSkippedClass();
	}
	public void ICompilerLog_logSkippedClass(String className) {
		fSummary.ISummaryInfo_addClass();
		fSummary.ISummaryInfo_addSkippedClass();
	}
	public void ICompilerLog_logSkippedClassDetails(CompilerLogDetails details) {
		fSummary.ISummaryInfo_addClass();
		fSummary.ISummaryInfo_addSkippedClass();
	}
	public void ICompilerLog_setCurrentClass(IClassName className) {
		// Adds one to the class total and clears the flag, so the next change callback counts this
		// class. Example: class A with three instrumentation callbacks adds 1 to the modified
		// count; then setCurrentClass for B followed by two changes adds 1 more, for a total of 2.
		fSummary.ISummaryInfo_addClass();
		fCurrentClassModified = false;
	}
	public void ICompilerLog_setCurrentMethod(
		IClassName className,
		IMethodName methodName) {
	}
	
	public void ICompilerLog_setSkippedClass(IClassName className) {
		// Unlike logSkippedClass, this does not raise the class total, so a class also passed to
		// setCurrentClass is counted once in each tally.
		fSummary.ISummaryInfo_addSkippedClass();
	}
	public void ICompilerLog_setCopiedFile(String entryName) {
		fSummary.ISummaryInfo_addCopiedFile();
	}
	public void ICompilerLog_setSkippedFile(String entryName) {
		fSummary.ISummaryInfo_addSkippedFile();
	}
	public void ICompilerLog_startArchive(String archive) {
		// Archives are counted when they start, and finishArchive adds nothing, so an archive
		// whose processing ends early still counts.
		fSummary.ISummaryInfo_addArchive();
	}
	public void ICompilerLog_finishArchive(String archive) {
	}
	public void ICompilerLog_startDirectory(String directoryName) {
	}

	public void ICompilerLog_finishDirectory(String directoryName) {
	}
	public void ICompilerLog_finishAborted(String elementName) {
	}

	public void ICompilerLog_finishException(String elementName) {
	}
	
	/**
	 * The first change after setCurrentClass adds one modified class and sets the flag, and later
	 * changes in the same class do nothing. Without the reset in setCurrentClass, only the first
	 * modified class would ever be counted.
	 */
	private void logModified(){
		if (!fCurrentClassModified){
			fSummary.ISummaryInfo_addModifiedClass();
			fCurrentClassModified = true;
		}
	}
	public void ICompilerLog_logInheritanceChange(
		IClassName inspectedParent,
		IClassName substitutedParent) {
			logModified();
	}
	public void ICompilerLog_logMemberReferenceChange(
		String referenceDescription,
		String newReferenceDescription) {
			logModified();
	}
	public void ICompilerLog_logFieldInjection(
		IModeledClass targetClass,
		String fieldName,
		String fieldDesc) {
			logModified();
	}
	public void ICompilerLog_logStartupCallInsertion(
		IModeledMethod method,
		int branchAddress,
		IClassName traceCls) {
			logModified();
	}

	public void ICompilerLog_logClassSubstitution(
		IModeledMethod method,
		int pc,
		String newOpcodeName,
		String originalRef) {
			logModified();
	}
	public void ICompilerLog_logInstrumentation(
		IModeledMethod method,
		int pc,
		String instDetails) {
			logModified();
	}
	
	public void ICompilerLog_logMethodTracer(
		IModeledMethod method,
		int pc,
		MethodTracer tracer) {
			logModified();
	}

	public void ICompilerLog_logMethodCalls(
		IModeledMethod method, List startupInst) {
			logModified();
	}

	public void ICompilerLog_logMethodTraced(IModeledMethod method) {
			logModified();
	}

	 
	public void ICompilerLog_logSubstituteResult(
		IModeledMethod method,
		String details) {
			logModified();
	}
	public void ICompilerLog_logNoticeConstructorCompletion(
		IModeledMethod method,
		String instDetails) {
			logModified();
	}
	public void ICompilerLog_logNoticeObjectCreation(
		IModeledMethod method,
		String instDetails,
		IClassName cls) {
			logModified();
	}
	public void ICompilerLog_logNoticeFieldAssignment(
		IModeledMethod method,
		String instDetails,
		String referenceDescription,
		IClassName cls) {
			logModified();
	}
	/**
	 * Such a class adds nothing to the modified or skipped counts.
	 */
	public void ICompilerLog_logClassAlreadyInstrumented() {
	}

	public void ICompilerLog_logSkippedClassForFlag(String reason) {
	}
	public void ICompilerLog_logSkippedMethod(IClassName cls, IMethodName mtd) {
	}
	public void ICompilerLog_logSkippedMethodDetails(CompilerLogDetails details) {
	}

	public void ICompilerLog_logInternalError(
		IModeledMethod method,
		int pc,
		String details) {
			// Each internal error adds one error, and so does each call to either logException
			// overload, so a failure reported through two of these calls counts as two errors.
			fSummary.ISummaryInfo_addError();
	}
	public void ICompilerLog_logFileSettings(DGFileSettings settings) {
	}
	public void ICompilerLog_dumpFile(
		String context,
		String fileName,
		List content) {
	}
	public void ICompilerLog_logInvalidSettings(String invSpecifics) {
	}
	public void ICompilerLog_logTitleMessage(String message) {
	}
	public void ICompilerLog_logErrorMessage(String message) {
	}
	public void ICompilerLog_logMessage(String message) {
	}
	public void ICompilerLog_logException(Throwable thr) {
			fSummary.ISummaryInfo_addError();
	}
	public void ICompilerLog_logException(
		String description,
		Throwable thr) {
			fSummary.ISummaryInfo_addError();
	}

	public void ICompilerLog_close() {
	}
	
	public void addDelegate(ICompilerLog totaler) {		
	}

	public void ICompilerLog_logClassTraced(String className) {
	}

	public void ICompilerLog_suggestFlush() {
	}


	public void ICompilerLog_logDetails(CompilerLogDetails details) {
	}


	public boolean ICompilerLog_isLogDynamicInstrEnabled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.diagnos.cmp.log.ICompilerLog#ICompilerLog_saveLastMutatedClass(com.dorratra.util.classfile.IModeledClass)
	 */
	public void ICompilerLog_saveLastMutatedClass(IModeledClass mutatedClass) {
	}

	/* (non-Javadoc)
	 * @see com.dorratra.diagnos.cmp.log.ICompilerLog#ICompilerLog_logLastMutatedClass()
	 */
	public void ICompilerLog_logLastMutatedClass() {
	}
	
}
