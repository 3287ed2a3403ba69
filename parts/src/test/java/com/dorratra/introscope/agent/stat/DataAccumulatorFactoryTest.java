/*
 * Builds accumulators through a DataAccumulatorFactory whose tracker ignores every call. Two tests
 * capture System.err while a cumulative counter or an integer average is created, and fail if the
 * output names that class's constructor. The third checks that a timestamp constant's harvested
 * entry carries its metric's attribute type.
 */
package com.dorratra.introscope.agent.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DataAccumulatorFactoryTest
{
	/**
	 * The tracker's two callbacks do nothing and the other two constructor arguments are null, so
	 * the tests exercise the factory and the accumulators it returns without any further
	 * collaborators.
	 */
	private final DataAccumulatorFactory fFactory = new DataAccumulatorFactory(new IDataAccumulatorTracker()
	{
		public void IDataAccumulatorTracker_trackAccumulator(IDataAccumulator accumulator) {}
		public void IDataAccumulatorTracker_untrackAccumulator(IDataAccumulator accumulator) {}
	}, null, null);

	/** What the failed checks print on System.err while the action runs (tests run with -ea). */
	private static String errorsOf(Runnable action)
	{
		// System.err is replaced by an auto-flushing buffer and restored in finally even when the
		// action throws, so later tests print to the real stream again.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try
		{
			action.run();
		}
		finally
		{
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	public void cumulativeCounterIsBuiltWithoutAFailedCheck()
	{
		// The check looks for the constructor's name in the captured text, which a printed stack
		// trace of a failed check would contain.
		String errors = errorsOf(() -> fFactory.safeGetCumulativeCounterDataAccumulator("Test|Pool:Bytes"));
		assertFalse(errors, errors.contains("CumulativeCounterDataAccumulator.<init>"));
	}

	@Test
	public void integerAverageIsBuiltWithoutAFailedCheck()
	{
		String errors = errorsOf(() -> fFactory.safeGetIntegerAverageDataAccumulator("Test|Servlet:Average Time (ms)"));
		assertFalse(errors, errors.contains("IntegerAverageGatherer.<init>"));
	}

	@Test
	public void timestampConstantIsHarvestedWithTheMetricsType()
	{
		// The harvest time is 15000 ms past the constant's value of 1700000000000; only the type
		// of the first harvested entry is compared with the metric's attribute type.
		ILongConstantDataAccumulator launchTime =
				fFactory.safeGetTimestampConstantDataAccumulator("Test|Process:Launch Time", 1700000000000L);
		assertEquals(launchTime.IDataAccumulator_getMetric().getAttributeType(),
				launchTime.IDataAccumulator_getGatherer().IGatherer_harvest(1700000015000L)[0].getType());
	}
}
