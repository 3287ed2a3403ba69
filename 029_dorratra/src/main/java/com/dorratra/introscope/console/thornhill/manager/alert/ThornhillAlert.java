package com.dorratra.introscope.console.thornhill.manager.alert;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillContainableConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AlertActionManager;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESummaryAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Set;

/**
 * A Thornhill-level representation of an alert in the console process.
 *
 */
public class ThornhillAlert extends AThornhillContainableConstruct<AESEAlertDescriptor>
{
	/**
	 * Package-private, so only classes in this package, such as AlertManager, can create alerts.
	 * The debug line dereferences both constructID and descriptor.
	 */
	ThornhillAlert(AlertManager owningManager, AESEAlertID constructID, AESEAlertDescriptor descriptor)
	{
		super(owningManager, constructID, descriptor, IConstructEventListener.class);

		getModuleFeedback().debug(Messages.getString("ThornhillAlert.ThornhillAlert_Log", Long.valueOf(constructID.getSerialNumber()),descriptor.getName())); //$NON-NLS-1$ 
	}

	/** Create the appropriate Alert event handler */
	public IConstructEventListener createTypedEventListener(IConstructEventListener forwardTo)
	{
		return new AlertEventHandler(forwardTo);
	}

	/**
	 * Bridge method to cast the stored manager back to the type of the
	 * owning console manager
	 */
	public AlertManager getOwningAlertManager()
	{
		return (AlertManager)getOwningBundledManager();
	}

	/**
	 * Bridge method to cast the stored constructID back to the type of the
	 * alert ConstructID
	 */
	public AESEAlertID getAlertID()
	{
		return (AESEAlertID)getConstructID();
	}

	/**
	 * Bridge to support typed access to the current descriptor
	 */
	public AESEAlertDescriptor getCurrentESEAlertDescriptor()
	{
		return getCurrentESEDescriptor();
	}
	
	protected String getEffectivelyActiveEditableImageKey()
	{
		return "EffectivelyActiveEditableAlertImage";   // $NON-NLS-1$
	}
	
	protected String getEffectivelyActiveUneditableImageKey()
	{
		return "EffectivelyActiveUneditableAlertImage";   // $NON-NLS-1$
	}
	
	protected String getEffectivelyInactiveEditableImageKey()
	{
		return "EffectivelyInactiveEditableAlertImage";   // $NON-NLS-1$
	}
	
	protected String getEffectivelyInactiveUneditableImageKey()
	{
		return "EffectivelyInactiveUneditableAlertImage";   // $NON-NLS-1$
	}

	protected void doThornhillGizmoRewind(EventListener forwardingListener, Executor eventPump)
	{
		super.doThornhillGizmoRewind(forwardingListener, eventPump);
	}

	/**
	 * True when target's ID is the tracked metric grouping (simple alert), an included alert
	 * (summary alert), or any caution or danger alert action.
	 */
	public boolean references(AThornhillConstruct target)
	{
		AESEConstructID targetID = target.getConstructID();

		//make sure that, if we depend on something, we report a dependency
		if (getType() instanceof SimpleAlertItemType)
		{
			if (targetID.equals(getTrackedMetricGroupingID()))
			{
				return(true);
			}
		}
		else if (getType() instanceof SummaryAlertItemType)
		{
			// The cast relies on the summary item type always coming with an
			// ESESummaryAlertDescriptor; any other descriptor throws ClassCastException.
			AESEAlertID[] alertIDs = ((ESESummaryAlertDescriptor)getCurrentESEAlertDescriptor()).getIncludedAlerts();
			for (int index = 0; index < alertIDs.length; index++)
			{
				if (alertIDs[index].equals(targetID))
				{
					return (true);
				}
			}
		}
		else
		{
			//FIXME: if new types of alerts get implemented, fix this method
			Assertion.unimplemented(Messages.getString("ThornhillAlert.UnknownAlertDescriptor_Log",getCurrentESEAlertDescriptor().getClass()));  //$NON-NLS-1$
		}

		//the alert references an alert action if it's ID is either
		//in the warning or critical alert action lists
		ESEAlertActionID alertActionIDCautions[] = getCurrentESEAlertDescriptor().getCautionAlertActions();
		for (int jdex = 0; jdex < alertActionIDCautions.length; jdex++)
		{
			if (alertActionIDCautions[jdex].equals(targetID))
			{
				return (true);
			}
		}

		ESEAlertActionID alertActionIDDangers[] = getCurrentESEAlertDescriptor().getDangerAlertActions();
		for (int jdex = 0; jdex < alertActionIDDangers.length; jdex++)
		{
			if (alertActionIDDangers[jdex].equals(targetID))
			{
				return (true);
			}
		}

		// No dependency list contained the target's ID.
		return (false);
	}

	/**
	 * Derives all of the domains that this alert encapsulates, by visting
	 * AlertActions and MetricGroupings.
	 *
	 * @param innerDescriptor the descriptor of the alert
	 * @param manager the alert manager used to look up the referenced constructs
	 */
	public static IDomain[] getDomainsFromAlert(AESEAlertDescriptor innerDescriptor,
												AlertManager manager)
	{

		// As in getDomainsReferenced, an alert action or included alert the console cannot find
		// is skipped.
		ESEAlertActionID[] warningAlerts = innerDescriptor.getCautionAlertActions();
		ESEAlertActionID[] criticalAlerts = innerDescriptor.getDangerAlertActions();
		MetricGroupingManager mgMgr = manager.getMetricGroupingManager();
		// A HashSet keeps each domain once, e.g. two actions and a metric grouping in one domain
		// give a single entry. The result order is unspecified.
		Collection<IDomain> relevantDomains = new HashSet<IDomain>();

		//collect all of the domains from all of the alert actions that are referenced by the alert
		for (int jdex = 0; jdex < warningAlerts.length; jdex++) {
			ThornhillAlertAction domainReferrer = (ThornhillAlertAction)manager.getConsole().lookupThornhillGizmo(warningAlerts[jdex]);
			if (domainReferrer != null) {
				relevantDomains.add(domainReferrer.getThornhillDomain().getDomain());
			}
		}
		for (int jdex = 0; jdex < criticalAlerts.length; jdex++) {
			ThornhillAlertAction domainReferrer = (ThornhillAlertAction)manager.getConsole().lookupThornhillGizmo(criticalAlerts[jdex]);
			if (domainReferrer != null) {
				relevantDomains.add(domainReferrer.getThornhillDomain().getDomain());
			}
		}

		//collect all the domains referenced by the metrics that it depends on.
		if (innerDescriptor instanceof ESESimpleAlertDescriptor) {
			try {
				ThornhillMetricGrouping metricGrouping =
					mgMgr.findMetricGrouping(((ESESimpleAlertDescriptor) innerDescriptor).getMetricGroupingID());
				relevantDomains.add(metricGrouping.getThornhillDomain().getDomain());
			} catch (ConstructNotFoundException ex) {
				//metric has been deleted, and we ignore them
			}
		} else if (innerDescriptor instanceof ESESummaryAlertDescriptor) {
			AESEAlertID dependingIDs[] = ((ESESummaryAlertDescriptor) innerDescriptor).getIncludedAlerts();
			ThornhillAlert surrogateAlert;
			for (int idex = 0; idex < dependingIDs.length; idex++) {
				surrogateAlert = (ThornhillAlert)mgMgr.getConsole().lookupThornhillGizmo(dependingIDs[idex]);
				if (surrogateAlert != null) {
					relevantDomains.add(surrogateAlert.getThornhillDomain().getDomain());
				}
			}
		} else {
			Assertion.unimplemented(Messages.getString("ThornhillAlert.UnknownAlertDescriptor_Log") + //$NON-NLS-1$
					innerDescriptor.getClass());
		}

		// With the zero-length array, toArray allocates one of the right size; an alert with no
		// references yields an empty array, not null.
		return(relevantDomains.toArray(IDomain.kZeroLengthIDomainArray));
	}

	/**
	 * Derives all of the domains that this alert encapsulates, by visting
	 * AlertActions and MetricGroupings.
	 * @see #getDomainsFromAlert(AESEAlertDescriptor, AlertManager). This is the
	 * non-static version which is pretty much the same.
	 */
	public IDomain[] getDomainsReferenced()
	{
		return(getDomainsReferenced(false));
	}

	/**
	 * Used by getDomainsReferenced() and getDomainsReferencedExternalToBundle(), to get all
	 * the domains referenced by the alertactions and the alerts.
	 * @param onlyExternalToBundle - if true, then only get those domains that are external to the
	 *        bundle containing the alert
	 */
	private IDomain[] getDomainsReferenced(boolean onlyExternalToBundle)
	{
		// With onlyExternalToBundle true, a referenced construct counts only if its owning module
		// ID differs from this alert's. With false, every one found counts.
		ESEAlertActionID[] warningAlerts = getCurrentESEAlertDescriptor().getCautionAlertActions();
		ESEAlertActionID[] criticalAlerts = getCurrentESEAlertDescriptor().getDangerAlertActions();
		Set<IDomain> relevantDomains = new HashSet<IDomain>();
		ThornhillDomain surrogateDomain;

		//collect all of the domains from all of the alert actions that are referenced by the alert
		for (int jdex = 0; jdex < warningAlerts.length; jdex++) {
			ThornhillAlertAction domainReferrer = (ThornhillAlertAction)getOwningAlertManager().getConsole().lookupThornhillGizmo(warningAlerts[jdex]);
			// An alert action the console cannot find, or one without a domain, is skipped instead
			// of failing.
			surrogateDomain = domainReferrer == null ? null : domainReferrer.getThornhillDomain();
			if(surrogateDomain != null)
			{
				// The referrer's owning module ID must be non-null here, since equals is called on
				// it.
				if(onlyExternalToBundle && !domainReferrer.getOwningModuleID().equals(getOwningModuleID())){
					relevantDomains.add(surrogateDomain.getDomain());
				}else if(!onlyExternalToBundle){
					relevantDomains.add(surrogateDomain.getDomain());
				}
			}
		}
		for (int jdex = 0; jdex < criticalAlerts.length; jdex++) {
		// Same null skipping and module filtering as the caution loop.
		ThornhillAlertAction domainReferrer = (ThornhillAlertAction)getOwningAlertManager().getConsole().lookupThornhillGizmo(criticalAlerts[jdex]);
			surrogateDomain = domainReferrer == null ? null : domainReferrer.getThornhillDomain();
			if(surrogateDomain != null)
			{
				if(onlyExternalToBundle && !domainReferrer.getOwningModuleID().equals(getOwningModuleID())){
					relevantDomains.add(surrogateDomain.getDomain());
				}else if(!onlyExternalToBundle){
					relevantDomains.add(surrogateDomain.getDomain());
				}
			}
		}

		//collect all the domains referenced by the metrics that it depends on.
		if (getCurrentESEDescriptor() instanceof ESESimpleAlertDescriptor) {
			try {
				// The metric grouping is looked up again for each use. A deleted grouping throws
				// ConstructNotFoundException, which the catch below absorbs.
				if(onlyExternalToBundle && !getTrackedThornhillMetricGrouping().getOwningModuleID().equals(getOwningModuleID())){
					relevantDomains.add(getTrackedThornhillMetricGrouping().getThornhillDomain().getDomain());
				}else if(!onlyExternalToBundle){
					relevantDomains.add(getTrackedThornhillMetricGrouping().getThornhillDomain().getDomain());
				}
			} catch (ConstructNotFoundException ex) {
				//metric has been deleted, and we ignore them
			}
		} else if (getCurrentESEDescriptor() instanceof ESESummaryAlertDescriptor) {
			AESEAlertID dependingIDs[] = ((ESESummaryAlertDescriptor) getCurrentESEAlertDescriptor()).getIncludedAlerts();
			ThornhillAlert surrogateAlert;
			for (int idex = 0; idex < dependingIDs.length; idex++) {
				surrogateAlert = (ThornhillAlert)getOwningAlertManager().getConsole().lookupThornhillGizmo(dependingIDs[idex]);
				// An included alert the console cannot find is skipped.
				if(surrogateAlert != null)
				{
					if(onlyExternalToBundle && !surrogateAlert.getOwningModuleID().equals(getOwningModuleID())){
						relevantDomains.add(surrogateAlert.getThornhillDomain().getDomain());
					}else if(!onlyExternalToBundle){
						relevantDomains.add(surrogateAlert.getThornhillDomain().getDomain());
					}
				}
			}
		} else {
			Assertion.unimplemented(Messages.getString("ThornhillAlert.UnknownAlertDescriptor_Log") + //$NON-NLS-1$ 
					getCurrentESEAlertDescriptor().getClass());
		}

		// The array is sized exactly, so toArray fills and returns this same array.
		IDomain[] returnIDomain = new IDomain[relevantDomains.size()];
		return(relevantDomains.toArray(returnIDomain));
	}

	/**
	 * Returns a collection of alertactions referred to as the danger alertaction in the alert.
	 */
	public Collection<ThornhillAlertAction> getDangerAlertActions(){
		return getAlertActionManager().lookupAlertActions(getESEDescriptor().getDangerAlertActions());
	}
	
	/**
	 * Returns a collection of alertactions referred to as caution alertactions by this alert
	 */
	public Collection<ThornhillAlertAction> getCautionAlertActions(){
		return getAlertActionManager().lookupAlertActions(getESEDescriptor().getCautionAlertActions());
	}
	
	/**
	 * For internal use only. 
	 */
	private AlertActionManager getAlertActionManager(){
		return getOwningAlertManager().getConsole().getAllManagersHandle().getAlertActionManager();
	}
	/**
	 * get all the domains referenced from outside the bundle.
	 */
	public IDomain[] getDomainsReferencedExternalToBundle()
	{
		return(getDomainsReferenced(true));
	}

	/** Specific to Simple Alerts */
	public ESEMetricGroupingID getTrackedMetricGroupingID()
	{
		// Throws ClassCastException on a summary alert; callers check the type first, as
		// references() does.
		return(((ESESimpleAlertDescriptor)getCurrentESEAlertDescriptor()).getMetricGroupingID());
	}
	
	/**
	 * Specific to Simple Alerts, provides access to the MetricGrouping tracked
	 * by this alert.  Not the most efficient way to access the MetricGrouping - better
	 * to cache the ID and lookup the ThornhillMetricGrouping directly
	 */
	public ThornhillMetricGrouping getTrackedThornhillMetricGrouping()
	  throws ConstructNotFoundException
	{
		return(getOwningAlertManager().getMetricGroupingManager().findMetricGrouping(this.getTrackedMetricGroupingID()));
	}
	
	public Frequency getFrequency()
	{
		return(getCurrentESEAlertDescriptor().getFrequency());
	}

	protected String getInvalidImageKey()
	{
		return "InvalidAlertImage";   // $NON-NLS-1$
	}
}
