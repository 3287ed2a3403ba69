/*
 * Extends the dirty-state tracking of StateHelper to Thornhill component types that report changes
 * through their own listener interfaces rather than only standard Swing events.
 * registerComponentListeners is called for a component to monitor. This subclass recognises
 * construct choosers, two-table choosers, metric and process specifier pickers and drawing views,
 * attaches one shared listener per kind, and records each component through
 * rememberMonitoredComponent. unregisterComponentListeners later detaches that same instance.
 * Every attached listener only ever sets the state to dirty, so nothing in this class clears it.
 * Components of any other type are handed to the superclass.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.jhotdraw.ExtendedStandardDrawing;
import com.dorratra.ui.jhotdraw.IDrawingAlteredListener;
import com.dorratra.ui.swing.StateHelper;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Monitors a component for state changes and maintains a dirty \ not dirty notion of the components state.
 * </p>
 * <p>
 * Since Thornhill defines user interface components that are more complex there exist the need to monitor
 * components as a whole.  This class extends the basic StateHelper class to handle
 * specific Thornhill selection and change listener interfaces.
 * </p>
 */
public class ThornhillStateHelper extends StateHelper
{
	/**
	 * Each constructor only forwards to the matching StateHelper constructor; what the flags and
	 * includeChildren select is defined there.
	 */
	public ThornhillStateHelper(Component componentToMonitor)
	{
		super(componentToMonitor);
	}

	public ThornhillStateHelper(Component componentToMonitor, int stateMonitorFlags)
	{
		super(componentToMonitor, stateMonitorFlags);
	}

	public ThornhillStateHelper(Component componentToMonitor, int stateMonitorFlags, boolean includeChildren)
	{
		super(componentToMonitor, stateMonitorFlags, includeChildren);
	}

	/**
	 * Creates one instance of each listener kind. The same instance is added to every component of
	 * that kind, which lets the unregister path remove it by reference. These fields must be set
	 * before any register method runs, because those methods pass the fields straight to the
	 * components.
	 */
	protected void initializeDirtyStateListeners()
	{
		fDirtyStateThornhillItemSelectionListener = new DirtyStateThornhillItemSelectionListener();
		fMetricSpecifierChangeListener = new DirtyStateMetricSpecifierChangeListener();
		fAgentNameSpecifierChangeListener = new DirtyStateAgentNameSpecifierChangeListener();
		fDrawingAlteredListener = new DirtyStateDrawingAlteredListener();
        fDirtyChangeListener = new DirtyChangeListener();
		super.initializeDirtyStateListeners();
	}

	//overrides
	//-----------------------------------------------------------------------------------------------------------
	/**
	 * Registers dirty-state listeners on the known Thornhill components and remembers them as monitored;
	 * any other component is handed to the superclass.
	 * </p>
	 * <p>
	 * The return value tells whether registration should continue into the component's children.
	 * </p>
	 * @see StateHelper#registerComponentListeners(java.awt.Component)
	 */
	protected boolean registerComponentListeners(Component componentToMonitor)
	{
		boolean continueRegistering = true;

        // Each branch tests one concrete type. If one of these types extends another, the earlier
        // test wins, so the order of the branches matters in that case.
        if (componentToMonitor instanceof ConstructChooser)
        {
            continueRegistering = monitorConstructChooser((ConstructChooser) componentToMonitor);
        }
        else if(componentToMonitor instanceof ConstructTwoTableChooser)
        {
            continueRegistering = monitorConstructTwoTableChooser((ConstructTwoTableChooser) componentToMonitor);
        }
        else if(componentToMonitor instanceof GenericTwoTableChooser)
        {
            continueRegistering = monitorGenericTwoTableChooser((GenericTwoTableChooser) componentToMonitor);
        }
        else if(componentToMonitor instanceof MetricSpecifierPicker)
        {
            continueRegistering = monitorMetricSpecifierPicker((MetricSpecifierPicker) componentToMonitor);
        }
        else if(componentToMonitor instanceof ProcessSpecifierPicker)
        {
            continueRegistering = monitorAgentNameSpecifierPicker((ProcessSpecifierPicker) componentToMonitor);
        }
		else if(componentToMonitor instanceof ComponentDrawingView)
		{
            continueRegistering = monitorDrawingView((ComponentDrawingView) componentToMonitor);
		}
		else
		{
			continueRegistering = super.registerComponentListeners(componentToMonitor);
		}
		return continueRegistering;
	}

	/**
	 * unregisters listeners that were registered using the registerComponentListeners method
	 * @see StateHelper#unregisterComponentListeners(java.awt.Component)
	 */
    protected boolean unregisterComponentListeners(Component monitoredComponent)
    {
        // Mirrors the register dispatch: each branch removes the shared listener instance that the
        // corresponding register branch added.
        if(monitoredComponent instanceof ConstructChooser)
        {
            stopMonitoringConstructChooser((ConstructChooser)monitoredComponent);
            return false;
        }
        else if(monitoredComponent instanceof ConstructTwoTableChooser)
        {
            ((ConstructTwoTableChooser)monitoredComponent).removeIThornhillItemSelectionListener(fDirtyStateThornhillItemSelectionListener);
            return false;
        }
        else if(monitoredComponent instanceof GenericTwoTableChooser)
        {
            stopMonitoringGenericTwoTableChooser((GenericTwoTableChooser)monitoredComponent);
            return true;
        }
        else if(monitoredComponent instanceof MetricSpecifierPicker)
        {
            stopMonitoringMetricSpecifierPicker((MetricSpecifierPicker)monitoredComponent);
            return true;
        }
        else if(monitoredComponent instanceof ProcessSpecifierPicker)
        {
            stopMonitoringAgentNameSpecifierPicker((ProcessSpecifierPicker)monitoredComponent);
            return true;
        }
		else if(monitoredComponent instanceof ComponentDrawingView)
		{
            stopMonitoringDrawingView((ComponentDrawingView)monitoredComponent);
            return true;
		}
        else
        {
            return super.unregisterComponentListeners(monitoredComponent);
        }
    }

    /**
     * Attaches the shared item-selection listener and records the chooser as monitored. Returning
     * false keeps its inner components from being registered on their own.
     */
    private boolean monitorConstructChooser(ConstructChooser constructChooserToMonitor)
    {
        constructChooserToMonitor.addIThornhillItemSelectionListener(fDirtyStateThornhillItemSelectionListener);
        rememberMonitoredComponent(constructChooserToMonitor);
        return false;
    }
    private boolean monitorConstructTwoTableChooser(ConstructTwoTableChooser constructTwoTableChooser)
    {
        constructTwoTableChooser.addIThornhillItemSelectionListener(fDirtyStateThornhillItemSelectionListener);
        rememberMonitoredComponent(constructTwoTableChooser);
        return false;
    }
    /**
     * Uses a standard Swing ChangeListener, so any change event the chooser fires marks the state
     * dirty.
     */
    private boolean monitorGenericTwoTableChooser(GenericTwoTableChooser chooser)
    {
        chooser.addChangeListener(fDirtyChangeListener);
        rememberMonitoredComponent(chooser);

        return false;
    }
    private void stopMonitoringGenericTwoTableChooser(
        GenericTwoTableChooser chooser)
    {
        chooser.removeChangeListener(fDirtyChangeListener);
    }

    private void stopMonitoringConstructChooser(ConstructChooser monitoredConstructChooser)
    {
        monitoredConstructChooser.removeIThornhillItemSelectionListener(fDirtyStateThornhillItemSelectionListener);
    }

    private boolean monitorMetricSpecifierPicker(MetricSpecifierPicker specifierPickerToMonitor)
    {
        specifierPickerToMonitor.addIMetricSpecifierChangeListener(fMetricSpecifierChangeListener);
        rememberMonitoredComponent(specifierPickerToMonitor);
        // Returning true lets registration continue into the picker's children, unlike the
        // choosers and drawing views, which return false.
        return true;
    }

    private boolean monitorAgentNameSpecifierPicker(ProcessSpecifierPicker specifierPickerToMonitor)
    {
        specifierPickerToMonitor.addIAgentNameSpecifierChangeListener(fAgentNameSpecifierChangeListener);
        rememberMonitoredComponent(specifierPickerToMonitor);
        return true;
    }

    private void stopMonitoringMetricSpecifierPicker(MetricSpecifierPicker monitoredSpecifierPicker)
    {
        monitoredSpecifierPicker.removeIMetricSpecifierChangeListener(fMetricSpecifierChangeListener);
    }

    private void stopMonitoringAgentNameSpecifierPicker(ProcessSpecifierPicker monitoredSpecifierPicker)
    {
        monitoredSpecifierPicker.removeIAgentNameSpecifierChangeListener(fAgentNameSpecifierChangeListener);
    }

    private boolean monitorDrawingView(
        ComponentDrawingView drawingView)
    {
		// Only an ExtendedStandardDrawing can report alterations, so a view holding any other
		// drawing is neither listened to nor remembered. False is returned in both cases, so the
		// view's child components are never registered separately.
		if(drawingView.drawing() instanceof ExtendedStandardDrawing)
		{
			((ExtendedStandardDrawing)drawingView.drawing()).addDrawingAlteredListener(fDrawingAlteredListener);
			rememberMonitoredComponent(drawingView);
		}

        return false;
    }

    private void stopMonitoringDrawingView(
        ComponentDrawingView drawingView)
    {
        // The assertion expects that a view being unmonitored still holds an
        // ExtendedStandardDrawing. The instanceof check that follows guards the cast whatever the
        // assertion does.
        Assertion.wilyAssert(drawingView.drawing() instanceof ExtendedStandardDrawing,  com.dorratra.introscope.workstation.properties.Messages.getString("ThornhillStateHelper.DrawingViewsMonitorError_Log"));

		if(drawingView.drawing() instanceof ExtendedStandardDrawing)
		{
			((ExtendedStandardDrawing)drawingView.drawing()).removeDrawingAlteredListener(fDrawingAlteredListener);
		}
    }

	/**
	 * Delegates unchanged to StateHelper. The inner listener classes below call this method with
	 * true, so any change they are told about marks the state dirty.
	 */
	public void setDirtyState(boolean isDirty)
	{
		super.setDirtyState(isDirty);
	}

    //types
	//-----------------------------------------------------------------------------------------------------------
	/**
	* Marks the state dirty when the selection of a construct chooser changes.
	*/
	private class DirtyStateThornhillItemSelectionListener implements IThornhillItemSelectionListener
	{
		//interface IThornhillItemSelectionListener
		public void IThornhillItemSelectionListener_valueChanged(ThornhillItemSelectionEvent e)
		{
			setDirtyState(true);
		}
	}

	/**
	* Marks the state dirty when a MetricSpecifierPicker changes.
	*/
	private class DirtyStateMetricSpecifierChangeListener implements IMetricSpecifierChangeListener
	{
		//interface IMetricSpecifierChangeListener

		public void IMetricSpecifierChangeListener_valueChanged()
		{
			setDirtyState(true);
		}
	}

	/**
	* Marks the state dirty when an agent name specifier changes.
	*/
	private class DirtyStateAgentNameSpecifierChangeListener implements IAgentNameSpecifierChangeListener
	{
		//interface IAgentNameSpecifierChangeListener

		public void IAgentNameSpecifierChangeListener_valueChanged()
		{
			setDirtyState(true);
		}
	}

	/**
	 * Receives notification of state changes from drawing views
	 */
	private class DirtyStateDrawingAlteredListener implements IDrawingAlteredListener
	{
        public void IDrawingAlteredListener_drawingAltered()
        {
            setDirtyState(true);
        }
	}

    /**
    * Sets the dirty state to true when the value of the table selection changes
    */
    private class DirtyChangeListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            setDirtyState(true);
        }
    }

	//instance attributes
	//-----------------------------------------------------------------------------------------------------------
	private IThornhillItemSelectionListener fDirtyStateThornhillItemSelectionListener;
	/**
	 * These listeners are kept in fields so that the instances added during registration can be
	 * passed to the matching remove calls.
	 */
	private IMetricSpecifierChangeListener fMetricSpecifierChangeListener;
	private IAgentNameSpecifierChangeListener fAgentNameSpecifierChangeListener;
	private IDrawingAlteredListener fDrawingAlteredListener;
    private ChangeListener fDirtyChangeListener;
}
