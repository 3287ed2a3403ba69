package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the database name formatter plugins ("dbnameformatter" plugins of the agent's extensions),
 * whose entry point classes implement IGenericDBNameFormatter.
 */
public class DBNameFormatterLoader {

   public static final String kDBNameFormatterPluginType = "dbnameformatter";
   public static final int kCurrentDBNameFormatterPluginVersion = 1;

   private final IAgent fAgent;

   public DBNameFormatterLoader(IAgent agent) {
      fAgent = agent;
   }

   /**
    * @return one instance of each plugin that loads, in the order the agent lists them; empty when
    *         there are none
    */
   public List<IGenericDBNameFormatter> getDatabaseNameFormatterPlugins() {
      List<IGenericDBNameFormatter> result = new ArrayList<IGenericDBNameFormatter>();
      IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
      ExtensionAdministrator extensionAdministrator = fAgent.IAgent_getExtensionAdministrator();
      if (extensionAdministrator == null) {
         return result;
      }
      IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kDBNameFormatterPluginType);
      for (int i = 0; i < plugins.length; i++) {
         // A plugin whose class can't be loaded or made is left out, the others still load.
         Class formatterClass = ExtensionUtilities.loadEntryPointClass(feedback, fAgent.IAgent_getStringLocalizer(), plugins[i],
               kCurrentDBNameFormatterPluginVersion, IGenericDBNameFormatter.class);
         if (formatterClass == null) {
            continue;
         }
         try {
            result.add((IGenericDBNameFormatter) formatterClass.newInstance());
         } catch (InstantiationException e) {
            feedback.error("Unable to instantiate database name formatter plugin " + plugins[i].IPlugin_getName() + ": " + e.getMessage());
            feedback.debug(e);
         } catch (IllegalAccessException e) {
            feedback.error("Unable to instantiate database name formatter plugin " + plugins[i].IPlugin_getName() + ": " + e.getMessage());
            feedback.debug(e);
         }
      }
      return result;
   }
}
