/*
 * Builds database metric names by filling placeholders in a name template, and derives SQL text
 * and blame keys from a traced JDBC call. INameFormatter_format copies the template into a
 * per-thread builder and replaces {database}, {commandtype}, {sql} and {url} in turn, each value
 * coming from a getter that reads the InvocationData. Subclasses decide, through getConnection,
 * how a Connection is reached from the invocation object. The normalized SQL is cached in the
 * InvocationData under kNormalizedDynamicSQLCacheKey and in the raw-to-normalized mapping of
 * StatementToSQLMappingTracer, so repeated lookups for one call reuse it. Lookup failures give
 * fixed texts such as "Unknown Driver" or "Unknown SQL" rather than exceptions.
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
 * A database name formatter is the base class for the various name formatting
 * classes for database calls.
 */
public abstract class DatabaseNameFormatter implements ICacheableBlameKeyNameFormatter,
                                                       ICallbackOnObjectKeyNotFound
{
    /** The feedback module. */
    private IModuleFeedbackChannel fFeedback;

    /** The string localizer. */
    private IStringLocalizer fLocalizer;

    /** The configuration object for this instance. */
    private SQLAgentConfiguration fConfiguration;

    /**
     * Placeholders are kept as char arrays because the builder's indexOf and replace take them,
     * and each array's length gives the span to cut out.
     */
    private static final char[] kUrlPlaceHolder = (new String("{url}")).toCharArray();

    private static final char[] kDatabasePlaceHolder = (new String("{database}")).toCharArray();

    private static final char[] kCommandTypePlaceHolder = (new String("{commandtype}")).toCharArray();

    private static final char[] kNormalizedSQLPlaceHolder = (new String("{sql}")).toCharArray();

    /**
     * DynamicSQLExecuteTimer declares the same string as its cache key, so both classes read and
     * write one entry in the InvocationData.
     */
    public static final String kNormalizedDynamicSQLCacheKey= 
        "com.dorratra.introscope.agent.sqlagent.dynamic.query.normalized.sql.cache";

    /** Counts SkipClass messages*/
    private static int fCounter = 0;
    
    /** Maximum number of SkipClass messages reported*/
    private static final int kMaxCounter = 100;
    /** 
    * Per-thread builder reused for formatting names.
    */
    private static ThreadLocal NameFormatterBuilder = new ThreadLocal() 
    {
        // One builder per thread lets concurrent formatting calls work without locking, and the
        // builder is reused across calls instead of being allocated each time.
        protected Object initialValue() 
        {
            return new WilyStringBuilder();
        }
    };

    /**
     * Constructor.
     */
    public DatabaseNameFormatter(IAgent agent)
    {
        fFeedback = agent.IAgent_getModuleFeedback();
        fLocalizer = agent.IAgent_getStringLocalizer();
        // The configuration supplies the maximum SQL length used when normalizing.
        fConfiguration = SQLAgentConfiguration.getInstance(agent);
    }
    
    public String INameFormatter_format(String name, InvocationData data)
    {
        // Defaulting to the input means a null name, or any failure below, returns the template
        // unchanged.
        String result = name;

        try
        {
            if (name != null)
            {
                /* Replace the place holders with database specific information. */
                WilyStringBuilder bldr = (WilyStringBuilder) NameFormatterBuilder.get();
                // Resetting the builder to the template discards whatever the previous call on
                // this thread left in it.
                bldr.setString(name);
                
                /* Database name substitution. */
                int dbIndex = bldr.indexOf(kDatabasePlaceHolder);
                // Only the first occurrence of each placeholder is replaced, in the order
                // database, command type, SQL, URL. For example, "{database}|{commandtype}"
                // becomes "<db name>|Unknown" with this class's command type.
                if (dbIndex >= 0)
                {
                    bldr = bldr.replace(dbIndex, dbIndex + kDatabasePlaceHolder.length,
                                        getDatabaseName(fFeedback, data));
                }
    
                /* Command type substitution. */
                int cmdIndex = bldr.indexOf(kCommandTypePlaceHolder);
                if (cmdIndex >= 0)
                {
                    bldr = bldr.replace(cmdIndex, cmdIndex + kCommandTypePlaceHolder.length,
                                        getCommandType(fFeedback, data));
                }
    
                /* Normalized SQL substitution. */
                int sqlIndex = bldr.indexOf(kNormalizedSQLPlaceHolder);
                if (sqlIndex >= 0)
                {
                    bldr = bldr.replace(sqlIndex, sqlIndex + kNormalizedSQLPlaceHolder.length,
                                        getNormalizedSQL(fFeedback, data));
                }
    
                /* URL substitution. */
                int urlIndex = bldr.indexOf(kUrlPlaceHolder);
                if (urlIndex >= 0)
                {
                    bldr = bldr.replace(urlIndex, urlIndex + kUrlPlaceHolder.length,
                                        getURL(fFeedback, data));
                }

                result = bldr.toString();
            }
        }
        catch (ThreadDeath td)
        {
            // ThreadDeath is rethrown so a stopped thread still terminates. Every other throwable
            // is only reported.
            throw td;
        }
        catch (Throwable t)
        {
            // Reporting is wrapped again so that a failing feedback channel cannot throw out of
            // the formatter.
            try
            {
                fFeedback.error("An error occurred formatting database name.");
                fFeedback.verbose(t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable tt)
            {
                // ignored
            }
        }

        return result;
    }

    public String getURL(IModuleFeedbackChannel feedback, InvocationData data)
    {
        // The connection comes from the subclass's getConnection, applied to the invocation
        // object.
        Connection c = getConnection(feedback, data.getInvocationObject());
        return SQLNameFormatterUtilities.getSafeCachedURL(feedback, c);
    }

    public String getURL(IModuleFeedbackChannel feedback, InvocationData data, Object conn)
    {
        // When the caller already holds a Connection, as getDatabaseName does, it is used directly
        // and the second lookup through getConnection is skipped. This is also the callback used
        // by SQLObjectKeyHelper.
        Connection c = (conn instanceof Connection) ?
            (Connection) conn :
            getConnection(feedback, data.getInvocationObject());

        return SQLNameFormatterUtilities.getSafeCachedURL(feedback, c);
    }

    /**
     * Get the configuration object.
     */
    protected SQLAgentConfiguration getConfiguration()
    {
        return fConfiguration;
    }

    /**
     * Get the connection from the invocation object.
     */
    protected abstract Connection getConnection(
        IModuleFeedbackChannel feedback, Object tracedObject);

    /**
     * Get the database name based on an invocation object.
     */
    public String getDatabaseName(IModuleFeedbackChannel feedback, InvocationData data)
    {
        String name = null;
        try
        {
            Connection conn = getConnection(feedback, data.getInvocationObject());
            SQLNameFormatterUtilities utilities = SQLNameFormatterUtilities.getInstance();
            // The same connection is passed to getURL so the URL and the formatted name refer to
            // one connection.
            name = utilities.getFormattedString(conn, getURL(feedback, data, conn), fFeedback, fLocalizer);
        }
        catch (Exception e)
        {
            // ignored
        }
        // Any exception, or a null result from the utilities, yields "Unknown Driver".
        if (name == null)
        {
            name = "Unknown Driver";
        }
        return name;
    }

    /**
     * Get the command type based on an invocation object.
     */
    public String getCommandType(IModuleFeedbackChannel feedback, InvocationData data)
    {
        // The invocation data is ignored, so this class always answers "Unknown". Subclasses can
        // override the instance method.
        return getCommandType();
    }

    /**
     * Get the command type based on an invocation object. The type returned
     * by this implementation is "Unknown".
     */
    public static String getCommandType()
    {
        return "Unknown";
    }

    /**
     * Get the normalized SQL based on an invocation object, using the
     * configured maximum SQL length.
     */
    public String getNormalizedSQL(IModuleFeedbackChannel feedback, InvocationData data)
    {
        // Delegates to the static form with the configured length limit.
        return getNormalizedSQL(feedback, data, fConfiguration.getNormalizedMaxSQLLength());
    }

    /**
     * Get the normalized SQL based on an invocation object. The value cached
     * in the invocation data is used when present; otherwise the SQL passed as
     * first parameter is normalized, or the SQL mapped to the Statement is used.
     */
    public static String getNormalizedSQL(IModuleFeedbackChannel feedback,
    		InvocationData data, int maxLength) {
    	
		// A value cached earlier for this invocation short-circuits all the work below, including
		// logging.
		String normalizedSQLForMetricName = (String) data
				.get(kNormalizedDynamicSQLCacheKey);

		if (normalizedSQLForMetricName == null) {
			try {
				// A non-Statement invocation object makes this cast throw, and the catch below
				// turns that into "Unknown SQL".
				Statement stmt = (Statement) data.getInvocationObject();

				// With parameters, the SQL text is the first argument (for example, execute(sql)
				// on a Statement). Without parameters, the SQL previously mapped to the Statement
				// is used.
				if (data.getInvocationParameterCount() > 0) {
					String rawSQL = null;

					Object rawSQLObj = data.getInvocationParameterAsObject(0);
					// A first argument that is null or not a String leaves the result null, so it
					// ends as "Unknown SQL".
					if (rawSQLObj != null && rawSQLObj instanceof String) {
						rawSQL = (String) rawSQLObj;
						// The raw-to-normalized mapping lets identical SQL strings be normalized
						// only once. A miss normalizes the string and stores the result.
						normalizedSQLForMetricName = StatementToSQLMappingTracer
								.getRawToNormalizedMapping(rawSQL);
						if (normalizedSQLForMetricName == null) {
							normalizedSQLForMetricName = StatementNormalizer
									.normalizeSQL(rawSQL, maxLength);
							StatementToSQLMappingTracer.putRawToNormalizedMapping(
									rawSQL, normalizedSQLForMetricName);
						}

						// The user-view form is built from both the raw text and the metric form,
						// then stored against the Statement with the "Dynamic" tag so later
						// lookups by Statement find it.
						String normalizedSQLForUserView = StatementNormalizer
								.normalizeSQLForUserView(rawSQL,normalizedSQLForMetricName, maxLength);
						Object shouldBeStatement = data
								.getInvocationObject();
						if (shouldBeStatement instanceof Statement) {
							StatementToSQLMappingTracer.putMapping(
									shouldBeStatement, 
									normalizedSQLForMetricName,
									normalizedSQLForUserView, "Dynamic");
						}
					} // end if rawSQLObj instanceof String
				} else {
					normalizedSQLForMetricName = StatementToSQLMappingTracer
							.getSQL(stmt);
				}
			} catch (Throwable e) {
				// Any failure discards a partial result so the "Unknown SQL" fallback applies.
				normalizedSQLForMetricName = null;
				try {
					feedback.error("Failed to normalize SQL.");
					feedback.verbose(e);
				} catch (Throwable e1) {
					// ignored
				}
			}

			if (normalizedSQLForMetricName == null) {
				normalizedSQLForMetricName = "Unknown SQL";

				if (data == null) {
					feedback.debug("Invocation Data is null.");
				} else if (feedback.isDebugEnabled() && (fCounter < kMaxCounter)) {
					String classNameToBeReported = data.getInvocationObject().getClass().getName();
					
					// fCounter is shared with getNormalizedSQLForUserView. Each hint increments
					// it, and once it reaches kMaxCounter (100) the 100th hint also prints the
					// suppression notice, after which the fCounter < kMaxCounter test stops all
					// further hints.
					synchronized(DatabaseNameFormatter.class) {
						fCounter++;
						if (fCounter == kMaxCounter) {
							feedback.debug(
								"The " + kMaxCounter + 
								" of \"SkipClass\" messages has been repoted. " +
								"The output suppressed till the next start.");
						}
					}
					
					if (classNameToBeReported != null) {
						StringBuffer buff = new StringBuffer();
						
						buff.append("Please insert \"SkipClass: ").
							 append(classNameToBeReported).
							 append("\" in .pbd to suppress \"Unknown SQL\" metrics.");
							 
						feedback.debug(buff.toString());
					}
				}
			}
			// Even "Unknown SQL" is cached, so later placeholder lookups in the same invocation
			// neither retry normalization nor log again.
			data.put(kNormalizedDynamicSQLCacheKey, normalizedSQLForMetricName);
		} // end if normalizedSQLForMetricName == null
		return normalizedSQLForMetricName;
	}
    
    
    public static String getNormalizedSQLForUserView(IModuleFeedbackChannel feedback,
    		InvocationData data, int maxLength) {
    	// The SQL already mapped to this Statement is tried first, which covers statements whose
    	// SQL was recorded before execution.
    	Statement stmt = (Statement) data.getInvocationObject();
    	String normalizedSQLForUserView = StatementToSQLMappingTracer.getSQL(stmt, false);
        
        if (normalizedSQLForUserView == null && data.getInvocationParameterCount() > 0) {
        	
            /*
             * The SQL is not cached for the Statement and raw SQL is passed via 
             * parameter (executeQuery or executeUpdate were called on Statement).
             */
        	
        	String rawSQL = null;
        	Object rawSQLObj = data.getInvocationParameterAsObject(0);
    		if (rawSQLObj != null && rawSQLObj instanceof String) {
    			rawSQL = (String)rawSQLObj;
    			// No metric-form SQL is passed here, so the user view is built from the raw text
    			// alone.
    			normalizedSQLForUserView = 
                    StatementNormalizer.normalizeSQLForUserView(rawSQL, null, maxLength);
			}
        }
        
        // Uses the same fallback text and shared hint counter as getNormalizedSQL.
        if (normalizedSQLForUserView == null) {
			normalizedSQLForUserView = "Unknown SQL";
			
			if (data == null) {
				feedback.debug("Invocation Data is null.");
			} else if (feedback.isDebugEnabled() && (fCounter < kMaxCounter)) {
				String classNameToBeReported = data.getInvocationObject().getClass().getName();
				
				synchronized(DatabaseNameFormatter.class) {
					fCounter++;
					if (fCounter == kMaxCounter) {
						feedback.debug(
    						"The " + kMaxCounter +
    						" of \"SkipClass\" messages has been repoted." +
    						" The output suppressed till the next start.");
					}
				}
				
				if (classNameToBeReported != null) {
					StringBuffer buff = new StringBuffer();
					
					buff.append("Please insert \"SkipClass: ").
						 append(classNameToBeReported).
						 append("\" in .pbd to suppress \"Unknown SQL\" metrics.");
					feedback.debug(buff.toString());
				}
			}
        }
        return normalizedSQLForUserView;
    }
    protected IModuleFeedbackChannel getFeedback()
    {
    	return fFeedback;
    }

    /**
     * The URL comes from SQLObjectKeyHelper, with this formatter passed as its callback, and
     * otherwise from the invocation object's toString. Any failure returns null, meaning no blame
     * key is recorded.
     */
    public IBlameComponent getKey(IModuleFeedbackChannel feedback, String s, InvocationData data)
    {
        Object URL = null;
        
        try
        {
            /* Use the helper method in the SQL object key classes. */
            URL = SQLObjectKeyHelper.getURL(data, feedback, data.getInvocationObject(), this);
            
            /* Ultimate resort: use the toString on the invocation object itself. */
            if (URL == null)
            {
                URL = data.getInvocationObject().toString();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        {
            /* No blame key will be tracked. */
            return null;
        }

        /*
         * Include the first invocation parameter in the key when available.
         */
        if (data.getInvocationParameterCount() > 0)
        {
            // Adding the first argument makes calls with different SQL text on the same URL
            // produce distinct keys. Calls without arguments get a two-part key of name and URL.
            return ABlameComponent.getArrayInstance(new Object[] {
                data.getInvocationParameterAsObject(0), s, URL });
        }

        return ABlameComponent.getInstance(s, URL);
    }
}
