package com.dorratra.introscope.console.thornhill.ui.snmp;

import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.manager.snmp.SnmpCollectionManager;
import com.dorratra.introscope.console.thornhill.manager.snmp.ThornhillSnmpCollection;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.snmp.SnmpException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;

import java.awt.Component;

import javax.swing.JFrame;

import org.eclipse.core.runtime.Platform;

/**
 * UI manager for SNMP Collections.
 */
public class SnmpCollectionManagerUserInterface extends ABundledConstructManagerUserInterface
{

	/**
	 * Creates a new SnmpCollectionManagerUserInterface
	 * 
	 * @param genericServices
	 *            the IGenericServices implementation.
	 * @param userInterface
	 *            the management console ThornhillUserInterface implementation.
	 * @param snmpCollectionManager
	 *            the management console SnmpCollectionManager instance.
	 */
	public SnmpCollectionManagerUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface,
			SnmpCollectionManager snmpCollectionManager)
	{
		super(genericServices, userInterface, snmpCollectionManager);

		/**
		 * register adapter for the type ThornhillSnmpCollection, which delegates to the
		 * SnmpAdapterFactory.
		 */
		Platform.getAdapterManager().registerAdapters(new SnmpAdapterFactory(), ThornhillSnmpCollection.class);
	}

	/**
	 * Adapter factory to get the proper selectables implementations for the
	 * ThornhillSnmpCollection.
	 */
	private class SnmpAdapterFactory extends AThornhillItemAdapterFactory
	{

		protected ASelectable getSelectable(Object adaptableObject)
		{
			// The cast holds because this factory is registered only for ThornhillSnmpCollection.
			// The parent component is passed as null.
			return new ThornhillSnmpCollectionSelectable((ThornhillSnmpCollection)adaptableObject, getGenericServices(),
					null, SnmpCollectionManagerUserInterface.this);
		}
	}

	/**
	 * Returns the ThornhillConsoleManager used by this instance.
	 * 
	 * @return the ThornhillConsoleManager used by this instance.
	 */
	public SnmpCollectionManager getSnmpCollectionManager()
	{
		// The cast holds because the constructor hands an SnmpCollectionManager to the super
		// class.
		return (SnmpCollectionManager)getThornhillConsoleManager();
	}

	/**
	 * Publish the mibs for the snmp collections on the server.
	 * 
	 * @param snmpCollectionFrequency
	 *            the frequency for collection.
	 * @param mibTypesFlag
	 *            the mib types flag.
	 * @throws ServerNotAvailableException
	 *             the server is not available.
	 * @throws IllegalSessionException
	 *             the console has no or an illegal session
	 * @throws IllegalActivityException
	 *             the activity is not configured correctly
	 * @throws SnmpException
	 *             the SNMP daemon has an error
	 */
	public void publishMibOnServer(Frequency snmpCollectionFrequency, Integer mibTypesFlag)
			throws ServerNotAvailableException, IllegalSessionException, IllegalActivityException, SnmpException
	{
		getSnmpCollectionManager().publishMibOnServer(snmpCollectionFrequency, mibTypesFlag);
	}

	/**
	 * Returns a new compound extended action which creates a new snmp collection from the metric
	 * parameter passed along.
	 * 
	 * @param parentComponent
	 *            the parent component used by the action for modal dialog presentation
	 * @param metric
	 *            the Thornhill metric which will form the basis for the new snmp collection.
	 * 
	 * @return a new compound extended action which creates a new snmp collection from the metric
	 *         parameter passed along.
	 */
	public IExtendedAction getCreateSnmpCollectionFromMetricAction(Component parentComponent, ThornhillMetric metric)
	{
		// Caps the metric's part of the action name at 35 characters, with the localized marker
		// showing where it was cut.
		String truncatedMetricName = metric.getTruncatedName(35,
				getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));

		String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"New_Wrapping_Construct_Action_Name", new String[]
				{getThornhillUserInterface().getItemTypeName(SnmpCollectionItemType.kSnmpCollectionItemType),
						metric.getTypeNameSingularLocalizedString(getStringLocalizer()), truncatedMetricName});

		String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Power_Create_Construct_Dialog_Title", new String[]
				{getThornhillUserInterface().getItemTypeName(SnmpCollectionItemType.kSnmpCollectionItemType),
						getThornhillUserInterface().getItemTypeName(MetricItemType.kMetricItemType)});

		CompoundExtendedAction snmpCollectionFromMetricAction = new CompoundExtendedAction(actionName);
		// Order matters: the grouping built around the metric is created first, then the construct
		// is forced inactive, and only then is the SNMP collection built from the creation
		// parameters that step left behind.
		snmpCollectionFromMetricAction.addExtendedAction(getThornhillUserInterface()
				.getMetricGroupingUI()
				.getPromptAndCreateWrappingConstructAction(MetricGroupingItemType.kMetricGroupingItemType,
						parentComponent, actionName, metric,
						metric.getOwningThornhillAgent().getThornhillDomain().getDomain(), dialogTitle));
		snmpCollectionFromMetricAction.addExtendedAction(getEnforceConstructInitiallyInactiveAction());
		// Must stay last because it consumes the grouping parameters produced by the steps before
		// it.
		snmpCollectionFromMetricAction.addExtendedAction(getCreateSnmpCollectionFromMetricGroupCreationParametersAction());

		return snmpCollectionFromMetricAction;
	}

	/**
	 * Returns a new compound extended action which creates a new snmp collection from the metric
	 * path parameter passed along.
	 * 
	 * @param parentComponent
	 *            the parent component used by the action for modal dialog presentation
	 * @param metricPath
	 *            the Thornhill metricPath which will form the basis for the new snmp collection.
	 * 
	 * @return a new compound extended action which creates a new snmp collection from the metric
	 *         path parameter passed along.
	 */
	public IExtendedAction getCreateSnmpCollectionFromMetricPathAction(Component parentComponent,
			ThornhillMetricPath metricPath)
	{
		// Same three-step sequence as the metric action, with the path as the wrapped item and its
		// own item type in the dialog title.
		String truncatedMetricPathName = metricPath.getTruncatedName(35,
				getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));

		String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"New_Wrapping_Construct_Action_Name", new String[]
				{getThornhillUserInterface().getItemTypeName(SnmpCollectionItemType.kSnmpCollectionItemType),
						metricPath.getTypeNameSingularLocalizedString(getStringLocalizer()),
						truncatedMetricPathName});

		String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Power_Create_Construct_Dialog_Title", new String[]
				{getThornhillUserInterface().getItemTypeName(SnmpCollectionItemType.kSnmpCollectionItemType),
						getThornhillUserInterface().getItemTypeName(MetricPathItemType.kMetricPathItemType)});

		CompoundExtendedAction snmpCollectionFromMetricPathAction = new CompoundExtendedAction(actionName);
		snmpCollectionFromMetricPathAction.addExtendedAction(getThornhillUserInterface()
				.getMetricGroupingUI()
				.getPromptAndCreateWrappingConstructAction(MetricGroupingItemType.kMetricGroupingItemType,
						parentComponent, actionName, metricPath,
						metricPath.getOwningThornhillAgent().getThornhillDomain().getDomain(), dialogTitle));
		snmpCollectionFromMetricPathAction.addExtendedAction(getEnforceConstructInitiallyInactiveAction());
		snmpCollectionFromMetricPathAction.addExtendedAction(getCreateSnmpCollectionFromMetricGroupCreationParametersAction());

		return snmpCollectionFromMetricPathAction;
	}

	/**
	 * Returns the editor panel for the given SNMP collection item.
	 */
	public AEditorPanel getEditorPanel(IThornhillItem item)
	{
		// Expects a ThornhillSnmpCollection; any other item type fails the cast with a
		// ClassCastException.
		return new SnmpCollectionEditorPanel(getGenericServices(), getThornhillUserInterface(),
				(ThornhillSnmpCollection)item);
	}

	/**
	 * Returns whether the mib name is valid.
	 * 
	 * @param mibName
	 *            the mib name to validate.
	 * @return whether the mib name is valid.
	 */
	public static boolean isValidMibName(String mibName)
	{
		// A null mibName throws NullPointerException here. Valid examples: "A", "My-Mib1".
		// Invalid: "" and "my-mib" (first character not an upper-case letter), "A-" (trailing
		// hyphen), "A--B" (double hyphen), "A_B" (underscore).
		char[] chars = mibName.toCharArray();
		// The length check must come first, since the checks below read chars[0] and chars[length
		// - 1].
		if (chars.length < 1 || chars.length > 250)
			return false;

		// The first character must be an ASCII upper-case letter; digits and hyphens are allowed
		// only after it.
		if ('A' > chars[0] || chars[0] > 'Z')
			return false;

		if (chars[chars.length - 1] == '-')
			return false;

		// Only ASCII letters, digits and '-' are accepted. Any other character, including a space
		// or a non-ASCII letter, fails the name.
		for (int i = 0; i < chars.length; i++)
		{
			if (('A' > chars[i] || chars[i] > 'Z') && ('a' > chars[i] || chars[i] > 'z') && ('0' > chars[i] || chars[i] > '9') && '-' != chars[i])
				return false;
		}

		// The loop stops one before the end so chars[i + 1] stays in range; a one-character name
		// skips it.
		for (int i = 0; i < chars.length - 1; i++)
		{
			if (chars[i] == '-' && chars[i + 1] == '-')
				return false;
		}

		return true;

	}

	/**
	 * {@inheritDoc}
	 */
	public IExtendedAction getPromptAndCreateNewConstructAction(JFrame hostingFrame, ItemType constructItemType)
	{
		CompoundExtendedAction createSnmpCollectionAction;

		String actionName = getNewActionLocalizedName(constructItemType);
		String dialogTitle = actionName;

		try
		{
			BundledConstructSimpleCreationParameters initialCreationParams = getThornhillUserInterface()
					.getMetricGroupingUI()
					.getBundledConstructTrackingConsoleManager()
					.getInitialSimpleCreationParams(MetricGroupingItemType.kMetricGroupingItemType, actionName, 1);

			createSnmpCollectionAction = new CompoundExtendedAction(actionName);

			// Prompts for a new metric grouping, not an SNMP collection; the collection is derived
			// from it by the last step.
			createSnmpCollectionAction.addExtendedAction(getThornhillUserInterface().getMetricGroupingUI().getPromptAndCreateAction(
					hostingFrame, MetricGroupingItemType.kMetricGroupingItemType, actionName, initialCreationParams, dialogTitle));

			createSnmpCollectionAction.addExtendedAction(getEnforceConstructInitiallyInactiveAction());

			createSnmpCollectionAction.addExtendedAction(getCreateSnmpCollectionFromMetricGroupCreationParametersAction());
		}
		catch (UnknownItemTypeException e)
		{
			// The helper returns the exception, and throwing it here ends this branch. That keeps
			// createSnmpCollectionAction definitely assigned at the return.
			throw reportAndThrowUnknownItemTypeException(hostingFrame, e);
		}

		return createSnmpCollectionAction;
	}

	/**
	 * Returns a compound action which creates the new snmp collection from the parameters of the last
	 * created metric grouping.
	 * 
	 * @return a compound action which creates the new snmp collection from the parameters of the last
	 *         created metric grouping.
	 */
	private IExtendedAction getCreateSnmpCollectionFromMetricGroupCreationParametersAction()
	{
		// Wraps a single action so callers receive a compound action that can be chained like the
		// others.
		CompoundExtendedAction action = new CompoundExtendedAction();

		action.addExtendedAction(getThornhillUserInterface().getSnmpCollectionUI()
				.getBundledConstructTrackingConsoleManager()
				.getCreateWrappingConstructFromPartialCreationParametersAction(SnmpCollectionItemType.kSnmpCollectionItemType));

		return action;
	}

	/**
	 * Returns a new compound extended action which creates a new snmp collection from the rule
	 * parameter passed along.
	 * 
	 * @param parentComponent
	 *            the parent component used by the action for modal dialog presentation
	 * @param metricGrouping
	 *            the Thornhill rule which will form the basis for the new SNMP collection.
	 * @return a new compound extended action which creates a new SNMP collection from the rule
	 *         parameter passed along.
	 */
	public IExtendedAction getCreateSnmpCollectionFromRuleAction(Component parentComponent,
			ThornhillMetricGrouping metricGrouping)
	{
		String truncatedMetricGroupingName = metricGrouping.getTruncatedName(35,
				getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));

		String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"New_Wrapping_Construct_Action_Name", new String[]
				{getThornhillUserInterface().getItemTypeName(SnmpCollectionItemType.kSnmpCollectionItemType),
						metricGrouping.getTypeNameSingularLocalizedString(getStringLocalizer()),
						truncatedMetricGroupingName});

		String dialogTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Power_Create_Construct_Dialog_Title", new String[]
				{getThornhillUserInterface().getItemTypeName(SnmpCollectionItemType.kSnmpCollectionItemType),
						getThornhillUserInterface().getItemTypeName(MetricGroupingItemType.kMetricGroupingItemType)});

		// A grouping already exists here, so the SNMP collection wraps it directly. No grouping
		// prompt or inactive step is chained, and the domain comes from the grouping rather than
		// from an owning agent.
		return getPromptAndCreateWrappingConstructAction(SnmpCollectionItemType.kSnmpCollectionItemType,
				parentComponent, actionName, metricGrouping, metricGrouping.getThornhillDomain().getDomain(),
				dialogTitle);
	}

}
