/*
 * Checks whether a database connection can be opened and records the outcome as an "Availability"
 * metric of type IntFluctuatingCounter, "1" when it opens and "0" when it does not, with the
 * connection closed again afterward.
 */
package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonAPMMetric;
import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Connection;

/**
 * This class checks connectivity with database instance and reports DB
 * availability as a metrics
 *
 */
public class DBMonCheckDBAvailabilityCommand implements DBMonCommand {

	private IModuleFeedbackChannel logger;
	/**
	 * Held only so the finally block can close it.
	 */
	private Connection conn;

	/**
	 * This method opens a database connection and reports 1 as availability
	 * on success, 0 on failure
	 * 
	 */
	public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {
		logger = dbContext.getAgent().IAgent_getModuleFeedback();
		logger.debug(DBMonMetricsContext.DBMON_MODULE, "Connecting to database...");
		try {
			conn = dbContext.initializeConnection();
			// The value is passed as the string "1", not a number.
			dbContext.getApmMetrics().add(new DBMonAPMMetric("Availability", "IntFluctuatingCounter", "1"));
		} catch (Exception exe) {
			dbContext.getApmMetrics().add(new DBMonAPMMetric("Availability", "IntFluctuatingCounter", "0"));
			this.logger.error(DBMonMetricsContext.DBMON_MODULE, dbContext.printDbConnectionDetails(), exe);
			// Returning from the catch still runs the finally block. Because conn stays null on
			// failure, nothing is closed there.
			return true;
		} finally {
			try {
				if (conn != null) {
					logger.debug(DBMonMetricsContext.DBMON_MODULE, "Closed Database Connection Successfully...");
					conn.close();
				}
			} catch (Exception exe) {
				this.logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
			}
		}
		// Returns true in both outcomes, so availability is reported rather than signaled through
		// the return value.
		return true;
	}
}
