package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.Figure;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MultiplexedExtendedAction;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.util.KeyValuePair;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Builds the items of a submenu that sets one figure attribute (a color, a font, an alignment ...)
 * on every selected figure that has it. The items are enabled while the current selection (of the
 * selection broker) holds such a figure; choosing one sets the value undoably, through the extended
 * action monitor.
 */
abstract class ASelectionAwareMenuBuilder
{
	private final IGenericServices fGenericServices;

	private final Component fParentComponent;

	private final String fPropertyName;

	private final List<PropertyValueAction> fActions = new ArrayList<PropertyValueAction>();

	private final ANonVetoingSelectionChangeListener fSelectionListener = new ANonVetoingSelectionChangeListener()
	{
		public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent event)
		{
			updateEnabledState(event.getCurrentSelection());
		}
	};

	ASelectionAwareMenuBuilder(IGenericServices genericServices, Component parentComponent, String propertyName)
	{
		fGenericServices = genericServices;
		fParentComponent = parentComponent;
		fPropertyName = propertyName;
		fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionListener);
	}

	protected IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	protected Component getParentComponent()
	{
		return fParentComponent;
	}

	protected String getPropertyName()
	{
		return fPropertyName;
	}

	/**
	 * Adds one item per value to the menu.
	 */
	public void addMenuActions(ExtendedJMenu menu)
	{
		addValueItems(menu);
		updateEnabledState(fGenericServices.IGenericServices_getSelectionBroker().getCurrentSelection());
	}

	/**
	 * Subclasses add their values with {@link #addValueItem}.
	 */
	protected abstract void addValueItems(ExtendedJMenu menu);

	protected JMenuItem addValueItem(ExtendedJMenu menu, String text, Icon icon, Object value)
	{
		PropertyValueAction action = new PropertyValueAction(text, icon, value);
		fActions.add(action);
		return menu.add(new JMenuItem(action));
	}

	public void teardown()
	{
		fGenericServices.IGenericServices_getSelectionBroker().removeSelectionChangeListener(fSelectionListener);
		fActions.clear();
	}

	private void updateEnabledState(Selection selection)
	{
		boolean enabled = (selection != null) && selection.atLeastOneSelectableHasProperty(fPropertyName);
		for (PropertyValueAction action : fActions)
		{
			action.setEnabled(enabled);
		}
	}

	/**
	 * Sets the value on the selected figures that have the attribute.
	 */
	protected void applyValue(Object value)
	{
		Selection selection = fGenericServices.IGenericServices_getSelectionBroker().getCurrentSelection();
		List<IExtendedAction> changes = new ArrayList<IExtendedAction>();
		for (ASelectable selectable : selection.getAllSelectablesWithProperty(fPropertyName))
		{
			if (selectable instanceof FigureSelectable)
			{
				FigureSelectable figureSelectable = (FigureSelectable)selectable;
				Figure figure = figureSelectable.getFigure();
				changes.add(new ChangeFigureAttributeAction(figure, figureSelectable.getOwningDrawingView()));
			}
		}
		if (changes.isEmpty())
		{
			return;
		}
		MultiplexedExtendedAction change = new MultiplexedExtendedAction(changes);
		try
		{
			change.IExtendedAction_setConsumable(new KeyValuePair(fPropertyName, value));
		}
		catch (ExtendedActionException e)
		{
			fGenericServices.IGenericServices_getModuleFeedback().verbose(e);
			return;
		}
		fGenericServices.IGenericServices_getExtendedActionMonitor().addExtendedAction(change);
	}

	/**
	 * @return the value to set for the item's value (e.g. a color chosen in a dialog), null to set
	 *         nothing
	 */
	protected Object chooseValue(Object itemValue)
	{
		return itemValue;
	}

	private class PropertyValueAction extends AOneWayExtendedAction<Object, Object>
	{
		private static final long serialVersionUID = 1L;

		private final Object fValue;

		PropertyValueAction(String text, Icon icon, Object value)
		{
			super(text, icon);
			fValue = value;
			putValue(Action.SHORT_DESCRIPTION, text);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			Object value = chooseValue(fValue);
			if (value != null)
			{
				applyValue(value);
			}
		}
	}
}
