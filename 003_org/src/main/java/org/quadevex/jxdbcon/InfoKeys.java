package org.quadevex.jxdbcon;

/**
 * The keys of the connection properties that the drivers read from a connection URL and the
 * properties given with it.
 */
public interface InfoKeys {
	/** the user name */
	String USER = "user";
	/** the user's password */
	String PASSWORD = "password";
	/** the server's host */
	String HOST = "HOST";
	/** the server's port */
	String PORT = "PORT";
	/** the database (catalog) */
	String CATALOG = "CATALOG";
	/** the driver named by the URL (jdbc:DRIVER:SUBDRIVER//...) */
	String DRIVER = "DRIVER";
	/** the way the driver reaches the server */
	String SUBDRIVER = "SUBDRIVER";
}
