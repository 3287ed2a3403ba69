/*
 * Provides the console-side view of one bundle, wrapping the latest ESEBundleDescriptor tracked by
 * its owning BundleManager. Its state queries (validity, editability, activity, image key and
 * display name) are derived from that descriptor, and its domain is resolved by ID through the
 * manager's DomainManager. It finds its member constructs by scanning the bundled construct
 * managers for constructs whose owning module ID matches its own, then unions the external domains
 * they report. Cloning runs through an undoable action that sends a new descriptor to the server
 * via BundleManager.cloneModule.
 */
package com.dorratra.introscope.console.thornhill.manager.bundle;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ThornhillBundle extends AThornhillConstruct<ESEBundleDescriptor> 
	implements KCoreCommonStringsKeys {

	/**
	 * Package-private; BundleManager.allocateThornhillConstruct creates instances.
	 */
	ThornhillBundle(BundleManager bundleManager, ESEModuleID moduleID, ESEBundleDescriptor initialState) {
		super(bundleManager, moduleID, initialState, IConstructEventListener.class);
	}
	
	/**
	 * The checks run in priority order, so an error bundle gets "InvalidBundleImage" whatever its
	 * flags. Otherwise activation and editability pick one of four keys; for example, active but
	 * not editable gives "ActiveUneditableBundleImage".
	 */
	public String getImageKey() {
		if (!isValid())
			return "InvalidBundleImage";
		else if (isEffectivelyActive() && isEditable())
			return "ActiveEditableBundleImage";
		else if (isEffectivelyActive())
			return "ActiveUneditableBundleImage";
		else if (isEditable())
			return "InactiveEditableBundleImage";
		else 
			return "InactiveUneditableBundleImage";
	}
	
	public BundleManager getOwningBundleManager() {
		return (BundleManager) getOwningConstructTrackingManager();
	}
	
	public ESEModuleID getModuleID() {
		return (ESEModuleID) getConstructID();
	}
	
	public ESEBundleDescriptor getCurrentESEBundleDescriptor() {
		return getCurrentESEDescriptor();
	}
	
	/**
	 * An error bundle is never editable, even when its descriptor's editable flag is set.
	 */
	public boolean isEditable() {
		if (getCurrentESEBundleDescriptor().isEditable()
			&& !getCurrentESEBundleDescriptor().isErrorBundle())
			return true;
		else
			return false;		
	}
	
	public boolean isValid() {
		if (getCurrentESEBundleDescriptor().isErrorBundle())
			return false;
		else
			return true;		
	}
	
	public boolean isEffectivelyActive() {
		return isIndividuallyActive();
	}
	
	/**
	 * True only when the domain's full name is exactly "SuperDomain" and the bundle name is
	 * exactly "Triage Map Configurations". A domain that cannot be resolved gives false.
	 */
	public boolean isAppMapConfigBundle() {
		ThornhillDomain domain = getThornhillDomain();
		if(domain == null)
			return false;
		
		String domainName = domain.getFullName();
		if(domainName == null || !domainName.equals("SuperDomain"))
			return false;

		String bundleName = getName();
		if(bundleName != null && bundleName.equals("Triage Map Configurations"))
			return true;
		
		return false;
	}

	/**
	 * Returns the DomainManager lookup result directly, and callers such as isAppMapConfigBundle
	 * check it for null.
	 */
	public ThornhillDomain getThornhillDomain() {
		ESEBundleDescriptor desc = getCurrentESEBundleDescriptor();
		ESEDomainID domainID = desc.getDomainID();
		return getOwningBundleManager().getDomainManager().lookupDomain(domainID);
	}
	
	
	public IExtendedAction getCloneOnServerAction() {
		return new CloneOnServerAction();
	}
	
    /**
     * The domain is included only when the nexus manager says domains should be shown.
     */
    public String getFullName () { 
		NexusManager nexus = getOwningBundleManager().getNexusManager();
		if (nexus.shouldShowDomains())
        	return getFullNameAndDomain();
		else
			return getSimpleName();
    }
	
	/**
	 * The name is read from the current descriptor on each call, so it follows every descriptor
	 * update.
	 */
	public String getName() {
		return getCurrentESEBundleDescriptor().getOriginalBundleName();
	}

    public String getFullNameAndDomain () 
    {
        String name = getName();
        String domainName = getSimpleDomainName();
        IStringLocalizer local = getStringLocalizer();
        return local.IStringLocalizer_getFormattedLocalizedString("Module_And_Domain_Key", name, domainName);
    }
	
	/**
	 * Requires the bundle's domain to resolve through the DomainManager.
	 */
	private String getSimpleDomainName() {
		ThornhillDomain thornhillDomain = getThornhillDomain();
		assert (thornhillDomain != null);
		return thornhillDomain.getSimpleName();
	}
	
	public ESEModuleID cloneOnServer(ESEBundleDescriptor newDescriptor, int creationFlags) throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException, ESEPermissionException {
		return getOwningBundleManager().cloneModule(getModuleID(), newDescriptor, creationFlags);
	}

	/**
	 * A two-way action: the caller must pass BundleCreationParameters through
	 * IExtendedAction_setConsumable before triggering. The trigger stores the new module ID, which
	 * IExtendedAction_getProduct returns and undo destroys.
	 */
	private class CloneOnServerAction extends ATwoWayExtendedAction {
		
		private static final long serialVersionUID = 7019756773091009415L;
		BundleCreationParameters fBundleCreationParameters;
		ESEModuleID fModuleID;
		
		public CloneOnServerAction() {
			setIsConsumer(true);
			setIsProducer(true);
			// Error bundles cannot be cloned; this flag is set only once, when the action is
			// created.
			setEnabled(!getCurrentESEBundleDescriptor().isErrorBundle());
		}
		
		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			try {
				ESEBundleDescriptor newDescriptor = fBundleCreationParameters.getESEBundleDescriptor();
				// Descriptions are copied from the source bundle's current descriptor, replacing
				// whatever the parameters' descriptor held.
				newDescriptor.setDescriptions(getCurrentESEDescriptor().getDescriptions());
				fModuleID = cloneOnServer(newDescriptor, fBundleCreationParameters.getCreationFlags());			
			} catch (Exception e) {
				// Any failure, whether from the server or not, is rethrown as an
				// ExtendedActionException through the base helper.
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}
		
		protected void doUndoAction() throws ExtendedActionException {
			try {
				// Undo removes the clone by the ID that the last trigger recorded.
				getOwningBundleManager().destroyConstructID(fModuleID);
			} catch (Exception e) {
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}
		
		public void IExtendedAction_setConsumable(Object consumable) {
			Assertion.wilyAssert(consumable instanceof BundleCreationParameters );
			fBundleCreationParameters = (BundleCreationParameters)consumable;
		}
		
		public Object IExtendedAction_getProduct() {
			return fModuleID;
		}
	}
	
	/**
	 * Scans every console manager and uses only the bundled-construct managers, collecting
	 * constructs whose owning module ID equals this bundle's. The cost grows with the number of
	 * tracked constructs, and each call returns a fresh list.
	 */
	public List<AThornhillBundledConstruct> getMemberConstructs() {
	    ArrayList<AThornhillBundledConstruct> memberList = new ArrayList<AThornhillBundledConstruct>();
	    AConstructTrackingConsoleManager[] managers = getOwningBundleManager().HACK_getConsoleManagers();
	    for (int i = 0; i < managers.length; i++) {
	        AConstructTrackingConsoleManager manager = managers[i];
	        if (manager instanceof ABundledConstructTrackingConsoleManager) {
	            ABundledConstructTrackingConsoleManager bundledManager = (ABundledConstructTrackingConsoleManager) manager;
	            AThornhillBundledConstruct[] constructs = bundledManager.getAllThornhillBundledConstructs();
	            for (int j = 0; j < constructs.length; j++) {
	                AThornhillBundledConstruct construct = constructs[j];
	                if (construct.getOwningModuleID().equals(getModuleID()))
	                    memberList.add(construct);
	            }
	        }
	    }
	    return memberList;
	}

	/**
	 * Builds the union of the external domains reported by the members, skipping null arrays and
	 * collapsing duplicates. For example, members reporting {D1, D2} and {D2} yield two domains,
	 * in no fixed order.
	 */
	IDomain[] getDomainsReferencedExternalToBundle() {
	    HashSet<IDomain> domainSet = new HashSet<IDomain>();
	    for (AThornhillBundledConstruct construct : getMemberConstructs()) {
	        IDomain[] domains = construct.getDomainsReferencedExternalToBundle();
	        for (int i = 0; domains != null && i < domains.length; i++) {
	            domainSet.add(domains[i]);
            }
        }
        return domainSet.toArray(new IDomain[domainSet.size()]);
    }

}
