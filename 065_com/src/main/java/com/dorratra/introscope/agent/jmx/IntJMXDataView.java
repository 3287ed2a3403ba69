/*
 * Reports an MBean attribute as an integer fluctuating-counter metric. doUpdate takes a Number,
 * either bare or inside an Attribute, and stores its intValue in an accumulator.
 * getAccumulator(true) creates that accumulator through the agent's accumulator factory on first
 * use and then caches it. Each update also flags repeated values through the inherited
 * setSawSameValue and resetSawSameValue, and doDestroy removes the accumulator from the factory.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class IntJMXDataView extends AJMXDataView
{
	private int					 fLastValue				   = 0;
	private int					 fCurrentValue			   = 0;
	private boolean				 fWasSame				   = false;
	private IIntegerFluctuatingCounterDataAccumulator fAccumulator			   = null;
	private String				 fFullIntroscopeMetricName = null;

	public IntJMXDataView( IAgent agent, ObjectName on, MBeanServer server, String attributeName,
			String fullIntroscopeMetricName )
	{
		super( agent, on, server, attributeName );
		fFullIntroscopeMetricName = fullIntroscopeMetricName;
	}

	@Override
	protected void doUpdate( Object currentValue )
			throws BadlyFormedNameException, ConflictingTypesException,
			AccumulatorAlreadyExistsException
	{
		Number numberValue;
		if( currentValue instanceof Attribute )
		{
			Attribute att = (Attribute)currentValue;
			numberValue = (Number)att.getValue();
		}
		else
		{
			numberValue = (Number)currentValue;
		}

		// A non-Number value throws ClassCastException and a null value throws
		// NullPointerException; intValue narrows a Double of 2.9 to 2 and wraps a long that is
		// beyond int range.
		int intValue = numberValue.intValue();
		IIntegerFluctuatingCounterDataAccumulator accumulator = getTypedAccumulator();
		if( accumulator != null )
		{
			fLastValue = fCurrentValue;
			fCurrentValue = intValue;
			// Because fCurrentValue starts at 0, the readings 0, 5, 5 are flagged as same,
			// changed, same; a first reading of 0 counts as a repeat.
			fWasSame = fCurrentValue == fLastValue;

			if (fWasSame) {
				setSawSameValue();
			} else {
				resetSawSameValue();
			}

			accumulator.IIntegerCounterDataAccumulator_setValue( intValue );
		}
	}

	protected IDataAccumulator getAccumulator( boolean forceCreate )
			throws BadlyFormedNameException, ConflictingTypesException,
			AccumulatorAlreadyExistsException
	{
		// With forceCreate false this only returns the cached accumulator, which is null before
		// the first update and after doDestroy.
		if( forceCreate )
		{
			if( fAccumulator == null )
			{
				fAccumulator = getAgent()
						.IAgent_getDataAccumulatorFactory().createIntegerFluctuatingCounterDataAccumulator(
								fFullIntroscopeMetricName );
			}
		}
		return fAccumulator;
	}

	private IIntegerFluctuatingCounterDataAccumulator getTypedAccumulator()
			throws BadlyFormedNameException, ConflictingTypesException,
			AccumulatorAlreadyExistsException
	{
		return (IIntegerFluctuatingCounterDataAccumulator)getAccumulator( true );
	}

	protected void doDestroy()
	{
		try
		{
			if( fAccumulator != null )
			{
				getAgent().IAgent_getDataAccumulatorFactory()
						.removeDataAccumulator( fAccumulator );
			}
		}
		finally
		{
			// The field is cleared even if removal throws, so a later update creates a fresh
			// accumulator.
			fAccumulator = null;
		}
	}

	@Override
	public String getFullMetricName()
	{
		return fFullIntroscopeMetricName;
	}
}
