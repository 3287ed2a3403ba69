package com.dorratra.introscope.jdbc;

import com.dorratra.introscope.spec.server.beans.jdbc.IJDBCDataService;
import com.dorratra.introscope.spec.server.beans.session.EncryptedPassword;
import com.dorratra.introscope.spec.server.beans.session.ISessionManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.encryption.RSAPublicEncryption;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.quadevex.jxdbcon.AbstractConnection;
import org.quadevex.jxdbcon.EscapeContext;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * Connection for the Introscope JDBC Driver.
 */
public class IntroscopeConnection extends AbstractConnection implements IIsengardClient
{

	/** The connection URL string. */
	private String urlString;

	/** The Isengard connection for this connection object. */
	private IsengardClient fIsengardConnection;

	/** The SessionToken for the active session. */
	private SessionToken fSessionToken;

	/** The metadata for this connection. */
	private IntroscopeMetaData fIntroscopeMetaData;

	/**
	 * Creates a new connection object.
	 * @param urlString A JDBC connection URL string.
	 * @exception java.sql.SQLException If the connection URL string could not be parsed.
	 */
	public IntroscopeConnection(String urlString) throws SQLException
	{
		// The urlString field must be set before open, because open builds the metadata from this
		// field rather than from its url argument.
		this();
		this.urlString = urlString;

		Properties properties = new Properties();
		// This property is only passed to the superclass. Authentication uses the user name parsed
		// from the URL.
		properties.put("user", "jdbcuser");
		open(urlString, properties);
	}

	/**
	 * Default constructor.
	 */
	public IntroscopeConnection()
	{
	}

	/**
	 * Get the PostOffice for this connection object.
	 * @return PostOffice
	 */
	public PostOffice getPostOffice()
	{
		return fIsengardConnection.getMainPO();
	}

	/**
	 * Get the SessionToken for this connection object.
	 * @return SessionToken
	 */
	public SessionToken getSessionToken()
	{
		return fSessionToken;
	}

	/**
	 * Converts the SQL to vendor specific SQL. The default
	 * implementation returns the argument unmodified.
	 * @param sql The original standardized SQL.
	 * @return The vendor specific SQL.
	 * @exception java.sql.SQLException If the conversion cannot be made.
	 */
	public String nativeSQL(String sql) throws SQLException
	{
		return sql;
	}

	/**
	 * Creates a <code>Statement</code> object that will
	 * generate <code>ResultSet</code> objects with the specified type and concurrency.
	 * @param resultSetType Either <code>ResultSet.TYPE_FORWARD_ONLY</code>,
	 * <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code> or
	 * <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>.
	 * @param resultSetConcurrency Either <code>ResultSet.CONCUR_READ_ONLY</code>
	 * or <code>ResultSet.CONCUR_UPDATABLE</code>.
	 * @return a new <code>Statement</code> object.
	 * @exception java.sql.SQLException If the connection is closed.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		checkConnection();
		return new IntroscopeStatement(this, resultSetType, resultSetConcurrency,
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * Not supported; returns <code>null</code> once the connection is checked.
	 * @param sql The SQL statement to be executed.
	 * @param resultSetType Either <code>ResultSet.TYPE_FORWARD_ONLY</code>,
	 * <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code> or
	 * <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>.
	 * @param resultSetConcurrency Either <code>ResultSet.CONCUR_READ_ONLY</code>
	 * or <code>ResultSet.CONCUR_UPDATABLE</code>.
	 * @return <code>null</code>.
	 * @exception java.sql.SQLException If the connection is closed.
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		checkConnection();
		return null;
	}

	/**
	 * Creates a <code>PreparedStatement</code> object that will generate
	 * <code>ResultSet</code> objects.
	 * @param sql The SQL statement to be executed.
	 * @param resultSetType Either <code>ResultSet.TYPE_FORWARD_ONLY</code>,
	 * <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code> or
	 * <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>.
	 * @param resultSetConcurrency Either <code>ResultSet.CONCUR_READ_ONLY</code>
	 * or <code>ResultSet.CONCUR_UPDATABLE</code>.
	 * @return a new <code>PreparedStatement</code> object.
	 * @exception java.sql.SQLException If the connection is closed.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		checkConnection();
		return new IntroscopePreparedStatement(this,
				new ConversionContext(getTypeMap()), sql);
	}

	/**
	 * Checks if this connection is closed and throws an exception if the
	 * connection cannot be used.
	 * @exception java.sql.SQLException If this connection is closed.
	 */
	private void checkConnection() throws SQLException
	{
		// This checks only that a link object exists. The link is cleared when the server
		// connection is lost.
		if (fIsengardConnection == null)
		{
			throw new SQLException("Not connected");
		}
	}

	/**
	 * Non-interface method.
	 * @param paramBuf A <code>List</code> of parameters.
	 * @param paramContext The <code>ConversionContext</code>.
	 * @return An <code>EscapeContext</code> object.
	 */
	protected EscapeContext getEscapeContext(Object paramBuf, ConversionContext paramContext)
	{
		return new EscapeContext(new HashMap(), typeMap, paramContext, paramBuf);
	}

	/**
	 * Retrieves a <code>DatabaseMetaData</code> object that contains information
	 * about the database this <code>Connection</code> represents.
	 * @return A <code>DatabaseMetaData</code> object describing the database
	 * this <code>Connection</code> represents.
	 * @exception java.sql.SQLException If this connection is closed.
	 */
	public DatabaseMetaData getMetaData() throws SQLException
	{
		checkConnection();
		return fIntroscopeMetaData;
	}

	/**
	 * Retrieves whether this <code>Connection</code> is read-only.
	 * @return <code>true</code> if this Connection is read-only.
	 */
	public boolean isReadOnly()
	{
		return true;
	}

	/**
	 * Retrieves the current holdability of ResultSet objects created
	 * using this Connection object.
	 * @return <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code>.
	 */
	public int getHoldability()
	{
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * Get the connection URL string.
	 */
	public String getDataServerUrlString()
	{
		return urlString.substring("jdbc:introscope:".length());
	}

	/**
	 * Sets this connection's auto-commit mode. Not implemented; only logs the call.
	 * @param autocommit <code>true<code> to turn auto-commit on, <code>false</code>
	 * to turn auto-commit off.
	 * @pre This connection is open.
	 * @exception java.sql.SQLException If this connection is closed.
	 */
	public void setAutoCommit(boolean autocommit) throws SQLException
	{
		checkConnection();
		if (fIsengardConnection != null)
		{
			fIsengardConnection.getFeedbackChannel().info("setAutoCommit() is not implemented");
		}
	}

	/**
	 * Releases this <code>Connection</code> object's database and JDBC resources
	 * immediately instead of waiting for them to be automatically released.
	 * @pre This connection is open.
	 * @post This connection is closed.
	 * @exception java.sql.SQLException If a database access error occurs.
	 */
	public void close() throws SQLException
	{
		// The superclass state is closed first, then the Isengard link.
		super.close();
		if (fIsengardConnection != null)
		{
			fIsengardConnection.close();
		}
	}

	/**
	 * Open this connection object.
	 * @param url The connection URL string.
	 * @param info Additional connection properties.
	 * @pre This connection is closed.
	 * @post This connection is open.
	 * @exception java.sql.SQLException If a connection could not be established.
	 */
	protected void open(String url, Properties info) throws SQLException
	{
		super.open(url, info);

		ConnectionDescription connectionDesc = new ConnectionDescription(url);

		try
		{
	    	ApplicationFeedback feedback
	    	= new ApplicationFeedback("Manager");
	    	feedback.setShouldBuffer(false);
	    	TransportConfiguration transport = TransportConfiguration.getDefaultClientConfiguration();

	    	ClassLoader loader = this.getClass().getClassLoader();

	    	// This connection registers itself as the Isengard callback, so a lost link runs
	    	// lostConnectionToIsengardServer and clears the session state.
	    	fIsengardConnection = new IsengardClient(feedback, "Workstation", "WORKSTATION_PASSWORD_PLACEHOLDER",
	    			transport, new ServerInstanceLocator(connectionDesc.getHostname(),
	    					connectionDesc.getPort(), feedback), this, loader, new DefaultThreadFactory(true));
	    	fIsengardConnection.connect();

	    	PostOffice postOffice = getPostOffice();

	    	// The interface class is looked up by name once and cached in a static field shared by
	    	// all connections. Concurrent first opens may each look it up and store the result.
	    	Class serviceClass = cachedSessionManagerClass;
	    	if (serviceClass == null) {
		    	try {
		    		serviceClass = Class.forName("com.dorratra.introscope.spec.server.beans.session.ISessionManager");
		    	} catch (ClassNotFoundException cnfe) {
		    		// NoClassDefFoundError is an Error, so the catch of Exception below does not
		    		// close the link in this case.
		    		throw new NoClassDefFoundError(cnfe.getMessage());
		    	}
		    	cachedSessionManagerClass = serviceClass;
	    	} // if
	    	ISessionManager sessionManager = (ISessionManager)MessageServiceFactory.getService(postOffice, serviceClass);

	    	// The password is encrypted with the public key returned by the same session manager
	    	// before it is sent to the server.
	    	fSessionToken = sessionManager.authenticate(connectionDesc.getUsername(),new EncryptedPassword(connectionDesc.getPassword(), new RSAPublicEncryption(sessionManager.getPublicKeyBytes())));
	    	// The session takes the default locale and time zone of the client JVM.
	    	sessionManager.setSessionLocale(fSessionToken, Locale.getDefault());
	    	sessionManager.setSessionTimeZone(fSessionToken, TimeZone.getDefault());

	    	postOffice = getPostOffice();

	    	serviceClass = cachedDataServiceClass;
	    	if (serviceClass == null) {
		    	try {
		    		serviceClass = Class.forName("com.dorratra.introscope.spec.server.beans.jdbc.IJDBCDataService");
		    	} catch (ClassNotFoundException cnfe) {
		    		throw new NoClassDefFoundError(cnfe.getMessage());
		    	}
		    	cachedDataServiceClass = serviceClass;
	    	} // if
	    	IJDBCDataService dataService = (IJDBCDataService) MessageServiceFactory.getService(postOffice, serviceClass);

	    	fIntroscopeMetaData = new IntroscopeMetaData(urlString, this, dataService.getDatabaseVersionInfo());
		}
		catch (Exception e)
		{
			// Any failure, including a bad port or refused authentication, closes the link and is
			// reported as an SQLException that carries only the exception's text.
			e.printStackTrace();
			if (fIsengardConnection != null)
			{
				fIsengardConnection.close();
			}
			throw new SQLException("Failed to establish connection to Isengard Server. Caught Exception " + e);
		}
	}

	/**
	 * Checks whether the URL can be parsed as a connection description.
	 */
	public boolean testURL(String url)
	{
		try {
			new ConnectionDescription(url);
			return true;
		} catch (SQLException t) {
			return false;
		}
	}

	/**
	 * An instance of this class captures the parameters passed in to a connection URL. Once
	 * created, an instance of this class more easily queriable then the connection URL string
	 * form.
	 */
	private static class ConnectionDescription
	{
		/** The username. */
		private String fUsername;
		/** The password. */
		private String fPassword;
		/** The hostname. */
		private String fHostname;
		/** The EM port. */
		private String fPort;

		/**
		 * Create a connection description from a URL string.
		 * @param url The connection URL string.
		 * @exception java.sql.SQLException If the connection URL string does not match
		 * the expected format.
		 */
		public ConnectionDescription(String url) throws SQLException
		{
			Matcher matcher;
			boolean matches;
			Pattern pattern;
			try {
				// The user name is taken up to the first colon. An optional colon follows, then
				// the password, which may be empty and runs up to the last '@' before a host
				// without colons. For example, "jdbc:introscope:net//admin:pw@emhost:5001" gives
				// user "admin", password "pw", host "emhost" and port "5001". There is no colon
				// after "net".
				pattern = Pattern.compile("jdbc:introscope:net//([^:]*):?(.*)@([^:]+):(\\d+)");
			} catch (PatternSyntaxException pse) {
				pse.printStackTrace();
				throw new RuntimeException(pse);
			} // catch
			matcher = pattern.matcher(url);
			matches = matcher.matches();

			//
			// IPv6 supports embedded colons within an IP address so support [] to bind IP address
			//
			if (!matches)
			{

				try {
					// In this form the host sits inside brackets and is stored without them. For
					// example, "...@[::1]:5001" gives host "::1".
					pattern = Pattern.compile("jdbc:introscope:net//([^:]*):?(.*)@\\[(.*)\\]:(\\d+)");
				} catch (PatternSyntaxException pse) {
					pse.printStackTrace();
					throw new RuntimeException(pse);
				} // catch
				matcher = pattern.matcher(url);
				matches = matcher.matches();

				if (!matches)
				{
					throw new SQLException("Invalid Connection URL " + url);
				}
			} // if

			fUsername = matcher.group(1);
			fPassword = matcher.group(2);
			fHostname = matcher.group(3);
			fPort = matcher.group(4);
		}

		/**
		 * Get the username.
		 * @return The username.
		 */
		public String getUsername()
		{
			return fUsername;
		}

		/**
		 * Get the password.
		 * @return The password.
		 */
		public String getPassword()
		{
			return fPassword;
		}

		/**
		 * Get the hostname.
		 * @return The hostname.
		 */
		public String getHostname()
		{
			return fHostname;
		}

		/**
		 * Get the EM port.
		 * @return The EM port.
		 */
		public int getPort()
		{
			// The pattern guarantees only digits. A value too large for an int, such as
			// "99999999999", throws NumberFormatException, which open turns into an SQLException.
			return Integer.parseInt(fPort);
		}
	}

	/**
	 * A connection to the Isengard server has been lost.
	 */
	public void lostConnectionToIsengardServer()
	{
		// Clearing the link makes checkConnection reject every later call on this connection.
		fIntroscopeMetaData = null;
		fSessionToken = null;
		fIsengardConnection = null;
	}

	/**
	 * A new connection to the Isengard server has been established.
	 */
	public void connectedToIsengardServer()
	{
	}
	
	static Class cachedSessionManagerClass;	
	
	static Class cachedDataServiceClass;	
}
