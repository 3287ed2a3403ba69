package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Value class representing a metric in the server
 * @see AgentName
 * @see AgentMetric
 */
public final class Metric implements Externalizable
{
    public static final Metric[] kEmptyMetricArray = new Metric[0];

	/**
	 * Externalizable streams still carry the class descriptor, so changing this value makes
	 * previously written Metric data unreadable.
	 */
	private static final long serialVersionUID = -7691216710730970033L;

	/*
	 * helper factory methods
	 * 
	 */
	
	/**
	 * Return a Metric object that represents a process and metric combination.   
	 * @param inProcess - the AgentName portion
	 * @param inMetric - the AgentMetric portion
	 * @return Metric object 
	 */
	public static Metric getMetric(AgentName inProcess, AgentMetric inMetric)
	{
		Metric temp;
	    temp = new Metric (inProcess, inMetric);
		return temp;
	}

	/**
	 * Get an Metric object from its component parts.  
	 * @param fullPath - the metric prefix
	 * @param attributeName - the leaf of the metric
	 * @return Metric object
	 */
	public static Metric getMetric(MetricPrefix fullPath,  String attributeName)
	{
	    try
	    {
	        // the type is not known here, so it is bound later
	        return Metric.getMetric(fullPath, attributeName, MetricTypes.kBindLaterType);
	    }
	    catch(BadlyFormedNameException e)
	    {
	        // The checked exception becomes unchecked here; only the attribute name is kept as the
	        // message and the original exception is not attached.
	        throw new IllegalArgumentException(attributeName);
	    }
	}
    
    /**
     * Get an Metric object from its component parts.  
     * @param fullPath - the metric prefix
     * @param attributeName - the leaf of the metric
     * @return Metric object
     */
    public static Metric getMetric(MetricPrefix fullPath,  
                                   String attributeName,
                                   int typeCookie) throws BadlyFormedNameException
    {
        // The prefix's full path and the attribute are joined with ':', e.g. a path "A|B" and
        // attribute "Count" give "A|B:Count", which the string constructor then splits.
        return Metric.getMetric(fullPath.getFullPathURL() + ":" + attributeName, typeCookie);
    }
	
	/**
	 * Create a new metric.
	 * @param fullAttributeString - Name to construct
	 * @param typeCookie - metric type
	 * @throws BadlyFormedNameException
	 * @see #Metric(long, String, int)
	 * @return Metric
	 * @see AgentName
	 */
    public static Metric getMetric(String fullAttributeString, int typeCookie ) throws BadlyFormedNameException
    {
        Metric temp;
        temp = new Metric(fullAttributeString, typeCookie);
        return temp;
    }

    /**
	 * Prefer the static factory methods.
	 * @param inProcess - the AgentName portion
	 * @param inMetric - the AgentMetric portion
	 */
	public Metric(AgentName inProcess, AgentMetric inMetric)
	{
		this.fProcess = inProcess;
		this.fMetric = inMetric;
	}

	/**
	 * Contruct a new Metric from a full path string containing both agent
	 * and metric, optionally with numeric persistence ids.
	 * 
	 * @param inID
	 *            - id to use (if not -1) for both components; the high 32 bits go to the agent name, the low 32 bits to the agent metric.
	 * @param inMetric
	 *            - fully qualified String name
	 * @param typeCookie
	 *            - type cookie
	 */
	public Metric(long inID, String inMetric, int typeCookie) throws BadlyFormedNameException
	{
		// The pivot '|' is tried first; ':' is only a fallback when no '|' pivot exists, and a
		// name with neither is rejected. The separator character itself belongs to neither part.
		int index = AgentName.findIndexOfPivotSeparatorInFullPath(inMetric, "|");
		if (index == -1)
		{
			//If no | is found, this name should be valid in ":" notation, 
			// for example: Agent:Metric
			index = AgentName.findIndexOfPivotSeparatorInFullPath(inMetric, ":");
			if (index == -1)
			{
				throw new BadlyFormedNameException("Invalid metric name: \"" + inMetric + "\"", new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed", inMetric, false));
			}
		}
		AgentName agentNameObject;
		AgentMetric agentMetricObject;
		String agentString = inMetric.substring(0, index);
		String metricStr = inMetric.substring(index + 1);
		int processId = -1;
		int metricId = -1;
		// Only an inID of exactly -1 leaves both ids at -1. Otherwise the id is split, e.g. inID =
		// (5L << 32) | 7 gives processId 5 and metricId 7.
		if (inID != -1)
		{
			processId = (int) ((inID >>> 32) & 0xFFFFFFFF);
			metricId = (int) (inID & 0xFFFFFFFF);
		}
		agentNameObject = AgentName.getAgentName(agentString, processId);
		agentMetricObject = AgentMetric.getAgentMetric(metricStr, typeCookie, metricId);
		this.fProcess = agentNameObject;
		this.fMetric = agentMetricObject;
	}

	/**
	 * Default constructor for Externalizable.
	 */
	public Metric()
	{
	}

	/**
	 * Contruct a new Metric from a full path string containing both agent and metric.
	 * 
	 * @param inMetric
	 *            - fully qualified String name
	 * @param typeCookie
	 *            - type cookie
	 */
	public Metric(String inMetric, int typeCookie) throws BadlyFormedNameException
	{
		this(-1, inMetric, typeCookie);
	}

	public AgentName getAgentName()
	{
	    return fProcess;
	}

	public AgentMetric getAgentMetric()
	{
		return fMetric;
	}

    /**
     * get a full, legacy-complaint metric name for this metric.
     * 
     */
	public String getMetricUrl()
	{
		// No separator is added between the two parts; any separator comes from
		// getSuffixingAttributeURL. The builder is sized to the exact combined length.
		String processURL = fProcess.getProcessURL();
		String suffixingAttributeURL = fMetric.getSuffixingAttributeURL();
		StringBuilder sb = new StringBuilder(processURL.length() + suffixingAttributeURL.length());
		sb.append(processURL);
		sb.append(suffixingAttributeURL);
		return sb.toString();
	}

	/**
     * get a full, legacy-complaint metric name for this metric, without the domain.
	 * 
	 */
    public String getMetricUrlWithoutDomain()
    {
        String processNamePart = this.getAgentName().getProcessURLWithoutDomain();
        String suffixPlusAttribute = this.getAgentMetric().getSuffixingAttributeURL();
        StringBuilder sb = new StringBuilder(processNamePart.length() + suffixPlusAttribute.length());
        sb.append(processNamePart);
        sb.append(suffixPlusAttribute);
        return sb.toString();
    }
	
    /**
     * get a full metric name for this metric with the domain replaced with 
     * the simple domain.
     * 
     */
    public String getMetricUrlWithSimpleDomain(IStringLocalizer uiContext)
    {
        /* add a special check on business application metrics - since they already do not have the domain */
        /* as the agent name, we don't need to fix the domain here - we can just return the URL */
        if (isBusinessApplicationMetric(uiContext)) {
            return getMetricUrlWithMetricPrefix();
        }
        
        String simpleDomain = DomainNameConverter.convertName(this.getAgentName().getDomain());

        String processNamePart = this.getAgentName().getProcessURLWithoutDomain();
        String suffixPlusAttribute = this.getAgentMetric().getSuffixingAttributeURL();
        // The extra 1 reserves room for the '|' appended after the simple domain.
        StringBuilder sb = new StringBuilder(simpleDomain.length() + 1 + processNamePart.length() + suffixPlusAttribute.length());
        sb.append(simpleDomain);
        sb.append('|');
        sb.append(processNamePart);
        sb.append(suffixPlusAttribute);
        return sb.toString();
    }
    
    public String getMetricUrlWithMetricPrefix()
    {
        String pathURL = this.getAgentMetric().getAttributeURL();
        StringBuilder sb = new StringBuilder(pathURL.length());
        sb.append(pathURL);
        return sb.toString();
    }
    
    public String getName()
    {
        return this.getAgentMetric().getAttributeName();
    }
    
    /**
     * get the attribute type.
     * @see MetricTypes
     * @return the metric type
     */
    public int getAttributeType()
    {
        return this.getAgentMetric().getAttributeType();
    }
    
    /**
     * This is null when the prefix cannot be built, because that lookup swallows
     * BadlyFormedNameException.
     */
    public com.dorratra.introscope.spec.metric.MetricPrefix getMetricPrefix()
	{
		return com.dorratra.introscope.spec.metric.MetricPrefix.getMetricPrefix(this.fProcess,this.fMetric.getAgentMetricPrefix());
	}
    
	/**
	 * @return String representation in the form <code>MySuperAgent|Metric Name</code>
	 */
	public String toString()
	{
		return getMetricUrl();
	}

	public boolean equals(Object pCompareTo)
	{
		// if pCompareTo is this, return true
		if (this == pCompareTo)
		{
			return true;
		}
		// null?...false.
		if (pCompareTo == null)
		{
			return false;
		}
		// A non-null argument must be a Metric: anything else fails this assertion or the cast
		// below and never yields false.
		Assertion.wilyAssert(pCompareTo instanceof Metric);
		Metric compareTo;
		compareTo = (Metric) pCompareTo;
		// components are compared by identity
		if (fProcess == compareTo.fProcess)
		{
			if(fMetric == compareTo.fMetric){
				return true;
			}
		}
		return false;
	}

	public int hashCode()
	{
		int hash;
		// This agrees with the identity-based equals, since identical components give identical
		// hashes. It throws NullPointerException while either field is null, as after the no-arg
		// constructor and before readExternal.
		hash = this.fProcess.hashCode() ^ this.fMetric.hashCode();
		return hash;
	}

	private AgentName fProcess;
	private AgentMetric fMetric;

	/**
	 * The write order, agent name then agent metric, must match readExternal.
	 */
	public void writeExternal(ObjectOutput pOutput) throws IOException
	{
		pOutput.writeObject(fProcess);
		pOutput.writeObject(fMetric);
	}

	public void readExternal(ObjectInput pInput) throws IOException, ClassNotFoundException
	{
		fProcess = (AgentName) pInput.readObject();
		fMetric = (AgentMetric) pInput.readObject();
	}

	/**
	 * get the combined persistent id: the agent name id in the high 32 bits and the agent metric id
	 * in the low 32 bits, or -1 if either id is not set.
	 */
	public long getMetricID()
	{
	    int agentNameID = fProcess.getPersistentID();
	    int agentMetricID = fMetric.getPersistentID();
	    if (agentNameID != -1 && agentMetricID != -1)
	    {
	       // This is the inverse of the split in the long constructor. The cast comes before the
	       // shift because shifting an int by 32 would leave it unchanged. For example, ids 5 and
	       // 7 give 21474836487.
	       return ((long) agentNameID) << 32 | agentMetricID;
	    }
	    else
	    {
	        return -1L;
	    }
	}
	
    public boolean isBusinessApplicationMetric(IStringLocalizer uiContext)
    {
        // The result depends on the localized name from uiContext, so the same metric can classify
        // differently under another localizer.
        String bizAppStart = uiContext.IStringLocalizer_getLocalizedString("Business_Application_Metric_Virtual_Agent_Name");
        return this.getAgentName().getAgentName().startsWith(bizAppStart);
    }

    public boolean isCustomerExperienceMetric() {
        String prefixString = this.getAgentMetric().getAgentMetricPrefix().getPathURL();
        // indexOf must exceed 0, so the marker text only counts when it starts after the first
        // character of the prefix path.
        return prefixString.indexOf("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg")>0;
    }
    
    /**
     * Integer.MIN_VALUE means never set. writeExternal does not write this field and equals and
     * hashCode ignore it, so a deserialized copy starts unset again.
     */
    private int fLastSeen = Integer.MIN_VALUE;
    
    public int getLastSeen() {
        return fLastSeen;
    }
    
    public void setLastSeen(int lastSeenData) {
        fLastSeen = lastSeenData;
    }
}
