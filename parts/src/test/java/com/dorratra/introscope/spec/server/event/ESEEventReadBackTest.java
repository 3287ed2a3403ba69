/*
 * Round-trips two server events through Java serialization with one shared helper and checks one
 * field of each. For the domain-aware construct event it checks the old domain id, and for the
 * timeslice processing event it checks the timeslice index.
 */
package com.dorratra.introscope.spec.server.event;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.spec.server.beans.DomainAwareTrackedConstruct;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDomainID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ESEEventReadBackTest
{
	/**
	 * Writes the object to a byte array and reads a new object back. Closing the output stream
	 * first flushes its buffered data, so the input sees all of it.
	 */
	private static Object readBack(Object sent) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(sent);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			return in.readObject();
		}
	}

	@Test
	public void oldDomainIdIsReadBack() throws Exception
	{
		DomainAwareTrackedConstruct<ESEDomainID, IDescriptor> construct =
			new DomainAwareTrackedConstruct<ESEDomainID, IDescriptor>(new ESEDomainID(1), null, true, true, "SuperDomain");
		// The three domain ids 1, 2 and 3 differ, so an id restored from the wrong place fails the
		// equality check.
		ESEDomainAwareServerConstructEvent<?> sent = new ESEDomainAwareServerConstructEvent<DomainAwareTrackedConstruct<ESEDomainID, IDescriptor>>(
			ESEEvent.kClassDomainEvent, 1, construct, null, null, null, new ESEDomainID(2), null, new ESEDomainID(3), null);
		assertEquals(new ESEDomainID(3), ((ESEDomainAwareServerConstructEvent<?>) readBack(sent)).getOldDomainID());
	}

	@Test
	public void timesliceIndexIsReadBack() throws Exception
	{
		ESETimesliceProcessingEvent sent = new ESETimesliceProcessingEvent(ESETimesliceProcessingEvent.kTimesliceEndingEvent, 42);
		assertEquals(42, ((ESETimesliceProcessingEvent) readBack(sent)).getTimesliceIndex());
	}
}
