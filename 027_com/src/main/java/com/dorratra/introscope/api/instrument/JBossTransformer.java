/*
 * A class-file transformer that, when JBoss Modules' Module class is redefined, uses reflection to
 * append two package prefixes to its static systemPackages array and their slash forms to its
 * systemPaths array. It never alters bytecode: every path returns null, which tells the
 * instrumentation API to keep the class bytes unchanged. After both arrays are replaced it counts
 * down JavaAgent.jbossConfigured. Failures are printed to standard output and not rethrown.
 */
package com.dorratra.introscope.api.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Arrays;

/**
 * Best effort to configure jboss modules.
 * 
 */
public class JBossTransformer implements ClassFileTransformer {

   /**
    * Clears the FINAL bit in the Field object's own "modifiers" field so that a later set on the
    * static final field is allowed; if Field has no such declared field, the NoSuchFieldException
    * reaches the handler in transform.
    */
   private void hackFinalStatic(Field f) throws Exception {
      f.setAccessible(true);
      Field modifierField = Field.class.getDeclaredField("modifiers");
      modifierField.setAccessible(true);
      modifierField.setInt(f, f.getModifiers() & ~Modifier.FINAL);
   }

   @Override
   public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
         byte[] classfileBuffer) throws IllegalClassFormatException {

      String testName = "org/jboss/modules/Module";
      // className uses slash form; classBeingRedefined is null on first load, so only a
      // redefinition triggers the change.
      if (className.equals(testName) && classBeingRedefined != null) {
         try {
            // add our packages into jboss modules
            Field systemPkg = classBeingRedefined.getDeclaredField("systemPackages");
            hackFinalStatic(systemPkg);
            String[] oldValue = (String[]) systemPkg.get(null);
            // Skips when the prefix is already present, so a repeated redefinition does not append
            // duplicates; only this one entry is checked.
            if (!Arrays.asList(oldValue).contains("com.dorratra.")) {
               System.out.println("CA APM: JBoss Modules Configuration - Appending Wily to System Packages");
               // Two extra slots: the copied entries keep their order and the new prefixes fill
               // the last two positions.
               String[] newValue = new String[oldValue.length + 2];
               System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);
               newValue[newValue.length - 1] = "com.dorratra.";
               newValue[newValue.length - 2] = "com.sun.naming.internal.";
               systemPkg.set(null, newValue);

               Field systemPath = classBeingRedefined.getDeclaredField("systemPaths");
               hackFinalStatic(systemPath);
               oldValue = (String[]) systemPath.get(null);
               newValue = new String[oldValue.length + 2];
               System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);
               newValue[newValue.length - 1] = "com/dorratra/";
               newValue[newValue.length - 2] = "com/sun/naming/internal/";
               systemPath.set(null, newValue);
               // Reached only after both arrays were replaced; if the prefix was already present,
               // the latch is not counted down.
               JavaAgent.jbossConfigured.countDown();
            }
         } catch (SecurityException e) {
            System.out.println("Failed to access JBoss Modules system Packages");
         } catch (NoSuchFieldException e) {
            System.out.println("Failed to find JBoss Modules system Packages");
         } catch (Exception e) {
            System.out.println("Failed to modify JBoss Modules system Packages");
         }

         // Null means no transformation, even after the reflective change succeeded.
         return null;
      }
      return null;
   }

}
