/*
 * Writes instrumented class bytes to disk for debugging, controlled by hot configuration settings.
 * The first call to getClassRedefinitionWriter with an agent registers three configuration
 * properties whose set callbacks update the static volatile fields, then caches a shared writer.
 * saveRedefinedClass and saveRetransformedClass both go through saveClass, which checks the switch
 * and the optional name filter, turns the class name into a path under the configured directory,
 * writes a .class file, adjusts its permissions and logs a localized debug message.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class ClassRedefinitionWriter
{
   // save settings for dumping out class loads and retransforms to disk
   private static final String kSaveTransformedClasses = "com.dorratra.debug.saveRedefinedClasses";
   private static final String kSaveTransformedClassesDir = "com.dorratra.debug.saveRedefinedClasses.dir";
   private static final String kSaveTransformedClassesNames = "com.dorratra.debug.saveRedefinedClasses.names";

   // current values of the save settings
   private static volatile boolean sSaveTransformedClasses;
   private static volatile String sSaveTransformedClassesDir;
   private static volatile Set sSaveTransformedClassesNames;

   /**
    * Created only by the first call that passes a non-null agent, and returned by later calls.
    */
   static private ClassRedefinitionWriter instance;

   /**
    * A null agent always gets a new, uncached writer with null feedback objects, whether or not
    * the shared instance exists.
    */
   static synchronized ClassRedefinitionWriter getClassRedefinitionWriter(IAgent agent)
   {
      if(instance == null && agent!=null)
      {
         final ConfigurationManager cm = agent.IAgent_getConfigurationManager();
         // Defaults to FALSE, so nothing is written until the configuration turns saving on.
         cm.add(new BooleanConfigurationProperty(kSaveTransformedClasses, Boolean.FALSE, null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer())
         {
            public final void set(Object value)
            {
               sSaveTransformedClasses = ((Boolean)value).booleanValue();
            }
         });

         // Defaults to a folder under the JVM temp directory given by java.io.tmpdir.
         cm.add(new ConfigurationProperty(kSaveTransformedClassesDir,
            System.getProperty("java.io.tmpdir") + File.separator + "wilyRedefinedClasses", null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer()){
            public final void set(Object value)
            {
               sSaveTransformedClassesDir = (String)value;
            }
         });

         cm.add(new StringSetConfigurationProperty(kSaveTransformedClassesNames, null, null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer()){
            public final void set(Object value)
            {
               Set cv = (Set)value;
               // A null or empty set is stored as null, which saveClass reads as "no filter":
               // every class is saved.
               sSaveTransformedClassesNames = (cv == null || cv.size() == 0) ? null : cv;
            }
         });
         instance = new ClassRedefinitionWriter(agent);
      }
      else if(agent==null)
      {
         return new ClassRedefinitionWriter();
      }
      return instance;
   }

   /**
    * These three are used only by saveClass for its debug messages.
    */
   private final IModuleFeedbackChannel fFeedback;
   private final Module fModule;
   private final IStringLocalizer fLocalizer;

   private ClassRedefinitionWriter(IAgent fAgent)
   {
      fFeedback = fAgent.IAgent_getModuleFeedback();
      fModule = fAgent.IAgent_getModule();
      fLocalizer = fAgent.IAgent_getStringLocalizer();
   }

   private ClassRedefinitionWriter()
   {
      fFeedback = null;
      fModule = null;
      fLocalizer = null;
      // The switch is static, so this also turns saving off for the cached writer until the
      // property's set callback stores a new value.
      sSaveTransformedClasses = false;
   }

   public void saveRedefinedClass(Class cls, byte[] classBytes)
   {
      saveClass(cls, classBytes, "Saved_Redefined_Class");
   }

   public void saveRetransformedClass(Class cls, byte[] classBytes)
   {
      saveClass(cls, classBytes, "Saved_Retransformed_Class");
   }

   private void saveClass(Class cls, byte[] classBytes, String message)
   {
      if (!sSaveTransformedClasses)
         return;
      // Compared with Class.getName, so nested classes must be listed in the form a.b.Outer$Inner.
      if (sSaveTransformedClassesNames != null && !sSaveTransformedClassesNames.contains(cls.getName()))
         return;

      File saveClass = new File(sSaveTransformedClassesDir + File.separator + cls.getName().replace(".", File.separator));
      File parent = saveClass.getParentFile();
      // Missing package directories are created first, because FileOutputStream does not create
      // parent directories.
      if (parent != null && !parent.exists())
      {
         parent.mkdirs();
         AgentFileUtil.fixGroupPermissionsAndOwner(parent);
      }
      String saveClassFileName = saveClass.toString() + ".class";
      try
      {
         FileOutputStream fos = new FileOutputStream(saveClassFileName);
         fos.write(classBytes);
         fos.close();
         AgentFileUtil.fixGroupPermissionsAndOwner(new File(saveClassFileName));
         // The message key passed in tells a redefinition apart from a retransformation in the
         // log.
         fFeedback.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(message, saveClassFileName));
      }
      catch (IOException e)
      {
         // The write error is only logged at debug level and not rethrown, so the caller carries
         // on.
         fFeedback.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Save_Redefined_Class_Failed", saveClassFileName, e.toString()), e);
      }
   }

   /**
    * Reports only the on/off switch; the name filter is still applied later, inside saveClass.
    */
   public boolean shouldSaveRetransformedClass()
   {
      return sSaveTransformedClasses;
   }
}
