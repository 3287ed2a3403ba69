/*
 * Wraps another IUserInterfaceServices and forwards every method to it unchanged, returning
 * whatever the wrapped instance returns. It keeps no state beyond that one reference. Because the
 * class is not final, a subclass can override selected methods while the rest still reach the
 * wrapped services.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptorFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.linking.IHyperlinkDispatcher;

public class DelegatingUserInterfaceServices implements IUserInterfaceServices
{
    /**
     * Set once in the constructor. Every accessor reads it, so all calls go to the same underlying
     * services.
     */
    private final IUserInterfaceServices fUserInterfaceServices;
    
    /**
     * The argument is not checked. A null value only shows up as a NullPointerException on the
     * first forwarded call.
     */
    public DelegatingUserInterfaceServices (IUserInterfaceServices uiServices)
    {
        fUserInterfaceServices = uiServices;
    }

    public AllManagersHandle getAllManagersHandle ()
    {
        return fUserInterfaceServices.getAllManagersHandle ();
    }

    public SessionToken getCurrentSessionToken ()
    {
        return fUserInterfaceServices.getCurrentSessionToken ();
    }

    public IDataViewerServices getDataViewerServices ()
    {
        return fUserInterfaceServices.getDataViewerServices ();
    }

    public FigureAdaptorFactory getFigureAdaptorFactory ()
    {
        return fUserInterfaceServices.getFigureAdaptorFactory ();
    }

    public IGenericServices getGenericServices ()
    {
        return fUserInterfaceServices.getGenericServices ();
    }

    public IHyperlinkDispatcher getHyperlinkDispatcher ()
    {
        return fUserInterfaceServices.getHyperlinkDispatcher ();
    }

    public IsengardClient getIsengardClient ()
    {
        return fUserInterfaceServices.getIsengardClient ();
    }

    public ITypeViewer getTypeViewer (String typeViewerClassName)
    {
        // The class name string is passed through as given; lookup and failure handling belong to
        // the wrapped services.
        return fUserInterfaceServices.getTypeViewer (typeViewerClassName);
    }

    public PostOffice getMainPO ()
    {
        return fUserInterfaceServices.getMainPO ();
    }

    public TypeViewerUI getTypeViewerUI ()
    {
        return fUserInterfaceServices.getTypeViewerUI ();
    }

    public ThornhillUserInterface getThornhillUserInterface ()
    {
        return fUserInterfaceServices.getThornhillUserInterface ();
    }

}
