/*
 * Provides the calculator side of the Thornhill console UI: it registers an adapter factory that
 * turns calculator objects into selectables, supplies a calculator-specific editor panel, and
 * builds actions for creating calculators. Creating a new calculator is one compound action whose
 * steps run in the order they are added. First it prompts for and creates a metric grouping, then
 * it makes the construct start inactive, then it creates the calculator around the grouping. A
 * second path creates a calculator from an existing metric grouping through the shared
 * prompt-and-create helper, with localized names.
 */
package com.dorratra.introscope.console.thornhill.ui.calculator;

import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.calculator.CalculatorManager;
import com.dorratra.introscope.console.thornhill.manager.calculator.ThornhillCalculator;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;

import java.awt.Component;

import javax.swing.JFrame;

import org.eclipse.core.runtime.Platform;

/**
 * UserInterface for calculator manager: editor, and creation.
 */
public class CalculatorManagerUserInterface extends ABundledConstructManagerUserInterface {

	public CalculatorManagerUserInterface(
			IGenericServices genericServices,
			ThornhillUserInterface userInterface,
			CalculatorManager calculatorManager) {

		super(genericServices, userInterface, calculatorManager);

		// Each time this UI is constructed, another factory is registered with the Eclipse adapter
		// manager for ThornhillCalculator, so calculators can be adapted to selectables.
		Platform.getAdapterManager().registerAdapters(
				new CalculatorAdapterFactory(), ThornhillCalculator.class);
		// for selection util action acquisition
	}

	public CalculatorManager getCalculatorManager() {
		// The cast depends on a CalculatorManager having been handed to the superclass
		// constructor.
		return (CalculatorManager) getThornhillConsoleManager();
	}

	/**
	 * Helper for adaptation framework
	 */
	private class CalculatorAdapterFactory extends
			AThornhillItemAdapterFactory {

		/**
		 * The selectable is built with no parent component and is tied to this outer UI instance.
		 */
		protected ASelectable getSelectable(Object adaptableObject) {
			return new ThornhillCalculatorSelectable(
					(ThornhillCalculator) adaptableObject,
					CalculatorManagerUserInterface.this.getGenericServices(),
					null, CalculatorManagerUserInterface.this);
		}
	}

	/**
	 * Overrides superclass to provide more specific editor.
	 */
	public AEditorPanel getEditorPanel(IThornhillItem thornhillItem) {
		// Only ThornhillCalculator items are accepted; any other item type fails with a
		// ClassCastException at the cast.
		return new CalculatorEditorPanel(getGenericServices(),
				getThornhillUserInterface(), (ThornhillCalculator) thornhillItem);
	}

	/**
	 * Wraps a single step in a compound action: the calculator UI's tracking manager builds a
	 * calculator-type wrapping construct from the creation parameters gathered by earlier steps of
	 * the enclosing action.
	 */
	private IExtendedAction getCreateCalculatorFromMetricGroupCreationParametersAction() {
		CompoundExtendedAction compoundExtendedAction = new CompoundExtendedAction();

		compoundExtendedAction
				.addExtendedAction(getThornhillUserInterface()
						.getCalculatorUI().getBundledConstructTrackingConsoleManager()
						.getCreateWrappingConstructFromPartialCreationParametersAction(
								CalculatorItemType.kCalculatorItemType));
		return (IExtendedAction) compoundExtendedAction;
	}

	/**
	 * For metricGrouping selection rule action.
	 */
	public IExtendedAction getCreateCalculatorFromRuleAction(Component parentComponent,
			ThornhillMetricGrouping metricGrouping) {
		// The grouping's name is cut to 35 characters using the localized truncation marker, so
		// long rule names don't blow up the action label.
		String truncatedRuleName = metricGrouping.getTruncatedName(
				35,
				getStringLocalizer().IStringLocalizer_getLocalizedString(
						"TruncationMarker"));
		// The format arguments are, in order, the calculator type name, the grouping's singular
		// type name and the truncated rule name.
		String actionNameString = getStringLocalizer()
				.IStringLocalizer_getFormattedLocalizedString(
						"New_Wrapping_Construct_Action_Name",
						new Object[] {
								getThornhillUserInterface().getItemTypeName(
										CalculatorItemType.kCalculatorItemType),
								metricGrouping
										.getTypeNameSingularLocalizedString(getStringLocalizer()),
								truncatedRuleName });

		// The dialog title names both the construct type being created (calculator) and the type
		// it wraps (metric grouping).
		String creationDialogTitleString = getStringLocalizer()
				.IStringLocalizer_getFormattedLocalizedString(
						"Power_Create_Construct_Dialog_Title",
						new Object[] {
								getThornhillUserInterface().getItemTypeName(
										CalculatorItemType.kCalculatorItemType),
								getThornhillUserInterface().getItemTypeName(
										MetricGroupingItemType.kMetricGroupingItemType) });

		// The grouping is passed twice, and its domain is read from its Thornhill domain, so the
		// new calculator is created against that grouping's domain.
		return getPromptAndCreateWrappingConstructAction(
				CalculatorItemType.kCalculatorItemType, parentComponent,
				actionNameString, metricGrouping, metricGrouping
						.getThornhillDomain().getDomain(),
				creationDialogTitleString);
	}

	public IExtendedAction getPromptAndCreateNewConstructAction(JFrame hostingFrame, ItemType itemType) {
		String actionNameString = getNewActionLocalizedName(itemType);
		String creationDialogTitleString = actionNameString;

		try {
		
			// Seeds the metric grouping prompt with initial parameters for the grouping type,
			// using the action name and the count 1.
			BundledConstructSimpleCreationParameters initialTrackingMetricGroupCreationParams = getThornhillUserInterface().getMetricGroupingUI().getBundledConstructTrackingConsoleManager().getInitialSimpleCreationParams(MetricGroupingItemType.kMetricGroupingItemType, actionNameString, 1);
	
			CompoundExtendedAction createCalculatorAction = new CompoundExtendedAction(
					actionNameString);
	
			createCalculatorAction
					.addExtendedAction(getThornhillUserInterface()
							.getMetricGroupingUI()
							.getPromptAndCreateAction(
									hostingFrame,
									MetricGroupingItemType.kMetricGroupingItemType,
									actionNameString,
									initialTrackingMetricGroupCreationParams,
									creationDialogTitleString));
	
			// Runs after the grouping prompt and before calculator creation, so the new construct
			// is forced to start inactive.
			createCalculatorAction.addExtendedAction(getEnforceConstructInitiallyInactiveAction());
	
			createCalculatorAction
					.addExtendedAction(getCreateCalculatorFromMetricGroupCreationParametersAction());
	
			return (IExtendedAction) createCalculatorAction;
			
		}
		catch (UnknownItemTypeException uite) {
			// The helper's result is thrown, so this branch ends without needing a return value.
			throw reportAndThrowUnknownItemTypeException(hostingFrame, uite);
		}
		
	}

}
