package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.jhotdraw.StubFigure;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;

/**
 * A FigureAdaptorFactory creates the FigureAdaptor that converts between an ESE Widget
 * representation and a Figure, looked up either by figure class or by widget type.
 */
public class FigureAdaptorFactory
        implements
            KESEWidgetTypes,
            KFigureAttributeConstants,
            KThornhillConsoleStringsKeys {

    /**
     * Both maps hold adaptor classes, not instances. Each create call builds a fresh adaptor,
     * because adaptors keep per-conversion state.
     */
    private final Map fClassToAdaptor;
    private final Map fTypeToAdaptor;
    private final IUserInterfaceServices fUserInterfaceServices;
    
    /**
     * Create the FigureAdaptorFactory. The current implementation registers all of
     * our known FigureAdaptors with the Thornhill Console.
     */
    public FigureAdaptorFactory(IUserInterfaceServices uiServices) {
    	Assertion.wilyAssert(uiServices != null);
        fClassToAdaptor = new HashMap();
        fTypeToAdaptor = new HashMap();
        fUserInterfaceServices = uiServices;
        // Order matters: a later registration with the same figure class or widget type replaces
        // the earlier entry in that map.
        registerFigureAdaptor(new ExtendedTextFigureAdaptor());
        registerFigureAdaptor(new RectangleFigureAdaptor());
        registerFigureAdaptor(new RoundRectangleFigureAdaptor());
        registerFigureAdaptor(new EllipseFigureAdaptor());
        registerFigureAdaptor(new PolyLineFigureAdaptor());
        registerFigureAdaptor(new PolygonFigureAdaptor());
        registerFigureAdaptor(new LineFigureAdaptor());
        registerFigureAdaptor(new LineConnectionFigureAdaptor());
        registerFigureAdaptor(new ElbowConnectionFigureAdaptor());
        registerFigureAdaptor(new GroupFigureAdaptor());
        registerFigureAdaptor(new AlertViewerFigureAdaptor());
        registerFigureAdaptor(new TypeViewerFigureAdaptor());
        registerFigureAdaptor(new TriageMapFigureAdaptor());
        registerFigureAdaptor(new LiveBarChartViewerFigureAdaptor());
        registerFigureAdaptor(new LiveDialMeterViewerFigureAdaptor());
        registerFigureAdaptor(new LiveEqualizerViewerFigureAdaptor());
        registerFigureAdaptor(new LiveGraphViewerFigureAdaptor());
        registerFigureAdaptor(new LiveStringViewerFigureAdaptor());
        registerFigureAdaptor(new LiveTextViewerFigureAdaptor());
        registerFigureAdaptor(new HistoricalGraphMetricViewerFigureAdaptor());
        registerFigureAdaptor(new IntroscopeImageFigureAdaptor());
    }

    /**
     * Register a FigureAdaptor with the FigureAdaptorFactory. The registered instance
     * should be one that knows how to convert one or more Figure representations into an 
     * ESEWidget and vice versa.
     * 
     * @param figureAdaptor a subclass instance of a FigureAdaptor implementation.
     */
    public void registerFigureAdaptor(FigureAdaptor figureAdaptor) {
        // Only the class is stored; this instance is discarded. The class needs an accessible
        // no-argument constructor for newInstance.
        fClassToAdaptor.put(figureAdaptor.getFigureClass(), figureAdaptor
                .getClass());
        fTypeToAdaptor.put(figureAdaptor.getWidgetType(), figureAdaptor
                .getClass());
    }
    
    /**
     * Unregister a FigureAdaptor with the FigureAdaptorFactory. The unregistered instance
     * should be one that was previously registered via a call to registerFigureAdaptor(). If you
     * attempt to unregister the same instance twice, the second attempt is benign.
     * 
     * @param figureAdaptor a subclass instance of a FigureAdaptor implementation.
     */
    public void unregisterFigureAdaptor(FigureAdaptor figureAdaptor) {
        // Removing keys that are absent does nothing, which is why a second unregister causes no
        // harm.
        fClassToAdaptor.remove(figureAdaptor.getFigureClass());
        fTypeToAdaptor.remove(figureAdaptor.getWidgetType());
    }

    /**
     * Creates a FigureAdaptor for the supplied figure using the UI service object
     * remembered by this factory.
     * 
     * @param figure The figure to be converted. 
     * @return a concrete instance of a FigureAdaptor that was previously registered with this FAF
     * @throws FigureAdaptorException if the type of FigureAdaptor to be created has not been registered.
     */
    @Deprecated
    public FigureAdaptor createFigureAdaptor(Figure figure)
            throws FigureAdaptorException {
        return createFigureAdaptor(fUserInterfaceServices, figure);
    }

    /**
     * Locate and return a newly created instance of a FigureAdaptor that matches the class of the supplied
     * 'figure' parameter. If a FigureAdaptor that corresponds to the runtime type of the supplied figure
     * has not been registered with this Factory instance, a "no translator for this widget type"
     * exception will be thrown.
     * 
     * @param uiServices The UserInterfaceServices object for the client
     * @param figure The figure to be converted. 
     * @return a concrete instance of a FigureAdaptor that was previously registered with this FAF
     * @throws FigureAdaptorException if the type of FigureAdaptor to be created has not been registered.
     */
    public FigureAdaptor createFigureAdaptor(IUserInterfaceServices uiServices, Figure figure)
    throws FigureAdaptorException {
        Class figureClass = figure.getClass();
        // StubFigure is checked before the map. The stub adaptor returned here gets no user
        // interface services.
        if (figureClass.equals(StubFigure.class)) {
            return new StubFigureAdaptor();
        }
        // Lookup is by exact runtime class; a subclass of a registered figure class is not
        // matched.
        Class figureAdaptorClass = (Class)fClassToAdaptor.get(figureClass);
        if (figureAdaptorClass != null) {
            try {
                // InstantiationException and IllegalAccessException are wrapped below. Other
                // exceptions thrown by the constructor are not caught.
                FigureAdaptor adaptor = (FigureAdaptor)figureAdaptorClass.newInstance();
                adaptor.setUserInterfaceServices(uiServices);
                return adaptor;
            } catch (InstantiationException e) {
            	throw new FigureAdaptorException(
                        e,
                        Messages.getString("FigureAdaptorFactory.FigureAdaptorInstantiationError_Log"));
            } catch (IllegalAccessException e) {
            	throw new FigureAdaptorException(
                        e,
                        Messages.getString("FigureAdaptorFactory.FigureAdaptorInstantiationError_Log"));
            }            
        }
        // An unregistered figure class is an error here. An unregistered widget type instead
        // yields a stub adaptor.
        throw new FigureAdaptorException(Messages.getString("FigureAdaptorFactory.InvalidWidgetError_Log")); 
    }
    
    /**
     * 
     * @return the UserInterfaceServices object that was used when the FigureAdaptorFactory was created
     * @deprecated pass the UserInterfaceServices object to the createFigureAdaptor methods instead.
     */
    @Deprecated
    public IUserInterfaceServices getUserInterfaceServices() {
    	return fUserInterfaceServices;
    }
    
    /**
     * Creates a FigureAdaptor for the supplied widget type using the UI service object
     * remembered by this factory.
     * 
     * @param widgetType a string containing one of the {@link KESEWidgetTypes}
     * @return a concrete instance of a FigureAdaptor that was previously registered with this FAF, or a 
     * stub adapter that knows only about the passed-in string type
     * @throws FigureAdaptorException if the registered FigureAdaptor could not be instantiated.
     */
    @Deprecated
    public FigureAdaptor createFigureAdaptor(String widgetType) throws FigureAdaptorException {
        return createFigureAdaptor(fUserInterfaceServices, widgetType);
    }

    /**
     * Locate and return a newly created instance of a FigureAdaptor that is associated with the supplied
     * 'WidgetType' parameter. If a FigureAdaptor that corresponds to the supplied type has not been
     * registered with this Factory instance, a stub adaptor is returned.
     * 
     * @param uiServices The UserInterfaceServices object for the client
     * @param widgetType a string containing one of the {@link KESEWidgetTypes}
     * @return a concrete instance of a FigureAdaptor that was previously registered with this FAF, or a 
     * stub adapter that knows only about the passed-in string type
     * @throws FigureAdaptorException if the registered FigureAdaptor could not be instantiated.
     */
    public FigureAdaptor createFigureAdaptor(IUserInterfaceServices uiServices, String widgetType) throws FigureAdaptorException {
        Class figureAdaptorClass = (Class)fTypeToAdaptor.get(widgetType);
        if (figureAdaptorClass != null) {
            try {
                FigureAdaptor adaptor = (FigureAdaptor)figureAdaptorClass.newInstance();
                adaptor.setUserInterfaceServices(uiServices);
                return adaptor;
            } catch (InstantiationException e) {
            	throw new FigureAdaptorException(
                        e,
                        Messages.getString("FigureAdaptorFactory.FigureAdaptorInstantiationError_Log"));
            } catch (IllegalAccessException e) {
            	throw new FigureAdaptorException(
                        e,
                        Messages.getString("FigureAdaptorFactory.FigureAdaptorInstantiationError_Log"));
            }
            
        }
        // An unknown widget type gets a stub that keeps the type string, so such widgets survive a
        // load and save.
        return new StubFigureAdaptor();
    }
    
    /**
     * Adapts an instance of {@link StubFigure} to an ESE widget.
     */
    private class StubFigureAdaptor
            extends
                FigureAdaptor {
        @Override
		public Class getFigureClass() {
            return StubFigure.class;
        }

        @Override
		public String getWidgetType() {
            return ((StubFigure)getFigure()).getWidgetType();
        }
    }
}
