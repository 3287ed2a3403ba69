package com.dorratra.introscope.agent.epa;

/**
 * Takes the XML documents sent to the EPAgent whose root element it is registered for.
 */
public interface IXMLHandler
{
    /**
     * @param data the whole XML document, as received
     */
    void handleData(String data);
}
