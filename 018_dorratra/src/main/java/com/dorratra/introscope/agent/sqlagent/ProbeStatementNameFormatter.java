/*
 * Builds metric names and blame keys for calls whose first parameter is a statement id. The id is
 * resolved to a Statement through the aged cache of ProbeStatementIdToStatementMappingTracer, and
 * the SQL, command type and query type that ProbeStatementToSQLMappingTracer recorded for that
 * statement in the current thread's map are substituted into the name's placeholders. The
 * connection and URL come from the statement's getConnection. Missing data never fails the call;
 * each value falls back to a fixed string such as "Unknown SQL", "Dynamic" or "Unknown Driver".
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sqlagent.hc2.SQLObjectKeyHelper;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.jdbc.SQLNameFormatterUtilities;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Formats the name of a metric to include database name and command type.
 */
public class ProbeStatementNameFormatter implements ICacheableBlameKeyNameFormatter,ICallbackOnObjectKeyNotFound {

	/**
	 * Cap on debug messages in getConnection: they are logged only while nConsecutiveErrors is
	 * below this value, and each completed lookup resets the count to zero.
	 */
	private static final int kDebugErrorClamp = 50;

	/**
	 * Static, so one count is shared by every formatter instance and every thread.
	 */
	private static volatile int nConsecutiveErrors = 0;
	
    private IModuleFeedbackChannel fFeedback;
    private IStringLocalizer fLocalizer;
    private SQLAgentConfiguration fConfiguration;
    
    /**
     * Kept as char arrays for WilyStringBuilder.indexOf, and their lengths give the end of the
     * replaced range; for example "{sql}" found at index 10 replaces characters 10 to 15.
     */
    private static final char[] kUrlPlaceHolder                         = (new String("{url}")).toCharArray();
    private static final char[] kDatabasePlaceHolder                    = (new String("{database}")).toCharArray();
    private static final char[] kCommandTypePlaceHolder                 = (new String("{commandtype}")).toCharArray();
    private static final char[] kQueryTypePlaceHolder                 = (new String("{querytype}")).toCharArray();
    private static final char[] kNormalizedSQLPlaceHolder               = (new String("{sql}")).toCharArray();

    /**
     * Key under which normalized SQL is cached in an InvocationData;
     * ProbeStatementIdToStatementMappingTracer.getCreationSQL reads it and fills it on a miss.
     */
    public static final String kNormalizedDynamicSQLCacheKey = "com.dorratra.introscope.agent.sqlagent.dynamic.query.normalized.sql.cache";
    
    /**
     * Create a name Builder for each thread.
     */
    private static ThreadLocal NameFormatterBuilder = new ThreadLocal ()
    {
        protected Object initialValue()
        {
            // Runs once per thread, so each thread reuses a single builder. INameFormatter_format
            // resets it with setString, so it must not be held across calls.
            return new WilyStringBuilder ();
        }
    };
     
    public ProbeStatementNameFormatter (IAgent agent)
    {
        fFeedback = agent.IAgent_getModuleFeedback ();
        fLocalizer = agent.IAgent_getStringLocalizer ();
        fConfiguration = SQLAgentConfiguration.getInstance(agent);
    }

	/**
	 * Looks up the statement by the id passed as the first parameter.
	 */
	private Statement getStatement(InvocationData data) {
		// Stays null when parameters are unavailable or when no statement is cached under the id.
		Statement stmt = null;
		if (data.hasInvocationParametersAvailable()) {
		    // Parameter 0 is the id, the String that ProbeStatementIdToStatementMappingTracer
		    // stored as the traced method's return value.
		    Object key = data.getInvocationParameterAsObject(0);
		    stmt = ProbeStatementIdToStatementMappingTracer.getStatement(key);
		} 
		
		return stmt;
	}

	/**
	 * Get StatementName and perform metric name substitutions.
	 */
    public String INameFormatter_format (String name, InvocationData data) {
    	// Defaults to the template, so a null name or any failure returns the name unformatted.
    	String result = name;
        try {
            if ( name != null ) {
                WilyStringBuilder bldr = (WilyStringBuilder)NameFormatterBuilder.get ();
                bldr.setString ( name );
                // Resolved once and shared by every substitution. A null statement is allowed, and
                // each getter then returns its fallback, such as "Dynamic" or "Unknown SQL".
                Statement stmt = getStatement(data);

            // indexOf runs once per placeholder, so only its first occurrence is replaced;
            // "{sql}/{sql}" keeps the second "{sql}" as literal text.
            int dbIndex = bldr.indexOf ( kDatabasePlaceHolder );
            if (dbIndex >= 0) {
                bldr = bldr.replace(dbIndex, dbIndex + kDatabasePlaceHolder.length, getDatabaseName(fFeedback, data, stmt));
            }
            
            int cmdIndex = bldr.indexOf ( kCommandTypePlaceHolder );
            if (cmdIndex >= 0) {
                bldr = bldr.replace(cmdIndex, cmdIndex + kCommandTypePlaceHolder.length, getCommandType(fFeedback, data, stmt));
            }
            
            int queryIndex = bldr.indexOf ( kQueryTypePlaceHolder );
            if (queryIndex >= 0) {
                bldr = bldr.replace(queryIndex, queryIndex + kQueryTypePlaceHolder.length, getQueryType(fFeedback, data, stmt));
            }
            
            int sqlIndex = bldr.indexOf ( kNormalizedSQLPlaceHolder);
            if (sqlIndex >= 0) {
                bldr = bldr.replace(sqlIndex, sqlIndex + kNormalizedSQLPlaceHolder.length, getNormalizedSQL(fFeedback, data, stmt));
            }

            int urlIndex = bldr.indexOf ( kUrlPlaceHolder );
            if (urlIndex >= 0) {
                bldr = bldr.replace(urlIndex, urlIndex + kUrlPlaceHolder.length, getURL(fFeedback, data, stmt));
            }

                result = bldr.toString();
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so stopping a thread still works; any other throwable is
            // logged and the template is returned.
            throw td;
        } catch (Throwable t) {
			// Logging is guarded too, so a failing feedback channel cannot escape from formatting.
			try {
				fFeedback.error ("An error occurred formatting database name.");
				fFeedback.verbose (t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable e)
			{
			}		                
        }

        return result;
    }

    /**
     * Retrieves the URL from the connection of the traced object.
     */
    public String getURL(IModuleFeedbackChannel feedback, InvocationData data, Statement stmt) {
        // The connection comes from the statement looked up by id.
        Connection c = getConnection(feedback, stmt);
        return SQLNameFormatterUtilities.getSafeCachedURL(feedback, c);

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getURL(IModuleFeedbackChannel feedback, InvocationData data, Object obj)
    {
    	Statement stmt = getStatement(data);
    	// A Connection argument is used directly. Any other value, including null, falls back to
    	// the connection of the statement looked up by the id in data.
    	Connection c = obj instanceof Connection ? (Connection)obj : getConnection(feedback, stmt);
        return SQLNameFormatterUtilities.getSafeCachedURL(feedback, c);
    }


    protected Connection getConnection(IModuleFeedbackChannel feedback, Object tracedObject) {
        Connection result = null;
        if ( tracedObject != null ) {
            if ( tracedObject instanceof Statement ) {
                // This is a statement
                Statement stmt = (Statement)tracedObject;
                try {
                    try {
                        // Any failure other than ThreadDeath is swallowed here and leaves the
                        // result null, so execution still reaches the counter reset below.
                        result = stmt.getConnection();
                    } catch (ThreadDeath td) {
                        throw td;
                    } catch (Throwable e) {
                    }
                    nConsecutiveErrors = 0;
                } catch ( Exception sqle ) {
                    ++nConsecutiveErrors;
                    if (nConsecutiveErrors < kDebugErrorClamp) {
                        feedback.debug("An unexpected error occurred getting a database connection: ", sqle);
                    }
                }
            } else if ( tracedObject instanceof Connection ) {
                result = (Connection)tracedObject;
            } else {
                // Other types give a null connection, with a debug message instead of an
                // exception.
                feedback.debug("[StatementNameFormatter] unexpected traced object type: " + tracedObject.getClass().getName() );
            }
        } else {    
            feedback.debug("[StatementNameFormatter] traced object is null" );
        }
        return result;
    }
    
    /****************************************************************************
     * Returns the command type recorded for the statement.
     */
    public String getCommandType(IModuleFeedbackChannel feedback, InvocationData data, Object statement) {
        try {
            Statement stmt = (Statement)statement;
            // A null record type means nothing was recorded for this statement on this thread, and
            // the result is reported as "Dynamic". "Unknown" is returned only when an exception is
            // thrown, such as a ClassCastException for a non-Statement argument.
            String commandType = ProbeStatementToSQLMappingTracer.getSQLType(stmt);
            if (commandType != null) {
                return commandType;
            } else {
                return "Dynamic";
            }
        } catch (Exception e) {
            feedback.debug("An error occurred while attempting to get command type: ", e);
            return "Unknown";
        }
    }
    
    /**
     * Returns the query type recorded for the statement.
     */
    public String getQueryType(IModuleFeedbackChannel feedback, InvocationData data, Object statement) {
        try {
            Statement stmt = (Statement)statement;
            // Falls back to "Query" when no record exists, which matches the recorder's own
            // default for SQL not starting with update, delete or insert.
            String queryType = ProbeStatementToSQLMappingTracer.getSQLOPType(stmt);
            if (queryType != null) {
                return queryType;
            } else {
                return "Query";
            }
        } catch (Exception e) {
            feedback.debug("An error occurred while attempting to get query type: ", e);
            return "Unknown";
        }
    }    

    
    /**
     * @override
     */
    public IBlameComponent getKey (IModuleFeedbackChannel feedback, String name, InvocationData data ) {
        // The blame key is an array of name, URL and normalized SQL. The result is null when there
        // is no id, no cached statement, or any failure while building the key.
        Object key = data.getInvocationParameterAsObject(0);
        if (key != null) {
            Statement stmt = ProbeStatementIdToStatementMappingTracer.getStatement(key);
            if (stmt != null) {
                try {
                    String normalizedSQL = getNormalizedSQL(feedback, data, stmt);
                    // This formatter is passed to the helper as its ICallbackOnObjectKeyNotFound.
                    Object URL = SQLObjectKeyHelper.getURL(data, feedback, getConnection(feedback, stmt), this);
                    return ABlameComponent.getArrayInstance(new Object [] {name, URL, normalizedSQL});
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t) {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Object getObjectKey(IModuleFeedbackChannel feedback, int tracerIndex, InvocationData data)
	{
		// Always null, so this formatter supplies no per-object key.
		return null;
	}
        

    public String getNormalizedSQL(IModuleFeedbackChannel feedback, InvocationData data, Statement stmt) {
        // The stored SQL was already normalized to the configured maximum length when
        // ProbeStatementToSQLMappingTracer recorded it.
        return getNormalizedSQL(feedback, data, fConfiguration.getNormalizedMaxSQLLength(), stmt);
    }

    public String getDatabaseName(IModuleFeedbackChannel feedback, InvocationData data, Statement stmt) {

        String name = null;
        
        try {
            Connection conn = getConnection(feedback, stmt);
            SQLNameFormatterUtilities utilities = SQLNameFormatterUtilities.getInstance();
            // conn has the static type Connection, which selects the Object overload of getURL.
            // That overload uses conn when it is non-null and otherwise resolves the statement
            // again from data.
            name = utilities.getFormattedString(conn, getURL(feedback, data, conn), fFeedback, fLocalizer);
        } catch (Exception e) {
        }
        
        // Covers both a null result from the formatter and any exception swallowed above.
        if (name == null) {
            name = "Unknown Driver";
        }
        
        return name;
    }
    
    public static String getNormalizedSQL(IModuleFeedbackChannel feedback, InvocationData data, int maxLength, Statement stmt) {
        String normalizedSQLForMetricName = null;
        try {
            // Reads the metric-name variant from the current thread's map. It returns null for a
            // null statement or when nothing was recorded, which becomes "Unknown SQL" below.
            normalizedSQLForMetricName = ProbeStatementToSQLMappingTracer.getSQL(stmt);
        } catch (Throwable e) { 
            normalizedSQLForMetricName = null;
            try {
                feedback.error("Failed to normalize SQL.");
                feedback.verbose(e);
            } catch (Throwable eaten) {
            }
        }
        if (normalizedSQLForMetricName == null) {
            normalizedSQLForMetricName = "Unknown SQL";
        }
        return normalizedSQLForMetricName;
    }

    public static String getNormalizedSQLForUserView(IModuleFeedbackChannel feedback, InvocationData data, int maxLength, Statement stmt) {
        // Passing false selects the user-view variant. Unlike getNormalizedSQL, this call is not
        // wrapped in a catch, so its exceptions reach the caller.
        String normalizedSQLForUserView = ProbeStatementToSQLMappingTracer.getSQL(stmt, false);
        if (normalizedSQLForUserView == null) {
            normalizedSQLForUserView = "Unknown SQL";
        }
        return normalizedSQLForUserView;
    }
		
}
