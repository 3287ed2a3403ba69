/*
 * Checks how a started IntervalHeartbeat runs its behaviors. One test checks that a behavior given
 * a run count leaves after that many runs. Another checks that an hour-period behavior runs at
 * once after scheduleForNow. A third checks that a WaitAndExecuteBehavior stops once its execute
 * returns true. Each test starts the heartbeat itself, and tearDown calls
 * tearDownIntervalHeartbeat after every test. Where a test waits for behaviors to leave, it polls
 * getBehaviorCount against a five-second deadline instead of sleeping a fixed time.
 */
package com.dorratra.util.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class IntervalHeartbeatTest
{
	/**
	 * JUnit 4 builds a new test object for each test method, so each test gets its own heartbeat.
	 */
	private final IntervalHeartbeat fHeartbeat = new IntervalHeartbeat("test heartbeat", null, null);

	@After
	public void tearDown()
	{
		fHeartbeat.tearDownIntervalHeartbeat();
	}

	@Test
	public void behaviorRunsItsCountThenLeaves() throws Exception
	{
		// The count of 3 matches the trailing 3 given to addBehavior, so await succeeds only once
		// three runs have happened.
		final CountDownLatch runs = new CountDownLatch(3);
		fHeartbeat.start();
		fHeartbeat.addBehavior(new ITimestampedRunnable()
		{
			public void ITimestampedRunnable_execute(long nowInMillis)
			{
				runs.countDown();
			}
		}, "counted", true, 5, false, 3);

		assertTrue(runs.await(5, TimeUnit.SECONDS));
		// it leaves once its third run returns
		long deadline = System.currentTimeMillis() + 5000;
		// The latch opens during the third run, before that run returns and the behavior leaves,
		// so the count is polled until it reaches 0 or five seconds pass.
		while (fHeartbeat.getBehaviorCount() > 0 && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		assertEquals(0, fHeartbeat.getBehaviorCount());
	}

	@Test
	public void scheduleForNowRunsALongPeriodBehaviorAtOnce() throws Exception
	{
		final CountDownLatch ran = new CountDownLatch(1);
		fHeartbeat.start();
		// The cast to BehaviorNode reaches scheduleForNow and the enable state, which the returned
		// type does not offer.
		IntervalHeartbeat.BehaviorNode node = (IntervalHeartbeat.BehaviorNode) fHeartbeat.addBehavior(new ITimestampedRunnable()
		{
			public void ITimestampedRunnable_execute(long nowInMillis)
			{
				ran.countDown();
			}
		}, "hourly", true, 3600 * 1000L, false);

		node.scheduleForNow(System.currentTimeMillis());
		// Disabling and enabling the behavior follows scheduleForNow. The await below passes only
		// if the behavior still runs within five seconds, far short of its one-hour period.
		node.IRegisteredBehavior_setEnableState(false);
		node.IRegisteredBehavior_setEnableState(true);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void waitAndExecuteStopsOnceDone() throws Exception
	{
		final AtomicInteger calls = new AtomicInteger();
		fHeartbeat.start();
		new WaitAndExecuteBehavior(fHeartbeat, 5, "until third")
		{
			protected boolean execute()
			{
				// Only the third call returns true, so exactly three calls are expected.
				return calls.incrementAndGet() == 3;
			}
		};

		long deadline = System.currentTimeMillis() + 5000;
		while (fHeartbeat.getBehaviorCount() > 0 && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		// The extra 50 ms gives a fourth call a chance to happen, so a count of exactly 3 shows
		// that no call came after execute returned true.
		Thread.sleep(50);
		assertEquals(0, fHeartbeat.getBehaviorCount());
		assertEquals(3, calls.get());
	}
}
