/*
 * Runs a console plugin as a bean in the Isengard bean container. start takes the feedback channel
 * and Nexus manager from the Thornhill UI. It then builds an initial descriptor named "controller"
 * on the main post office hub, using the subclass's bean class with the UI as instance data, and
 * adds it to the container. stop removes that descriptor, so start must run first.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.catalog.server.CatalogException;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Uses the bean framework to start and stop a plugin which starts beans in the Isengard bean container.
 */
public abstract class ABeanRegisteringWSPlugin implements IConsoleServicePlugin
{
    private IModuleFeedbackChannel fModuleFeedback;
    private NexusManager fNexusManager;
    private IsengardBeanDescriptor fBeanDescriptor;

    public void start(ThornhillUserInterface thornhillUI)
    {
        fModuleFeedback = thornhillUI.getGenericServices().IGenericServices_getModuleFeedback();
        fNexusManager = thornhillUI.getNexusUI().getNexusManager();
        try
        {
            // If creation throws, fBeanDescriptor is not assigned. On a first start it stays null
            // and stop then removes nothing.
            fBeanDescriptor = createAppBean(getBeanClass(), thornhillUI, fNexusManager.getBeanContainer());
        }
        catch ( Exception e )
        {
            // The full exception goes to the verbose channel and only a localized summary is
            // reported as an error. The plugin keeps running without its bean.
            fModuleFeedback.verbose(e);
            fModuleFeedback.error(Messages.getString("ABeanRegisteringWSPlugin.WorkstationServicePluginRegistrationError_Log")); //$NON-NLS-1$
        }
    }

    public void stop()
    {
        if ( fBeanDescriptor != null )
        {
           try
           {
              fNexusManager.getBeanContainer().removeBean(fBeanDescriptor);
           }
           catch ( ServerNotAvailableException ignored )
           {
           }
        }
    }
    
    /**
     * Supplies the bean type that start instantiates in the container.
     */
    public abstract <B extends AIsengardBean> Class<B> getBeanClass();
    
    private <B extends AIsengardBean> IsengardBeanDescriptor createAppBean(Class<B> beanClass, IUserInterfaceServices uiServices, BeanContainerCore core) throws CatalogException, BeanActivationException, ConnectionException
    {
       IsengardBeanDescriptor des = IsengardBeanDescriptor.getInitialBeanDescriptor("controller", uiServices.getMainPO().getPostOfficeHub().getHubName(), beanClass); //$NON-NLS-1$
       // The bean receives the UI services object as its instance data.
       des.setInstanceData(uiServices);
       core.addBean(des);
       return des;        
    }
}
