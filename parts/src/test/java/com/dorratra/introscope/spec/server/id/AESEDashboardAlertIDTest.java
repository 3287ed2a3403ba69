/*
 * Serializes a dashboard alert id that wraps simple alert id 7. It checks that the copy read back
 * equals the original, which tests both the serialized form and equals.
 */
package com.dorratra.introscope.spec.server.id;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class AESEDashboardAlertIDTest
{
	@Test
	public void wrappedIdIsReadBack() throws Exception
	{
		AESEDashboardAlertID sent = new AESEDashboardAlertID(new ESESimpleAlertID(7));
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
