/*
 * Holds the temporary-destination naming patterns and a flag for the instanceof check, both driven
 * by hot configuration properties registered in the constructor. Setting
 * jms.temporaryDestination.names rebuilds a RuleContainer from comma-separated patterns and swaps
 * it in whole, and matches reads whichever container is current. Setting
 * jms.temporaryDestination.check updates the flag.
 */
package com.dorratra.introscope.agent.trace.backend.jms.helper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationProperty;

import java.util.StringTokenizer;

public class PatternMatcherHandler implements BackendProtocolsConstants {

	private final IModuleFeedbackChannel feedback;
	private static final Module module = new Module("PatternMatcherHandler");

	/**
	 * It is replaced whole and never changed in place, and volatile lets readers on other threads
	 * see the new container.
	 */
	private volatile RuleContainer patternsRuleContainer;
	/**
	 * Starts true, the same default that EnableTempQueueCheckProperty declares.
	 */
	private volatile boolean fPerformInstanceOfCheckForTempDest = true;

	public PatternMatcherHandler(IAgent agent)
	{
		feedback = agent.IAgent_getModuleFeedback();
		agent.IAgent_getConfigurationManager().add(new TempQueueNamingPatternProperty(agent), true);
		agent.IAgent_getConfigurationManager().add(new EnableTempQueueCheckProperty(agent), true);

	}

	/**
	 * StringTokenizer skips empty fields, so only tokens that are blank after trimming cause the
	 * warning. For example, "a, ,b" adds "a" and "b" and warns once. A null or empty value
	 * installs an empty container, which clears the earlier patterns.
	 */
	public void initializeNamingPatterns(String patterns)
	{
		try 
		{
			RuleContainer container = new RuleContainer();

			if (patterns != null && patterns.length() > 0)
			{
				StringTokenizer strtok = new StringTokenizer(patterns, ",", false);
				while (strtok.hasMoreTokens())
				{
					String pattern = strtok.nextToken().trim();
					if (pattern != null && pattern.length() > 0) 
					{
						container.add(pattern);
					}
					else 
					{
						feedback.warn("Mis-configured agent properties: " + "jms.temporaryDestination.names" + " has value "
								+ patterns + " .(it must be non-null and non-empty)"); 
					}
				}
			}

			// Reached only if every add succeeds. On an exception the previous container stays in
			// place.
			patternsRuleContainer = container;
		} 
		catch (Exception e)
		{
			// Failures while logging are discarded, except ThreadDeath, which is rethrown so the
			// thread can still stop.
			try 
			{
				feedback.error(module, "Could not initialize temporary destination name patterns");
				feedback.verbose(e);

			} 
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable t) { }
		}
	}

	public boolean matches(String name)
	{
		// Before any patterns have been set, nothing matches.
		if (patternsRuleContainer != null){
			return patternsRuleContainer.matches(name);
		}

		return false;
	}

	public boolean shouldPerformInstanceofCheckForTempDest()
	{
		return fPerformInstanceOfCheckForTempDest;
	}

	/**
	 * An inner class, so that set updates the enclosing handler. Its default is the empty string.
	 */
	final class TempQueueNamingPatternProperty extends ConfigurationProperty {
		private TempQueueNamingPatternProperty(IAgent agent) {
			super("jms.temporaryDestination.names", "", agent.IAgent_getModuleFeedback(), module, agent.IAgent_getStringLocalizer());
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
		 */

		public void set(Object newValue) {
			initializeNamingPatterns((String)newValue);
		}
	}

	final class EnableTempQueueCheckProperty extends BooleanConfigurationProperty {
		private EnableTempQueueCheckProperty(IAgent agent) {
			super("jms.temporaryDestination.check", Boolean.TRUE, agent.IAgent_getModuleFeedback(), module, agent.IAgent_getStringLocalizer());
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see com.dorratra.util.properties.hot.ConfigurationProperty#set(java.lang.Object)
		 */

		public void set(Object newValue) {
			// newValue must be a Boolean, or the cast fails.
			fPerformInstanceOfCheckForTempDest = ((Boolean)newValue).booleanValue();
		}
	}
}
