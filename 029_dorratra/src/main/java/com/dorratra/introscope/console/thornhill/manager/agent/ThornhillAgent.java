/*
 * Represents one monitored agent in the console tree and keeps the latest intrinsics snapshot the
 * server reported for it. Getters for the image key, tooltip, names and connection or shutoff
 * flags read that snapshot. Shutoff, unmount and purge requests go to the agent service found
 * through the main post office. Metric and path lookups run a synchronous tree query on a
 * single-thread executor, bounded by a configurable timeout, and then build metric or path
 * objects, chaining one parent object per prefix segment. Remote state changes replace the
 * snapshot and fire property events, and the inner guard actions listen for these to re-evaluate
 * whether they are enabled.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.EnforcePermissionsAction;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.IMetricSpecifierFactory;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetric;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.ClampData;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.IMaxClampListener;
import com.dorratra.introscope.console.thornhill.ui.activefeedback.IMaxMetricClampNotificationService;
import com.dorratra.introscope.console.thornhill.ui.business.ThornhillBusinessItemFactory;
import com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.ChangeInstrumentationLevelUtil;
import com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.DynamicInstrumentationUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.MakePermanentInstrumentationUtil;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.resource.ServerResource;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentCannotBeUnmountedException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.AgentStillConnectedException;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentIsConnectedException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentIsNotConnectedException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentPurgeException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentShutoffException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentUnmountException;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentService;
import com.dorratra.introscope.spec.server.beans.agentservice.UnknownAgentException;
import com.dorratra.introscope.spec.server.beans.agentservice.UnknownMetricException;
import com.dorratra.introscope.spec.server.beans.agentservice.UnknownResourceException;
import com.dorratra.introscope.spec.server.beans.application.AppMetricTreeItemSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.metrictree.IMetricTreeManager;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.introscope.spec.server.id.ESEAgentID;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ConfirmationAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NullExtendedAction;
import com.dorratra.ui.action.NullOneWayExtendedAction;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.exception.AChainingException;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.EventListener;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.osgi.framework.ServiceReference;

/**
 * Identity is the server-side agent ID, not the object. Besides answering tree and UI queries it
 * builds compound actions: a permission check, then guards, then the operation itself.
 * tearDownThornhillAgent must be called when the agent leaves the tree, because it undoes the
 * constructor's domain-map registration and stops the query thread.
 */
public final class ThornhillAgent extends AThornhillGizmo implements IShutoffStateOwner, IMetricSpecifierFactory, KThornhillConsoleStringsKeys, IAgentNameSpecifierFactory {
   //Member variables	=================================================================================================  
   private ESEAgentIntrinsics					fCurrentIntrinsics;
   /**
    * Post office taken from the nexus manager; both remote services below are resolved through it
    * in the constructor. The snapshot field above it is the only state that doesn't come from the
    * server at construction and is replaced on every remote state change.
    */
   private PostOffice							fMainPO;
   /**
    * Runs the synchronous tree queries and the per-prefix intrinsics lookups used while building
    * ancestor chains in createThornhillMetricPath.
    */
   private IMetricTreeManager					fMetricTreeManager;
   /**
    * Target of every shutoff, unmount and purge call made by this class.
    */
   private IAgentService				 		fAgentService;
   /**
    * Passed on every server call; it is read once from the nexus manager in the constructor and
    * never reassigned here.
    */
   private SessionToken	 	 					fSessionToken;
   /**
    * Written by MaxClampListener from clamp notifications; while true it takes priority over every
    * other state in getImageKey and getToolTipText.
    */
   private boolean								fIsMetricClampOn;
   /**
    * Stays null when no clamp notification service is registered at construction.
    */
   private IMaxClampListener					fClampListener;
   /**
    * Milliseconds each synchronous tree query may take before executeSyncTreeQueryWithTimeout
    * gives up and returns an empty result.
    */
   private int									fSyncQueryTimeout;
   /**
    * One worker thread, so tree queries from this agent run strictly one after another. A slow
    * query delays every later one.
    */
   private ExecutorService                      fExecutor;
   /**
    * Persistent preference key read in the constructor to override the query timeout.
    */
   private static final String kTimeoutPropertyName = "introscope.workstation.metricquery.timeout";
   /**
    * Fallback passed to safeGetIntProperty: 3000 ms, so a query waits at most three seconds unless
    * the preference says otherwise.
    */
   private static final int kDefaultTimeout = 3000;

   
   //Constructors===================================================================================================
   public ThornhillAgent(AgentManager agent, EventPump pump,  ESEAgentID remoteAgent, ESEAgentIntrinsics initialState){
      // The agent manager, the remote agent ID and the listener interface type go to the gizmo
      // base class, which getGizmoID and getOwningGizmoTrackingManager are later cast from.
      super(agent, remoteAgent, IThornhillAgentEventListener.class);
      // Must be assigned before the custom-agent checks below, since they reach getAgentName,
      // which reads this snapshot.
      fCurrentIntrinsics = initialState; 
      // The token and post office are fetched before the service lookups because getService needs
      // fMainPO.
      fSessionToken = agent.getNexusManager().getSessionToken();
      fMainPO = agent.getNexusManager().getMainPO();
      // A failed service lookup is logged and rethrown as an unchecked error, so no agent object
      // exists without both services.
      try{
         fMetricTreeManager = MessageServiceFactory.getService(fMainPO,IMetricTreeManager.class);
         fAgentService = MessageServiceFactory.getService(fMainPO, IAgentService.class);
      }catch(AChainingException ace){
      	getModuleFeedback().verbose(ace);
         throw new UnexpectedExceptionError(ace);
      }       
      // Calculated-metric virtual agents, other than cloud monitor and RUM agents, are keyed by
      // domain in the manager's map. tearDownThornhillAgent removes the entry under the same
      // condition, so a later agent in the same domain replaces this one.
      if (isCustomMetricAgent() && !isDataAggregationAgent()) {
         agent.getDomainVirtualAgentsMapInternal().put(initialState.getAgentName().getDomain(), this);
      }
      
      // The timeout comes from persistent preferences; safeGetIntProperty receives the module
      // feedback and localizer, and the default is kDefaultTimeout.
      IndexedProperties props = agent.getConsole().getPreferences().getPersistentProperties();
      fSyncQueryTimeout = props.safeGetIntProperty(kTimeoutPropertyName, kDefaultTimeout, getModuleFeedback(), getStringLocalizer());
      // The executor must exist before any lookup, including the one run by
      // ProduceThornhillMetricPathAction's constructor.
      fExecutor = Executors.newSingleThreadExecutor();
      initMaxClampListener();
   }
   
   /**
    * Submits the tree query to the single worker thread and waits up to fSyncQueryTimeout ms. A
    * timeout, an interrupt or a failure inside the query is logged and turned into an empty array,
    * so callers can't tell "not found" from "no answer". A timed-out query isn't cancelled and
    * keeps the worker busy until it returns.
    */
   private IAgentMetricTreeItem[] executeSyncTreeQueryWithTimeout( final SessionToken token, 
                                                              final IMetricTreeItemSpecifier spec, 
                                                              final long startTime, final long endTime ) 
      throws ConnectionException, IllegalSessionException, MetricQueryException {
      // Parameters are final so the anonymous Callable can capture them; it calls the tree manager
      // on the worker thread.
      Callable<IAgentMetricTreeItem[]> treeQuery = new Callable<IAgentMetricTreeItem[]>() {
         public IAgentMetricTreeItem[] call() 
            throws ConnectionException, IllegalSessionException, MetricQueryException { 
            return fMetricTreeManager.executeSyncTreeQuery (token, spec, startTime, endTime);
         }
      }; 
      Future<IAgentMetricTreeItem[]> queryResult = fExecutor.submit(treeQuery);
      try {
         // With the default of 3000, get returns the result if it arrives within three seconds,
         // otherwise a TimeoutException is thrown and logged at info level.
         return queryResult.get(fSyncQueryTimeout , TimeUnit.MILLISECONDS);
      } catch (TimeoutException e1) {
         getModuleFeedback().info("Timeout while executing syncronous metric data query");
      } catch (ExecutionException e2) {
         getModuleFeedback().verbose(e2);
      } catch (InterruptedException e3) {
         getModuleFeedback().verbose(e3);
      }
      // An empty array is the shared "no result" value; every caller checks length rather than
      // null.
      return new IAgentMetricTreeItem[]{};
   }
   
   /**
    * Exact match on the full agent name, including its domain, unlike
    * getNewAgentNameSpecifierIgnoringDomain below.
    */
   public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomain() {
	      return new MatchExactAgentNameSpecifier( getAgentName() );
	   }
   
   /**
    * Finds the clamp notification service through the plugin's OSGi bundle context. When no
    * reference exists, nothing is registered and fIsMetricClampOn stays false for this agent's
    * lifetime.
    */
   private void initMaxClampListener(){
	   ServiceReference serviceReference =         
		   WorkstationPlugin.getDefault().getBundleContext().getServiceReference(IMaxMetricClampNotificationService.class.getName());
	   if (serviceReference != null) {
		   IMaxMetricClampNotificationService maxClampDetectService = (IMaxMetricClampNotificationService) WorkstationPlugin.getDefault().getBundleContext().getService(serviceReference);
		   fClampListener = new MaxClampListener();
		   maxClampDetectService.addNotificationListener(fClampListener);
	   }
   }

   //Public methods	=================================================================================================
   public String getImageKey(){
	   // Precedence is clamped first, then data availability, then connection, then recording. For
	   // example, a connected agent with no data available gives
	   // "Not_Reporting_Connected_NotRecording_Agent_Image".
	   if (fIsMetricClampOn) {
		   return "Agent_Metric_Clamped";
	   } else if(hasDataAvailable()) {
         if(isConnected()) {
            if (isRecording()) {
               return "Reporting_Connected_Recording_Agent_Image";
            } 
            return "Reporting_Connected_Not_Recording_Agent_Image";
         } else {
            return "Reporting_Not_Connected_Not_Recording_Agent_Image";
         }
      } else {
         if (isConnected()) {
            return "Not_Reporting_Connected_NotRecording_Agent_Image";
         }
         return "Not_Reporting_Not_Connected_NotRecording_Agent_Image";
      }
	}
   
   /**
    * Only the agent part of the name; getName below returns the process part and getFullName the
    * whole process URL.
    */
   public String getSimpleName() {
      return getAgentName().getAgentName();
   }

   /**
    * Also returned by MaxClampListener.getAgentName, so clamp notifications are matched against
    * this value.
    */
   public String getFullName() {
      return getAgentName().getProcessURL();
   }   
   
   /**
    * A clamped agent shows the localized clamp help text, built from the limit property name and
    * the process URL; otherwise it shows just the URL. "|:" is handed to the formatter in both
    * cases.
    */
   public String getToolTipText(String fontName){
	   String tooltip = null;
	   if(fIsMetricClampOn){
		   tooltip = ToolTipFactory.getIndentedFormattedToolTipText(fontName,
				   Messages.getString("Clamped_Metric_Help_Text", "introscope.enterprisemanager.agent.metrics.limit",getAgentName().getProcessURL()) , "|:");
	   }
	   else{
		   tooltip = ToolTipFactory.getIndentedFormattedToolTipText(fontName,
		            getAgentName().getProcessURL(),"|:");
	   }
      return tooltip;
   }
   
   /**
    * Two instances are equal when their current snapshots carry equal agent IDs, so equality
    * survives snapshot replacement as long as the ID is unchanged.
    */
   public boolean equals(Object obj){
      if(obj == this){
         return true;
      }
      else if(obj instanceof ThornhillAgent){
         ThornhillAgent other = (ThornhillAgent) obj;
         return fCurrentIntrinsics.getAgentID().equals(other.fCurrentIntrinsics.getAgentID());
      }
      return false;
   }
   
   /**
    * Built from the same agent ID as equals, so equal agents hash alike; XOR with a constant
    * doesn't affect that.
    */
   public int hashCode(){
      return 30 ^ fCurrentIntrinsics.getAgentID().hashCode();
   }

   public void registerInterestInMetricPath(AgentMetric attribute) 
      throws  MetricPathNotFoundException, MetricNotFoundException {
   }

   /**
    * Resolves the path right away instead of waiting; the timeout argument isn't consulted. A path
    * the server doesn't know arrives as MetricPathNotFoundException from the lookup.
    */
   public boolean registerInterestInPathAndWait(AgentMetricPrefix path,
      long timeout) throws  MetricPathNotFoundException,  InterruptedException {
      if (findThornhillMetricPathFromAgentMetricPrefix(path) != null) {
         return true;
      }
      return false;
   }
   
   public void registerInterestInPath(AgentMetricPrefix path) 
      throws MetricPathNotFoundException {
   }

   public void unregisterInterestInPath(AgentMetricPrefix path) {
   }
   
   public final void noticeRemoteStateChanged(Object currentState, Object previousState) {
      super.noticeRemoteStateChanged(currentState, previousState);
   }

   public void noticeDatabaseAvailabilityChanged(boolean isDatabaseAvailable) {
      // Uses the same property name as noticeEffectivelyRecordingToDatabaseChange, so listeners
      // can't tell the two sources apart.
      fireBooleanPropertyChange("EffectivelyRecordingToDatabase", isDatabaseAvailable);
   }
   
   //Action methods	=========================================================================================
   public IExtendedAction getToggleShutoffStateAction(IGenericServices genericServices, Component parentComponent) {
      // The toggle gets a domain-scoped permission check for agent shutoff plus a guard that
      // follows whether the agent supports shutoff.
      return ChangeShutoffStateAction.getToggleShutoffStateAction(this, genericServices, parentComponent, 
                                                                  getAgentDomainEnforcePermissionsAction(
                                                                  new Activity(Activity.kAgentShutoff, this)), 
                                                                  getEnforceShutoffSupportedAction());
   }
   
   /**
    * Permission is checked against the server-wide resource rather than this agent's domain.
    */
   public IExtendedAction getServerResourceEnforcePermissionsAction(Activity activity) {
      return new EnforcePermissionsAction(ServerResource.kServerResource, activity, getNexusManager());
   } 
   
   /**
    * Permission is checked against the domain the agent belongs to, looked up by name in
    * getThornhillDomain.
    */
   public IExtendedAction getAgentDomainEnforcePermissionsAction(Activity activity) {
      return new EnforcePermissionsAction(getThornhillDomain().getDomain(), activity, getNexusManager());
   }   
   
   public IExtendedAction getDatabaseAvailableEnforcementAction() {
      // Database availability is tracked by the agent manager, not per agent.
      return getOwningAgentManager().getDatabaseAvailableEnforcementAction();
   }
   
   public IExtendedAction getUnmountAction() {
      // The label shows at most 35 characters of the name, ending in the localized truncation
      // marker when cut.
      String truncatedAgentName = getTruncatedName(35,getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
      CompoundExtendedAction unmountAgentAction = 
         new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                                       "FormattedAgentManagerUserInterfaceUnmountAgentActionName",truncatedAgentName));
      // Steps run in order: the domain permission check, a guard enabled only while disconnected,
      // a guard enabled only when the snapshot allows unmounting, then the undoable unmount.
      Activity activity = new Activity (Activity.kUnmountAgent, this);   
      unmountAgentAction.addExtendedAction(getAgentDomainEnforcePermissionsAction(activity));
      unmountAgentAction.addExtendedAction(new EnforceNotConnectedAction());
      unmountAgentAction.addExtendedAction(new EnforceCanBeUnmountedAction());
      unmountAgentAction.addExtendedAction(new UnmountAction());
      return unmountAgentAction;
   }

   public IExtendedAction getPurgeMetricsAction() {
      String truncatedAgentName = getTruncatedName(35,getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
      CompoundExtendedAction purgeMetricsAction = 
         new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                                       "FormattedAgentManagerUserInterfacePurgeMetricsActionName",truncatedAgentName));
      // The order mirrors unmount, except that the guard needs the agent connected, because
      // purgeMetrics refuses a disconnected agent.
      Activity activity = new Activity (Activity.kPurgeMetrics, this);   
      purgeMetricsAction.addExtendedAction(getAgentDomainEnforcePermissionsAction(activity));
      purgeMetricsAction.addExtendedAction(getEnforceConnectedAction());
      purgeMetricsAction.addExtendedAction(new PurgeMetricsAction());
      return purgeMetricsAction;
   }   
   
   // IThornhillGizmo Implementations	================================================================================
   public IConstructEventListener createTypedEventListener(IConstructEventListener listener){
	   // Wraps the caller's listener in the agent-specific handler type.
	   return new AgentEventHandler(listener);
   }
   
   public AgentManager getOwningAgentManager() {
      // The owning manager is cast to AgentManager; every manager access in this class goes
      // through here.
      return (AgentManager) getOwningGizmoTrackingManager();
   }
   
   public Object getTreeLock() {
      return getThornhillGizmoLock();
   }
   
   public ESEAgentID getAgentID(){
      return (ESEAgentID) getGizmoID();
   }
   
   public IAgentService getAgentService(){
      return fAgentService;
   }
   
   /**
    * True when the simple name starts with the localized calculated-metric agent name, or when the
    * process is the cloud monitor or RUM process. Example: a RUM agent is custom here but is
    * skipped by the constructor's domain-map registration.
    */
   public boolean isCustomMetricAgent() {
      String customAgentName = getStringLocalizer().IStringLocalizer_getLocalizedString("Calculated_Metric_Virtual_Agent_Name");
      if (getSimpleName().startsWith(customAgentName) || isDataAggregationAgent()) {
         return true;
      }
      return false;
   }
   
   private boolean isDataAggregationAgent() {
	   // Cloud monitor and RUM agents count as data-aggregation agents; both are decided only by
	   // comparing the process name.
	   if (isCloudMonitorAgent() ||isRumAgent()){
		   return true;
	   }else{
		   return false;
	   }
   }
   
   private boolean isCloudMonitorAgent(){
	   // Exact string equality with the localized process name, not a prefix test.
	   String clmProcessName = getStringLocalizer().IStringLocalizer_getLocalizedString("CloudMonitor_Metric_Process_Name");
	   return getAgentName().getProcess().equals(clmProcessName);
   }
   
   private boolean isRumAgent() {
	   String processName = getStringLocalizer().IStringLocalizer_getLocalizedString("RUM_Process_Name");
	   return getAgentName().getProcess().equals(processName);
   }

   /**
    * A prefix match on the simple name; when true, lookups wrap their specifiers for the
    * application tree, and the metric and path builders choose business or application subtypes.
    */
   public boolean isBusinessApplicationMetricAgent() {
      String businessApplicationAgentName = getStringLocalizer().IStringLocalizer_getLocalizedString("Business_Application_Metric_Virtual_Agent_Name");
      return getSimpleName().startsWith(businessApplicationAgentName);
   }   
   
   public boolean isAgentHostCustomMetricHost() {
      // Tests the host part by prefix, or accepts a cloud monitor process whatever its host.
      String customHostName = getStringLocalizer().IStringLocalizer_getLocalizedString("Calculated_Metric_Virtual_Host_Name");
      if (getAgentName().getHost().startsWith(customHostName) || isCloudMonitorAgent()) {
         return true;
      }
      return false;
   }
   
   
   /**
    * Every state getter reads this snapshot, so answers reflect the last remote notification, not
    * a fresh server query.
    */
   public ESEAgentIntrinsics getCurrentESEAgentIntrinsics() {
      return fCurrentIntrinsics;
   }
   
   public AgentName getAgentName() {
      return getCurrentESEAgentIntrinsics().getAgentName();
   }
   
   public ThornhillDomain getThornhillDomain() {
      // The domain object is looked up by the snapshot's domain name each call; the result is
      // whatever the domain manager holds for that name.
      String domainName = getCurrentESEAgentIntrinsics().getAgentName().getDomain();
      return getOwningAgentManager().getDomainManager().lookupDomain(domainName);
   }
   
   /**
    * Package-private access to the nexus manager, used by the permission actions above.
    */
   NexusManager getNexusManager() {
      return getOwningAgentManager().getNexusManager();
   }
   
   /**
    * Builds the full metric from this agent's name and the attribute, queries for an exact match,
    * and expects exactly one item. It then resolves the parent path with a second lookup and picks
    * the wrapper type. For a business agent, a first prefix segment "By Business Service" yields a
    * business metric, "By Frontend" an application metric, and anything else a plain metric.
    */
   public ThornhillMetric findThornhillMetricFromPartalMetric(AgentMetric attribute) throws MetricNotFoundException {
      Metric metric = Metric.getMetric(getAgentName(), attribute);
      IMetricTreeItemSpecifier spec = new MatchExactMetricSpecifier(metric);
      // Business-application agents need the specifier converted for the application tree, or the
      // exact match would find nothing.
      if (isBusinessApplicationMetricAgent()) {
         spec = AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(spec);
      }  
      try{
         IAgentMetricTreeItem[] metrics = executeSyncTreeQueryWithTimeout(fSessionToken, spec, -1, -1);
         // A timed-out query also lands here, since it returns an empty array.
         if(metrics.length == 0){
            throw new MetricNotFoundException(
            MessageFormat.format(Messages.getString("ThornhillAgent.MetricNotFoundMessage"), metric));
         }
         Assertion.wilyAssert(metrics.length == 1);
         MetricIntrinsics metricIntrinsics = (MetricIntrinsics) metrics[0];
         // The parent path is resolved through its own tree query; its failure is reported as a
         // missing metric.
         ThornhillMetricPath parentPath;
         try {
            parentPath = findThornhillMetricPathFromAgentMetricPrefix(metricIntrinsics.getAgentMetric().getAgentMetricPrefix());
         } catch (MetricPathNotFoundException e) {
            throw new MetricNotFoundException(e);
         }
//       Produce element
         ThornhillMetricInternal internal = new ThornhillMetricInternal(this, parentPath, metricIntrinsics);
         if (isBusinessApplicationMetricAgent()) {
	         // Only the first segment of the caller's prefix decides the subtype; deeper segments
	         // are ignored.
	         if (attribute.getAgentMetricPrefix().getSegment(0).equals("By Business Service") ) {
	        	 return new ThornhillBusinessMetric(internal);
	         }
	         if (attribute.getAgentMetricPrefix().getSegment(0).equals("By Frontend") ) {
	        	 return new ThornhillApplicationMetric(internal);
	         }
	      }
         return new ThornhillMetric(internal);
      }
      catch(ConnectionException e){
         getModuleFeedback().verbose(e);
         throw new MetricNotFoundException(e);
      }
      catch(IllegalSessionException e){
         throw new UnexpectedExceptionError(e);
      }catch(MetricQueryException e){
         getModuleFeedback().verbose(e);  
         throw new MetricNotFoundException(e);
      }
   }
   
   public ThornhillMetric findCustomerExperienceThornhillMetricFromPartialMetric(
		AgentMetric attribute) throws MetricNotFoundException {
		// Unlike findThornhillMetricFromPartalMetric, the metric itself is not queried; it is
		// wrapped from the locally built Metric, and only the parent path lookup may reach the
		// server.
		Metric metric = Metric.getMetric(getAgentName(), attribute);
//	       Produce element
        ThornhillMetricPath parentPath;
        try {
           // The caller's prefix is used directly as the parent path; a failed path lookup becomes
           // MetricNotFoundException.
           parentPath = findThornhillMetricPathFromAgentMetricPrefix(attribute.getAgentMetricPrefix());
        } catch (MetricPathNotFoundException e) {
           throw new MetricNotFoundException(e);
        }
       ThornhillMetricInternal internal = new ThornhillMetricInternal(this, parentPath, metric);
       // Same subtype choice as findThornhillMetricFromPartalMetric, keyed on the first prefix
       // segment.
       if (isBusinessApplicationMetricAgent()) {
      	    if(attribute.getAgentMetricPrefix().getSegment(0).equals("By Business Service")) {
	        	 return new ThornhillBusinessMetric(internal);
	        }
	        if (attribute.getAgentMetricPrefix().getSegment(0).equals("By Frontend")) {
	        	 return new ThornhillApplicationMetric(internal);
	        }
       }
      return new ThornhillMetric(internal);
   }   
   
   public ThornhillMetricPath findThornhillMetricPathFromAgentMetricPrefix(AgentMetricPrefix path) throws MetricPathNotFoundException {
      // An empty prefix, or a path URL ending in the fixed suffix, is treated as the agent's own
      // root node. Its intrinsics are built locally: exists state, the agent's shutoff flag and
      // connection status as known-to-agent, with no tree query.
      if (path.getSegmentCount() == 0 ||  path.getPathURL().endsWith("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg")) {
         // this is the agent metric prefix
         ESEResourceIntrinsics intrinsics = new ESEResourceIntrinsics(getAgentName(),
        		 													  path,
                                                                      ESEResourceReportingStateEnumeration.kExistsState,
                                                                      isShutoff(),
                                                                      true,
                                                                      isKnownToCurrentAgent());
         try {
            // For an empty prefix the builder's loop makes no server call, so a
            // ConnectionException here is unexpected; it fails an assertion and is then reported
            // as a missing path.
            return createThornhillMetricPath(intrinsics);
         } catch (ConnectionException e) {
            Assertion.wilyFail();
            throw new MetricPathNotFoundException(e);
         }   
      }
      // Any other prefix is looked up on the server by exact match, wrapped for the application
      // tree on business agents.
      MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix(getAgentName(), path);
      IMetricTreeItemSpecifier specifier = new MatchExactMetricPrefixSpecifier(metricPrefix);
      
      if(isBusinessApplicationMetricAgent()){
         specifier = AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier);
      }
      try{
         IAgentMetricTreeItem[] items = executeSyncTreeQueryWithTimeout(fSessionToken, specifier, -1, -1);
         // An empty result, including a timeout, becomes MetricPathNotFoundException with the full
         // prefix in the message.
         if(items.length == 0){
            throw new MetricPathNotFoundException(
                  MessageFormat.format(Messages.getString("ThornhillAgent.PathNotFoundMessage"), metricPrefix));
         }
         Assertion.wilyAssert(items.length == 1);
         return createThornhillMetricPath((ESEResourceIntrinsics) items[0]);
      }
      catch(ConnectionException e){
         getModuleFeedback().verbose(e);
         throw new MetricPathNotFoundException(e);
      }
      catch(IllegalSessionException e){
         throw new UnexpectedExceptionError(e);
      }catch(MetricQueryException e){
         getModuleFeedback().verbose(e);
         throw new MetricPathNotFoundException(e);
      }
   }   

   /**
    * Builds the path object and a chain of ancestors. For a prefix of n segments it creates n-1
    * ancestors, each fetching its own intrinsics from the tree manager and pointing at the
    * previous one as parent, then adds the final element from the given intrinsics. Example:
    * "A|B|C" queries "A" and then "A|B", and finishes with "A|B|C".
    */
   private ThornhillMetricPath createThornhillMetricPath(ESEResourceIntrinsics intrinsics)
      throws MetricPathNotFoundException, ConnectionException{
      AgentMetricPrefix agentMetricPrefix = intrinsics.getResource();
      ThornhillMetricPath parent = null;
      ThornhillMetricPath path = null;
      int pathLength = agentMetricPrefix.getSegmentCount(); 
      // With zero or one segment the loop is skipped and the final element has a null parent; each
      // pass makes one blocking server call without the executor timeout.
      for(int i = 0; i < pathLength - 1; i++){
         MetricPrefix currentPath = MetricPrefix.getMetricPrefix(getAgentName(), agentMetricPrefix.getPrefixPathIncludingSegmentN(i));
         ESEResourceIntrinsics currentIntrinsics = fMetricTreeManager.getResourceIntrinsics(currentPath);
         ThornhillMetricPathInternal item = new ThornhillMetricPathInternal(this, parent, currentPath, currentIntrinsics);
         path = new ThornhillMetricPath(item);
         parent = path;
      }
      //Last path element is this ...
      ThornhillMetricPathInternal item = new ThornhillMetricPathInternal(this, parent, intrinsics.getMetricPrefix(), intrinsics);
      // Only the last element gets the business-item factory; its ancestors stay plain
      // ThornhillMetricPath objects.
      if(item.getOwningThornhillAgent().isBusinessApplicationMetricAgent()){
         path = ThornhillBusinessItemFactory.createThornhillBusinessItem(item);
      }
      else{
         path = new ThornhillMetricPath(item);
      }
      return path;

   }
   
   public boolean isConnected() {
      // Connection status from the snapshot; isKnownToCurrentAgent and both connection guards rely
      // on it.
      return getCurrentESEAgentIntrinsics().isConnected();
   }
   
   public boolean OKToUnmount(){
      // The guard built in getUnmountAction reads this once, when it is constructed.
      return  getCurrentESEAgentIntrinsics().getOKToUnmount();
   }
   
   public boolean isRecording() {
      return false;  
   }
   
   public int getMasterClockQuantumInSeconds() {
      return getOwningAgentManager().getMasterClockQuantumInSeconds();   
   }
   
   public boolean isShutoffSupported() {
      return getCurrentESEAgentIntrinsics().supportsShutoff();
   }

   public boolean isShutoff() {
      return getCurrentESEAgentIntrinsics().isShutoff();
   }
   
   public boolean isAncestorShutoff() {
      return false;  // Agents have no ancestor node.
   }

   public boolean hasDataAvailable() {
      // Reads the snapshot field directly; getImageKey uses it to choose between reporting and
      // not-reporting images.
      return fCurrentIntrinsics.isSupplyingData();
   }

   public boolean isKnownToCurrentAgent() {
      // Being known to the current agent is equated with being connected; the root path intrinsics
      // built in findThornhillMetricPathFromAgentMetricPrefix pass this value.
      return isConnected();
   }

   public boolean isShutoffContainer() {
      // Agents always hold shutoff state for their resources and metrics, hence the per-resource
      // and per-metric setters below.
      return true;
   }

   /**
    * Shuts a resource prefix off or on through the agent service and maps its exceptions:
    * connection to ServerNotAvailable, unknown agent to AgentNotFound, unknown resource to
    * MetricPathNotFound, illegal activity to ESEPermission, and a bad session to an unchecked
    * error. AgentShutoffException passes through unchanged.
    */
   public void setResourceShutoffState(MetricPrefix prefix, boolean newShutoffState) throws AgentShutoffException, AgentNotFoundException, MetricPathNotFoundException, AgentShutoffException, ServerNotAvailableException, ESEPermissionException {
      try{
         fAgentService.setResourceShutoff(fSessionToken, prefix, newShutoffState);
      } catch(ConnectionException ce) {
         getModuleFeedback().verbose(ce);
         throw new ServerNotAvailableException(ce);
      }
      catch (UnknownAgentException uae) {
         getModuleFeedback().verbose(uae);
         throw new AgentNotFoundException(uae.getMessage());
      }
      catch (UnknownResourceException pnfe) {
         getModuleFeedback().verbose(pnfe);
         throw new MetricPathNotFoundException(pnfe.getMessage());
      }
      catch (IllegalActivityException le) {
         getModuleFeedback().verbose(le);
         throw new ESEPermissionException (le.getMessage(), null);
      }
      catch (IllegalSessionException e) {
         getModuleFeedback().verbose(e);
         throw new UnexpectedExceptionError(e);
      }
   }
   
   /**
    * Agent-wide shutoff by agent name, with the same exception mapping as the resource variant
    * minus the unknown-resource case.
    */
   public void setShutoffState(boolean newShutoffState) throws AgentShutoffException, AgentNotFoundException, MetricPathNotFoundException, ServerNotAvailableException, ESEPermissionException {
      try{
         fAgentService.setAgentShutoff(fSessionToken, getAgentName(), newShutoffState);
      } catch(ConnectionException ce) {
         getModuleFeedback().verbose(ce);
         throw new ServerNotAvailableException(ce);
      }
      catch (UnknownAgentException uae) {
         getModuleFeedback().verbose(uae);
         throw new AgentNotFoundException(uae.getMessage());
      }
      catch (IllegalActivityException le) {
         getModuleFeedback().verbose(le);
         throw new ESEPermissionException (le.getMessage(), null );
      }
      catch (IllegalSessionException e) {
         getModuleFeedback().verbose(e);
         throw new UnexpectedExceptionError(e);
      }
   }
   
   /**
    * Metric-level shutoff; an unknown metric is reported as MetricPathNotFoundException, and the
    * other exceptions map as in the resource variant.
    */
   public void setMetricShutoffState(Metric metric, boolean newShutoffState) throws AgentShutoffException, AgentNotFoundException, MetricPathNotFoundException, MetricNotFoundException, ServerNotAvailableException, ESEPermissionException {
      try{
         fAgentService.setMetricShutoff(fSessionToken, metric, newShutoffState);
      } catch(ConnectionException ce) {
           getModuleFeedback().verbose(ce);
         throw new ServerNotAvailableException(ce);
      }
      catch (UnknownAgentException uae) {
         getModuleFeedback().verbose(uae);
         throw new AgentNotFoundException(uae.getMessage());
      }
      catch (UnknownMetricException ume) {
         getModuleFeedback().verbose(ume);
         throw new MetricPathNotFoundException(ume.getMessage());
      }
      catch (IllegalActivityException le) {
         getModuleFeedback().verbose(le);
         throw new ESEPermissionException (le.getMessage(), null );
      }
      catch (IllegalSessionException e) {
         getModuleFeedback().verbose(e);
         throw new UnexpectedExceptionError(e);
      }
   }

   public IExtendedAction getChangeShutoffStateAction() {
      // The state change is added as the active step and the shutoff-supported guard as a passive
      // step.
      CompoundExtendedAction shutoffAction = new CompoundExtendedAction();
      shutoffAction.addExtendedAction( new ChangeShutoffStateAction(this));
      shutoffAction.addPassiveExtendedAction(getEnforceShutoffSupportedAction());
      return shutoffAction; 
   }
   
   public Object getCurrentState() {
      // The snapshot serves as the gizmo's current state, so remote state notifications pass
      // intrinsics objects as current and previous.
      return getCurrentESEAgentIntrinsics();
   }

   public String getName() {
      // Returns the process part of the name, unlike getSimpleName, which returns the agent part.
      return getCurrentESEAgentIntrinsics().getAgentName().getProcess();
   }
   
   /**
    * Logs at verbose level only on the first notice, when there is no previous state, or when the
    * connection flag flips, choosing one of four message keys. Example: previously connected and
    * now disconnected selects "Workstation_Noticed_Agent_Disconnected_Message". It then replaces
    * the snapshot and fires the change.
    */
   protected void doNoticeRemoteStateChanged(Object currentState, Object previousState){  
      ESEAgentIntrinsics newIntrinsics = (ESEAgentIntrinsics) currentState;
      ESEAgentIntrinsics oldIntrinsics = (ESEAgentIntrinsics) previousState;
      if((oldIntrinsics == null) || (oldIntrinsics.isConnected() != newIntrinsics.isConnected())){
	      String key;
	      if(oldIntrinsics == null){
	         if(newIntrinsics.isConnected()){
	            key = "Workstation_Noticed_Agent_Initially_Connected_Message";
	         }
	         else{
	            key = "Workstation_Noticed_Agent_Initially_Disconnected_Message";
	         }
	      }
	      else{
	         if(newIntrinsics.isConnected()){
	            key = "Workstation_Noticed_Agent_Connected_Message";
	         }
	         else{
	            key = "Workstation_Noticed_Agent_Disconnected_Message";
	         }
	      }
	      getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(key, newIntrinsics.getAgentName().toString()));
      }
      // The snapshot must be replaced before the event fires: the guard listeners ignore the
      // event's values and call getCurrentESEAgentIntrinsics, so firing first would make them see
      // stale state.
      fCurrentIntrinsics = newIntrinsics;
      boolean newIsShutoff = false;
      boolean oldIsShutoff = false;
      if (oldIntrinsics != null) {
    	  newIsShutoff = newIntrinsics.isShutoff();
    	  oldIsShutoff = oldIntrinsics.isShutoff();
      }
      // The old value is null on the first notice; any listener comparing old and new must handle
      // that.
      firePropertyChange("AgentIntrinsics", oldIntrinsics, newIntrinsics);
   }

   protected void doThornhillGizmoRewind(EventListener listener, Executor executor) {
   }

   /**
    * Asks the service to shut every component of this agent off or on; exceptions map as in
    * setShutoffState.
    */
   public void setBatchShutoffState(boolean batchShutoff) throws ServerNotAvailableException, AgentNotFoundException, AgentShutoffException, ESEPermissionException {
      try {
         fAgentService.setAllShutoff(fSessionToken, getAgentName(), batchShutoff);
      }
      catch (ConnectionException e) {
         getModuleFeedback().verbose(e);
         throw new ServerNotAvailableException(e);
      } catch (UnknownAgentException e) {
         getModuleFeedback().verbose(e);
         throw new AgentNotFoundException(e.getMessage());
      } catch (IllegalActivityException le) {
         getModuleFeedback().verbose(le);
         throw new ESEPermissionException (le.getMessage(), null );
      }
      catch (IllegalSessionException e) {
         getModuleFeedback().verbose(e);
         throw new UnexpectedExceptionError(e);
      }
   }
   
   // some code to enable spec framework interoperation 
   public OldMetricSpecifier getNewMetricSpecifier() { 
      // Matches any domain and pairs that with the domain-ignoring agent name specifier below.
      return new OldMetricSpecifier( DomainSpecifier.getMatchAnyDomainSpecifier(), getNewAgentNameSpecifierIgnoringDomain());
   }
   public AgentNameSpecifierIgnoringDomain getNewAgentNameSpecifierIgnoringDomain() {
      // The three flags are passed exactly as written to the spec framework's factory.
      return AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(getAgentName(), true, false, false );
  }
   
   /**
    * Refuses at once, with no server call, when the snapshot says the agent is connected.
    * Otherwise the service call's failures are logged and mapped: connection to
    * ServerNotAvailable, unmount failure to AgentCannotBeUnmounted, server-side still-connected to
    * AgentStillConnected. Unknown agent, illegal activity and bad session are rethrown as they
    * are.
    */
   public void unmount() throws ServerNotAvailableException, UnknownAgentException, AgentStillConnectedException, AgentCannotBeUnmountedException, IllegalActivityException, IllegalSessionException {
      if (isConnected()) {
         throw new AgentStillConnectedException(getCurrentESEAgentIntrinsics().getAgentName().toString(), true);
      }
      try {
         fAgentService.unmountAgent(fSessionToken, getCurrentESEAgentIntrinsics().getAgentName());
      } catch (ConnectionException e) {
         getModuleFeedback().verbose(e);
         throw new ServerNotAvailableException(e);
      } catch (UnknownAgentException e) {
         getModuleFeedback().verbose(e);
         throw e;
      } catch (AgentUnmountException e) {
         getModuleFeedback().verbose(e);
         throw new AgentCannotBeUnmountedException(e.toString());
      } catch (AgentIsConnectedException e) {
         getModuleFeedback().verbose(e);
         throw new AgentStillConnectedException(e.toString());
      } catch (IllegalActivityException e) {
         getModuleFeedback().verbose(e);
         throw e;
      } catch (IllegalSessionException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
   }
   
   /**
    * Purging needs a connected snapshot; otherwise AgentIsNotConnectedException is thrown before
    * any server call. Server failures other than connection problems are logged and rethrown
    * unchanged.
    */
   public void purgeMetrics() throws ServerNotAvailableException, UnknownAgentException,
      AgentIsNotConnectedException, AgentPurgeException, IllegalActivityException, IllegalSessionException {
      if (!isConnected()) {
         throw new AgentIsNotConnectedException(getCurrentESEAgentIntrinsics().getAgentName());
      }
      try {
         fAgentService.purgeMetricsFromAgent(fSessionToken, getCurrentESEAgentIntrinsics().getAgentName());
      } catch (ConnectionException e) {
         getModuleFeedback().verbose(e);
         throw new ServerNotAvailableException(e);
      } catch (UnknownAgentException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
      catch (AgentIsNotConnectedException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }  
      catch (AgentPurgeException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
      catch (IllegalActivityException e) {
          getModuleFeedback().verbose(e);
          throw e;
      }
      catch (IllegalSessionException e) {
          getModuleFeedback().verbose(e);
          throw e;
      }

   }
   
   /**
    * Same connection precondition and exception handling as purgeMetrics, for one metric, adding
    * pass-through of UnknownMetricException.
    */
   public void purgeMetric(Metric metric) throws ServerNotAvailableException, UnknownAgentException,
      UnknownMetricException, AgentPurgeException, AgentIsNotConnectedException, IllegalActivityException, IllegalSessionException {
      if (!isConnected()) {
         throw new AgentIsNotConnectedException(getCurrentESEAgentIntrinsics().getAgentName());
      }
      try {
         fAgentService.purgeMetric(fSessionToken, metric);
      } catch (ConnectionException e) {
         getModuleFeedback().verbose(e);
         throw new ServerNotAvailableException(e);
      }
      catch (AgentPurgeException e) {
         getModuleFeedback().verbose(e);
         throw e;
      } catch (UnknownAgentException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }catch (UnknownMetricException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
      catch (AgentIsNotConnectedException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }  
      catch (IllegalActivityException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
      catch (IllegalSessionException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }

   }
   
   /**
    * Purges everything under one resource prefix; precondition and exception handling match
    * purgeMetrics.
    */
   public void purgeMetrics(MetricPrefix metricPrefix) throws ServerNotAvailableException, UnknownAgentException,
      AgentIsNotConnectedException, AgentPurgeException, IllegalActivityException, IllegalSessionException {
      if (!isConnected() ) {
         throw new AgentIsNotConnectedException(getCurrentESEAgentIntrinsics().getAgentName());
      }
      try {
         fAgentService.purgeMetricsFromResource(fSessionToken, metricPrefix);
      } catch (ConnectionException e) {
         getModuleFeedback().verbose(e);
         throw new ServerNotAvailableException(e);
      } catch (UnknownAgentException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
      catch (AgentPurgeException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
      catch (AgentIsNotConnectedException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }  
      catch (IllegalActivityException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
      catch (IllegalSessionException e) {
         getModuleFeedback().verbose(e);
         throw e;
      }
   }
   
   /**
    * Removes the domain-map entry under the same condition the constructor used to add it, then
    * shuts the executor so it accepts no new queries; a query already running finishes on its own.
    */
   public void tearDownThornhillAgent() {
      if (isCustomMetricAgent() && !isDataAggregationAgent()) {
         getOwningAgentManager().getDomainVirtualAgentsMapInternal().remove(getAgentName().getDomain());
      }
      fExecutor.shutdown();
   }
   
   public void noticeDataAvailableChange(boolean dataAvailable) {
         // Fires "DataAvailable"; the new value itself comes from the caller, not from the
         // snapshot.
         fireBooleanPropertyChange("DataAvailable", dataAvailable);
   }
   
   public void noticeEffectivelyRecordingToDatabaseChange(
		boolean effectivelyRecordingToDatabase) {
	   // Fires the same property name as noticeDatabaseAvailabilityChanged.
	   fireBooleanPropertyChange("EffectivelyRecordingToDatabase", effectivelyRecordingToDatabase);
   }
   
   protected IExtendedAction getPromptToCancelBatchShutoffCommandAction (IGenericServices genericServices, Component owner) {
      // Must run on the Swing event thread. The dialog offers Continue and Cancel, with Continue
      // as the default choice.
      SwingAssertion.assertSwingSafe();
      String continueBatch = getStringLocalizer().IStringLocalizer_getLocalizedString("ContinueButtonTitle");
      String cancel=getStringLocalizer().IStringLocalizer_getLocalizedString("Confirm_Cancel");
      String msg = getStringLocalizer().IStringLocalizer_getLocalizedString("ShutoffCommandNotUndoableWarning");
      String title = getStringLocalizer().IStringLocalizer_getLocalizedString("ShutoffCommandNotUndoableTitle");
      String[] options = new String[]{continueBatch,cancel};
      return new ConfirmationAction(genericServices, owner, msg,
         title, JOptionPane.YES_NO_OPTION, WilyUIUtilities.getStandardWarningIcon(), options, options[0]);
   }
   
   /**
    * The label depends on direction: shut off all components when true, turn all on when false.
    * The domain permission check runs before the batch change, and the shutoff-supported guard is
    * passive.
    */
   public IExtendedAction getBatchShutoffAction(IGenericServices genericServices, Component parentComponent, boolean batchShutoffState) {
      
      IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();
      String actionName;
      if (batchShutoffState) {
         actionName = local.IStringLocalizer_getLocalizedString("ShutoffAllComponentsLabel");
      }else{
         actionName = local.IStringLocalizer_getLocalizedString("TurnOnAllComponentsLabel");
      }
      CompoundExtendedAction compoundAction = new CompoundExtendedAction(actionName);
      Activity activity = new Activity(Activity.kAgentShutoff, this);
      compoundAction.addExtendedAction(getAgentDomainEnforcePermissionsAction(activity));
      compoundAction.addExtendedAction(new BatchChangeShutoffStateAction(actionName, batchShutoffState));
      compoundAction.addPassiveExtendedAction(getEnforceShutoffSupportedAction());
      return compoundAction;
   }
   
   public IExtendedAction getEnforceShutoffSupportedAction(){
      // Each call creates a new guard that adds its own listener to this agent, and it stays
      // attached until the guard's doTearDown runs.
      return new EnforceShutoffSupportedAction();
   }

   /**
    * Package-private; used by getPurgeMetricsAction.
    */
   IExtendedAction getEnforceConnectedAction(){
      return new EnforceConnectedAction();
   }
   
   public IExtendedAction getProduceThornhillMetricPathAction(AgentMetricPrefix calledPath, Icon icon) {
      return new ProduceThornhillMetricPathAction(calledPath, icon);
   }
   
   public IExtendedAction getProduceThornhillMetricAction(AgentMetric calledAttribute, Icon icon) {
      return new ProduceThornhillMetricAction(calledAttribute, icon);
   }
   
   /**
    * Returns null when the agent isn't dynamically instrumentable or allows only limited
    * operations, so callers must handle null. Otherwise the export action is created after a
    * permission check, and is disabled when the snapshot reports nothing to export.
    */
   public IExtendedAction getExportDynamicInstrumentationAction(IGenericServices genericServices, DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent) {
      SwingAssertion.assertSwingSafe();
      CompoundExtendedAction compoundAction = null;
      if (fCurrentIntrinsics.isDynamicInstrumentable() && !fCurrentIntrinsics.isLimitedDIOperations()) {
         IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();
         String actionName = local.IStringLocalizer_getLocalizedString("ExportDynamicInstrumentationLabel");
         compoundAction = new CompoundExtendedAction(actionName);
         if (!fCurrentIntrinsics.hasExportDynamicInstrumentation()) {
            compoundAction.setEnabled(false);
         }
         Activity activity = new Activity(Activity.kDynamicInstrumentation, this);
         compoundAction.addExtendedAction(getAgentDomainEnforcePermissionsAction(activity));
         IExtendedAction action = dynamicInstUI.getExportInstrumentationAction(parentComponent, getAgentName());
         compoundAction.addExtendedAction(action);
      }
      return compoundAction;
   }
   
   /**
    * Same null rule as the export action. A busy agent gets an action that only shows a busy
    * dialog instead of the level change. The agentName argument is used only for that dialog; the
    * change itself uses this agent's own name.
    */
   public IExtendedAction getChangeInstrumentationLevelAction(IGenericServices genericServices, AgentName agentName, DynamicInstrumentationUserInterface diuserInterface, Component parentComponent) {
      SwingAssertion.assertSwingSafe();
      CompoundExtendedAction compoundAction = null;
      if (fCurrentIntrinsics.isDynamicInstrumentable() && !fCurrentIntrinsics.isLimitedDIOperations()) {
         IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();
         String actionName = local.IStringLocalizer_getLocalizedString("ChangeDynamicInstrumentationLabel");
         compoundAction = new CompoundExtendedAction(actionName);
         if (fCurrentIntrinsics.isDynamicInstrumentable()) {
            compoundAction.setEnabled(true);
         } else {
            compoundAction.setEnabled(false);
         }
         Activity activity = new Activity(Activity.kDynamicInstrumentation, this);
         compoundAction.addExtendedAction(getAgentDomainEnforcePermissionsAction(activity));
         
         ChangeInstrumentationLevelUtil cUtil = new ChangeInstrumentationLevelUtil("", getAgentName(), diuserInterface, parentComponent, this);
         // Busy status is read once, when the action is built; a later change in the snapshot
         // doesn't swap the step.
         boolean isFree = !getCurrentESEAgentIntrinsics().isBusy();
         if(isFree) {
        	 compoundAction.addExtendedAction(cUtil.getOneWayAction());
         } else {
        	 compoundAction.addExtendedAction(getBusyAgentAction(diuserInterface, parentComponent, agentName));
         }
      }
      return compoundAction;
   }

   /**
    * Null unless instrumentable and not limited; disabled when the snapshot reports nothing to
    * remove. A busy agent gets the busy dialog step in place of removal.
    */
   public IExtendedAction getRemoveDynamicInstrumentationAction(IGenericServices genericServices, DynamicInstrumentationUserInterface dynamicInstUI,Component parentComponent) {
      SwingAssertion.assertSwingSafe();
      CompoundExtendedAction compoundAction = null;
      if (fCurrentIntrinsics.isDynamicInstrumentable() && !fCurrentIntrinsics.isLimitedDIOperations()) {
         IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();
         String actionName = local.IStringLocalizer_getLocalizedString("RemoveDynamicInstrumentationLabel");
         compoundAction = new CompoundExtendedAction(actionName);
         if (!fCurrentIntrinsics.hasRemoveDynamicInstrumentation()) {
            compoundAction.setEnabled(false);
         }
         Activity activity = new Activity(Activity.kDynamicInstrumentation, this);
         compoundAction.addExtendedAction(getAgentDomainEnforcePermissionsAction(activity));        
         IExtendedAction action;
         if (!fCurrentIntrinsics.isBusy()) {
        	 action = dynamicInstUI.getRemoveLabeledInstrumentationAction(parentComponent, getAgentName());
        	 compoundAction.addExtendedAction(action);
         } else {
        	 action = new BusyAgentAction(dynamicInstUI, parentComponent, getAgentName());
        	 compoundAction.addExtendedAction(action);
         }
         
      }
      return compoundAction;
   }
   
   /**
    * Null under the same conditions as the other instrumentation actions. Enabled only when
    * instrumentation can also be exported; a busy agent gets the busy dialog step.
    */
   public IExtendedAction getMakeInstrumentationLevelPermanentAction(IGenericServices genericServices, AgentName agentName, DynamicInstrumentationUserInterface diuserInterface, Component parentComponent) {
         CompoundExtendedAction compoundAction = null;
         if (fCurrentIntrinsics.isDynamicInstrumentable() && !fCurrentIntrinsics.isLimitedDIOperations()) {
            IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();
            String actionName = local.IStringLocalizer_getLocalizedString("MakeInstrumentationLevelPermanentLabel");
            compoundAction = new CompoundExtendedAction(actionName);
            if (fCurrentIntrinsics.isDynamicInstrumentable() && fCurrentIntrinsics.hasExportDynamicInstrumentation()) {
               compoundAction.setEnabled(true);
            } else {
               compoundAction.setEnabled(false);
            }
            Activity activity = new Activity(Activity.kDynamicInstrumentation, this);
            compoundAction.addExtendedAction(getAgentDomainEnforcePermissionsAction(activity));
            
            MakePermanentInstrumentationUtil cUtil = new MakePermanentInstrumentationUtil("", getAgentName(), diuserInterface, parentComponent, this);
            boolean isFree = !getCurrentESEAgentIntrinsics().isBusy();
            if(isFree) {
           	 compoundAction.addExtendedAction(cUtil.getOneWayAction());
            } else {
           	 compoundAction.addExtendedAction(getBusyAgentAction(diuserInterface, parentComponent, agentName));
            }
         }
         return compoundAction;
      }   
   // Inner Classes	=================================================================================================
 
   private final class BatchChangeShutoffStateAction extends AOneWayExtendedAction {
      private static final long serialVersionUID = 5689223540270665561L;
      /**
       * Direction of the batch change, fixed at construction: true shuts everything off, false
       * turns everything on.
       */
      private boolean fBatchShutoffState;
      
      /**
       * The unnamed form leaves the label to the base class; getBatchShutoffAction uses the named
       * constructor.
       */
      public BatchChangeShutoffStateAction(boolean batchShutoffState) {
         super();
         fBatchShutoffState = batchShutoffState;
      }
      
      public BatchChangeShutoffStateAction(String actionName, boolean batchShutoffState) {
         super(actionName);
         fBatchShutoffState = batchShutoffState;
      }
  
      /**
       * One-way, so there is no undo. Each failure becomes an ExtendedActionException carrying the
       * cause and a localizable key: agent not found, unable to save the change, connection error
       * or permission error.
       */
      public void doTriggerAction(ActionEvent event) throws ExtendedActionException {
         try {
            setBatchShutoffState(fBatchShutoffState);
         }
         // AGENT
         catch (AgentNotFoundException pnfe) {
            throw new ExtendedActionException(this, pnfe, pnfe.getMessage(),
                                              new SimpleLocalizableMessage("ServerShutoffChangeAgentNotFound"));
         }
         catch (AgentShutoffException e) {
            throw new ExtendedActionException(this,  e, e.getMessage(),
                                              new SimpleLocalizableMessage("ServerUnableToSaveShutoffChange"));
         }
         // SERVER 
         catch (ServerNotAvailableException snae) {
            throw new ExtendedActionException(this, 
                                              snae, 
                                              snae.getMessage(), 
                                              new SimpleLocalizableMessage("Server_Connection_Error"));
         }
         catch (ESEPermissionException pe) {
             throw new ExtendedActionException(this, 
                                               pe, 
                                               pe.getMessage(), 
                                               new SimpleLocalizableMessage("Server_Permission_Error"));
          }
      }
   }
   
   /**
    * Enabled exactly when the snapshot says shutoff is supported. It is re-evaluated on every
    * property change this agent fires, whatever the property name.
    */
   private final class EnforceShutoffSupportedAction extends NullExtendedAction {
      private static final long serialVersionUID = 22755223351608692L;
      private final SupportsShutoffListener fSupportsShutoffListener;
   
      public EnforceShutoffSupportedAction() {
         setEnabled(getCurrentESEAgentIntrinsics().supportsShutoff());
         fSupportsShutoffListener = new SupportsShutoffListener();
         ThornhillAgent.this.addPropertyChangeListener(fSupportsShutoffListener);
      }
         
      /**
       * Detaching the listener is required; without it the agent keeps a reference to this guard
       * and keeps updating it.
       */
      public void doTearDown() {
         ThornhillAgent.this.removePropertyChangeListener(fSupportsShutoffListener);
      }

   
      private class SupportsShutoffListener implements PropertyChangeListener {
         public void propertyChange(PropertyChangeEvent changeEvent) {
            setEnabled(getCurrentESEAgentIntrinsics().supportsShutoff());
         }
      }   
   }
   
   /**
    * Evaluated once, at construction, with no listener, so a later change to the unmount flag
    * doesn't re-enable or disable it.
    */
   private class EnforceCanBeUnmountedAction extends NullExtendedAction {
      private static final long serialVersionUID = -2004979581531196684L;

      public EnforceCanBeUnmountedAction() {
            setEnabled( OKToUnmount() );
         }
   }
   
   /**
    * Enabled only while the snapshot says disconnected; a connect or disconnect notification flips
    * it through the listener below.
    */
   private class EnforceNotConnectedAction extends NullExtendedAction {
      private static final long serialVersionUID = 2975318388593526011L;
      private final AgentConnectedListener fAgentConnectedListener;

      public EnforceNotConnectedAction() {
         setEnabled(! getCurrentESEAgentIntrinsics().isConnected());
         fAgentConnectedListener = new AgentConnectedListener();
         ThornhillAgent.this.addPropertyChangeListener(fAgentConnectedListener);
      }

      public void doTearDown() {
         ThornhillAgent.this.removePropertyChangeListener(fAgentConnectedListener);
      }

      /**
       * Ignores the event's values and rereads the snapshot, which doNoticeRemoteStateChanged has
       * already replaced.
       */
      private class AgentConnectedListener implements PropertyChangeListener {
         public void propertyChange(final PropertyChangeEvent changeEvent) {
            setEnabled(!getCurrentESEAgentIntrinsics().isConnected());
         }
      }
   }   
  
   /**
    * The mirror of EnforceNotConnectedAction: enabled only while connected, and used to guard
    * purging.
    */
   private class EnforceConnectedAction extends NullOneWayExtendedAction {
      private static final long serialVersionUID = 8505586363875969040L;
      private final AgentConnectedListener fAgentConnectedListener;

      public EnforceConnectedAction() {
         setEnabled(getCurrentESEAgentIntrinsics().isConnected());
         fAgentConnectedListener = new AgentConnectedListener();
         ThornhillAgent.this.addPropertyChangeListener(fAgentConnectedListener);
      }

      public void doTearDown() {
         ThornhillAgent.this.removePropertyChangeListener(fAgentConnectedListener);
      }

      private class AgentConnectedListener implements PropertyChangeListener {
         public void propertyChange(final PropertyChangeEvent changeEvent) {
            setEnabled(getCurrentESEAgentIntrinsics().isConnected());
         }
      }
   }
   
   /**
    * Undoable unmount; the agent name is captured at construction so undo remounts the same
    * process even after the snapshot changes.
    */
   private class UnmountAction extends ATwoWayExtendedAction {
      private static final long serialVersionUID = 4461531300373903814L;
      private AgentName fAgentProcess;
      
      private UnmountAction() {
         super();
         fAgentProcess = getAgentName();
      }

      /**
       * Unmounting goes through the agent manager rather than unmount() here; any failure is
       * converted by the shared helper using the agent's localizer.
       */
      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
         try {
            getOwningAgentManager().unmountProcess(fAgentProcess);
         } catch (Exception e) {
            throwExtendedActionExceptionFromGenericException(ThornhillAgent.this.getStringLocalizer(), e);
         }
      }

      /**
       * Undo mounts the same process again as a historical process on the server.
       */
      public void doUndoAction() throws ExtendedActionException {
         try {
            getOwningAgentManager().mountHistoricalProcessOnServer(fAgentProcess);
         }catch (Exception e) {
            throwExtendedActionExceptionFromGenericException(ThornhillAgent.this.getStringLocalizer(), e);
         }
      }
   }
   
   private class PurgeMetricsAction extends AOneWayExtendedAction {
      private static final long serialVersionUID = 4461531300373903814L;
      
      /**
       * Calls purgeMetrics, so a disconnected agent fails here even if the guard was bypassed;
       * every exception is converted by the shared helper.
       */
      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
         try {
            purgeMetrics();
         } catch (Exception e) {
            throwExtendedActionExceptionFromGenericException(ThornhillAgent.this.getStringLocalizer(), e);
         }
      }
   }
   
   /**
    * Producer action labeled with the attribute URL. The product is null until a trigger succeeds,
    * and stays null when the metric lookup fails, because the failure is only logged.
    */
   private class ProduceThornhillMetricAction extends AOneWayExtendedAction {
      private static final long serialVersionUID = -5005398939233311114L;
      private ThornhillMetric fThornhillMetric;
      private AgentMetric fCalledAttribute;
      public ProduceThornhillMetricAction(AgentMetric calledAttribute, Icon icon) {
         super(calledAttribute.getAttributeURL(), icon);
         fCalledAttribute = calledAttribute;
         setIsProducer(true);
         try {
            // The registration call is caught for both declared exceptions, each logged at verbose
            // level.
            registerInterestInMetricPath(calledAttribute);
         } catch  (MetricPathNotFoundException mpnfe) {
            getOwningAgentManager().getModuleFeedback().verbose(mpnfe);
         } catch (MetricNotFoundException mnfe) {
           getOwningAgentManager().getModuleFeedback().verbose(mnfe);
         }
      }

      public void doTriggerAction(ActionEvent actionEvent) {
         try {
            // Each trigger runs a fresh server lookup and overwrites the product.
            fThornhillMetric = findThornhillMetricFromPartalMetric(fCalledAttribute);
         } catch (MetricNotFoundException e) {
            getOwningAgentManager().getModuleFeedback().verbose(e);
         }
      }
      public Object IExtendedAction_getProduct() {
         return fThornhillMetric;
      }
   }
   
   /**
    * Producer action for a path. Its constructor checks on the server whether the prefix exists
    * and enables the action only if the query returns at least one item.
    */
   private class ProduceThornhillMetricPathAction extends AOneWayExtendedAction {
      private static final long serialVersionUID = -2627808158497560356L;
      private ThornhillMetricPath fThornhillMetricPath;
      private AgentMetricPrefix fCalledPath;

      public ProduceThornhillMetricPathAction(AgentMetricPrefix calledPath, Icon icon) {
         super(calledPath.getPathURL(), icon);
         fCalledPath = calledPath;
         setIsProducer(true);
         boolean enable = false;
         MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix(getAgentName(), calledPath);
         IMetricTreeItemSpecifier specifier = new MatchExactMetricPrefixSpecifier(metricPrefix);
         if (isBusinessApplicationMetricAgent()) {
            specifier = AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier);
         }
         try {
            // Runs on the agent's executor, so the constructor can block its caller for up to
            // fSyncQueryTimeout ms; a timeout yields an empty array and the action stays disabled.
            IAgentMetricTreeItem[] items = executeSyncTreeQueryWithTimeout(fSessionToken, specifier, -1, -1);
            if (items.length > 0) {
               enable = true;
            }
         } catch (ConnectionException e) {
            ThornhillAgent.this.getModuleFeedback().debug(e);
         } catch (IllegalSessionException e) {
            ThornhillAgent.this.getModuleFeedback().debug(e);
         } catch (MetricQueryException e) {
            ThornhillAgent.this.getModuleFeedback().debug(e);
         }
         setEnabled(enable);
      }

      public void doTriggerAction(ActionEvent actionEvent) {
         try {
            // A missing path is only logged, leaving the product as it was.
            fThornhillMetricPath = findThornhillMetricPathFromAgentMetricPrefix(fCalledPath);
         } catch (MetricPathNotFoundException e) {
            getOwningAgentManager().getModuleFeedback().verbose(e);
         }
      }
      public Object IExtendedAction_getProduct() {
         return fThornhillMetricPath;
      }   
   }
   
   /**
    * Receives clamp notifications from the OSGi service; the agent name it reports is the process
    * URL, which the service can match against.
    */
   private class MaxClampListener implements IMaxClampListener{
	   public String getAgentName(){
		   return ThornhillAgent.this.getFullName();
	   }
	   
	   /**
	    * Active notifications set the flag and inactive ones clear it. The event always carries
	    * false then true, whatever the direction, so listeners must reread the flag; the guard
	    * listeners also re-evaluate on it.
	    */
	   public void updateStatus(ClampData clampInfo){
		   if(clampInfo.isActive()){
			   fIsMetricClampOn = true;
		   }
		   else{
			   fIsMetricClampOn = false;
		   }

		   firePropertyChange("MaxMetricClampNotification", false, true);
	   }
   }
   
   /**
    * Stands in for an instrumentation step while the agent is busy; triggering it only shows a
    * single-button dialog naming the agent.
    */
   private class BusyAgentAction extends AOneWayExtendedAction {
   	 
   	 private static final long serialVersionUID = 1L;

   	 private DynamicInstrumentationUserInterface fDynamicInstUI;
   	 private Component fParentComponent;
   	 private AgentName fAgentName;
   	 
   	 public BusyAgentAction(DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent, AgentName agentName) {
   		 super(Messages.getString("ThornhillAgent.BusyAgent")); //$NON-NLS-1$
   		 fDynamicInstUI = dynamicInstUI;
   		 fParentComponent = parentComponent;
   		 fAgentName = agentName;
   	 }

      /**
       * Builds a localized title, a single OK option and a message formatted with the agent name,
       * then shows the dialog through the instrumentation UI's generic services.
       */
      protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
         String	title = Messages.getString("ThornhillAgent.BusyAgent"); //$NON-NLS-1$
         String[] options = new String[] {Messages.getString("ThornhillAgent.OK") }; //$NON-NLS-1$
         String msg = MessageFormat.format(Messages.getString("ThornhillAgent.BusyAgentMessage"), fAgentName.getAgentName()); //$NON-NLS-1$
         WilyJDialog.showOptionDialog(fDynamicInstUI.getGenericServices(),
										      fParentComponent,
										      msg,
										      title,
										      JOptionPane.DEFAULT_OPTION,
										      JOptionPane.ERROR_MESSAGE,
										      WilyUIUtilities.getStandardWarningIcon(),
										      options,
										      Messages.getString("ThornhillAgent.OK"),
										      JOptionPane.INFORMATION_MESSAGE);
      }
   }
   /**
    * Used by the change-level and make-permanent builders; the remove builder constructs
    * BusyAgentAction directly with this agent's own name.
    */
   private IExtendedAction getBusyAgentAction(DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent, AgentName agentName) {
 	  return new BusyAgentAction(dynamicInstUI, parentComponent, agentName);
   }
}
