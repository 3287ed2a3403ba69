package com.dorratra.introscope.server.enterprise.entity.alertaction;

import com.dorratra.introscope.xml.translation.IXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * Makes the alert actions of one kind for the server, and the translator that writes their
 * descriptors as XML.
 */
public abstract class AServerAlertActionFactory
{
	/**
	 * @return the action that runs for the tracked action
	 */
	public abstract AAlertAction createAlertAction(TrackedAlertAction action);

	protected abstract IXMLTranslator createXMLTranslator(XMLTranslator translator);

	/**
	 * @return the translator of this kind of actions, made for the given XML translator
	 */
	public IXMLTranslator getXMLTranslator(XMLTranslator translator)
	{
		return createXMLTranslator(translator);
	}
}
