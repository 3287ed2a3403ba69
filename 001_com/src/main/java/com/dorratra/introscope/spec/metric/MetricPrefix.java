package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.org.apache.commons.collections.ReferenceMap;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.text.IStringLocalizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * The MetricPrefix class represents the scope used to make up a metric name.<br>
 * MetricPrefixes are immutable, and they are cached, so any two MetricPrefixes representing the same scope will be represented by the same object.<br>
 * instances of this class can be obtained by calling any of the getMetricPrefix methods
 * 
 * 
 */
public final class MetricPrefix implements Externalizable, IIsengardReadResolve
{
    private static final long serialVersionUID = 7885505708569066810L;

	private AgentName fProcess;
	private AgentMetricPrefix fPath;
    
    // keyed by the hash code of the full path URL
    private static ReferenceMap  sFullPathCache   = new ReferenceMap(0, 2);
    /**
     * The cache holds its values weakly (ReferenceMap value type 2), so an entry disappears once
     * no caller holds that MetricPrefix. A null key maps to 0. Every access locks the map itself
     * because ReferenceMap is not synchronized.
     */
    private static MetricPrefix lookupFromCache(Integer hashCode)
    {
        if (hashCode == null)
        {
            hashCode = 0;
        }
        
    	synchronized(sFullPathCache)
    	 {
    	 	return (MetricPrefix)sFullPathCache.get(hashCode);
    	 	
    	 }
    }

    /**
     * The fast path in getFromCache hits only when this equals the String hash of
     * createFullPath(process, path, suffix). On a mismatch, addToCache still finds or creates the
     * entry by the string's own hash, at the cost of building the string.
     */
    private static int getHashCode(AgentName process,  AgentMetricPrefix path, String suffix)
    {
        int hashTotal = process.getProcessURLHashCode();
        hashTotal = HashCodeUtils.appendHashCode(hashTotal, "|");
        hashTotal = HashCodeUtils.appendHashCode(hashTotal, path.hashCode(), path.length());
        if(suffix != null)
        {
            hashTotal = HashCodeUtils.appendHashCode(hashTotal, "|");
            hashTotal = HashCodeUtils.appendHashCode(hashTotal, suffix.hashCode(), suffix.length());
        }
        return hashTotal;
    }

    private static MetricPrefix getFromCache(AgentName process,  AgentMetricPrefix path, String suffix) throws BadlyFormedNameException
    {
        // construct a hash code and see if it's already in the cache.
        // if it's missing, create the fullpath and add it.
    	
        int hashTotal =  getHashCode(process, path, suffix);
        
        MetricPrefix result = lookupFromCache(hashTotal);
        
        // A miss here is rechecked in addToCache under the class lock, so two threads missing
        // together still end up with one instance.
        if (result == null || !createFullPath(process, path, suffix).equals(result.getFullPathURL()))
        {
            String newFullPath = createFullPath(process, path, suffix);
            // this is threadsafe
            result = addToCache(newFullPath);
        }

		return result;
    }
    
    private static MetricPrefix getFromCache(AgentName process) throws BadlyFormedNameException
    {
        // construct a hash code and see if it's already in the cache.
        // if it's missing, create the fullpath and add it.
    	
        int hashTotal =  process.getProcessURLHashCode();
        
        // A hit relies on getProcessURLHashCode matching getProcessURL().hashCode(), the key
        // addToCache uses.
        MetricPrefix result = lookupFromCache(hashTotal);
        
        if (result == null || !process.getProcessURL().equals(result.getFullPathURL()))
        {
            String newFullPath = process.getProcessURL();
            // this is threadsafe
            result = addToCache(newFullPath);
        }

        return result;
    }

	/**
	 * Returns a MetricPrefix object that represents the 
	 * fullPathURL parameter passed as an argument.
	 * <br>
	 * this method is thread safe.
	 * <br>
	 * @param fullPathURL
	 * @throws BadlyFormedNameException
	
	 */
	private static MetricPrefix getFromCache(String fullPathURL) throws BadlyFormedNameException
    {
    	// A null path is treated as the empty path, so both return the same prefix.
    	if(fullPathURL == null)
    	{
    		fullPathURL = "";
    	}

        MetricPrefix result = lookupFromCache(fullPathURL.hashCode());
        
        if (result == null || !fullPathURL.equals(result.getFullPathURL()))
        {
            result = addToCache(fullPathURL);
        }
        
        return result;
    }

    /**
     * This locks MetricPrefix.class and then briefly the map. lookupFromCache takes only the map
     * lock, so the two locks are always taken in this order.
     */
    private static synchronized MetricPrefix addToCache(String fullPathURL) throws BadlyFormedNameException
    {
    	if(fullPathURL == null)
    		fullPathURL = "";
    	
        Integer hashCode = fullPathURL.hashCode() ;
        MetricPrefix result = lookupFromCache(hashCode);
        
        if (result == null || !fullPathURL.equals(result.getFullPathURL()))
        {
            // The constructor may throw BadlyFormedNameException before the put, so a path that
            // fails to parse is never cached.
            MetricPrefix created = new MetricPrefix(fullPathURL);
            // An entry for a different path that shares the hash code is replaced.
            if (result == null || !created.getFullPathURL().equals(result.getFullPathURL()))
            {
                result = created;
                synchronized(sFullPathCache)
                {
                    sFullPathCache.put(hashCode, result);
                }
            }
        }
        
        return result;
    }
    
    public static com.dorratra.introscope.spec.metric.MetricPrefix getMetricPrefix(MetricPrefix fullPathToCopy)
    {
        // The argument itself is returned; no copy is made.
        return fullPathToCopy;
    }
    
    public static MetricPrefix[] getMetricPrefixes(AgentName process, AgentMetricPrefix[] paths)
    {
        com.dorratra.introscope.spec.metric.MetricPrefix[] prefixes = new com.dorratra.introscope.spec.metric.MetricPrefix[paths.length];
        for (int i = 0; i < prefixes.length; i++) {
            // An element that fails to parse is left as null in the result.
            prefixes[i] = getMetricPrefix(process, paths[i]);
        }
        return prefixes;
    }

    public static MetricPrefix getMetricPrefix(AgentName process, AgentMetricPrefix path)
    {
		try 
		{
			// in the case of the path being empty only the process is looked up
			if(path.isEmpty())
			{
				return getFromCache(process);
			}
			
			return getFromCache(process, path, null);
		} 
		catch (BadlyFormedNameException e)
		{
			// Callers of this overload must handle a null result.
			return null;
		}
    }

    public static MetricPrefix getMetricPrefix(MetricPrefix prefixPath, String suffixString) throws BadlyFormedNameException
    {
        // The suffix becomes one further level, e.g. path "A" and suffix "B" give the process URL
        // followed by "|A|B", and an empty path with suffix "B" gives it followed by "|B".
        return getFromCache(prefixPath.getAgentName(), prefixPath.getAgentMetricPrefix(), suffixString);
    }

	public static MetricPrefix getMetricPrefix(String fullPathString) throws BadlyFormedNameException
	{
	    return getFromCache(fullPathString);
	}
	
	public static MetricPrefix getMetricPrefix(String[] segmentArray) throws BadlyFormedNameException
    {
	    // the first four segments make up the agent name, the rest the path
	    AgentName process = AgentName.getAgentName(segmentArray, 0, 4);
	    // With exactly four entries the path has length 0; fewer would give a negative length.
	    AgentMetricPrefix path = AgentMetricPrefix.getAgentMetricPrefix(segmentArray, 4, segmentArray.length - 4);
        return MetricPrefix.getMetricPrefix(process, path);
    }

	/**
	 * Default constructor for Externalizable. Users of this class should call {@link #getMetricPrefix}
	 */
	public MetricPrefix()     
	{
	}
	
	private MetricPrefix(String fullPathString) throws BadlyFormedNameException
	{
		// Everything before the pivot '|' is the process and everything after it is the path.
		// Without a pivot, the whole string is the process and the path is empty.
		int index = AgentName.findIndexOfPivotSeparatorInFullPath(fullPathString, "|");
		
		String processName;
		String pathName;
		
		if(index == -1)
		{
			processName = fullPathString;
			pathName = "";
		}
		else
		{
			processName = fullPathString.substring(0, index);
			pathName = fullPathString.substring(index + 1);
		}

		this.fProcess = AgentName.getAgentName(processName);
		this.fPath = AgentMetricPrefix.getAgentMetricPrefix(pathName);
	}

    public AgentName getAgentName()
	{
	    return this.fProcess;
	}
	
	public AgentMetricPrefix getAgentMetricPrefix()
	{
		return this.fPath;
	}

    /**
     * get the full hierarchy of this segment, minus the domain. If this path had only the domain (and no other levels), returns the same as getProcessURLWithoutDomain.
     * @return the full path without the domain
     */
    public String getFullPathURLWithoutDomain()
    {
        // in the case of the path being empty
        if(this.getAgentMetricPrefix().isEmpty())
        {
            return this.getAgentName().getProcessURLWithoutDomain();
        }
        else
        {
            return this.getAgentName().getProcessURLWithoutDomain() + "|" + this.getAgentMetricPrefix().getPathURL();
        }
    }

    public String getFullPathURL()
	{
        return createFullPath(getAgentName(), getAgentMetricPrefix(), null);
	}

    private static String createFullPath(AgentName process, AgentMetricPrefix path, String suffixString)
    {
		// in the case of the path being empty only the process URL and any suffix are used
		if(path.isEmpty())
		{
			return suffixString == null ? process.getProcessURL() : process.getProcessURL() + "|" + suffixString;
		}
		
        String processStr = process.getProcessURL();
        String pathStr = path.getPathURL();
        // The capacity reserves two separators: one before the path and one for the optional
        // suffix.
        StringBuilder builder = new StringBuilder(processStr.length() + ("|".length() * 2) + pathStr.length() + (suffixString != null ? suffixString.length() : 0));
        builder.append(processStr);
        builder.append("|");
        builder.append(pathStr);
        if (suffixString != null)
        {
            builder.append("|");
            builder.append(suffixString);
        }
        
        return builder.toString();
    }

    public String toString()
	{
		return getFullPathURL();
	}
	
	/**
	 * Replaces a deserialized instance with the cached instance for the same scope.
	 * @return Object resolved object.
	 */
	public Object readResolve() throws ObjectStreamException
	{
		// Deserialized copies are swapped for the cached instance, so one instance per scope
		// remains; this is null when the cache cannot build it.
		return MetricPrefix.getMetricPrefix(this.fProcess, this.fPath);
	}

	public void writeExternal(ObjectOutput pObjectOutput) throws IOException
	{
	    // The write order, agent name then path, must match readExternal.
	    pObjectOutput.writeObject(this.fProcess);
	    pObjectOutput.writeObject(this.fPath);
	}

	public void readExternal(ObjectInput pObjectInput) throws IOException, ClassNotFoundException
	{
		this.fProcess = (AgentName)pObjectInput.readObject();
		this.fPath = (AgentMetricPrefix)pObjectInput.readObject();

	}

    /* 
     * get a full agent name path with the simple domain only once 
     */
    public String getFullPathURLWithSimpleDomain(IStringLocalizer uiContext)
    {
        String simpleDomain = new com.dorratra.introscope.domain.DomainNameConverter(uiContext).convertName(this.getAgentName().getDomain());
        String processName = this.getAgentName().getProcessURLWithoutDomain();
        String pathName = this.getAgentMetricPrefix().getPathURL();
        StringBuilder builder = new StringBuilder(simpleDomain.length() + 1 + processName.length() + 1 + pathName.length());
        builder.append(simpleDomain);
        builder.append('|');
        builder.append(processName);
        builder.append('|');
        builder.append(pathName);
        return builder.toString();
    }
    
    /** return true if this prefix is a direct parent of the supplied prefix */
    public boolean isDirectParentOf(MetricPrefix childPrefix)
    {
        // Prefixes of different agents are never parent and child, whatever their paths.
        if (!this.fProcess.equals(childPrefix.getAgentName()))
        {
            return false;
        }
        return this.fPath.isDirectParentOf(childPrefix.getAgentMetricPrefix());
    }
}
