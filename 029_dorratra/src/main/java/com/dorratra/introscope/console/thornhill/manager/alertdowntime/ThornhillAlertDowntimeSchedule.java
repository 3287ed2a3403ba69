package com.dorratra.introscope.console.thornhill.manager.alertdowntime;

import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.descriptor.AlertDowntimeScheduleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertDowntimeSchedule;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertListDowntimePolicy;
import com.dorratra.introscope.spec.server.descriptor.schema.ManagementModuleDowntimePolicy;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.ESEAlertDowntimeScheduleID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class ThornhillAlertDowntimeSchedule represents the local (console-side) state of a remote alertdowntime.
 */
public class ThornhillAlertDowntimeSchedule extends AThornhillBundledConstruct<AlertDowntimeScheduleDescriptor>
	{
		/**
		 * Constructs a ThornhillAlertDowntimeSchedule using the specified parameters.
		 *
		 * @param  alertDowntimeManager the manager managing this schedule.
		 * @param  remoteAlertDowntime the ESEID corresponding to this schedule.
		 * @param  initialDescriptor the initial descriptor describing this schedule.
		 */
		protected ThornhillAlertDowntimeSchedule (final AlertDowntimeScheduleManager alertDowntimeManager,
																		 						final ESEAlertDowntimeScheduleID remoteAlertDowntime,
																								final AlertDowntimeScheduleDescriptor initialDescriptor
                                                                         )
			{
				// Listeners for this construct are typed as IConstructEventListener.
				super (	 alertDowntimeManager,
                                        		remoteAlertDowntime,
                                       			initialDescriptor,
																 IConstructEventListener.class
																				);
			}


		/**
		 * Method getDomainsReferencedExternalToBundle always returns null for a schedule.
		 *
  	 * @return null.
		 */
		public IDomain[] getDomainsReferencedExternalToBundle()
			{
      	// This returns null rather than an empty array, so callers must test for null before
      	// iterating.
      	return null;
			}

    /**
           * Method getEffectivelyActiveEditableImageKey retrieves the image key used for the
           * effectively active and editable state.
           *
           * @return the image key.
           */
          protected String getEffectivelyActiveEditableImageKey ()
            {
              return "EffectivelyActiveEditableAlertDowntimeImage";
            }

          /**
          * Method getEffectivelyActiveUneditableImageKey retrieves the image key used for the
           * effectively active and not editable state.
           *
           * @return the image key.
           */
          protected String getEffectivelyActiveUneditableImageKey ()
            {
              return "EffectivelyActiveUneditableAlertDowntimeImage";
            }

          /**
           * Method getEffectivelyInactiveEditableImageKey retrieves the image key used for the
           * not effectively active but editable state.
           *
           * @return the image key.
           */
          protected String getEffectivelyInactiveEditableImageKey ()
            {
              return "EffectivelyInactiveEditableAlertDowntimeImage";
            }

          /**
           * Method getEffectivelyInactiveUneditableImageKey retrieves the image key used for the
           * not effectively active and not editable state.
           *
           * @return the image key.
           */
          protected String getEffectivelyInactiveUneditableImageKey ()
            {
              return "EffectivelyInactiveUneditableAlertDowntimeImage";
            }

		      /**
		       * Unlike the four effective-state keys, the invalid key does not vary with
		       * editability.
		       */
		      protected String getInvalidImageKey ()
            {
              return "InvalidAlertDowntimeImage";
            }

    /**
      * Method getDomains collects the domains of the alerts or management modules
      * covered by the schedule's downtime policy.
      */
      public static IDomain[] getDomains (final AlertDowntimeScheduleDescriptor descriptor, final AllManagersHandle allManagersHandle )
      	{
      		// This empty array is what survives when neither policy branch adds a domain. It is
      		// replaced below.
      		IDomain domains[] = new IDomain[0];

      		// The set removes duplicates. For example, alerts A and B both in domain D, plus a
      		// module whose bundle is also in D, produce an array of length 1.
      		final Set<IDomain> domainSet = new HashSet<IDomain> ();
      		final AlertDowntimeScheduleDescriptor panelDescriptor = descriptor;
          final AlertDowntimeSchedule alertDowntimeSchedule = panelDescriptor.getElementType();

          // Only alert-list and management-module policies contribute domains. A policy of any
          // other kind yields an empty array.
          if ( alertDowntimeSchedule.getAlertDowntimePolicy() instanceof AlertListDowntimePolicy )
            {
              List<AESEAlertID> alertIDs = ((AlertListDowntimePolicy)alertDowntimeSchedule.getAlertDowntimePolicy()).getAlertIDs();
              Iterator<AESEAlertID> eachAlertID = alertIDs.iterator();
              while (eachAlertID.hasNext())
                {
                  AESEAlertID alertID = eachAlertID.next();
                  ThornhillAlert alert = allManagersHandle.getAlertManager().lookupAlert( alertID );
                  // Domains are read from each alert's current descriptor, so a schedule reflects
                  // the alerts' present state rather than their state when the schedule was made.
                  IDomain[] alertDomains = ThornhillAlert.getDomainsFromAlert( alert.getCurrentESEAlertDescriptor(), allManagersHandle.getAlertManager() );
                  for ( int i = 0; i < alertDomains.length; i++)
                    domainSet.add( alertDomains[i] );
                }
            }
          else if ( alertDowntimeSchedule.getAlertDowntimePolicy() instanceof ManagementModuleDowntimePolicy )
            {
              List<ESEModuleID> moduleIDs = ((ManagementModuleDowntimePolicy)alertDowntimeSchedule.getAlertDowntimePolicy()).getModuleIDs();
              Iterator<ESEModuleID> eachModuleID = moduleIDs.iterator();
              while (eachModuleID.hasNext())
                {
                  ESEModuleID moduleID = eachModuleID.next();
                  ThornhillBundle bundle = allManagersHandle.getBundleManager().lookupBundle( moduleID );
                  // Each listed module contributes exactly one domain, the domain of its bundle.
                  domainSet.add( bundle.getThornhillDomain().getDomain() );
                }
            }

      		// The array is sized to the set so toArray fills it in place. Element order follows
      		// HashSet iteration, not the order of the policy's lists.
      		domains = new IDomain[domainSet.size()];
      		domains = domainSet.toArray(domains);

      		return domains;
      	}
	}
