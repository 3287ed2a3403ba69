/*
 * Declares a message service with one operation that returns an object's XML text, which may fail
 * with an XML error or a connection error.
 */
package com.dorratra.introscope.spec.server.beans.xml;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.util.xmlserialization.XmlException;

public interface IXmlMarshallingService extends IMessageService {

	/**
	 * @return the object's XML representation as a String.
	 */
	public String getXmlRepresentation (Object object) throws XmlException, ConnectionException;
}
