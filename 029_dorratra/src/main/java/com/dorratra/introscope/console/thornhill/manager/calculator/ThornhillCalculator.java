package com.dorratra.introscope.console.thornhill.manager.calculator;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillContainableConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESECalculatorDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.workstation.properties.Messages;

/**
 * A calculator construct. Its current descriptor names a metric grouping, a target agent and a
 * target metric, which are resolved through the owning manager's agent and metric grouping
 * managers.
 */
public class ThornhillCalculator extends AThornhillContainableConstruct<ESECalculatorDescriptor>
{
	/**
	 * Package-private, so instances come from this package, as in
	 * CalculatorManager.allocateThornhillConstruct.
	 */
	ThornhillCalculator(CalculatorManager calculatorManager, ESECalculatorID remoteCalculator,
			ESECalculatorDescriptor initialState)
	{
		super(calculatorManager, remoteCalculator, initialState, IConstructEventListener.class);
	}

	/**
	 * 
	 * @return The manager for this calculator.
	 */
	public CalculatorManager getOwningCalculatorManager()
	{
		return (CalculatorManager) getOwningBundledManager();
	}

	public ESECalculatorID getCalculatorID()
	{
		return (ESECalculatorID) getConstructID();
	}

	public ESECalculatorDescriptor getCurrentESECalculatorDescriptor()
	{
		return getCurrentESEDescriptor();
	}

	/**
	 * 
	 * @return The metric grouping that this calculator is in.
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMetricGrouping getThornhillMetricGrouping() throws ConstructNotFoundException
	{
		ESEMetricGroupingID mgID = getCurrentESECalculatorDescriptor().getMetricGroupingID();
		// The grouping ID is read from the current descriptor on each call, so a descriptor change
		// is picked up with no cached state.
		return getOwningCalculatorManager().getMetricGroupingManager().findMetricGrouping(mgID);
	}

	@Override
	protected String getEffectivelyActiveEditableImageKey()
	{
		return "EffectivelyActiveEditableCalculatorImage";
	}

	@Override
	protected String getEffectivelyActiveUneditableImageKey()
	{
		return "EffectivelyActiveUneditableCalculatorImage";
	}

	@Override
	protected String getEffectivelyInactiveEditableImageKey()
	{
		return "EffectivelyInactiveEditableCalculatorImage";
	}

	@Override
	protected String getEffectivelyInactiveUneditableImageKey()
	{
		return "EffectivelyInactiveUneditableCalculatorImage";
	}

	/**
	 * 
	 * @return The agent upon whose metrics the target metric of this Calculator
	 *         is based.
	 * @throws ConstructNotFoundException
	 */
	public ThornhillAgent getTargetAgent() throws ConstructNotFoundException
	{
		AgentName process;

		process = getCurrentESECalculatorDescriptor().getTargetAgent();
		// The assert runs only when assertions are enabled. Otherwise a null agent name is passed
		// on to findAgent.
		assert process != null : Messages.getString("ThornhillCalculator.NullAgentError_Log");

		return getOwningCalculatorManager().getAgentManager().findAgent(process);
	}

	/**
	 * 
	 * @return The target metric of this Calculator.
	 * @throws BadlyFormedNameException
	 *             If the name of the target metric is not well-formed
	 */
	public Metric getMetric() throws BadlyFormedNameException
	{
		return getCurrentESECalculatorDescriptor().getCorrectlyTypedMetric();
	}

	/**
	 * 
	 * @return The ThornhillMetric that corresponds to the target metric of this
	 *         Calculator.
	 * @throws MetricNotFoundException
	 *             If such metric is invalid (if the metric cannot be found in
	 *             the target Agent's hierarchy).
	 */
	public ThornhillMetric getTargetMetric() throws MetricNotFoundException
	{
		// Every failure becomes a bare MetricNotFoundException: a badly formed name, a missing
		// agent, or any NullPointerException along the chain. The original cause is not kept.
		try
		{
			Metric fullMetric;
			try
			{
				fullMetric = getMetric();
			}
			catch (BadlyFormedNameException e)
			{
				throw new MetricNotFoundException();
			}
			ThornhillAgent calculatorAgent = getTargetAgent();
			// Only the agent-relative part of the metric is looked up, because the agent has
			// already been resolved.
			return calculatorAgent.findThornhillMetricFromPartalMetric(fullMetric.getAgentMetric());
		}
		catch (ConstructNotFoundException e)
		{
			throw new MetricNotFoundException();
		}
		catch (NullPointerException e)
		{
			throw new MetricNotFoundException();
		}

	}

	@Override
	public boolean references(AThornhillConstruct targetConstruct)
	{
		ESEMetricGroupingID mgID = getCurrentESECalculatorDescriptor().getMetricGroupingID();
		AESEConstructID targetID = targetConstruct.getConstructID();
		// True only when the target's ID equals this calculator's metric grouping ID.
		// targetConstruct must not be null.
		return targetID.equals(mgID);
	}

	/**
	 * @return The domains referenced by this construct.
	 */
	@Override
	public IDomain[] getDomainsReferenced()
	{
		return getDomainsReferenced(false);
	}

	/**
	 * Returns a one-element array holding the grouping's domain. It returns null, not an empty
	 * array, when the grouping cannot be found, or when externalToBundle is set and the grouping
	 * is in this calculator's own module.
	 */
	private IDomain[] getDomainsReferenced(boolean externalToBundle)
	{
		IDomain[] domains = null;
		try
		{
			ThornhillMetricGrouping mg = getThornhillMetricGrouping();
			IDomain metricDomain = mg.getThornhillDomain().getDomain();

			if (externalToBundle && !mg.getOwningModuleID().equals(getOwningModuleID()))
			{
				domains = new IDomain[] { metricDomain };
			}
			else if (!externalToBundle)
			{
				domains = new IDomain[] { metricDomain };
			}
		}
		catch (ConstructNotFoundException e)
		{
			// Just return null
		}
		return domains;
	}

	/**
	 * @return The domains referenced by this construct that are external to the
	 *         bundle in which this construct resides.
	 */
	@Override
	public IDomain[] getDomainsReferencedExternalToBundle()
	{
		return getDomainsReferenced(true);
	}

	@Override
	protected String getInvalidImageKey()
	{
		return "InvalidCalculatorImage";
	}
}
