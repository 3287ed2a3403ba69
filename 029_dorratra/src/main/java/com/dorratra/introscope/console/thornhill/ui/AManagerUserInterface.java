package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/** A AManagerUserInterface captures a set of behaviors common to all UI-related 
 *  features that interoperate with a AThornhillConsoleManager.  A AManagerUserInterface
 *  is capable of hooking up a AUserInterface supported by the ThornhillConsole with
 *  a AThornhillConsoleManager in a particular context.
 */
public abstract class AManagerUserInterface extends AUserInterface
{
    /** Constructor for AManagerUserInterface
     * 
     *  @param procurer IGenericServices implementor that will be used
     *  for extending application features and marshalling constants.
     *  
     *  @param ui The ThornhillUserInterface which contains the models to which this 
     *  user interface will configure itself to work.
     *  
     *  @param manager The AThornhillConsoleManager with which this user interface
     *  will be associated.
     */
    protected AManagerUserInterface(
        IGenericServices procurer,
        ThornhillUserInterface ui,
        AThornhillConsoleManager manager)
    {
        super(procurer, ui);
        // The manager is set once here. It is private with no setter, so it stays the same for the
        // life of this instance.
        fManager = manager;
    }

    /** Accessor method that returns the AThornhillConsoleManager with
     * which this user interface is associated.
     */
    public AThornhillConsoleManager getThornhillConsoleManager()
    {
        return fManager;
    }
    /**
     * This widens AUserInterface's protected getModuleFeedback to public. It takes the channel
     * from the manager, not from the generic services.
     */
    public IModuleFeedbackChannel getModuleFeedback()
    {
        return getThornhillConsoleManager().getModuleFeedback();
    }

    /** Method which, by default, returns no contextual commands,
     *  but may be overridden by subclasses implementing specific context
     *  commands.
     */
    public List getContextualCommands(
        Component parentComponent,
        IThornhillItem item)
    {
        // A new list is returned on each call, so overriding subclasses may append to the result
        // of super.
        return new ArrayList();
    }

    /**
     * The AThornhillConsoleManager with which this user interface
     * is associated.
     */
    private AThornhillConsoleManager fManager;
}
