package com.dorratra.introscope.console.thornhill.ui.typeviewer.util;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.DelegatingMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.widget.ATrafficLightWidget;
import com.dorratra.ui.widget.IWidget;
import com.dorratra.ui.widget.WidgetComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.SwingAssertion;

/**
 * Static factories for widget components whose content is fed by asynchronous metric-data queries.
 */
public class WidgetComponentHelper
{
	/**
	 * @param helper	TypeViewerHelper instance for this type viewer
	 * @param agent the agent that should be queried to get a metric value for the alert component
	 * @param agentMetric the name of a metric in the agent's metric hierarchy
	 * @param alertComp the widget to display an alert 
	 * @param timerange the time frame for historical queries to search alerts
	 * @return the alert component widget
	 */
	public static WidgetComponent getAlertComponent(TypeViewerHelper helper, final ThornhillAgent agent, final AgentMetric agentMetric,
			final ATrafficLightWidget alertComp, HistoricalQueryRange timerange)
	{
		// Resolves the agent name and metric into one specifier, then delegates to the overload
		// below.
		IMetricSpecifier metricSpec = MetricSpecifierHelper.getMetricSpecifier(agent.getAgentName(), agentMetric);
		return getAlertComponent(helper, metricSpec, alertComp, timerange);
	}
	
	/**
	 * @param helper	TypeViewerHelper instance for this type viewer
	 * @param metricSpecifier the metric used to get a value for the alert component
	 * @param alertComp the widget to display an alert 
	 * @param timerange the time frame for historical queries to search alerts
	 * @return the alert component widget
	 */
	public static WidgetComponent getAlertComponent(TypeViewerHelper helper, IMetricSpecifier metricSpecifier, ATrafficLightWidget alertComp,
			HistoricalQueryRange timerange)
	{
		AlertMetricDataHandler handler = new AlertMetricDataHandler(helper.getUserInterfaceServices(), alertComp);
		return getQueryingWidgetComponent(helper, metricSpecifier, handler, alertComp, timerange);
	}

	/**
	 * Must be called on the Swing thread. The component is returned at once, before any data has
	 * arrived; it fills in as the query delivers results.
	 */
	private static WidgetComponent getQueryingWidgetComponent(TypeViewerHelper helper, final IMetricSpecifier metricSpecifier,
			AMetricDataNotification dataHandler, final IWidget widget, final HistoricalQueryRange historicalQueryRange)
	{
		SwingAssertion.assertSwingSafe();
		final IModuleFeedbackChannel feedback = helper.getFeedback();
		
		
		final WidgetComponent widgetComponent = new WidgetComponent(widget);
		// repaints the component whenever new data arrives
		AMetricDataNotification delegatingHandler = new DelegatingMetricDataNotification(dataHandler)
		{
			@Override
			public void handleData(ITimeslicedResultSet incomingData)
			{
				// The wrapped handler updates the widget first, so the repaint shows the new
				// values.
				super.handleData(incomingData);
				widgetComponent.repaint();
			}
		};

		// Runs on the helper's executor, off the Swing thread. Any failure is only logged at
		// verbose level, and the widget then stays without data.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					MetricDataQuery query = new MetricDataQuery(metricSpecifier, historicalQueryRange);
					AsyncMetricDataResultSet resultSet = new AsyncMetricDataResultSet(helper.getMainPostOffice(),
							delegatingHandler);
					helper.getMetricDataManager().executeAsyncQuery(helper.getSessionToken(), query, resultSet);
					// Registered after the query starts so that closeQueries() or teardown() will
					// close it. If the helper is already torn down, it is closed right away.
					helper.addAsyncMetricDataResultSet(resultSet);
				}
				catch (Exception e)
				{
					feedback.verbose(e);
				}
			}
		};
		
		try
		{
			// If interrupted, the query is never scheduled, but the empty component is still
			// returned.
			helper.executeAsync(runnable);
		}
		catch (InterruptedException e)
		{
			feedback.verbose(e);
		}
		return widgetComponent;
	}

}
