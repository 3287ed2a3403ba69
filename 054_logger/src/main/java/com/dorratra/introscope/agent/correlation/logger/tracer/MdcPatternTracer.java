/*
 * Builds a log layout pattern that carries a correlation ID read from the logging MDC. The MDC
 * key, the prefix and suffix text, and the insertion points come from agent properties. They are
 * read once into static fields by initialize, which each constructor calls. hackPattern then
 * splices "%X{key}", wrapped in the prefix and suffix, into a pattern string. The trace callbacks
 * do nothing, and the factory reports itself shut off unless all three enable flags are true.
 */
package com.dorratra.introscope.agent.correlation.logger.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.logger.LogCorrelationConstants;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

public class MdcPatternTracer extends ASingleInstanceTracerFactory
{
    /**
     * Set by the instance initializer, which runs after the superclass constructor and before the
     * constructor body.
     */
    private ReentrancyLevel fReEntryLeveL;

    private static String wilyCorIdInsertPattern = "%X{wilycorid}";
    private static String wilyCorIdPattern;
    private static String wilyCorIdMdcKey = "wilycorid";
    private static boolean mdcAutoInsertEnabled = false;
    /**
     * Guards initialize so that properties are read only on the first call; every later call
     * returns without doing anything.
     */
    private static volatile boolean initialized = false;
    
    protected static Module sModule = LogCorrelationConstants.kModule;
    protected static IModuleFeedbackChannel feedback;

    public static void initialize(IAgent agent)
    {
    	if (!initialized)
    	{
            feedback = agent.IAgent_getModuleFeedback();
            IndexedProperties props = agent.IAgent_getIndexedProperties();

            // Enable when all three global properties are enabled.
            mdcAutoInsertEnabled = props.getBooleanProperty("com.ca.apm.log.correlation.mdc.autoinsert", false) &&
            props.getBooleanProperty("com.ca.apm.log.correlation.mdc.enable", false) &&
            props.getBooleanProperty("com.ca.apm.log.correlation.enable", false);

    		// The parser logs through feedback, so it must run after feedback is assigned.
    		initializePatternHelper(props);
    		wilyCorIdMdcKey = props.getProperty("com.ca.apm.log.correlation.mdc.key", wilyCorIdMdcKey);

            // Text placed around the MDC key pattern, default is both empty.
    		String prefix = props.getProperty("com.ca.apm.log.correlation.mdc.insert.prefix", "");
    		String suffix = props.getProperty("com.ca.apm.log.correlation.mdc.insert.suffix", "");

    		// For example, the key "corr" gives "%X{corr}". This bare form is what hackPattern
    		// searches for to tell if a pattern is already correlated, so prefix and suffix are
    		// left out of it.
    		wilyCorIdPattern = "%X{" + wilyCorIdMdcKey + "}";
            wilyCorIdInsertPattern = prefix + wilyCorIdPattern + suffix;
    		initialized = true;
    	}
    }

    public MdcPatternTracer( IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification,
                                  Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    	// Every instance calls this, but only the first call does any work.
    	initialize(agent);
    }

    /*
        @param Object A string containing a pattern to parse
     */
    protected String hackPattern(Object o)
    {
        // Stays null when nothing is inserted, so a null result means the pattern should be left
        // as it is.
        String newPattern = null;
        String origPattern = null;

        if (o instanceof String)
        {
        	origPattern = (String)o;
            //- Let's see what our pattern is before this is modified.
        	feedback.info(sModule,"PatternLayoutBase pattern set: " + origPattern);

            //- Don't automatically update the pattern if wilycorid is already present.
            if (origPattern.contains(wilyCorIdPattern)) {
                feedback.info(sModule,"Detected wilycorid already set.");
                return newPattern;
            }

            // Insertion points are tried in the order they were configured, and the first match
            // wins.
            for (String insertBeforePattern : insertBeforePatternArr) {
                int index = origPattern.indexOf(insertBeforePattern);

                // A match at index 0 is treated like no match. For "%d %m%n" with the default
                // "%n", index is 5, which gives "%d %m" + insert + "%n".
                if (index > 0) {
                	//- insert new pattern
                    newPattern = origPattern.substring(0, index) + wilyCorIdInsertPattern + origPattern.substring(index);
                	feedback.info(sModule,"New pattern is: " + newPattern);
                    return newPattern;
                }
                else
                {
                	feedback.warn(sModule,"Cannot find insertion point in pattern: " + origPattern);
                }
            }
        }

        // This warning is also reached by a String pattern that had no usable insertion point.
        feedback.warn(sModule,"Invalid argument type.");

        return newPattern;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return this.fReEntryLeveL;
    }

    /*
        The tracer is shut off unless MDC auto-insert is enabled.
     */
    public boolean ITracerFactory_isShutoff()
    {
         // The flag is static, so this result is the same for all instances.
         return !mdcAutoInsertEnabled;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    }

    {
        // Instance initializer that computes the reentrancy level with instance scope.
        fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kInstance);
    }
    
    // default insert point
    private static String DEFAULT_INSERT_BEFORE_PATTERN = "%n";
    /**
     * Used as-is only if initialize never runs. Otherwise initializePatternHelper replaces it with
     * the parsed property.
     */
    private static String[] insertBeforePatternArr = { DEFAULT_INSERT_BEFORE_PATTERN };	
    
	private static void initializePatternHelper(IndexedProperties props)
	{
		String val = null;
    	try
    	{
        	val = props.getProperty("com.ca.apm.log.correlation.mdc.insert.before",DEFAULT_INSERT_BEFORE_PATTERN);
        	// The raw value is stored first, so if parsing returns early or throws, the whole
        	// string is used as one insertion point.
        	insertBeforePatternArr = new String[] {val};
        	
        	// if not in format '[ a, b, etc.. ]' just use it as inserts array with 1 component
        	int start = val.indexOf('[');
        	int end = val.lastIndexOf(']');
        	
        	// A value such as "%n" has no brackets, and "]x[" has its closing bracket first. Both
        	// cases keep the single-element array.
        	if ((start < 0 || end <= start))
        	{
            	feedback.info(sModule,"properly formated [ ] not found using prop value -->" + val + "<-- as insert pattern");
            	return;
        	}
        	
        	String arrContents = val.substring(start + 1,end);
        	// Elements are not trimmed. For example, "[%n, %m]" yields "%n" and " %m", and the
        	// second one only matches when the space comes before %m.
        	insertBeforePatternArr = arrContents.split("\\,");
    	}
    	catch (Exception e)
    	{
        	feedback.info(sModule,"Parse exception: " + e.getMessage() + " using prop value -->" + val + "<-- as insert pattern");
    	}
	}
}
