package org.quadevex.jxutil.sql;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.quadevex.jxutil.net.URLEquiv;
import org.quadevex.jxutil.xml.XMLConfig;
import org.quadevex.jxutil.xml.XMLJavaConfig;
import org.quadevex.jxutil.xml.XMLUtil;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An XML based JDBC configuration file.
 */
public final class JDBCConfig extends XMLConfig {

	/**
	 * XML tag handlers.
	 */
	public final static TreeMap handlerMap;
	/**
	 * Class.forName initializes the class it loads. Looking up XMLJavaConfig here runs its static
	 * initializer before handlerMap refers to its PropertiesHandler.
	 */
	static Class xmlJavaConfigClassRef, jdbcConfigClassRef;
	static {

		/* Loads XMLJavaConfig */
		if(xmlJavaConfigClassRef == null)
			xmlJavaConfigClassRef = classForName("org.quadevex.jxutil.xml.XMLJavaConfig");

		/* Map the config DTD URL to the bundled local copy */
		if(jdbcConfigClassRef == null)
			jdbcConfigClassRef = classForName("org.quadevex.jxutil.sql.JDBCConfig");
		// getResource resolves the name relative to this class's package, so the DTD must sit next
		// to JDBCConfig on the class path.
		URL dtd = jdbcConfigClassRef.getResource("jdbcconfig.dtd");
		URLEquiv.getSystemInstance().add(
			"http://jxutil.sourceforge.net/dtds/jdbcconfig.dtd",
			dtd);

		/* Element handlers key is tag name, value an ElementHandler */
		handlerMap = new TreeMap() {{

			/* Java object creation */
			put("Connection", ConnectionHandler.instance);
			put("Driver", DriverHandler.instance);

			/* DOM utilities */
			put("ConnectionRef", XMLConfig.RefHandler.instance);
			// Both reference tags share the single RefHandler instance from XMLConfig.
			put("DriverRef", XMLConfig.RefHandler.instance);
			put("Properties", XMLJavaConfig.PropertiesHandler.instance);
		}};
	}

	/**
	 * Public constructor.
	 *
	 * @param   cfgFile An XML JDBC configuration file.
	 * @exception IOException The file could not be read.
	 * @exception ParserConfigurationException Something went wrong when loading the documentbuilder.
	 * @exception SAXException The document is not valid XML.
	 */
	public JDBCConfig(File cfgFile)
	throws IOException, ParserConfigurationException, SAXException {
		// Every instance uses the same static handlerMap, so a change to it affects all
		// configurations.
		super(cfgFile, handlerMap);
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error, because the static initializer that
	 * calls this cannot throw checked exceptions.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException cnfe) {
			// Only the message of the original exception is kept.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * DOM JDBC driver element handler.
	 */
	public final static class DriverHandler extends ElementHandler {
		/**
		 * Singleton class instance.
		 */
		public final static DriverHandler instance = new DriverHandler();

		/**
		 * Singleton constructor.
		 */
		private DriverHandler() {}

		/**
		 * Get an artificially instantiated object from an XML JDBC driver node.
		 * Sample node:
		 * <pre><code>
		 * &lt;Driver className="com.example.Driver" classPath="http://drivers.example/driver.jar"/&gt;
		 * </code></pre>
		 *
		 * @param	javaConfig	Java configuration context.
		 * @param	dElem	DOM element that defines a JDBC driver.
		 * @return an artificially instantiated JDBC driver.
		 * @exception	InternalError	The driver could not be loaded or instantiated.
		 */
		public Object getObject(XMLConfig javaConfig, Element dElem) {
			
			try {
				String className = dElem.getAttribute("className");
				String classPath = dElem.getAttribute("classPath");

				// DOM getAttribute returns an empty string for a missing attribute, so a driver
				// without classPath is loaded through Class.forName. A classPath builds a new
				// URLClassLoader on every call, so two Driver elements with the same URL load
				// separate copies of the class.
				if(classPath.length() > 0)
					return URLClassLoader.newInstance(
						new URL[] { new URL(classPath) }).loadClass(className).newInstance();
				else
					return Class.forName(className).newInstance();
			} catch(Exception e) {
				// Every failure, including a malformed classPath URL or a missing class, surfaces
				// as an InternalError that carries only the original exception's text.
				throw new InternalError(e.toString());
			}
		}
	}

	/**
	 * DOM connection parameter element handler.
	 */
	public final static class ConnectionParameterHandler extends ElementHandler {
		/**
		 * Singleton class instance.
		 */
		public final static ConnectionParameterHandler instance = new ConnectionParameterHandler();

		/**
		 * Singleton constructor.
		 */
		private ConnectionParameterHandler() {}

		/**
		 * Get the connection parameters from an XML JDBC connection node.
		 *
		 * @param	javaConfig	Java configuration context.
		 * @param	dElem	DOM element that defines a JDBC Connection.
		 * @return the parameters needed to open the JDBC connection.
		 * @throws Exception Something went wrong.
		 */
		public Object getObject(XMLConfig javaConfig, Element dElem)
		throws Exception {

			/* Connection parameters */
			String url = dElem.getAttribute("url");
			// Missing user or password attributes give empty strings, and those are still put into
			// the properties.
			String user = dElem.getAttribute("user");
			String password = dElem.getAttribute("password");

			/* Driver and Properties from child elements */
			Iterator elItr = XMLUtil.elementsIterator(dElem);
			// The first child element must build a Driver, otherwise the cast fails.
			Driver dsp = (Driver)javaConfig.makeObject((Element)elItr.next());
			Properties props = new Properties();
			props.put("user", user);
			props.put("password", password);

			// The optional second child must build Properties. putAll runs after user and password
			// are stored, so its entries override them. Any further children are ignored.
			if(elItr.hasNext())
				props.putAll((Properties)javaConfig.makeObject((Element)elItr.next()));

			// No connection is opened here; getConnection opens a new one on every call.
			return new ConnectionParameters(dsp, url, props);
		}
	}

	/**
	 * Holds the parameters of a <code>Driver.connect()</code> call.
	 */
	public final static class ConnectionParameters {

		//~ Instance fields ----------------------------------------------------

		/**
		 * The driver instance.
		 */
		private final Driver	driver;

		/**
		 * The URL for the <code>Driver.connect()</code> call.
		 */
		private final String	url;

		/**
		 * The <code>Driver.connect()</code> properties to hold.
		 */
		private final Properties	props;

		//~ Constructors -------------------------------------------------------

		/**
		 * Public constructor.
		 *
		 * @param	driver	The driver instance.
		 * @param	url	The URL for the <code>Driver.connect()</code> call.
		 * @param	props	The <code>Driver.connect()</code> properties to hold.
		 *
		 * @see #getConnection
		 */
		public ConnectionParameters(Driver driver,
									String url,
									Properties props) {
			// props is kept by reference, so later changes to that Properties object show up in
			// getConnection.
			this.driver = driver;
			this.url = url;
			this.props = props;
		}

		//~ Methods ------------------------------------------------------------

		/**
		 * Opens a connection with the held parameters.
		 *
		 * @return the connection returned by the driver.
		 * @exception SQLException The driver failed to connect.
		 */
		public Connection getConnection() throws SQLException {

			// Following JDBC, connect returns null when the driver does not accept the URL.
			return driver.connect(url, props);
		}
	}

	/**
	 * DOM JDBC connection element handler.
	 */
	public final static class ConnectionHandler extends ElementHandler {
		/**
		 * Singleton class instance.
		 */
		public final static ConnectionHandler instance = new ConnectionHandler();

		/**
		 * Singleton constructor.
		 */
		private ConnectionHandler() {}

		/**
		 * Get an artificially instantiated object from an XML JDBC connection node.
		 * Sample node:
		 * <pre><code>
		 * &lt;Connection url="jdbc:odbc:SampleDB" user="guest" password="guest"&gt;
		 * 	&lt;Driver className="sun.jdbc.odbc.JdbcOdbcDriver"/&gt;
		 * &lt;/Connection&gt;
		 * </code></pre>
		 *
		 * @param	javaConfig	Java configuration context.
		 * @param	dElem	DOM element that defines a JDBC connection.
		 * @return an artificially instantiated JDBC connection.
		 * @throws Exception Something went wrong.
		 */
		public Object getObject(XMLConfig javaConfig, Element dElem)
		throws Exception {

			/* Connection parameters */
			String url = dElem.getAttribute("url");
			String user = dElem.getAttribute("user");
			String password = dElem.getAttribute("password");

			/* Driver and Properties from child elements */
			Iterator elItr = XMLUtil.elementsIterator(dElem);
			Driver dsp = (Driver)javaConfig.makeObject((Element)elItr.next());
			Properties props = new Properties();
			props.put("user", user);
			props.put("password", password);

			if(elItr.hasNext())
				props.putAll((Properties)javaConfig.makeObject((Element)elItr.next()));

			// Unlike ConnectionParameterHandler, this connects while the configuration is being
			// read. The attribute and child element rules are the same.
			return dsp.connect(url, props);
		}
	}
}
