package com.dorratra.introscope.agent.trace.backend.jms.helper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationProperty;

import java.util.StringTokenizer;

/**
 * PatternMatcherHandler holds the RuleContainer with the temporary destination
 * name patterns and the setting whether to perform the instanceof check for
 * temporary destinations. Both are updated from hot configuration properties.
 */
public class PatternMatcherHandler implements BackendProtocolsConstants {
    private final IModuleFeedbackChannel feedback;
    
	private static final Module module = new Module("PatternMatcherHandler");
    
	/**
	 * Volatile, and replaced as a whole rather than modified, so a container published by the
	 * configuration callback is seen complete by matching threads.
	 */
	private volatile RuleContainer patternsRuleContainer;
	
	private volatile boolean fPerformInstanceOfCheckForTempDest = true;

    
	/**
	 * Constructor to initialize the agent properties
	 * @param agent
	 */
	public PatternMatcherHandler(IAgent agent) {
		feedback = agent.IAgent_getModuleFeedback();
		agent.IAgent_getConfigurationManager().add(new TempQueueNamingPatternProperty(agent), true);
		agent.IAgent_getConfigurationManager().add(new EnableTempQueueCheckProperty(agent),true);
	}
	
    /**
     * Builds the temporary destination name patterns from the agent property string.
     * 
     * @param namingPatterns List of patterns separated by commas.
     */
    public void initializeNamingPatterns(String namingPatterns) {

    	try {
    		// The patterns are built into a fresh container and published only after the loop.
    		// Readers never see a partial list, and an exception keeps the previous container.
    		RuleContainer container = new RuleContainer();
    		
        	// A null or empty value publishes an empty container, which clears all earlier
        	// patterns.
        	if (namingPatterns != null && namingPatterns.length() > 0) {
        		String pattern;
                // StringTokenizer skips empty fields, so "A,,B" gives just A and B. Only
                // whitespace-only tokens such as the middle of "A, ,B" reach the warning.
                StringTokenizer strtok = new StringTokenizer(namingPatterns, ",", false);
                while (strtok.hasMoreTokens()) {
                    pattern = strtok.nextToken().trim();
                    if (pattern != null && pattern.length() > 0) {
                    	container.add(pattern);
                    } else {
                        // warning that pattern is invalid
                        feedback.warn("Mis-configured agent properties: jms.temporaryDestination.names"
								+ " has value " + namingPatterns + " .(it must be non-null and non-empty)");
                    }
                }
            } 
            patternsRuleContainer = container;
        } catch (Exception t) {
			try {
				feedback.error(module, "Could not initialize temporary destination name patterns");
				feedback.verbose(t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t2) {
				// ignore
			}
        }
    }
    

    /**
     * Determines whether a destination name matches one of the temporary destination name patterns.
     * 
     * @param name the destination name
     * @return true if the name matches a configured pattern
     */
    public boolean matches(String name) {
    	// Null only until the first value has been applied. Until then, no name matches.
    	if(patternsRuleContainer != null)
    		return patternsRuleContainer.matches(name);
    	return false;
    }

	/**
	 * Method that returns whether to perform InstanceOf check for temp destinations or not 
	 */
    public boolean shouldPerformInstanceofCheckForTempDest() {
        return fPerformInstanceOfCheckForTempDest;
    }
    


	/**
	 * TempQueueNamingPatternProperty to initialize the temp queue naming pattern
	 */
	
	final class TempQueueNamingPatternProperty extends ConfigurationProperty {

	    private TempQueueNamingPatternProperty(IAgent agent) {
	        super("jms.temporaryDestination.names", "", agent.IAgent_getModuleFeedback(), PatternMatcherHandler.module,
					agent.IAgent_getStringLocalizer());
	    }

	    @Override
		public void set(Object value) {
	    	PatternMatcherHandler.this.initializeNamingPatterns((String)value);
	    }	
	}	
	
	final class EnableTempQueueCheckProperty extends BooleanConfigurationProperty {

	    private EnableTempQueueCheckProperty(IAgent agent) {
	    	super("jms.temporaryDestination.check", Boolean.TRUE, agent.IAgent_getModuleFeedback(),
					PatternMatcherHandler.module, agent.IAgent_getStringLocalizer());
	    }

	    @Override
		public void set(Object value) {
	    	// Assumes the property always delivers a Boolean. A null value would throw here.
	    	PatternMatcherHandler.this.fPerformInstanceOfCheckForTempDest = ((Boolean)value).booleanValue();
	    }	
	}
}
