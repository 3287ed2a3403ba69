/*
 * Provides the console's user-interface side of metric groupings: it registers an adapter that
 * turns ThornhillMetricGrouping objects into selectables, supplies their editor panel and
 * contextual commands, and builds the extended actions that create groupings. A grouping can be
 * created in one of two ways. The first prompts the user with a dialog seeded from a metric,
 * metric path or application, preceded by a creation-permission check for the owning domain. The
 * second uses a two-step compound action. Its first step builds a grouping descriptor from an
 * OldMetricSpecifier and marks it as its product. Its second step takes that descriptor through
 * IExtendedAction_setConsumable, creates the grouping on the server, and can undo this by deleting
 * the grouping by its ID.
 */
package com.dorratra.introscope.console.thornhill.ui.metricgrouping;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructWrappingCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IMetricSpecifierFactory;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingCreationInfo;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructInUseException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;

/**
 * This class allows the user interface to manipulate metric groupings.
 */
public class MetricGroupingManagerUserInterface extends ABundledConstructManagerUserInterface implements KThornhillUserInterfaceConstants {
	/**
	 * Each instance registers its own adapter factory with the Eclipse adapter manager, so a
	 * metric grouping adapted there yields a selectable tied to this interface object.
	 */
	public MetricGroupingManagerUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface, MetricGroupingManager metricGroupingManager) {
		super(genericServices, userInterface, metricGroupingManager);
		
		IAdapterFactory adapterFactory = new AThornhillItemAdapterFactory()
		{
			// The cast holds because the factory is registered for ThornhillMetricGrouping only.
			// An object of any other type reaching here would fail with ClassCastException.
			protected ASelectable getSelectable(Object adaptableObject) 
			{
				ThornhillMetricGrouping mg = (ThornhillMetricGrouping)adaptableObject;
				return new ThornhillMetricGroupingSelectable(mg, genericServices, null, MetricGroupingManagerUserInterface.this);
			}
		};
		
		// Registration is keyed on the ThornhillMetricGrouping class, so the adapter manager
		// consults this factory for instances of that class.
		Platform.getAdapterManager().registerAdapters(adapterFactory, ThornhillMetricGrouping.class);
	}
	
	/**
	 * The item is cast to ThornhillMetricGrouping, so any other kind of item fails with
	 * ClassCastException.
	 */
	public AEditorPanel getEditorPanel(IThornhillItem item) {
		return new MetricGroupingEditorPanel(getGenericServices(), getThornhillUserInterface(), (ThornhillMetricGrouping)item);
	}
	
	/**
	 * Initial parameters are always built for the metric-grouping item type, whatever itemType is
	 * passed. The itemType argument only reaches the prompt action.
	 */
	public IExtendedAction getPromptAndCreateNewConstructAction(Component parentComponent, ItemType itemType, String actionName, String dialogTitle) {
		final ABundledConstructTrackingConsoleManager mgr = getBundledConstructTrackingConsoleManager();
		try {
			final BundledConstructSimpleCreationParameters initialCreationParams = mgr.getInitialSimpleCreationParams(MetricGroupingItemType.kMetricGroupingItemType, actionName, 1);
	
			return getPromptAndCreateAction(parentComponent, itemType, actionName, initialCreationParams, dialogTitle);
		}
		catch (UnknownItemTypeException e) {
			// The helper returns the exception rather than throwing it, and the throw here makes
			// the method end without a normal return.
			throw reportAndThrowUnknownItemTypeException(parentComponent, e);
		}
	}

	/**
	 * The constructor hands a MetricGroupingManager to the base class, and this cast expects that
	 * same manager back.
	 */
	public MetricGroupingManager getMetricGroupingManager() {
		return (MetricGroupingManager)getThornhillConsoleManager();
	}
	/**
	 * The second step of the descriptor-based creation chain. It consumes an
	 * ESEMetricGroupingDescriptor, produces a MetricGroupingCreationInfo, and being two-way it can
	 * undo the creation.
	 */
	private class NewMetricGroupingFromDescriptorAction extends ATwoWayExtendedAction {
		private static final long serialVersionUID = 845081294778956108L;

		NewMetricGroupingFromDescriptorAction() {
			setIsProducer(true);
			setIsConsumer(true);
		}
		/**
		 * fMetricGroupingDescriptor must be set through IExtendedAction_setConsumable before this
		 * runs. Otherwise it is null when passed to the server. The ID from the server result is
		 * stored together with the descriptor so that undo knows what to delete.
		 */
		public void doTriggerAction(ActionEvent event) throws ExtendedActionException {
			try {
				final ESEMetricGroupingID metricGroupingID = (ESEMetricGroupingID)getMetricGroupingManager().createRemoteConstructOnServer(fMetricGroupingDescriptor, 1).getConstructID();
				fMetricGroupingCreationInfo = new MetricGroupingCreationInfo(fMetricGroupingDescriptor, metricGroupingID);
			}
			catch (Exception e) {
				// Any failure, checked or runtime, is converted to an ExtendedActionException
				// carrying localized text.
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}

		/**
		 * Deletes the grouping by the ID recorded at trigger time. If the trigger failed,
		 * fMetricGroupingCreationInfo is still null, and the resulting NullPointerException is
		 * caught and converted below like any other failure.
		 */
		public void doUndoAction() throws ExtendedActionException {
			try {
				deleteMetricGrouping(fMetricGroupingCreationInfo.getMetricGroupingID());
			}
			catch (Exception e) {
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}

		public Object IExtendedAction_getProduct() {
			return fMetricGroupingCreationInfo;
		}

		public void IExtendedAction_setConsumable(Object consumable) {
			// The assert only runs with assertions enabled. Without them a wrong type surfaces as
			// a ClassCastException on the cast.
			assert (consumable instanceof ESEMetricGroupingDescriptor);
			fMetricGroupingDescriptor = (ESEMetricGroupingDescriptor)consumable;
		}
		/**
		 * The clone receives the same descriptor and creation-info references, not copies of those
		 * objects.
		 */
		public Object clone ( ) throws CloneNotSupportedException {
			NewMetricGroupingFromDescriptorAction newMetricGroupingFromDescriptorAction = (NewMetricGroupingFromDescriptorAction) super.clone();
			newMetricGroupingFromDescriptorAction.fMetricGroupingDescriptor = this.fMetricGroupingDescriptor;
			newMetricGroupingFromDescriptorAction.fMetricGroupingCreationInfo = this.fMetricGroupingCreationInfo;
			return newMetricGroupingFromDescriptorAction;
		}
		private ESEMetricGroupingDescriptor fMetricGroupingDescriptor;
		private MetricGroupingCreationInfo fMetricGroupingCreationInfo;
	}

	/**
	 * The first step of the creation chain, turning a full attribute specifier into a
	 * metric-grouping descriptor. It produces that descriptor but cannot be undone, since nothing
	 * is created on the server yet.
	 */
	private class NewDescriptorFromFullAttributeSpecAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 2445497212766467556L;
		NewDescriptorFromFullAttributeSpecAction(boolean useMMAgentExpressions, OldMetricSpecifier fullAttributeSpecifier, String name, ESEModuleID moduleID) {
			super("NewDescriptorFromFullAttributeSpecAction");
			setIsProducer(true);
			fUseMMAgentExpressions = useMMAgentExpressions;
			fFullAttributeSpecifier = fullAttributeSpecifier;
			// A specifier given at construction is fixed. Only when it is null does the action
			// become a consumer and wait for a specifier through IExtendedAction_setConsumable.
			fFullAttributeSpecifierFixed = (fFullAttributeSpecifier != null);
			fName = name;
			fModuleID = moduleID;
			if (!fFullAttributeSpecifierFixed) {
				setIsConsumer(true);
			}
		}
		/**
		 * By trigger time a specifier must exist, either fixed at construction or received as a
		 * consumable. Otherwise the manager is called with null.
		 */
		public void doTriggerAction(ActionEvent event) throws ExtendedActionException {
			assert (fFullAttributeSpecifier != null);
			try {
				fMetricGroupingDescriptor = getMetricGroupingManager().createMetricGroupingDescriptorFromFullAttributeSpec(fUseMMAgentExpressions, fFullAttributeSpecifier, fName, fModuleID);
			}
			catch (Exception e) {
				// Failures from building the descriptor are converted to an
				// ExtendedActionException in the same way as in the server-creation step.
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}
		public Object IExtendedAction_getProduct() {
			return fMetricGroupingDescriptor;
		}
		/**
		 * When the specifier was fixed at construction, any consumable offered is ignored.
		 */
		public void IExtendedAction_setConsumable(Object consumable) {
			if (!fFullAttributeSpecifierFixed) {
				assert (consumable instanceof OldMetricSpecifier);
				fFullAttributeSpecifier = (OldMetricSpecifier)consumable; 
			}
		}
		/**
		 * Only the descriptor and specifier are reassigned on the clone. The other fields are not
		 * touched here.
		 */
		public Object clone ( ) throws CloneNotSupportedException {
			NewDescriptorFromFullAttributeSpecAction clonedAction = (NewDescriptorFromFullAttributeSpecAction) super.clone();
			clonedAction.fMetricGroupingDescriptor = this.fMetricGroupingDescriptor;
			clonedAction.fFullAttributeSpecifier = this.fFullAttributeSpecifier;
			return clonedAction;
		}
		private ESEMetricGroupingDescriptor fMetricGroupingDescriptor;
		private boolean fUseMMAgentExpressions;
		private OldMetricSpecifier fFullAttributeSpecifier;
		private boolean fFullAttributeSpecifierFixed;
		private String fName;
		private ESEModuleID fModuleID;
	}

	/**
	 * metricGroupingRawMaterial must have at least one element, and every element
	 * must be an IMetricSpecifierFactory.
	 */
	public IExtendedAction getNewMetricGroupingFromThornhillItemListAction(String actionName, IThornhillItem[] metricGroupingRawMaterial, ThornhillBundle thornhillBundle) {
		// Besides the documented precondition, element 0 is read later for the grouping's name, so
		// an empty array cannot be used.
		Assertion.wilyAssert(metricGroupingRawMaterial.length > 0);
		OldMetricSpecifier[] specList = new OldMetricSpecifier[metricGroupingRawMaterial.length];
		for (int x = 0; x < metricGroupingRawMaterial.length; x ++ ) {
			IThornhillItem currentItem = metricGroupingRawMaterial[x];
			// Each item must supply its own specifier. Any item that cannot do so aborts the whole
			// build with InternalException before any action exists.
			if (!(currentItem instanceof IMetricSpecifierFactory)) {
				throw new InternalException();
			}
			OldMetricSpecifier newSpecElement = ((IMetricSpecifierFactory)currentItem).getNewMetricSpecifier();
			specList[x] = newSpecElement;
		}
		// The grouping is named after the first item only. For example, items [A, B] give a
		// grouping named with A's simple name.
		String metricGroupingName = metricGroupingRawMaterial[0].getSimpleName();
		OldMetricSpecifier fullAttrSpec = null;
		try {
			// All per-item specifiers are merged into one specifier. A descriptor error during the
			// merge is reported as InternalException.
			fullAttrSpec = new OldMetricSpecifier(specList);
		}
		catch (ESEDescriptorException e) {
			throw new InternalException();
		}
		// Every item-based creation path below passes false here, so none of them asks for MM
		// agent expressions.
		boolean useMMAgentExpressions = false;
		return getNewMetricGroupingFromFullAttributeSpecAction(actionName, useMMAgentExpressions, fullAttrSpec, metricGroupingName, thornhillBundle);
	}

	/**
	 * The descriptor action is added before the server-creation action because the second needs
	 * the descriptor the first produces. The bundle's module ID decides which module the new
	 * grouping belongs to.
	 */
	public IExtendedAction getNewMetricGroupingFromFullAttributeSpecAction(String actionName, boolean useMMAgentExpressions, OldMetricSpecifier fullAttrSpec,String metricGroupingName, ThornhillBundle thornhillBundle) {
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);
		action.addExtendedAction(new NewDescriptorFromFullAttributeSpecAction(useMMAgentExpressions, fullAttrSpec, metricGroupingName, thornhillBundle.getModuleID()) );	
		action.addExtendedAction(new NewMetricGroupingFromDescriptorAction());

		return action;
	}

	/**
	 * Same as the list-based path but for one metric, whose simple name and specifier are used
	 * directly without merging.
	 */
	public IExtendedAction getNewMetricGroupingFromThornhillMetricAction(String actionName, ThornhillMetric metric, ThornhillBundle thornhillBundle) {
		String metricGroupingName = metric.getSimpleName();
		OldMetricSpecifier fullAttrSpec = metric.getNewMetricSpecifier();
		boolean useMMAgentExpressions = false;
		return getNewMetricGroupingFromFullAttributeSpecAction(actionName, useMMAgentExpressions, fullAttrSpec, metricGroupingName, thornhillBundle);
	}
	
	/**
	 * The metric-path counterpart of the single-metric builder, also with MM agent expressions
	 * turned off.
	 */
	public IExtendedAction getNewMetricGroupingFromThornhillMetricPathAction(String actionName, ThornhillMetricPath metricPath, ThornhillBundle thornhillBundle) {
		String metricGroupingName = metricPath.getSimpleName();
		OldMetricSpecifier fullAttrSpec = metricPath.getNewMetricSpecifier();
		boolean useMMAgentExpressions = false;
		return getNewMetricGroupingFromFullAttributeSpecAction(actionName, useMMAgentExpressions, fullAttrSpec, metricGroupingName, thornhillBundle);
	}

	/**
	 * The agent counterpart. The whole agent's specifier becomes the grouping's rule and the
	 * agent's simple name becomes its name.
	 */
	public IExtendedAction getNewMetricGroupingFromThornhillAgentAction(String actionName, ThornhillAgent agent, ThornhillBundle thornhillBundle) {
		String metricGroupingName = agent.getSimpleName(); 
		OldMetricSpecifier fullAttrSpec = agent.getNewMetricSpecifier();
		boolean useMMAgentExpressions = false;
		return getNewMetricGroupingFromFullAttributeSpecAction(actionName, useMMAgentExpressions, fullAttrSpec, metricGroupingName, thornhillBundle);
	}

	/**
	 * Builds a prompting creation action seeded with wrapping parameters from the metric. The
	 * permission check for the metric's owning domain is added ahead of the prompt action.
	 */
	public IExtendedAction getCreateMetricGroupingFromMetricAction(final Component parentComponent, final ThornhillMetric metric) {
		BundledConstructWrappingCreationParameters initialCreationParameters = getMetricGroupingManager().getInitialWrappingCreationParams(MetricGroupingItemType.kMetricGroupingItemType, metric);
		// Long names are cut to 35 characters with the localized truncation marker, so the action
		// name stays bounded.
		final String truncatedMetricName = metric.getTruncatedName(35, getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
		// The action name combines three parts: the metric-grouping type name, the localized
		// singular type name of the source item, and the truncated name.
		final String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("New_Wrapping_Construct_Action_Name", getThornhillUserInterface().getItemTypeName(MetricGroupingItemType.kMetricGroupingItemType), metric.getTypeNameSingularLocalizedString(getStringLocalizer()), truncatedMetricName);
		// The dialog title pairs the metric-grouping type name with the metric item type name.
		final String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Power_Create_Construct_Dialog_Title", getThornhillUserInterface().getItemTypeName(MetricGroupingItemType.kMetricGroupingItemType), getThornhillUserInterface().getItemTypeName(MetricItemType.kMetricItemType));
		CompoundExtendedAction action = getCompoundActionWithPermissionAction(actionName, metric.getOwningThornhillAgent().getThornhillDomain().getDomain());

		action.addExtendedAction(getPromptAndCreateAction(parentComponent, MetricGroupingItemType.kMetricGroupingItemType, actionName, initialCreationParameters, dialogTitle));
		
		return action;
	}
	
	/**
	 * Identical in shape to the metric variant. Only the source object and the item type named in
	 * the dialog title differ.
	 */
	public IExtendedAction getCreateMetricGroupingFromMetricPathAction(final Component parentComponent, final ThornhillMetricPath metricPath) {
		BundledConstructWrappingCreationParameters initialCreationParameters = getMetricGroupingManager().getInitialWrappingCreationParams(MetricGroupingItemType.kMetricGroupingItemType, metricPath);
		final String truncatedMetricPathName = metricPath.getTruncatedName(35, getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
		final String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("New_Wrapping_Construct_Action_Name", getThornhillUserInterface().getItemTypeName(MetricGroupingItemType.kMetricGroupingItemType), metricPath.getTypeNameSingularLocalizedString(getStringLocalizer()), truncatedMetricPathName);
		final String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Power_Create_Construct_Dialog_Title", getThornhillUserInterface().getItemTypeName(MetricGroupingItemType.kMetricGroupingItemType), getThornhillUserInterface().getItemTypeName(MetricPathItemType.kMetricPathItemType));
		CompoundExtendedAction action = getCompoundActionWithPermissionAction(actionName, metricPath.getOwningThornhillAgent().getThornhillDomain().getDomain());

		action.addExtendedAction(getPromptAndCreateAction(parentComponent, MetricGroupingItemType.kMetricGroupingItemType, actionName, initialCreationParameters, dialogTitle));
		
		return action;
	}
	
	/**
	 * Unlike the metric and metric-path variants, the source type shown in the action name and
	 * dialog title comes from the localized "Application_Noun" string. It is not taken from the
	 * item itself.
	 */
	public IExtendedAction getCreateMetricGroupingFromApplicationAction(final Component parentComponent, final ThornhillApplication application) {
		BundledConstructWrappingCreationParameters initialCreationParameters = getMetricGroupingManager().getInitialWrappingCreationParams(MetricGroupingItemType.kMetricGroupingItemType, application);
		final String truncatedMetricPathName = application.getTruncatedName(35, getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
		final String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("New_Wrapping_Construct_Action_Name", getThornhillUserInterface().getItemTypeName(MetricGroupingItemType.kMetricGroupingItemType), getStringLocalizer().IStringLocalizer_getLocalizedString("Application_Noun"), truncatedMetricPathName);
		final String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Power_Create_Construct_Dialog_Title", getThornhillUserInterface().getItemTypeName(MetricGroupingItemType.kMetricGroupingItemType), getStringLocalizer().IStringLocalizer_getLocalizedString("Application_Noun"));
		CompoundExtendedAction action = getCompoundActionWithPermissionAction(actionName, application.getOwningThornhillAgent().getThornhillDomain().getDomain());

		action.addExtendedAction(getPromptAndCreateAction(parentComponent, MetricGroupingItemType.kMetricGroupingItemType, actionName, initialCreationParameters, dialogTitle));
		
		return action;
	}
	
	/**
	 * The permission-enforcement action is always the first member. Callers append the prompt
	 * action after it, so the check precedes the prompt in the compound.
	 */
	private CompoundExtendedAction getCompoundActionWithPermissionAction(String actionName, final IDomain domain) {
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);
		action.addExtendedAction(getEnforceCreationPermissionsAction(domain));
		return action;
	}

	/**
	 * The base commands are extended with the alert and SNMP-collection actions.
	 * getCreateCalculatorFromRuleAction is not added to this list.
	 */
	public List getContextualCommands(Component parentComponent, IThornhillItem item) {
		List commandList = super.getContextualCommands(parentComponent, item);
		commandList.add(getCreateSimpleAlertFromMetricGroupingAction(parentComponent, item));
		commandList.add(getCreateSnmpCollectionFromRuleAction(parentComponent, item));
		return commandList;
	}
	
	/**
	 * Delegates to the alert interface. The item must be a ThornhillMetricGrouping, or the cast
	 * fails.
	 */
	public IExtendedAction getCreateSimpleAlertFromMetricGroupingAction(Component parentComponent, IThornhillItem item) {
		return getThornhillUserInterface().getAlertUI().getCreateSimpleAlertFromMetricGroupingAction(parentComponent, (ThornhillMetricGrouping)item);
	}
	
	/**
	 * Delegates to the SNMP-collection interface with the same cast requirement as the alert
	 * command.
	 */
	public IExtendedAction getCreateSnmpCollectionFromRuleAction(Component parentComponent, IThornhillItem item) {
		return getThornhillUserInterface().getSnmpCollectionUI().getCreateSnmpCollectionFromRuleAction(parentComponent, (ThornhillMetricGrouping)item);
	}
	
	/**
	 * Delegates to the calculator interface. The item must likewise be a ThornhillMetricGrouping.
	 */
	public IExtendedAction getCreateCalculatorFromRuleAction(Component parentComponent, IThornhillItem item) {
		return getThornhillUserInterface().getCalculatorUI().getCreateCalculatorFromRuleAction(parentComponent, (ThornhillMetricGrouping)item);
	}
	
	/**
	 * Used by the creation action's undo. The server-side exceptions declared here propagate to
	 * that caller, which converts them.
	 */
	private void deleteMetricGrouping(ESEMetricGroupingID metricGroupingID) throws ServerNotAvailableException, ConstructNotFoundException, ConstructInUseException, ConstructNotModifiableException, ESEPermissionException {
		getMetricGroupingManager().destroyConstructID(metricGroupingID);
	}
	
	/**
	 * The change is delegated to the grouping's own changeDescriptor. Name, descriptor, permission
	 * and server errors propagate to the caller unchanged.
	 */
	public void changeRule(ThornhillMetricGrouping metricGrouping, ESEMetricGroupingDescriptor newDescriptor) throws NameException,
		ConstructNotFoundException, ESEDescriptorException, ConstructNotModifiableException, ServerNotAvailableException, ESEPermissionException {
		metricGrouping.changeDescriptor(newDescriptor);
	}
	
	/**
	 * The inner action classes call this to localize the messages of exceptions they convert.
	 */
	protected IStringLocalizer getStringLocalizer() {
		return super.getStringLocalizer();
	}
	
}
