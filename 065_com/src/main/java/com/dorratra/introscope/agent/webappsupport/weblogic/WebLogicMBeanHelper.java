package com.dorratra.introscope.agent.webappsupport.weblogic;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The purpose of this helper class is to make sure that Introscope core only compiles against
 * Java because if we compile against WebLogic then the entire system only compiles against a certain
 * version of WebLogic.
 *
 * This means that to get to the mbean home we can't use typed wls calls as these
 * would bake the Introscope core to one specific weblogic api level. Instead we
 * use reflection code.
 *
 * Here are further details about the code paths used to get the mbean server.
 *
 *
 * This first code snippet is
 * good for wls 6.1 and earlier //
 * ---------------------------------------------------
 * weblogic.management.Admin.getMBeanHome();
 * returns
 * weblogic.management.MBeanHome
 *
 * Next,
 * weblogic.management.MBeanHome home;
 * home.getMBeanServer();
 *
 * and this will yield the mbeanserver
 ************************************************************************************
 * by the way, for home methods like getMBeanHome, you can call
 *
 *          javap -classpath weblogic.jar weblogic.management.Admin
 *
 * on the command line to determine all of the methods. You can also call
 *          javap -help
 * for more details
 *
 ***********************************************************************************
 *
 *
 * This code snippet is good for wls 7.0 and 8.1:
 * -----------------------------------------------------------------------------------------------
 * Admin admin = Admin.getInstance ();
 * MBeanHome home = admin.getMBeanHome();
 * return home.getMBeanServer();
 *
 *
 *   This code snippet is good for wls 9.x 
 *  --------------------------------------------------------------
 *  MBeanServer resultServer = null;
 *
 *
 *  try {
 *  Get a context object to use for the JNDI lookup.
 *  InitialContext ctx = new InitialContext();
 *  Get the MBeanServer reference.
 *   resultServer = (MBeanServer)ctx.lookup("java:comp/jmx/runtime");
 * } catch (NamingException e) {
 * }
 *
 * The java:comp/jmx/runtime reference provides access to the complete,
 * local WebLogic Server MBean Server that includes Runtime MBeans and Configuration MBeans.
 * Simply connect to that existing MBean Server to access WebLogic Server's MBeans.
 *
 * Note: You must run your client as a servlet or as any of the resources described in Local Client Access to
 * MBeans within the server in order to make a connection to obtain the MBeanServer instance.
 * See Obtaining a Connection to the Local MBeanServer.
 ***/

public final class WebLogicMBeanHelper {

   /**
    * Only static methods; never instantiated.
    */
   private WebLogicMBeanHelper() {
      super();
   }

   /**
    * Get the MBeanServer if we are running on a version of weblogic from 7.0 to 8.1
    *
    * @return MBeanServer or null in the case of an exception being thrown
    */
   public static MBeanServer getWebLogic7Or8MBeanServer() {
      // Null when the 7/8 home is unavailable; getMBeanServer accepts a null home.
      Object home = getWeblogic7Or8MBeanHome();
      return getMBeanServer(home);
   }

   /** Returns the mbean server on version 6.1 of weblogic or null otherwise. */
   public static MBeanServer getWebLogic61MBeanServer() {
      Object home = getWeblogic61MBeanHome();
      return getMBeanServer(home);
   }

   /** Returns the mbean home (be aware that the returned type is different for wls 6.1 or wls 7 or 8. */
   public static Object getMBeanHome() {
      Object home = null;
      // The 6.1 form is tried first; when it yields null the 7/8 form is tried. Callers get either
      // home type, so the result stays Object and is used only by reflection.
      home = WebLogicMBeanHelper.getWeblogic61MBeanHome();
      if (home == null) {
         home = WebLogicMBeanHelper.getWeblogic7Or8MBeanHome();
      }
      return home;
   }

   /**
    *  Get the mbean home for weblogic 61
    *   Note: the type of the object passed to us is: weblogic.management.MBeanHome
    *
    * @return null if there's any problem or the mbean home otherwise
    */
   public static Object getWeblogic61MBeanHome() {
      // This first code snippet is good for wls 6.1 and earlier //
      // ---------------------------------------------------
      // weblogic.management.Admin.getMBeanHome();
      // returns                   weblogic.management.MBeanHome
      try {
         final String kAdminClassName = "weblogic.management.Admin";
         final String kGetHomeMethodName = "getMBeanHome";

         // On servers without WebLogic classes this throws ClassNotFoundException, which the catch
         // below turns into null.
         Class adminClass = Class.forName(kAdminClassName);
         if (adminClass == null) {
            return null;
         }
         Method getHomeMethod = adminClass.getMethod(kGetHomeMethodName);

         // A non-static getMBeanHome is not the 6.1 form; returning null lets getMBeanHome fall
         // back to the 7/8 path.
         if (getHomeMethod == null || !Modifier.isStatic(getHomeMethod.getModifiers())) {
            return null;
         }

         Object adminHomeObj = getHomeMethod.invoke(null, (Object[])null);

         return adminHomeObj;
      }
      catch (Exception e) {}

      return null;
   }

   /**
    * Gets the mbeanhome for wls 7.x/8.x.
    *
    * @return null if there is a problem; otherwise, some sort of object is returned.
    */
   public static Object getWeblogic7Or8MBeanHome() {

      // This code snippet is
      // good for wls 7.0 and 8.1:
      // -----------------------------------------------------------------------------------------------

      // Admin admin = Admin.getInstance ();
      // MBeanHome home = admin.getMBeanHome();
      //
      // I want an object of this type...      weblogic.management.MBeanHome

      try {
         final String kAdminClassName = "weblogic.management.Admin";
         final String kGetInstanceMethodName = "getInstance";
         final String kGetHomeMethodName = "getMBeanHome";

         Class adminClass = Class.forName(kAdminClassName);
         if (adminClass == null) {
            return null;
         }
         Method getInstanceMethod = adminClass.getMethod(kGetInstanceMethodName);

         // getInstance is invoked with a null target, so it must be static.
         if (getInstanceMethod == null || !Modifier.isStatic(getInstanceMethod.getModifiers())) {
            return null;
         }

         // we'll invoke the method to get the adminObj which is what we
         // initially thought we'd get from an Admin.getInstance() call
         Object adminObj = getInstanceMethod.invoke(null, (Object[])null);
         if (adminObj == null) {
            return null;
         }

         Class adminObjClass = adminObj.getClass();
         if (adminObjClass == null) {
            return null;
         }

         // once we've got the adminObj, we can now ask for the mbean home
         Method getHomeMethod = adminObjClass.getMethod(kGetHomeMethodName);
         // getMBeanHome is invoked on the Admin instance, so it must not be static.
         if (getHomeMethod == null || Modifier.isStatic(getHomeMethod.getModifiers())) {
            return null;
         }

         Object adminHomeObj = getHomeMethod.invoke(adminObj, (Object[])null);
         return adminHomeObj;
      }
      catch (Exception e) {}
      return null;
   }

   /**
    * Get the MBeanServer from the MBeanHome.
    *
    * The mbean home is passed in so that the same lookup can be used for the homes
    * of the different weblogic versions.
    */
   public static MBeanServer getMBeanServer(Object mBeanHome) {
      // Works on a home of either version because the method is looked up on the runtime class; it
      // must be an instance method.
      final String kGetServerMethodName = "getMBeanServer";

      if (mBeanHome == null) {
         return null;
      }

      // I want an object of this type: javax.management.MBeanServer
      try {
         Class homeClass = mBeanHome.getClass();
         if (homeClass == null) {
            return null;
         }
         Method getServerMethod = null;
         getServerMethod = homeClass.getMethod(kGetServerMethodName);

         if (getServerMethod == null || Modifier.isStatic(getServerMethod.getModifiers())) {
            return null;
         }

         // we'll invoke the method to get the mbean server from the home
         Object result = getServerMethod.invoke(mBeanHome, (Object[])null);
         if (result == null) {
            return null;
         }
         // A result that is not an MBeanServer throws ClassCastException, which the catch below
         // turns into null.
         return (MBeanServer)result;
      }
      catch (Exception e){}

      return null;
   }

   /**
    * Gets the MBeanServer from the JNDI Context
    *
    * Note: You must run your client as a servlet or as any of the resources described in Local Client Access to
    * MBeans within the server.
    *
    * The java:comp/jmx/runtime
    * reference provides access to the complete, local WebLogic Server MBean Server that includes
    * Runtime MBeans and Configuration MBeans but no other MBeanServer instances, such as the
    * globally registered MBeanServer instances like the MBeanServer used for the JDK Platform
    * MBeans that were added in J2SE 1.5.
    *
    * @return null if there was a problem; otherwise, some sort of WebLogic Platform MBeanServer object is returned.
    */
    public static MBeanServer getWebLogic9MBeanServer() {
      // Only NamingException is absorbed (returning null); a binding that is not an MBeanServer
      // throws ClassCastException to the caller.
      Context context = null;
      MBeanServer resultServer = null;

      try {
         // Get a context object to use for the JNDI lookup.
         context = new InitialContext();

         // Get the MBeanServer reference.
         resultServer = (MBeanServer)context.lookup("java:comp/jmx/runtime");
      }
      catch (NamingException e) {
      }
      finally {
         // The context is closed on every path; close errors are ignored and do not affect the
         // result.
         if (context != null){
            try {
               context.close();
            } catch (NamingException e1) {
            }
         }
      }
      return resultServer;
   }
}
