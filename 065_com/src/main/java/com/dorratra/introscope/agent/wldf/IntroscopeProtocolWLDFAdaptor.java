/*
 * Polls WebLogic Diagnostic Framework data-access MBeans on a heartbeat and feeds the newest row
 * from each one into per-column data views. Each heartbeat runs setContextAndPoll, which swaps in
 * the adaptor's class loader and, through weblogic.security.Security.runAs with the stored
 * Subject, calls findServersAndPollViews. That method takes the first located MBean server, walks
 * the runtime MBeans down to the data accessors, and registers views for any accessor not yet
 * seen. It then reads the latest data for every registered accessor. fViewsHashMap, keyed by
 * server plus object name, is the shared state, and discovery and polling both run under the
 * object's lock.
 */
package com.dorratra.introscope.agent.wldf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.jmx.IMBeanServerLocator;
import com.dorratra.introscope.agent.webappsupport.weblogic.WebLogicMBeanHelper;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public final class IntroscopeProtocolWLDFAdaptor {
	/** @noinspection PublicField*/
	public static final String kProtocolAdaptorDomain = "com.dorratra.introscope.agent";
	/** @noinspection PublicField*/
	public static final java.lang.String kProtocolAdaptorNameKey  = "name";
    public static final String kProtocolAdaptorNameValue  = "IntroscopeProtocolWLDFAdaptor";
	private static final String kWLDFBehaviorName = "Introscope WLDF Protocol Adaptor";
	/**
	 * Parsed once in the constructor into fDelegateObjectName, so addWLDFAccessor can skip the
	 * delegate MBean.
	 */
	private static final String kMBeanServerDelegateName = "JMImplementation:type=MBeanServerDelegate";
	
	// by default, the IMBeanNameConverter is the AllSortedKeysNameConverter
	private IMBeanNameConverter fNameConverter;
	private final IAgent fAgent;
	private final IntroscopeProtocolWLDFAdaptorHeartbeatBehavior fBehavior;
	private final FindServersAndPollViewsAction fFindServersAndPollViewsAction;
	private final IMBeanServerLocator fServerLocator;
	private MBeanServer fWLDFMBeanServer;
	/**
	 * Maps each CompositeMBeanIdentifier to the HashSet of IWLDFDataView built for it; a key is
	 * present once views were attempted, even if the set ended up empty.
	 */
	private HashMap fViewsHashMap;
	private ObjectName fDelegateObjectName;
	/**
	 * Held as Object and checked against javax.security.auth.Subject by reflection at every poll;
	 * any other value means no poll runs and an error is logged on each heartbeat.
	 */
	private final Object fSubject; // javax.security.auth.Subject
	/**
	 * Captured from the adaptor's own class loader and installed as the thread context loader for
	 * the length of each poll.
	 */
	private final ClassLoader fContextClassLoader;

	public IntroscopeProtocolWLDFAdaptor(IAgent agent, Object shouldBeSubject) {
		fAgent = agent;
		fSubject = shouldBeSubject;
		// The locator always returns a one-element array; findServersAndPollViews treats a null
		// entry as no server being available.
		fServerLocator = new IMBeanServerLocator() {
			public MBeanServer[] IMBeanServerLocator_locate() {
				return new MBeanServer[]{ WebLogicMBeanHelper.getWebLogic9MBeanServer() };
			}
		};
		fWLDFMBeanServer = null;
		try {
			fDelegateObjectName = new ObjectName(kMBeanServerDelegateName);
		} catch(MalformedObjectNameException e) {
			Assertion.wilyAssert(false);
		}
		fNameConverter = new AllSortedKeysNameConverter();
		Assertion.wilyAssert(false);
		fViewsHashMap = new HashMap();
		fBehavior = new IntroscopeProtocolWLDFAdaptorHeartbeatBehavior();
		fContextClassLoader = this.getClass().getClassLoader();
		fFindServersAndPollViewsAction = new FindServersAndPollViewsAction();
	}

	/**
	 * Installs fBehavior so that each heartbeat execution runs setContextAndPoll; apart from
	 * debug_findServersAndPollViews, nothing polls until this is called.
	 */
	void registerHeartbeatBehavior(IntervalHeartbeat heartbeat) {
		Assertion.wilyAssert(false);
		heartbeat.addBehavior(fBehavior, IntroscopeProtocolWLDFAdaptor.kWLDFBehaviorName, true, 7500L, false);
	}

	/**
	 * The finally block restores the context loader, so the heartbeat thread gets its own loader
	 * back even when the poll throws. Every Throwable is logged at debug level and never reaches
	 * the heartbeat, including ClassNotFoundException when the WebLogic security class is absent
	 * and failures wrapped by Method.invoke.
	 */
	private void setContextAndPoll() {
		Thread currentThread = Thread.currentThread();
		ClassLoader savedContext = currentThread.getContextClassLoader();
		try {
			currentThread.setContextClassLoader(fContextClassLoader);
			try {
				Class subjectClass = null;
				subjectClass = java.lang.Class.forName("javax.security.auth.Subject");
				if (subjectClass.isInstance(fSubject)) {
					fAgent.IAgent_getModuleFeedback().debug("[WLDF Service] Found Subject = " + fSubject);
					
					// at this point the fSubject should be an instance of javax.security.auth.Subject
					// so look up runAs
					java.lang.Class securityClass = java.lang.Class.forName("weblogic.security.Security");
					// runAs is invoked with a null target, as a static method, and runs
					// fFindServersAndPollViewsAction.run with fSubject as the current identity.
					Method runAs = securityClass.getMethod("runAs", new Class[]{subjectClass, PrivilegedAction.class});
					runAs.invoke(null, new Object[]{fSubject, fFindServersAndPollViewsAction});
				}
				else {
					fAgent.IAgent_getModuleFeedback().error("[WLDF Service] Got a Subject not an instance of javax.security.auth.Subject");
				}
			}
			catch (Throwable t) {
				fAgent.IAgent_getModuleFeedback().debug("Unable to determine credentials, caught Throwable: ", t);
			}
		}
		finally {
			currentThread.setContextClassLoader(savedContext);
		}
	}

	 private final class IntroscopeProtocolWLDFAdaptorHeartbeatBehavior implements ITimestampedRunnable {
		/**
		 * nowInMillis is ignored; each tick simply starts a full discovery and poll.
		 */
		public void ITimestampedRunnable_execute(long nowInMillis) {
			setContextAndPoll();
		}
	}

	// runs the poll under the WebLogic Subject
	private class FindServersAndPollViewsAction implements PrivilegedAction {
		public Object run() {
			findServersAndPollViews();
			return null;
		}
	}
	
	/**
	 * Synchronized, so discovery and polling never overlap with each other or with the
	 * synchronized add methods; only servers[0] is used. The server must be stored in
	 * fWLDFMBeanServer before findAndAddMBeanAndDataAccessors runs, because that method reads it
	 * from the field.
	 */
	private synchronized void findServersAndPollViews() {
		MBeanServer[] servers;
		MBeanServer server;

		servers = fServerLocator.IMBeanServerLocator_locate();
		server = servers[0];
		if (server == null) {
			return;
		}
		
		fWLDFMBeanServer = server;
		findAndAddMBeanAndDataAccessors();
		pollViews();
	}
	
	/**
	 * addWLDFAccessor skips accessors already in fViewsHashMap, so rerunning this on every
	 * heartbeat only adds new ones.
	 */
	private void findAndAddMBeanAndDataAccessors() {
		String[] accessorNames;
		ObjectName accessRT;
		String accessorName;
		ObjectName on;

		fAgent.IAgent_getModuleFeedback().debug("before call to getWLDFAccessRuntime(" + fWLDFMBeanServer +
			")");
		accessRT = getWLDFAccessRuntime(fWLDFMBeanServer);
		fAgent.IAgent_getModuleFeedback().debug("after call to getWLDFAccessRuntime(" + fWLDFMBeanServer + ")");
		if(accessRT == null) {
			return;
		}
		// A null here, from a missing attribute or any JMX failure that getAttribute absorbs,
		// simply ends discovery for this tick.
		accessorNames = (String[]) getAttribute(fWLDFMBeanServer, accessRT, "AvailableDiagnosticDataAccessorNames");
		if (accessorNames == null) {
			return;
		}
		fAgent.IAgent_getModuleFeedback().debug("Found " + accessorNames.length + " data accessor names");
		for(int dan = 0; dan < accessorNames.length; dan ++) {
			accessorName = accessorNames[dan];
			fAgent.IAgent_getModuleFeedback().debug("Accessing data accessor '" + accessorName + "'");
			Object[] args = new Object[1];
			args[0] = accessorName;
			String[] argTypes = new String[1];
			argTypes[0] = "java.lang.String";
			// A failed lookup yields null, which addWLDFAccessor ignores, so one bad accessor name
			// does not stop the loop.
			on = (ObjectName) invoke(fWLDFMBeanServer, accessRT, "lookupWLDFDataAccessRuntime", args, argTypes);
			addWLDFAccessor(on, fWLDFMBeanServer);
		}
	}
	
	/**
	 * Runs under the lock taken by findServersAndPollViews. For each registered MBean it opens a
	 * cursor over the time window and reads only the last of the fetched rows; each view picks its
	 * column out of that row through ColumnIndexMap, keyed by the view's source attribute.
	 */
	private void pollViews() {
		Iterator cmbiIterator;
		CompositeMBeanIdentifier cmbi;
		MBeanServer server;
		ObjectName on;
		long curTime;
		Map columnIndexMap;
		String cursor;
		boolean result;
		Object[] os;
		Object[] os1;
		Object[] values;
		Object value;
		HashSet viewsHash;
		Iterator dataViewIterator;
		IWLDFDataView view;
		int index;

		cmbiIterator = fViewsHashMap.keySet().iterator();
		while (cmbiIterator.hasNext()) {
			cmbi = (CompositeMBeanIdentifier) cmbiIterator.next();
			server = cmbi.getFServer();
			on = cmbi.getFObjectName();
			// read the data of the last 15 seconds
			curTime = System.currentTimeMillis();
			Object[] args = new Object[3];
			args[0] = new Long(curTime - 600L * 25L);
			args[1] = new Long(curTime);
			args[2] = null;
			String[] argTypes = new String[3];
			argTypes[0] = "java.lang.Long";
			argTypes[1] = "java.lang.Long";
			argTypes[2] = "java.lang.String";
			cursor = (String)invoke(server, on, "openCursor", args, argTypes);
			// The column map is reread on every poll rather than cached, so index lookups follow
			// the accessor's current layout.
			columnIndexMap = (Map) getAttribute(server, on, "ColumnIndexMap");
			if (columnIndexMap == null) {
				// A missing ColumnIndexMap skips only this MBean until the next heartbeat; MBeans
				// later in the iteration are still polled.
				continue;
			}
			result = ((Boolean)invoke(server, on, "hasMoreData", new Object[]{cursor},
				new String[]{"java.lang.String"})).booleanValue();
			if(result) {
				os = (Object[])invoke(server, on, "fetch", new Object[]{cursor},
					new String[]{"java.lang.String"});
				if (os.length > 0) {
					// Only the newest row is used: with three rows fetched, os[2] is read and the
					// earlier two are dropped.
					os1 = (Object[])os[os.length - 1];
					values = os1;
					// update each view associated with this MBean
					viewsHash = ((HashSet)fViewsHashMap.get(cmbi));
					dataViewIterator = viewsHash.iterator();
					while(dataViewIterator.hasNext()) {
						view = (IWLDFDataView)dataViewIterator.next();
						try {
							// A source attribute absent from the map makes get return null, and
							// intValue then throws NullPointerException, which the catch below
							// turns into removing the view.
							index = ((Integer)columnIndexMap.get(view.getFSourceAttribute()))
								.intValue();
							// An index past the end of the row leaves the view untouched and still
							// registered, so it is tried again on the next poll.
							if(index < values.length) {
								value = values[index];
								if(view.IWLDFDataView_update(value) == false) {
									view.IWLDFDataView_destroy();
									// Removing through the iterator keeps the HashSet iteration
									// valid; the break then stops updates for the remaining views
									// of this MBean until the next heartbeat.
									dataViewIterator.remove();
									fAgent.IAgent_getModuleFeedback().info(
										"WLDF data unavailable for " + view.getFullMetricName() +
										", agent will no longer poll for value");
									break;
								}
							}
						}
						catch(Throwable t) {
							fAgent.IAgent_getModuleFeedback().debug(
								"WLDF generated an error getting info for " + view.getFullMetricName() +
								", agent will no longer poll for value");
							fAgent.IAgent_getModuleFeedback().verbose(t);
							// Same cleanup as a false update: destroy the view, remove it through
							// the iterator, and skip the rest of this MBean's views for this poll.
							view.IWLDFDataView_destroy();
							dataViewIterator.remove();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null instead of throwing on a malformed name, after a debug log.
	 */
	private ObjectName createObjectName(String name) {
		try {
			return new ObjectName(name);
		}
		catch(MalformedObjectNameException mone) {
			fAgent.IAgent_getModuleFeedback().debug("MalformedObjectNameException: " + mone.toString());
		}
		return null;
	}
	
	/**
	 * Follows RuntimeService to ServerRuntime to WLDFRuntime to WLDFAccessRuntime, each an
	 * ObjectName attribute of the one before; a null at any step is logged at debug and makes the
	 * whole lookup return null.
	 */
	private ObjectName getWLDFAccessRuntime(MBeanServer server) {
		fAgent.IAgent_getModuleFeedback().debug("Looking up ServerRuntime");
		ObjectName service = createObjectName(
			"com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
		ObjectName serverRuntime = (ObjectName) getAttribute(server, service, "ServerRuntime");
		if(serverRuntime == null) {
			fAgent.IAgent_getModuleFeedback().debug("ServerRuntime attribute is null");
			return null;
		}
		fAgent.IAgent_getModuleFeedback().debug("Looking up WLDFRuntime");
		ObjectName wldfRuntime = (ObjectName) getAttribute(server, serverRuntime, "WLDFRuntime");
		if(wldfRuntime == null) {
			fAgent.IAgent_getModuleFeedback().debug("WLDFRuntime attribute is null");
			return null;
		}
		fAgent.IAgent_getModuleFeedback().debug("Looking up WLDFAccessRuntime");
		ObjectName wldfAccessRuntime = (ObjectName)getAttribute(server, wldfRuntime, "WLDFAccessRuntime");
		if(wldfAccessRuntime == null) {
			fAgent.IAgent_getModuleFeedback().debug("WLDFAccessRuntime attribute is null");
			return null;
		}
		return wldfAccessRuntime;
	}
	
	/**
	 * Turns the four checked JMX exceptions into a null result with a debug log, so callers test
	 * for null; unchecked exceptions from the server still propagate up to setContextAndPoll.
	 */
	private Object getAttribute(MBeanServer server, ObjectName objectName, String attributeName) {
		try {
			return server.getAttribute(objectName, attributeName);
		}
		catch(AttributeNotFoundException anfe) {
			fAgent.IAgent_getModuleFeedback().debug("AttributeNotFoundException: " + anfe.toString());
			return null;
		}
		catch(InstanceNotFoundException infe) {
			fAgent.IAgent_getModuleFeedback().debug("InstanceNotFoundException: " + infe.toString());
			return null;
		}
		catch(MBeanException mbe) {
			fAgent.IAgent_getModuleFeedback().debug("MBeanException: " + mbe.toString());
			return null;
		}
		catch(ReflectionException re) {
			fAgent.IAgent_getModuleFeedback().debug("ReflectionException: " + re.toString());
			return null;
		}
	}
	
	/**
	 * Follows the same null-on-failure contract as getAttribute for the three checked exceptions
	 * MBeanServer.invoke declares; an operation that returns nothing also yields null.
	 */
	private Object invoke(MBeanServer server, ObjectName objectName, String operationName,
		Object[] parameters, String[] signature) {
		try {
			return server.invoke(objectName, operationName, parameters, signature);
		}
		catch(InstanceNotFoundException infe) {
			fAgent.IAgent_getModuleFeedback().debug("InstanceNotFoundException: " + infe.toString());
			return null;
		}
		catch(MBeanException mbe) {
			fAgent.IAgent_getModuleFeedback().debug("MBeanException: " + mbe.toString());
			return null;
		}
		catch(ReflectionException re) {
			fAgent.IAgent_getModuleFeedback().debug("ReflectionException: " + re.toString());
			return null;
		}
	}
	
	/**
	 * Nothing is recorded on the early returns, so an accessor whose ColumnIndexMap or
	 * ColumnTypeMap could not be read is retried on the next heartbeat. Once views are built, the
	 * key is stored even if every view failed, and that MBean is not revisited.
	 */
	private synchronized void addWLDFAccessor(ObjectName on, MBeanServer server) {
		String resourceName;
		Map columnIndexMap; // Map String, Integer
		Map columnTypeMap; // Map String, String
		HashSet viewsSet; // Set IWLDFDataView

		if (on == null || on.equals(fDelegateObjectName)) {
			// ignore the MBeanServerDelegate in our handling of WLDF
			return;
		}
		CompositeMBeanIdentifier cmbi = new CompositeMBeanIdentifier(on, server);
		if (haveAlreadySeenCompositeMBeanIdentifier(cmbi)) {
			// views for this MBean already exist
			return;
		}

		resourceName = getIntroscopeResourceName(on);
		columnIndexMap = (Map)getAttribute(server, on, "ColumnIndexMap");
		if (columnIndexMap == null) {
			return;
		}
		columnTypeMap = (Map)getAttribute(server, on, "ColumnTypeMap");
		if (columnTypeMap == null) {
			return;
		}

		viewsSet = new HashSet();
		createAndAddViewsToSet(on, server, resourceName, columnIndexMap, columnTypeMap, viewsSet);
		addViews(cmbi, viewsSet);
	}
	
	/**
	 * Builds one view per key of ciMap, taking the type from ctMap; the type is null for a column
	 * that ctMap lacks. A view that cannot be created is reported through the localized error and
	 * skipped, and the loop goes on with the other columns.
	 */
	private void createAndAddViewsToSet(ObjectName on, MBeanServer server, String resourceName, Map ciMap, Map ctMap,
		HashSet viewsSet) {
		String attName;
		String attType;
		StringBuffer tmpName;
		String fullIntroscopeMetricName;
		IStringLocalizer localizer;
		String message;

		IWLDFDataView view;
		Iterator it = ciMap.keySet().iterator();
		// Read once before the loop, so the per-column trace costs nothing when debug is off.
		boolean debugEnabled = fAgent.IAgent_getModuleFeedback().isDebugEnabled();
		while(it.hasNext()) {
			attName = (String)it.next();
			attType = (String)ctMap.get(attName);
			// debug trace
			if(debugEnabled) {
				fAgent.IAgent_getModuleFeedback().debug("IPWLDFA: creating view for object name -->" + on + 
					"<-- attName -->" + attName + "<-- attType -->" + attType + "<--");
			}
			// create an Introscope metric
			tmpName = new StringBuffer(resourceName);
			tmpName.append(':');
			tmpName.append(attName);
			// For resource name R and column Count, the metric name starts as R:Count;
			// ANameConverter then rewrites only the trailing whitespace.
			ANameConverter.replaceTrailingWhitespace(tmpName);
			fullIntroscopeMetricName = tmpName.toString();
			try {
				view = DataViewFactory.createView(fAgent, on, attType, attName, server,
					fullIntroscopeMetricName);
				viewsSet.add(view);
			}
			catch(Exception e) {
				localizer = fAgent.IAgent_getStringLocalizer();
				message = localizer.IStringLocalizer_getFormattedLocalizedString(
					"Agent_WLDF_Could_Not_Create_View_Message", fullIntroscopeMetricName, 
					on.toString() + " " + attName + " " + attType);
				fAgent.IAgent_safeReportError(message, e);
			}
		}
	}
	
	private String getIntroscopeResourceName(ObjectName on) {
		Assertion.wilyAssert(false);
		return fNameConverter.IMBeanNameConverter_convert(on);
	}
	
	/**
	 * Rechecks under the lock, so a set built concurrently for the same key never replaces the one
	 * already stored; the first set wins.
	 */
	private synchronized void addViews(CompositeMBeanIdentifier cmbi, HashSet viewsSet) {
		if (haveAlreadySeenCompositeMBeanIdentifier(cmbi) == false) {
			Assertion.wilyAssert(false);
			fViewsHashMap.put(cmbi, viewsSet);
		}
	}
	
	private synchronized boolean haveAlreadySeenCompositeMBeanIdentifier(CompositeMBeanIdentifier cmbi) {
		return (fViewsHashMap.containsKey(cmbi));
	}
	

	// *********************************************
	// start- classes used to map a MBeanServer and ObjectName to a view
	static final class CompositeMBeanIdentifier {
		/**
		 * Both parts must be non-null, because hashCode, equals and toString dereference them; the
		 * same ObjectName on two different servers gives two distinct keys.
		 */
		private final MBeanServer fServer;
		private final ObjectName fObjectName;
		
		ObjectName getFObjectName() {
			return fObjectName;
		}
		
		MBeanServer getFServer() {
			return fServer;
		}
	
		public CompositeMBeanIdentifier(ObjectName on, MBeanServer server) {
			Assertion.wilyAssert(false);
			Assertion.wilyAssert(false);
			fServer = server;
			fObjectName = on;
		}
		
		public int hashCode() {
			// XOR of the two hashes gives equal keys equal hashes, as HashMap requires.
			return(fServer.hashCode() ^ fObjectName.hashCode());
		}
	
		public String toString() {
			return(fServer.toString() + " " + fObjectName.toString());
		}
	
		public boolean equals(Object o) {
			if(o != null && o.getClass() == CompositeMBeanIdentifier.class) {
				CompositeMBeanIdentifier cmbi = (CompositeMBeanIdentifier)o;
				if(fServer.equals(cmbi.fServer) && fObjectName.equals(cmbi.fObjectName)) {
					return true;
				}
				else { 
					return false;
				}
			}
			return(false);
		}
	}
	// end- CompositeMBeanIdentifier class
	// *********************************************

	
	// Debug support
	IMBeanNameConverter debug_getSecondaryNameConverter() {
		return fNameConverter;
	}

	
	int debug_getNumberOfMBeans() {
		return fViewsHashMap.size();
	}
	
	/**
	 * Throws NullPointerException when no entry exists for that server and name, since views is
	 * then null.
	 */
	int debug_getNumberOfViewsForMBean(ObjectName on, MBeanServer server) {
		CompositeMBeanIdentifier cmbi = new CompositeMBeanIdentifier(on, server);
		HashSet views = (HashSet)fViewsHashMap.get(cmbi);
		return views.size();
	}
	
	/**
	 * Runs one poll on the calling thread with the same class-loader and Subject handling as the
	 * heartbeat.
	 */
	void debug_findServersAndPollViews() {
		setContextAndPoll();
	}

}
