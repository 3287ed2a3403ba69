/*
 * Serializes a last-45-minutes range at the default system frequency, named Last45 and with its
 * frequency locked. It checks that the copy read back is equal, so the check is only as strong as
 * the class's equals.
 */
package com.dorratra.introscope.util;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.spec.metric.Frequency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class HistoricalQueryRangeTest
{
	@Test
	public void nameKeyAndLockSurviveAReadBack() throws Exception
	{
		HistoricalQueryRange sent = HistoricalQueryRange.getLastNMinutesWithFrequency(45, Frequency.kDefaultSystemFrequency, "Last45");
		// Locking after creation tests a flag that the factory call does not set.
		sent.setFrequencyLocked(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(sent);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			assertEquals(sent, in.readObject());
		}
	}
}
