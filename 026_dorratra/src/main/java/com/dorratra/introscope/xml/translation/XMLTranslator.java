package com.dorratra.introscope.xml.translation;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.translation.alert.SimpleAlertTranslator;
import com.dorratra.introscope.xml.translation.alert.SummaryAlertTranslator;
import com.dorratra.introscope.xml.translation.calculator.CalculatorTranslator;
import com.dorratra.introscope.xml.translation.dashboard.DashboardTranslator;
import com.dorratra.introscope.xml.translation.image.ImageTranslator;
import com.dorratra.introscope.xml.translation.metricgrouping.MetricGroupingTranslator;
import com.dorratra.introscope.xml.translation.snmp.SnmpTranslator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;


/**
 * This class handles high-level conversion of translatable descriptors into
 * well-formed XML. It uses the JAXB generated classes to do so.
 * <p>
 * It has a hashtable registry of available translators, keyed by descriptor class.
 *
 */
public class XMLTranslator
{
	/**
	 * Keyed by the exact descriptor class. Hashtable is synchronized and rejects null keys and
	 * values.
	 */
	private final Map<Class, IXMLTranslator> fTranslators;

	private final IDescriptorMapper fMapper;

	private final IModuleFeedbackChannel fFeedbackChannel;

	private final JAXBContext fJAXBContext;

	public XMLTranslator(JAXBContext context,
			IDescriptorMapper mapper, IModuleFeedbackChannel fc)
	{
		super();

		fMapper = mapper;
		fFeedbackChannel = fc;
		fJAXBContext = context;

		fTranslators = new Hashtable<Class, IXMLTranslator>();

		// Registration is last-wins per descriptor class. The order of these calls, and of the
		// extensions that follow, decides which translator handles a class.
		addTranslator(new DashboardTranslator(this));
		addTranslator(new ImageTranslator(this));
		addTranslator(new SimpleAlertTranslator(this));
		addTranslator(new SummaryAlertTranslator(this));
		addTranslator(new MetricGroupingTranslator(this));
		addTranslator(new ImageTranslator(this));
		addTranslator(new CalculatorTranslator(this));
        addTranslator(new SnmpTranslator(this));

        // Extensions are added after the built-ins so they can replace them.
        addTranslatorExtensions(fc);
	}

	/**
	 * Pull xml translators from the extension point.
	 * Extension translators are added after the built-in ones, and will override built in defaults.
	 */
	private void addTranslatorExtensions(IModuleFeedbackChannel fc)
    {
        IExtensionPoint appFactoryExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.dorratra.introscope.em.client.xmlTranslators");
        IExtension[] extensions = appFactoryExtensionPoint.getExtensions();

        /**
         * Retrieve <extension> elements
         */
        for ( IExtension element : extensions )
        {
            /**
             * Retrieve configuration subelements
             */
            IConfigurationElement[] configurationElements = element.getConfigurationElements();
            for ( IConfigurationElement configElement : configurationElements )
            {
            	// If the attribute is missing, Class.forName fails with NullPointerException,
            	// which lands in the general catch below.
            	String className = configElement.getAttribute("class");
            	try
            	{
                    // Class.forName resolves through this class's own loader, so an extension
                    // class must be visible to it. The cast is unchecked; a class that is not an
                    // IXMLTranslator fails with ClassCastException when the instance is assigned.
                    Class<IXMLTranslator> theClass = (Class<IXMLTranslator>) Class.forName(className);
                    // Only a public constructor taking exactly an XMLTranslator is found. Any
                    // other shape ends in NoSuchMethodException and the entry is skipped.
                    Constructor<IXMLTranslator> constructor = theClass.getConstructor(XMLTranslator.class);
                    IXMLTranslator translator = constructor.newInstance(this);
                    addTranslator(translator);
            	}
            	catch (ClassNotFoundException e)
            	{
                    // A failing entry is logged and skipped, and the remaining entries are still
                    // loaded.
                    fc.error(Messages.getString(
                            "XMLTranslator.XMLTranslatorClassNotFoundError_Log", //$NON-NLS-1$
                            className));
            	}
            	catch (NoSuchMethodException e)
            	{
                    fc.error(Messages.getString(
                            "XMLTranslator.PublicConstructorMissingMsg_Log", //$NON-NLS-1$
                            className), e);
            	}
            	catch (IllegalAccessException e)
            	{
                    fc.error(Messages.getString(
                            "XMLTranslator.PublicConstructorMissingMsg_Log", //$NON-NLS-1$
                            className), e);
            	}
            	catch (Exception e)
                {
                   fc.error(Messages.getString(
                            "XMLTranslator.AddXMLTranslatorError_Log", //$NON-NLS-1$
                            configElement.getAttribute("class"),e));
                   fc.debug(e);
                }
            }
        }
    }

	/**
	 * Adds the given translator to the known list of translators.
	 * Overrides any previous translators for the corresponding class.
	 */
	public void addTranslator(IXMLTranslator translator)
	{
		// Replaces any earlier translator for the same class. A null descriptor class makes the
		// Hashtable throw NullPointerException.
		fTranslators.put(translator.IXMLTranslator_getDescriptorClass(), translator);
	}


    /**
	 * Method getFeedbackChannel returns the feedbackChannel
	 * that receives errors.
	 * @return IModuleFeedbackChannel
	 */
	public IModuleFeedbackChannel getFeedbackChannel()
	{
		return fFeedbackChannel;
	}

	public IDescriptorMapper getMapper()
    {
        return fMapper;
    }
    /**
     * Creates an <code>ElementType</code> from a descriptor that it can get
     * access to.
     *
     * @param id the id of the construct.
     * @param descriptor the descriptor from which to make the element.
     * @return the element that is created
     * @throws TypeException if no translator can be found for the class of the
     *             descriptor, or if no translation can be made.
     */
	public ElementType createJAXBObject(
	    AESEConstructID id,
	    IDescriptor descriptor,
	    boolean isActive)
		throws TypeException, ConstructNotFoundException
	{
		// Lookup uses the descriptor's exact runtime class. A subclass of a registered class finds
		// no translator and gets a TypeException.
		IXMLTranslator translator = (IXMLTranslator) fTranslators.get(descriptor.getClass());
		if (translator == null)
		{
			throw new TypeException(Messages.getString("XMLTranslator.LocateXMLTranslatorError_Log", descriptor.getClass().getName())); //$NON-NLS-1$
		}
		return translator.createJAXBObject(id, descriptor, isActive);
	}

    /**
     * Returns the JAXB context (the class containing all the JAXB classes).
     *
     * @return the JAXB context (the class containing all the JAXB classes).
     */
    public JAXBContext getJAXBContext()
	{
		return fJAXBContext;
	}
}
