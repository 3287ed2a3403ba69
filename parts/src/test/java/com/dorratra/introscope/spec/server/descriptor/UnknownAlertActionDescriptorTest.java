/*
 * Serializes an UnknownAlertActionDescriptor that holds a DOM element as its action state. It
 * checks that the element's Number attribute is still present after the read back.
 */
package com.dorratra.introscope.spec.server.descriptor;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.spec.server.id.ESEModuleID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class UnknownAlertActionDescriptorTest
{
	@Test
	public void actionStateIsReadBack() throws Exception
	{
		// The element comes from a fresh, empty document and is never appended to it.
		Element state = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Pager");
		state.setAttribute("Number", "555");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(new UnknownAlertActionDescriptor("Page", true, new ESEModuleID(1), "PagerAction", state));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			// The attribute is compared as the string 555, because DOM attributes hold only text.
			assertEquals("555", ((UnknownAlertActionDescriptor) in.readObject()).getAlertActionState().getAttribute("Number"));
		}
	}
}
