/*
 * Makes the Introscope server reachable through standard JDBC. The driver registers itself with
 * DriverManager when the class is loaded. Any URL is first split by breakURL into a Properties
 * map, and matchConnection then looks up its DRIVER and SUBDRIVER pair in CONNECTIONTYPES. A match
 * on "introscope" and "net" lets connect hand the raw URL to IntroscopeConnection, which parses
 * and authenticates it on its own. getPropertyInfo returns an empty array on every path, matched
 * or not.
 */
package com.dorratra.introscope.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.quadevex.jxdbcon.AbstractConnection;
import org.quadevex.jxdbcon.DefaultExceptions;
import org.quadevex.jxdbcon.InfoKeys;

/**
 * Driver implementation for the jdbc part of the Introscope server.
 * <P>
 * Introscope uses the following URL:
 * <UL>
 * <LI> jdbc:introscope:net//user:password@hostname:port
 * </UL>
 */
public final class IntroscopeDriver
        implements Driver, InfoKeys
{

    /**
     * Reported by getMajorVersion and getMinorVersion.
     */
    private static final int DRIVER_MAJOR = 1;
    private static final int DRIVER_MINOR = 0;
    /**
     * Each row holds the driver name, the subdriver name and the connection class that
     * matchConnection returns for that pair.
     */
    private static final String[][] CONNECTIONTYPES = new String[][]
    {
        new String[]
        {
            "introscope", "net", "com.dorratra.introscope.jdbc.IntroscopeConnection"
        }
    };

    /**
     * Holds the resolved connection class so the static block only looks it up by name once.
     */
    static Class cachedConnectionClass;
    
    static {
        Class connectionClass = cachedConnectionClass;
        if (connectionClass == null) {
        	try {
        		connectionClass = Class.forName("com.dorratra.introscope.jdbc.IntroscopeConnection");
        	} catch (ClassNotFoundException cnfe) {
        		throw new NoClassDefFoundError(cnfe.getMessage());
        	}
        	cachedConnectionClass = connectionClass;
        } // if
    	// Writes the loaded class's name back into the table, so the name returned by
    	// matchConnection is the one actually resolved.
    	CONNECTIONTYPES[0][2] = connectionClass.getName();

        try
        {
            // Registering here means that loading the class, for example with Class.forName, is
            // enough for DriverManager to find the driver; a registration failure is turned into
            // InternalError.
            DriverManager.registerDriver(new IntroscopeDriver());
        } catch (SQLException ex)
        {
            throw new InternalError(ex.toString());
        }
    }

    public IntroscopeDriver()
    {
    }

    public final boolean acceptsURL(String url)
    {
        // Example: "jdbc:introscope:net//bob:pw@host:5001" gives DRIVER "introscope" and SUBDRIVER
        // "net", so it is accepted. Only that pair is checked; IntroscopeConnection applies its
        // own stricter pattern and may still reject the URL.
        Properties p = breakURL(url, null);
        if (p == null)
        {
            return false;
        }
        if (matchConnection(p.getProperty("DRIVER"), p.getProperty("SUBDRIVER")) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * The driver logs through the feedback of its server connection, not through java.util.logging.
     */
    public final Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("java.util.logging is not used");
    }

    public final Connection connect(String url, Properties info)
            throws SQLException
    {
        if (!acceptsURL(url))
        {
            // Returning null instead of throwing follows the JDBC convention that lets
            // DriverManager try other registered drivers.
            return null;
        }
		// Credentials and host come from the URL alone; the info properties are not passed on.
		return new IntroscopeConnection(url);
    }

    public final int getMajorVersion()
    {
        return DRIVER_MAJOR;
    }

    public final int getMinorVersion()
    {
        return DRIVER_MINOR;
    }

    public final DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException
    {
        Properties p;
        p = breakURL(url, info);
        if (p == null)
        {
            return new DriverPropertyInfo[0];
        }
        String connClass = matchConnection(p.getProperty("DRIVER"), p.getProperty("SUBDRIVER"));
        if (connClass == null)
        {
            return new DriverPropertyInfo[0];
        }
        // Instantiates the matched class by reflection, so a class that cannot be loaded or
        // constructed surfaces as SQLException; the instance itself is discarded.
        getConnection(connClass);
        ArrayList lst = new ArrayList();
        DriverPropertyInfo[] pi = new DriverPropertyInfo[lst.size()];
        lst.toArray(pi);
        return pi;
    }

    public final boolean jdbcCompliant()
    {
        return true;
    }

    private final Properties breakURL(String url, Properties info)
    {
        Properties map = new Properties();
        // x and y are the first two colons. In "jdbc:introscope:net//bob:pw@host:5001" they are 4
        // and 15, and "//" is found at 19.
        int x = url.indexOf(':');
        int y = url.indexOf(':', x + 1);
        // a URL without "jdbc:<driver>:" cannot be split
        if (-1 == x || -1 == y)
        {
            return null;
        }
        int z = url.indexOf("//", y + 1);
        String jdbc = url.substring(0, x);
        if (!"jdbc".equals(jdbc))
        {
            return null;
        }
        map.put("DRIVER", url.substring(x + 1, y));
        // With no "//", everything after the second colon becomes the subdriver and no user, host
        // or port is parsed.
        if (-1 == z)
        {
            map.put("SUBDRIVER", url.substring(y + 1));
            if (info != null)
            {
                map.putAll(info);
            }
            return map;
        }
        map.put("SUBDRIVER", url.substring(y + 1, z));
        String remainder = url.substring(z + 2);
        // For "bob:pw@host:5001" this stores user "bob" and password "pw", leaving "host:5001".
        x = remainder.indexOf('@');
        if (-1 != x)
        {
            String upass = remainder.substring(0, x);
            remainder = remainder.substring(x + 1);
            x = upass.indexOf(':');
            if (-1 == x)
            {
                map.put("user", upass);
            } else
            {
                map.put("user", upass.substring(0, x));
                map.put("password", upass.substring(x + 1));
            }
        }
        x = remainder.indexOf('?');
        if (-1 != x)
        {
            String val;
            String param = remainder.substring(x + 1);
            // Delimiters are returned as tokens. "flag;x=2" yields flag=true, because a key
            // followed by ';' is a flag, and then x=2. A trailing key with nothing after it also
            // becomes "true".
            StringTokenizer st = new StringTokenizer(param, "=;", true);
            for (;;)
            {
                if (!st.hasMoreTokens())
                {
                    break;
                }
                String key = st.nextToken();
                if (st.hasMoreTokens())
                {
                    switch (st.nextToken().charAt(0))
                    {
                        case 59:
                            { // ';'
                                map.put(key, "true");
                                continue;
                            }
                        case 61:
                            { // '='
                                val = st.hasMoreTokens() ? st.nextToken() : "";
                                map.put(key, val);
                                continue;
                            }
                    }
                    continue;
                }
                map.put(key, "true");
            }
            // The query is cut off before catalog and port are parsed, so '/' or ':' inside
            // parameters cannot split the host.
            remainder = remainder.substring(0, x);
        }
        x = remainder.indexOf('/');
        if (-1 != x)
        {
            map.put("CATALOG", remainder.substring(x + 1));
            remainder = remainder.substring(0, x);
        }
        // The port is whatever follows the first colon, so "host:5001" gives PORT "5001" and HOST
        // "host".
        x = remainder.indexOf(':');
        if (-1 != x)
        {
            map.put("PORT", remainder.substring(x + 1));
            remainder = remainder.substring(0, x);
        }
        if (remainder.length() > 0)
        {
            map.put("HOST", remainder);
        }
        if (info != null)
        {
            // Caller properties are added last and override values taken from the URL.
            map.putAll(info);
        }
        return map;
    }

    private final String matchConnection(String driver, String subdriver)
    {
        for (int i = 0; i < CONNECTIONTYPES.length; i++)
        {
            if (CONNECTIONTYPES[i][0].equals(driver) && CONNECTIONTYPES[i][1].equals(subdriver))
            {
                return CONNECTIONTYPES[i][2];
            }
        }
        return null;
    }

    private final AbstractConnection getConnection(String connClass)
            throws SQLException
    {
        try
        {
            // Uses the public no-argument constructor, which for IntroscopeConnection does not
            // open a connection.
            return (AbstractConnection) Class.forName(connClass).newInstance();
        } catch (Exception ex)
        {
            throw DefaultExceptions.wrap(ex);
        }
    }
    
    public static void main(String[] args)
    {
    	System.out.println("Introscope JDBC Driver");
    	// Prints the driver's name and exits with status 1.
    	System.exit(1);
    }
}
