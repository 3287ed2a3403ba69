/*
 * Holds one parsed four-segment agent name (domain, host, process, agent) and hands out one shared
 * instance per full name string. Every public factory builds or reuses an AgentNameParser and
 * funnels into getFromCache, which looks up or inserts the instance in the static pool while
 * holding the pool's lock. Instances also carry an optional persistent ID and a socket type.
 * Deserialization reads only the parser, and readResolve then swaps the result for the pooled
 * instance.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.adt.CanonicalObjectPoolWithKey;
import com.dorratra.util.adt.IObjectFilter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * This class Parses and holds a single metric agent's name. The name of all Agents have the
 * following form: <domain>|<host>|<process>|<metric agent>.
 */
public final class AgentName extends TrackedMetaData implements Externalizable,
		IIsengardReadResolve, IIsengardCachedData {
	/**
	 * Shared zero-length array that callers can reuse instead of allocating a new empty one.
	 */
	public static final AgentName[] kEmptyAgentNameArray = new AgentName[0];
	private static final long serialVersionUID = -4599803499274215978L;
	/**
	 * Pool keyed by the full name string, guarded by synchronizing on itself.
	 */
	private static final CanonicalObjectPoolWithKey sCache = new CanonicalObjectPoolWithKey();
	private AgentNameParser fProcessParser;
	/**
	 * Computed once in the private constructor from the parser.
	 */
	private String fProcessURLWithoutDomain;
	
	public static final String CUSTOM_METRIC_PROCESS_VIRTUAL = "Custom Metric Process (Virtual)";
	public static final String CUSTOM_METRIC_HOST_VIRTUAL = "Custom Metric Host (Virtual)";
	
	/**
	 * Public no-argument constructor required by Externalizable; it leaves the parser unset until
	 * readExternal runs.
	 */
	public AgentName() {
		super(-1);
	}

	private AgentName(String nameString) throws BadlyFormedNameException {
		this(new AgentNameParser(nameString));
	}

	private AgentName(AgentNameParser parser) {
		super(-1);
		fProcessParser = parser;
		fProcessURLWithoutDomain = fProcessParser.getSuffixStartingWithSegmentN(AgentNameParser.kHostSegmentIndex);
	}

	/**
	 * Both host and process must equal the virtual constants; a match on only one gives false.
	 * agentName must be non-null.
	 */
	public static boolean isVirtual(AgentName agentName) {
		
		if (CUSTOM_METRIC_HOST_VIRTUAL.equals(agentName.getHost()) &&
				(CUSTOM_METRIC_PROCESS_VIRTUAL.equals(agentName.getProcess()))) {
			return true;
		}
		return false;
	}

	/**
	 * Virtual agents keep their full name. Any other name is rebuilt from the suffix starting at
	 * the host segment, with "SuperDomain" put in front of it.
	 */
	public String createAgentNameForMetricStore() {
		if (isVirtual(this)) {
			return this.getProcessURL();
		} else {
			return "SuperDomain|"
					+ this.getProcessURLWithoutDomain();
		}
	}

	public String getProcessURLWithoutDomain() {
		return fProcessURLWithoutDomain;
	}

	public String getProcessURL() {
		// Interning through the canonical pool lets equal URLs share one String.
		String url = fProcessParser.getEntireString();
		url = CanonicalObjectPool.getCanonicalString(url);
		return url;
	}

	public String getSegment(int index) {
		return this.fProcessParser.getSegment(index);
	}

	public String getPrefixStringIncludingSegmentN(int n) {
		return fProcessParser.getPrefixIncludingSegmentN(n);
	}

	public String getDomain() {
		return getSegment(AgentNameParser.kDomainSegmentIndex);
	}

	public String getHost() {
		return getSegment(AgentNameParser.kHostSegmentIndex);
	}	
	
	public String getProcess() {
		return getSegment(AgentNameParser.kProcessSegmentIndex);
	}	

	public String getAgentName() {
		return getSegment(AgentNameParser.kAgentNameSegmentIndex);
	}	
	
	public AgentNameParser getProcessParser() {
		return fProcessParser;
	}

	/**
	 * Not written by writeExternal, so a deserialized name carries whatever socket type the pooled
	 * instance already has.
	 */
	private String fSocketType = "default";

	public void setSocketType(String socketType) {
		fSocketType = socketType;
	}
	
	public String getSocketType() {
		return fSocketType;
	}
	
	public String toString() {
		return getProcessURL();
	}	
	
	/**
	 * Reuses the pooled instance for the parser's full string. On a cache miss, a new instance is
	 * parsed and validated from that string.
	 */
	public Object readResolve() throws ObjectStreamException {
		return getFromWireData(fProcessParser);
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// the parser will write itself
		fProcessParser.smartWriteExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// the parser will read itself
		fProcessParser = AgentNameParser.smartReadExternalAgentNameParser(in);
	}

	private static AgentName lookupFromCacheNonSync(String url) {
		return (AgentName)sCache.getCanonicalObject(url);
	}
	

	private static AgentName putIntoCacheNonSync(String url, AgentName agent) {
		return (AgentName)sCache.getCanonicalObject(url, agent);
	}	

	private static AgentName getFromCache(String processURL, int persistentId) throws BadlyFormedNameException {
		if (processURL == null) {
			// A null URL becomes an empty string, which then goes through the same parse and
			// validation as any other input.
			processURL = "";
		}
		synchronized (sCache) {
			AgentName result = lookupFromCacheNonSync(processURL);
			if (result == null) {
				// The pool returns its canonical entry, so result is the instance that is stored,
				// not necessarily the new one.
				result = putIntoCacheNonSync(processURL, new AgentName(processURL));
			}
			// The first real ID wins: once an instance has an ID other than -1, later calls with a
			// different ID leave it unchanged.
			if (result.getPersistentID() == -1 && persistentId != -1) {
				result.setPersistentID(persistentId);
			}
			return result;
		}
	}

	private static AgentName getAgentNameFromCache(AgentNameParser processParser, int persistenId) throws BadlyFormedNameException {
		// requires URL of form: <domain>|<host>|<process>|<agent>
		return getFromCache(processParser.getEntireString(), persistenId);
	}

	/**
	 * Static method to convert a name string to a canonical Agent Name
	 */
	public static AgentName getAgentName(String nameString) throws BadlyFormedNameException {
		return getFromCache(nameString);
	}

	/**
	 * Same as above, except carries a persistent ID
	 */
	public static AgentName getAgentName(String nameString, int persistentId) throws BadlyFormedNameException {
		return getFromCache(nameString, persistentId);
	}

	private static AgentName getFromCache(String nameString) throws BadlyFormedNameException {
		return getFromCache(nameString, -1);
	}

	/**
	 * -1 means no persistent ID.
	 */
	public static AgentName getAgentName(String domain, String host, String process, String agentName) throws BadlyFormedNameException {
		return getAgentName(domain, host, process, agentName, -1);
	}

	/**
	 * Same as above, except carries a persistent ID
	 */
	public static AgentName getAgentName(String domain, String host, String process, String agentName, int persistentId) throws BadlyFormedNameException {
		String[] strings = new String[AgentNameParser.kSegmentCount];
		strings[AgentNameParser.kDomainSegmentIndex] = domain;
		strings[AgentNameParser.kHostSegmentIndex] = host;
		strings[AgentNameParser.kProcessSegmentIndex] = process;
		strings[AgentNameParser.kAgentNameSegmentIndex] = agentName;
		// The parser validates these four segments before the cache is consulted.
		AgentNameParser parser = new  AgentNameParser(strings);
		return getAgentNameFromCache(parser, persistentId);
	}
	
	public static AgentName getAgentName(String[] segmentArray) throws BadlyFormedNameException {
		return getAgentName(segmentArray, 0, segmentArray.length);
	}	

	/**
	 * Method to create a AgentName of the form < domain > | < host> | <process> | <agent>
	 */
	public static AgentName getAgentName(String[] segmentArray, int startIndex, int count) throws BadlyFormedNameException {
		AgentNameParser parser = new AgentNameParser(segmentArray, startIndex, count);
		return getAgentNameFromCache(parser, -1);
	}

	/**
	 * Generally, we don't use this, we just use the getAgentName(String) method but for cases where
	 * the agent name is deconstructed and then reconstructed.
	 */
	public static AgentName getAgentName(AgentName existingProcess) {
		// Returns the argument unchanged, with no lookup or copy.
		return existingProcess;
	}


	private static AgentName getAgentName(AgentNameParser parser) throws BadlyFormedNameException {
		return getAgentNameFromCache(parser, -1);
	}

	public static AgentName[] getPersistentAgentNames() {
		AgentName[] names = null;
		synchronized (sCache) {
			// The filter runs under the pool lock and keeps only entries whose isPersistent() is
			// true.
			names = (AgentName[])sCache.toArray(new IObjectFilter() {
				public boolean matches(Object o) {
					return (((AgentName)o).isPersistent());
				}
			}, new AgentName[0]);
		}

		return names;
	}

	/*
	 * Finds the separator that follows the agent segment, searching with the given trailing
	 * separator after the process segment. Returns -1 if the path has too few segments.
	 */
	public static int findIndexOfPivotSeparatorInFullPath(String fullPath, String trailingSeparator) {

		// Example: for "D|H|P|A:m" with separator ":", the three bars are found at 1, 3 and 5. The
		// search for ":" then starts at 6 and returns 7.
		int indexDomainTail = fullPath.indexOf("|");
		if (indexDomainTail == -1) {
			return -1;
		}
		
		int indexHostTail = fullPath.indexOf("|", indexDomainTail + 1);
		if (indexHostTail == -1) {
			return -1;
		}
		
		int indexProcessTail = fullPath.indexOf("|", indexHostTail + 1);
		if (indexProcessTail == -1) {
			return -1;
		}
		
		return fullPath.indexOf(trailingSeparator, indexProcessTail + 1);
	}
	
	private static AgentName getFromWireData(AgentNameParser parser) throws InvalidObjectException {
		try {
			return getAgentName(parser);
		} catch (BadlyFormedNameException e) {
			throw new InvalidObjectException("Bad AgentName name");
		}
	}
	
	/**
	 * For debugging only.
	 */
	public static void DEBUG_clearAllCachedIDs() {
		synchronized (sCache) {
			AgentName[] agents = (AgentName[])sCache.toArray(new AgentName[0]);
			for (int i = 0; i < agents.length; i++) {
				// After this reset, the next getFromCache call that passes an ID can assign a new
				// one.
				agents[i].setPersistentID(-1);
			}
		}
	}
	
	/**
	 * For debugging only.
	 */
	public static void DEBUG_dumpAllCachedIDs() {
		synchronized (sCache) {
			AgentName[] agents = (AgentName[])sCache.toArray(new AgentName[0]);
			for (int i = 0; i < agents.length; i++) {
				System.out.println(agents[i].toString() + " " +agents[i].getPersistentID());
			}
		}
	}	
	
	public static int getNumberAgentNames() {
		synchronized (sCache) {
			return sCache.size();
		}
	}
	
	public int getProcessURLHashCode() {
		return fProcessParser.hashCode();
	}

}
