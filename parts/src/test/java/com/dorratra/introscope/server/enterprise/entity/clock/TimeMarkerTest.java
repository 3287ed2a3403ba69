/*
 * Serializes a TimeMarker built with 30000, 60000, 4 and 15, and checks that the copy read back
 * still reports 30000 as its previous timeslice timestamp.
 */
package com.dorratra.introscope.server.enterprise.entity.clock;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class TimeMarkerTest
{
	@Test
	public void previousTimesliceIsReadBack() throws Exception
	{
		// Every argument is distinct, so a value restored into the wrong field fails the check.
		TimeMarker sent = new TimeMarker(30000, 60000, 4, 15);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(sent);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			assertEquals(30000, ((TimeMarker) in.readObject()).getPreviousTimesliceTimestampInMillis());
		}
	}
}
