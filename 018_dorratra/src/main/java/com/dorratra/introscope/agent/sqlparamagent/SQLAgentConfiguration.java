/*
 * Holds the SQL parameter agent's settings as one shared instance, built on the first getInstance
 * call from the agent's indexed properties. The constructor reads eight settings, each with a
 * default, and logs every resulting value through the agent's feedback channel under this module.
 * All fields are final, so tracers read fixed values after construction. Tracers use it to decide
 * whether they are shut off, how long SQL text and bound values may get before truncation, whether
 * to add the connection URL or resolved SQL, and how many statements and result sets to track.
 */
package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

final class SQLAgentConfiguration {

	/**
	 * Module tag under which this class and SQLExecuteTraceWithParams log.
	 */
	public static final Module kModule = new Module("SqlParamAgent");
	public final IModuleFeedbackChannel fFeedback;
	public final IAgent fAgent;

	/**
	 * Written only inside the synchronized getInstance.
	 */
	private static SQLAgentConfiguration sInstance;
	private final int fNormalizedMaxSQLLength;
	private final int fMaxSQLParamLength;
	private final boolean fShowSQLParams;
	private final boolean fShowConnUrl;
	private final boolean fCountRows;
	private final boolean resolveBindParams;
	/**
	 * Default passed when reading the resolve-bind-params property.
	 */
	private final boolean kResolveBindParams = false;
	private final int fMaxPreparedStatemnts;
	private final int fMaxResultSets;
	
	/**
	 * Defaults used when the matching properties are absent: 400 characters of SQL, 100 characters
	 * per bound value, and 1000 each of tracked statements and result sets.
	 */
	private static final int kNormalizedMaxSQLLength = 400;
	private static final int kMaxSQLParamLength = 100;
	private static final boolean kShowSQLParams = false;
	private static final int kMaxStatements = 1000;
	private static final int kMaxResultSets = 1000;

	/**
	 * Property names read by the constructor, one per configurable setting.
	 */
	private static final String kResolveBindParamsProp = "introscope.agent.sqlagent.resolveBindParams";
	private static final String kSqlMaxLengthProp = "introscope.agent.sqlagent.sql.maxlength";
	private static final String kSqlMaxParamLengthProp = "introscope.agent.sqlagent.maxparamlength";
	private static final String kSqlShowUrlProp = "introscope.agent.sqlagent.showurl";
	private static final String kSqlShowParamsProp = "introscope.agent.sqlagent.showparams";
	private static final String kSqlCountRowsProp = "introscope.agent.sqlagent.countrows";
	private static final String kSqlMaxStatementsProp = "introscope.agent.sqlagent.statements.max";
	private static final String kSqlMaxResultSetsProp = "introscope.agent.sqlagent.resultsets.max";

	/**
	 * Synchronized so concurrent first calls create a single instance; the agent passed on any
	 * later call is ignored.
	 */
	public static synchronized SQLAgentConfiguration getInstance(IAgent agent) {
		if (sInstance == null) {
			sInstance = new SQLAgentConfiguration(agent);
		}

		return sInstance;
	}

	/*
	 * == API ==
	 */

	public int getNormalizedMaxSQLLength() {
		// Used as a strict upper bound: SQL shorter than this is kept whole, otherwise it is cut
		// to this many characters plus "...".
		return this.fNormalizedMaxSQLLength;
	}

	public boolean shouldShowConnUrl() {
		// Controls whether SQLExecuteTraceWithParams adds a "Connection URL" entry.
		return this.fShowConnUrl;
	}
	
	public boolean shouldShowSQLParams() {
		// Also decides whether PrepStmtSetTracer and SQLExecuteTraceWithParams are shut off.
		return this.fShowSQLParams;
	}

	public boolean shouldCountRows() {
		// Decides whether the row counting and row recording tracers are shut off.
		return this.fCountRows;
	}

	public int getMaxSQLParamLength() {
		// Bound values shorter than this are kept whole, longer ones are cut and given the "..."
		// suffix.
		return this.fMaxSQLParamLength;
	}

	public boolean resolveBindParams() {
		// When true, SQLExecuteTraceWithParams substitutes recorded values into the SQL's
		// placeholders.
		return this.resolveBindParams;
	}

	public int getMaxPreparedStatements() {
		return this.fMaxPreparedStatemnts;
	}

	public int getMaxResultSets() {
		return this.fMaxResultSets;
	}
	
	/*
	 * == Implementation ==
	 */
	private SQLAgentConfiguration(IAgent agent) {
		this.fAgent = agent;
		// Kept for the logging below and exposed to tracers that log under the same module.
		fFeedback = (this.fAgent.IAgent_getModuleFeedback());

		// normalization limits the SQL string length (from properties)
		this.fNormalizedMaxSQLLength = (this.fAgent.IAgent_getIndexedProperties()).safeGetIntProperty(kSqlMaxLengthProp, kNormalizedMaxSQLLength,
				this.fAgent.IAgent_getModuleFeedback(), this.fAgent.IAgent_getStringLocalizer());

		// Logs the value actually in effect, whether read from the property or the default of 400.
		fFeedback.info(kModule, "Configured max sql query string length at " + this.fNormalizedMaxSQLLength);

		// parameter text length limit (from properties)
		this.fMaxSQLParamLength = (agent.IAgent_getIndexedProperties()).safeGetIntProperty(kSqlMaxParamLengthProp, kMaxSQLParamLength,
				this.fAgent.IAgent_getModuleFeedback(), this.fAgent.IAgent_getStringLocalizer());

		// The default here is 100 characters.
		fFeedback.info(kModule, "Configured max sql param string length at " + this.fMaxSQLParamLength);

		// Whether the connection URL should be displayed at all
		this.fShowConnUrl = (this.fAgent.IAgent_getIndexedProperties()).safeGetBooleanProperty(kSqlShowUrlProp, false, this.fAgent.IAgent_getModuleFeedback(),
				this.fAgent.IAgent_getStringLocalizer());

		// Connection URL display defaults to off.
		fFeedback.info(kModule, "Configured show connection URL to " + this.fShowConnUrl);

		// whether the parameters are retrieved or not
		this.fShowSQLParams = this.fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty(kSqlShowParamsProp, false, this.fAgent.IAgent_getModuleFeedback(),
				this.fAgent.IAgent_getStringLocalizer());
		
		// Parameter display defaults to off, which leaves the parameter tracers shut off.
		fFeedback.info(kModule, "Configured show params to " + this.fShowSQLParams);

		// whether the result set rows should be counted or not
		this.fCountRows = this.fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty(kSqlCountRowsProp, false, this.fAgent.IAgent_getModuleFeedback(),
				this.fAgent.IAgent_getStringLocalizer());

		// Row counting defaults to off.
		fFeedback.info(kModule, "Configured result set row counting to " + this.fCountRows);

		// whether the bind parameters should be resolved into the SQL or not
		this.resolveBindParams = this.fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty(kResolveBindParamsProp, kResolveBindParams, this.fAgent.IAgent_getModuleFeedback(),
				this.fAgent.IAgent_getStringLocalizer());

		// Resolution defaults to the false held in kResolveBindParams.
		fFeedback.info(kModule, "Configured resolve Bind-Params to " + this.resolveBindParams);

		// max number of prepared statements that can be in the bucket
		this.fMaxPreparedStatemnts = this.fAgent.IAgent_getIndexedProperties().safeGetIntProperty(kSqlMaxStatementsProp, kMaxStatements, this.fAgent.IAgent_getModuleFeedback(),
				this.fAgent.IAgent_getStringLocalizer());

		// The default cap is 1000 prepared statements.
		fFeedback.info(kModule, "Configured max tracked prepared statements " + this.fMaxPreparedStatemnts);

		// max number of resultsets that can be in the bucket
		this.fMaxResultSets = this.fAgent.IAgent_getIndexedProperties().safeGetIntProperty(kSqlMaxResultSetsProp, kMaxResultSets, this.fAgent.IAgent_getModuleFeedback(),
				this.fAgent.IAgent_getStringLocalizer());

		// The default cap is 1000 result sets.
		fFeedback.info(kModule, "Configured max tracked result sets " + this.fMaxResultSets);
	}

}
