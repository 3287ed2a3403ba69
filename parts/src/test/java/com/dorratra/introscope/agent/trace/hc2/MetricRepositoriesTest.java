package com.dorratra.introscope.agent.trace.hc2;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructureCAS2;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;

import org.junit.Test;

/**
 * The count repositories that the tracers update and the harvester reads once per interval.
 */
public class MetricRepositoriesTest {

	/**
	 * A tracer with usecas=true counts in a compare-and-set repository; a read into an element adds what was
	 * counted to it.
	 */
	@Test
	public void aCompareAndSetCountIsReadWithItsValueAndCount() {
		IRepository errors = new SharedDataStructureCAS2(new AtomicCountMetricGathererWrapper(true));
		errors.update(UpdaterFactory.getCombiningUpdater(), 5, 1000L, 0);
		errors.update(UpdaterFactory.getCombiningUpdater(), 2, 1000L, 0);
		ISharedElement interval = errors.read(new AtomicCountMetricGathererWrapper(true));
		assertEquals(7, interval.getValue());
		assertEquals(2, interval.getCount());
	}

	/**
	 * A gauge, such as the SQL agent's connection count, is set once per interval: its minimum is the value set.
	 */
	@Test
	public void aGaugeSetOnceHasThatValueAsItsMinimum() {
		IRepository connections = new SharedDataStructure3(CountMetricGathererWrapper.getFactory(false));
		connections.update(BlamePointTracer.getNonCombiningUpdater(), 5, 1000L, 0);
		ISharedElement interval = connections.read();
		assertEquals(5, interval.getValue());
		assertEquals(5, interval.getMinimum());
		assertEquals(5, interval.getMaximum());
	}
}
