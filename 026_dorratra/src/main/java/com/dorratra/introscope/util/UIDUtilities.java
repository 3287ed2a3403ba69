package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.id.ESEDomainID;

/**
 * Unique identifiers (UIDs) are used as the bridge representing objects in the presentation layer.
 * Three problems present themselves:
 * <ol>
 * <li>returning an ID for the given object
 * <li>returning an object by a given ID
 * <li>determining the ID type from the ID
 * </ol>
 * This class exists to solve the above three problems.
 */
public abstract class
UIDUtilities {
	
	// *************************************************** fields ****************************************

	private static final String kUIDRootPrefix = "Root:",
								kUIDAgentPrefix = "Agent:";
	/**
	 * Every prefix ends with ':', so "Domains:" does not start with "Domain:" and isDomain and
	 * isDomains never both match.
	 */
	public static final String kUIDHostPrefix = "Host:",
								kUIDProcessPrefix = "Process:";
	private static final String kUIDMetricPrefix = "Metric:",
								kUIDPathPrefix = "Path:",
								kUIDDomainPrefix = "Domain:",
								kUIDDomainsPrefix = "Domains:";

	/**
	 * This is the same character that ends each prefix. getMetric splits on the last occurrence,
	 * so colons inside the metric URL survive.
	 */
	public static final String kUIDSeparator = ":";
	public static final String kProcessSeparator = "|";

	// *************************************************** core methods ****************************************
	
	public static String getRootUID() {
		return kUIDRootPrefix;
	}
	
	/**
	 * Returns a placeholder UID standing for all domains.
	 */
	public static String getDomainsUID() {
		return kUIDDomainsPrefix;
	}

	public static String getUID(ESEDomainID id) {
		// For example, serial number 42 gives "Domain:42", which getESEDomainID parses back.
		return kUIDDomainPrefix+id.getSerialNumber();
	}

	public static String getAgentUID(AgentName process) {
		// Agent and process UIDs share the same body, getProcessURL. Only the prefix tells them
		// apart.
		return kUIDAgentPrefix+process.getProcessURL();
	}
	
	/** Returns a UID describing the host of the given process.
	 */
	public static String getHostUID(AgentName process) {
		return kUIDHostPrefix+process.getHost();
	}
	
	public static String getProcessUID(AgentName process) {
		return kUIDProcessPrefix+process.getProcessURL();
	}

	/** Looks like Process:host|process **/
	public static String getProcessSimpleUID(AgentName process) {
		// For example, host "h1" and process "p" give "Process:h1|p".
		return kUIDProcessPrefix
				+process.getHost()
				+kProcessSeparator+process.getProcess();
	}

	/** The only change from getProcessUID is that this excludes the "active entity" segment 
	 */
	public static String getProcessUIDWithoutAgentName(AgentName process) {
		// get the whole URL then strip off the "active entity" (agent name)
		String processWithoutAgentName = process.getProcessParser()
					.getPrefixIncludingSegmentN(process.getProcessParser().getSegmentCount() - 2);
		return kUIDProcessPrefix+processWithoutAgentName;
	}

	/** Like getProcessUID, but built from the process name alone.
	 */
	public static String getProcessUIDWithoutDomain(AgentName process) {
		return kUIDProcessPrefix+process.getProcess();
	}

	public static String getUID(Metric attr) {
		String attrURL = attr.getMetricUrl();
		String typeString = Integer.toString(attr.getAttributeType());
		// The capacity is the exact final length, so the buffer never grows.
		StringBuffer sb = new StringBuffer(kUIDMetricPrefix.length()+attrURL.length()+
									   kUIDSeparator.length()+
									   typeString.length());
		sb.append(kUIDMetricPrefix);
		sb.append(attrURL);
		sb.append(kUIDSeparator);
		// For example, URL "a|b:c" with type 5 gives "Metric:a|b:c:5".
		sb.append(typeString);
		return sb.toString();
	}

	public static String getUID(MetricPrefix path) {
		String fullPathURL = path.getFullPathURL();
		StringBuffer sb = new StringBuffer(kUIDPathPrefix.length()+fullPathURL.length());
		sb.append(kUIDPathPrefix);
		sb.append(fullPathURL);
		return sb.toString();
	}

	// *************************************************** convenience methods ****************************************

	/**
	 * Means the UID is for the "root", that is, the virtual entity above the actual first path segment.
	 */
	public static boolean isRoot(String uid) {
		// The is-methods check only the prefix and never validate the rest of the UID.
		return uid.startsWith(kUIDRootPrefix);
	}

	/** 
	 * Returns true if and only if the given entity identifier represents an agent.
	 */
	public static boolean isAgent(String uid) {
		return uid.startsWith(kUIDAgentPrefix);
	}

	/** 
	 * Returns true if and only if the given entity identifier represents machines or nodes.
	 */
	public static boolean isHost(String uid) {
		return uid.startsWith(kUIDHostPrefix);
	}

	/** 
	 * Returns true if and only if the given entity identifier represents a process.
	 */
	public static boolean isProcess(String uid) {
		return uid.startsWith(kUIDProcessPrefix);
	}

	/** 
	 * Returns true iff the given identifier represents an attribute definition (that is, an attribute type without history).
	 */
	public static boolean isMetric(String uid) {
		return uid.startsWith(kUIDMetricPrefix);
	}

	/** 
	 * Returns true iff the given identifier represents a metric path.
	 */
	public static boolean isPath(String uid) {
		return uid.startsWith(kUIDPathPrefix);
	}

	/** 
	 * Returns true iff the given identifier represents a single domain.
	 */
	public static boolean isDomain(String uid) {
		return uid.startsWith(kUIDDomainPrefix);
	}

	/** 
	 * Returns true iff the given identifier represents the domains placeholder.
	 */
	public static boolean isDomains(String uid) {
		return uid.startsWith(kUIDDomainsPrefix);
	}
	
	// *************************************************** core class methods ****************************************

	/**
	 * @capabilities Use this method only for UIDs which would return true for isAgent().
	 * @precondition isAgent(uid) == true
	 */
	public static AgentName getAgentName(String uid)
	throws BadlyFormedNameException {
		// Strips the prefix by length without checking it. A UID shorter than the prefix throws
		// StringIndexOutOfBoundsException.
		String proc = uid.substring(kUIDAgentPrefix.length());
		return AgentName.getAgentName(proc);
	}

	/**
	 * @capabilities Use this method only for UIDs which would return true for isHost().
	 * @precondition isHost(uid) == true
	 */
	public static AgentName getHostAgentName(String uid)
	throws BadlyFormedNameException {
		// Strips the prefix by length without checking it, as in getAgentName.
		String proc = uid.substring(kUIDHostPrefix.length());
		return AgentName.getAgentName(proc);
	}

	/**
	 * @capabilities Use this method only for processes which would return true for isProcess().
	 * @precondition isProcess(uid) == true
	 */
	public static AgentName getProcessAgentName(String uid)
	throws BadlyFormedNameException {
		// Strips the prefix by length without checking it, as in getAgentName.
		String proc = uid.substring(kUIDProcessPrefix.length());
		return AgentName.getAgentName(proc);
	}

	/**
	 * @capabilities Use this method only for domains which would return true for isDomain().
	 * @precondition isDomain(uid) == true
	 */
	public static ESEDomainID getESEDomainID(String uid) 
	throws NumberFormatException {
		String id = uid.substring(kUIDDomainPrefix.length());
		// Throws NumberFormatException when the remainder is not a decimal long, including when it
		// is empty.
		return new ESEDomainID(Long.parseLong(id));
	}

	/**
	 * @capabilities Use this method only for UIDs which would return true for isMetric().
	 * @precondition isMetric(uid) == true
	 */
	public static Metric getMetric(String uid)
	throws BadlyFormedNameException,
		   NumberFormatException {
		// With no type suffix, this finds the prefix's own colon, and substring then throws
		// StringIndexOutOfBoundsException.
		int typeSep = uid.lastIndexOf(kUIDSeparator);
		String fullAttr = uid.substring(kUIDMetricPrefix.length(), typeSep);
		// The type is everything after the last separator. For "Metric:a|b:c:5" it is 5 and the
		// URL is "a|b:c".
		int typeCookie = Integer.parseInt(uid.substring(typeSep+1, uid.length()));
		return Metric.getMetric(fullAttr, typeCookie);
	}

	/**
	 * @capabilities Use this method only for UIDs which would return true for isPath().
	 * @precondition isPath(uid) == true
	 */
	public static MetricPrefix getESEFullPath(String uid)
	throws BadlyFormedNameException {
		// Strips the prefix by length without checking it, as in getAgentName.
		String fullPath = uid.substring(kUIDPathPrefix.length());
		return MetricPrefix.getMetricPrefix(fullPath);
	}

} // UIDUtilities
