package com.dorratra.introscope.agent.db;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out the connection to the dynamic instrumentation database.
 */
public interface IConnectionManager
{
	/**
	 * @return the shared connection, with auto commit off
	 * @throws SQLException when the database is not available
	 */
	public Connection getConnection() throws SQLException;

	/**
	 * @return the feedback channel for the database's messages, may be null
	 */
	public IModuleFeedbackChannel getFeedback();

	/**
	 * @return true if the database has been successfully initialized
	 */
	public boolean isInitialized();
}
