/*
 * Exposes an alert downtime schedule as a selectable item, adding one extra property to the ones
 * the superclass handles. Reading that property opens the schedule's current descriptor and
 * returns the identifiers its downtime policy covers, as an alert ID array or a module ID array
 * depending on the policy type. Every other property key goes to the superclass.
 */
package com.dorratra.introscope.console.thornhill.ui.alertdowntime;

import com.dorratra.introscope.console.thornhill.manager.alertdowntime.ThornhillAlertDowntimeSchedule;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.introscope.spec.server.descriptor.AlertDowntimeScheduleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.schema.AAlertDowntimePolicy;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertDowntimeSchedule;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertListDowntimePolicy;
import com.dorratra.introscope.spec.server.descriptor.schema.ManagementModuleDowntimePolicy;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.ui.IGenericServices;

import java.awt.Component;
import java.util.List;

public class ThornhillAlertDowntimeScheduleSelectable extends ThornhillBundledConstructSelectable {
    /**
     * Property key answered by this class; hasProperty and getProperty both test for it before
     * falling back to the superclass.
     */
    public static final String kAlertDowntimeSchedulePropertyKey = "AlertDowntimeScheduleProperty";


    /**
     * The schedule passed to the constructor, kept with its concrete type so getProperty can read
     * its descriptor without a cast.
     */
    private ThornhillAlertDowntimeSchedule fAlertDowntime;


    public ThornhillAlertDowntimeScheduleSelectable(ThornhillAlertDowntimeSchedule alertDowntime, IGenericServices genericServices, Component parentComponent, ABundledConstructManagerUserInterface bundledConstructUI) {
        super(alertDowntime, genericServices, parentComponent, bundledConstructUI);

        fAlertDowntime = alertDowntime;
    }


    /**
     * For the downtime key the result depends on the policy type: an AlertListDowntimePolicy gives
     * AESEAlertID[], a ManagementModuleDowntimePolicy gives ESEModuleID[], and any other policy
     * leaves the result null.
     */
    public Object getProperty(String propertyKey) {
        Object retValue = null;

            if (kAlertDowntimeSchedulePropertyKey.equals(propertyKey)) {
                // Assumes the current descriptor is an AlertDowntimeScheduleDescriptor; any other
                // type throws ClassCastException.
                AlertDowntimeScheduleDescriptor downtimeDescriptor = (AlertDowntimeScheduleDescriptor)fAlertDowntime.getCurrentESEDescriptor();
                AlertDowntimeSchedule downtimeSchedule = downtimeDescriptor.getElementType();
                AAlertDowntimePolicy downtimePolicy = downtimeSchedule.getAlertDowntimePolicy();
                if (downtimePolicy instanceof AlertListDowntimePolicy) {
                    List alertIDs = ((AlertListDowntimePolicy)downtimePolicy).getAlertIDs();
                    // The typed array passed to toArray sets the runtime type of the result, so
                    // every list element must be an AESEAlertID or toArray throws
                    // ArrayStoreException.
                    retValue = alertIDs.toArray(new AESEAlertID[alertIDs.size()]);
                } else if (downtimePolicy instanceof ManagementModuleDowntimePolicy) {
                    List moduleIDs = ((ManagementModuleDowntimePolicy)downtimePolicy).getModuleIDs();
                    retValue = moduleIDs.toArray(new ESEModuleID[moduleIDs.size()]);
                }
            } else {
                retValue = super.getProperty(propertyKey);
            }

        return retValue;
   }


   /**
    * True for the downtime key even when getProperty would return null for it, because the policy
    * type is not checked here.
    */
   public boolean hasProperty(String propertyKey) {
       if ( kAlertDowntimeSchedulePropertyKey.equals(propertyKey) || super.hasProperty(propertyKey) ) {
          return true;
       }

       return false;
	}

    public ThornhillAlertDowntimeSchedule getAlertDowntime() {
        return fAlertDowntime;
    }
}
