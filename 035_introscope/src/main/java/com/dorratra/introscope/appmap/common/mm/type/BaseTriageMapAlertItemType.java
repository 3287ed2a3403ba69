/*
 * Alert item type shared by the three triage map alert types: its getPrimaryItemType returns this
 * class's own singleton, and since none of those subclasses override it, each reports that base
 * singleton as its primary type.
 */
package com.dorratra.introscope.appmap.common.mm.type;

import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

	/**
	 *
	 *  Alert Item Category for Triage Map
	 *  
	**/
public class BaseTriageMapAlertItemType extends AlertItemType {

    public static final ItemType kBaseTriageMapAlertItemType = new BaseTriageMapAlertItemType("TriageMapAlert", "Triage_Map_Alert_Noun", "Triage_Map_Alerts_Noun");  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$
    
    public BaseTriageMapAlertItemType() {
    }

    protected BaseTriageMapAlertItemType(String category, String singularLocalizationKey, String pluralLocalizationKey) {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }

    /**
     * Returns the base singleton whatever the runtime subclass is.
     */
    public ItemType getPrimaryItemType() {
        return kBaseTriageMapAlertItemType;
    }
}
