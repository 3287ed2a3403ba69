/*
 * Supplies the DTD system id, the root element name with its version values, and the element and
 * attribute names of the persisted metric shutoff document. Elements exist for three levels,
 * agent, resource and metric, and one Shutoff attribute name is declared apart from them. Since
 * the interface extends KIntroscopeXMLConstants, implementers also inherit those constants.
 */
package com.dorratra.introscope.spec.server.xml;

/**
 * Constants used for building/parsing the Metric shutoff 
 * Persistence Document.
 *
 */
public interface KMetricShutoffDTDConstants extends KIntroscopeXMLConstants {

	/**
	 * The resolver in ESEXMLAssistant strips the prefix to
	 * "/com/dorratra/introscope/server/enterprise/entity/agent/IntroscopeMetricShutoff.dtd" and loads
	 * that from the class path.
	 */
	public static final String				kMetricShutoffDTDName								= "wilyjar://"
																										+ "com/dorratra/introscope/server/enterprise/entity/agent/IntroscopeMetricShutoff.dtd";
    
    /**
     * The root element name of the document; the version attribute and its values below belong to
     * this element.
     */
    public static final String				kDocTypeName										= "PersistentShutoffSpec";
    public static final String				kDocTypeAttributeVersion					 	    = "Version";
    public static final String				kDocTypeAttributeVersion3_0Introscope			= "1.0";
    public static final String          kDocTypeAttributeVersion4_0Introscope			= "2.0";    
    /**
     * Aliases the 4.0 constant, so the current version written is "2.0"; moving to a new version
     * means adding a constant and repointing this alias, while "1.0" stays declared next to it.
     */
    public static final String				kDocTypeAttributeVersionCurrentValue			= kDocTypeAttributeVersion4_0Introscope;
    

	/**
	 * Declared apart from the agent, resource and metric groups, so this attribute name is not
	 * tied to any one of them.
	 */
	public static final String				kSharedAttributeShutoff								= "Shutoff";
	
	public static final String				kAgentElementName									= "AgentShutoffSpec";
	public static final String				kAgentAttributeDomain							    = "Domain";
	public static final String				kAgentAttributeHost									= "Host";
	public static final String				kAgentAttributeProcess								= "Process";
	public static final String				kAgentAttributeAgentName							= "AgentName";
	
	public static final String				kResourceElementName 						        = "ResourceShutoffSpec";
	public static final String				kResourceAttributeSegment 						    = "Segment";
	
	public static final String				kMetricElementName 						            = "MetricShutoffSpec";
	public static final String				kMetricAttributeMetricName 						    = "MetricName";
	
}
