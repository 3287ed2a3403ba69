/*
 * Keeps track of the console's calculator constructs. It gives the shared bundled-construct
 * tracking base its calculator-specific parts: the state service class, the descriptor factory,
 * and factory hooks that build ThornhillCalculator objects and ThornhillCalculatorEvent events.
 * The constructor passes the subsystem identity up to the base class, then stores the agent and
 * metric-grouping managers. ThornhillCalculator reads those managers back through the protected
 * getters to resolve its target agent and its metric grouping. Lookups by ID, by name, or by name
 * and module call the base methods and cast the result to ThornhillCalculator.
 */
package com.dorratra.introscope.console.thornhill.manager.calculator;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.calculator.ICalculatorService;
import com.dorratra.introscope.spec.server.descriptor.ESECalculatorDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 * This class manages the members of ThornhillCalculator and allows them to be
 * looked up by ID, by name, or by name and module.
 */
public class CalculatorManager extends ABundledConstructTrackingConsoleManager<ESECalculatorDescriptor>
{
	// Pointers to other managers.
	private AgentManager fAgentManager;
	private MetricGroupingManager fMetricGroupingManager;

	/**
	 * A constructor to allocate the calculator manager and register listeners.
	 */
	public CalculatorManager(ThornhillConsole console, EventPumpManager eventPumpManager, BundleManager bundleManager, AgentManager agentManager,
			MetricGroupingManager metricGroupingManager)
	{
		// The event type code 1006 is the same value every ThornhillCalculatorEvent constructor
		// passes to its superclass, so events built here carry a matching type. The two strings
		// are the singular and plural noun keys.
		super(
				console, "Calculator_Subsystem_Name", eventPumpManager, 1006, IGizmoManagerEventListener.class,
				new String[] { "Calculator_Noun", "Calculator_Plural_Noun" }, CalculatorItemType.kCalculatorItemType,
				bundleManager);

		// The starting and initialized calls bracket the assignment of the two manager fields.
		infoSubsystemStarting();

		// These fields are set only after super returns, so any superclass constructor code
		// reaching getAgentManager or getMetricGroupingManager would see null.
		fAgentManager = agentManager;
		fMetricGroupingManager = metricGroupingManager;

		infoSubsystemInitialized();
	}

	@Override
	protected Class getStateServiceClass()
	{
		return ICalculatorService.class;
	}

	@Override
	public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType itemType)
	{
		// Returns the calculator descriptor factory whatever itemType is passed.
		return ESECalculatorDescriptor.getDescriptorFactory();
	}

	/**
	 * ThornhillCalculator.getTargetAgent calls this to find the agent named in its descriptor.
	 */
	protected AgentManager getAgentManager()
	{
		return fAgentManager;
	}

	/**
	 * ThornhillCalculator.getThornhillMetricGrouping calls this to resolve its metric grouping ID.
	 */
	protected MetricGroupingManager getMetricGroupingManager()
	{
		return fMetricGroupingManager;
	}

	public ThornhillCalculator lookupCalculator(ESECalculatorID key)
	{
		// The cast holds for constructs made by allocateThornhillConstruct, which always builds a
		// ThornhillCalculator. Unlike the find variants, this method declares no
		// ConstructNotFoundException.
		return (ThornhillCalculator) lookupThornhillConstruct(key);
	}

	public ThornhillCalculator lookupCalculator(String name)
	{
		return (ThornhillCalculator) lookupThornhillConstruct(name);
	}

	public ThornhillCalculator findCalculator(ESECalculatorID key) throws ConstructNotFoundException
	{
		return (ThornhillCalculator) findThornhillConstruct(key);
	}

	public ThornhillCalculator findCalculator(String name) throws ConstructNotFoundException
	{
		return (ThornhillCalculator) findThornhillConstruct(name);
	}

	/**
	 * Both name and module are needed to pick a calculator through the bundled lookup. A failure
	 * surfaces as ConstructNotFoundException.
	 */
	public ThornhillCalculator getCalculatorByNameAndModule(String name, String module) throws ConstructNotFoundException
	{
		return (ThornhillCalculator) getBundledConstructByNameAndModule(name, module);
	}

	@Override
	protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID remoteConstruct, ESECalculatorDescriptor initialDescriptor)
	{
		// The remote ID must be an ESECalculatorID, or this cast throws ClassCastException.
		return new ThornhillCalculator(this, (ESECalculatorID) remoteConstruct, initialDescriptor);
	}

	/**
	 * Builds an event with only an ID and no calculator attached.
	 */
	protected ThornhillEvent allocateTypedRewindFinishedEvent(int eventID)
	{
		return new ThornhillCalculatorEvent(eventID);
	}

	@Override
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct)
	{
		return new ThornhillCalculatorEvent(eventID, (ThornhillCalculator) localConstruct);
	}

	@Override
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct,
			ESECalculatorDescriptor currentDescriptor, ESECalculatorDescriptor previousDescriptor)
	{
		return new ThornhillCalculatorEvent(eventID, (ThornhillCalculator) localConstruct, currentDescriptor, previousDescriptor);
	}

	@Override
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct,
			boolean currentActivation, boolean previousActivation)
	{
		// Carries the calculator's old and new activation flags, so listeners can compare them.
		return new ThornhillCalculatorEvent(eventID, (ThornhillCalculator) localConstruct, currentActivation, previousActivation);
	}

	@Override
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct,
			boolean currentActivation, boolean previousActivation, boolean currentEditable, boolean previousEditable)
	{
		return new ThornhillCalculatorEvent(eventID, (ThornhillCalculator) localConstruct, currentActivation, previousActivation,
				currentEditable, previousEditable);
	}

	@Override
	protected ThornhillGizmoEvent allocateTypedManagerEvent(int eventID)
	{
		// Like the rewind-finished hook, this builds a manager-level event with no calculator
		// attached.
		return new ThornhillCalculatorEvent(eventID);
	}
}
