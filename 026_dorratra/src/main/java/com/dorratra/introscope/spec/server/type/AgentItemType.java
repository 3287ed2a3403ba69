package com.dorratra.introscope.spec.server.type;

/**
 * Agent type, cookie 0x00000200. The initializing constructor is private, so code here builds only
 * the singleton. Deserialized copies still equal it by cookie and class.
 */
public class AgentItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kAgentItemType = new AgentItemType(0x00000200, "Agent", "Agent_Noun", "Agents_Plural_Noun" ); //$NON-NLS-1$
    
    // Constructors ---------------------------------------------------------
    
    /**
     * No-arg constructor for externalizable reading.
     */
    public AgentItemType()
    {
    }

    /** 
     * Fully-initializing constructor
     */
    private AgentItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
