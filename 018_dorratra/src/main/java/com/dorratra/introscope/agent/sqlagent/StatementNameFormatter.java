/*
 * Builds metric keys and command-type labels for traced JDBC calls. getKey chooses the key by
 * statement kind: prepared statements use their first invocation argument or the SQL cached by
 * StatementToSQLMappingTracer, and plain statements with arguments combine the base name, the
 * connection URL and the normalized SQL. getConnection resolves the connection for that URL,
 * asking the statement first and falling back to the statement-to-connection cache. The static
 * error counter is shared by every instance.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sqlagent.hc2.SQLObjectKeyHelper;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 *  Used to format the metric name used for the invocation.
 */

public class StatementNameFormatter extends DatabaseNameFormatter {
	
	/**
	 * Debug logging of connection failures stops once this many happen in a row: with 50, failures
	 * 1 through 49 are logged and later ones are not until a success resets the counter.
	 */
	private static final int kDebugErrorClamp = 50; 
	
	private static volatile int nConsecutiveErrors = 0;
	
	public StatementNameFormatter(IAgent agent) {
		super(agent);
	}
	
	protected Connection getConnection(IModuleFeedbackChannel feedback, Object tracedObject) {
		Connection result = null;
		if(tracedObject != null) {
			if(tracedObject instanceof Statement) {
				Statement stmt = (Statement)tracedObject;
				try {
					try {
						result = stmt.getConnection();
					} catch (ThreadDeath td) {
						 // ThreadDeath is rethrown so that stopping the thread is not turned into
						 // a cache lookup.
						 throw td;
					} catch (Throwable t) {
						// Falls back to the connection recorded when the statement was created,
						// which may be null if none was cached.
						result = StatementToConnectionMappingTracer.getConnection(stmt);
					}
					// Reset after either path completes, even when the fallback found nothing, so
					// logging resumes.
					nConsecutiveErrors = 0;
			 } catch (Exception sqle) {
			 	if (++nConsecutiveErrors < kDebugErrorClamp)
				 	feedback.debug("An unexpected error occurred getting a database connection: ", sqle);
			 }
			} else if(tracedObject instanceof Connection) {
				result = (Connection) tracedObject;
			} else {
				feedback.debug("[StatementNameFormatter] unexpected traced object type: " + tracedObject.getClass().getName());
			}
		} else {
			feedback.debug("[StatementNameFormatter] traced object is null");
		}
		
		return result;
	}
	
	public String getCommandType(IModuleFeedbackChannel feedback, InvocationData data)
	{
		try
		{
			Object invocationObject = data.getInvocationObject();
			// A non-Statement invocation object throws ClassCastException here, which sends the
			// call to the superclass default.
			Statement stmt = (Statement) invocationObject;

			// Checked before PreparedStatement because CallableStatement extends PreparedStatement
			// and would otherwise be labeled "Prepared".
			if (stmt instanceof CallableStatement) return "Stored Procedures";
			if (!(stmt instanceof PreparedStatement)) return "Dynamic";
			return "Prepared";
		}
		catch (Exception e)
		{
			feedback.debug("An error occurred while attempting to get command type: ", e);
			return super.getCommandType(feedback, data);
		}
	}
	
	/**
	 *  Identify the proper key for the metric name of the traced invocation.
	 *  @param feedback	  feedback channel to be used for reporting errors.
	 *  @param basename	  The metric base name.
	 *  @param data       the data from the invocation.
	 *  @return			  An object that ABlameComponent knows how to 
	 *					  hash/compare for toString(), or null.
	 */
	public IBlameComponent getKey( IModuleFeedbackChannel feedback, String basename, InvocationData data)
	{

		Object invocationObject = data.getInvocationObject();
		Statement stmt = (Statement) invocationObject;
		if ( stmt != null ) { 
			if (stmt instanceof PreparedStatement)
			{
				if (data.getInvocationParameterCount() > 0)
				{
					// the parameter for the invocation...
					return ABlameComponent.getInstance(basename, data.getInvocationParameterAsObject(0));
				}
				else
				{
					return ABlameComponent.getInstance(basename, StatementToSQLMappingTracer.getSQL(stmt, true));
				}
			} 
			else if (stmt instanceof CallableStatement) 
			{	
				return ABlameComponent.getInstance(basename, StatementToSQLMappingTracer.getSQL(stmt, true));
			}
			else if (data.getInvocationParameterCount() > 0) 
			{
				try {
					String normalizedSQL = super.getNormalizedSQL(feedback, data);
					// Any throwable from normalizing or from the URL lookup yields a null key
					// below.
					Object URL = SQLObjectKeyHelper.getURL(data, feedback, getConnection(getFeedback(), invocationObject), this);
					return ABlameComponent.getArrayInstance(new Object[] { basename, URL, normalizedSQL });
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable t) {
					return null;
				}
			} else {
				return null;
			}
		}
		return null;
	}
	
	public Object getObjectKey(IModuleFeedbackChannel feedback, int probeId, InvocationData data)
	{
		// Always returns null, so this formatter supplies no object key.
		return null;
	}

}
