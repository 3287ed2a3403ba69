/*
 * Buffers compiler log events in five in-memory lists and writes them to a database in batches.
 * The events are traced methods, methods paired with their call lists, traced class names, skip
 * details and method tracers. Each log entry point first obtains a connection manager and drops
 * the event when there is none; class and skip-detail events are also dropped unless the
 * store-skips property is on. A list is written when its size passes the batch size, on a
 * heartbeat flush every 5000 ms, or when ICompilerLog_suggestFlush is called. Each store copies
 * and clears its list under that list's lock, then runs one database transaction over the copy,
 * either queued or inline.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.ISummaryInfo;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each buffer list is guarded by synchronising on the list itself; the counters are plain fields
 * updated outside those locks.
 */
public class DGCompilerDatabaseLog implements ICompilerLog
{	
	private IStringLocalizer fLocalizer;
	/**
	 * Receives trace and debug messages with batch sizes and timings; trace text for traced
	 * methods and classes is built only when tracing is enabled.
	 */
	private IModuleFeedbackChannel fModuleFeedback;
	
	// Methods Traced
	private List fMethodsTraced;
	
	// Methods Not Traced
	private List fMethodsNotTraced;
	
	// Details
	private List fSkipClassDetails;
	
	// Class Traced
	private List fClassTraced;
	
	// Method Tracers
	private List fMethodTracers;
	
	// Execution queue
	private IExecutionQueue fQueue;
	
	// Database
	private IConnectionManager manager = null;
	
	// counters
	private int countLogMethodNotTraced;
	private int countLogMethodTraced;
	private int countLogClassTraced;
	private int countLogSkippedMethodDetails;
	private int countLogSkippedClassDetails;
	private int countLogMethodTracer;
	
	/**
	 * Flush threshold counted in list entries, not events: a list is stored once its size exceeds
	 * this value. The constructor replaces it with the logBatchSize agent property, default 2500.
	 */
	private int kBatchSize = 2500;
	/**
	 * When false, class-traced events and skip details are ignored; set from the storeSkips agent
	 * property, default false.
	 */
	private boolean kStoreClassSkip = false;

	/**
	 * The queue may be null, in which case every store runs inline on the calling thread,
	 * including stores started by the heartbeat.
	 */
	public DGCompilerDatabaseLog(IStringLocalizer localizer, IModuleFeedbackChannel feedback, IAgent heartbeatSource, IExecutionQueue queue)
	{
		super();		
		fModuleFeedback = feedback;
		fLocalizer = localizer;
		fQueue = queue;
		
		fMethodsTraced = new ArrayList();
		fMethodsNotTraced = new ArrayList();
		fClassTraced = new ArrayList();
		fSkipClassDetails = new ArrayList();
		fMethodTracers = new ArrayList();
		
		// The flush behaviour is added to the agent's shared heartbeat with a 5000 ms interval;
		// each tick calls executeDatabaseFlush(false).
		IntervalHeartbeat heartbeat = heartbeatSource.IAgent_getCommonHeartbeat();
		
		// interval, when we schedule dump database...
		heartbeat.addBehavior(new DatabaseFlushBehavior(), "database dump", true, 5000L, false);
		kBatchSize = heartbeatSource.IAgent_getIndexedProperties().safeGetIntProperty( 
				"introscope.agent.remoteagentdynamicinstrumentation.logBatchSize" , 2500, 
							heartbeatSource.IAgent_getModuleFeedback(), heartbeatSource.IAgent_getStringLocalizer());
		kStoreClassSkip = heartbeatSource.IAgent_getIndexedProperties().safeGetBooleanProperty( 
				"introscope.agent.remoteagentdynamicinstrumentation.storeSkips" , false,
				heartbeatSource.IAgent_getModuleFeedback(), heartbeatSource.IAgent_getStringLocalizer());
	}

	/**
	 * Buffered entries are not written here; only a full batch, the heartbeat or a suggested flush
	 * writes them.
	 */
	public void ICompilerLog_close() 
	{
		// nothing to do here...
	}
	
	/**
	 * Events with no database mapping in this class are accepted and discarded, here and in the
	 * other empty interface methods.
	 */
	public void ICompilerLog_dumpFile(String context, String filename, List contents) 
	{
	}

	public void ICompilerLog_finishAborted(String element) 
	{
		
	}

	public void ICompilerLog_finishArchive(String archive)
	{
		
	}
	
	public void ICompilerLog_finishDirectory(String directory) 
	{
	
	}

	public void ICompilerLog_finishException(String element) 
	{
		
	}

	/**
	 * No path or summary is kept by this log, so both getters return null.
	 */
	public String ICompilerLog_getPath() 
	{
		return null;
	}

	public ISummaryInfo ICompilerLog_getSummaryInfo() 
	{
		return null;
	}

	public void ICompilerLog_logClassAlreadyInstrumented() 
	{
		
	}

	public void ICompilerLog_logClassSubstitution(IModeledMethod method, int lineNumber,
			String originalClassName, String substituteClassName) 
	{
		
	}

	public void ICompilerLog_logErrorMessage(String error) 
	{
		
	}

	public void ICompilerLog_logException(Throwable e) 
	{
		
	}

	public void ICompilerLog_logException(String context, Throwable e) 
	{
		
	}

	public void ICompilerLog_logFileSettings(DGFileSettings fileSettings) 
	{
		
	}

	public void ICompilerLog_logHeader(String copyright, String releaseAndBuildVersion,
			String dgVersion) 
	{
		
	}

	public void ICompilerLog_logInheritanceChange(IClassName originalSuperClass,
			IClassName newSuperClass) 
	{
		
	}

	public void ICompilerLog_logInstrumentation(IModeledMethod method, int lineNumber, String fullyQualifiedMethodName) 
	{
		
	}

	public void ICompilerLog_logInternalError(IModeledMethod method, int lineNumber, String msg) 
	{
		
	}

	public void ICompilerLog_logInvalidSettings(String specifics) 
	{
		
	}

	public void ICompilerLog_logMemberReferenceChange(String originalMember, String newMember) 
	{
		
	}

	public void ICompilerLog_logMessage(String message) 
	{
		
	}

	public void ICompilerLog_logNoticeConstructorCompletion(IModeledMethod method, String notificationMethod) 
	{
		
	}

	public void ICompilerLog_logNoticeFieldAssignment(IModeledMethod method, String fieldClass,
			String fieldName, IClassName notificationClass) 
	{
		
	}

	public void ICompilerLog_logNoticeObjectCreation(IModeledMethod method, String createdType,
			IClassName notificationClass)
	{
		
	}

	public void ICompilerLog_logSkippedBootstrapClass(String className) 
	{
		
	}

	public void ICompilerLog_logSkippedClass(String className) 
	{
		
	}

	public void ICompilerLog_logSkippedClassForFlag(String flagName) 
	{
		
	}
	
	public void ICompilerLog_logSkippedMethod(IClassName className, IMethodName methodName) 
	{
		
	}
	
	public void ICompilerLog_startArchive(String archive) 
	{
		
	}

	public void ICompilerLog_logStartupCallInsertion(IModeledMethod method, int lineNumber, IClassName traceClassName)
	{
		
	}

	public void ICompilerLog_logSubstituteResult(IModeledMethod method, String substituteMethod) 
	{
		
	}

	public void ICompilerLog_logTitleMessage(String title) 
	{
		
	}

	public void ICompilerLog_setCopiedFile(String filename) 
	{
		
	}

	public void ICompilerLog_setCurrentClass(IClassName className) 
	{
		
	}

	public void ICompilerLog_setCurrentMethod(IClassName className, IMethodName methodName) 
	{
		
	}

	public void ICompilerLog_setSkippedClass(IClassName className) 
	{
		
	}

	public void ICompilerLog_setSkippedFile(String filename) 
	{
		
	}

	public void ICompilerLog_startDirectory(String directory)
	{
		
	}

	/**
	 * Passes immediate true, so every buffered list is written on the calling thread and the queue
	 * is bypassed.
	 */
	public void ICompilerLog_suggestFlush() 
	{
		executeDatabaseFlush(true);
	}

	/**
	 * getManager lazily fetches the shared connection manager; when it yields null the event is
	 * neither buffered nor counted.
	 */
	public void ICompilerLog_logMethodTraced(IModeledMethod m)
	{
		if (getManager() != null)
		{
			setCountLogMethodNotTraced(getCountLogMethodNotTraced() + 1);
			logMethodTraced2(m);
		}
	}

	/**
	 * Needs both a connection manager and kStoreClassSkip; otherwise the class name is discarded.
	 */
	public void ICompilerLog_logClassTraced(String className)
	{
		if (getManager() != null && kStoreClassSkip)
		{
			setCountLogClassTraced(getCountLogClassTraced() + 1);
			logClassTraced2(className);
		}
	}

	/**
	 * Only details flagged as skips are kept, and only when kStoreClassSkip is on; all other
	 * details are dropped.
	 */
	public void ICompilerLog_logDetails(CompilerLogDetails details)
	{
		if (getManager() != null && 
				details.isSkip() && kStoreClassSkip)
		{
			setCountLogSkippedClassDetails(getCountLogSkippedClassDetails() + 1);
			logSkipClassDetails(details);
		}
		
	}

	/**
	 * Buffers the method together with its call list; the pair is later stored as a method that is
	 * not traced.
	 */
	public void ICompilerLog_logMethodCalls(IModeledMethod method, List methodCalls)
	{
		if (getManager() != null)
		{
			setCountLogMethodTraced(getCountLogMethodTraced() + 1);
			logMethodNotTraced(method, methodCalls);
		}
	}

	/**
	 * The line number is not kept; only the method and its tracer are buffered.
	 */
	public void ICompilerLog_logMethodTracer(IModeledMethod method, int lineNumber, MethodTracer tracer)
	{
		if (getManager() != null)
		{
			setCountLogMethodTracer(getCountLogMethodTracer() + 1);
			logMethodTracers(method, tracer);
		}
	}

	/**
	 * Runs under the list's lock. When the add pushes the size past kBatchSize, the batch is
	 * stored with immediate true, so the database write runs inline while the lock is held and
	 * other callers logging to this list wait. With 2500, the 2501st method triggers the store.
	 */
	private void logMethodTraced2(IModeledMethod m)
	{
		synchronized(fMethodsTraced)
		{
			fMethodsTraced.add(m);
			if (fMethodsTraced.size() > kBatchSize)
			{
				storeMethodsTraced(true, fMethodsTraced);
			}
		}
		
	}
	
	private void logMethodNotTraced(IModeledMethod m, List methodCalls)
	{
		synchronized (fMethodsNotTraced) {
			
			// Two entries are added per call, method then call list, and the store reads them back
			// in that order. Because size counts entries, with kBatchSize 2500 the store is
			// triggered by the 1251st call, when the size reaches 2502.
			fMethodsNotTraced.add(m);
			fMethodsNotTraced.add(methodCalls);
			
			// store the batch once it is full
			if (fMethodsNotTraced.size() > kBatchSize)
			{
				storeMethodsNotTraced(true, fMethodsNotTraced);
			}
		}
		
	}

	
	private void logClassTraced2(String className)
	{
		synchronized (fClassTraced) {
			
			// Same threshold rule as for traced methods: one entry per class name, so with 2500
			// the 2501st name triggers an inline store.
			fClassTraced.add(className);
			
			// store the batch once it is full
			if (fClassTraced.size() > kBatchSize)
			{
				storeClassTraced(true, fClassTraced);
			}
		}
	}

	
	private void logSkipClassDetails(CompilerLogDetails detail)
	{
		synchronized (fSkipClassDetails) {
			
			fSkipClassDetails.add(detail);
			
			// store the batch once it is full
			if (fSkipClassDetails.size() > kBatchSize)
			{
				storeSkipClassDetails(true, fSkipClassDetails);
			}
		}
	}

	
	private void logMethodTracers(IModeledMethod method, MethodTracer tracer)
	{
		synchronized (fMethodTracers) {
			
			// Method then tracer, read back as pairs by storeMethodTracers; with kBatchSize 2500
			// the 1251st tracer pushes the size to 2502 and triggers a store.
			fMethodTracers.add(method);
			fMethodTracers.add(tracer);
			
			// store the batch once it is full
			if (fMethodTracers.size() > kBatchSize)
			{
				storeMethodTracers(true, fMethodTracers);
			}
		}
	}


	/**
	 * Copies the caller's list and then clears it, so later log calls fill a fresh batch while the
	 * copy is written. Callers hold the list's lock during the copy and clear. The copy is written
	 * in one transaction, queued when immediate is false and a queue exists, and otherwise run on
	 * the calling thread.
	 */
	private void storeMethodsTraced(boolean immediate, List methodsTraced) {
		
		final List methodsToBeTraced = new ArrayList();
		
		methodsToBeTraced.addAll(methodsTraced);
		methodsTraced.clear();
		
IExecutableItem item = new IExecutableItem()
{	
	public void IExecutableItem_execute() 
	{
		long start = System.currentTimeMillis();
		
		// The whole batch is written inside one CompilerLogDatabaseTransaction subclass bound to
		// the current connection manager, with the inserts in defineTransaction.
		new CompilerLogDatabaseTransaction(getManager())
		{
			protected void defineTransaction()
			throws SQLException 
			{
				int k = 0;
				long start = System.currentTimeMillis();
				
				if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("start stored "+methodsToBeTraced.size()+" methods");
				
				for (Iterator i = methodsToBeTraced.iterator(); i.hasNext();)
				{
					// Each entry is removed from the copy as it is read. The 1, 1 arguments differ
					// from the 1, 2 that storeMethodsNotTraced passes for methods paired with call
					// lists.
					IModeledMethod method = (IModeledMethod) i.next();i.remove();
					// here, it's a method traced
					tryStoreClassAndMethod(method, null, 1, 1);
					k++;
				}	                
	            
	            long end = System.currentTimeMillis();
	            if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("Stored "+k+" method in "+(end - start));

			}
		
		}.executeTransaction();
	
		long end = System.currentTimeMillis();
		if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("Stored methods in "+(end - start));

	}

							
	// Only logs at debug level; the batch is not put back into the list, which was already
	// cleared.
	public void IExecutableItem_executionAborted() 
	{
		fModuleFeedback.debug("IExecutableItem_executionAborted");
	}

	public boolean IExecutableItem_shouldStillExecute() 
	{
		return true;
	}
};

if (fQueue != null && !immediate)
	fQueue.IExecutionQueue_addExecutableItem(item);
else
	item.IExecutableItem_execute();	
}
	

	/**
	 * Same copy, clear and queue-or-inline scheme as storeMethodsTraced, applied to method and
	 * call-list pairs.
	 */
	private void storeMethodsNotTraced(boolean immediate, List methodsNotTraced) {
		
		final List methodsToBeTraced = new ArrayList();
		
		methodsToBeTraced.addAll(methodsNotTraced);
		methodsNotTraced.clear();
		
IExecutableItem item = new IExecutableItem()
{	
	public void IExecutableItem_execute() 
	{
		long start = System.currentTimeMillis();
		
		new CompilerLogDatabaseTransaction(getManager())
		{
			protected void defineTransaction()
			throws SQLException 
			{
				int k = 0;
				long start = System.currentTimeMillis();
				
				if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("start stored "+methodsToBeTraced.size()+" methods not traced");

				for (Iterator i = methodsToBeTraced.iterator(); i.hasNext();)
				{
					IModeledMethod method = (IModeledMethod) i.next();i.remove();
					// Reads the second half of the pair, so it relies on the list holding method
					// and call-list entries in the alternating order that logMethodNotTraced adds
					// them.
					List methodCalls = (List) i.next();i.remove();
					// here, it's a method not traced
					tryStoreClassAndMethod(method, methodCalls, 1, 2);
					k++;
				}	                
	            
	            long end = System.currentTimeMillis();
	            if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("Stored "+k+" method not traced in "+(end - start));

			}
		
		}.executeTransaction();
	 		
		long end = System.currentTimeMillis();
		if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("Stored methods not traced in "+(end - start));

	}

							
	public void IExecutableItem_executionAborted() 
	{
		fModuleFeedback.debug("IExecutableItem_executionAborted");
	}

	public boolean IExecutableItem_shouldStillExecute() 
	{
		return true;
	}
};

if (fQueue != null && !immediate)
	fQueue.IExecutionQueue_addExecutableItem(item);
else
	item.IExecutableItem_execute();	
}


	/**
	 * For each traced class name, tryStoreClass inserts the class or fetches its existing id, and
	 * tryUpdateClass then updates the class with the value 1 using that id.
	 */
	private void storeClassTraced(boolean immediate, List classTraced) {
		
		final List classToBeTraced = new ArrayList();
		
		classToBeTraced.addAll(classTraced);
		classTraced.clear();
		
IExecutableItem item = new IExecutableItem()
{	
	public void IExecutableItem_execute() 
	{
		long start = System.currentTimeMillis();
		
		new CompilerLogDatabaseTransaction(getManager())
		{
			protected void defineTransaction()
			throws SQLException 
			{
				int k = 0;
				long start = System.currentTimeMillis();
				
				if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("start storing "+classToBeTraced.size()+" classes");

				for (Iterator i = classToBeTraced.iterator(); i.hasNext();)
				{
					String className = (String) i.next();
					
					// insert or retrieve id of class
					ClassMethodId id = tryStoreClass(className);
					
					// update class id flag
					tryUpdateClass(className, 1, id);
					
					i.remove();
					k++;
				}	                
	            
	            long end = System.currentTimeMillis();
	            if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("Stored "+k+" classes in "+(end - start));

			}
		
		}.executeTransaction();
	
		long end = System.currentTimeMillis();
		if (fModuleFeedback.isTraceEnabled()) fModuleFeedback.trace("Stored classes in "+(end - start));

	}

							
	public void IExecutableItem_executionAborted() 
	{
		fModuleFeedback.debug("IExecutableItem_executionAborted");
	}

	public boolean IExecutableItem_shouldStillExecute() 
	{
		return true;
	}
};

if (fQueue != null && !immediate)
	fQueue.IExecutionQueue_addExecutableItem(item);
else
	item.IExecutableItem_execute();	
	}
	

	/**
	 * Writes each skip detail as a class update with the value 2, one row in skip and one row in
	 * skip_details per entry of its detail map, all within the batch's single transaction.
	 */
	private void storeSkipClassDetails(boolean immediate, List skipClassDetails)
	{
		
		final List detailsToBeTraced = new ArrayList();
		
		detailsToBeTraced.addAll(skipClassDetails);
		skipClassDetails.clear();
	
IExecutableItem item = new IExecutableItem()
{	
	public void IExecutableItem_execute() 
	{
		long start = System.currentTimeMillis();
		
		new CompilerLogDatabaseTransaction(getManager())
		{
			protected void defineTransaction()
			throws SQLException 
			{
				int k = 0;
				long start = System.currentTimeMillis();
			
				fModuleFeedback.trace("start storing "+detailsToBeTraced.size()+" details");

				for (Iterator i = detailsToBeTraced.iterator(); i.hasNext();)
				{
					CompilerLogDetails details = (CompilerLogDetails) i.next();
				
					// extract info of details
					String className = details.getClassName();
		
					// insert or retrieve id of class
					ClassMethodId id = tryStoreClass(className);
					
					// update class id flag
					tryUpdateClass(className, 2, id);
					
					// now, insert skip 
					int skipCause = details.getSkipCause();
					
					// The creation time must be non-null, or getTime below throws a
					// NullPointerException.
					Date skipTime = details.getCreationTime();

					String methodName = details.getMethodName();
					
					// insert skip
				    PreparedStatement s = getPreparedStatement("insertSkips", "insert into skip values (DEFAULT, ?, ?, ?, ?)");
				    // Parameter order follows the insert: the id comes from DEFAULT, then class
				    // name, method name, date and skip cause.
				    s.setString(1, className);
				    s.setString(2, methodName);
				    s.setDate(3, new java.sql.Date(skipTime.getTime()));
				    s.setInt(4, skipCause);
				    s.execute();
				        
				    // get last skip id created
				    int skipId = getLastIdCreated();
				
				    // insert all skip details
				    PreparedStatement s1 = getPreparedStatement("insertSkipDetails", "insert into skip_details values (?,?,"+skipId+")");
				
				    // skipId is read right after the skip insert and concatenated into the SQL
				    // text, tying every detail row to the skip row inserted just above.
				    for (Iterator j = details.getDetails().entrySet().iterator(); j.hasNext();)
				    {
				        Map.Entry entry = (Map.Entry) j.next();
				            
				        // Keys and values are cast to String, so the detail map must hold only
				        // strings; each row is executed at once and the parameters are cleared for
				        // the next entry.
				        s1.setString(1, (String)entry.getKey());
				        s1.setString(2, (String)entry.getValue());
				        s1.execute();
				        s1.clearParameters();
				    }    
					
					i.remove();
					k++;
				}	                
	            
	            long end = System.currentTimeMillis();
	            fModuleFeedback.trace("Stored "+k+" details in "+(end - start));

			}
		
		}.executeTransaction();
	
		long end = System.currentTimeMillis();
		fModuleFeedback.trace("Stored details in "+(end - start));

	}

							
	public void IExecutableItem_executionAborted() 
	{
		fModuleFeedback.debug("IExecutableItem_executionAborted");
	}

	public boolean IExecutableItem_shouldStillExecute() 
	{
		return true;
	}
};

if (fQueue != null && !immediate)
	fQueue.IExecutionQueue_addExecutableItem(item);
else
	item.IExecutableItem_execute();	
}
	
	/**
	 * Stores method and tracer pairs. Each tracer gets its own nested transaction inside the batch
	 * transaction, which looks up the method's id and first stores the class and method when the
	 * lookup returns null.
	 */
	private void storeMethodTracers(boolean immediate, List methodTracers)
	{
		final List detailsToBeTraced = new ArrayList();
		
		detailsToBeTraced.addAll(methodTracers);
		methodTracers.clear();
	
IExecutableItem item = new IExecutableItem()
{	
	public void IExecutableItem_execute() 
	{
		long start = System.currentTimeMillis();
		
		new CompilerLogDatabaseTransaction(getManager())
		{
			protected void defineTransaction()
			throws SQLException 
			{
				int k = 0;
				long start = System.currentTimeMillis();
			
				fModuleFeedback.trace("start storing "+detailsToBeTraced.size()+" tracers");

				for (Iterator i = detailsToBeTraced.iterator(); i.hasNext();)
				{
					final IModeledMethod method = (IModeledMethod) i.next();i.remove();
					MethodTracer tracer = (MethodTracer) i.next();i.remove();
					
					// Tracer name, parameters and group name are computed before the nested
					// transaction and captured by it as finals.
					final String tracerName = tracer.getTracerClass().getContainerAndPackageAndNameString();
					final String tracerParameters = tracer.getTracerParameters();
	        		final StringBuffer tracerGroupNameBuffer = new StringBuffer();

	        		final TracerGroup group = tracer.getTracerGroup();
	        		// The group name stays an empty string when the tracer has no group or the
	        		// group has no name, so this path never passes null as the group.
	        		if (group != null)
	        		{
		        		final FlagName name = group.getName();	        			
	        			if (name != null)
	        			{
	        				tracerGroupNameBuffer.append(name.getName());
	        			}
	        		}
	        		
	        		final String tracerGroupName = tracerGroupNameBuffer.toString();
	        		
					new CompilerLogDatabaseTransaction(getManager())
					{
						protected void defineTransaction()
						throws SQLException 
						{
							ClassMethodId methodIdInfo = getClassMethodId(method);
							
				        	// A method not yet stored is inserted here with the same 1, 1
				        	// arguments used for traced methods, so the insert below has a method
				        	// id to use.
				        	if (methodIdInfo == null)
				        	{
				        		methodIdInfo = tryStoreClassAndMethod(method, null, 1, 1);
				        	}
				        	
				        	// Parameter order is tracer name, group name, method id and tracer
				        	// parameters.
				        	PreparedStatement s = getPreparedStatement("insert into method_trace values (?, ?, ?, ?)");
				        	s.setString(1, tracerName);
				        	s.setString(2, tracerGroupName);
				        	s.setInt(3, methodIdInfo.getMethodId());
				        	s.setString(4, tracerParameters);
				        	s.execute();
						}
					
					}.executeTransaction();
					
					k++;
				}	                
	            
	            long end = System.currentTimeMillis();
	            fModuleFeedback.trace("Stored "+k+" tracers in "+(end - start));

			}
		
		}.executeTransaction();
	
		long end = System.currentTimeMillis();
		fModuleFeedback.trace("Stored details in "+(end - start));

	}

							
	public void IExecutableItem_executionAborted() 
	{
		fModuleFeedback.debug("IExecutableItem_executionAborted");
	}

	public boolean IExecutableItem_shouldStillExecute() 
	{
		return true;
	}
};

if (fQueue != null && !immediate)
	fQueue.IExecutionQueue_addExecutableItem(item);
else
	item.IExecutableItem_execute();	
		
	}
	
	/**
	 * Heartbeat callback; it ignores the timestamp and flushes with immediate false, so batches go
	 * to the queue when one exists.
	 */
	private final class DatabaseFlushBehavior implements ITimestampedRunnable 
	{
		public void ITimestampedRunnable_execute(long nowInMillis) 
		{
			executeDatabaseFlush(false);
		}
	}

	private void setManager(IConnectionManager manager) {
		this.manager = manager;
	}

	/**
	 * Fetches the shared ConnectionManager instance on first use and caches it; while Instance()
	 * returns null, every call asks again.
	 */
	private IConnectionManager getManager() {
		if (this.manager==null) {
			this.manager=ConnectionManager.Instance();
		}
		return this.manager;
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

	private void setCountLogSkippedMethodDetails(int countLogSkippedMethodDetails) {
		this.countLogSkippedMethodDetails = countLogSkippedMethodDetails;
	}

	private int getCountLogSkippedMethodDetails() {
		return countLogSkippedMethodDetails;
	}

	private void setCountLogSkippedClassDetails(int countLogSkippedClassDetails) {
		this.countLogSkippedClassDetails = countLogSkippedClassDetails;
	}

	private int getCountLogSkippedClassDetails() {
		return countLogSkippedClassDetails;
	}

	private void setCountLogMethodTracer(int countLogMethodTracer) {
		this.countLogMethodTracer = countLogMethodTracer;
	}

	private int getCountLogMethodTracer() {
		return countLogMethodTracer;
	}
	
	/**
	 * Flushes classes, methods not traced, methods traced, skip details and tracers in that order,
	 * each under its own list's lock. With immediate true the writes run inline in this order
	 * while each lock is held, so when tracers look up method ids, the methods of this flush have
	 * already gone through their store calls. An empty list still leads to a transaction with no
	 * inserts.
	 */
	private void executeDatabaseFlush(boolean immediate)
	{
		
		synchronized (fClassTraced) {
			storeClassTraced(immediate, fClassTraced);
		}	
		
		synchronized (fMethodsNotTraced) {
			storeMethodsNotTraced(immediate, fMethodsNotTraced);
		}	
		
		synchronized (fMethodsTraced) {
			storeMethodsTraced(immediate, fMethodsTraced);
		}	
		
		synchronized (fSkipClassDetails) {
			storeSkipClassDetails(immediate, fSkipClassDetails);
		}

		synchronized (fMethodTracers) {
			storeMethodTracers(immediate, fMethodTracers);
		}
	}

	/**
	 * Reports dynamic-instrumentation logging as enabled, unconditionally.
	 */
	public boolean ICompilerLog_isLogDynamicInstrEnabled()
	{
		return true;
	}

	public void ICompilerLog_saveLastMutatedClass(IModeledClass mutatedClass)
	{
		// nothing to do at this level
	}

	public void ICompilerLog_logLastMutatedClass() 
	{
		// nothing to do at this level
	}

	public void ICompilerLog_logFieldInjection(IModeledClass targetClass, String fieldName, String fieldDesc) 
	{
		
	}
}
