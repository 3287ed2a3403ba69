package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.text.Collator;

/**
 *  A AUserInterface represents a set of interoperating helper classes
 *  with the purpose of helping to make active a set of features offered
 *  by implementations of ConsoleManager.
 * 
 */
public abstract class AUserInterface implements KThornhillUserInterfaceConstants, KThornhillConsoleStringsKeys, KCoreCommonStringsKeys
{
    /**
     * Constructor for AUserInterface
     */
    protected AUserInterface(
        IGenericServices procurer,
        ThornhillUserInterface ui)
    {
        // Both fields are set only here and have no setters.
        fGenericServices = procurer;
        fUI = ui;
    }

    /** Returns the ThornhillUserInterface used to construct this
     *  instance.
     */
    public ThornhillUserInterface getThornhillUserInterface()
    {
        return fUI;
    }
    
    /** Returns the Generic Services
     */
    public IGenericServices getGenericServices()
    {
        return fGenericServices;
    }
    
    /** Returns the Console
     */
    public ThornhillConsole getConsole()
    {
        // The console is reached through the ThornhillUserInterface on every call, and nothing is
        // cached.
        return getThornhillUserInterface().getConsole();
    }
    
    /**
     * AManagerUserInterface overrides this as public and returns the manager's channel instead.
     */
    protected IModuleFeedbackChannel getModuleFeedback()
    {
        return getGenericServices().IGenericServices_getModuleFeedback();
    }

    protected IStringLocalizer getStringLocalizer()
    {
        // Each call asks the generic services again; the localizer is never cached here.
        return getGenericServices().IGenericServices_getStringLocalizer();
    }
    
    protected ImageBroker getImageBroker()
    {
        return getGenericServices().IGenericServices_getImageBroker();
    }

    /** Returns a Collator that can be used to implement forms of hierarchical
     *  sorting used in describing the elements of the associated AUserInterface.
     * 
     *  @return  A Collator used to sort items as they are seen possible by the
     *  user in the ThornhillUserInterface.
     */
    public Collator getCollator()
    {
        // The collator comes from the shared ThornhillUserInterface, so every AUserInterface on it
        // sorts the same way.
        return getThornhillUserInterface().getCollator();
    }

    /** The ThornhillUserInterface used to construct this instance */
    private ThornhillUserInterface fUI;
    private IGenericServices fGenericServices;
}
