/*
 * Turns JDBC connection details into readable backend names for traced SQL work. A caller passes a
 * Statement or Connection, and the URL is read through DatabaseMetaData, or the connection class
 * name is used when no URL comes back. The value is lowercased, optionally cached per connection
 * and handed to formatNameFromURL. There parseVendor matches it against the prefixes in
 * sKnownDBTypes, and the formatter stored under the same prefix in fDispatchTable parses the rest.
 * Results are cached per connection in sNameCache and a per-thread map, or per URL in an
 * agent-supplied map, and come back with every ':' replaced by '%'. Metadata calls that keep
 * failing are throttled per thread and per class, and multi-host jdbc:oracle URLs are tagged with
 * the connected host, found by reflection into pool and driver classes.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.PooledConnection;

/**
 * Holds one instance, built during class initialization and returned by getInstance. The nested
 * formatter classes each parse the part of a URL after its vendor prefix and return a display
 * string, or null for some layouts so that callers fall back to the driver name or the raw URL.
 */
public class SQLNameFormatterUtilities {

   /**
    * Module label handed to both configuration properties registered in the static initializer.
    */
   private static final Module kModule = new Module("SQLNameFormatterUtilities");

   /**
    * Property names registered through CacheConnectionsURLsProperty and
    * IgnoreUnknownUrlTypeProperty; both properties default to false.
    */
   private static final String kCacheConnectionsURLs = "introscope.agent.sqlagent.cacheConnectionsURLs";
   private static final String ignoreUnknownUrlTypePropertyName = "introscope.agent.sqlagent.ignoreUnknownUrlType";
   /**
    * Volatile so the value written by IgnoreUnknownUrlTypeProperty.set is visible to threads that
    * read it through isIgnoreUnknownUrlType.
    */
   private static volatile boolean ignoreUnknownUrlType = false;

   public static final String IGNORE_UNKNOWNURL = "ignoreUnknownUrlType";
   /**
    * mapping between DB vender String and formatter to use for it.
    */
   protected static final Map fDispatchTable = new HashMap(23);

   /**
    * Lowercase key markers. URLs read from metadata are lowercased by getSafeURL, getSafeCachedURL
    * and the connection-keyed getFormattedString, so searches for "databasename=" and "location="
    * match whatever case the driver reported.
    */
   private static final String kDBNameEquals = "databasename=";
   private static final String kLocEquals = "location=";
   /**
    * Marker that getSafeURL appends, followed by the connected host, to multi-host jdbc:oracle
    * URLs. OracleFormatter searches for its last occurrence and treats everything after it as the
    * host name.
    */
   private static final String kServerNameEquals = "&server=";
   /**
    * Host label OracleFormatter uses for a multi-host descriptor when the host after "&server=" is
    * missing or cannot be found in the descriptor.
    */
   private static final String kMultipleHosts = "(MULTIPLE HOSTS)";
   /**
    * Null when AgentShim reports no agent, in which case the caches, properties and plugins are
    * skipped. Several paths, such as the RAC helpers, InformixSQLiFormatter,
    * doesMultipleHostsExist and the com.sybase branch of formatNameFromURL, use it directly and so
    * assume it was found.
    */
   private static final IAgent kAgent;
   
   //URL prefixes of the known database types
   private static final Set sKnownDBTypes = new HashSet(24);
   static {
      //current known db types
      sKnownDBTypes.add("jdbc:oracle");
      // Every prefix here needs an fDispatchTable entry under the identical string, because
      // formatNameFromURL looks the formatter up by the matched prefix. Entries are lowercase
      // because URLs are lowercased before matching. None of them is a prefix of another, which
      // matters because parseVendor takes the first match in HashSet order.
      sKnownDBTypes.add("jdbc:db2");
      sKnownDBTypes.add("jdbc:as400");
      sKnownDBTypes.add("jdbc:bea:db2");
      sKnownDBTypes.add("jdbc:datadirect:db2");
      sKnownDBTypes.add("sqlserver");
      sKnownDBTypes.add("jdbc:microsoft:sqlserver");
      sKnownDBTypes.add("jdbc:datadirect:sqlserver");
      sKnownDBTypes.add("jdbc:nwmss:sqlserver");
      sKnownDBTypes.add("jdbc:ibm:sqlserver");
      sKnownDBTypes.add("jdbc:bea:sqlserver");
      sKnownDBTypes.add("jdbc:weblogic:sqlserver");
      sKnownDBTypes.add("jdbc:sqlserver");
      sKnownDBTypes.add("jdbc:bea:oracle");
      sKnownDBTypes.add("jdbc:introscope:net");
      sKnownDBTypes.add("jdbc:sapdb");
      sKnownDBTypes.add("jdbc:informix-sqli");
      sKnownDBTypes.add("jdbc:pointbase");
      sKnownDBTypes.add("jdbc:derby");
      sKnownDBTypes.add("jdbc:sybase:tds");
      sKnownDBTypes.add("jdbc:neon");
      sKnownDBTypes.add("jdbc:clarity:oracle");
      sKnownDBTypes.add("jdbc:clarity:sqlserver");
      sKnownDBTypes.add("jdbc:tibcosoftwareinc");
      sKnownDBTypes.add("jdbc:wm");
      sKnownDBTypes.add("jdbc:mysql");
      sKnownDBTypes.add("jdbc:hsqldb");
      sKnownDBTypes.add("jdbc:mongodb");
      sKnownDBTypes.add("jdbc:postgresql");
      sKnownDBTypes.add("jdbc:edb");
      // the following prefixes are currently given by the Sybase driver

      sKnownDBTypes.add("com.sybase.jdbc4.jdbc.sybpooledconnection");
      // These two entries match connection class names, not URLs. getURL falls back to the
      // connection's class name when metadata gives no URL, the callers lowercase it, and
      // parseVendor then finds these lowercase names.
      sKnownDBTypes.add("com.sybase.jdbc4.jdbc.sybconnectionproxy");
   }
   
   /**
    * Reflective handles resolved lazily on first need and then shared by all threads and
    * connection classes. A handle stays set once found; a failed lookup leaves it null, so the
    * next call tries again.
    */
   private static Field fOracleRacConnection = null;
   private static Field fWLConnection = null;
   private static Method getUnderlyingConnectionMethod = null;


   /**
    * Exact class names compared with getClass().getName() in getConnectedRACHost and
    * getRACHostFromWrappedConnection; subclasses with other names are not matched.
    */
   private static final String kWrappedConnectionJDK6ClassName = "org.jboss.resource.adapter.jdbc.jdk6.WrappedConnectionJDK6";
   private static final String kLogicalConnectionClassName = "oracle.jdbc.driver.LogicalConnection";
   private static final String kWrappedConnectionClassName = "org.jboss.resource.adapter.jdbc.WrappedConnection";
   /**
    * Resolved with getMethod, so it must be a public no-argument method on the wrapper class or
    * one of its supertypes.
    */
   private static final String kGetUnderlyingConnectionMethodName = "getUnderlyingConnection";

   /**
    * number of consecutive failures per class after which no further attempts are made
    */
   private static final int sConsecutiveErrorThreshold = 10;
   /**
    * Each thread holds a WeakHashMap from a Connection or DatabaseMetaData class to a one-element
    * int array. The array lets the counter be incremented in place without another put, and the
    * weak keys do not keep those classes reachable.
    */
   private static final ThreadLocal sConsecutiveFailuresThreadLocal;

   /**
    * Field handles reused across calls by getConnPropsfromAuth and getConnPropsfromSession; each
    * is replaced by a fresh lookup when reading it from the current connection fails.
    */
   private static Field fAuth;
   private static Field fSessionProps;

   private static final int kMaxSize = 100;   

   /**
    * Maps a URL string to its formatted name; it is filled by the URL-keyed getFormattedString
    * overload and also read by OracleFormatter. It is null when the agent or its map factory is
    * absent, and each use here checks for that.
    */
   private static final Map sUrlCache;
   
   /**
    * Cache connections objects to their URLs. This is used by the SQL Statement trace task to get the URL by returning
    * the cached URL for the connection.
    */
   private static final IWeakIdentityMap sUrlCacheMap;
   
   /**
    * Cache connections objects to corresponding database name.
    */
   private static final WeakIdentityHashMap sNameCache ;
   /**
    * Per-thread front for sNameCache. A hit here needs no lock, and a hit in sNameCache is copied
    * here so the same thread skips the lock next time.
    */
   private static final ThreadLocal sNameCacheThreadLocal;

   /**
    * Cache of Sybase connections to their formatted database name.
    */
   private static final IWeakIdentityMap datasourceConnectionMap;

   /**
    * Created during static initialization after fDispatchTable already exists, so the constructor
    * can fill it. The later static block then loads plugins, so a plugin registered under a
    * built-in prefix replaces the built-in formatter.
    */
   private static final SQLNameFormatterUtilities sInstance = new SQLNameFormatterUtilities();

   /**
    * Only true when sUrlCacheMap exists (see CacheConnectionsURLsProperty.set), which is why
    * getFromUrlCacheMap and putInUrlCacheMap use the map without a null check. It is volatile so a
    * change made through the property reaches all tracing threads.
    */
   private static volatile boolean fCacheConnectionsUrls = false;

   /**
    * Used only as a dispatch key, mapping this prefix to a SQLServerFormatter.
    */
   private static final String JDBC_DRIVER_NAME_PREFIX_WEBLOGIC_SQLSERVER_10_3_3 = "jdbc:weblogic:sqlserver";
   /**
    * Matches "host" directly after '(' or whitespace, so descriptor parameters such as "(host=a)"
    * count but a name like "myhost" does not; doesMultipleHostsExist counts these matches.
    */
   private static final Pattern sHostPattern;

   /**
    * Registers one formatter per vendor prefix, and the keys must equal the strings in
    * sKnownDBTypes. Several prefixes get their own SQLServerFormatter or DB2Formatter instance;
    * this works because those classes have no fields and keep no state between calls.
    */
   private SQLNameFormatterUtilities() {
      //jdbc(:oracle)(:thin)
      fDispatchTable.put("jdbc:oracle", new OracleFormatter());
      
     //jdbc:db2:
      fDispatchTable.put("jdbc:db2", new DB2Formatter());

      //jdbc:as400:
      fDispatchTable.put("jdbc:as400", new DB2Formatter());

      //jdbc:bea:db2:
      fDispatchTable.put("jdbc:bea:db2", new DB2Formatter());
      
      //jdbc:datadirect:db2:
      fDispatchTable.put("jdbc:datadirect:db2", new DB2Formatter());




     //sqlserver
      fDispatchTable.put("sqlserver", new SQLServerFormatter());

      //jdbc:microsoft:sqlserver:
      fDispatchTable.put("jdbc:microsoft:sqlserver", new SQLServerFormatter());

      //jdbc:datadirect:sqlserver:
      fDispatchTable.put("jdbc:datadirect:sqlserver", new SQLServerFormatter());

      //jdbc:nwmss:sqlserver:
      fDispatchTable.put("jdbc:nwmss:sqlserver", new SQLServerFormatter());

      //jdbc:sqlserver
      fDispatchTable.put("jdbc:sqlserver", new SQLServerFormatter());

      //jdbc:bea:oracle
      fDispatchTable.put("jdbc:bea:oracle", new BEAOracleFormatter());
      
      //jdbc:introscope:net:
      fDispatchTable.put("jdbc:introscope:net", new IntroscopeDataSourceFormatter());
      
      //jdbc:sapdb
      fDispatchTable.put("jdbc:sapdb", new SAPMaxDBFormatter());

      // jdbc:ibm:sqlserver
    fDispatchTable.put("jdbc:ibm:sqlserver", new SQLServerFormatter());

      // jdbc:bea:sqlserver
    fDispatchTable.put("jdbc:bea:sqlserver", new SQLServerFormatter());

      //jdbc:weblogic:sqlserver
      fDispatchTable.put(JDBC_DRIVER_NAME_PREFIX_WEBLOGIC_SQLSERVER_10_3_3, new SQLServerFormatter());

      //jdbc:informix-sqli:
      fDispatchTable.put("jdbc:informix-sqli", new InformixSQLiFormatter());

      // jdbc:pointbase
      fDispatchTable.put("jdbc:pointbase", new JDBCPointbaseFormatter());
      
      // jdbc:derby
      fDispatchTable.put("jdbc:derby", new DerbyFormatter());
      
      // jdbc:sybase:tds
      fDispatchTable.put("jdbc:sybase:tds", new SybaseFormatter());
      
      // jdbc:neon
      fDispatchTable.put("jdbc:neon", new NeonDB2Formatter());
      
      //jdbc:clarity:oracle
      fDispatchTable.put("jdbc:clarity:oracle", new ClarityOracleFormatter());
      
      //jdbc:clarity:sqlserver
      fDispatchTable.put("jdbc:clarity:sqlserver", new SQLServerFormatter());
      
      // Tibco
      fDispatchTable.put("jdbc:tibcosoftwareinc", new TibcoAndWebmethodsFormatter(true));
      
      // WebMethods
      fDispatchTable.put("jdbc:wm",new TibcoAndWebmethodsFormatter(false));
      
      // MySQL
      fDispatchTable.put("jdbc:mysql", new MySQLFormatter());
      
      // Hypersonic HSQLDB
      fDispatchTable.put("jdbc:hsqldb", new HypersonicFormatter());
      
      // MongoDB
      fDispatchTable.put("jdbc:mongodb", new MongoDBFormatter());

      // PostgreSQL
      fDispatchTable.put("jdbc:postgresql", new PostgresSQLFormatter());

      // Edb
      fDispatchTable.put("jdbc:edb", new EdbFormatter());

      // Sybase pooled connections and connection proxies
      fDispatchTable.put("com.sybase.jdbc4.jdbc.sybpooledconnection", new SybasePoolFormatter());
      
      // formatNameFromURL casts the formatter for these two keys to ISybaseDBNameFormatter and the
      // one for "jdbc:oracle" to IOracleDBNameFormatter. Every other entry is used as
      // IDBNameFormatter, so a formatter registered under these keys must implement the matching
      // interface.
      fDispatchTable.put("com.sybase.jdbc4.jdbc.sybconnectionproxy", new SybaseProxyFormatter());

   }

   /**
    * Returns the instance built during class initialization; static helpers such as getSafeURL use
    * it to reach getMetaData and getURL.
    */
   public static final SQLNameFormatterUtilities getInstance() {
      return sInstance;
   }

   static {
      
      // Shared across threads and guarded by synchronizing on the map itself in
      // getFormattedString.
      sNameCache =  new WeakIdentityHashMap();
      
      // initialValue gives each thread its own map on its first get, so the thread-local lookup in
      // getFormattedString never sees null.
      sNameCacheThreadLocal = new ThreadLocal() {
         protected Object initialValue(){
           return new WeakIdentityHashMap();
        }
      };
      
      // java.util.WeakHashMap is not synchronized; that is enough here because each thread only
      // touches its own map.
      sConsecutiveFailuresThreadLocal = new ThreadLocal() {
         protected Object initialValue(){
            return new WeakHashMap();
         }
      };

      // AgentShim throws when no agent is present. The exception is swallowed and kAgent becomes
      // null, which disables the caches, properties and plugins set up below.
      IAgent workingAgent = null;
      try {
         workingAgent = AgentShim.getAgent();
      } catch (AgentNotAvailableException e1) { /* agent not available */ }
      kAgent = workingAgent;

      Map workingUrlCache = null;
      
      IWeakIdentityMap workingUrlConnectionCache = null;

      // Both URL caches come from the agent's concurrent map factory. Without an agent or factory
      // they stay null, and the URL-keyed paths compute the name on every call.
      if (kAgent != null) {
         IConcurrentMapFactory factory = kAgent.IAgent_getConcurrentMapFactory();
         if (factory != null) {
            workingUrlCache = factory.getConcurrentCappedMap("urlToFormatString");
            workingUrlConnectionCache = factory.getConcurrentCappedWeakIdentityMap("connectionToURL");
         }
      }

      sUrlCache = workingUrlCache;
      sUrlCacheMap = workingUrlConnectionCache;
      
      // Registering the properties lets configuration changes reach fCacheConnectionsUrls and
      // ignoreUnknownUrlType through their set methods.
      if (kAgent != null) {
         kAgent.IAgent_getConfigurationManager().add(new CacheConnectionsURLsProperty(kAgent), true);
         kAgent.IAgent_getConfigurationManager().add(new IgnoreUnknownUrlTypeProperty(kAgent), true);
      }

      // Caches the formatted names of com.sybase pooled and proxy connections per connection
      // object; it is null when there is no agent.
      datasourceConnectionMap = kAgent == null ? null : kAgent.IAgent_getConcurrentMapFactory().getConcurrentWeakIdentityMap("DataSourceConnectionCache");

      // Plugins load after sInstance's constructor has filled fDispatchTable, so they can add
      // prefixes or override built-in ones.
      if (kAgent != null) {
         loadGenericDatabasePlugins();
      }
      
      // Compiled last in the static block; only doesMultipleHostsExist reads it.
      sHostPattern= Pattern.compile("[(\\s]host");
   }

   /**
    * Resolves the statement's connection and gets its lowercase URL through getSafeCachedURL; that
    * value may be the connection class name or carry a "&server=" suffix. It then formats the URL
    * with the URL-keyed overload. A SQLException from getConnection reaches the caller.
    */
   public String getFormattedString(Statement stmt, IModuleFeedbackChannel feedback, IStringLocalizer localizer) throws SQLException{
      Connection c = stmt.getConnection();
      return getFormattedString(c, getSafeCachedURL(feedback, c), feedback, localizer);
   }

   /**
    * Connection-keyed path: checks the per-thread cache, then sNameCache under its lock, and only
    * on a double miss reads metadata, takes the URL and formats it. Only results produced by a
    * formatter are cached; the driver-name and raw-URL fallbacks are recomputed on every call. The
    * result is null when no metadata can be read, for example while metadata calls for this
    * connection class are throttled.
    */
   public String getFormattedString(Connection conn, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
      String formattedName = null;

      //performance tweak...use a thread local weakidentitymap to cache the formatted name
      formattedName = (String) getThreadLocalNameCache().get(conn);

      if (formattedName == null) {
         // The lock is taken only after the thread-local miss. A hit in the shared map is copied
         // into this thread's map so later calls on this thread stay lock-free.
         synchronized (sNameCache) {
            formattedName =  (String) sNameCache.get(conn);
            if (formattedName != null){
               getThreadLocalNameCache().put(conn, formattedName);
            }
         }
      }

      if (formattedName == null) {
         //fetch meta data
         DatabaseMetaData md = getMetaData(conn, feedback);
         if (md != null) {
            // getURL falls back to the connection class name when metadata reports no URL, so url
            // here can be a class name such as one of the com.sybase entries.
            String url = getURL(conn, md, feedback);
            if (url != null) {
               // Lowercasing makes the URL match the lowercase prefixes in sKnownDBTypes and the
               // lowercase keys the formatters search for.
               String lcURL = url.toLowerCase();
                  //format url
                  formattedName = formatNameFromURL(lcURL, conn, localizer);
                  // Stored in both caches before the colon replacement below, so each later cache
                  // hit repeats that replacement on the stored value.
                  if (formattedName != null) {
                     synchronized (sNameCache){
                        sNameCache.put(conn, formattedName);
                     }
                     getThreadLocalNameCache().put(conn, formattedName);
                  } else {
                     //could not format - get driver name to cause relative easy distinction in most visualizer usage
                     formattedName = getDriverName(md, feedback);
                     // Fallback order is the driver name, then the lowercased URL itself. Neither
                     // is cached, so a connection whose URL no formatter handles costs a metadata
                     // call each time.
                     if (formattedName == null){
                        //no joy
                        formattedName = lcURL;
                     }
                  }
            } else {
               //could not determine URL - get driver name to cause relative easy distinction in most visualizer usage
               formattedName = getDriverName(md, feedback);
            }
         }
      }
      // Every non-null result, cached or new, has ':' turned into '%'; for example "host:1521"
      // becomes "host%1521".
      if (formattedName != null) {
         formattedName = formattedName.replace(':', '%');
      }
      return formattedName;
   }
   /**
    * URL-keyed path: looks the URL up in sUrlCache and, on a miss, formats it, falling back to the
    * driver name and then to the URL itself. Unlike the connection-keyed overload, fallback
    * results are stored too, so a URL no formatter handles has its driver name resolved once while
    * the entry stays in the cache.
    */
   public String getFormattedString(Connection conn, String url, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
      boolean hasBeenComputed = false;
      // With no sUrlCache the lookup yields null and every call formats afresh.
      String formattedName = sUrlCache == null ? null : (String) sUrlCache.get(url);
      if (formattedName == null) {
         //format url
         formattedName = formatNameFromURL(url, conn, localizer);
         hasBeenComputed = true;
         if (formattedName != null) {
            //translate all instances of ':' to '%'
            formattedName = formattedName.replace(':', '%');
         } else {
            //could not format - get driver name to cause relative easy distinction in most visualizer usage
            formattedName = getDriverName(getMetaData(conn, feedback), feedback);
            if (formattedName == null){
               //no joy
               formattedName = url;
            }
         }

         // The URL string is the key, so connections that share one URL share one entry. A URL
         // carrying a "&server=" suffix from getSafeURL gets a separate entry for each connected
         // host.
         if (sUrlCache != null) {
            sUrlCache.put(url, formattedName);
         }
      }
      // Applies only to a value computed in this call, not to one read from sUrlCache.
      if (formattedName != null && hasBeenComputed) {
         formattedName = formattedName.replace(':', '%');
      }
      return formattedName;
   }
   
   /**
    * Same as #getFormattedString, but without the cache
    */
   public String computeFormattedString(Connection conn, String url, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
      // Same formatting and fallback order as the URL-keyed overload, without reading or writing
      // sUrlCache. The URL is used as given, so a caller passing mixed case will not match the
      // lowercase prefixes.
      String formattedName = formatNameFromURL(url, conn, localizer);
      if (formattedName != null) {
         //translate all instances of ':' to '%'
         formattedName = formattedName.replace(':', '%');
      } else {
         //could not format - get driver name to cause relative easy distinction in most visualizer usage
         formattedName = getDriverName(getMetaData(conn, feedback), feedback);
         if (formattedName == null){
            //no joy
            formattedName = url;
         }
      }
      return formattedName;
   }
   
   /**
    * Never null, since the ThreadLocal's initialValue creates the map on first access.
    */
   private WeakIdentityHashMap getThreadLocalNameCache() {
      return  (WeakIdentityHashMap) sNameCacheThreadLocal.get();
   }
   
   /**
    * Calls md.getDriverName with per-thread throttling keyed by the metadata class. A success
    * resets the counter, each failure increments it, and the failure that brings it to ten logs a
    * warning. After that this thread returns null for that class without trying again, because the
    * only reset comes from a success that is no longer attempted. Example: nine failures then a
    * success leave 0; ten failures in a row stop further attempts.
    */
   private String getDriverName(DatabaseMetaData md, IModuleFeedbackChannel feedback) {
      String result = null;
      if (md != null) {
         Map consecutiveErrorMap = (Map) sConsecutiveFailuresThreadLocal.get();
         int[] consecutiveErrors = (int[]) consecutiveErrorMap.get(md.getClass());
         if (consecutiveErrors == null) {
            consecutiveErrors = new int[] {0};
            consecutiveErrorMap.put(md.getClass(), consecutiveErrors);
         }
         // Below sConsecutiveErrorThreshold the driver is asked; at or above it the method returns
         // null.
         if (consecutiveErrors[0] < sConsecutiveErrorThreshold) {
            try {
               result = md.getDriverName();
               //success, so reset consecutive errors counter
               consecutiveErrors[0] = 0;
            } catch (SQLException sqle) {
               if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
                  giveMetadataErrorThrottlingWarning(md, feedback);
               }
            } catch (ThreadDeath td) {
               throw td;
            } catch (Throwable t) { //need to prevent Throwable propogation here cause SQL handling must have lowest probe effect possible
               try {
                  if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
                     giveMetadataErrorThrottlingWarning(md, feedback);
                  }
                  feedback.debug("A non-fatal exception was thrown while retrieving database driver name: " + t);
               } catch (ThreadDeath td) {
                  throw td;
               } catch (Throwable t2) { //cannot consider downward propogation if we are throwing this away anyway
               }
            }
         }
      }
      return result;
   }
   
   /**
    * Same throttling as getDriverName, keyed by the connection class. getURL uses the same
    * per-thread map with the same key, so failures of getMetaData and getURL add up and a success
    * of either resets the count. Returns null for a null connection or once the class is
    * throttled.
    */
   public DatabaseMetaData getMetaData(Connection connection, IModuleFeedbackChannel feedback) {
      DatabaseMetaData result = null;
      if (connection != null) {
         Map consecutiveErrorMap = (Map) sConsecutiveFailuresThreadLocal.get();
         int[] consecutiveErrors = (int[]) consecutiveErrorMap.get(connection.getClass());
         if (consecutiveErrors == null) {
            consecutiveErrors = new int[] {0};
            consecutiveErrorMap.put(connection.getClass(), consecutiveErrors);
         }
         // Once ten consecutive failures have been counted on this thread, getMetaData is no
         // longer called for this connection class and callers get null.
         if (consecutiveErrors[0] < sConsecutiveErrorThreshold) {
            try {
               result = connection.getMetaData();
               //success, so reset consecutive errors counter
               consecutiveErrors[0] = 0;
            } catch (SQLException sqle) {
               if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
                  giveErrorThrottlingWarning(connection, feedback);
               }
            } catch (ThreadDeath td) {
               throw td;
            } catch (Throwable t) { //need to prevent Throwable propogation here cause SQL handling must have lowest probe effect possible
               try {
                  if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
                     giveErrorThrottlingWarning(connection, feedback);
                  }
                  feedback.debug("A non-fatal exception was thrown while retrieving database metadata: " + t);
               } catch (ThreadDeath td) {
                  throw td;
               } catch (Throwable t2) { //cannot consider downward propogation if we are throwing this away anyway
               }
            }
         }
      }
      return result;
   }
   
   /**
    * Starts from the connection class name and replaces it with md.getURL when that returns
    * non-null, so the result is non-null for any non-null connection, even when throttled or
    * failing. md is dereferenced inside the try, so a null md raises a NullPointerException that
    * the Throwable branch counts as a failure.
    */
   public String getURL(Connection connection, DatabaseMetaData md, IModuleFeedbackChannel feedback) {
      String result = null;
      if (connection != null) {
         result = getConnectionClassName(connection);
         Map consecutiveErrorMap = (Map) sConsecutiveFailuresThreadLocal.get();
         int[] consecutiveErrors = (int[]) consecutiveErrorMap.get(connection.getClass());
         if (consecutiveErrors == null) {
            consecutiveErrors = new int[] {0};
            consecutiveErrorMap.put(connection.getClass(), consecutiveErrors);
         }
         // This throttle shares the counter that getMetaData keeps for this connection class.
         if (consecutiveErrors[0] < sConsecutiveErrorThreshold) {
            try {
               String url = md.getURL();
               if (url != null) {
                  result = url;
               }
               //success, so reset consecutive errors counter
               consecutiveErrors[0] = 0;
            } catch (UnsupportedOperationException uoe) {
               //if we got unsupported operation, lets assume that further attempts will only generate more tedious error reports
               if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
                  giveErrorThrottlingWarning(connection, feedback);
               }
            } catch (SQLException sqle) {
               //if we got a SQL exception, lets assume that further attempts will only generate more tedious error reports - however do not give up
               //permanantly cause it may work for other instances of this connection class
               if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
                  giveErrorThrottlingWarning(connection, feedback);
               }
            } catch (ThreadDeath td) {
               throw td;
            } catch (Throwable t) { //need to prevent Throwable propogation here cause SQL handling must have lowest probe effect possible
               try {
                  if (++consecutiveErrors[0] >= sConsecutiveErrorThreshold) {
                     giveErrorThrottlingWarning(connection, feedback);
                  }
                  // This branch also logs the throwable at debug level, while the
                  // UnsupportedOperationException and SQLException branches only count.
                  feedback.debug("A non-fatal exception was thrown while retrieving a JDBC URL: ", t);
               } catch (ThreadDeath td) {
                  throw td;
               } catch (Throwable t2) { //cannot consider downward propogation if we are throwing this away anyway
               }
            }
         }
      }
      return result;
   }

   /**
    * Shared by getMetaData and getURL, since both count against the same connection-class counter;
    * the counter stops further attempts at the threshold, so this is logged once per thread and
    * class.
    */
   private void giveErrorThrottlingWarning(Connection connectionObj, IModuleFeedbackChannel feedback) {
      feedback.warn("Too many consecutive exceptions thrown for Connection class " + connectionObj.getClass().getName() + ", giving up trying to get JDBC URL for that class");
   }
   
   /**
    * Issued by getDriverName when its metadata-class counter reaches the threshold.
    */
   private void giveMetadataErrorThrottlingWarning(DatabaseMetaData md, IModuleFeedbackChannel feedback) {
      feedback.warn("Too many consecutive exceptions thrown for DatabaseMetaData class " + md.getClass().getName() + ", giving up trying to get driver name for that class");
   }
   
   /* package */ String formatNameFromURL(String url, Connection conn, IStringLocalizer localizer) { 
      // Returns the URL unchanged when no known prefix matches. It returns null only when the URL
      // is null or the chosen formatter returns null, and callers treat null as the signal to fall
      // back to the driver name.
      String realFormat = url;
      if (url != null) {
         //get vendor string and reduce url to non vendor-specific content for formatting
         URLParseInfo inf = parseVendor(url);
         if (inf != null) {
            //We have parsed a prefix out of the head of this url string;
            //format the rest of it with the formatter registered for that prefix
            String source = url.substring(inf.infoPastVendorStart);
               //jdbc(:oracle)(:thin)
               if (inf.vendor.equalsIgnoreCase("jdbc:oracle")) {
                  // The jdbc:oracle formatter is called through IOracleDBNameFormatter, whose
                  // format method also receives the connection.
                  IOracleDBNameFormatter oracleformatter = (IOracleDBNameFormatter) fDispatchTable.get(inf.vendor);
                  realFormat = oracleformatter.format(source, conn, localizer);
               } else if ( inf.vendor.equalsIgnoreCase("com.sybase.jdbc4.jdbc.SybPooledConnection") || inf.vendor.equalsIgnoreCase("com.sybase.jdbc4.jdbc.SybConnectionProxy") ) {
                  // Vendor names are compared ignoring case, so they equal the lowercase keys
                  // registered for the com.sybase entries. A name already cached for this
                  // connection is reused. Otherwise the formatter runs and only a non-null result
                  // is stored, so a null is retried on the next call.
                  if( datasourceConnectionMap.containsWeakKey(conn) ) {
                     realFormat = (String)datasourceConnectionMap.getWeak(conn);
                  } else {
                     ISybaseDBNameFormatter sybaseformatter = (ISybaseDBNameFormatter) fDispatchTable.get(inf.vendor);
                     // Passes the agent's feedback channel, so this branch depends on kAgent being
                     // present.
                     realFormat = sybaseformatter.format(source, conn, localizer, kAgent.IAgent_getModuleFeedback());
                     if(realFormat != null) {
                        datasourceConnectionMap.putWeak(conn, realFormat);
                     }
                  }
               } else {
                  // All remaining prefixes, including plugin prefixes, are formatted from the
                  // remainder string alone.
                  IDBNameFormatter formatter = (IDBNameFormatter) fDispatchTable.get(inf.vendor);
                  realFormat = formatter.format(source, localizer);
               }
            
            
         }
      }

   return realFormat;
   }
   
   /**
    * Registered for "jdbc:pointbase": appends a fixed label directly to the remainder, with no
    * space in between.
    */
   private static class JDBCPointbaseFormatter implements IDBNameFormatter {
      
      public String format(String inString, IStringLocalizer localizer) {
         return inString + "(POINTBASE DB)";
      }

   }
   
   //This class returns a prefices and an integer giving the offset to the rest of of a URL 
   //string. 
   protected URLParseInfo parseVendor(String url) {
      // Scans sKnownDBTypes in HashSet order and returns the first prefix the URL starts with, or
      // null when none does. Matching is a case-sensitive startsWith, and a prefix matches even
      // when the next character is not ':', so "jdbc:wmx" would match "jdbc:wm".
      URLParseInfo result = null;
      Iterator prefixIt = sKnownDBTypes.iterator();
      while(prefixIt.hasNext()) {
         String prefix = (String)prefixIt.next();
         if(url.startsWith(prefix)) {
            //url given has this prefix. We return a result with the prefix itself, and the 
            //offset to the rest of the information starting at the first non delimiter
            // (a non ':' char after the : that followed the prefix)
            //empty strings are possible if the url is just the prefix with no information
            int leftOverIndex = ((url.length() == prefix.length())? 0 : prefix.length() + 1);
            result = new URLParseInfo(prefix, leftOverIndex);
            break;
         }
      }
      return result;      
   }
       
   //oracle:
   private class OracleFormatter implements IOracleDBNameFormatter {
      /**
       * Returned when neither a SID nor a host could be parsed.
       */
      private static final String kOracleDB = "Oracle DB";
      
      public String format(String inString, Connection conn, IStringLocalizer localizer){
         String formatted = kOracleDB;
         String host = "";
         String port = "";
         String sid = "";
         int atIndex = inString.indexOf('@');
         StringBuffer distinctUrl = null;
         
         // Without an '@' nothing is parsed and the default label is returned.
         if(atIndex >= 0){
            int firstColonIndex = inString.indexOf(':', atIndex + 1);
            if(firstColonIndex > atIndex){
               // A "//" right after the '@' is skipped, so "@//db1:1521/svc" yields host "db1".
               boolean doubleSlashAfterAt = inString.charAt(atIndex + 1) == '/' && inString.charAt(atIndex + 2) == '/';
               int hostStart = !doubleSlashAfterAt? atIndex + 1 : atIndex + 3;
               int hostEnd = firstColonIndex;
               int portStart = firstColonIndex + 1;
               int portEnd = -1;
               int sidStart = -1;
               int secondColonIndex = inString.indexOf(':', firstColonIndex + 1);
               int slashIndex = -1;
               // The slash form is only considered when there is no second colon; in
               // "@//db1:1521/svc" the port ends at the slash and the service name "svc" follows
               // it.
               if (secondColonIndex == -1) {
                   slashIndex = inString.indexOf('/', firstColonIndex + 1);
               }
               int semiColonIndex;
               if((secondColonIndex > firstColonIndex) || (slashIndex > firstColonIndex)){
                   portEnd = (secondColonIndex != -1) ? secondColonIndex : slashIndex;
                   sidStart = (secondColonIndex != -1) ? secondColonIndex + 1 : slashIndex + 1;
               } else {
                  //there was nothing past the connection jammed onto this oracle jdbc url
                  //try to see if we are dealing with http url format(semicolon delimited)
                  semiColonIndex = inString.indexOf(';', firstColonIndex);
                  // Semicolon form such as "@db1:1521;sid=orcl": the port ends at the ';' and the
                  // SID runs from after "sid=" to the end of the string; without "sid=" nothing is
                  // taken.
                  if(semiColonIndex > firstColonIndex){
                     portEnd = semiColonIndex;
                     sidStart = inString.indexOf("sid=", portEnd);
                     if(sidStart != -1){
                        sidStart += 4;
                     }
                  }
               }
               // Host, port and SID are all taken only when both the port end and the SID start
               // were found; otherwise host stays empty and the default label is returned.
               if(!(portEnd == -1 || sidStart == -1)){
                  host = inString.substring(hostStart, hostEnd);
                  port = inString.substring(portStart, portEnd);
                  sid = inString.substring(sidStart);
               }
            } else {
               //one may have somehow missed a colon after the @
               //lets see if we can discern host port and sid info
               int slashIndex = inString.indexOf('/', atIndex);
               // A slash with no colon after the '@', as in "@db1/orcl", gives host "db1" and SID
               // "orcl" with an empty port.
               if(slashIndex >= 0){
                  //maybe somehow the colon after the host was left oout 
                  port = "";
                  host = inString.substring(atIndex + 1, slashIndex);
                  sid = inString.substring(slashIndex + 1);
               }
               // Lowercased before the keyword searches below, since parseParameter looks for
               // lowercase names such as "port" and "service_name".
               inString = inString.toLowerCase();
               //Check whether the URL is list of servers with multiple hosts.
               int fistHostIndex = inString.indexOf("host");
               if(fistHostIndex >= 0){
                  int secondHostIndex = inString.indexOf("host", fistHostIndex + 4);
                  // Two or more "host" occurrences mark a multi-host descriptor.
                  if(secondHostIndex >= 0){
                     // Rebuilds the full URL ("jdbc:oracle:" plus the remainder) so it can look up
                     // the entry the URL-keyed getFormattedString stores under that URL in
                     // sUrlCache; a hit is returned at once.
                     distinctUrl = new StringBuffer("jdbc:oracle:");
                     distinctUrl.append(inString);
                     if (sUrlCache != null)
                     {
                    	 formatted = (String)(sUrlCache.get (distinctUrl.toString()));
                    	 if(formatted != null)
                    	 {
                    		//This is a complete URL. Use this formatted string...
                    		return formatted;                    		
                    	 }
                    	 // Resets the label after the cache miss, since the lookup assigned null
                    	 // to formatted.
                    	 formatted = kOracleDB;
                     }
                     // The text after the last "&server=" is the connected host appended by
                     // getSafeURL. Everything after the marker is taken, so the marker must be the
                     // last part of the URL.
                     int lastServerIndex = inString.lastIndexOf(kServerNameEquals, inString.length() -1);
                     if ( lastServerIndex != -1 ){
                        host =  inString.substring (lastServerIndex+ kServerNameEquals.length());
                     }
                     // If no marker was found and host is still empty, indexOf("") returns 0,
                     // which fails the > 0 test and selects the "(MULTIPLE HOSTS)" branch.
                     // Otherwise the port is read between the "address" before the host and the
                     // next "address", and the service name or SID from that address onward.
                     int hostNameIndex = inString.indexOf(host);
                     if(hostNameIndex > 0){
                        int currentAddress = inString.lastIndexOf("address", hostNameIndex);
                        int nextAddress = inString.indexOf( "address", hostNameIndex);
                        port = parseParameter( currentAddress, nextAddress, inString, "port");
                        sid = parseParameter( currentAddress, -1, inString, "service_name");
                        if(sid.equals("")){
                          sid = parseParameter( currentAddress, -1, inString, "sid");
                        }
                     } else {
                        // Without a usable connected host, port and service name are read from the
                        // last "address" block to the end.
                        int currentAddress = inString.lastIndexOf("address");
                        host = kMultipleHosts;
                        port = parseParameter( currentAddress, -1, inString, "port");
                        sid = parseParameter( currentAddress, -1, inString, "service_name");
                        if(sid.equals("")){
                          sid = parseParameter( currentAddress, -1, inString, "sid");
                        }
                     }
                  } else {
                     // Single-host descriptor: the host comes from a "&server=" marker when
                     // present, otherwise from the host= parameter. Port, service_name and,
                     // failing that, sid are searched from the '@' onward.
                     if (inString.indexOf(kServerNameEquals) != -1 ){
                        int lastServerIndex = inString.lastIndexOf(kServerNameEquals, 
                                                 inString.length() -1);
                        if ( lastServerIndex != -1 ){
                           host =  inString.substring (lastServerIndex+ kServerNameEquals.length());
                        }
                     } else {
                     host = parseParameter ( atIndex, -1, inString, "host");
                     }
                     port = parseParameter ( atIndex, -1, inString, "port");
                     sid = parseParameter( atIndex, -1, inString, "service_name");
                     if(sid.equals("")){
                       sid = parseParameter( atIndex, -1, inString, "sid");
                     }
                  }
               }
            }
         }
         // A SID selects the template with SID, host and port; otherwise a host alone selects the
         // no-SID template. All values are trimmed before formatting.
         if(!sid.equals("")){
            formatted = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template", sid.trim(), host.trim(), port.trim());
         } else if(!host.equals("")){
            formatted = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template_No_SID", host.trim(), port.trim());
         }
         return formatted;
      }
   }

   /**
    * Starts looking for parameter=xxx from startIndex to endIndex
    * @param parameter the parameter to be search for.
    * @param startIndex the initial index to start search. (inclusive)
    * @param endIndex the last index where to finish the search. If < 0 looks until the end of the string (exclusive)
    * @param query the string to to be looked at.
    * @return the substring that correspond to the value of the required parameter
    */
   private String parseParameter ( int startIndex, int endIndex, String query, String parameter ){
      // Finds parameter in the window of query from startIndex to endIndex. It then returns the
      // text from the next '=' up to the following ')', or "" when the parameter is not in the
      // window. Example: in "(host=a)(port=1521))" a search for "port" finds it, the '=' after it,
      // and returns "1521".
      String result = "";
      int beginIndex;
      int equalIndex;
      int finishIndex;
      int subStringBeginIndex = -1;
     
      if ( endIndex < 0){
         endIndex = query.length() -1;
      }

      beginIndex = query.indexOf( parameter, startIndex);
      // The search runs on the window substring, so the found offset is added back to startIndex;
      // this windowed search alone decides beginIndex.
      subStringBeginIndex =  query.substring(startIndex, endIndex).indexOf(parameter);
      if ( subStringBeginIndex >= 0 ){
         beginIndex = startIndex + subStringBeginIndex;
      } else {
         beginIndex = -1;
      }

      equalIndex = query.indexOf ( '=', beginIndex );
      // A value is read only when the parameter was found and an '=' follows it.
      if ( equalIndex > 0 && beginIndex >= 0){
         finishIndex = query.indexOf( ')',equalIndex);
         result = query.substring( equalIndex+1, finishIndex);
      }
      return result;
   }  

   /**
    * Finds the host of the instance the connection is attached to by unwrapping known connection
    * classes down to a driver connection and reading its properties. It returns null for unknown
    * classes or on any exception. Only getSafeURL calls it, for jdbc:oracle URLs with several
    * hosts.
    */
   private static String getConnectedRACHost(Connection conn) {
      try {
         Class connClass = conn.getClass();
         if (connClass.getName().equals("oracle.jdbc.driver.T4CConnection")) {
            return getRACHostFromPhyConn(conn);
         }
         // The field handle is resolved from the first connection of this class and reused for all
         // later ones.
         if (connClass.getName().equals("org.apache.commons.dbcp.cpdsadapter.ConnectionImpl")) {
            if (fOracleRacConnection == null) {
               setConnectionFieldfromApacheConnPool(connClass, conn);
            }
            if (fOracleRacConnection != null) {
               Connection contn = (Connection) fOracleRacConnection.get(conn);
               return getRACHostFromPhyConn(contn);
            }
            return null;
         }
         if (connClass.getName().equals(kLogicalConnectionClassName)) {
            return getRACHostFromLogicalConn(conn);
         }
         // Checked after the named classes, so an instance that also matches one of them takes
         // that path instead.
         if (conn instanceof PooledConnection) {
            // Read from the traced connection itself; getConnection would open a new logical handle.
            return getRACHostFromPhyConn(conn);
         }
         // The JDK6 wrapper is the only remaining class handled; anything else is logged at debug
         // level and yields null.
         if (!connClass.getName().equals(kWrappedConnectionJDK6ClassName)) {
            if (kAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
               kAgent.IAgent_getModuleFeedback().debug("Unable to handle Connection class by name : " + conn.getClass().getName());
            }
            return null;
         }
         return getRACHostFromWrappedConnection(conn);
      } catch (Exception e) {
         kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname");
         return null;
      }
   }

   /**
    * Reads the wrapped driver connection from the "connection" field of
    * oracle.jdbc.OracleConnectionWrapper, resolved once through the connection's class loader.
    */
   private static String getRACHostFromLogicalConn(Object conn) {
      try {
         if (fWLConnection == null) {
            setConnectionFieldfromWLConnPool(conn.getClass());
         }
         if (fWLConnection == null) {
            return null;
         }
         Connection contn = (Connection) fWLConnection.get(conn);
         return getRACHostFromPhyConn(contn);
      } catch (Exception e) {
         kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname");
         return null;
      }
   }

   /**
    * Calls getUnderlyingConnection reflectively and continues only when the result is an
    * oracle.jdbc.driver.LogicalConnection; any other result, or null, gives null.
    */
   private static String getRACHostFromWrappedConnection(Object conn) {
      try {
         if (getUnderlyingConnectionMethod == null) {
            setUnderLyingConnfromWrappedConn(conn.getClass());
         }
         if (getUnderlyingConnectionMethod == null) {
            return null;
         }
         Object contn = getUnderlyingConnectionMethod.invoke(conn, (Object[]) null);
         if (contn == null || !contn.getClass().getName().equals(kLogicalConnectionClassName)) {
            return null;
         }
         return getRACHostFromLogicalConn(contn);
      } catch (Exception e) {
         kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname");
         return null;
      }
   }

   /**
    * Tries the auth object's connectionValues first, then the sessionProperties field, and returns
    * the first host name that is not blank. Exceptions from either source are kept and logged only
    * when debug is enabled. The return value is then whatever the last lookup produced, which may
    * be null or blank.
    */
   private static String getRACHostFromPhyConn(Connection conn) {
      String connHostName = null;
      Properties connectionProperties = null;
      Exception racHostNameFromSessionException = null;
      Exception racHostNameFromAuthException = null;
      //first try the connection values of the auth object, then the session properties
      try {
         connectionProperties = getConnPropsfromAuth(conn);
         if (connectionProperties != null) {
            connHostName = getHostName(connectionProperties);
            if (connHostName != null && !"".equals(connHostName.trim())) {
               return connHostName;
            }
         }
      } catch (Exception e) {
         racHostNameFromAuthException = e;
      }
      try {
         connectionProperties = getConnPropsfromSession(conn);
         if (connectionProperties != null) {
            connHostName = getHostName(connectionProperties);
            if (connHostName != null && !"".equals(connHostName.trim())) {
               return connHostName;
            }
         }
      } catch (Exception e) {
         racHostNameFromSessionException = e;
      }
      // Failures are reported at error level, but only inside the debug check, so they stay silent
      // unless debug is on.
      if (kAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
         kAgent.IAgent_getModuleFeedback().debug("Unable to retrieve HOSTNAME of connected RAC Instance : " + connHostName);
         if (racHostNameFromAuthException != null) {
            kAgent.IAgent_getModuleFeedback().error("Unable to retrieve HOSTNAME from T4CConnection AUTH: ", racHostNameFromAuthException);
         }
         if (racHostNameFromSessionException != null) {
            kAgent.IAgent_getModuleFeedback().error("Unable to retrieve HOSTNAME from PhysicalConnection sessionProperties: ", racHostNameFromSessionException);
         }
      }
      return connHostName;
   }

   /**
    * Uses the cached sessionProperties field first; if reading it fails, it looks the field up
    * again for this connection and caches the one that worked. If no field is found the following
    * call throws, and getRACHostFromPhyConn catches that.
    */
   private static Properties getConnPropsfromSession(Connection conn) throws Exception {
      Properties connProperties = null;
      Field sessionProps = fSessionProps;
      if (fSessionProps == null) {
         sessionProps = getFieldFromPhysicalConnection("sessionProperties", conn);
         sessionProps.setAccessible(true);
      }
      try {
         connProperties = (Properties) sessionProps.get(conn);
      } catch (Exception e) {
         //cached field may belong to another connection class, look it up again
         sessionProps = getFieldFromPhysicalConnection("sessionProperties", conn);
         sessionProps.setAccessible(true);
         connProperties = (Properties) sessionProps.get(conn);
      }
      fSessionProps = sessionProps;
      return connProperties;
   }

   /**
    * Reads the private auth object, then its connectionValues field. The auth field handle is
    * cached, but connectionValues is looked up on the auth object's own class each time, and not
    * in its superclasses.
    */
   private static Properties getConnPropsfromAuth(Connection conn) throws Exception {
      Properties connProperties = null;
      Field auth = fAuth;
      if (auth == null) {
         auth = getFieldFromT4CConnection("auth", conn);
      }
      Object authObj = null;
      try {
         auth.setAccessible(true);
         authObj = auth.get(conn);
      } catch (Exception e) {
         //cached field may belong to another connection class, look it up again
         auth = getFieldFromT4CConnection("auth", conn);
         auth.setAccessible(true);
         authObj = auth.get(conn);
      }
      Field connValues = authObj.getClass().getDeclaredField("connectionValues");
      connValues.setAccessible(true);
      connProperties = (Properties) connValues.get(authObj);
      fAuth = auth;
      return connProperties;
   }

   /**
    * SERVER_HOST takes precedence and AUTH_SC_SERVER_HOST is the fallback; null is returned when
    * neither is set.
    */
   private static String getHostName(Properties connProperties) {
      String connHostName = null;
      if (connProperties != null) {
         connHostName = connProperties.getProperty("SERVER_HOST");
         if (connHostName == null) {
            connHostName = connProperties.getProperty("AUTH_SC_SERVER_HOST");
         }
         if (connHostName == null && kAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
            kAgent.IAgent_getModuleFeedback().debug("SERVER HOST not found in Session Properties: " + connProperties);
         }
      }
      return connHostName;
   }

   /**
    * Loads the driver class through the connection's own class loader with initialize set to
    * false, so no static initializer runs. If that class or field is missing it walks the
    * connection's class hierarchy instead, and it returns null when both fail.
    */
   public static Field getFieldFromPhysicalConnection(String fieldName, Connection conn) {
      Field field = null;
      try {
         Class phyConn = Class.forName("oracle.jdbc.driver.PhysicalConnection", false, conn.getClass().getClassLoader());
         field = phyConn.getDeclaredField(fieldName);
         field.setAccessible(true);
      } catch (Exception e) {
      }
      if (field == null) {
         field = getFieldInClassHierarchy(fieldName, conn);
      }
      return field;
   }

   /**
    * Same lookup as getFieldFromPhysicalConnection, starting from
    * oracle.jdbc.driver.T4CConnection.
    */
   public static Field getFieldFromT4CConnection(String fieldName, Connection conn) {
      Field field = null;
      try {
         Class phyConn = Class.forName("oracle.jdbc.driver.T4CConnection", false, conn.getClass().getClassLoader());
         field = phyConn.getDeclaredField(fieldName);
         field.setAccessible(true);
      } catch (Exception e) {
      }
      if (field == null) {
         field = getFieldInClassHierarchy(fieldName, conn);
      }
      return field;
   }

   /**
    * Returns the first field with this name declared on the object's class or a superclass, made
    * accessible, or null when none declares it.
    */
   public static Field getFieldInClassHierarchy(String fieldName, Object object) {
      Field field = null;
      for (Class theClass = object.getClass(); theClass != null; theClass = theClass.getSuperclass()) {
         try {
            field = theClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
         } catch (Exception e) {
            //not declared here, try the superclass
         }
      }
      return field;
   }

   /**
    * On failure fWLConnection stays null, so the next logical connection tries again and logs
    * again at debug level.
    */
   private static void setConnectionFieldfromWLConnPool(Class connClass) {
      try {
         Class connWrapperClass = Class.forName("oracle.jdbc.OracleConnectionWrapper", false, connClass.getClassLoader());
         Field connectn = connWrapperClass.getDeclaredField("connection");
         connectn.setAccessible(true);
         fWLConnection = connectn;
      } catch (Exception e) {
         kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname from WebLogicConnPool");
      }
   }

   /**
    * Chooses the field by what the connection's class loader can see: with BasicManagedDataSource
    * present it reads DelegatingConnection._conn, otherwise ConnectionImpl.connection.
    */
   private static void setConnectionFieldfromApacheConnPool(Class connClass, Connection conn) {
      Field connectn = null;
      try {
         Class apacheConnImpl = Class.forName("org.apache.commons.dbcp.cpdsadapter.ConnectionImpl", false, connClass.getClassLoader());
         if (!isApacheCommonDBCP14(conn)) {
            connectn = apacheConnImpl.getDeclaredField("connection");
         } else {
            apacheConnImpl = Class.forName("org.apache.commons.dbcp.DelegatingConnection", false, connClass.getClassLoader());
            connectn = apacheConnImpl.getDeclaredField("_conn");
         }
         connectn.setAccessible(true);
         fOracleRacConnection = connectn;
      } catch (Exception e) {
         kAgent.IAgent_getModuleFeedback().debug("Unable to get Oracle RAC DB hostname from ApacheConnPool");
      }
   }

   /**
    * getMethod finds only public methods but includes inherited ones; the handle is reused for all
    * later wrapped connections.
    */
   private static void setUnderLyingConnfromWrappedConn(Class connClass) {
      try {
         Class[] noparams = new Class[0];
         Method method = connClass.getMethod(kGetUnderlyingConnectionMethodName, noparams);
         method.setAccessible(true);
         getUnderlyingConnectionMethod = method;
      } catch (Exception e) {
         kAgent.IAgent_getModuleFeedback().debug("Unable to getgetUnderlyingConnection from org.jboss.resource.adapter.jdbc.WrappedConnection");
      }
   }

   /**
    * Only tests whether BasicManagedDataSource is visible to the connection's class loader; the
    * class is not initialized.
    */
   private static boolean isApacheCommonDBCP14(Connection conn) {
      try {
         Class.forName("org.apache.commons.dbcp.managed.BasicManagedDataSource", false, conn.getClass().getClassLoader());
         return true;
      } catch (ClassNotFoundException e) {
         return false;
      }
   }

   //db2
   private static class DB2Formatter implements IDBNameFormatter {
      
      /**
       * Parses the part after the prefix; for example "//h:50000/sample" gives name "sample", host
       * "h" and port "50000" for the full template. A name is taken after a slash, or else as
       * "databasename=" or "location=" after a ';'. A ';' with neither key keeps the default
       * label, and with no slash or ';' the minimal template shows everything after "//". Any
       * IndexOutOfBoundsException keeps the default.
       */
      public String format(String inString, IStringLocalizer localizer){
         String formattedURL = "DB2 DB";
         try{
            int doubleSlashIndex = inString.indexOf("//");
            if(doubleSlashIndex >= 0){
               int hostStartIndex = doubleSlashIndex + 2;
               int slashIndex = inString.indexOf('/', hostStartIndex);
               int semiColonIndex = inString.indexOf(';', hostStartIndex);
               int colonIndex = inString.indexOf(':', hostStartIndex);                  
               if(slashIndex > hostStartIndex){
                  int otherSlashIndex = inString.indexOf('/', slashIndex + 1);
                  // The name ends at a second slash if there is one, else at the end of the
                  // string.
                  int len = (otherSlashIndex > slashIndex)? otherSlashIndex : inString.length();
                  if(colonIndex > hostStartIndex){
                     //jdbc:db2://hostname:port/instancename
                     formattedURL = formatFromHostPortAndName(inString, hostStartIndex, colonIndex, slashIndex, slashIndex + 1, len, localizer);
                  } else {
                     //jdbc:db2://hostname/instancename
                     int hostEndIndex = (0 <= semiColonIndex)? semiColonIndex : len;
                     // Here the last bound passed ends the database name, which runs from after
                     // the slash to the first ';' or to len; the host is everything before the
                     // slash.
                     formattedURL = formatFromHostAndName(inString, hostStartIndex, slashIndex, slashIndex + 1, hostEndIndex, localizer);
                  }
               } else if(semiColonIndex > hostStartIndex){
                  // The key counts only when it appears after the first ';'.
                  int dbNameIndex = inString.indexOf(kDBNameEquals);
                  if(dbNameIndex > semiColonIndex){
                     int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
                     int otherSemiColonIndex = inString.indexOf(';', dbNameEndIndex + 1);
                     int len = (otherSemiColonIndex> dbNameEndIndex)? otherSemiColonIndex : inString.length();
                     if(colonIndex > hostStartIndex){
                        //jdbc:db2://hostname:port;databasename=dbname;otherinfo
                        formattedURL = 
                           formatFromHostPortAndName(inString, hostStartIndex, 
                                                     colonIndex, semiColonIndex, 
                                                     dbNameEndIndex,  len, localizer);
                     } else {
                        //jdbc:db2://hostname;databasename=dbname;otherinfo
                        formattedURL = formatFromHostAndName(inString, hostStartIndex, semiColonIndex, dbNameEndIndex,  len, localizer);
                     }
                  } else {
                     int locIndex = inString.indexOf(kLocEquals);
                     if(locIndex > semiColonIndex){
                        //jdbc:db2://host:port;location=locationname
                        int locEndIndex = locIndex + kLocEquals.length();
                        int otherSemiColonIndex = inString.indexOf(';', locEndIndex + 1);
                        int len = (otherSemiColonIndex > locEndIndex)? otherSemiColonIndex : inString.length();
                        if(colonIndex > hostStartIndex){
                        //jdbc:db2://hostname:port;location=locationname
                           formattedURL = formatFromHostPortAndName(inString, hostStartIndex, 
                                                                    colonIndex, semiColonIndex, locEndIndex,  len, localizer);
                        } else {
                           formattedURL = formatFromHostAndName(inString, hostStartIndex, semiColonIndex, locEndIndex,  len, localizer);
                        }
                     }
                  }
               } else {
                  //jdbc:db2://hostname
                  formattedURL = formatMinimal(inString, hostStartIndex, localizer);
               }
            } else {
               //jdbc:db2: 
               formattedURL = formatMinimal(inString, 0, localizer);
            }
         }catch(IndexOutOfBoundsException e){
         }
         return formattedURL;
      }

      /**
       * Puts the whole text from startIndex into the minimal template, e.g. "h:50000" for
       * "//h:50000".
       */
      private String formatMinimal(String inString, int startIndex, IStringLocalizer localizer) {
         return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Minimal_Template", inString.substring(startIndex));
      }

      /**
       * Host runs from startIndex to hostEndIndex, and the name from dbNameDelimIndex to len.
       */
      private String formatFromHostAndName(String inString, int startIndex, int hostEndIndex, int dbNameDelimIndex, int len, IStringLocalizer localizer) {
         String dbName = inString.substring(dbNameDelimIndex, len);
         String host = inString.substring(startIndex, hostEndIndex);
         return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Host_Template", dbName, host);
      }
      
      /**
       * Host ends at the colon, the port runs from after the colon to portEndIndex (a slash or
       * ';'), and the name spans dbNameDelimIndex to len.
       */
      private String formatFromHostPortAndName(String inString, int startIndex, int colonIndex, int portEndIndex, int dbNameDelimIndex, int len, IStringLocalizer localizer) {
         String dbName = inString.substring(dbNameDelimIndex, len);
         String host = inString.substring(startIndex, colonIndex);
         String port = inString.substring(colonIndex + 1, portEndIndex);
         return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_DB2_Full_Template", dbName, host, port);
      }
      
  }
   
   private static class SQLServerFormatter implements IDBNameFormatter {
       /**
        * Parses forms like "//h:1433" and "//h:1433;databasename=d", and instance forms with a
        * backslash on either side of the port. Example: "//h:1433;databasename=d" gives host "h",
        * port "1433" and name "d" for the DB-name template. An IndexOutOfBoundsException leaves
        * the default label.
        */
       public String format(String inString, IStringLocalizer localizer){
           String formattedURL = "MS SQL Server DB";
          try{
             //looks like: jdbc:microsoft:sqlserver://server:port
             //or: jdbc:microsoft:sqlserver://host:port\\instance;databasename=dbname
             int startIndex = inString.indexOf("//") + 2;
             if(startIndex > 0){
                int colonIndex = inString.indexOf(':', startIndex);
                if(colonIndex > startIndex){
                   int semiColonIndex = inString.indexOf(';', colonIndex + 1);
                   int doubleBackSlashIndex = inString.indexOf('\\', startIndex);                     
                   // The char literal '\\' is a single backslash. Found before the colon it means
                   // host\instance:port, so the host ends at the backslash, the instance runs to
                   // the colon and the port follows the colon.
                   if(doubleBackSlashIndex > startIndex && doubleBackSlashIndex < colonIndex){
                      //\\ appears before the colon so we have to follow along
                      if(semiColonIndex >= 0 && semiColonIndex >= colonIndex){
                         //check if there is a trailing dbname part, if not, we just get what we get
                         int dbNameIndex = inString.indexOf(kDBNameEquals, semiColonIndex);
                         if(dbNameIndex > semiColonIndex){
                            int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
                            int otherSemiColonIndex = inString.indexOf(';', dbNameEndIndex);
                            int len = (otherSemiColonIndex > dbNameEndIndex)? otherSemiColonIndex : inString.length();
                            formattedURL = formatInstanceAndDBName(inString, startIndex, 
                                                       doubleBackSlashIndex, colonIndex + 1, 
                                                       semiColonIndex, 
                                                       doubleBackSlashIndex + 1, colonIndex, 
                                                       dbNameEndIndex, 
                                                       len, localizer);
                         } else {
                            //show host:port\instancename
                            formattedURL = formatInstanceOnly(inString, startIndex, doubleBackSlashIndex, colonIndex + 1, semiColonIndex, doubleBackSlashIndex + 1, colonIndex, localizer);
                         }
                      } else {
                         formattedURL = formatInstanceOnly(inString, startIndex, doubleBackSlashIndex, colonIndex + 1, inString.length(), doubleBackSlashIndex + 1, colonIndex, localizer);
                      }
                   } else if(doubleBackSlashIndex > colonIndex){
                      //host:port\\backslash
                      if(semiColonIndex >= 0 && semiColonIndex >= doubleBackSlashIndex){
                         //check if there is a trailing dbname part, if not, we just get what we get
                         int dbNameIndex = inString.indexOf(kDBNameEquals, semiColonIndex);
                         if(dbNameIndex > semiColonIndex){
                            int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
                            int otherSemiColonIndex = inString.indexOf(';', dbNameEndIndex);
                            int len = (otherSemiColonIndex > dbNameEndIndex)? otherSemiColonIndex : inString.length();
                            // For host:port\instance the port ends at the backslash and the
                            // instance runs from after it to the ';', or to the end in the other
                            // branches.
                            formattedURL = formatInstanceAndDBName(inString, startIndex, colonIndex, colonIndex + 1, doubleBackSlashIndex, doubleBackSlashIndex + 1, semiColonIndex, dbNameEndIndex, len, localizer);
                         } else {
                            //show host:port\instancename
                            formattedURL = formatInstanceOnly(inString, startIndex, colonIndex, colonIndex + 1, doubleBackSlashIndex, doubleBackSlashIndex + 1, semiColonIndex, localizer);
                         }
                      } else {
                         formattedURL = formatInstanceOnly(inString, startIndex, colonIndex, colonIndex + 1, doubleBackSlashIndex, doubleBackSlashIndex + 1, inString.length(), localizer);
                      }
   
                   } else if(semiColonIndex > colonIndex){
                      //host:port;databasename=dbname
                      int dbNameIndex = inString.indexOf(kDBNameEquals, semiColonIndex);
                      if(dbNameIndex > semiColonIndex){
                         int dbNameEndIndex = dbNameIndex + kDBNameEquals.length();
                         int otherSemiColonIndex = inString.indexOf(';', dbNameEndIndex);
                         if(otherSemiColonIndex > dbNameEndIndex){
                            formattedURL = formatDBNameOnly(inString, startIndex, colonIndex, semiColonIndex, dbNameEndIndex, otherSemiColonIndex, localizer);
                         } else if(otherSemiColonIndex != dbNameEndIndex){
                            formattedURL = formatDBNameOnly(inString, startIndex, colonIndex, semiColonIndex, dbNameEndIndex, inString.length(), localizer);
                         }
                      } else {
                         //host:port
                         formattedURL = formatMinimal(inString, startIndex, colonIndex, semiColonIndex, localizer);
                      }
                   } else {
                      //host:port
                      formattedURL = formatMinimal(inString, startIndex, colonIndex, inString.length(), localizer);
                   }
                }
             }
   
          }catch(IndexOutOfBoundsException e){
          }
          return formattedURL;
       }
       /**
        * Host before the colon, port from after it to lastIndex.
        */
       private String formatMinimal(String inString, int startIndex, int colonIndex, int lastIndex, IStringLocalizer localizer) {
          String hostname = inString.substring(startIndex, colonIndex);
          String portnumber = inString.substring(colonIndex + 1, lastIndex);
          return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_Minimal_Template", hostname, portnumber);
       }
       /**
        * Each value is a plain substring between two of the given bounds: host is
        * startIndex..startBackSlashIndex, port startportIndex..endportIndex, instance
        * endBackSlashIndex..endInstanceIndex, and name startDBNameIndex..endDBNameIndex.
        */
       private String formatInstanceAndDBName(String inString, int startIndex, int startBackSlashIndex, int startportIndex, int endportIndex, int endBackSlashIndex, int endInstanceIndex, int startDBNameIndex,  int endDBNameIndex, IStringLocalizer localizer) {
          String dbName = inString.substring(startDBNameIndex, endDBNameIndex); 
          String instanceName = inString.substring(endBackSlashIndex, endInstanceIndex); 
          String hostName = inString.substring(startIndex, startBackSlashIndex);
          String portNumber = inString.substring(startportIndex, endportIndex);
          return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_Full_Info_Name_Template", dbName, instanceName, hostName, portNumber);
       }
       /**
        * Same bounds as formatInstanceAndDBName without the database name.
        */
       private String formatInstanceOnly(String inString, int startIndex, int startBackSlashIndex, int startportIndex, int endportIndex, int endBackSlashIndex, int endInstanceIndex, IStringLocalizer localizer) {
          String instanceName = inString.substring(endBackSlashIndex, endInstanceIndex); 
          String hostName = inString.substring(startIndex, startBackSlashIndex);
          String portNumber = inString.substring(startportIndex, endportIndex);
          return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_Instance_Name_Template", instanceName, hostName, portNumber);
       }
       /**
        * Name from dbNameIndex to lastIndex; port between the colon and the first ';'.
        */
       private String formatDBNameOnly(String inString, int startIndex, int colonIndex, int semiColonIndex, int dbNameIndex, int lastIndex, IStringLocalizer localizer) {
          String dbName = inString.substring(dbNameIndex, lastIndex); 
          String hostname = inString.substring(startIndex, colonIndex);
          String portnumber = inString.substring(colonIndex + 1, semiColonIndex);
          return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_SQLServer_With_DBName_Template", dbName, hostname, portnumber);
       }
   }


   //mysql
   private static class MySQLFormatter implements IDBNameFormatter {
      /**
       * Fixed, unlocalized MessageFormat patterns. The arguments are Strings, so a port such as
       * 3306 is inserted as written, without number grouping.
       */
      private String kMySQLFullTemplate = "{0} on {1}-{2} (MySQL DB)";
      private String kMySQLHostPortTemplate = "{0}-{1} (MySQL DB)";
      private String kMySQLInstanceHostTemplate = "{0} on {1} (MySQL DB)";
      private String kMySQLHostTemplate =  "{0}(MySQL DB)";
      
      /**
       * Reads host, optional port and instance after "//"; the instance stops at '?'.
       * "//h:3306/db?x=1" fills the full pattern with db, h and 3306; "//h/db" uses the
       * instance-and-host pattern; "//h:3306" uses host-port; "//h" shows only the host. An
       * IndexOutOfBoundsException keeps the default label.
       */
      public String format(String inString, IStringLocalizer localizer){
         String formattedURL = "MySQL DB";
         //these should be proper urls : jdbc:mysql://myconn:port/instance
         try{
            int startIndex = inString.indexOf("//") + 2;
            if(startIndex > 0){
               int slashIndex = inString.indexOf('/', startIndex);
               if(slashIndex > startIndex){
                  //jdbc:mysql://hostname:port/instance?whatever
                  //or
                  //jdbc:mysql://hostname/instance?whatever
                  //check port
                  int questionMarkIndex = inString.indexOf('?', slashIndex);
                  // The variable named semicolonIndex holds the first ':' after the host start; it
                  // counts as a port separator only when it lies before the slash.
                  int semicolonIndex = inString.indexOf(':', startIndex);
                  if(semicolonIndex < slashIndex  && semicolonIndex > startIndex){
                     //there is a port number
                     if(questionMarkIndex > slashIndex){
                        String[] arguments = {inString.substring(slashIndex + 1, questionMarkIndex),
                                              inString.substring(startIndex, semicolonIndex),
                                              inString.substring(semicolonIndex + 1, slashIndex)
                        };
                        formattedURL = MessageFormat.format(kMySQLFullTemplate, arguments);
                     } else {
                        String[] arguments = {inString.substring(slashIndex + 1),
                                              inString.substring(startIndex, semicolonIndex),
                                              inString.substring(semicolonIndex + 1, slashIndex)
                        };
                        formattedURL = MessageFormat.format(kMySQLFullTemplate, arguments);
                     }
                  } else {
                     //no port number inspect url
                     if(questionMarkIndex > slashIndex){
                        String[] arguments = {inString.substring(slashIndex + 1, questionMarkIndex),
                                              inString.substring(startIndex, slashIndex)
                        };
                        formattedURL = MessageFormat.format(kMySQLInstanceHostTemplate, arguments);
                     } else {
                        String[] arguments = {inString.substring(slashIndex + 1),
                                              inString.substring(startIndex, slashIndex)
                        };
                        formattedURL = MessageFormat.format(kMySQLInstanceHostTemplate, arguments);
                     }
                  }
               } else {
                  //jdbc:mysql://hostName:port
                  //try to find port number
                  int semicolonIndex = inString.indexOf(':', startIndex);
                  if(semicolonIndex > startIndex){
                     //at least found a port number
                     String[] arguments = {inString.substring(startIndex, semicolonIndex),
                                           inString.substring(semicolonIndex + 1),
                     };
                     formattedURL = MessageFormat.format(kMySQLHostPortTemplate, arguments);
                  } else {
                     //try to get just host name
                     String[] arguments = {inString.substring(startIndex)};
                     formattedURL = MessageFormat.format(kMySQLHostTemplate, arguments);

                  }
               }
            }
         }catch(IndexOutOfBoundsException e){
         }
         return formattedURL;
      }
   }
   
  private static class PostgresSQLFormatter implements IDBNameFormatter
  {
    /**
     * Used when the URL names no port before the database slash.
     */
    private static final String kDefaultPort = "5432";
    
    /**
     * Needs "//" and a slash after the host; otherwise it returns null so the caller falls back to
     * the driver name. Example: "//h:6000/app?ssl=true" gives database "app", host "h", port
     * "6000"; "//h/app" uses the default port 5432.
     */
    public String format(String inString, IStringLocalizer localizer)
    {
      // jdbc:postgresql: no hostname or port
      // jdbc:postgresql://host/dbname
      // jdbc:postgresql://host:port/dbname
      
      String result = null;
      int doubleSlashIndex = inString.indexOf("//");
      if (doubleSlashIndex >= 0)
      {
        int hostStart = doubleSlashIndex + 2;
        // Both searches start one character past the host start, so a ':' or '/' directly after
        // "//" is not taken as a delimiter.
        int colonIndex = inString.indexOf(':', hostStart+1);
        int slashIndex = inString.indexOf('/', hostStart+1);
        if (slashIndex > 0)
        {
          int hostEnd = colonIndex;
          String port = kDefaultPort;
          // A colon counts as the port separator only when it lies before the slash; otherwise the
          // host runs up to the slash.
          if (colonIndex > doubleSlashIndex && colonIndex < slashIndex)
          {
            // there was a port number, use it
            int portStart = hostEnd + 1;
            int portEnd = slashIndex;
            port = inString.substring(portStart, portEnd);
          }
          else
          {
            // there was no port number, adjust host end
            hostEnd = slashIndex;
          }
          String host = inString.substring(hostStart, hostEnd);
          String dbname = null;
          int dbnameStart = (slashIndex + 1);
          /*
           * it appears that PostgreSQL URL for JDBC can contain a query string (i.e. ?k1=v1&k2=v2...)
           * that str may contain other JDBC specific parameters that'll have to be parsed if they
           * need to impact the display. For now, there are assumed to not be any supported parameters
           * that would do that.
           */
          int dbnameEnd = inString.indexOf('?', slashIndex);

          // The database name stops at the first '?' after the slash, dropping any query string.
          if (dbnameEnd == -1)
          {
            dbname = inString.substring(dbnameStart);
          }
          else
          {
            dbname = inString.substring(dbnameStart, dbnameEnd);
          }

          result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Postgres_Template", dbname, host, port);
        }
      }
      return result;
    }
  }

  private static class EdbFormatter implements IDBNameFormatter
  {
    private static final String kDefaultPort = "5433";
    
    /**
     * Same parsing as PostgresSQLFormatter with the default port 5433 and the Edb template;
     * returns null without "//" and a following slash.
     */
    public String format(String inString, IStringLocalizer localizer)
    {
      // jdbc:edb: no hostname or port
      // jdbc:edb://host/dbname
      // jdbc:edb://host:port/dbname
      
      String result = null;
      int doubleSlashIndex = inString.indexOf("//");
      if (doubleSlashIndex >= 0)
      {
        int hostStart = doubleSlashIndex + 2;
        int colonIndex = inString.indexOf(':', hostStart+1);
        int slashIndex = inString.indexOf('/', hostStart+1);
        if (slashIndex > 0)
        {
          int hostEnd = colonIndex;
          String port = kDefaultPort;
          if (colonIndex > doubleSlashIndex && colonIndex < slashIndex)
          {
            // there was a port number, use it
            int portStart = hostEnd + 1;
            int portEnd = slashIndex;
            port = inString.substring(portStart, portEnd);
          }
          else
          {
            // there was no port number, adjust host end
            hostEnd = slashIndex;
          }
          String host = inString.substring(hostStart, hostEnd);
          String dbname = null;
          int dbnameStart = (slashIndex + 1);
          /*
           * it appears that EnterpriseDB URL for JDBC can contain a query string (i.e. ?k1=v1&k2=v2...)
           * that str may contain other JDBC specific parameters that'll have to be parsed if they
           * need to impact the display. For now, there are assumed to not be any supported parameters
           * that would do that.
           */
          int dbnameEnd = inString.indexOf('?', slashIndex);

          if (dbnameEnd == -1)
          {
            dbname = inString.substring(dbnameStart);
          }
          else
          {
            dbname = inString.substring(dbnameStart, dbnameEnd);
          }

          result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Edb_Template", dbname, host, port);
        }
      }
      return result;
    }
  }

  private static class InformixSQLiFormatter implements IDBNameFormatter
  {   
    private static final String kDefaultPort = "1530";
    
    /**
     * Handles two layouts. With "//" it takes host, an optional port (default 1530) and a database
     * name ending at the first ':' or ';'. Without "//" it needs an informixserver= value
     * terminated by ';', and fills the host template with that server and a database name. Any
     * exception keeps the default label and is logged only when debug is on.
     */
    public String format(String inString, IStringLocalizer localizer)
    {
      // jdbc:informix-sqli://host:port/dbname:informixserver=dbsrvr ...
      // jdbc:informix-sqli://203.0.113.10:1530/dbName:informixserver=srvrName;user=testuser;password=userpass
      // jdbc:informix-sqli://203.0.113.10:1530/dbName:INFORMIXSERVER=SRVRNAME;DATABASE=dbName
      // jdbc:informix-sqli://203.0.113.10:1530/dbName:INFORMIXSERVER=SRVRNAME
      // jdbc:informix-sqli://203.0.113.10:1530/dbName;DATABASE=dbName;informixserver=srvrName;user=testuser;password=userpass
      // jdbc:informix-sqli://203.0.113.10:1530/dbName;DATABASE=dbName;INFORMIXSERVER=SRVRNAME
      // jdbc:informix-sqli://203.0.113.10:1530/DATABASE=dbName;INFORMIXSERVER=SRVRNAME
      // jdbc:informix-sqli:;INFORMIXSERVER=SRVRNAME;DATABASE=dbName;
      // jdbc:informix-sqli:;INFORMIXSERVER=SRVRNAME
      
      String result = "Informix DB";
      
      int doubleSlashIndex = inString.indexOf("//");
      
      try
      {
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled())
        {
        	kAgent.IAgent_getModuleFeedback().debug("InformixSQLiFormatter: inString=" + inString);
        }
        
        if (doubleSlashIndex >= 0)
        {
          // Find the full location of host:port/dbname[:informixserver=dbsrvr]
          int hostStart = doubleSlashIndex + 2;
          int colonIndex = inString.indexOf(':', hostStart+1);
          int slashIndex = inString.indexOf('/', hostStart+1);
          if (slashIndex > 0)
          {
            int hostEnd = colonIndex;
            String port = kDefaultPort;
            if (colonIndex > doubleSlashIndex && colonIndex < slashIndex)
            {
              // there was a port number; use it
              int portStart = hostEnd + 1;
              int portEnd = slashIndex;
              port = inString.substring(portStart, portEnd);
            }
            else
            {
              // there was no port number; adjust host end
              hostEnd = slashIndex;
            }
			String host = inString.substring(hostStart, hostEnd);
			String dbname = null;
			int dbnameStart = (slashIndex + 1);
			/* The dbname ends at the first colon after it */
			int dbnameEnd = inString.indexOf(':', dbnameStart);
			/*
			 * If there is no colon after the dbname, it ends at the first semicolon
			 */
			if ( dbnameEnd == -1 ) {
				// Example: "//h:1530/db:informixserver=s" ends the name at the colon, giving "db";
				// "//h:1530/db;database=db" ends it at the ';'.
				dbnameEnd = inString.indexOf(';', dbnameStart);
			}
			
			if ( dbnameEnd == -1 )
				/* neither found: the dbname extends to the end of the string */
				dbname = inString.substring(dbnameStart);
			else
				dbname = inString.substring(dbnameStart, dbnameEnd);

			result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Informix_Template",
				dbname, host, port);
          }
        }
        else
        {
          String srvrName = null;
          // look for the INFORMIXSERVER parameter and an optional DATABASE parameter
          if ( inString.indexOf("INFORMIXSERVER=") != -1 || inString.indexOf("informixserver=") != -1 ) {
              // First find the INFORMIXSERVER name
              doubleSlashIndex = inString.indexOf("INFORMIXSERVER=");
              // doubleSlashIndex is reused to hold the position of the server keyword; the
              // uppercase form is tried first, then the lowercase one.
              if (doubleSlashIndex < 0) {
            	  doubleSlashIndex = inString.indexOf("informixserver=");
              }
        	  int srvrIndex = inString.indexOf('=', doubleSlashIndex);
              String dbName = "UNKNOWN";
              // Locate the semicolon that ends the server name
        	  int srvrEnd = inString.indexOf(';', srvrIndex+1); // Example: informixserver=myserver;
        	  // The server name must be non-empty and followed by ';'; for example
        	  // ";informixserver=srv;" gives "srv". Otherwise the default label is returned.
        	  if (doubleSlashIndex >= 0 && srvrIndex > 0 && srvrEnd > 0 && (srvrIndex+1) < srvrEnd ) {
        		  srvrName = inString.substring((srvrIndex + 1), srvrEnd);
            // Try to get the database name if it exists
	        	  if(inString.indexOf("DATABASE=") != -1 || inString.indexOf("database=") != -1) {
	        		  // Find the DATABASE keyword first
	        		  doubleSlashIndex = inString.indexOf("DATABASE=");
	        		  if (doubleSlashIndex < 0) {
	        			  doubleSlashIndex = inString.indexOf("database=");
	        		  }
	        		  // the database name follows the '='
			          int dbnameStart = inString.indexOf('=', doubleSlashIndex);
	        		  if (doubleSlashIndex >= 0 && dbnameStart > 0 ) {
	        			  int dbnameEnd = inString.indexOf(';', dbnameStart+1);
	        			  int inStrLen = inString.length();
	        			  // The database value is used only when a ';' ends it and it is not
	        			  // empty; otherwise dbName stays "UNKNOWN".
	        			  if ( inStrLen > dbnameStart+1 && inStrLen >= dbnameEnd && dbnameStart+1 < dbnameEnd )
	        			  	 dbName =  inString.substring((dbnameStart+1), dbnameEnd); // use the database name found
	        		  }
	        	  } else {
	        		  // no DATABASE parameter: the database name follows the server name
	        		  int dbnameStart = srvrEnd + 1;
	        		  // Without a database parameter, the segment after the server name's ';' up
	        		  // to the next ';' (or the end) is used as the name, whatever it contains.
	        		  int dbnameEnd = inString.indexOf(';', dbnameStart);
	        		  if (dbnameEnd == -1) {
	        			  dbName = inString.substring(dbnameStart);
	        		  } else {
	        			  dbName = inString.substring(dbnameStart, dbnameEnd);
	        		  }
        		  }
				  result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Informix_Host_Template",
					 dbName, srvrName);
        	  }
            
          }
        }
      }
      catch (Exception e)
      {
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled())
        {
          kAgent.IAgent_getModuleFeedback().debug("An Exception occured in formatting name from URL : " + inString);
          kAgent.IAgent_getModuleFeedback().error(e);
        }
      }
      if (kAgent.IAgent_getModuleFeedback().isDebugEnabled())
      {
        kAgent.IAgent_getModuleFeedback().debug("InformixSQLiFormatter: result=" + result);
      }
      return result;
    }
  }
  
  private static class BEAOracleFormatter implements IDBNameFormatter
  {
    /**
     * Reads host and port after "//" and an optional "sid=" value ending at ';', then fills the
     * same two templates as OracleFormatter. For example "//h:1521;sid=orcl" gives SID "orcl",
     * host "h", port "1521". Returns null without "//" or a colon after it.
     */
    public String format(String inString, IStringLocalizer localizer)
    {
      // jdbc:bea:oracle://host:port; ...
      // jdbc:bea:oracle://host:port;sid=<oracle instance id>, host:port
      // jdbc:bea:oracle://host:port;sid="combine:<alternate instance id>:<oracle instance id>", host:port
      
      String result = null;

      int doubleSlashIndex = inString.indexOf("//");
      if (doubleSlashIndex >= 0)
      {
        int colonIndex = inString.indexOf(':', doubleSlashIndex+1);
        if (colonIndex > doubleSlashIndex)
        {
          int hostStart = doubleSlashIndex + 2;
          int hostEnd = colonIndex;
          int portStart = hostEnd + 1;
          // The port ends at the first ';' found from one character past the port start; with
          // none, the rest of the string is the port.
          int portEnd = inString.indexOf(';', portStart+1);
          String host = inString.substring(hostStart, hostEnd);
          String port = null;
          String sid = null;
          
          // if there is no semicolon after the port
          // the rest of the string is the port
          if (portEnd == -1)
          {
            port = inString.substring(portStart);
          }
          else
          {
            port = inString.substring(portStart, portEnd);
            
            int sidStart = inString.indexOf("sid=", portEnd+1);
            if (sidStart >= 0)
            {
              sidStart += 4;
              int sidEnd = inString.indexOf(';', sidStart);
              if (sidEnd == -1)
              {
                sid = inString.substring(sidStart);
              }
              else
              {
                sid = inString.substring(sidStart, sidEnd);
              }
            }
          }

          if (sid != null)
          {
            result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template", sid.trim(), host.trim(), port.trim());
          }
          else
          {
            result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Oracle_Template_No_SID", host.trim(), port.trim());
          }
        }
      }
      return result;
    }
  }
  
  /**
   * Expects "...@host:port" and builds "host-port" plus a fixed label. It returns null when there
   * is no '@' past index 0 or no colon after it.
   */
  private static class IntroscopeDataSourceFormatter implements IDBNameFormatter {
   
   
         // jdbc:introscope:net:...@host:port ->  host-port (Introscope DS)
      
      public String format(String inString, IStringLocalizer localizer){
         String result = null;

         int atIndex = inString.indexOf('@');
         if (atIndex > 0) {
            int colonIndex = inString.indexOf(':', atIndex);
            if (colonIndex > atIndex) {
               String host = inString.substring(atIndex + 1, colonIndex);
               String port = inString.substring(colonIndex + 1);
               StringBuilder sb = new StringBuilder(host);
               sb.append("-");
               sb.append(port);
               sb.append(" (Introscope DS)");
               result = sb.toString();
            }
         }
         return result;
      }
   }
 
   //SAP's MaxDB Support
   private static class SAPMaxDBFormatter implements IDBNameFormatter{

      private static final String kDefaultPort = "7210";

      /**
       * Same parsing as PostgresSQLFormatter with the default port 7210 and the MaxDB template.
       */
      public String format(String inString, IStringLocalizer localizer){
         String result = null;
         int doubleSlashIndex = inString.indexOf("//");


         if (doubleSlashIndex >= 0)
         {

            int hostStart = doubleSlashIndex + 2;
            int colonIndex = inString.indexOf(':', hostStart+1);
            int slashIndex = inString.indexOf('/', hostStart+1);
            if (slashIndex > 0)
            {
                int hostEnd = colonIndex;
                String port = kDefaultPort;
                if (colonIndex > doubleSlashIndex && colonIndex < slashIndex)
                {
                   // there was a port number, use it
                   int portStart = hostEnd + 1;
                   int portEnd = slashIndex;
                   port = inString.substring(portStart, portEnd);
                }
                else
                {
                  // there was no port number, adjust host end
                  hostEnd = slashIndex;
                }
                String host = inString.substring(hostStart, hostEnd);
                String dbname = null;
                int dbnameStart = (slashIndex + 1);
                /*
                * it appears that MAXDB URL for JDBC can contain a query string (i.e. ?k1=v1&k2=v2...)
                * that str may contain other JDBC specific parameters that'll have to be parsed if they
                * need to impact the display. For now, there are assumed to not be any supported parameters
                * that would do that.
                */
                int dbnameEnd = inString.indexOf('?', slashIndex);

                if (dbnameEnd == -1)
                {
                   dbname = inString.substring(dbnameStart);
                }
                else
                {
                   dbname = inString.substring(dbnameStart, dbnameEnd);
                }

                result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_MaxDB_Template", dbname, host, port);
            }
         }
         return result;
      }

   }


   //pointbase
   private static class PointbaseFormatter implements IDBNameFormatter{
   
   
      //jdbc:pointbase:embedded://localhost/pbPartners -> localhost/pbPartner (Pointbase)
      //jdbc:pointbase:embedded:
      public String format(String inString, IStringLocalizer localizer){
         // Splits "//host/name" at the first slash after the host; e.g. "//localhost/pb" gives
         // name "pb" and host "localhost". Returns null when no such slash exists.
         String result = null;
         
         if(inString != null){
            int startOfHost = inString.indexOf("//") + 2;
            if(startOfHost >= 0){
               int nextSlash = inString.indexOf('/', startOfHost + 1);
               if(nextSlash > startOfHost){
                  //for now, all we got is the host and db
                  String host = inString.substring(startOfHost, nextSlash);
                  String name = inString.substring(nextSlash + 1);
                  result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Pointbase_Template", name, host);
               }

            }
         }
         return result;
      }
   
   }


   //hsqldb
   private static class HypersonicFormatter implements IDBNameFormatter{
   
      //jdbc:hsqldb:file:database/sample;shutdown=true -> (Hypersonic)
      public String format(String inString, IStringLocalizer localizer){
         // Appends a fixed label to the remainder; null only for a null input.
         String result = null;

         if(inString != null){
            result = inString + " (Hypersonic)";

         }
         return result;
      }
   
   }


   //derby
   private static class DerbyFormatter implements IDBNameFormatter{
   
      //jdbc:derby://host:1527/XXX -> XXX instance on host
      //jdbc:derby://host/XXX -> XXX instance on host
      //jdbc:derby:instance -> instance database
      public String format(String inString, IStringLocalizer localizer){
         // Handles three shapes: "//h/db;create=true" gives "h (db instance)", "//h:1527/db" gives
         // "h on 1527 (db instance)", and a remainder without "//" is used whole; the fixed label
         // is then appended. The database name stops at the first ';'.
         String result = null;

         if(inString != null){
            int startOfHost = inString.indexOf("//");
            if(startOfHost >= 0){
               startOfHost += 2;
               int nextColon = inString.indexOf(':', startOfHost + 1);
               int nextSlash = inString.indexOf('/', startOfHost + 1);
               // This branch needs no ':' anywhere after the host start. A colon after the slash
               // fails both tests and falls through to using everything after "//".
               if(nextSlash > startOfHost && nextColon < 0){
                  //host and instance
                  String host = inString.substring(startOfHost, nextSlash);
                  result = host;
                  int startOdDatabaseName = nextSlash + 1;
                  int nextSemicolon = inString.indexOf(';', startOdDatabaseName);
                  if(nextSemicolon > startOdDatabaseName){
                     String databasename = inString.substring(startOdDatabaseName, nextSemicolon);
                     result += " (" + databasename + " instance)";
                  } else {
                     String databasename = inString.substring(startOdDatabaseName, inString.length());
                     result += " (" + databasename + " instance)";
                  }
               } else if(nextSlash > startOfHost && nextColon < nextSlash){
                  //host, port, and dataabse name
                  String host = inString.substring(startOfHost, nextColon);
                  result = host;
                  String port = inString.substring(nextColon + 1, nextSlash);
                  result += " on " + port;
                  int startOdDatabaseName = nextSlash + 1;
                  int nextSemicolon = inString.indexOf(';', startOdDatabaseName);
                  if(nextSemicolon > startOdDatabaseName){
                     String databasename = inString.substring(startOdDatabaseName, nextSemicolon);
                     result += " (" + databasename + " instance)";
                  } else {
                     String databasename = inString.substring(startOdDatabaseName, inString.length());
                     result += " (" + databasename + " instance)";
                  }
               } else {
                  result = inString.substring(startOfHost, inString.length());
               }
            } else {
               result = inString;
            }
         }
         result += " (Derby DB)";
         return result;
      }
   
   }


   //sybase:
   private static class SybaseFormatter implements IDBNameFormatter{
      
      

   
      /**
       * Splits "host:port" at the first ':' and then reads a service name after '/' or from a
       * "servicename=" query key. Both "h:5000/db" and "h:5000?servicename=db&x=1" give service
       * "db", host "h", port "5000". A remainder with no colon at index 1 or later, or an
       * IndexOutOfBoundsException, yields the default template.
       */
      public String format(String inString, IStringLocalizer localizer){
         String result = null;
         int endOfHostName = inString.indexOf(':');
         String host;
         
         try
         {
             if(endOfHostName > 0)
             {
                 host = inString.substring(0, endOfHostName);
                 int forwardSlashIndex = inString.indexOf('/', (endOfHostName+1));
                 int questionMarkIndex = inString.indexOf('?', (endOfHostName+1));
                 
                 // host:port
                 if(forwardSlashIndex == -1 && questionMarkIndex == -1)
                 {
                     String port = inString.substring(endOfHostName + 1);
                     result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);
                 }
                 // host:port?servicename=name&...
                 else if(forwardSlashIndex == -1 && questionMarkIndex != -1)
                 {
                     String port = inString.substring(endOfHostName + 1,questionMarkIndex);
                     int serviceNameIndex = inString.indexOf("servicename=", (questionMarkIndex+1));
                     // no servicename property in the URL
                     if(serviceNameIndex == -1)
                     {
                         result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);
                     }
                     // otherwise 
                     else 
                     {
                         // the service name ends at the next '&' or at the end of the URL
                         int ampersandIndex = inString.indexOf('&', (serviceNameIndex+12));
                         String servicename;
                         // 12 is the length of "servicename=", so the value starts right after the
                         // '=' and ends at the next '&' or the end.
                         if(ampersandIndex != -1)
                         {
                             servicename = inString.substring(serviceNameIndex+12,ampersandIndex);
                         }
                         else 
                         {  
                             servicename = inString.substring(serviceNameIndex+12);
                         }
                         result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);
                     }
                 }
                 // host:port/servicename
                 else if(forwardSlashIndex != -1 && questionMarkIndex == -1)
                 {
                     String port = inString.substring(endOfHostName+1,forwardSlashIndex);
                     String servicename = inString.substring(forwardSlashIndex+1);
                     // A blank path after the slash falls back to the template without a service
                     // name.
                     if(servicename == null | servicename.trim().length() == 0)
                     {
                         result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", host, port);
                     }
                     else
                     {
                         result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);
                     }
                 }
                 // host:port/servicename?prop1=val1&prop2=val2
                 else if(forwardSlashIndex != -1 && questionMarkIndex != -1)
                 {
                     String port = inString.substring(endOfHostName+1,forwardSlashIndex);
                     String servicename = inString.substring(forwardSlashIndex+1,questionMarkIndex);
                     result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", servicename, host, port);
                 }
                 
             }
             else
             {
                 result = localizer.IStringLocalizer_getLocalizedString("Agent_SQL_Backend_Sybase_Default_Template");
             }         
         }
         catch(IndexOutOfBoundsException ioobe)
         {
             result = localizer.IStringLocalizer_getLocalizedString("Agent_SQL_Backend_Sybase_Default_Template");
         }
         
         return result;
      }
  }
   
   
   //Neon DB2:
   private static class NeonDB2Formatter implements IDBNameFormatter{
      static final String portEq = "port=";
      static final String hostEq = "host=";
      static final String apnaEq = "apna=";

      /**
       * Reads the port=, host= and apna= values, each ending at ';' or at the end. The template
       * key is built from which were found: port adds 4, host 2 and apna 1. Example: host and port
       * present give 6, so "Agent_SQL_Backend_NeonDB2_Template6" is used. The arguments are always
       * passed as apna, host, port, with null for the missing ones.
       */
      public String format(String inString, IStringLocalizer localizer){
         String result = null;
         String host = null;
         String port = null;
         String apna = null;
         int formatIndex = 0;
         int startOfPort;
         int endOfPort;
         int startOfHost;
         int endOfHost;
         int startOfApna;
         int endOfApna;
         if(inString != null){
            startOfPort = inString.indexOf(portEq);
            if(startOfPort != -1 ){
               startOfPort += portEq.length();
               endOfPort = inString.indexOf(';', startOfPort);
               if(endOfPort == -1) {
                  endOfPort = inString.length();
               }
               port = inString.substring(startOfPort,endOfPort);
               formatIndex += 4;
            }
            startOfHost = inString.indexOf(hostEq);
            if(startOfHost != -1 ){
               startOfHost += hostEq.length();
               endOfHost = inString.indexOf(';', startOfHost);
               if(endOfHost == -1) {
                  endOfHost = inString.length();
               }
               host = inString.substring(startOfHost,endOfHost);
               formatIndex += 2;
            }
            startOfApna = inString.indexOf(apnaEq);
            if(startOfApna != -1 ){
               startOfApna += apnaEq.length();
               endOfApna = inString.indexOf(';', startOfApna);
               if(endOfApna == -1) {
                  endOfApna = inString.length();
               }
               apna = inString.substring(startOfApna,endOfApna);
               formatIndex += 1;
            }
            

         }
         
         //the template is chosen by which of port, host and apna were found
         result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_NeonDB2_Template" + formatIndex , apna, host, port);
         return result;
      }
      
      
   
   }
   
   
   //clarity-oracle
   private static class ClarityOracleFormatter implements IDBNameFormatter {
   
   
         // jdbc:clarity:oracle://dbhost.example:1521;sid=dbsid;TNSEntryName=dbsid
      
      public String format(String inString, IStringLocalizer localizer){
         // Needs "//". The host ends at ':' or ';', and the port runs from the ':' to the next ';'
         // or the end; e.g. "//h:1521;sid=x" gives host "h" and port "1521" before the fixed
         // label. Returns null without "//".
         String result = null;
         int slashes = inString.indexOf("//");
         String host;
         String port;
         if(slashes >= 0){
            int hostStart = slashes+2;
            int colonSeparatingNameAndPort = inString.indexOf(':', hostStart);
            host = null;
            port = null;
            if(colonSeparatingNameAndPort >= 0){
               host = inString.substring(hostStart, colonSeparatingNameAndPort);
               int semicolonAfterPort = inString.indexOf(';', colonSeparatingNameAndPort);
               if(semicolonAfterPort >= 0){
                  port = inString.substring(colonSeparatingNameAndPort + 1, semicolonAfterPort);
               } else {
                  port = inString.substring(colonSeparatingNameAndPort + 1);
               }    
            } else {
               int semicolonAfterHost = inString.indexOf(';', hostStart);
               if(semicolonAfterHost >= 0){
                  host = inString.substring(hostStart, semicolonAfterHost);
               } else {
                  host = inString.substring(hostStart);
               }
            }
            if(port != null){
               result = host + " on " + port + " (Clarity/Oracle DB)";
            } else {
               result = host + " (Clarity/Oracle DB)";
            }
         }
         return result;
      }
   }
   
   //tibco
   private static class TibcoAndWebmethodsFormatter implements IDBNameFormatter {
      private final String ORACLE = "oracle";
      private final String DB2  = "db2";
      private final String SQLSERVER  = "sqlserver";
      private final String SYBASE  = "sybase";
      private final String SERVICENAME_PARM  = "servicename";
      private final String SID_PARM  = "sid";
      private final String DATABASENAME_PARM  = "databasename";
      private final String LOCATIONNAME_PARM  = "locationname";
      /**
       * Chooses the template family and whether a sybase vendor token is accepted; set by the
       * constructor.
       */
      private boolean isTibco = true;
      
      public TibcoAndWebmethodsFormatter(boolean isTibco) {
          this.isTibco = isTibco;
      }
      
      public String format(String inString, IStringLocalizer localizer){
         String result = null;
         String databaseVendor = null;
         String host = null;
         String port = null;
         String remainingString = null;
         String databaseName = null;
         int portEnd = -1;
         if(inString != null ){
             
            StringTokenizer st = new StringTokenizer(inString,":");
            // Fewer than three ':'-separated tokens cannot hold vendor, host and port.
            if (st.countTokens() < 3) return inString;
            
            databaseVendor = st.nextToken();
            // Determining the database vendor string we are looking at
            if (databaseVendor.equalsIgnoreCase(ORACLE)) databaseVendor = "Oracle";
            else if (databaseVendor.equalsIgnoreCase(DB2)) databaseVendor = "Db2";
            else if (databaseVendor.equalsIgnoreCase(SQLSERVER)) databaseVendor = "SqlServer";
            else if (isTibco && databaseVendor.equalsIgnoreCase(SYBASE)) databaseVendor = "Sybase";
            else return inString; // Not one of Tibco/webMethods accepted vendor strings
                     
            // We are pointing to the second token right now
            host = st.nextToken();
            if (!host.startsWith("//")) return inString; // Invalid URL
            // After this check the host token is at least three characters, so removing "//"
            // leaves a non-empty host.
            if (host.length() < 3) return inString; // Nothing in the host:port parm
            
            host = host.substring(2);
            // The third token holds the port and any ';'-separated parameters; tokens after a
            // later ':' are not read.
            remainingString = st.nextToken();
            portEnd = remainingString.indexOf(';');
            String keyValue  = null;
            String parmName = null;
            int equalsIndex = -1;
            
            // It is possible that the semicolon after the port is on the host:port token, as below
            // eg: //myhost:1521;
            if ( portEnd > 0) {
                // Parameters are read only from the text after the port's ';' within the third
                // token.
                port = remainingString.substring(0,portEnd) ;
                
                // Now we want to extract the parameters that follow the port number
                StringTokenizer strT = new StringTokenizer(remainingString.substring(portEnd), ";");
                while ( strT.hasMoreTokens() ) {
                    keyValue = strT.nextToken();
                    equalsIndex = keyValue.indexOf('=');
                    if (equalsIndex > 0 && keyValue.length() > (equalsIndex+1)) {
                        parmName = keyValue.substring(0, equalsIndex);
                        
                        //Depending on database type, check to see if parmName is either
                        // servicename, sid (for Oracle), databasename, locationname (for DB2) or
                        // databasename (for everyone else)
                        if (databaseVendor.equalsIgnoreCase("oracle")) {
                            // Names are compared ignoring case; a key with nothing after its '='
                            // was already skipped by the length test.
                            if (parmName.equalsIgnoreCase(SERVICENAME_PARM) || parmName.equalsIgnoreCase(SID_PARM)) {
                                databaseName = keyValue.substring(equalsIndex+1);
                                break;
                            }
                        } else if (databaseVendor.equalsIgnoreCase(DB2)) {
                            if (parmName.equalsIgnoreCase(DATABASENAME_PARM) || parmName.equalsIgnoreCase(LOCATIONNAME_PARM)) {
                                databaseName = keyValue.substring(equalsIndex+1);
                                break;
                            }
                        } else {
                            if (parmName.equalsIgnoreCase(DATABASENAME_PARM)) {
                                databaseName = keyValue.substring(equalsIndex+1);
                                break;
                            }
                        }
                        
                    }
                }     
            } else if (portEnd == -1 ){
               // If no semicolon exists, the port is the rest of the token
               port = remainingString;
            } else return inString;
            
            // A third token starting with ';' (empty port) was returned unchanged above. The
            // vendor string is passed as the last template argument, after name, host and port.
            if (isTibco) {
               result = databaseName != null ? localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Tibco_Full_Template", databaseName, host, port, databaseVendor) : localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Tibco_Template_NoDatabasename", host, port, databaseVendor);
            } else {
               result = databaseName != null ? localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_WebMethods_Full_Template", databaseName, host, port, databaseVendor) : localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_WebMethods_Template_NoDatabasename", host, port, databaseVendor);
            }
         }
         return result;
         
      }
   }
   
   //MongoDB
   private static class MongoDBFormatter implements IDBNameFormatter {

      private static final String kDefaultPort = "27017";

      /**
       * Same parsing as PostgresSQLFormatter with the default port 27017 and the MongoDB template;
       * e.g. "//h/app" gives database "app", host "h" and port 27017.
       */
      public String format(String inString, IStringLocalizer localizer){
         String result = null;
         int doubleSlashIndex = inString.indexOf("//");


         if (doubleSlashIndex >= 0)
         {
            int hostStart = doubleSlashIndex + 2;
            int colonIndex = inString.indexOf(':', hostStart+1);
            int slashIndex = inString.indexOf('/', hostStart+1);
            if (slashIndex > 0)
            {
                int hostEnd = colonIndex;
                String port = kDefaultPort;
                if (colonIndex > doubleSlashIndex && colonIndex < slashIndex)
                {
                   // there was a port number, use it
                   int portStart = hostEnd + 1;
                   int portEnd = slashIndex;
                   port = inString.substring(portStart, portEnd);
                }
                else
                {
                  // there was no port number, adjust host end
                  hostEnd = slashIndex;
                }
                String host = inString.substring(hostStart, hostEnd);
                String dbname = null;
                int dbnameStart = (slashIndex + 1);
                /*
                * it appears that MongoDB URL for JDBC can contain a query string (i.e. ?k1=v1&k2=v2...)
                * that str may contain other JDBC specific parameters that'll have to be parsed if they
                * need to impact the display. For now, there are assumed to not be any supported parameters
                * that would do that.
                */
                int dbnameEnd = inString.indexOf('?', slashIndex);

                if (dbnameEnd == -1)
                {
                   dbname = inString.substring(dbnameStart);
                }
                else
                {
                   dbname = inString.substring(dbnameStart, dbnameEnd);
                }      
  
                
                result = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_MongoDB_Template", dbname, host, port);
            }
         }
   
         return result;
      }

   }
   
   /**
    * a parsed view of a db url string: the vendor prefix and the offset of the rest of the url
    */
   private static class URLParseInfo
   {
      /**
       * The matched prefix, used as the fDispatchTable key.
       */
      String vendor;
      /**
       * Offset into the full URL where the formatter's input starts; 0 when the URL is exactly the
       * prefix.
       */
      int infoPastVendorStart;
      
      URLParseInfo( String dbVendor, int theRest)
      {
         vendor = dbVendor;
         infoPastVendorStart = theRest;
      }      
   }

   
    /**
     * Returns the lowercased URL, or class name, for the connection. It reads and fills the
     * per-connection sUrlCacheMap only when URL caching is enabled; otherwise getSafeURL runs on
     * every call.
     */
    public static String getSafeCachedURL(IModuleFeedbackChannel feedback, Connection c)
   {
      String result = null;

        result = (String)getFromUrlCacheMap(c);

      if(result == null)
      {
         // getSafeURL lowercases the URLs it reads but returns its class-name fallback as is, so
         // lowercasing here also covers class names, which the com.sybase prefixes need.
         result = getSafeURL(feedback, c);

         if (result != null)
                {
                        result = result.toLowerCase();
                }
         putInUrlCacheMap(c, result);
      }

        return result;
    }
    
    
    /**
     * Reads the URL through getMetaData and getURL, tags a multi-host jdbc:oracle URL with
     * "&server=" and the connected host, and returns it lowercased. Any throwable other than
     * ThreadDeath is swallowed. When no metadata is available the connection class name is
     * returned instead.
     */
    public static String getSafeURL(IModuleFeedbackChannel feedback, Connection c)
    {
      String result = null;

      try{
         SQLNameFormatterUtilities utilities = SQLNameFormatterUtilities.getInstance();
         if (c != null) {
            DatabaseMetaData md = utilities.getMetaData(c, feedback);
            if (md != null){
               result = utilities.getURL(c, md, feedback);
               if (result != null) {
                  // The check runs on the URL as the driver reported it, so only a lowercase
                  // "jdbc:oracle" prefix is tagged.
                  if (result.startsWith("jdbc:oracle"))
                  {
                      if (doesMultipleHostsExist(result))
                      {
                          //Get the connected RAC instance and append it to URL
                          String host = getConnectedRACHost(c);
                          if(host != null && host.trim().length() != 0)
                          {
                              StringBuilder server = new StringBuilder(result);
                              // Example: a descriptor with two "(host=" entries whose connection
                              // reports host "b" becomes the URL followed by "&server=b", which
                              // OracleFormatter later reads as the connected host. The appended
                              // name is lowercased with the rest.
                              result = server.append(kServerNameEquals).append(host).toString();   
                          }
                      }
                  }
                  return result.toLowerCase();
               }
            }
         }
      }catch (ThreadDeath td){
         throw td;
      } catch(Throwable e){
      }
      
      return getConnectionClassName(c);
    }

    
    /* A URL in multi host format indicates an Oracle RAC setup. */
    private static boolean isRacURL(String url, DatabaseMetaData md) throws SQLException{
        // Checks only the first "host" in the lowercased URL and returns true when the character
        // before it is '(' or a space.
        int hostStrIndex = url.toLowerCase().indexOf("host");
        if (hostStrIndex != -1 && (url.charAt(hostStrIndex -1) == '(' || url.charAt(hostStrIndex -1) == ' ')) 
        {
            return true;
        }
        return false;
    }
    
    /**
     * Counts sHostPattern matches in the lowercased URL and returns true at the second one; null
     * input or any exception gives false. Example:
     * "(address=(host=a)(port=1))(address=(host=b)(port=1))" matches at "(host" twice.
     */
    private static boolean doesMultipleHostsExist(String url)
    {
        IModuleFeedbackChannel feedback = kAgent.IAgent_getModuleFeedback();
        Matcher matcher;
        int from = 0, count = 0;
        try
        {
        	if (url == null) {
        		return false;
        	}
        	matcher = sHostPattern.matcher(url.toLowerCase());
            if(feedback.isTraceEnabled())
            {
                feedback.trace("Searching for multiple hosts configured in the JDBC URL " + url);
            }
            //count the "host" occurrences, restarting the search one past each match
            
            
            while (matcher.find(from)) {
                count += 1;
              if(count >= 2)
                 {
                    if(feedback.isTraceEnabled())
                       {
                          feedback.trace("This is a Oracle RAC URL");
                       }
                    return true;
                 }
                // Resuming one past the previous match start finds the next occurrence without
                // matching the same one again.
                from = matcher.start() + 1;
            }
        
        }catch(Exception e)
        {
            if(feedback.isTraceEnabled())
            {
                feedback.debug("An exception occured while determinig Oracle RAC URL", e);
            }
        }
        return false;
    }
    
   /* Gets a value from urlCacheMap.
    * @param connection a key from the map
    * @return a object
    */
   public static Object getFromUrlCacheMap(Object connection) {
	   // Returns null without touching the map while caching is disabled; fCacheConnectionsUrls is
	   // only true when sUrlCacheMap exists.
	   if (fCacheConnectionsUrls) {
		   return sUrlCacheMap.getWeak(connection);
	   } else {
		   return null;
	   }
   }

   public static String getConnectionClassName(Object conn)
   {
      // Fully qualified runtime class name, the fallback value that the com.sybase prefixes in
      // sKnownDBTypes are matched against once lowercased.
      return conn.getClass().getName();
   }
   
   /* Stores a key/value pair into urlCaheMap.
    * @param connection a key from the map
    * @param urlString the object to store
    * @return the previous object
    */
   public static Object putInUrlCacheMap(Object connection, Object urlString) {
	   // Skips the store and returns null while caching is disabled.
	   if (fCacheConnectionsUrls) {
		   return sUrlCacheMap.putWeak(connection, urlString);
	   } else {
		   return null;
	   }
   }

   /**
    * @return the cache of connections to their URLs
    */
   public static IWeakIdentityMap getConnectionsToURLCache() {
      // The same map instance used by getFromUrlCacheMap and putInUrlCacheMap; null when no agent
      // or factory was available.
      return sUrlCacheMap;
   }
   
   /**
    * @return the cache of URLs to their formatted names
    */
   public static Map getURLToFormattedNameCache() {
      // The same map the URL-keyed getFormattedString and OracleFormatter use; null when no agent
      // or factory was available.
      return sUrlCache;
   }

   /**
    * @return Returns the cacheConnectionsUrls.
    */
   public static boolean isCacheConnectionsUrls() {
      return fCacheConnectionsUrls;
   }
   
   /**
    * configuration property to take care of whether or not to cache urls
    */
   static final class CacheConnectionsURLsProperty extends BooleanConfigurationProperty {
      private CacheConnectionsURLsProperty(IAgent agent) {
         // Registers under kCacheConnectionsURLs with false as the default.
         super(kCacheConnectionsURLs, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
      }
      
      @Override
      public void set(Object newValue) {
         // Stores the new value only if sUrlCacheMap exists, so with no agent-supplied map
         // enabling the property keeps caching off. newValue is cast to Boolean and unboxed.
         fCacheConnectionsUrls = ((Boolean) newValue).booleanValue() && sUrlCacheMap != null;
      }
   }
   
   /**
    * Retrieve a list of our generic database name formatter plugins and configure them with
    * the MC Agent's state.
    */
   private static void loadGenericDatabasePlugins() {
      // Build a list of our formatter plugins (extracting that code out of our agent's startup
      // for convenience and readability).
      DBNameFormatterLoader fdatabaseExtensionLoader = new DBNameFormatterLoader(kAgent);
      // Each plugin's prefix goes into sKnownDBTypes and its formatter into fDispatchTable under
      // the same key, keeping parseVendor and formatNameFromURL in step. A prefix already present
      // keeps one set entry, and its formatter is replaced. Matched URLs are lowercased, so a
      // prefix with uppercase letters would not match them.
      List<IGenericDBNameFormatter> dbPlugins = fdatabaseExtensionLoader.getDatabaseNameFormatterPlugins();

      // Register the prefix and formatter of each plugin
      for (IGenericDBNameFormatter dbPlugin : dbPlugins) {
         sKnownDBTypes.add(dbPlugin.getDBPrefix());
         fDispatchTable.put(dbPlugin.getDBPrefix(), dbPlugin.getNameFormatter());
      }
   }

   /**
    * configuration property to take care of whether or not to ignore urls of unknown type
    */
   static final class IgnoreUnknownUrlTypeProperty extends BooleanConfigurationProperty {
      private IgnoreUnknownUrlTypeProperty(IAgent agent) {
         // Registers under ignoreUnknownUrlTypePropertyName with false as the default.
         super(ignoreUnknownUrlTypePropertyName, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
      }
      
      @Override
      public void set(Object newValue) {
    	  // Unboxes the Boolean into a volatile field, so readers on other threads see the new
    	  // value.
    	  ignoreUnknownUrlType = (Boolean) newValue;
      }
   }

   /**
    * @return Returns the signal to ignore Unknown URL Type.
    */
   public static boolean isIgnoreUnknownUrlType() {
      return ignoreUnknownUrlType;
   }
}
