/*
 * Finds the agent's socket factory plugins and lets each one register the URL scheme it serves.
 * The constructor asks the agent's extension administrator for plugins of type "socketfactory" and
 * loads each plugin's entry point class, which must implement ISocketFactory at version 1. It then
 * calls each class's static getSchema method by reflection and registers any String it returns
 * with ServerUrlProperty, mapped to the class's canonical name. The agent field must be set before
 * loading, since loading reaches the feedback channel, localizer and extension administrator
 * through it.
 */
package com.dorratra.introscope.extensions.agent.socketfactory;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.server.property.ServerUrlProperty;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Administration containing methods used to locate and communicate with
 * socket factory entry points.
 */
public final class SocketFactoryAdministrator
{
   /** Socket factory plugin type. */
   private final static String kSocketFactoryPluginType = "socketfactory";

/** Supported version. */
private final static int kExpectedVersion = 1;


public List<Class<?>> getSocketFactoryClasses() {
	return fClasses;
}

private final IAgent fAgent;

private final List<Class<?>> fClasses;

public SocketFactoryAdministrator(IAgent agent) {
	// Assigned first because loadSocketFactoryPlugins, called on the next line, reads the agent
	// through getAgent.
	fAgent = agent;
	// Wrapped as an unmodifiable view, so callers of getSocketFactoryClasses cannot add or remove
	// classes.
	fClasses = Collections.unmodifiableList(loadSocketFactoryPlugins());
	
	for (Class<?> c : fClasses) {
		try {
			Method m = c.getMethod("getSchema");
			// A null receiver makes this a static call, so getSchema is expected to be a static
			// no-argument method.
			Object o = m.invoke(null);
			// A null or non-String result registers nothing, but the class stays in the list.
			if (o instanceof String) {
				String schema = (String)o;
				ServerUrlProperty.addScheme(schema, c.getCanonicalName());
			}
		} catch (SecurityException se) {
			// Only security failures are reported; the other reflection failures below are skipped
			// quietly.
			getModuleFeedback().error(se);
		} catch (NoSuchMethodException | IllegalArgumentException
				| IllegalAccessException | InvocationTargetException e) {
			/* method might or might not exist, this isn't really an error */
		} 
	}
}	
	


/**
 * Get the agent.
 * @return Agent.
 */
private final IAgent getAgent()
{
   return fAgent;
}


/**
 * Get the module feedback channel.
 * @return Module feedback channel.
 */
private final IModuleFeedbackChannel getModuleFeedback()
{
   return getAgent().IAgent_getModuleFeedback();
}


/**
 * Get the localized string localizer.
 * @return Localized string localizer.
 */
private final IStringLocalizer getStringLocalizer()
{
   return getAgent().IAgent_getStringLocalizer();
}

private final ExtensionAdministrator getExtensionAdministrator()
{
   return getAgent().IAgent_getExtensionAdministrator();
}

   /**
    * Load any socket factory plugins.
    */
   private List<Class<?>> loadSocketFactoryPlugins()
   {
		ExtensionAdministrator extensionAdministrator = getExtensionAdministrator();
		// The loader cannot work without an extension administrator.
		Assertion.wilyAssert(extensionAdministrator != null);

      List<Class<?>> classes = new ArrayList<>();

      IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kSocketFactoryPluginType);
      
      // With no plugins of this type, an empty list is returned.
      if (plugins != null && plugins.length > 0)
      {
         try
         {
            int count = plugins.length;
            
            for (int i = 0; i < count; i++)
            {
               IPlugin plugin = plugins[i];

               Class<?> clazz = null;
               
               try 
               {
            	   // A null result is skipped by the check below.
            	   clazz = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(),
            			   getStringLocalizer(),
                        plugin,
                        kExpectedVersion,
                        ISocketFactory.class);
               } catch (UnsupportedClassVersionError ex) {
            	   // A plugin built for a newer Java is logged at info level and skipped, and the
            	   // loop moves on to the next plugin.
            	   getModuleFeedback().info(plugin + " is not supported by your Java version, it will be disabled");
            	   continue;
               }
               
               if (clazz != null)
               {
                  classes.add(clazz);

                  getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_SocketFactory_Class_Loaded_Message",
                                                                                                           clazz.getName()));
               }
            }
         }
         catch (Throwable t)
         {
            // Any other failure ends the loop, but classes loaded before it are still returned.
            getModuleFeedback().error(t);
         }
      }
      
      return classes;
   }
}
