/*
 * Contract for turning a query plan XML string into a list of plan step objects. The SQL Server
 * implementation returns DBMonQueryPlan instances.
 */
package com.ca.agent.extensions.dbmon.helper.parser;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public interface QueryPlanXMLParser {
    List<Object> parse(String s) throws XMLStreamException, ParserConfigurationException, IOException, SAXException, XPathExpressionException;
}
