package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.figures.GroupFigure;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.FigureEnumerator;

import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * This class translates to and from metric viewer Groups and widgets of type
 * "Group", whose children must also be Figures with FigureAdaptors.
 */
public class GroupFigureAdaptor extends FigureAdaptor implements KESEWidgetTypes {

	/**
	 * Adaptors of the child figures, in child order
	 */
	private Vector fChildFigureAdaptors;

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#inflate(com.dorratra.introscope.spec.server.ESEWidget,
	 *      java.util.HashMap, java.awt.Container, java.util.Locale)
	 */
	public Figure inflate(ESEWidget aWidget,
			HashMap widgetIDToFigureMap,
			Container parentView,
			Locale clientLocale) throws FigureAdaptorException {
		setWidget(aWidget);
		Figure aFigure = createFigure(parentView);
		aFigure.setAttribute("Locale", clientLocale);
		setFigure(aFigure);
		// The stored rectangle becomes the group's display box before any children are added.
		aFigure.displayBox(aWidget.getRectangle());
		setFigureAttributesFromWidgetProperties();

		// Without an "ID" property the group is not registered, so no connection can find it by
		// ID.
		Integer widgetID = (Integer)aWidget.getProperties().get("ID");
		if (widgetID != null)
		{
			widgetIDToFigureMap.put(widgetID, aFigure);
		}
		// Children are inflated after the group is registered, and they use the same ID map.
		inflateChildWidgets(widgetIDToFigureMap, parentView, clientLocale);
		return aFigure;
	} // end of method inflate

	/**
	 * Inflate all child widgets of this widget into figures and associate the
	 * resulting figures with this group figure.
	 * 
	 * @throws FigureAdaptorException
	 *             if a child widget cannot be inflated
	 */
	private void inflateChildWidgets(HashMap widgetIDToFigureMap,
			Container parentView,
			Locale clientLocale) throws FigureAdaptorException {
		Figure aFigure = getFigure();
		// Rebuilt on every inflation. Its order matches the child widget order, which
		// postProcessFigure relies on.
		fChildFigureAdaptors = new Vector();
		Assertion.wilyAssert(aFigure instanceof GroupFigure);
		Vector childFigureVector = new Vector();
		List childWidgetList = getWidget().getWidgetList();
		ESEWidget[] childWidgetArray = new ESEWidget[childWidgetList.size()];
		childWidgetList.toArray(childWidgetArray);
		FigureAdaptor aFigureAdaptor;
		Figure childFigure;
		// A child that fails to inflate throws out of the loop before addAll, leaving the group
		// without children.
		for (int i = 0; i < childWidgetArray.length; i++) {
			aFigureAdaptor = getUserInterfaceServices().getFigureAdaptorFactory()
					.createFigureAdaptor(getUserInterfaceServices(),
							childWidgetArray[i].getType());
			childFigure = aFigureAdaptor.inflate(childWidgetArray[i], widgetIDToFigureMap, parentView, clientLocale);
			childFigureVector.add(childFigure);
			fChildFigureAdaptors.add(aFigureAdaptor);
		} // end for
		GroupFigure groupFigure = (GroupFigure)aFigure;
		FigureEnumeration figureEnumeration = new FigureEnumerator(
				childFigureVector);
		// All children are added in one call, in widget list order.
		groupFigure.addAll(figureEnumeration);
	} // end of method inflateChildWidgets

	/**
	 * 
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#deflate(CH.ifa.draw.framework.Figure,
	 *      int, java.util.HashMap, com.dorratra.introscope.spec.server.id.ESEModuleID)
	 */
	public ESEWidget deflate(Figure aFigure,
			int widgetID,
			HashMap figureToWidgetIDMap,
			ESEModuleID moduleId) throws FigureAdaptorException
	{
		// This form always deflates with saveEM set to true.
		return deflate(aFigure, widgetID, figureToWidgetIDMap, moduleId, true);
	}
	
	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#deflate(CH.ifa.draw.framework.Figure,
	 *      int, java.util.HashMap,
	 *      com.dorratra.introscope.spec.server.id.ESEModuleID, boolean)
	 */
	public ESEWidget deflate(Figure aFigure,
			int widgetID,
			HashMap figureToWidgetIDMap,
			ESEModuleID moduleId,
			boolean saveEM) throws FigureAdaptorException {
		ESEWidget resultWidget;
		setFigure(aFigure);

		String widgetType = getWidgetType();
		aFigure.setAttribute("ModuleID", moduleId);

		Rectangle rect = createRectangleFromFigure();
		Map properties = getWidgetPropertiesFromFigure(saveEM);

		// Children are deflated first because the group's own ID is derived from its last child's
		// ID.
		List childWidgets = deflateChildFigures(widgetID, figureToWidgetIDMap, moduleId, saveEM);
		//get the ID of this group widget (based on the ID of its last child)
		/**WARNING: Assumes that the deflated widgets will have sequential IDs */
		LinkedList childWidgetLL = (LinkedList)childWidgets;
		// An empty group has no last child: getLast then throws NoSuchElementException, so a group
		// must hold at least one figure.
		ESEWidget lastChildWidget = (ESEWidget)childWidgetLL.getLast();
		Integer lastChildWidgetID = (Integer)lastChildWidget.getProperties().get("ID");
		// Example: with widgetID 5 and two leaf children that take the IDs passed to them, the
		// children get 5 and 6 and the group gets 7.
		int newWidgetID = lastChildWidgetID.intValue() + 1;
		Integer integerWidgetID = new Integer(newWidgetID);
		properties.put("ID", integerWidgetID);
		
		resultWidget = new ESEWidget(widgetType, rect, properties, childWidgets);
		setWidget(resultWidget);
		// The group is mapped to its ID so that connections ending on the group can refer to it in
		// postProcessWidget.
		figureToWidgetIDMap.put(aFigure, integerWidgetID);
		return resultWidget;
	} // end of method deflate

	/**
	 * DeflateChildFigures returns the list of child widgets as the result of
	 * the deflation of its own figures.
	 * 
	 * ** WARNING ** We are assuming that the deflated widgets will have
	 * sequential IDs. ** WARNING **
	 * 
	 * @throws FigureAdaptorException
	 */
	private List deflateChildFigures(int widgetID,
			HashMap figureToWidgetIDMap,
			ESEModuleID moduleId,
			boolean saveEM) throws FigureAdaptorException {
		// The current figure must be a GroupFigure, or the cast throws ClassCastException.
		GroupFigure groupFigure = (GroupFigure)getFigure();
		// Replaced on every deflation, so postProcessWidget walks this deflation's adaptors in
		// figure order.
		fChildFigureAdaptors = new Vector();
		FigureEnumeration figureEnumeration = groupFigure.figures();
		List childWidgets = new LinkedList();
		FigureAdaptor aFigureAdaptor;
		Figure childFigure;
		ESEWidget aWidget;
		Integer lastWidgetID;
		while (figureEnumeration.hasMoreElements()) {
			childFigure = figureEnumeration.nextFigure();
			aFigureAdaptor = getUserInterfaceServices().getFigureAdaptorFactory()
					.createFigureAdaptor(getUserInterfaceServices(), childFigure);
			aWidget = aFigureAdaptor.deflate(childFigure, widgetID,
					figureToWidgetIDMap, moduleId, saveEM);
			childWidgets.add(aWidget);
			//WARNING: assumes that the widgets have sequential IDs
			lastWidgetID = (Integer)aWidget.getProperties().get(
					"ID");
			// Each child is given one more than the previous child's widget ID; for a nested group
			// that is the group's own ID.
			widgetID = lastWidgetID.intValue() + 1;
			fChildFigureAdaptors.add(aFigureAdaptor);
		}
		return childWidgets;
	} // end of method deflateChildFigures

	public void postProcessFigure(HashMap widgetIDToFigureMap) throws FigureAdaptorException {
		super.postProcessFigure(widgetIDToFigureMap);

		// we passed our chance during inflation to process child figures
		// so we do it now

		FigureAdaptor aFigureAdaptor;
		// Requires a prior inflate or deflate to have filled fChildFigureAdaptors, which is null
		// before that.
		for (int i = 0; i < fChildFigureAdaptors.size(); i++) {
			aFigureAdaptor = (FigureAdaptor)fChildFigureAdaptors.elementAt(i);
			aFigureAdaptor.postProcessFigure(widgetIDToFigureMap);
		} // end for
	} //end of method postProcessFigure
	
	public ESEWidget postProcessWidget(HashMap figureToWidgetIDMap) throws FigureAdaptorException {
		FigureAdaptor aFigureAdaptor;
		List childWidgets = new LinkedList();
		// Children are post-processed first. The group widget is then rebuilt with their updated
		// widgets, keeping its own type, rectangle and properties, including the ID from deflate.
		for (int i = 0; i < fChildFigureAdaptors.size(); i++) {
			aFigureAdaptor = (FigureAdaptor)fChildFigureAdaptors.elementAt(i);
			ESEWidget aWidget = aFigureAdaptor.postProcessWidget(figureToWidgetIDMap);
			childWidgets.add(aWidget);
		} // end for

		ESEWidget aWidget = getWidget();
		ESEWidget resultWidget = new ESEWidget(
			aWidget.getType(),
			aWidget.getRectangle(),
			aWidget.getProperties(),
			childWidgets);				
		setWidget(resultWidget);
		return resultWidget;
	} // end of method postProcessWidget

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#createFigure(java.awt.Container)
	 */
	public Figure createFigure(Container parentView) {
		return new GroupFigure();
	} // end of method createFigure

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getWidgetType()
	 */
	public String getWidgetType() {
		return "Group";
	} // end of method getWidgetType

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
	 */
	public Class getFigureClass() {
		return GroupFigure.class;
	} // end of method getFigureClass

} // end of GroupFigureAdaptor class definition
