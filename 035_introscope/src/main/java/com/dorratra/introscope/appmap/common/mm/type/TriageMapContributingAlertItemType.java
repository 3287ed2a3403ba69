/*
 * Item type for triage map contributing alerts, used by ESETriageMapContributingAlertID; it has
 * its own category and keys but inherits the base triage alert singleton as its primary type.
 */
package com.dorratra.introscope.appmap.common.mm.type;

import com.dorratra.introscope.spec.server.type.ItemType;

      /**
       *
       * Item Category for an Alert in the Triage Map
       * 
      **/
public class TriageMapContributingAlertItemType extends BaseTriageMapAlertItemType {

    /**
     * Held as ItemType; callers needing the subclass must cast.
     */
    public static final ItemType kTriageMapContributingAlertItemType = new TriageMapContributingAlertItemType("TriageMapContributingAlert", "Triage_Map_Contributing_Alert_Noun", "Triage_Map_Contributing_Alerts_Noun");  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$
    
    public TriageMapContributingAlertItemType() {
    }

    protected TriageMapContributingAlertItemType(String category, String singularLocalizationKey, String pluralLocalizationKey) {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
