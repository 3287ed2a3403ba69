package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorWindow;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.ui.dataviewer.LiveBarChartViewerFigure;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Translates between LiveBarChartViewerFigure and widgets of type "LiveBarChart". A click on a bar
 * opens the investigator page for that bar's metric.
 */
public class LiveBarChartViewerFigureAdaptor extends FigureAdaptor implements KESEWidgetTypes {

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#createFigure(java.awt.Container)
	 */
	public Figure createFigure(Container parentView) {
		LiveBarChartViewerFigure figure = new LiveBarChartViewerFigure(getUserInterfaceServices().getDataViewerServices(), parentView);
		try {
			// If the figure was already released, it is returned without a click action.
			figure.setAction(new ChartClickedAction());
		} catch (FigureAlreadyReleasedException e) {
			//skip the function of the action
		}
		return figure;
	} // end of method createFigure

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getWidgetType()
	 */
	public String getWidgetType() {
		return "LiveBarChart";
	} // end of method getWidgetType

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
	 */
	public Class getFigureClass() {
		return LiveBarChartViewerFigure.class;
	} // end of method getFigureClass

	/**
	 * Private class defining the action that clicking a single bar 
	 * in this diagram starts. Right now navigates to the appropriate
	 * investigator page.
	 */
	private class ChartClickedAction extends AbstractAction
	{
		/**
		 * uid
		 */
		private static final long serialVersionUID = -3624520507267216553L;

		/**
		 * Constructor
		 */
		public ChartClickedAction()
		{
		}

		/**
		 * Navigates to the investigator page of the clicked metric.
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// The event source must be the clicked Metric. Any other source throws
				// ClassCastException, which is not caught here.
				Metric metricForSubscription = (Metric) e.getSource();		
				// The agent is found by name, and its metric is then found from the partial agent
				// metric.
				ThornhillAgent agent = getUserInterfaceServices().getAllManagersHandle().getAgentManager().findAgent(metricForSubscription.getAgentName());
				IThornhillItem metric = agent.findThornhillMetricFromPartalMetric(metricForSubscription.getAgentMetric());
				IHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(getUserInterfaceServices(), metric, InvestigatorWindow.class);
				getUserInterfaceServices().getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
			} 
			catch (ESEException ex)
			{
				// A lookup failure is only logged at verbose level, and no navigation happens.
				WorkstationPlugin.getDefault().getModuleFeedback().verbose(ex);
			}
		} //end actionPerformed
		
	} //end private class ChartClickedAction
	

} // end of LiveBarChartViewerFigureAdaptor class definition
