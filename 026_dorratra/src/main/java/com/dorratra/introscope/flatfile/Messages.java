/*
 * Supplies localized text for this package through static lookups. When the class is first
 * initialized, its static block registers the package's resource bundle with the inherited
 * localizer, so each getString overload below can resolve its keys. Overloads without a Locale use
 * the default locale, and those with one look the key up for that locale. Overloads taking
 * arguments pass them on as an Object array in the order given.
 */
package com.dorratra.introscope.flatfile;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Localized messages for this package.
 */
public class Messages extends AMessages {
   /**
    * Base name handed to the localizer; the bundle is located through this class's own class
    * loader.
    */
   private static final String BUNDLE_NAME = "com.dorratra.introscope.flatfile.messages"; //$NON-NLS-1$

   static { 
     // Runs once, during class initialization, which completes before any static getString here
     // can run, so the bundle is always registered before the first lookup.
     localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
   }

   /**
    * Private so the class is used only through its static methods.
    */
   private Messages() {
   }

   /**
    * Looks up a key for the default locale
    * @param key
    * @return the localized message
    */
   public static String getString(String key) {
      // Plain delegation; this class adds no lookup or caching of its own.
      return AMessages.getString(key);
   }
   
   /**
    * Looks up a key for the specified locale
    * @param locale
    * @param key
    * @return the localized message
    */
   public static String getString(Locale locale, String key) {
      // FlatFileWriter uses this form for its header labels and its date pattern, so those follow
      // the writer's locale rather than the default one.
      return AMessages.getString(locale, key);
   }   

   /**
    * The single argument becomes element 0 of the array passed to AMessages; the larger overloads
    * follow the same order.
    */
   public static String getString(String key, Object arg0) {
      return AMessages.getString(key, new Object[] {arg0});
   }
   
   public static String getString(String key, Object arg0, Object arg1) {
      return AMessages.getString(key, new Object[] {arg0, arg1});
   }
   
   public static String getString(String key, Object arg0, Object arg1,
      Object arg2) {
      return AMessages.getString(key, new Object[] {arg0, arg1, arg2});
   }
   
   public static String getString(String key, Object arg0, Object arg1,
      Object arg2, Object arg3) {
      return AMessages.getString(key, new Object[] {arg0, arg1, arg2, arg3});
   }
   
   public static String getString(String key, Object arg0, Object arg1,
      Object arg2, Object arg3, Object arg4) {
      return AMessages.getString(key, new Object[] {arg0, arg1, arg2, arg3,
            arg4});
   }
   
   public static String getString(String key, Object arg0, Object arg1,
      Object arg2, Object arg3, Object arg4, Object arg5) {
      return AMessages.getString(key, new Object[] {arg0, arg1, arg2, arg3,
            arg4, arg5});
   }
   
   public static String getString(String key, Object arg0, Object arg1,
      Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
      return AMessages.getString(key, new Object[] {arg0, arg1, arg2, arg3,
            arg4, arg5, arg6});
   }
   
   /**
    * Locale-specific counterpart of the one-argument overload above, with the argument again at
    * position 0.
    */
   public static String getString(Locale locale, String key, Object arg0) {
      return AMessages.getString(locale, key, new Object[] {arg0});
   }
   
   public static String getString(Locale locale, String key, Object arg0, Object arg1) {
      return AMessages.getString(locale, key, new Object[] {arg0, arg1});
   }
   
   public static String getString(Locale locale, String key, Object arg0,
      Object arg1, Object arg2) {
      return AMessages.getString(locale, key, new Object[] {arg0, arg1, arg2});
   }
   
   public static String getString(Locale locale, String key, Object arg0,
      Object arg1, Object arg2, Object arg3) {
      return AMessages.getString(locale, key, new Object[] {arg0, arg1, arg2, arg3});
   }
   
   public static String getString(Locale locale, String key, Object arg0,
      Object arg1, Object arg2, Object arg3, Object arg4) {
      return AMessages.getString(locale, key, new Object[] {arg0, arg1, arg2, arg3,
            arg4});
   }
   
   public static String getString(Locale locale, String key, Object arg0,
      Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
      return AMessages.getString(locale, key, new Object[] {arg0, arg1, arg2, arg3,
            arg4, arg5});
   }
   
   public static String getString(Locale locale, String key, Object arg0,
      Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
      return AMessages.getString(locale, key, new Object[] {arg0, arg1, arg2, arg3,
            arg4, arg5, arg6});
   }
}
