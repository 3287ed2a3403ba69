/*
 * Provides a JDBC DataSource whose settings live in one Properties object that the setters fill
 * and each getConnection call hands to the subclass's internalGet. The user-and-password variant
 * works on a copy, so per-call credentials never reach the shared settings. Two nested JNDI
 * factories handle storing and rebuilding a data source from a directory, and the JDBC 4 wrapper
 * methods only expose this object itself.
 */
package org.quadevex.jxdbcon;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.spi.DirObjectFactory;
import javax.naming.spi.DirStateFactory;
import javax.sql.DataSource;

public abstract class XAbstractDataSource
      implements DataSource, InfoKeys, Serializable {

   protected Properties info;
   /**
    * Stored and returned only; it is not copied into info, so internalGet does not receive it
    * through the properties.
    */
   protected int loginTimeout = 0;
   protected PrintWriter logWriter = null;

   //---- construction -------------------------------------------------------

   protected XAbstractDataSource() {
      this.info = new Properties();
   }

   //---- connection management ----------------------------------------------

   protected abstract AbstractConnection internalGet(Properties info)
      throws SQLException;

   public Connection getConnection()
      throws SQLException {
      // Passes the shared Properties itself, so anything internalGet changes in it stays for later
      // connections.
      return internalGet(info);
   }

   public Connection getConnection(String user, String pass)
      throws SQLException {
      // Cloning keeps these credentials local to this call; info still holds the values from
      // setUser and setPassword afterwards.
      Properties i = (Properties) info.clone();
      i.put("user", user);
      i.put("password", pass);
      return internalGet(i);
   }

   public final int getLoginTimeout() {
      return loginTimeout;
   }

   public final PrintWriter getLogWriter() {
      return logWriter;
   }

   public final void setLoginTimeout(int seconds) {
      loginTimeout = seconds;
   }

   public final void setLogWriter(PrintWriter out) {
      logWriter = out;
   }

   //---- configuration ------------------------------------------------------

   public final void setUser(String user) {
      info.put("user", user);
   }

   public final void setPassword(String password) {
      info.put("password", password);
   }

   public final void setHost(String host) {
      info.put("HOST", host);
   }

   public final void setPort(int port) {
      // Stored as a String because Properties.getProperty returns null for values that are not
      // strings.
      info.put("PORT", String.valueOf(port));
   }

   public final void setCatalog(String catalog) {
      info.put("CATALOG", catalog);
   }

   public final void setDescription(String description) {
      info.put("DESCRIPTION", description);
   }

   //---- object factory -----------------------------------------------------

   public final static class ObjectFactory implements DirObjectFactory {

      public ObjectFactory() {
         System.err.println("Object factory instantiated");
      }

      public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                      Hashtable environment, Attributes attrs)
      	throws Exception {
         System.out.println("object factory: "+attrs);
         // Returning null tells the JNDI lookup to try other factories, so this factory never
         // rebuilds a data source.
         return null;  // For us to handle it
      }

      public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                      Hashtable environment)
      	throws Exception {
         return null;  // For us to handle it
      }
   }

   //---- export management --------------------------------------------------

   public final static class StateFactory implements DirStateFactory {

      public StateFactory() {
         System.err.println("instantiated state factory");
      }

      public DirStateFactory.Result getStateToBind(Object obj, Name name, Context nameCtx,
                                            Hashtable environment, Attributes attrs)
      	throws NamingException {

         // Other objects get null, which lets the next state factory in the chain handle them.
         if (!(obj instanceof XAbstractDataSource)) {
            return null;   // For us to handle it
         }

         // The copy keeps the caller's attributes unchanged; the new set is built
         // case-insensitive, so the lowercase lookup below also matches "objectClass".
         Attributes outAttr = null == attrs ? new BasicAttributes(true) : (Attributes) attrs.clone();

         // make sure it has "datasource" objectclass
         BasicAttribute ocls;
         // Adds the class attribute only when none exists, so an existing objectclass is left as
         // it is.
         if (outAttr.get("objectclass") == null) {
         	ocls = new BasicAttribute("objectClass", "top");
         	ocls.add("datasource");
            outAttr.put(ocls);
         }

         System.err.println("state factory returning"+outAttr);
         // Pairs a null object with the attributes, so only the attributes are offered for
         // binding.
         return new DirStateFactory.Result(null, outAttr);
      }

      public Object getStateToBind(Object obj, Name name, Context nameCtx,
                                   Hashtable environment)
      	throws NamingException {
         return null;  // For us to handle it
      }
   }


   //---- JDBC 4 ------------------------------------------------------------

   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      // No wrapped delegate exists, so only interfaces this object already implements can be
      // unwrapped.
      if (iface.isInstance(this))
         return iface.cast(this);
      throw new java.sql.SQLFeatureNotSupportedException(iface.getName());
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      return iface.isInstance(this);
   }

   public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
   {
      throw new java.sql.SQLFeatureNotSupportedException("no java.util.logging logger");
   }
}
