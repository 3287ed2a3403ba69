/*
 * Loads result-substitution plugins from the agent's extension administrator when it is
 * constructed. For each plugin name it keeps the reflective substituteResult(Object, Object)
 * method of the plugin's entry-point class in a shared synchronized map. substituteResult finds a
 * method by name through getEntry, which caches every lookup (misses included) in a per-thread
 * map, then invokes it with the traced object and the original result. Load and invoke failures go
 * to the feedback channel, and the original result is returned in their place; ThreadDeath is
 * always rethrown.
 */
package com.dorratra.introscope.agent.resultsub;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ResultSubstitutionAdministrator 
{
	private final IAgent agent;
	private final IModuleFeedbackChannel feed;
	private Map substituterMap;

	private static final String kResultSubstitutionType = "resultsubstituter";
	private static final String kResultSubstitutionMethod = "substituteResult";
	private static final Class[] kSignature = new Class[] {Object.class, Object.class};
	/**
	 * Marks a name already looked up and not found in the thread-local cache, since HashMap.get
	 * returns null both for that case and for a name never looked up.
	 */
	private static final Object kSentinelNullObject = new Object();
	private static final Module sModule = new Module("ResultSubstitutionAdministrator");

	public ResultSubstitutionAdministrator(IAgent agent)
	{
		this.agent = agent;
		this.feed = agent.IAgent_getModuleFeedback();
		
		substituterMap = Collections.synchronizedMap(new HashMap());
		loadResultSubstitutionPlugins(agent);
	}

	private void loadResultSubstitutionPlugins(IAgent agent)
	{
		ExtensionAdministrator eAdmin = agent.IAgent_getExtensionAdministrator();
		IPlugin[] substitutionPlugins = eAdmin.getAgentPluginsByType(kResultSubstitutionType);
		if (substitutionPlugins != null) {
			for (int i = 0; i < substitutionPlugins.length; i++) {
				try {
					boolean didPut = false;
					Class c = 
						ExtensionUtilities.loadEntryPointClass(feed, 
															   agent.IAgent_getStringLocalizer(), 
															   substitutionPlugins[i]);
					// getMethod throws NoSuchMethodException rather than returning null when no
					// public method matches, so that case reaches the Throwable handler below.
					Method m = c.getMethod(kResultSubstitutionMethod, kSignature);
					if (m != null) {
						Class returnType = m.getReturnType();
						// Only an exact java.lang.Object return type is accepted; any other return
						// type is logged as an error and not registered.
						if (Object.class.equals(returnType)) {
							substituterMap.put(substitutionPlugins[i].IPlugin_getName(), m);
							didPut = true;
						}
					}
					if (!didPut) {
						feed.error(sModule, "Result substitution class " + c.getName() + " does not implement the required method " +
								   kResultSubstitutionMethod + " (must have a single java.lang.Object parameter, and must return a java.lang.Object)");
					}
				} catch (ThreadDeath td) {
					// ThreadDeath is rethrown so that stopping the thread is not swallowed along
					// with ordinary plugin failures.
					throw td;
				} catch (Throwable t) {
					// Errors while reporting are ignored so that one faulty plugin does not stop
					// the loop from loading the rest.
					try {
						feed.error(sModule, "An error occurred while trying to load result substituter plugin " + substitutionPlugins[i].IPlugin_getName());
						feed.debug(sModule, "", t);
					} catch (ThreadDeath td) {
						throw td;
					} catch (Throwable hideThis) {
						
					}
				}
			}
		}
	}

	public final Object substituteResult(Object sampleTracedObject, Object origResult, String substituterName)
	{
		Object newResult = origResult;

		Method m = getEntry(substituterName);
		if (m == null) {
			feed.error(sModule, "No match for result substituter name " + substituterName);
		} else {
			try {
				Object[] args = new Object[] {sampleTracedObject, origResult};
				// The receiver is null, so the method must be static; an instance method throws
				// NullPointerException, which is reported below, and origResult is returned.
				newResult = m.invoke(null, args);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				try {
					feed.error(sModule, "An error occurred in a result substitution method");
					feed.debug(sModule, "", t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable huh) {
				}
			}
		}
		return newResult;
	}

   private Method getEntry(final String substituterName)
   {
      Method result = null; // return null if not found or if entry was previously null

      // Once a name is cached for a thread, later calls on that thread never consult the shared
      // map again.
      Map tlMap = (Map)localMaps.get();
      Object m = tlMap.get(substituterName);
      if (m == null) {
         m = substituterMap.get(substituterName);
         if (m == null) {
            m = kSentinelNullObject;
         }
         tlMap.put(substituterName, m); // cache it thread-locally for subsequent lookups
      }

      if (m != kSentinelNullObject) {
    	  result = (Method) m;
      }

      return result;
   }

   /**
    * Each thread gets its own HashMap, so the cache needs no locking.
    */
   private static final ThreadLocal localMaps = new ThreadLocal() 
   {
      @Override
      protected Object initialValue() 
      {
         return new HashMap();
      }
   };

   private void removeEntry(final String substituterName)
   {
      // remove thread-local copy from thread-local map
      Map tlMap = (Map)localMaps.get();
		tlMap.remove(substituterName);      
      
      // remove main map copy so all threads get consistent view
      substituterMap.remove(substituterName);
   }
}
