package de.ixtatia.mbconnect.introscope.addons.htmlmail.em;

import com.dorratra.introscope.server.enterprise.entity.alertaction.AAlertAction;
import com.dorratra.introscope.server.enterprise.entity.alertaction.AServerAlertActionFactory;
import com.dorratra.introscope.server.enterprise.entity.alertaction.SimpleAlertActionTranslator;
import com.dorratra.introscope.server.enterprise.entity.alertaction.TrackedAlertAction;
import com.dorratra.introscope.xml.translation.IXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * <p>
 * The factory to instantiate the extended mail alert action.
 * </p>
 * 
 * <p>
 * The base class AServerAlertActionFactory has mainly two function to override which contain the creating
 * instantiation of the es functionality and last of all the serialization and deserialization of the object.
 * </p>
 */
public class ExtendedMailActionFactory extends AServerAlertActionFactory
{
	/**
	 * Constructor.
	 */
	public ExtendedMailActionFactory()
	{
	}

	/**
	 * Creates an alert action object.
	 * 
	 * @param action action.
	 * @return action.
	 */
	public AAlertAction createAlertAction(TrackedAlertAction action)
	{
		// Every tracked action gets its own new mail action that wraps it; nothing is cached or
		// shared here.
		return new SpecialSendSMTPMailAction(action);
	}

	/**
	 * Creates the XML translator object.
	 * 
	 * @param translator translator.
	 * @return translator.
	 */
	protected IXMLTranslator createXMLTranslator(XMLTranslator translator)
	{
		// Reading and writing the descriptor is left to the generic simple alert action
		// translator, so this class needs no XML mapping of its own.
		return new SimpleAlertActionTranslator(translator);
	}
}
