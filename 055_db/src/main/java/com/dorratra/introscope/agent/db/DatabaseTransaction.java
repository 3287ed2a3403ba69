package com.dorratra.introscope.agent.db;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One unit of work on the database: a subclass puts its statements in defineTransaction, and
 * executeTransaction runs them on the connection and commits them, or rolls them back when one
 * fails. Transactions on the shared connection run one at a time.
 */
public abstract class DatabaseTransaction
{
	/**
	 * The feedback channel of the connection manager, or the one given.
	 */
	protected final IModuleFeedbackChannel feedback;

	private final IConnectionManager fConnectionManager;

	private Connection fConnection;

	private final List fStatements = new ArrayList();

	/**
	 * Prepared statements of this transaction by key and SQL text, so that one key used with two
	 * texts gives two statements.
	 */
	private final Map fPreparedStatements = new HashMap();

	/**
	 * A transaction on the connection of the given manager.
	 */
	public DatabaseTransaction(IConnectionManager connectionManager)
	{
		fConnectionManager = connectionManager;
		feedback = connectionManager.getFeedback();
	}

	/**
	 * A transaction on the given connection, which must have auto commit off.
	 */
	public DatabaseTransaction(IModuleFeedbackChannel feedback, Connection connection)
	{
		fConnectionManager = null;
		fConnection = connection;
		this.feedback = feedback;
	}

	/**
	 * Runs the statements of this transaction.
	 */
	protected abstract void defineTransaction() throws SQLException;

	/**
	 * Runs defineTransaction and commits, or rolls back when it throws.
	 *
	 * @return the result, an error one carrying the SQLException when the connection could not be
	 *         had or a statement failed
	 */
	public DatabaseResult executeTransaction()
	{
		Connection connection;
		try
		{
			connection = getConnection();
		}
		catch (SQLException e)
		{
			debug(e);
			return new DatabaseResult(e);
		}
		synchronized (connection)
		{
			try
			{
				defineTransaction();
				connection.commit();
				return new DatabaseResult();
			}
			catch (SQLException e)
			{
				debug(e);
				try
				{
					connection.rollback();
				}
				catch (SQLException e1)
				{
					debug(e1);
				}
				return new DatabaseResult(e);
			}
			catch (RuntimeException e)
			{
				try
				{
					connection.rollback();
				}
				catch (SQLException e1)
				{
					debug(e1);
				}
				throw e;
			}
			finally
			{
				closeStatements();
			}
		}
	}

	/**
	 * @return the connection this transaction runs on
	 */
	protected Connection getConnection() throws SQLException
	{
		if (fConnection == null)
		{
			fConnection = fConnectionManager.getConnection();
		}
		return fConnection;
	}

	/**
	 * @return a new statement, closed when the transaction ends
	 */
	protected Statement getStatement() throws SQLException
	{
		Statement statement = getConnection().createStatement();
		fStatements.add(statement);
		return statement;
	}

	/**
	 * @param key the name this transaction knows the statement by
	 * @param sql the SQL text, with ? for each parameter
	 * @return the prepared statement, the same one for the same key and SQL within this transaction,
	 *         its parameters cleared
	 */
	protected PreparedStatement getPreparedStatement(String key, String sql) throws SQLException
	{
		String cacheKey = key + '\n' + sql;
		PreparedStatement statement = (PreparedStatement) fPreparedStatements.get(cacheKey);
		if (statement == null)
		{
			statement = getConnection().prepareStatement(sql);
			fPreparedStatements.put(cacheKey, statement);
			fStatements.add(statement);
		}
		else
		{
			statement.clearParameters();
		}
		return statement;
	}

	/**
	 * @param sql the SQL text, which is also the statement's key
	 */
	protected PreparedStatement getPreparedStatement(String sql) throws SQLException
	{
		return getPreparedStatement(sql, sql);
	}

	/**
	 * @return the identity value the last single-row insert on this connection generated
	 */
	protected int getLastIdCreated() throws SQLException
	{
		ResultSet rs = getPreparedStatement("lastIdCreated", "values IDENTITY_VAL_LOCAL()").executeQuery();
		try
		{
			if (!rs.next())
			{
				throw new SQLException("No identity value was generated");
			}
			return rs.getInt(1);
		}
		finally
		{
			rs.close();
		}
	}

	private void closeStatements()
	{
		for (Iterator i = fStatements.iterator(); i.hasNext();)
		{
			try
			{
				((Statement) i.next()).close();
			}
			catch (SQLException e)
			{
				debug(e);
			}
		}
		fStatements.clear();
		fPreparedStatements.clear();
	}

	private void debug(Throwable t)
	{
		if (feedback != null)
		{
			feedback.debug(t);
		}
	}
}
