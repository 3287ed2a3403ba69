/*
 * Builds an integer timesliced value that is already marked as absent data and checks that the
 * mark is still set after Java serialization.
 */
package com.dorratra.introscope.stat.timeslice;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class TimeslicedValueTest
{
	@Test
	public void zeroCountHoleIsStillAbsentWhenReadBack() throws Exception
	{
		// an integer duration whose type treats a zero count as a hole (64)
		IntegerTimeslicedValue sent = new IntegerTimeslicedValue(1 | 64 | 1024, 1000, 16000, BlameStackSnapshot.kEmptyBlameStackSnapshot, false);
		// Checking before the write shows that absence comes from construction, so the later check
		// tests only the read back.
		assertTrue(sent.dataIsAbsent());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(sent);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			assertTrue(((ATimeslicedValue) in.readObject()).dataIsAbsent());
		}
	}
}
