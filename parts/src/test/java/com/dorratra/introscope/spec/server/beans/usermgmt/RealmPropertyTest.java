/*
 * Serializes a RealmProperty created with its multi-values flag set and checks that the flag is
 * still true on the copy read back.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class RealmPropertyTest
{
	@Test
	public void multiValuesFlagIsReadBack() throws Exception
	{
		RealmProperty sent = RealmProperty.create("groups", "Groups", "String", false, true, "");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the output stream before reading flushes every written byte into the array.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(sent);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			assertTrue(((RealmProperty) in.readObject()).isMultiValues());
		}
	}
}
