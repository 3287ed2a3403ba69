package com.dorratra.introscope.console.thornhill;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.alert.AlertManager;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AlertActionManager;
import com.dorratra.introscope.console.thornhill.manager.alertdowntime.AlertDowntimeScheduleManager;
import com.dorratra.introscope.console.thornhill.manager.application.ApplicationManager;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.calculator.CalculatorManager;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesDataManager;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationManager;
import com.dorratra.introscope.console.thornhill.manager.environment.EnvironmentManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.extension.ExtensionManager;
import com.dorratra.introscope.console.thornhill.manager.feature.FeatureManager;
import com.dorratra.introscope.console.thornhill.manager.feedbackui.FeedbackUserInterfaceManager;
import com.dorratra.introscope.console.thornhill.manager.image.ImageManager;
import com.dorratra.introscope.console.thornhill.manager.mapentity.MapEntityManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.manager.notify.NotifyManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.manager.snmp.SnmpCollectionManager;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTracerManager;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.TriageMapDataSourceManager;

/**
 * <p>
 * Accessor for ThornhillUserInterface to its constituent managers.
 * </p>
 *<p>
 *  State: none 
 *</p>
 */
public abstract class AllManagersHandle { 
	/***************************
	 * Use to get the preferences manager.
	 * @return the preferences manager
	 */
	public abstract PreferencesManager getPreferencesManager();

	
	/**************************
	 * Return the nexus manager.
	 * @return the nexus manager instance
	 */
	public abstract NexusManager getNexusManager();

	
	/**************************
	 * Access the feature manager.
	 * @return the feature manager instance
	 */
	public abstract FeatureManager getFeatureManager();

	/**************************
	 * Return the agent manager.
	 * @return the agent manager instance
	 */
	public abstract AgentManager getAgentManager();

	/**************************
	 * Return the bundle manager.
	 * @return the bundle manager instance
	 */
	public abstract BundleManager getBundleManager();

	/**************************
	 * Return the dashboard manager.
	 * @return the dashboard manager instance
	 */
	public abstract DashboardManager getDashboardManager();

	/**************************
	 * Return the metric grouping manager.
	 * @return the metric grouping manager instance
	 */
	public abstract MetricGroupingManager getMetricGroupingManager();

	/**************************
	 * Return the SNMP collection manager
	 * @return the SNMP collection manager instance
	 */
	public abstract SnmpCollectionManager getSnmpCollectionManager();

	/**************************
	 * Return the calculator manager.
	 * @return the calculator manager instance
	 */
	public abstract CalculatorManager getCalculatorManager();
	/**************************
	 * Return the alert action manager to manage all alert actions.
	 * @return the alert action manager instance
	 */
	public abstract AlertActionManager getAlertActionManager();
	/**************************
	 * Return the alert manager.
	 * @return the alert manager instance
	 */
	public abstract AlertManager getAlertManager();
	/**************************
	 * Return the mapentity manager to manage all workstation map entities.
	 * @return the map entity manager instance
	 */
	public abstract MapEntityManager getMapEntityManager();
	/**************************
	 * Return the map entity alert manager.
	 * @return the map entity alert manager instance
	 */
	public abstract MapEntityAlertManager getMapEntityAlertManager();
	
	/**
	 * Returns the triage map data source manager. Like every accessor here, it is abstract, so the
	 * subclass decides which instance is handed out.
	 */
	public abstract TriageMapDataSourceManager getTriageMapDataSourceManager();

	/**
	 * Returns the alert downtime schedule manager. The method name leaves out "Schedule", but the
	 * return type is AlertDowntimeScheduleManager.
	 */
	public abstract AlertDowntimeScheduleManager getAlertDowntimeManager();
	/**************************
	 * Return the notify manager
	 * @return the notify manager instance
	 */
	public abstract NotifyManager getNotifyManager();
	/**************************
	 * Return the environment manager
	 * @return the environment manager instance
	 */
	public abstract EnvironmentManager getEnvironmentManager();
	/**************************
	 * Return the transaction tracer manager
	 * @return the transaction tracer manager instance
	 */
	public abstract TransactionTracerManager getTransactionTracerManager();
	/**************************
	 * Return the dynamic instrumentation manager
	 * @return the dynamic instrumentation manager instance
	 */
	public abstract DynamicInstrumentationManager getDynamicInstrumentationManager();
	/**************************
	 * Return the application manager
	 * @return the application manager instance
	 */
	public abstract ApplicationManager getApplicationManager();

	/**************************
	 * Return the application map alert manager
	 * @return the app map alerts manager instance
	 */
	public abstract TriageMapAlertManager getAppMapAlertManager();

	/**************************
	 * Return the image manager
	 * @return the image manager instance
	 */
	public abstract ImageManager getImageManager();

	/************************
	 * Return the domain manager.
	 * @return the manager instance
	 */
	public abstract DomainManager getDomainManager();

	/************************
	 * Return the introscope extension manager.
	 * @return the  manager instance
	 */
	public abstract ExtensionManager getExtensionManager();
	/**************************
	 * Return the GraphTimeSeriesData manager
	 * @return the resulting graphtimeseriesdata manager instance
	 */
	public abstract GraphTimeSeriesDataManager getGraphTimeSeriesDataManager();

	/**************************
	 * Return the clock manager
	 * @return the clock manager
	 */
	public abstract ClockManager getClockManager();
	/**************************
	 * Return the event pump manager
	 * @return the event pump manager
	 */
	public abstract EventPumpManager getEventPumpManager();

	
	/**
	 * Accessor for the feedback UI manager.
	 */
	public abstract FeedbackUserInterfaceManager getFeedbackUserInterfaceManager();
}
