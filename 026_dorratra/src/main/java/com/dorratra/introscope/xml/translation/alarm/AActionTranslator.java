package com.dorratra.introscope.xml.translation.alarm;

import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.XMLException;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ActionType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;
import com.dorratra.util.exception.UnexpectedExceptionError;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns an alert action descriptor into an "Action" element. Subclasses supply the action-specific
 * payload through doCreateAnyData.
 */
public abstract class AActionTranslator extends AXMLTranslator
{

	public AActionTranslator(XMLTranslator xmlTranslator)
	{
		super(xmlTranslator, "Action");
	}

	protected ElementType doCreateElementType(
									AESEConstructID id,
									IDescriptor alarmDescriptor)
		throws TypeException, ConstructNotFoundException
	{
		ObjectFactory of = new ObjectFactory();
		ActionType actionType = of.createActionType();
		
		// The descriptor must be an AAlertActionDescriptor; any other type fails here with a
		// ClassCastException.
		AAlertActionDescriptor descriptor = (AAlertActionDescriptor)alarmDescriptor;

		actionType.setActionName(getAlertActionName(descriptor));
		try
		{
			// Now populate the Any element
			Element data = doCreateAnyData(id, descriptor);
			// A null payload leaves ConcreteClassData unset rather than empty.
			if (data != null)
			{
				actionType.setConcreteClassData(data);
			}
			return (actionType);
		}
		catch (XMLException e)
		{
			// The caller's signature allows only TypeException and ConstructNotFoundException, so
			// payload-building failures are rethrown wrapped.
			throw new UnexpectedExceptionError(e);
		}
		catch (ParserConfigurationException e)
		{
			throw new UnexpectedExceptionError(e);
		}
		catch (JAXBException e)
		{
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * Implemented by subclasses to supply additional action info; may return null
	 * if the action has none.
	 * 
	 * @param id
	 * @param alarmDescriptor
	 * @return <code>Element</code> to be added as AnyElement
	 */
	abstract public Element doCreateAnyData(
									AESEConstructID id,
									AAlertActionDescriptor alarmDescriptor)
		throws XMLException, ParserConfigurationException, JAXBException;

	/**
	 * Default implementation that creates a node of "ConcreteClassData".
	 * 
	 * @return <code>Element</code> node of alarm action xml data
	 */
	protected Element createConcreteClassDataElement()
		throws ParserConfigurationException
	{
		// Each call builds a new Document, so the returned element is owned by that fresh
		// document, not by any caller's document.
		Document doc = createDocument();
		return (doc.createElement("ConcreteClassData"));
	}

	/**
	 * Convenience method to create a new document
	 * 
	 * @return document to be added as action data
	 */
	protected Document createDocument() throws ParserConfigurationException
	{
		// A new factory and builder are created on every call; nothing is cached or shared between
		// calls.
		return (DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
	}

	/**
	 * May be overridden by subclasses if the action name has another meaning
	 * in the case of a particular alert action type.
	 * 
	 * @return <code>String</code> action name
	 */
	protected String getAlertActionName(AAlertActionDescriptor alertDescriptor)
	{
		return (alertDescriptor.getActionKey());
	}
}
