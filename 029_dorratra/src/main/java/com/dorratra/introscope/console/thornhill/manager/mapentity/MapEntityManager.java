/*
 * Keeps the console's local copies of application-map entities (frontends, frontend health,
 * business services, business transactions and their components, customer experiences, backend
 * call groups and backend calls) and asks the server to create new ones. The base class does the
 * tracking; this subclass supplies its settings and the factory hooks that build typed constructs
 * and events for it. The find methods cast the base lookup to the wanted entity type, and the
 * name-based ones also check that the entity really is of that kind. The create methods work down
 * a parent chain: they look up the parent entity, create it if it is missing, then build the
 * child's descriptor from the parent. A failed create is logged through module feedback and
 * returns null.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentity;

import com.dorratra.introscope.appmap.common.entity.IMapEntityService;
import com.dorratra.introscope.appmap.common.mm.descriptor.AEntityDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BackendCallByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BackendCallGroupByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessServiceDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessTransactionDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessTxnComponentDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.CustomerExperienceDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.FrontendDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.FrontendHealthDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBackendCallByFEID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBackendCallGroupByFEID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessServiceID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessTransactionID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessTxnComponentID;
import com.dorratra.introscope.appmap.common.mm.id.ESECustomerExperienceID;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendHealthID;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendID;
import com.dorratra.introscope.appmap.common.mm.type.EntityItemType;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.UnimplementedException;

/**
 * Every construct tracked here carries an AEntityDescriptor, so the base class stores and compares
 * entity descriptors of any kind.
 */
public class MapEntityManager extends ABundledConstructTrackingConsoleManager<AEntityDescriptor>
{
	public MapEntityManager(ThornhillConsole console, EventPumpManager inEventPumpManager, BundleManager inBundleManager)
	{
		// Passes the base class the event pump and bundle manager it uses, the listener interface
		// its events go to, the entity item type and the singular and plural noun strings. The
		// numeric argument is passed through as given.
		super(console,
			  "MapEntity_Subsystem_Name",
			  inEventPumpManager,
			  1023,
			  IGizmoManagerEventListener.class,
			  new String[]{"Entity_Noun", "Entity_Plural_Noun"},
			  EntityItemType.kEntityItemType,
			  inBundleManager);

		// Both log calls come after super() has returned, so the starting and initialized messages
		// bracket no work of this class's own.
		infoSubsystemStarting();

		infoSubsystemInitialized();
	}

	/**
	 * Names IMapEntityService as the service interface the base class works with for this manager.
	 */
	protected Class getStateServiceClass()
	{
		return IMapEntityService.class;
	}

	/**
	 * Returns false in every case, so callers that test this flag leave map entities out of the
	 * management module editor.
	 */
	public boolean isVisibleInManagementModuleEditor()
	{
		return false;
	}

	public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType inItemType)
	{
		throw new UnimplementedException();
	}

	/**
	 * Wraps the caller's listener in a MapEntityEventHandler, which is the listener the base class
	 * registers for map entity events.
	 */
	public IConstructEventListener createTypedConstructEventListener(IConstructEventListener inConstructEventListener)
	{
		return new MapEntityEventHandler(inConstructEventListener);
	}

	/**
	 * The cast needs the construct ID to be an AESEEntityID; an ID of another kind fails here with
	 * ClassCastException. The diamond lets the type arguments of ThornhillMapEntity be inferred.
	 */
	protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID inConstructID, AEntityDescriptor inInitialDescriptor)
	{
		return new ThornhillMapEntity<>(this, (AESEEntityID)inConstructID, inInitialDescriptor);
	}

	/**
	 * Builds a change event that carries both the current and the previous descriptor. The cast
	 * holds because allocateThornhillConstruct creates every construct this manager tracks as a
	 * ThornhillMapEntity.
	 */
	protected ThornhillConstructEvent allocateTypedConstructEvent(int inEventID, AThornhillConstruct inLocalConstruct,
																  AEntityDescriptor inCurrentDescriptor, AEntityDescriptor inPreviousDescriptor)
	{
		return new ThornhillMapEntityEvent(inEventID, (ThornhillMapEntity)inLocalConstruct, inCurrentDescriptor, inPreviousDescriptor);
	}

	/**
	 * A rewind-finished event has only its event ID and refers to no single construct.
	 */
	protected ThornhillEvent allocateTypedRewindFinishedEvent(int inEventID)
	{
		return new ThornhillMapEntityEvent(inEventID);
	}

	/**
	 * Builds an event that names the construct but carries no descriptor or flag values.
	 */
	protected ThornhillConstructEvent allocateTypedConstructEvent(int inEventID, AThornhillConstruct inLocalConstruct)
	{
		return new ThornhillMapEntityEvent(inEventID, (ThornhillMapEntity)inLocalConstruct);
	}

	/**
	 * Builds an event for an activation change, with the state before and after it.
	 */
	public ThornhillConstructEvent allocateTypedConstructEvent(int inEventID, AThornhillConstruct inLocalConstruct,
															   boolean inCurrentActivation, boolean inPreviousActivation)
	{
		return new ThornhillMapEntityEvent(inEventID, (ThornhillMapEntity)inLocalConstruct, inCurrentActivation, inPreviousActivation);
	}

	/**
	 * Builds an event that reports both an activation change and an editability change, each with
	 * its old and new value.
	 */
	public ThornhillConstructEvent allocateTypedConstructEvent(int inEventID, AThornhillConstruct inLocalConstruct,
																  boolean inCurrentActivation, boolean inPreviousActivation,
																  boolean inCurrentEditability, boolean inPreviousEditability)
	{
		return new ThornhillMapEntityEvent(inEventID, (ThornhillMapEntity)inLocalConstruct, inCurrentActivation, inPreviousActivation, inCurrentEditability, inPreviousEditability);
	}

	/**
	 * Manager-level events use the same event class as construct events, built with only the ID.
	 */
	protected ThornhillGizmoEvent allocateTypedManagerEvent(int inEventID)
	{
		return new ThornhillMapEntityEvent(inEventID);
	}

	//
	// strongly typed findMapEntity... interfaces
	//

	public ThornhillMapEntity<AESEEntityID, AEntityDescriptor> findEntityByName(String inMapEntityName) throws ConstructNotFoundException
	{
		// A null name is rejected by the assertion before the lookup runs.
		Assertion.wilyAssert(inMapEntityName != null);

		// Both casts are unchecked. If nothing has this name, the ConstructNotFoundException from
		// the lookup passes through to the caller.
		AThornhillConstruct<AEntityDescriptor> construct = (AThornhillConstruct<AEntityDescriptor>) findThornhillConstruct(inMapEntityName);
		return (ThornhillMapEntity<AESEEntityID, AEntityDescriptor>) construct;
	}

	public ThornhillMapEntity<AESEEntityID, AEntityDescriptor> findEntityByID(AESEEntityID inMapEntityID) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(inMapEntityID != null);

		AThornhillConstruct<AEntityDescriptor> construct = (AThornhillConstruct<AEntityDescriptor>) findThornhillConstruct(inMapEntityID);
		return (ThornhillMapEntity<AESEEntityID, AEntityDescriptor>) construct;
	}

	/**
	 * No null check is needed here because findEntityByName already asserts that the name is
	 * non-null.
	 */
	public ThornhillMapEntity<ESEFrontendID, FrontendDescriptor> findFrontendByName(String inMapEntityName) throws ConstructNotFoundException
	{
		ThornhillMapEntity<? extends AESEEntityID, ? extends AEntityDescriptor> construct = findEntityByName(inMapEntityName);
		// Both the ID and the current descriptor must be of the frontend kind. If a name belongs
		// to, say, a business service, the caller gets the same ConstructNotFoundException as for
		// a name that does not exist.
		if (! ((construct.getConstructID() instanceof ESEFrontendID) &&
				(construct.getCurrentMapEntityDescriptor() instanceof FrontendDescriptor)))
		{
			// The first argument is the localized log text. The second is a formatted message
			// under a general "construct not found" key, and both carry the looked-up name.
			throw new ConstructNotFoundException(Messages.getString("MapEntityManager.Log_MapEntityNotFoundError", inMapEntityName),
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", inMapEntityName));
		}
		return (ThornhillMapEntity<ESEFrontendID, FrontendDescriptor>)construct;
	}

	public ThornhillMapEntity<ESEFrontendID, FrontendDescriptor> findFrontendByID(ESEFrontendID inMapEntityID) throws ConstructNotFoundException
	{
		// Lookup by ID relies on the ID's own type to select the entity. The generic cast is not
		// checked at run time, so no descriptor test is made here.
		Assertion.wilyAssert(inMapEntityID != null);

		return (ThornhillMapEntity<ESEFrontendID, FrontendDescriptor>) findThornhillConstruct(inMapEntityID);
	}

	public ThornhillMapEntity<ESEFrontendHealthID, FrontendHealthDescriptor> findFrontendHealthByName(String inMapEntityName) throws ConstructNotFoundException
	{
		ThornhillMapEntity<? extends AESEEntityID, ? extends AEntityDescriptor> construct = findEntityByName(inMapEntityName);
		// Same two-part type test as findFrontendByName, here for frontend health entities.
		if (! ((construct.getConstructID() instanceof ESEFrontendHealthID) &&
				(construct.getCurrentMapEntityDescriptor() instanceof FrontendHealthDescriptor)))
		{
			throw new ConstructNotFoundException(Messages.getString("MapEntityManager.Log_MapEntityNotFoundError", inMapEntityName),
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", inMapEntityName));
		}
		return (ThornhillMapEntity<ESEFrontendHealthID, FrontendHealthDescriptor>)construct;
	}

	public ThornhillMapEntity<ESEFrontendHealthID, FrontendHealthDescriptor> findFrontendHealthByID(ESEFrontendHealthID inMapEntityID) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(inMapEntityID != null);

		return (ThornhillMapEntity<ESEFrontendHealthID, FrontendHealthDescriptor>) findThornhillConstruct(inMapEntityID);
	}

	public ThornhillMapEntity<ESEBusinessServiceID, BusinessServiceDescriptor> findBusinessServiceByName(String inMapEntityName) throws ConstructNotFoundException
	{
		ThornhillMapEntity<? extends AESEEntityID, ? extends AEntityDescriptor> construct = findEntityByName(inMapEntityName);
		// A name that belongs to another entity kind counts as not found.
		if (! ((construct.getConstructID() instanceof ESEBusinessServiceID) &&
				(construct.getCurrentMapEntityDescriptor() instanceof BusinessServiceDescriptor)))
		{
			throw new ConstructNotFoundException(Messages.getString("MapEntityManager.Log_MapEntityNotFoundError", inMapEntityName),
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", inMapEntityName));
		}
		return (ThornhillMapEntity<ESEBusinessServiceID, BusinessServiceDescriptor>)construct;
	}

	public ThornhillMapEntity<ESEBusinessServiceID, BusinessServiceDescriptor> findBusinessServiceByID(ESEBusinessServiceID inMapEntityID) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(inMapEntityID != null);

		return (ThornhillMapEntity<ESEBusinessServiceID, BusinessServiceDescriptor>) findThornhillConstruct(inMapEntityID);
	}

	public ThornhillMapEntity<ESEBusinessTransactionID, BusinessTransactionDescriptor> findBusinessTransactionByName(String inMapEntityName) throws ConstructNotFoundException
	{
		ThornhillMapEntity<? extends AESEEntityID, ? extends AEntityDescriptor> construct = findEntityByName(inMapEntityName);
		// Checks both the ID and the descriptor before the cast, because findEntityByName returns
		// entities of any kind.
		if (! ((construct.getConstructID() instanceof ESEBusinessTransactionID) &&
				(construct.getCurrentMapEntityDescriptor() instanceof BusinessTransactionDescriptor)))
		{
			throw new ConstructNotFoundException(Messages.getString("MapEntityManager.Log_MapEntityNotFoundError", inMapEntityName),
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", inMapEntityName));
		}
		return (ThornhillMapEntity<ESEBusinessTransactionID, BusinessTransactionDescriptor>)construct;
	}

	public ThornhillMapEntity<ESEBusinessTransactionID, BusinessTransactionDescriptor> findBusinessTransactionByID(ESEBusinessTransactionID inMapEntityID) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(inMapEntityID != null);

		return (ThornhillMapEntity<ESEBusinessTransactionID, BusinessTransactionDescriptor>) findThornhillConstruct(inMapEntityID);
	}

	public ThornhillMapEntity<ESEBusinessTxnComponentID, BusinessTxnComponentDescriptor> findBusinessTxnComponentByName(String inMapEntityName) throws ConstructNotFoundException
	{
		ThornhillMapEntity<? extends AESEEntityID, ? extends AEntityDescriptor> construct = findEntityByName(inMapEntityName);
		// Accepts the entity only if its ID and descriptor are both of the transaction component
		// kind.
		if (! ((construct.getConstructID() instanceof ESEBusinessTxnComponentID) &&
				(construct.getCurrentMapEntityDescriptor() instanceof BusinessTxnComponentDescriptor)))
		{
			throw new ConstructNotFoundException(Messages.getString("MapEntityManager.Log_MapEntityNotFoundError", inMapEntityName),
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", inMapEntityName));
		}
		return (ThornhillMapEntity<ESEBusinessTxnComponentID, BusinessTxnComponentDescriptor>)construct;
	}

	public ThornhillMapEntity<ESEBusinessTxnComponentID, BusinessTxnComponentDescriptor> findBusinessTxnComponentByID(ESEBusinessTxnComponentID inMapEntityID) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(inMapEntityID != null);

		return (ThornhillMapEntity<ESEBusinessTxnComponentID, BusinessTxnComponentDescriptor>) findThornhillConstruct(inMapEntityID);
	}

	public ThornhillMapEntity<ESECustomerExperienceID, CustomerExperienceDescriptor> findCustomerExperienceByName(String inMapEntityName) throws ConstructNotFoundException
	{
		ThornhillMapEntity<? extends AESEEntityID, ? extends AEntityDescriptor> construct = findEntityByName(inMapEntityName);
		// Customer experience entities pass only if both their ID and their descriptor types
		// match.
		if (! ((construct.getConstructID() instanceof ESECustomerExperienceID) &&
				(construct.getCurrentMapEntityDescriptor() instanceof CustomerExperienceDescriptor)))
		{
			throw new ConstructNotFoundException(Messages.getString("MapEntityManager.Log_MapEntityNotFoundError", inMapEntityName),
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", inMapEntityName));
		}
		return (ThornhillMapEntity<ESECustomerExperienceID, CustomerExperienceDescriptor>)construct;
	}

	public ThornhillMapEntity<ESECustomerExperienceID, CustomerExperienceDescriptor> findCustomerExperienceByID(ESECustomerExperienceID inMapEntityID) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(inMapEntityID != null);

		return (ThornhillMapEntity<ESECustomerExperienceID, CustomerExperienceDescriptor>) findThornhillConstruct(inMapEntityID);
	}

	public ThornhillMapEntity<ESEBackendCallGroupByFEID, BackendCallGroupByFEDescriptor> findBackendCallGroupByName(String inMapEntityName) throws ConstructNotFoundException
	{
		ThornhillMapEntity<? extends AESEEntityID, ? extends AEntityDescriptor> construct = findEntityByName(inMapEntityName);
		// Same name-then-type check, for backend call groups that belong to a frontend.
		if (! ((construct.getConstructID() instanceof ESEBackendCallGroupByFEID) &&
				(construct.getCurrentMapEntityDescriptor() instanceof BackendCallGroupByFEDescriptor)))
		{
			throw new ConstructNotFoundException(Messages.getString("MapEntityManager.Log_MapEntityNotFoundError", inMapEntityName),
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", inMapEntityName));
		}
		return (ThornhillMapEntity<ESEBackendCallGroupByFEID, BackendCallGroupByFEDescriptor>)construct;
	}

	public ThornhillMapEntity<ESEBackendCallGroupByFEID, BackendCallGroupByFEDescriptor> findBackendCallGroupByID(ESEBackendCallGroupByFEID inMapEntityID) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(inMapEntityID != null);

		return (ThornhillMapEntity<ESEBackendCallGroupByFEID, BackendCallGroupByFEDescriptor>) findThornhillConstruct(inMapEntityID);
	}

	public ThornhillMapEntity<ESEBackendCallByFEID, BackendCallByFEDescriptor> findBackendCallByName(String inMapEntityName) throws ConstructNotFoundException
	{
		ThornhillMapEntity<? extends AESEEntityID, ? extends AEntityDescriptor> construct = findEntityByName(inMapEntityName);
		// A backend call found by name must match on both the ID and the descriptor type.
		if (! ((construct.getConstructID() instanceof ESEBackendCallByFEID) &&
				(construct.getCurrentMapEntityDescriptor() instanceof BackendCallByFEDescriptor)))
		{
			throw new ConstructNotFoundException(Messages.getString("MapEntityManager.Log_MapEntityNotFoundError", inMapEntityName),
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", inMapEntityName));
		}
		return (ThornhillMapEntity<ESEBackendCallByFEID, BackendCallByFEDescriptor>)construct;
	}

	public ThornhillMapEntity<ESEBackendCallByFEID, BackendCallByFEDescriptor> findBackendCallByID(ESEBackendCallByFEID inMapEntityID) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(inMapEntityID != null);

		return (ThornhillMapEntity<ESEBackendCallByFEID, BackendCallByFEDescriptor>) findThornhillConstruct(inMapEntityID);
	}

	/**
	 * The base class uses this value as the starting activation state, so new map entities begin
	 * active.
	 */
	public boolean getDefaultInitialActivationState()
	{
		return true;
	}

	//
	// strongly typed createMapEntity... methods
	//

	public ThornhillMapEntity<ESEBusinessServiceID, BusinessServiceDescriptor> createBusinessService(AgentMetricPrefix bsPrefix)
	{
		// There is no lookup for an existing business service here. The callers in this class
		// search by name first and call this only when the search finds nothing.
		BusinessServiceDescriptor bsDesc;
		try
		{
			 // Any exception, whether from building the descriptor out of the prefix or from the
			 // server call, lands in the catch below.
			 bsDesc = BusinessServiceDescriptor.fromAppMapMetric(bsPrefix);
			return (ThornhillMapEntity<ESEBusinessServiceID, BusinessServiceDescriptor>)
					createRemoteConstructOnServer(bsDesc, 0);
		}
		catch (Exception e)
		{
			// On failure the error is logged with the prefix's path and null is returned, which
			// callers test for.
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBusinessServiceError", bsPrefix.getPathURL()));
			return null;
		}
	}

	public ThornhillMapEntity<ESEBusinessTransactionID, BusinessTransactionDescriptor> createBusinessTransaction(AgentMetricPrefix btPrefix)
	{
		// The parent prefix keeps every segment except the last, and that last segment becomes the
		// transaction's name below. With zero-based indexes, a four-segment prefix gives index 2,
		// so the first three segments are kept.
		AgentMetricPrefix bsPrefix = btPrefix.getPrefixPathIncludingSegmentN(btPrefix.getSegmentCount() - 2);
		ThornhillMapEntity<ESEBusinessServiceID, BusinessServiceDescriptor> bsEntity = null;
		try
		{
			// mmName turns the prefix into the name used for lookup and can throw
			// BadlyFormedNameException. A lookup miss is expected and leads to creating the
			// service.
			bsEntity = findBusinessServiceByName(BusinessServiceDescriptor.mmName(bsPrefix));
		}
		catch (ConstructNotFoundException e)
		{
			// oh well : we will create a business service...
		}
		catch (BadlyFormedNameException e)
		{
			// A malformed service name stops the work before anything is created.
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_BusinessServiceNameError", bsPrefix.getPathURL()));
			return null;
		}
		if (bsEntity == null)
		{
			// This runs only if the lookup found nothing. createBusinessService returns null on
			// failure after logging its own error.
			bsEntity = createBusinessService(bsPrefix);
		}
		// Catches a failed creation of the parent, so a failure shows up as two logged errors: one
		// from createBusinessService and one here.
		if (bsEntity == null)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBusinessServiceError", bsPrefix.getPathURL()));
			return null;
		}
		try
		{
			// The transaction descriptor combines the last prefix segment with the parent
			// service's ID and current descriptor, so the parent must exist before this line runs.
			BusinessTransactionDescriptor btDesc = BusinessTransactionDescriptor.fromName(btPrefix.getLastSegment(),
																						  bsEntity.getMapEntityID(),
																						  bsEntity.getCurrentMapEntityDescriptor());
			return (ThornhillMapEntity<ESEBusinessTransactionID, BusinessTransactionDescriptor>)
					createRemoteConstructOnServer(btDesc, 0);
		}
		catch (Exception e)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBusinessTransactionError", btPrefix.getPathURL()));
			return null;
		}
	}

	public ThornhillMapEntity<ESEBusinessTxnComponentID, BusinessTxnComponentDescriptor> createBusinessTxnComponent(AgentMetricPrefix btcPrefix)
	{
		// Same parent step as in createBusinessTransaction, one level deeper: the component's
		// parent transaction prefix is the component prefix minus its last segment.
		AgentMetricPrefix btPrefix = btcPrefix.getPrefixPathIncludingSegmentN(btcPrefix.getSegmentCount() - 2);
		ThornhillMapEntity<ESEBusinessTransactionID, BusinessTransactionDescriptor> btEntity = null;
		try
		{
			// If the transaction is missing, createBusinessTransaction below may in turn create
			// its business service. When nothing exists yet, the missing levels are created from
			// the top down, service first, then transaction, then component.
			btEntity = findBusinessTransactionByName(BusinessTransactionDescriptor.mmName(btPrefix));
		}
		catch (ConstructNotFoundException e)
		{
			// oh well : we will create a business transaction...
		}
		catch (BadlyFormedNameException e)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_BusinessTransactionNameError", btPrefix.getPathURL()));
			return null;
		}
		if (btEntity == null)
		{
			// Returns null if either the transaction or its business service could not be created.
			btEntity = createBusinessTransaction(btPrefix);
		}
		if (btEntity == null)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBusinessTransactionError", btPrefix.getPathURL()));
			return null;
		}
		try
		{
			// The component is named by the last segment and is attached to the transaction found
			// or created above.
			BusinessTxnComponentDescriptor btcDesc = BusinessTxnComponentDescriptor.fromName(btcPrefix.getLastSegment(),
																								  btEntity.getMapEntityID(),
																								  btEntity.getCurrentMapEntityDescriptor());
			return (ThornhillMapEntity<ESEBusinessTxnComponentID, BusinessTxnComponentDescriptor>)
					createRemoteConstructOnServer(btcDesc, 0);
		}
		catch (Exception e)
		{
			// The error names the full component prefix, not the parent's prefix.
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBusinessTransactionCompError", btcPrefix.getPathURL()));
			return null;
		}
	}

	public ThornhillMapEntity<ESECustomerExperienceID, CustomerExperienceDescriptor> createCustomerExperience(AgentMetricPrefix cePrefix)
	{
		// Starts as null so the catch below can tell whether building the transaction prefix
		// failed.
		AgentMetricPrefix btPrefix = null;
		ThornhillMapEntity<ESEBusinessTransactionID, BusinessTransactionDescriptor> btEntity = null;
		try
		{
			// Rather than trimming segments, the transaction prefix is rebuilt as a fixed first
			// segment followed by segments 1 and 3 of the customer experience prefix. That prefix
			// then goes through the same lookup and create path as a business transaction.
			btPrefix = AgentMetricPrefix.getAgentMetricPrefix(new String[]{"By Business Service", cePrefix.getSegment(1), cePrefix.getSegment(3)});
			btEntity = findBusinessTransactionByName(BusinessTransactionDescriptor.mmName(btPrefix));
		}
		catch (ConstructNotFoundException e)
		{
			// oh well : we will create a business transaction under a business service...
		}
		catch (BadlyFormedNameException e)
		{
			// btPrefix is still null when building it failed
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_BusinessTransactionNameError", (btPrefix != null ? btPrefix : cePrefix).getPathURL()));
			// Nothing is created if the transaction name cannot be formed.
			return null;
		}
		// btPrefix was assigned before the lookup, so when the lookup misses it is non-null here
		// and can be passed on to createBusinessTransaction.
		if (btEntity == null)
		{
			// This may also create the transaction's business service, as in
			// createBusinessTransaction.
			btEntity = createBusinessTransaction(btPrefix);
		}
		if (btEntity == null)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBusinessTransactionError", btPrefix.getPathURL()));
			return null;
		}
		try
		{
			// The descriptor comes only from the transaction's ID and descriptor. No segment of
			// cePrefix is used in it, so the customer experience is identified through its
			// transaction.
			CustomerExperienceDescriptor ceDesc = CustomerExperienceDescriptor.fromBT(btEntity.getMapEntityID(),
																						  btEntity.getCurrentMapEntityDescriptor());
			return (ThornhillMapEntity<ESECustomerExperienceID, CustomerExperienceDescriptor>)
					createRemoteConstructOnServer(ceDesc, 0);
		}
		catch (Exception e)
		{
			// The error reports the customer experience prefix the caller passed in.
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateCustomerExperienceError", cePrefix.getPathURL()));
			return null;
		}
	}

	public ThornhillMapEntity<ESEFrontendID, FrontendDescriptor> createFrontend(AgentMetricPrefix fePrefix)
	{
		// As with createBusinessService, this does not check whether the frontend already exists.
		// createFrontendHealth and createBackendCallGroupByFE look it up first.
		FrontendDescriptor feDesc;
		try
		{
			 // Parsing the prefix and the server call share one catch, so the caller cannot tell
			 // which of them failed.
			 feDesc = FrontendDescriptor.fromAppMapMetric(fePrefix);
			return (ThornhillMapEntity<ESEFrontendID, FrontendDescriptor>)
					createRemoteConstructOnServer(feDesc, 0);
		}
		catch (Exception e)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateFrontendError", fePrefix.getPathURL()));
			return null;
		}
	}

	public ThornhillMapEntity<ESEFrontendHealthID, FrontendHealthDescriptor> createFrontendHealth(AgentMetricPrefix feHealthPrefix)
	{
		// The frontend prefix is the health prefix without its last segment. That last segment is
		// not used further, because the health descriptor is built from the frontend alone.
		AgentMetricPrefix fePrefix = feHealthPrefix.getPrefixPathIncludingSegmentN(feHealthPrefix.getSegmentCount() - 2);
		ThornhillMapEntity<ESEFrontendID, FrontendDescriptor> feEntity = null;
		try
		{
			// A missing frontend is created below. A malformed name ends the call with a logged
			// error.
			feEntity = findFrontendByName(FrontendDescriptor.mmName(fePrefix));
		}
		catch (ConstructNotFoundException e)
		{
			// oh well : we will create a front-end...
		}
		catch (BadlyFormedNameException e)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_FrontendNameError", fePrefix.getPathURL()));
			return null;
		}
		if (feEntity == null)
		{
			feEntity = createFrontend(fePrefix);
		}
		// Covers a failed createFrontend, which has already logged its own error.
		if (feEntity == null)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateFrontendError", fePrefix.getPathURL()));
			return null;
		}
		try
		{
			// The health entity is tied to the frontend by the frontend's ID and current
			// descriptor.
			FrontendHealthDescriptor feHealthDesc = FrontendHealthDescriptor.fromFrontend(feEntity.getMapEntityID(),
																						  feEntity.getCurrentMapEntityDescriptor());
			return (ThornhillMapEntity<ESEFrontendHealthID, FrontendHealthDescriptor>)
					createRemoteConstructOnServer(feHealthDesc, 0);
		}
		catch (Exception e)
		{
			// This error names the frontend prefix, not the health prefix.
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateFrontendHealthError", fePrefix.getPathURL()));
			return null;
		}
	}

	public ThornhillMapEntity<ESEBackendCallGroupByFEID, BackendCallGroupByFEDescriptor> createBackendCallGroupByFE(AgentMetricPrefix becgPrefix)
	{
		// Trims the last segment to find the owning frontend, the same way createFrontendHealth
		// does.
		AgentMetricPrefix fePrefix = becgPrefix.getPrefixPathIncludingSegmentN(becgPrefix.getSegmentCount() - 2);
		ThornhillMapEntity<ESEFrontendID, FrontendDescriptor> feEntity = null;
		try
		{
			// A missing frontend is not an error: control falls through to createFrontend.
			feEntity = findFrontendByName(FrontendDescriptor.mmName(fePrefix));
		}
		catch (ConstructNotFoundException e)
		{
			// oh well : we will create a front-end...
		}
		catch (BadlyFormedNameException e)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_FrontendNameError", fePrefix.getPathURL()));
			return null;
		}
		if (feEntity == null)
		{
			feEntity = createFrontend(fePrefix);
		}
		if (feEntity == null)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateFrontendError", fePrefix.getPathURL()));
			return null;
		}
		try
		{
			// Like frontend health, the call group is built only from its frontend, with no name
			// of its own taken from the prefix.
			BackendCallGroupByFEDescriptor becgDesc = BackendCallGroupByFEDescriptor.fromFrontend(feEntity.getMapEntityID(),
																								  feEntity.getCurrentMapEntityDescriptor());
			return (ThornhillMapEntity<ESEBackendCallGroupByFEID, BackendCallGroupByFEDescriptor>)
					createRemoteConstructOnServer(becgDesc, 0);
		}
		catch (Exception e)
		{
			// Logged with the call group prefix given by the caller.
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBackendCallGroupError", becgPrefix.getPathURL()));
			return null;
		}
	}

	public ThornhillMapEntity<ESEBackendCallByFEID, BackendCallByFEDescriptor> createBackendCallByFE(AgentMetricPrefix becPrefix)
	{
		// The parent of a backend call is its call group, found by dropping the last segment.
		// Because the group in turn hangs off a frontend, one call can create up to three
		// entities: frontend, group, then the call.
		AgentMetricPrefix becgPrefix = becPrefix.getPrefixPathIncludingSegmentN(becPrefix.getSegmentCount() - 2);
		ThornhillMapEntity<ESEBackendCallGroupByFEID, BackendCallGroupByFEDescriptor> becgEntity = null;
		try
		{
			// findBackendCallGroupByName rejects a name that belongs to another kind of entity, so
			// that case also leads to creating a group.
			becgEntity = findBackendCallGroupByName(BackendCallGroupByFEDescriptor.mmName(becgPrefix));
		}
		catch (ConstructNotFoundException e)
		{
			// oh well : we will create a backend call group...
		}
		catch (BadlyFormedNameException e)
		{
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_BackendCallGroupNameError", becgPrefix.getPathURL()));
			return null;
		}
		if (becgEntity == null)
		{
			// createBackendCallGroupByFE trims one more segment to reach the frontend and creates
			// it if it is missing.
			becgEntity = createBackendCallGroupByFE(becgPrefix);
		}
		if (becgEntity == null)
		{
			// Reached when the group could not be found or created, and also after any failure
			// further up the chain.
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBackendCallGroupError", becgPrefix.getPathURL()));
			return null;
		}
		try
		{
			// The backend call is named by the last segment of its prefix and is placed under the
			// group's ID and descriptor.
			BackendCallByFEDescriptor becDesc = BackendCallByFEDescriptor.fromName(becPrefix.getLastSegment(),
																						  (ESEBackendCallGroupByFEID) becgEntity.getMapEntityID(),
																						  (BackendCallGroupByFEDescriptor)becgEntity.getCurrentMapEntityDescriptor());
			return (ThornhillMapEntity<ESEBackendCallByFEID, BackendCallByFEDescriptor>)
					createRemoteConstructOnServer(becDesc, 0);
		}
		catch (Exception e)
		{
			// Any failure in building the descriptor or in the server request returns null after
			// this message.
			getModuleFeedback().error(Messages.getString("MapEntityManager.Log_CreateBackendCallError", becPrefix.getPathURL()));
			return null;
		}
	}
}
