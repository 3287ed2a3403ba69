package com.dorratra.introscope.console.thornhill.manager.calculator;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.ESECalculatorDescriptor;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;

/**
 * ThornhillCalculatorEvent objects are used to notify CalculatorManager listeners of various events
 * that affect a ThornhillCalculator, ranging from creation and destruction to changes in
 * descriptor, activation or editability.
 * 
 */
public class ThornhillCalculatorEvent extends ThornhillConstructEvent<ESECalculatorDescriptor>
{
	/**
	 * This must stay fixed, or events serialized with the current value can no longer be
	 * deserialized.
	 */
	private static final long serialVersionUID = -4794747572652336376L;

	/**
	 * Constructor for an event that is not tied to a particular calculator.
	 * 
	 * @param eventID The event ID for this event.
	 */
	public ThornhillCalculatorEvent(int eventID)
	{
		// 1006 must match the value CalculatorManager passes to its superclass. Every constructor
		// below repeats it.
		super(1006, eventID);
	}

	/**
	 * Constructor for an event that notifies about a change to a calculator.
	 * 
	 * @param eventID The event ID for this event.
	 * @param calculator The calculator that has been changed in some way.
	 */
	public ThornhillCalculatorEvent(int eventID, ThornhillCalculator calculator)
	{
		super(1006, eventID, calculator);
	}

	/**
	 * Constructor for an event that notifies about a change to a calculator,
	 * and which includes an initial descriptor for that calculator.
	 * 
	 * @param eventID The event ID for this event.
	 * @param calculator The calculator that has been changed in some way.
	 * @param initialDescriptor The initial descriptor for the calculator.
	 */
	public ThornhillCalculatorEvent(
		int eventID,
		ThornhillCalculator calculator,
		ESECalculatorDescriptor initialDescriptor)
	{
		// The initial descriptor is passed on to the superclass.
		super(1006, eventID, calculator, initialDescriptor);
	}

	/**
	 * Constructor for an event that notifies about a descriptor change for a calculator.
	 * 
	 * @param eventID The event ID for this event.
	 * @param calculator The calculator that has been changed in some way.
	 * @param currentDescriptor The newest remote data object for that calculator.
	 * @param previousDescriptor The previous remote data object for that calculator.
	 */
	public ThornhillCalculatorEvent(
		int eventID,
		ThornhillCalculator calculator,
		ESECalculatorDescriptor currentDescriptor,
		ESECalculatorDescriptor previousDescriptor)
	{
		super(
				1006,
				eventID,
				calculator,
				currentDescriptor,
				previousDescriptor);
	}

	/**
	 * Constructor for an event that notifies about an activation state change for a calculator.
	 * 
	 * @param eventID The event ID for this event.
	 * @param calculator The calculator that has been changed in some way.
	 * @param currentActivationState The calculator's new activation state.
	 * @param previousActivationState The calculator's previous activation state.
	 */
	public ThornhillCalculatorEvent(
		int eventID,
		ThornhillCalculator calculator,
		boolean currentActivationState,
		boolean previousActivationState)
	{
		super(
				1006,
				eventID,
				calculator,
				currentActivationState,
				previousActivationState);
	}

	/**
	 * Constructor for an event that notifies about an editability state change for a calculator.
	 * 
	 * @param eventID The event ID for this event.
	 * @param calculator The calculator that has been changed in some way.
	 * @param currentActivationState The calculator's current activation state.
	 * @param previousActivationState The calculator's previous activation state.
	 * @param currentEditableState The calculator's new editability state.
	 * @param previousEditableState The calculator's previous editability state.
	 */
	public ThornhillCalculatorEvent(
		int eventID,
		ThornhillCalculator calculator,
		boolean currentActivationState,
		boolean previousActivationState,
		boolean currentEditableState,
		boolean previousEditableState)
	{
		super(
				1006,
				eventID,
				calculator,
				currentActivationState,
				previousActivationState,
				currentEditableState,
				previousEditableState);
	}

	public ESECalculatorID getCalculatorID()
	{
		// The ID cast holds because every constructor that takes a construct takes a
		// ThornhillCalculator.
		return (ESECalculatorID) getConstructID();
	}

	public ESECalculatorDescriptor getCurrentESECalculatorDescriptor()
	{
		return getCurrentESEDescriptor();
	}

	public ESECalculatorDescriptor getPreviousESECalculatorDescriptor()
	{
		return getPreviousESEDescriptor();
	}

	public ThornhillCalculator getThornhillCalculator()
	{
		// Only the constructors given a ThornhillCalculator set a construct here. The eventID-only
		// constructor sets none.
		return (ThornhillCalculator) getThornhillConstruct();
	}
}
