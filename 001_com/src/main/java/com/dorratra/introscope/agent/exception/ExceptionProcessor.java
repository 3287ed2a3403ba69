package com.dorratra.introscope.agent.exception;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.ReentrancyHandler;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The ExceptionProcessor class is used for thrown and caught exception (and his 
 * friend Stack Trace) processings.
 * The agent can be asked to collect all thrown and/or caught exceptions (actually
 * calling a ExceptionProcessor method on every exception event).
 * These collected exceptions have their stack trace recorded in the
 * accumulator for thrown or caught exceptions.
 */

public final class ExceptionProcessor
{
	
// STATIC ATTRIBUTES: -------------------------------------------------------
	public final static boolean kExceptionThrow = true;
	/**
	 * These two flag values select the accumulator: true for thrown exceptions, false for caught
	 * ones.
	 */
	public final static boolean kExceptionCatch = false;

	
	private static final ExceptionProcessor sExceptionProcessor = new ExceptionProcessor();
	/**
	 * Shared by every thread. getStackTrace holds its lock across the reset, the print and the
	 * read.
	 */
	private static final StackTracePrintStream sStackTracePrintStream = new StackTracePrintStream(new ByteArrayOutputStream(), 1024);
	
// STATIC METHODS; -----------------------------------------------------------
	
	// This method wraps the whole processings with try/catch statements
	public static void traceThrownException (Throwable theException, 
															String theClassName,
															String theMethodName)
	{
		
		try
		{
			
			sExceptionProcessor.reentrancyManagingTraceException (theException, 
																					theClassName, 
																					theMethodName, 
																					kExceptionThrow);
		}

		catch (ThreadDeath t)
		{
			// ThreadDeath is rethrown so a stopped thread still ends. Every other failure is
			// reported and then dropped, including a failure while reporting, so tracing does not
			// change how the instrumented method behaves.
			throw t;
		}		
				
		catch (Throwable t)
		{
			try {
				AgentShim.handleError ("A problem occurred while tracing a thrown exception", t);
			} catch (ThreadDeath td1) {
				throw td1;
			} catch (Throwable t1) {
				// nothing you can do about it
			}	
		}
	}
	
	
	// same as for thrown exceptions but here we collect the caught exceptions
	public static void traceCaughtException (Throwable theException, 
															String theClassName,
															String theMethodName)
	{
		
		try
		{
			
			sExceptionProcessor.reentrancyManagingTraceException (theException, 
																					theClassName, 
																					theMethodName, 
																					kExceptionCatch);
		}

		catch (ThreadDeath t)
		{
			// Same handling as in traceThrownException.
			throw t;
		}		
		
		catch (Throwable t)
		{
			try {
				AgentShim.handleError ("A problem occurred while tracing a thrown exception", t);
			} catch (ThreadDeath td1) {
				throw td1;
			} catch (Throwable t1) {
				// nothing you can do about it
			}	
		}
								
	}

	static AgentMetric debug_getThrowMetric () {
		Assertion.wilyAssert (false);
		IStringEveryEventDataAccumulator accumulator = sExceptionProcessor.getAccumulator (kExceptionThrow);
		Assertion.wilyAssert (false);
		return accumulator.IDataAccumulator_getMetric ();
	}
	
	static AgentMetric debug_getCatchMetric () {
		Assertion.wilyAssert (false);
		IStringEveryEventDataAccumulator accumulator = sExceptionProcessor.getAccumulator (kExceptionCatch);
		Assertion.wilyAssert (false);
		return accumulator.IDataAccumulator_getMetric ();
	}
	
//INTERNAL ATTRIBUTES: ------------------------------------------------------
	// This table prevents to log again and again exceptions in the same
	// throwable chain. Do not delete this table or you'll be flooded
	// in an infinte loop
	private final Map fExceptionLoggedTable;
	
	// See ReentrancyManager: Remove this field and you'll be flooded
		// because you call a method that create an exception, which calls a
		// method that creates an exception, ...
	private final ReentrancyHandler fExceptionReentrancyHandler = new ReentrancyHandler ();
	private IStringEveryEventDataAccumulator fCatchCollector;
	private IStringEveryEventDataAccumulator fThrowCollector;
	

// (NON STATIC) METHODS: ----------------------------------------------------
	
	//constructor
	private ExceptionProcessor ()
	{
		// Weak keys let a tracked exception be garbage collected. Throwable keeps Object's equals,
		// so an entry matches only the same exception object. The map is wrapped because many
		// threads trace at once.
		fExceptionLoggedTable = Collections.synchronizedMap (new WeakHashMap());
	}
	
	/**
	 * Synchronized and re-checked so that concurrent callers create only one accumulator. If
	 * creation fails, the field keeps its previous value and the error is only reported.
	 */
	private synchronized void createThrowCollector () {
		if ((fThrowCollector == null) || fThrowCollector.isRemoved ()) {
			try	{
				DataAccumulatorFactory factory =  AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
								
				fThrowCollector = factory.safeGetThrownExceptionDataAccumulator ("Exceptions:Thrown Exceptions Log");	
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
				try {
					AgentShim.handleError ("A problem occurred while creating the accumulator for thrown exceptions", t);
				} catch (ThreadDeath td1) {
					throw td1;
				} catch (Throwable t1) {
					// nothing you can do about it
				}	
			}
		}
	}
	
	private synchronized void createCatchCollector () {
		if ((fCatchCollector == null) || fCatchCollector.isRemoved ()) {
			
			try	{
				DataAccumulatorFactory factory =  AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
				
				fCatchCollector = factory.safeGetCaughtExceptionDataAccumulator ("Exceptions:Caught Exceptions Log");	
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
				try {
					AgentShim.handleError ("A problem occurred while creating the accumulator for caught exceptions", t);
				} catch (ThreadDeath td1) {
					throw td1;
				} catch (Throwable t1) {
					// nothing you can do about it
				}	
			}
		}
	}

	/**
	 * A removed accumulator is replaced the next time it is used, not when it is removed.
	 */
	private IStringEveryEventDataAccumulator getThrowCollector () {
		if ((fThrowCollector == null) || fThrowCollector.isRemoved ()) {
			createThrowCollector ();
		}
		return fThrowCollector;
	}
	
	private IStringEveryEventDataAccumulator getCatchCollector () {
		if ((fCatchCollector == null) || fCatchCollector.isRemoved ()) {
			createCatchCollector ();
		}
		return fCatchCollector;
	}
	
	private IStringEveryEventDataAccumulator getAccumulator (boolean throwOrCatch)
	{
		if (throwOrCatch == kExceptionThrow)
			return getThrowCollector();
		else
			return getCatchCollector (); // throwOrCatch should be kCatch
	}
	

	// Thread Reentrancy Detection: a thread may only enter the exception
	// processing once at a time, so exceptions raised while processing an
	// exception are not traced again.
	private ReentrancyHandler getExceptionReentrancyHandler ()
	{
		return fExceptionReentrancyHandler;
	}	
	
	
	public final void reentrancyManagingTraceException (Throwable theException, 
															String theClassName,
															String theMethodName,
															boolean throwOrCatch) {
															
		// do not handle exceptions if the metric turned off the corresponding tracking
		if (! isShutoff(throwOrCatch)) {
			Thread currentThread = Thread.currentThread();	
			// This is false when the current thread is already tracing, so an exception raised
			// during tracing is not traced again.
			boolean doingWork = getExceptionReentrancyHandler().allowsEntry (currentThread);
	
			try	{
				if (doingWork) {
					traceException (theException, theClassName, theMethodName, throwOrCatch);
				} 
			} catch (ThreadDeath td1) {
				throw td1;
			} catch (Throwable e) {
				// nothing we can do about it
			} finally {
				// Leave only after a successful entry, and do it in finally so that a failed trace
				// does not lock the thread out for good.
				if (doingWork) {
					getExceptionReentrancyHandler().leave (currentThread);
				}
			}
		}
	}

	
	private boolean isShutoff (boolean throwOrCatch) {
		// tracking is off when the accumulator's metric is shut off
		IStringEveryEventDataAccumulator accumulator = getAccumulator(throwOrCatch);
		// This check runs before any reentrancy bookkeeping. A shut-off metric skips the whole
		// trace.
		return AgentShim.getAgentShim().IAgentShim_isMetricShutOff(accumulator.IDataAccumulator_getMetric());
	}
	
	/*
	 * Records the stack trace of an exception that has not been tracked yet
	 * in the accumulator for thrown or caught exceptions.
	 */
	private void traceException (Throwable theException, 
										 String theClassName,
										 String theMethodName,
										 boolean throwOrCatch)
	{
		//have we already tracked this exception? If so do not process
		if (fExceptionLoggedTable.get (theException) == null) {  
			
			// OK, at this point we have not yet tracked this exception.  However,
			// this is a good opportunity to prune our hashtable.
			if (fExceptionLoggedTable.size() > 100) {
				// Keeps the table at roughly 100 entries; after a clear, an exception seen earlier
				// can be recorded again. One table serves both kinds, so an exception already
				// recorded as thrown is not recorded again as caught.
				fExceptionLoggedTable.clear();
			}
		
			// remember that this exception is now being tracked
			fExceptionLoggedTable.put (theException, ""); // value does not matter
	
			//this contains the stack
			String theStackTrace = getStackTrace (theException);  
            IStringEveryEventDataAccumulator accumulatorToUse = getAccumulator (throwOrCatch);

            // A null accumulator means creation failed, and the stack trace is dropped.
            if (accumulatorToUse != null) {
            	accumulatorToUse.IStringEveryEventDataAccumulator_addString (theStackTrace);
            }
		}
	}


	/**
	 * This method is charged to get the stack associated with a Throwable
	 */
	private final String getStackTrace (Throwable t) {
		String result;
	
		synchronized (sStackTracePrintStream) {
			// Clear the previous trace first, because the stream is reused across calls.
			sStackTracePrintStream.reset();
			t.printStackTrace (sStackTracePrintStream);
			result = sStackTracePrintStream.getString ();
		}
		
		return result;
	
	}


}
