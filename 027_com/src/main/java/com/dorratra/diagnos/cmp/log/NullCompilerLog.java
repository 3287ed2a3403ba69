/*
 * Implements every ICompilerLog callback as a no-op, so callers can report events without checking
 * whether a log exists. Methods that return a value give null (path, summary) or false (dynamic
 * instrumentation flag). A shared instance comes from getInstance, while the public constructor
 * still allows separate instances. Since nothing is stored, instances are interchangeable and
 * calls may come in any order.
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
 * This is a log file interface implementation which DOES NOT produce log.
 * <p>
 */


public class NullCompilerLog implements ICompilerLog {
	
		/**
		 * The static field is set when the class is initialized, which happens before this method
		 * can run, so this never returns null even though the field is declared after it.
		 */
		public static final NullCompilerLog getInstance() {
		return INSTNACE;
	}
	private static final NullCompilerLog INSTNACE = new NullCompilerLog();
	
	public NullCompilerLog(){}
	

	
	/**
	 * No log file exists, so the path is null; a caller that prints or opens the path must handle
	 * null.
	 */
	public String ICompilerLog_getPath() {
		return null;
	}
	public void ICompilerLog_logHeader(
		String copyrightString,
		String releaseAndBuilderVersion,
		String dgVersion) {
	}
	public void ICompilerLog_logSkippedBootstrapClass(String archive) {
	}
	public void ICompilerLog_logSkippedClass(String clsName) {
	}
	public void ICompilerLog_logSkippedClassForFlag(String reason) {
	}
	public void ICompilerLog_logSkippedMethod(IClassName cls, IMethodName mtd) {
	}
	
	public void ICompilerLog_setCurrentClass(IClassName clsName) {
	}
	public void ICompilerLog_setCurrentMethod(
		IClassName className,
		IMethodName mtd) {

	}
	public void ICompilerLog_setSkippedClass(IClassName clsName) {
	}
	public void ICompilerLog_setCopiedFile(String fileName) {
	}
	public void ICompilerLog_setSkippedFile(String fileName) {
	}
	public void ICompilerLog_startArchive(String archiveName) {
	}
	public void ICompilerLog_finishArchive(String archiveName) {
	}
	public void ICompilerLog_startDirectory(String directoryName) {
	}

	public void ICompilerLog_finishDirectory(String directoryName) {
	}
	public void ICompilerLog_finishAborted(String elementName) {
	}

	public void ICompilerLog_finishException(String elementName) {
	}
	
	public void ICompilerLog_logInheritanceChange(
		IClassName inspectedParent,
		IClassName substitutedParent) {
	}
	public void ICompilerLog_logMemberReferenceChange(
		String referenceDescription,
		String newReferenceDescription) {
	}
	public void ICompilerLog_logStartupCallInsertion(
		IModeledMethod method,
		int branchAddress,
		IClassName traceCls) {
	}

	public void ICompilerLog_logClassSubstitution(
		IModeledMethod method,
		int pc,
		String newOpcodeName,
		String originalRef) {
	}
	public void ICompilerLog_logInstrumentation(
		IModeledMethod method,
		int pc,
		String instDetails) {
	}

	public void ICompilerLog_logMethodTracer(
		IModeledMethod method,
		int pc,
		MethodTracer tracer) {
	}

	public void ICompilerLog_logSubstituteResult(
		IModeledMethod method,
		String details) {
	}
	public void ICompilerLog_logNoticeConstructorCompletion(
		IModeledMethod method,
		String instDetails) {
	}
	public void ICompilerLog_logNoticeObjectCreation(
		IModeledMethod method,
		String instDetails,
		IClassName cls) {
	}
	public void ICompilerLog_logNoticeFieldAssignment(
		IModeledMethod method,
		String instDetails,
		String referenceDescription,
		IClassName cls) {
	}

	public void ICompilerLog_logClassAlreadyInstrumented() {
	}
	public void ICompilerLog_logInternalError(
		IModeledMethod method,
		int pc,
		String details) {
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
	}
	public void ICompilerLog_logException(
		String description,
		Throwable thr) {
	}
	public void ICompilerLog_close() {
	}
	
/**
 * Returns summary info.
 * <p>
 */
	public ISummaryInfo ICompilerLog_getSummaryInfo() {
		// Nothing is counted here, so callers reading totals must check for null, unlike
		// SummaryLog, which always returns its own summary object.
		return null;
	}

	/**
	 * Accepts the details object and ignores it; no skip is recorded.
	 */
	public void ICompilerLog_logSkippedClassDetails(CompilerLogDetails dyGeneralDetails) {
	}

	public void ICompilerLog_logSkippedMethodDetails(CompilerLogDetails dyGeneralDetails) {
	}

	public void ICompilerLog_logMethodCalls(IModeledMethod method, List startupInst) {
	}

	public void ICompilerLog_logMethodTraced(IModeledMethod method) {
	}

	/**
	 * The given log is neither stored nor called, so nothing reaches it through this object.
	 */
	public void addDelegate(ICompilerLog totaler) {		
	}

	public void ICompilerLog_logClassTraced(String className) {
	}

	public void ICompilerLog_suggestFlush() {
	}


	public void ICompilerLog_logDetails(CompilerLogDetails details) {
	}


	/**
	 * Returning false tells any caller that checks this flag before dynamic instrumentation
	 * logging to skip that logging.
	 */
	public boolean ICompilerLog_isLogDynamicInstrEnabled() {
		return false;
	}

	/**
	 * The class reference is dropped, so a later ICompilerLog_logLastMutatedClass call has nothing
	 * to write.
	 */
	public void ICompilerLog_saveLastMutatedClass(IModeledClass mutatedClass) {
	}


	public void ICompilerLog_logLastMutatedClass() {
	}

	public void ICompilerLog_logFieldInjection(IModeledClass targetClass, String fieldName, String fieldDesc) {
	}
}
