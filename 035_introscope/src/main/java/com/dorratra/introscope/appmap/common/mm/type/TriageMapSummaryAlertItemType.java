/*
 * Item type for triage map summary alerts, used by ESETriageMapSummaryAlertID; it has its own
 * category and keys but inherits the base triage alert singleton as its primary type.
 */
package com.dorratra.introscope.appmap.common.mm.type;

import com.dorratra.introscope.spec.server.type.ItemType;

      /**
       *
       * Item Category for an Alert in the Triage Map
       * 
      **/
public class TriageMapSummaryAlertItemType extends BaseTriageMapAlertItemType {

    /**
     * Held as ItemType, like the other triage alert singletons.
     */
    public static final ItemType kTriageMapSummaryAlertItemType = new TriageMapSummaryAlertItemType("TriageMapSummaryAlert", "Triage_Map_Summary_Alert_Noun", "Triage_Map_Summary_Alerts_Noun");  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$
    
    public TriageMapSummaryAlertItemType() {
    }

    protected TriageMapSummaryAlertItemType(String category, String singularLocalizationKey, String pluralLocalizationKey) {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
