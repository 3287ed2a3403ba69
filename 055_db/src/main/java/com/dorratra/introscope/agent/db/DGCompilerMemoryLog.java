/*
 * Buffers compiler-log events about traced classes and methods in memory and writes them to the
 * database in batches through DatabaseStoreDelegate. The method-traced, class-traced, method-calls
 * and method-tracer callbacks first make sure a connection manager can be obtained. They then bump
 * a tally and append to one of four lists, each guarded by its own monitor. Once a list grows past
 * the batch size, it is stored and cleared under that same lock, and ICompilerLog_suggestFlush
 * drains all four lists whatever their size. logPermanentDirectiveInfo writes straight through
 * without buffering, and most other ICompilerLog callbacks are empty.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.ISummaryInfo;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.ArrayList;
import java.util.List;

public class DGCompilerMemoryLog implements ICompilerLog {

	/**
	 * Tallies that each buffering callback increments once per accepted call, counting only calls
	 * made while a connection manager was available.
	 */
	private int countLogMethodNotTraced; 
	private int countLogMethodTraced;
	private int countLogClassTraced;
    private int countLogSkippedMethodDetails;
    private int countLogSkippedClassDetails;
    private int countLogMethodTracer;
    /**
     * Buffers awaiting storage; each list is also the monitor for its own reads and writes.
     * fMethodsTraced and fClassTraced hold one entry per event, while fMethodsNotTraced and
     * fMethodTracers hold two per event (the method, then its call list or tracer), and the store
     * methods read them back in those pairs.
     */
    private List fMethodsTraced;
    private List fMethodsNotTraced;
    private List fClassTraced;
    private List fMethodTracers;
    private IConnectionManager manager = null;
    /**
     * The initializer is replaced in the constructor by the logBatchSize property, which is 2500
     * when unset; a list is stored once its size goes above this value.
     */
    private int kBatchSize = 25000;
    /**
     * Read in the constructor from the storeSkips property, false when unset.
     */
    private boolean kStoreClassSkip = false;
    
    /**
     * The lists are created before the properties are read; the agent must supply indexed
     * properties, a module feedback channel and a string localizer.
     */
    public DGCompilerMemoryLog(IAgent agent)
    {
    	fMethodsTraced = new ArrayList();
    	fMethodsNotTraced = new ArrayList();
    	fClassTraced = new ArrayList();
    	fMethodTracers = new ArrayList();
		kBatchSize = agent.IAgent_getIndexedProperties().safeGetIntProperty("introscope.agent.remoteagentdynamicinstrumentation.logBatchSize", 2500, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		kStoreClassSkip = agent.IAgent_getIndexedProperties().safeGetBooleanProperty("introscope.agent.remoteagentdynamicinstrumentation.storeSkips", false, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    }
    
	/**
	 * The event is dropped without counting or buffering when no connection manager can be
	 * obtained; getManager repeats the lookup on every call, so later calls may still succeed.
	 */
	public  void ICompilerLog_logMethodTraced(final IModeledMethod m) {
        // these are the methods ENhanced by the current directive
		if (getManager() != null)
        {
			setCountLogMethodNotTraced(getCountLogMethodNotTraced() + 1);
			logMethodTraced(m);
        }
    }

	/**
	 * Class names are appended one per call with no duplicate check, so the same class can reach
	 * storeClassesTraced more than once.
	 */
	public void ICompilerLog_logClassTraced(final String className) {
		if (getManager() != null)
        {
			setCountLogClassTraced(getCountLogClassTraced() + 1);
			logClassTraced(className);
        	
        }
    }

	/**
	 * The method and its call list are buffered as a pair; ArrayList keeps the list reference
	 * itself, so changes the caller makes to it before the batch is stored end up in the database.
	 */
	public void ICompilerLog_logMethodCalls(final IModeledMethod method, final List methodCalls) {
        // these are the methods NOT enhanced by the current directive
		if (getManager() != null)
        {
			setCountLogMethodTraced(getCountLogMethodTraced() + 1);
			logMethodNotTraced(method, methodCalls);
        }
    }

    /**
     * The method and its tracer are buffered as a pair for storeMethodsTracers, which resolves the
     * method's database id and writes one trace row per pair.
     */
    public void ICompilerLog_logMethodTracer(final IModeledMethod method, final int lineNumber, final MethodTracer tracer) {
        // these are the methods traced by the current directive
		if (getManager() != null)
        {
			setCountLogMethodTracer(getCountLogMethodTracer() + 1);
			logMethodTracers(method, tracer);
        }
    }
    
    /**
     * The row is written in its own database transaction, with no buffering and no
     * connection-manager check.
     */
    public void logPermanentDirectiveInfo(IClassName className, String methodName, String tracerName, String tracerGroupName,
									String tracerParameters, String tracerClass, String tracerResource)
    {
    	DatabaseStoreDelegate.storeSpecialMethodsTracers(className, methodName, tracerName, tracerGroupName, tracerParameters, tracerClass, tracerResource);
    }
    
    /**
     * The store runs while the lock is held, so other threads logging the same kind of event wait
     * for the database write to finish.
     */
    private void logMethodTraced(IModeledMethod m)
    {
    	synchronized(fMethodsTraced)
		{
            fMethodsTraced.add(m);
            // The test is strictly greater-than, so with a batch size of 2500 the store happens on
            // the 2501st entry.
            if(fMethodsTraced.size() > kBatchSize)
            {
        		DatabaseStoreDelegate.storeMethodsTraced(fMethodsTraced);
    			fMethodsTraced.clear();
            }
		}
    }
    
    private void logMethodNotTraced(IModeledMethod m, List methodCalls)
    {
    	synchronized(fMethodsNotTraced)
		{
            // The two adds must stay in this order, because storeMethodsNotTraced reads each
            // method followed by its call list.
            fMethodsNotTraced.add(m);
            fMethodsNotTraced.add(methodCalls);
            // size counts both halves of each pair, so with a batch size of 2500 the list is
            // stored after 1251 calls (2502 entries), not after 2501 calls.
            if(fMethodsNotTraced.size() > kBatchSize)
            {
        		DatabaseStoreDelegate.storeMethodsNotTraced(fMethodsNotTraced);
    			fMethodsNotTraced.clear();
            }
		}
    }
    
    /**
     * Follows the same threshold rule as logMethodTraced, with one entry per class name.
     */
    private void logClassTraced(String className)
    {
    	synchronized(fClassTraced)
		{
            fClassTraced.add(className);
            if(fClassTraced.size() > kBatchSize)
            {
        		DatabaseStoreDelegate.storeClassesTraced(fClassTraced);
        		fClassTraced.clear();
            }
		}
    }
    
    private void logMethodTracers(IModeledMethod method, MethodTracer tracer)
    {
    	synchronized(fMethodTracers)
		{
            // The method goes first and the tracer second, since storeMethodsTracers casts entries
            // in exactly that order; like the call-list buffer, it reaches the threshold after
            // about half as many calls.
            fMethodTracers.add(method);
            fMethodTracers.add(tracer);
            if(fMethodTracers.size() > kBatchSize)
            {
            	DatabaseStoreDelegate.storeMethodsTracers(fMethodTracers);
            	fMethodTracers.clear();
            }
		}
    }

    /**
     * Closing does not flush; entries still under the batch threshold are written only by
     * ICompilerLog_suggestFlush.
     */
    public void ICompilerLog_close() {
        // NoOp
    }

    public void ICompilerLog_dumpFile(final String context, final String filename, final List contents) {
        // NoOp
    }

    public void ICompilerLog_finishAborted(final String element) {
        // NoOp
    }

    public void ICompilerLog_finishArchive(final String archive) {
        // NoOp
    }

    public void ICompilerLog_finishDirectory(final String directory) {
        // NoOp
    }

    public void ICompilerLog_finishException(final String element) {
        // NoOp
    }

    /**
     * Returns null, so a caller cannot take a log path from this log.
     */
    public String ICompilerLog_getPath() {
        // NoOp
        return null;
    }

    public ISummaryInfo ICompilerLog_getSummaryInfo() {
        // NoOp
        return null;
    }

    public void ICompilerLog_logClassAlreadyInstrumented() {
        // NoOp
    }

    public void ICompilerLog_logClassSubstitution(final IModeledMethod method, final int lineNumber, final String originalClassName, final String substituteClassName) {
        // NoOp
    }

    public void ICompilerLog_logDetails(final CompilerLogDetails details) {
        // NoOp
    }

    public void ICompilerLog_logErrorMessage(final String error) {
        // NoOp
    }

    public void ICompilerLog_logException(final Throwable e) {
        // NoOp

    }

    public void ICompilerLog_logException(final String context, final Throwable e) {
        // NoOp

    }

    public void ICompilerLog_logFileSettings(final DGFileSettings fileSettings) {
        // NoOp

    }

    public void ICompilerLog_logHeader(final String copyright, final String releaseAndBuildVersion, final String dgVersion) {
        // NoOp

    }

    public void ICompilerLog_logInheritanceChange(final IClassName originalSuperClass, final IClassName newSuperClass) {
        // NoOp

    }

    public void ICompilerLog_logInstrumentation(final IModeledMethod method, final int lineNumber, final String fullyQualifiedMethodName) {
        // NoOp
    }

    public void ICompilerLog_logInternalError(final IModeledMethod method, final int lineNumber, final String msg) {
        // NoOp
    }

    public void ICompilerLog_logInvalidSettings(final String specifics) {
        // NoOp

    }

    public void ICompilerLog_logMemberReferenceChange(final String originalMember, final String newMember) {
        // NoOp
    }

    public void ICompilerLog_logMessage(final String message) {
        // NoOp

    }

    public void ICompilerLog_logNoticeConstructorCompletion(final IModeledMethod method, final String notificationMethod) {
        // NoOp
    }

    public void ICompilerLog_logNoticeFieldAssignment(final IModeledMethod method, final String fieldClass, final String fieldName, final IClassName notificationClass) {
        // NoOp
    }

    public void ICompilerLog_logNoticeObjectCreation(final IModeledMethod method, final String createdType, final IClassName notificationClass) {
        // NoOp
    }

    public void ICompilerLog_logSkippedBootstrapClass(final String className) {
        // NoOp
    }

    public void ICompilerLog_logSkippedClass(final String className) {
        // NoOp
    }

    public void ICompilerLog_logSkippedClassForFlag(final String flagName) {
        // NoOp
    }

    public void ICompilerLog_logSkippedMethod(final IClassName className, final IMethodName methodName) {
        // NoOp
    }

    public void ICompilerLog_logStartupCallInsertion(final IModeledMethod method, final int lineNumber, final IClassName traceClassName) {
        // NoOp
    }

    public void ICompilerLog_logSubstituteResult(final IModeledMethod method, final String substituteMethod) {
        // NoOp
    }

    public void ICompilerLog_logTitleMessage(final String title) {
        // NoOp
    }

    public void ICompilerLog_setCopiedFile(final String filename) {
        // NoOp
    }

    public void ICompilerLog_setCurrentClass(final IClassName className) {
        // NoOp
    }

    public void ICompilerLog_setCurrentMethod(final IClassName className, final IMethodName methodName) {
        // NoOp
    }

    public void ICompilerLog_setSkippedClass(final IClassName className) {
        // NoOp
    }

    public void ICompilerLog_setSkippedFile(final String filename) {
        // NoOp
    }

    public void ICompilerLog_startArchive(final String archive) {
        // NoOp
    }

    public void ICompilerLog_startDirectory(final String directory) {
        // NoOp
    }

	/**
	 * Drains every buffer whatever its size.
	 */
	public void ICompilerLog_suggestFlush() {
		executeDatabaseFlush(true);
	}

	/**
	 * Looks the connection manager up lazily and keeps the first non-null result; while
	 * ConnectionManager.Instance() yields null, every call repeats the lookup.
	 */
	private IConnectionManager getManager() {
		if (manager == null)
		manager = ConnectionManager.Instance();
		return manager;
	}

	private void setCountLogMethodNotTraced(int countLogMethodNotTraced) {
		this.countLogMethodNotTraced = countLogMethodNotTraced;
	}

	private int getCountLogMethodNotTraced() {
		return countLogMethodNotTraced;
	}

	private void setCountLogMethodTraced(int countLogMethodTraced) {
		this.countLogMethodTraced = countLogMethodTraced;
	}

	private int getCountLogMethodTraced() {
		return countLogMethodTraced;
	}

	private void setCountLogClassTraced(int countLogClassTraced) {
		this.countLogClassTraced = countLogClassTraced;
	}

	private int getCountLogClassTraced() {
		return countLogClassTraced;
	}

	private void setCountLogMethodTracer(int countLogMethodTracer) {
		this.countLogMethodTracer = countLogMethodTracer;
	}

	private int getCountLogMethodTracer() {
		return countLogMethodTracer;
	}
	
	/**
	 * Lists are stored in the order classes, methods not traced, methods traced, tracers, and
	 * empty lists are still passed to the store methods. The locks are taken one after another, so
	 * a flush never holds two list locks at once. Each list is cleared only after its store call
	 * returns, so an exception from a store leaves that list's entries in place and skips the
	 * lists after it.
	 */
	private void executeDatabaseFlush(boolean immediate)
	{
		synchronized(fClassTraced)
		{
			DatabaseStoreDelegate.storeClassesTraced(fClassTraced);
			fClassTraced.clear();
		}
		synchronized(fMethodsNotTraced)
		{
			DatabaseStoreDelegate.storeMethodsNotTraced(fMethodsNotTraced);
			fMethodsNotTraced.clear();
		}
		synchronized(fMethodsTraced)
		{
			DatabaseStoreDelegate.storeMethodsTraced(fMethodsTraced);
			fMethodsTraced.clear();
		}
		synchronized(fMethodTracers)
		{
        	DatabaseStoreDelegate.storeMethodsTracers(fMethodTracers);
        	fMethodTracers.clear();
		}
	}

	/**
	 * Always reports dynamic-instrumentation logging as enabled.
	 */
	public boolean ICompilerLog_isLogDynamicInstrEnabled() {
		return true;
	}

	public void ICompilerLog_saveLastMutatedClass(IModeledClass mutatedClass) {
		//Left blank intentionally.
	}

	public void ICompilerLog_logLastMutatedClass() {
		//Left blank intentionally.
	}

	public void ICompilerLog_logFieldInjection(IModeledClass targetClass, String fieldName, String fieldDesc) {
		//Left blank intentionally.
	}

}
