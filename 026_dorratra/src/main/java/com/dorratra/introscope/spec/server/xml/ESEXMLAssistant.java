package com.dorratra.introscope.spec.server.xml;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.KMetricTypeDTDConstants;
import com.dorratra.introscope.spec.metric.TypeException;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.XMLException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.xml.NodeListElementIterator;
import com.dorratra.util.xml.XMLAssistant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ESEXMLAssistant implements KMetricTypeDTDConstants, KIntroscopeXMLConstants {
	
	/*
	 * This routine creates a DOM element <elementName> whose text content is the value
	 * converted to a string according to eseTypeCookie.
	 * If the conversion fails, a TypeException is thrown.
	 */
	public static Element createDOMElementForESEType(Document doc, String elementName, int eseTypeCookie, Object value) throws TypeException	{
		Element newElement = doc.createElement(elementName);
		Text newText = doc.createTextNode(TypeInquisitor.convertToString(eseTypeCookie, value));
		newElement.appendChild(newText);
		return newElement;
	}
	
	/*
	 * This routine checks that the element is named <expectedElementName> and parses
	 * the value of its first child according to eseTypeCookie.  If the value cannot
	 * be parsed, a TypeException is thrown.
	 */
	public static Object parseDOMElementAsESEType(Element element, String expectedElementName, int eseTypeCookie) throws XMLException, TypeException	{
		ESEXMLQualifier.qualifyName(element, expectedElementName);
		String elementValue = element.getFirstChild().getNodeValue();
		return TypeInquisitor.parseFromString(eseTypeCookie, elementValue);
	}

	/**
	 * Create an element named <code>elementName</code> with text contents <code>stringValue</code>.
	 */
	public static Element createDOMElementForString(Document doc, String elementName, String stringValue) {
		return XMLAssistant.createDOMElementForString(doc, elementName, stringValue);
	}
	
	/**
	 * Returns the child node of the passed in parent node if the parent has one and only one child.
	 * An exception is thrown if there is no child or more than one child.
	 * @throws XMLException
	 */
	public static Element getSingleSubElement(Element parent) throws XMLException { 
		// A null here means there was no sub-element at all, because the optional variant has
		// already thrown if there were two or more.
		Element result = getOptionalSingleSubElement(parent);
		if (result == null) {
			throw new XMLException(new FormattedLocalizableMessage("XML_Element_Missing_Required_Sub_Element", parent.getTagName()));
		}
		return result;
	}
		
	/**
	 * Returns the child node of the passed in parent node if the parent has one and only one child.
	 * It is ok for the parent to have no children if it is a leaf and has no contents.
	 * This would be for a parent of PercentageType for example.  If subnode is missing a null is returned.
	 * If there is more than one sub element an exception is thrown
	 * @throws XMLException
	 */
	public static Element getOptionalSingleSubElement(Element parent) throws XMLException {
		Element result = null;
		// At most two elements are read from the iterator, so a parent with many children costs no
		// more than one with two.
		NodeListElementIterator elementIterator = new NodeListElementIterator(parent);
		if (elementIterator.hasMoreElements())	{
			result = elementIterator.nextXMLElement();
			// A second sub-element makes the structure ambiguous, so it is rejected rather than
			// one being picked.
			if (elementIterator.hasMoreElements()) {				
				throw new XMLException(new FormattedLocalizableMessage("XML_Element_Only_Allows_One_Sub_Element", parent.getTagName()));
			}
		}
		return result;		
	}

	// This function generates a ese type int given a DOMElement
	// and is the inverse of "getMetricTypeDOMElementFromESEType"
	// Please look at the IntroscopeTypeDescription.dtd for which components the metric element
	// should contain to retrieve the correct type
	public static int getESETypeFromMetricTypeDOMElement(Element metricTypeElement) throws TypeException, XMLException {
		if (metricTypeElement.getTagName().equals("MetricType")) {
			// Each tag name and the attribute value map to bits that are ORed together, so the
			// result is the union of the underlying type, the constant property and up to two
			// nested sub-type levels. The order of the ORs does not change the result.
			int metricType = 0;
			
			// Determine the underlying type first
			String constantPropertyValue = metricTypeElement.getAttribute("ConstantProperty");
			// Throws XMLException if MetricType has no sub-element or more than one.
			Element underlyingTypeElement = getSingleSubElement(metricTypeElement);
			String underlyingType = underlyingTypeElement.getTagName();
			metricType |= TypeInquisitor.getValueFromString(underlyingType);
	
			// Is this a Constant type metric
			metricType |= TypeInquisitor.getValueFromString(constantPropertyValue);
		
			// Determine any other properties after the underlying type
			Element primarySubTypeElement = getOptionalSingleSubElement(underlyingTypeElement);
			// An empty underlying element, such as a PercentageType leaf, is valid and carries
			// only the underlying and constant bits.
			if (primarySubTypeElement == null) {
				// return metric stem type only (ex. Counter, Rate, etc)
				return metricType;
			}
	 		
			String primarySubType = primarySubTypeElement.getTagName();
			metricType |= TypeInquisitor.getValueFromString(primarySubType);
			
			// This may be null if primarySubType may not have any sub elements
			Element secondarySubTypeElement = getOptionalSingleSubElement(primarySubTypeElement);
			if (secondarySubTypeElement != null) {
				String secondarySubType = secondarySubTypeElement.getTagName();
				metricType |= TypeInquisitor.getValueFromString(secondarySubType);
			}
			return metricType;
		}
		// Any root name other than "MetricType" is rejected, with an XMLException that carries no
		// message.
		throw new XMLException();
	}

	
	// This function generates a DOMElement given an ese type int
	// and is the inverse of getESETypeFromMetricTypeDOMElement
	// Please look at the IntroscopeTypeDescription.dtd for which components the metric element should
	// contain
	public static Element getMetricTypeDOMElementFromESEType(Document doc, int typeInt) {
		Element metricTypeElement = doc.createElement("MetricType");
		
		// Only one ConstantProperty value can be written, and the checks run in this order. A type
		// that is both constant and additive is written as ConstantType only, so parsing the
		// element back will not restore the additive flag.
		if (TypeInquisitor.isConstant(typeInt)) {
			metricTypeElement.setAttribute("ConstantProperty", "ConstantType");
		} else if (TypeInquisitor.isAdditiveAggregator(typeInt)) {
			metricTypeElement.setAttribute("ConstantProperty", "AggregationType");
		} else if (TypeInquisitor.isTreatZeroCountAsHole(typeInt)) {
			metricTypeElement.setAttribute("ConstantProperty", "ZeroCountAsHoleType");
		} else if (TypeInquisitor.isDoNotAggregate(typeInt)) {
			metricTypeElement.setAttribute("ConstantProperty", "DoNotAggregateType");
		} else {
			metricTypeElement.setAttribute("ConstantProperty", "ChangingType");
		}
		
		// Integer is tested before long and string. A type that matches none of the three gets the
		// attribute but no underlying element, and getESETypeFromMetricTypeDOMElement then throws
		// on it.
		if (TypeInquisitor.isInteger(typeInt)) {
			Element underlyingMetricTypeElement = doc.createElement("UnderlyingIntegerMetricType");
			
			if (TypeInquisitor.isCounter(typeInt)) {
				Element CounterTypeElement = doc.createElement("CounterType");
				
				if (TypeInquisitor.isMonotonicallyIncreasingCounter(typeInt)) {
					CounterTypeElement.appendChild(doc.createElement("MonotonicallyIncreasingCounter"));
				} else {
					CounterTypeElement.appendChild(doc.createElement("FluctuatingCounter"));
				}
				
				underlyingMetricTypeElement.appendChild(CounterTypeElement);	
			} else if (TypeInquisitor.isRate(typeInt)) {
				underlyingMetricTypeElement.appendChild(doc.createElement("RateType"));
			} else if (TypeInquisitor.isSaturation(typeInt)) {
				underlyingMetricTypeElement.appendChild(doc.createElement("SaturationType"));
			} else if (TypeInquisitor.isDuration(typeInt)) {
				underlyingMetricTypeElement.appendChild(doc.createElement("DurationType"));
			} else if (TypeInquisitor.isPercentage(typeInt)) {
				underlyingMetricTypeElement.appendChild(doc.createElement("PercentageType"));
			}
			
			// If no sub-type matched, the underlying element is appended empty, and the parser
			// reads it back as the stem type only.
			metricTypeElement.appendChild(underlyingMetricTypeElement);
		} else if (TypeInquisitor.isLong(typeInt)) {
			Element underlyingMetricTypeElement = doc.createElement("UnderlyingLongMetricType");
			
			if (TypeInquisitor.isCounter(typeInt)) {
				Element CounterTypeElement = doc.createElement("CounterType");
				
				if (TypeInquisitor.isMonotonicallyIncreasingCounter(typeInt)) {
					CounterTypeElement.appendChild(doc.createElement("MonotonicallyIncreasingCounter"));
				} else {
					CounterTypeElement.appendChild(doc.createElement("FluctuatingCounter"));
				}
				
				underlyingMetricTypeElement.appendChild(CounterTypeElement);	
			} else if (TypeInquisitor.isDuration(typeInt)) {
				underlyingMetricTypeElement.appendChild(doc.createElement("DurationType"));
			} else if (TypeInquisitor.isTimestamp(typeInt)) {
				underlyingMetricTypeElement.appendChild(doc.createElement("TimestampType"));
			} else if (TypeInquisitor.isIntervalCounter(typeInt)) {
				underlyingMetricTypeElement.appendChild(doc.createElement("IntervalCounterType"));
			}
			
			metricTypeElement.appendChild(underlyingMetricTypeElement);
		} else //String
		if (TypeInquisitor.isString(typeInt)) {
			Element underlyingMetricTypeElement = doc.createElement("UnderlyingStringMetricType");

			if (TypeInquisitor.isIndividualEvents(typeInt)) {
				Element individualEventTypeEvent = doc.createElement("IndividualEventsType");
				
				if (TypeInquisitor.isThrowException(typeInt)) {
					individualEventTypeEvent.appendChild(doc.createElement("ThrowExceptionType"));
				} else if (TypeInquisitor.isCatchException(typeInt)) {
					individualEventTypeEvent.appendChild(doc.createElement("CatchExceptionType"));
				}
				
				underlyingMetricTypeElement.appendChild(individualEventTypeEvent);
			} else if (TypeInquisitor.isCollating(typeInt)) {
				Element collatingTypeEvent = doc.createElement("CollatingType");

				if (TypeInquisitor.isSystemLog(typeInt)) {
					collatingTypeEvent.appendChild(doc.createElement("SystemLogType"));
				}
				
				underlyingMetricTypeElement.appendChild(collatingTypeEvent);
			}
			
			metricTypeElement.appendChild(underlyingMetricTypeElement);
		}
		
		return metricTypeElement;
	}
	
    /**
	 * A helper method for parsing XML documents into DOM documents.  
	 * 
	 * The parser may be validating or non-validating, depending on the value of the "validating" parameter.
	 * The entity resolver loads "wilyjar://" system ids (such as DTDs) as resources from the class path.
	 * 
	 * @param fis A FileInputStream containing the document to be parsed.
	 * @param validating True if the document should be parsed in validating mode, false otherwise.
	 * @return The parsed DOM document.
	 */
	public static Document parseDocumentThroughUTF8WithJarEntityResolver(FileInputStream fis, final boolean validating)
			throws IOException, SAXException, ParserConfigurationException {
		EntityResolver resolver = new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				String resourceName = systemId;
				// get rid of wily jar protocol, keeping the leading slash
				if (resourceName.startsWith("wilyjar://")) {
					resourceName = resourceName.substring("wilyjar://".length() - 1);
				}
				// A system id without the prefix is looked up exactly as given, and a name with no
				// leading slash resolves relative to this class's package.
				URL url = getClass().getResource(resourceName);
				InputSource inputSource = null;
				try {
					InputStream inputStream = null;
					if (url != null) {
						inputStream = url.openStream();
						inputSource = new InputSource(inputStream);
					}
				} catch (IOException ioe) {
				}
				// A null return, whether the resource was missing or openStream threw an
				// IOException, tells the SAX parser to open the system id itself.
				return inputSource;
			}
		};
		return XMLAssistant.parseDocument(fis, validating, resolver);
	}
	
	public static Document parseDocumentThroughUTF8WithJarEntityResolver(File f, final boolean validating)
        throws IOException, SAXException, ParserConfigurationException {

        // FileInputStream throws FileNotFoundException, which is an IOException, if f cannot be
        // opened.
        return parseDocumentThroughUTF8WithJarEntityResolver(new FileInputStream(f), validating);
    }
	
}
