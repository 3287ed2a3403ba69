/*
 * Interface for the services a console UI component reaches through one object: generic services,
 * the managers handle, data viewer services, hyperlink dispatching, the main post office, the
 * current session token, type viewers and the figure adaptor factory. Three accessors are marked
 * deprecated. DelegatingUserInterfaceServices implements it by forwarding each method to a wrapped
 * instance, and ExtensionTypeViewerFactory keeps one instance to initialize every viewer it
 * creates.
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

public interface IUserInterfaceServices
{
    /**
     * Return the IGenericServices instance
     */
    public IGenericServices getGenericServices();

    public AllManagersHandle getAllManagersHandle();

    public IDataViewerServices getDataViewerServices();

    public IHyperlinkDispatcher getHyperlinkDispatcher();

    @Deprecated
    public IsengardClient getIsengardClient();

    public PostOffice getMainPO();

    public SessionToken getCurrentSessionToken();

    @Deprecated
    public ITypeViewer getTypeViewer(String supportedElementType);

    public TypeViewerUI getTypeViewerUI();

    public FigureAdaptorFactory getFigureAdaptorFactory();

    @Deprecated
    public ThornhillUserInterface getThornhillUserInterface();
}
