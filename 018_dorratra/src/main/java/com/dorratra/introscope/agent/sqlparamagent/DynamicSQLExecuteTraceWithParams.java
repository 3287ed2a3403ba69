/*
 * Adds SQL details to the parameters of the call that encloses a dynamic SQL execution. On start
 * it peeks at the virtual stack and, if an element is there, registers a callback on it. When that
 * callback runs later, it may add the statement's connection URL. When the call has an argument,
 * it also adds that first argument's text as "SQL With Variables", cut to the configured length,
 * and removes any "SQL:" entry. The tracer is shut off when the configuration does not show SQL
 * parameters.
 */
package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class DynamicSQLExecuteTraceWithParams extends ASingleInstanceTracerFactoryHC {
    public final IModuleFeedbackChannel fFeedback;
    public static final Module kModule = SQLAgentConfiguration.kModule;
    protected final SQLAgentConfiguration fConfiguration;
    private static final String kSQLWithVarsParamName = "SQL With Variables";

    /**
     * Fixed at construction from shouldShowSQLParams, so a later change of that setting does not
     * reach tracers that already exist.
     */
    private final boolean isShutOff;
    
    @SuppressWarnings("deprecation")
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance;
    }

    public DynamicSQLExecuteTraceWithParams(IAgent agent,
                                   AttributeListing parameters,
                                   ProbeIdentification probe,
                                   Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fConfiguration = SQLAgentConfiguration.getInstance(agent);
        fFeedback = fConfiguration.fFeedback;
        isShutOff = !(fConfiguration.shouldShowSQLParams());
    }

    public boolean ITracerFactory_isShutoff() {
        return isShutOff;
    }

    // registers a callback that adds the connection URL and the SQL text to the caller's parameters
    public void ITracer_startTrace(int tracerIndex, final InvocationData data) {
        // The element on top of the virtual stack receives the callback. With an empty stack
        // nothing is registered, and no SQL is added.
        IStackElement previousElement = VirtualStack.peek();
        if (previousElement != null) {
            previousElement.setParameterCallback(new IInvocationDataParameterCallback() {
                // This data parameter shadows the startTrace argument, so the statement and SQL
                // text come from the invocation passed when the callback runs.
                public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map) {
                    if (fConfiguration.shouldShowConnUrl()) {
                        Object fInvObj = data.getInvocationObject();
                        if (fInvObj != null && fInvObj instanceof Statement) {
                            Statement stmt = (Statement)fInvObj;
                            try {
                                Connection conn = stmt.getConnection();
                                if (conn != null) {
                                    // An SQLException from getConnection is ignored and the URL is
                                    // simply left out. Any other throwable is logged only at debug
                                    // level. In both cases the SQL text below is still added.
                                    String connectionURL = SQLNameFormatterUtilities.getSafeCachedURL(fFeedback, conn);
                                    if (connectionURL != null) {
                                        map.put("Connection URL", connectionURL);
                                    }
                                }
                            } catch (SQLException sqex) {
                                ; // ignore
                            } catch (Throwable t) {
                                // unexpected
                                if (fFeedback.isDebugEnabled(kModule)) {
                                    fFeedback.debug(kModule, "Problem getting db connection URL from db statement", t);
                                }
                            }
                        }
                    }
                    if (data.getInvocationParameterCount() >= 1) {
                        String sqlString = data.getInvocationParameterAsObject(0).toString();
                        // With a normalized max length of 10, a 9-character string is stored
                        // whole. A 25-character string becomes its first 10 characters plus "...".
                        // A string of exactly 10 characters also takes the second branch, so it is
                        // stored whole with "..." appended.
                        if ( sqlString.length() < fConfiguration.getNormalizedMaxSQLLength() ) {
                            map.put(kSQLWithVarsParamName, sqlString);
                        }
                        else {
                            map.put(kSQLWithVarsParamName, sqlString.substring(0, fConfiguration.getNormalizedMaxSQLLength())+ "...");
                        }
                        
                        // Drops the plain "SQL:" entry so the map carries only the "SQL With
                        // Variables" form; this happens only when an argument was present.
                        map.remove("SQL:");
                    }
                }
            });
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    }

    public void doOnStartTrace(int tracerIndex,
                               IStackElement element,
                               ITransactionElement transactionElement) {
    }

    public void doOnEndTrace(int tracerIndex,
                             IStackElement element,
                             ITransactionElement transactionElement) {
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement element) {
    }
}
