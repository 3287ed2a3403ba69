package com.dorratra.introscope.server.enterprise.entity.alertaction;

import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.translation.XMLTranslator;
import com.dorratra.introscope.xml.translation.alarm.AActionTranslator;

import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Writes a simple alert action: its key is the action name, and each of its parameters becomes a
 * <code>Parameter</code> element (its name as attribute, its value as text) of the concrete class
 * data.
 */
public class SimpleAlertActionTranslator extends AActionTranslator
{
	public SimpleAlertActionTranslator(XMLTranslator xmlTranslator)
	{
		super(xmlTranslator);
	}

	public Class IXMLTranslator_getDescriptorClass()
	{
		return SimpleAlertActionDescriptor.class;
	}

	public Element doCreateAnyData(AESEConstructID id, AAlertActionDescriptor alarmDescriptor) throws ParserConfigurationException
	{
		Map<String, String> parameters = ((SimpleAlertActionDescriptor) alarmDescriptor).getParameters();
		if (parameters == null || parameters.isEmpty())
		{
			return null;
		}
		Element data = createConcreteClassDataElement();
		for (Map.Entry<String, String> parameter : parameters.entrySet())
		{
			Element element = data.getOwnerDocument().createElement("Parameter");
			element.setAttribute("name", parameter.getKey());
			element.setTextContent(parameter.getValue());
			data.appendChild(element);
		}
		return data;
	}
}
