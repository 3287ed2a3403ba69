/*
 * Runs a list of commands in order as one task for one monitored item, and marks that item as
 * running in the shared context while it runs. A command that returns false stops the remaining
 * commands, and an exception is logged. Either way the finally block stamps the item's last
 * execution time and clears its running flag. The re-run strategies read both values to decide
 * when this chain may run again.
 */
package com.ca.agent.extensions.dbmon;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * DBMonChain processes the commands in a sequential order
 * 
 */
public class DBMonChain implements Runnable {

	private final DBMonMetricsContext dbContext;
	/**
	 * A plain ArrayList, so all add calls should finish before run starts iterating.
	 */
	private List<DBMonCommand> commands = new ArrayList<>();
	private IModuleFeedbackChannel logger;
	private DBMonItem monitoringItem;

	public DBMonChain(IModuleFeedbackChannel logger, DBMonMetricsContext dbContext, DBMonItem monitoringItem) {
		this.logger = logger;
		this.dbContext = dbContext;
		this.monitoringItem = monitoringItem;
	}

	public void add(DBMonCommand dbCommand) {
		commands.add(dbCommand);
	}

	@Override
	public void run() {
		try {
			toggleRunState(monitoringItem, true);
			for (DBMonCommand command : commands) {
				if (!command.execute(dbContext)) {
					return;
				}
			}
		} catch (Exception exe) {
			logger.error(exe);
		} finally {
			// The time is taken at the end of the run, so the next interval counts from
			// completion, not from the start.
			recordLastExecutionTime(monitoringItem);
			toggleRunState(monitoringItem, false);
		}
	}

	private void recordLastExecutionTime(DBMonItem monitoringItem) {
		dbContext.setLastExecutionTime(monitoringItem, System.currentTimeMillis());
	}

	private void toggleRunState(DBMonItem monitoringItem, boolean runState) {
		dbContext.setRunning(monitoringItem, runState);
	}
}
