/*
 * Keeps the console's set of tracked bundles and talks to the server's bundle service about them.
 * It plugs into AConstructTrackingConsoleManager by supplying the service class, a ThornhillBundle
 * for each tracked ID and a ThornhillBundleEvent for each event kind, so the generic tracking code
 * yields bundle-typed objects. Clone and resource requests go straight to IBundleService with the
 * session token, and connection and session failures are folded into ServerNotAvailableException.
 * It also builds the default parameters for new and cloned bundles, picking a home domain from
 * those returned for the kCreateMModule permission.
 */
package com.dorratra.introscope.console.thornhill.manager.bundle;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.bundle.IBundleService;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BundleManager 
	extends AConstructTrackingConsoleManager<ESEBundleDescriptor> {

	/**
	 * ThornhillBundle resolves each bundle's domain ID through this manager, and this class uses
	 * it for the SuperDomain fallback when no writeable domain fits.
	 */
	private final DomainManager fDomainManager;
	
	public BundleManager(ThornhillConsole thornhillConsole, EventPumpManager theEventPumpManager, DomainManager domainManager) {
		// The 1011 class ID is the same value that ThornhillBundleEvent passes to its superclass.
		// The strings are keys for the subsystem name and for the singular and plural nouns.
		super(thornhillConsole, "ManagementModule_Subsystem_Name", theEventPumpManager, 1011, IGizmoManagerEventListener.class, new String[] { "Bundle_Noun", "Bundle_Plural_Noun" }, ManagementModuleItemType.kManagementModuleItemType);
		// The start and initialized notices bracket the field assignment, so the domain manager is
		// set before initialization is reported.
		infoSubsystemStarting();
		fDomainManager = domainManager;
		infoSubsystemInitialized();
	}

	protected Class getStateServiceClass() {
		return IBundleService.class;
	}
	
	/**
	 * Narrows the base class's state service, which getStateServiceClass declares to be an
	 * IBundleService.
	 */
	private IBundleService getBundleService() throws ServerNotAvailableException {
		return (IBundleService) getConstructStateService();
	}
	
	public ThornhillBundle lookupBundle(ESEModuleID moduleID) {
		return (ThornhillBundle) lookupThornhillConstruct(moduleID);
	}
	
	public ThornhillBundle lookupBundle(String bundleName) {
		return (ThornhillBundle) lookupThornhillConstruct(bundleName);
	}
	
	public ThornhillBundle findBundle(ESEModuleID moduleID) throws ConstructNotFoundException {
		return (ThornhillBundle) findThornhillConstruct(moduleID);
	}
	
	/**
	 * A construct is kept only when its current descriptor is neither a cluster dummy nor a plain
	 * dummy. For example, five tracked bundles that include one of each dummy kind yield three.
	 * The ThornhillBundle[] result holds because allocateThornhillConstruct creates only
	 * ThornhillBundle objects.
	 */
	public ThornhillBundle[] getAllBundlesExcludingDummies() {
		AThornhillConstruct[] allBundles = getAllThornhillConstructs();
		List<AThornhillConstruct> bundles = new ArrayList<AThornhillConstruct>();
		for (int i = 0; i < allBundles.length; i++) {
			ESEBundleDescriptor desc = (ESEBundleDescriptor)(allBundles[i]).getCurrentESEDescriptor();
			if(!desc.isClusterDummyBundle() && !desc.isDummyBundle()) {
				bundles.add(allBundles[i]); 
			}
		}
		return bundles.toArray(new ThornhillBundle[0]);
	}
	
	public ThornhillBundle findBundle(String bundleName) throws ConstructNotFoundException {
		return (ThornhillBundle) findThornhillConstruct(bundleName);
	}
	
	/**
	 * Always true, and this is the activation value handed to every BundleCreationParameters built
	 * here.
	 */
	public boolean getDefaultInitialActivationState() {
		return true;
	}
	
	/**
	 * The ID is cast to ESEModuleID, so only module IDs may reach this factory.
	 */
	protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID constructID, ESEBundleDescriptor initialDescriptor) {
		return new ThornhillBundle(this, (ESEModuleID) constructID, initialDescriptor);
	}

	/**
	 * Every allocator below returns a ThornhillBundleEvent, which lets both event adapters cast
	 * events from this manager to that type.
	 */
	protected ThornhillEvent allocateTypedRewindFinishedEvent(int eventID) {
		return new ThornhillBundleEvent(eventID);
	}

	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct) {
		return new ThornhillBundleEvent(eventID, (ThornhillBundle) localConstruct);
	}
	
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct, ESEBundleDescriptor currentDescriptor, ESEBundleDescriptor previousDescriptor) {
		return new ThornhillBundleEvent(eventID, (ThornhillBundle) localConstruct, currentDescriptor, previousDescriptor);
	}

	public ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct, boolean currentActivation, boolean previousActivation) {
		return new ThornhillBundleEvent(eventID, (ThornhillBundle) localConstruct, currentActivation, previousActivation);
	}
	
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct, boolean currentActivation, boolean previousActivation, boolean currentEditable, boolean previousEditable) {
		return new ThornhillBundleEvent(eventID, (ThornhillBundle) localConstruct, currentActivation, previousActivation, 
											currentEditable, previousEditable);
	}
	
	protected ThornhillGizmoEvent allocateTypedManagerEvent(int eventID) {
		return new ThornhillBundleEvent(eventID);
	}

	public ESEModuleID createModuleOnServer(ESEBundleDescriptor descriptor, int creationFlags) throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException, ESEPermissionException {
		return (ESEModuleID) createRemoteConstructOnServer(descriptor, creationFlags).getConstructID();
	}

	public DomainManager getDomainManager() {
		return fDomainManager;
	}
	
	/**
	 * Spaces become underscores, so "Copy of app.jar" becomes "Copy_of_app.jar"; all other
	 * characters pass through unchanged.
	 */
	private String getOSFriendlyInitialName(String initialName) {
		return initialName.replace(' ','_');
	}
	
	/**
	 * When referenced domains are given, a writeable domain survives only if it contains every one
	 * of them. For example, writeable A and B with referenced X, where only A contains X, leave
	 * just A, so A's ID becomes the default. After filtering, the first element follows HashSet
	 * iteration order. With no survivor the default falls back to SuperDomain, and it stays null
	 * if that lookup finds nothing.
	 */
	public BundleCreationParameters getInitialNewBundleCreationParams(String initialName, int creationFlags, String initialJarFileName, IAgentNameSpecifierIgnoringDomain[] agentExpressions, IDomain[] externallyReferencedDomains) {		
		ThornhillDomain[] writeableDomains = getNexusManager().getAllDomainsWithPermission(new Activity(Activity.kCreateMModule, this));
		if (externallyReferencedDomains != null && externallyReferencedDomains.length > 0) {
			HashSet<ThornhillDomain> filteredWriteableDomains = new HashSet<ThornhillDomain>();
			for (int i = 0; i < writeableDomains.length; i++) {
				ThornhillDomain thornhillDomain = writeableDomains[i];
				IDomain domainToCheck = thornhillDomain.getDomain();
				// Each domain is added first and then removed on any miss. Removing an element
				// that is already gone does nothing, so repeated misses are harmless.
				filteredWriteableDomains.add(thornhillDomain);
				for (int j = 0; j < externallyReferencedDomains.length; j++)
					if (!domainToCheck.IDomain_contains(externallyReferencedDomains[j]))
						filteredWriteableDomains.remove(thornhillDomain);
			}
			writeableDomains = filteredWriteableDomains.toArray(new ThornhillDomain[filteredWriteableDomains.size()]);
		}
		ESEDomainID domainID = null;
		if (writeableDomains != null && writeableDomains.length > 0)
			domainID = writeableDomains[0].getDomainID();
		else {
			ThornhillDomain domain = fDomainManager.lookupDomain("SuperDomain");
			if (domain != null)
				domainID = domain.getDomainID();
		}
		return new BundleCreationParameters(initialName, getDefaultInitialActivationState(), creationFlags, initialJarFileName, agentExpressions, domainID, writeableDomains);
	}
	
	/**
	 * Clone defaults are a localized cloned name, the source's agent expressions, and only the
	 * domains that contain every domain its members reference outside it. Only the jar name, not
	 * the display name, goes through getOSFriendlyInitialName.
	 */
	public BundleCreationParameters getInitialCloneBundleCreationParameters(ThornhillBundle bundle) {
		IDomain[] externallyReferencedDomains = bundle.getDomainsReferencedExternalToBundle();  
		return getInitialNewBundleCreationParams(
				getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Cloned_Construct_Default_Name", bundle.getName()),
				1, 
				getOSFriendlyInitialName(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Cloned_Bundle_Default_Jar_Name", bundle.getCurrentESEBundleDescriptor().getJarFileName())),
				bundle.getCurrentESEBundleDescriptor().getAgentExpressions(),
				externallyReferencedDomains);
	}

	/**
	 * Exposes the base class's manager list at package scope, so that
	 * ThornhillBundle.getMemberConstructs can scan it for bundle members.
	 */
	AConstructTrackingConsoleManager[] HACK_getConsoleManagers() {
		return super.getConsoleManagers();
	}

	public ESEModuleID cloneModule(ESEModuleID moduleID,
								   ESEBundleDescriptor descriptor, 
								   int creationFlags) 
			throws ServerNotAvailableException, 
				   NameException, 
				   ESEDescriptorException, 
				   ConstructNotFoundException, 
				   ConstructNotModifiableException, 
				   ESEPermissionException {
		// Connection and session failures both reach callers as ServerNotAvailableException, while
		// the declared server exceptions pass through unchanged.
		try {
			return getBundleService().cloneModule(getSessionToken(), moduleID, descriptor, creationFlags);
		} catch (ConnectionException ce) {
			throw new ServerNotAvailableException(ce);
		} catch (IllegalSessionException ise) {
			throw new ServerNotAvailableException(ise);
		}
	}

	public byte[] getBundleResource(ESEModuleID remoteModuleID, String resourceName) throws ServerNotAvailableException, ConstructNotFoundException, ESEPermissionException {
		try {
			// Returns the bytes of the named resource in the given server module, mapping failures
			// the same way as cloneModule.
			return getBundleService().getBundleResource(getSessionToken(), remoteModuleID, resourceName);
		} catch (ConnectionException ce) {
			throw new ServerNotAvailableException(ce);
		} catch (IllegalSessionException ise) {
			throw new ServerNotAvailableException(ise);
		}
	}

}
