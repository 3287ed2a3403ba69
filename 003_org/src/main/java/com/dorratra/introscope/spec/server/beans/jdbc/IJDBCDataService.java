package com.dorratra.introscope.spec.server.beans.jdbc;

import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.sql.SQLException;

/**
 * This interface allows a client to send us a database query and process it.
 * For instance, the Enterprise Manager will use this to send out a query
 * to a database that it will monitor.
 * 
 * Note: This should be simple and not suffer from splitting up it's
 * responsibilities unlessed needed later.
 * 
 */
public interface IJDBCDataService extends IMessageService, IIsengardCompressed {
	/**
	 * This method does dependency tracking to see if the middleware database
	 * processor can handle the request. It compares what tables are used in the
	 * sql string to match that to what tables are supported via the
	 * middleware/JDBC database processor.
	 * <p>
	 * 
	 * Note: If there are no tables specified (e.g. an insert query) then this
	 * method returns 0 length array. If this query can handle all tables one
	 * would return array with always some unique string which represents all
	 * tables.
	 * 
	 * @return a String array representing all of the tables supported. If
	 *         void(NULL) or zero length array then it is assume that whatever
	 *         tables specified are fine to use.
	 * @throws ConnectionException
	 */
	public String[] getSupportedSqlTables() throws ConnectionException;

	/**
	 * This method returns null if it times out.
	 * 
	 * @param token
	 *            which verifies we can call this
	 * @param sqlStatement
	 *            to submit
	 * @param callback
	 *            to notify
	 * @return <code>null</code> if it times out.
	 * @throws ConnectionException
	 * @throws QueryException
	 */
	public AJDBCResultSet executeQuery(SessionToken token, String sqlStatement,
			Callback callback) throws ConnectionException, QueryException, SQLException,
			IllegalSessionException;

	/**
	 * This method does it's own thread.
	 * 
	 * @param token
	 *            which verifies we can call this
	 * @param sqlStatement
	 *            to use.
	 * @throws ConnectionException
	 * @throws QueryException
	 */
	public AJDBCResultSet executeQuery(SessionToken token, String sqlStatement)
			throws ConnectionException, QueryException, SQLException,
			IllegalSessionException;

	/**
	 * This method returns metadata information from the underlying database.
	 * 
	 * @throws ConnectionException
	 */
	public DatabaseVersionInfo getDatabaseVersionInfo() throws ConnectionException;

}
