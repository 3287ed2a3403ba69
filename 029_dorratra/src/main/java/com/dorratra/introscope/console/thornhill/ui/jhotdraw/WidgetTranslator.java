package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptorException;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptorFactory;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Converts between stored ESEWidget definitions and JHotDraw figures in two passes. Pass 2 runs
 * only after every item from pass 1 exists, so adaptors can resolve references between items in
 * any order.
 */
public class WidgetTranslator implements KFigureAttributeConstants, KThornhillConsoleStringsKeys {

	// ================================================================================
	// public static methods
	// ================================================================================
	
	/**
	 * Convenience method for translating widgets to figures for Thornhill. Takes a {@link Collection} of widgets and
	 * returns a {@link java.util.Vector} of figures, each corresponding to the widget at the same position in the input.
	 *
	 * @param uiServices				{@link IUserInterfaceServices} providing the factory that will translate widgets to figures
	 * @param widgets					{@link Collection} of widgets to translate to figures.
	 * @param parentView				The {@link Container} into which figures will be placed.
	 *
	 * @return	A {@link Vector} of figures which are the result of converting each widget in the input into a figure.
	 * @throws WidgetTranslatorException If any widget translation fails.
	 */
	public static Vector<Figure> widgetsToFigures(
			IUserInterfaceServices uiServices,
			Collection<ESEWidget> widgets,
			Container parentView)
		throws WidgetTranslatorException
	{
		Assertion.wilyAssert((uiServices != null));
		Vector<Figure> figures;
		
		// Collections can take some work to convert to arrays. Optimize for the case when the list is empty.
		if (widgets.size() == 0){
			figures = new Vector<Figure>();
		}else{
			ESEWidget[] widgetArray = new ESEWidget[widgets.size()];
			// The array is sized to the collection, so toArray fills it in place and the same
			// array is passed on.
			widgets.toArray(widgetArray);
			figures = widgetsToFigures(uiServices, widgetArray, parentView);
		}
		return figures;
	}
	
	/**
	 * Convenience method for translating widgets to figures for Thornhill. Takes an array of widgets and returns a
	 * {@link java.util.Vector} of figures, each corresponding to the widget at the same index in the input array.
	 *
	 * @param uiServices				{@link IUserInterfaceServices} providing the factory that will translate widgets to figures.
	 * @param widgetArray				Widgets to translate to figures.
	 * @param parentView				the {@link Container} into which figures will be placed.
	 *
	 * @return	A {@link Vector} of figures which are the result of converting each widget in the input array into a
	 *			figure.
	 * @throws WidgetTranslatorException If any widget translation fails.
	 */
	public static Vector<Figure> widgetsToFigures(IUserInterfaceServices uiServices, ESEWidget[] widgetArray, Container parentView)
		throws WidgetTranslatorException
	{
		Assertion.wilyAssert((uiServices != null));
		FigureAdaptorFactory theFactory = uiServices.getFigureAdaptorFactory();
		
		// widgetIDToFigureMap keys are Integers, values are Figures
		HashMap widgetIDToFigureMap = new HashMap();
		Vector<Figure> figuresVector = new Vector<Figure>();
		Vector<FigureAdaptor> figureAdaptors = new Vector<FigureAdaptor>(); // saved for postprocessing
		try{
			// PASS 1: create the corresponding figure and adaptor for each widget
			for (int i=0; i<widgetArray.length; i++)
			{
				// Each widget gets its own adaptor, chosen by the widget's type. That adaptor is
				// kept so it can post-process the figure it built.
				FigureAdaptor aFigureAdaptor = theFactory.createFigureAdaptor(uiServices, widgetArray[i].getType());
			
				// The ID-to-figure map is shared by every inflate call and by pass 2. That sharing
				// is how connections and indexes between widgets are resolved.
				Figure aFigure = aFigureAdaptor.inflate(widgetArray[i], widgetIDToFigureMap,
																parentView,
																Locale.getDefault());
				
				// Normally at this point you'd add the figure to the view, but this method leaves that to the caller
				figuresVector.add(aFigure);

				// figureAdaptors stays in step with figuresVector. Index i in both refers to the
				// same widget.
				figureAdaptors.add(aFigureAdaptor);
			}
			
		}catch(FigureAdaptorException e){
			// Add extra information and rethrow.
			throw new WidgetTranslatorException(e);
		}
		
		// PASS 2: run post-processing
		// Pass in figureAdaptors so same adaptor can process its own figure
		// Pass in widgetIDToFigureMap so adaptor can update indexes and connections
		postProcessFigures(figureAdaptors, widgetIDToFigureMap);
		// The returned figures are not yet added to any view; the caller does that. Their order
		// matches the input order.
		return figuresVector;
	}
	
	/**
	 * Convert a Vector of figureAdaptors each corresponding to the same position in a vector of figures.
	 * Call postProcess on all of these FigureAdaptors so they can perform tasks that are easier to do at the end
	 * like remapping indexes and ordering UI/connections
	 */
	private static void postProcessFigures(Vector figureAdaptors, HashMap widgetIDToFigureMap )
		throws WidgetTranslatorException
	{
		try{
			// Adaptors are post-processed in creation order. The first failure stops the loop and
			// is wrapped, so later adaptors are not processed.
			for (int i=0; i<figureAdaptors.size(); i++)
			{
				FigureAdaptor aFigureAdaptor = (FigureAdaptor) figureAdaptors.elementAt( i );
				aFigureAdaptor.postProcessFigure( widgetIDToFigureMap );
			}
		}catch(FigureAdaptorException e){
			// Add extra information and rethrow.
			throw new WidgetTranslatorException(e);
		}
	}

	/**
	 * Convenience method for translating figures to widgets in Thornhill. Takes a {@link FigureEnumeration} and returns
	 * the corresponding {@link ESEWidget} array.
	 * 
	 * @param theFactory				{@link FigureAdaptorFactory} that translates figures to widgets.
	 * @param figureEnumeration			{@link FigureEnumeration} to translate to widgets.
	 * @param id						{@link ESEModuleID} to which the new figures will belong. May not be <code>null</code>.
	 *
	 * @return	An array of {@link ESEWidget} object corresponding to the figures in the {@link FigureEnumeration}.
	 * @throws WidgetTranslatorException	If a widget definition cannot be created.
	 * 
	 * @deprecated Use {@link #figuresToWidgets(IUserInterfaceServices, FigureEnumeration, ESEModuleID)} instead.
	 */
	@Deprecated
	public static ESEWidget[] figuresToWidgets(
			FigureAdaptorFactory theFactory,
			FigureEnumeration figureEnumeration,
			ESEModuleID id)
		throws WidgetTranslatorException
	{
		// The overloads without saveEM always pass true, so EM specific widgets are saved.
		return figuresToWidgets(theFactory, figureEnumeration, id, true);
	}
	/**
	 * Convenience method for translating figures to widgets in Thornhill. Takes a {@link FigureEnumeration} and returns
	 * the corresponding {@link ESEWidget} array.
	 * 
	 * @param uiServices				{@link IUserInterfaceServices} providing the factory that translates figures to widgets.
	 * @param figureEnumeration			{@link FigureEnumeration} to translate to widgets.
	 * @param id						{@link ESEModuleID} to which the new figures will belong. May not be <code>null</code>.
	 *
	 * @return	An array of {@link ESEWidget} object corresponding to the figures in the {@link FigureEnumeration}.
	 * @throws WidgetTranslatorException	If a widget definition cannot be created.
	 */
	public static ESEWidget[] figuresToWidgets(
			IUserInterfaceServices uiServices,
			FigureEnumeration figureEnumeration,
			ESEModuleID id)
		throws WidgetTranslatorException
	{
		// Same default as above: saveEM is true.
		return figuresToWidgets(uiServices, figureEnumeration, id, true);
	}

	/**
	 * Convenience method for translating figures to widgets in Thornhill. Takes a {@link FigureEnumeration} and returns
	 * the corresponding {@link ESEWidget} array.
	 * 
	 * @param theFactory				{@link FigureAdaptorFactory} that translates figures to widgets.
	 * @param figureEnumeration			{@link FigureEnumeration} to translate to widgets.
	 * @param id						{@link ESEModuleID} to which the new figures will belong. May not be <code>null</code>.
	 * @param saveEM					<code>true</code> to save EM specific widgets, <code>false</code> to not save EM specific widgets.
	 *
	 * @return	An array of {@link ESEWidget} object corresponding to the figures in the {@link FigureEnumeration}.
	 * @throws WidgetTranslatorException	If a widget definition cannot be created.
	 * 
	 * @deprecated Use {@link #figuresToWidgets(IUserInterfaceServices, FigureEnumeration, ESEModuleID, boolean)} instead.
	 */
	@Deprecated
	public static ESEWidget[] figuresToWidgets(
			FigureAdaptorFactory theFactory,
			FigureEnumeration figureEnumeration,
			ESEModuleID id,
			boolean saveEM)
		throws WidgetTranslatorException
	{
		// The deprecated factory form only forwards to the IUserInterfaceServices form, using the
		// factory's own services.
		return figuresToWidgets(theFactory.getUserInterfaceServices(), figureEnumeration, id, saveEM);
	}
	
	/**
	 * Convenience method for translating figures to widgets in Thornhill. Takes a {@link FigureEnumeration} and returns
	 * the corresponding {@link ESEWidget} array.
	 * 
	 * @param uiServices				{@link IUserInterfaceServices} providing the factory that translates figures to widgets.
	 * @param figureEnumeration			{@link FigureEnumeration} to translate to widgets.
	 * @param id						{@link ESEModuleID} to which the new figures will belong. May not be <code>null</code>.
	 * @param saveEM					<code>true</code> to save EM specific widgets, <code>false</code> to not save EM specific widgets.
	 *
	 * @return	An array of {@link ESEWidget} object corresponding to the figures in the {@link FigureEnumeration}.
	 * @throws WidgetTranslatorException	If a widget definition cannot be created.
	 */
	public static ESEWidget[] figuresToWidgets(
			IUserInterfaceServices uiServices,
			FigureEnumeration figureEnumeration,
			ESEModuleID id,
			boolean saveEM)
		throws WidgetTranslatorException
	{
		// Widget IDs start at 1; 0 is never offered.
		int widgetID = 1; // skip 0
		HashMap figureToWidgetIDMap = new HashMap();
		Vector figureAdaptors = new Vector();
		try{
			// PASS 1: create the corresponding widget for each figure
			while (figureEnumeration.hasMoreElements())
			{
				Figure aFigure = figureEnumeration.nextFigure();
				
				// The factory picks the adaptor from the figure itself, so the adaptor type
				// follows the figure's class.
				FigureAdaptor aFigureAdaptor = uiServices.getFigureAdaptorFactory().createFigureAdaptor(uiServices, aFigure);
				ESEWidget aWidget = aFigureAdaptor.deflate(aFigure, widgetID, figureToWidgetIDMap, id, saveEM);
				
				// The widget must carry an Integer "ID" property. A missing one fails at intValue,
				// and another type fails at the cast.
				Integer key = (Integer) aWidget.getProperties().get( "ID" );
				// The next offered ID follows the ID the widget actually received, not the one
				// offered. For example, if ID 1 is offered and the adaptor assigns 3, the next
				// figure is offered 4. IDs therefore increase with enumeration order.
				widgetID = key.intValue() + 1;
				
				figureAdaptors.add(aFigureAdaptor); // saved for postprocessing
			}	
		}catch(FigureAdaptorException e){
			// Add extra information and rethrow.
			throw new WidgetTranslatorException(e);
		}

		// PASS 2: run post-processing
		// Pass in figureAdaptors so same adaptor can process its own figure
		// Pass in figureToWidgetIDMap so adaptor can create reference lists
		List widgetList = postProcessWidgets(figureAdaptors, figureToWidgetIDMap);
		// The array follows enumeration order and holds one entry per figure, taken from
		// post-processing rather than from pass 1.
		ESEWidget[] widgetArray = new ESEWidget[widgetList.size()];
		widgetList.toArray(widgetArray);
		
		return widgetArray;
	}

	/**
	 * Convert a Vector of figureAdaptors each corresponding to the same position in a vector of widgets.
	 * Call postProcess on all of these FigureAdaptors so they can perform tasks that are easier to do at the end
	 * like resolving figure cross-references (Connections).
	 */
	private static List postProcessWidgets( Vector figureAdaptors, HashMap figureToWidgetIDMap )
		throws WidgetTranslatorException
	{
		// Widgets come from postProcessWidget, which may differ from the object returned by
		// deflate, and are appended in adaptor order.
		List widgetList = new LinkedList();
		try{
			for (int i=0; i<figureAdaptors.size(); i++)
			{
				FigureAdaptor aFigureAdaptor = (FigureAdaptor) figureAdaptors.elementAt( i );
				ESEWidget aWidget = aFigureAdaptor.postProcessWidget( figureToWidgetIDMap );
				widgetList.add(aWidget);
			}
		}catch(FigureAdaptorException e){
			// Wrapping keeps the adaptor's exception as the cause, under the generic translator
			// error message.
			throw new WidgetTranslatorException(e);
		}
		return widgetList;
	}
}
