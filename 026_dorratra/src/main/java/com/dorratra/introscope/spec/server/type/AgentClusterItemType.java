/*
 * Holds the agent-cluster item type as one shared instance with cookie 0x01000000; a copy
 * deserialized through the public no-arg constructor equals it, since equality checks just class
 * and cookie.
 */
package com.dorratra.introscope.spec.server.type;

public class AgentClusterItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kAgentClusterItemType = new AgentClusterItemType(
            0x01000000, "AgentCluster", "Agent_Noun", "Agents_Plural_Noun" );  //$NON-NLS-1$
    
    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public AgentClusterItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private AgentClusterItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // The agent noun keys are shared with the agent type, but class and cookie keep the two
        // unequal.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
