/*
 * Item type for plain triage map alerts, used by ESETriageMapAlertID; its singleton has the same
 * category and keys as the base triage alert singleton.
 */
package com.dorratra.introscope.appmap.common.mm.type;

import com.dorratra.introscope.spec.server.type.ItemType;

      /**
       *
       * Item Category for an Alert in the Triage Map
       * 
      **/
public class TriageMapAlertItemType extends BaseTriageMapAlertItemType {

    /**
     * The inherited getPrimaryItemType returns kBaseTriageMapAlertItemType, not this field.
     */
    public static final ItemType kTriageMapAlertItemType = new TriageMapAlertItemType("TriageMapAlert", "Triage_Map_Alert_Noun", "Triage_Map_Alerts_Noun");  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$
    
    public TriageMapAlertItemType() {
    }

    protected TriageMapAlertItemType(String category, String singularLocalizationKey, String pluralLocalizationKey) {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
