/*
 * Attaches bind parameters, prepare-time SQL and optionally the connection URL and a resolved SQL
 * string to the stack element that encloses a prepared statement's execute call. At start it
 * fetches the statement's bind map, filled earlier by PrepStmtSetTracer, from the shared bucket,
 * and installs a callback on the element returned by VirtualStack.peek. The callback does all the
 * work: handlePreparedStatement calls getStatementParameters, then may build the resolved SQL, and
 * the result is merged into the parameter map the element hands in. Finishing and the doOn hooks
 * do nothing. The tracer is shut off unless showing SQL params is configured.
 */
package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.sqlagent.StatementToSQLMappingTracer;
import com.dorratra.introscope.agent.sqlagent.hc2.StatementToConnectionMappingTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.jdbc.SQLNameFormatterUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class SQLExecuteTraceWithParams extends ASingleInstanceTracerFactoryHC {

    public final IModuleFeedbackChannel fFeedback;
    public static final Module kModule = SQLAgentConfiguration.kModule;
  
    /**
     * Map keys under which the prepare-time SQL and the connection URL are reported.
     */
    public static final String kSQLatInitPrepare = "SQL at Initial Prepare";
    public static final String kTruncatedSuffix = "...";
    public static final String kConnURLParamName = "Connection URL";
    
    /**
     * Shared configuration instance, also the source of the bucket holder and feedback channel.
     */
    protected final SQLAgentConfiguration fConfiguration;
    private final BucketHolder bucketHolder;
    private final boolean isShutOff;
    
    
	public SQLExecuteTraceWithParams(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		
        this.fConfiguration = SQLAgentConfiguration.getInstance(agent);
        // The same bucket holder that PrepStmtSetTracer fills with bind maps.
        this.bucketHolder = BucketHolder.getInstance(this.fConfiguration);
        this.fFeedback = fConfiguration.fFeedback;
        isShutOff = !fConfiguration.shouldShowSQLParams();
	}

	public boolean ITracerFactory_isShutoff() {
		return isShutOff; 
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}

	@SuppressWarnings({ "deprecation" })
	private Map<String,String> getStatementParameters(PreparedStatement prepStmt, Map<String, String> paramList) {
		// Null when no prepare-time SQL is known for this statement.
		String sqlString = StatementToSQLMappingTracer.getRawSQL(prepStmt);		
		
		// if there were no prepare call bindings
		if (paramList == null) {
			// A fresh map lets the SQL and URL still be reported when no setter was recorded; a
			// non-null map is added to directly.
			paramList = new HashMap<String, String>();
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule, "Prepared statement has no parameter bindings: "+ sqlString);
			}
		}
		
		// if there was a prepare call binding set rawSQL
		if (sqlString != null) {
			// With the default limit of 400, a 500-character SQL string is stored as its first 400
			// characters plus "...".
			if (sqlString.length() < fConfiguration.getNormalizedMaxSQLLength()) {
				paramList.put(kSQLatInitPrepare, sqlString);
			} else {
				paramList.put(kSQLatInitPrepare, sqlString.substring(0,fConfiguration.getNormalizedMaxSQLLength())+kTruncatedSuffix);
			}
		} else if (fFeedback.isDebugEnabled(kModule)) {
			fFeedback.debug(kModule, "Prepared statement has no raw SQL mapping, class:  "+ prepStmt.getClass().getCanonicalName());
		}
		
		// if configured and connection attached to prepared statement set connection URL
		if (fConfiguration.shouldShowConnUrl()) {
			// Null when no connection is known for the statement, in which case no URL is added.
			Connection conn = StatementToConnectionMappingTracer.getConnection(prepStmt);

			if ((conn != null) && (conn != null)) {
				String connectionURL = SQLNameFormatterUtilities.getSafeCachedURL(fFeedback, conn);
				if (connectionURL != null) {
					paramList.put(kConnURLParamName, connectionURL);
				}
			}
		}
		return paramList;
	}
	
	/**
	 * Collects the statement parameters and, if configured, builds the
	 * "Resolved SQL" statement and puts it into the returned map.
	 * 
	 * @param prepStmt
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	private Map<String,String> handlePreparedStatement(PreparedStatement prepStmt,Map<String,String> params) throws SQLException{
		// getStatementParameters returns a non-null map even when params is null.
		Map<String,String> paramList = getStatementParameters(prepStmt,params);
		
		//no bind parameters, nothing to resolve
		if (params == null) return paramList; 
		
		//build and set "resolved SQL" parameter
		if (fConfiguration.resolveBindParams()) {
			// Resolution works from the stored copy, which may already be truncated.
			String sqlStatement = paramList.get(kSQLatInitPrepare);
			if (sqlStatement != null) {
				// use String.tokenize to get ? symbols and put the right value in place
				StringTokenizer stringTokenizer = new StringTokenizer(sqlStatement, "?");
				StringBuilder resolvedPreparedStatement = new StringBuilder();
				int statementCounter = 0;
				while (stringTokenizer.hasMoreTokens()) {
					resolvedPreparedStatement.append(stringTokenizer.nextToken());
					// Pre-increment makes the first token use "SQL Bind Param1", matching the
					// 1-based positions recorded by PrepStmtSetTracer.
					Object param = paramList.get(PrepStmtSetTracer.kSqlBindParamKey + ++statementCounter);
					//can be null if every param was not yet set, never mind, we still want the SqlString
					if (param != null) {
						resolvedPreparedStatement.append(param);
					}
				}
				// Added under its own key next to the raw SQL and the individual bind values.
				paramList.put("SQL Resolved", resolvedPreparedStatement.toString());
			}
		}
		return paramList;
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		final Object invocationObject = data.getInvocationObject();
		// Read now and captured by the callback, so it is the map present when execution starts.
		final Map<String,String> paramList = bucketHolder.getParamListFromBucket(invocationObject);
		// The element that will receive the parameters; without one, nothing is attached.
		IStackElement previousElement = VirtualStack.peek();
		
		if ((invocationObject instanceof PreparedStatement) && (previousElement != null)) {		
			IInvocationDataParameterCallback callback = new IInvocationDataParameterCallback() {
				public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
					try {
						PreparedStatement prepStmt = (PreparedStatement) invocationObject;
						Map<String, String> resolved = handlePreparedStatement (prepStmt,paramList);
						parameters.putAll(resolved);
						// When the prepare-time SQL was added, any "SQL:" entry already in the
						// element's parameters is dropped.
						if (parameters.containsKey(kSQLatInitPrepare)) {
							parameters.remove("SQL:");
						}
					} catch (SQLException exc) {
						fFeedback.error(kModule, "Caught SQLException while resolving parameters");
						if (fFeedback.isDebugEnabled()) {
							fFeedback.debug(kModule, "SQLException:", exc);
						}
					} catch (Error e) {
						fFeedback.error(kModule, "Caught Exception while resolving parameters");
						if (fFeedback.isDebugEnabled()) {
							fFeedback.debug(kModule, "Exception:", e);
						}
						throw e;
					}
				}
			};
			// Nothing is resolved here; the work runs only when the element calls
			// IInvocationDataParameterCallback_addParameters.
			previousElement.setParameterCallback(callback);
		} else {
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "SQLExecuteTraceWithParams no previous element to decorate on invocation " + data.getProbeInformation().getProbeIdentification().getProbeClassName());
		}
	}
	
	/**
	 * Nothing to do at finish, since the callback holds all the work.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {}
}
