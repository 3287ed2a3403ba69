/*
 * Keeps three live collections for the triage map (business processes, business transactions and
 * applications) and lets UI listeners subscribe to each one. The constructor builds empty maps and
 * listener sets, then registers a connection listener. On each new session, that listener stores
 * the post office and session token, replaces every collection with a fresh instance and, when the
 * triage map is available, starts asynchronous metric tree queries. Each query's callback is
 * handed the current map and listener set, so it writes into the same state that the add methods
 * replay to new listeners. Transaction queries are started one process at a time by callers of
 * registerBusinessTransactionsNotification, and these rely on a session having set the post office
 * and token.
 */
package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import com.dorratra.introscope.application.common.business.IBusinessSegmentManager;
import com.dorratra.introscope.application.common.frontend.IFrontendApplicationManager;
import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AEventProcessingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapUtils;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricTreeItemSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixChildrenSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.metrictree.IMetricTreeManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.postoffice.PostOffice;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class TriageMapDataSourceManager extends AEventProcessingConsoleManager
{
	/**
	 * Filled by the BusinessProcessesCallback that registerBusinessProcessesNotification builds;
	 * this class never writes into it directly, and it only reads it to replay values to new
	 * listeners.
	 */
	private Map<String, ThornhillBusinessProcess> fBusinessProcesses;
	/**
	 * Listeners are held weakly, so one that becomes unreachable can be collected without being
	 * removed first; its cleared reference is pruned on the next addListener or removeListener
	 * call on this set.
	 */
	private Set<WeakReference<ITriageMapDataSourceListener>> fBusinessProcessesListeners;

	private Map<String, ThornhillBusinessTransaction> fBusinessTransactions;
	private Set<WeakReference<ITriageMapDataSourceListener>> fBusinessTransactionsListeners;

	private Map<String, ThornhillApplication> fApplications;
	private Set<WeakReference<ITriageMapDataSourceListener>> fApplicationsListeners;

	/**
	 * fPostOffice and fSessionToken stay null until the first sessionCreated call, and every
	 * register method reads them.
	 */
	private AgentManager fAgentManager;
	private PostOffice fPostOffice;
	private SessionToken fSessionToken;

	public TriageMapDataSourceManager(ThornhillConsole console,
			EventPumpManager eventPumpManager, AgentManager agentManager, TriageMapAlertManager appMapAlertManager)
	{

		super(console, "TriageMapDataSource_Subsystem_Name", eventPumpManager,
				1025, IGizmoManagerEventListener.class);
		infoSubsystemStarting();
		fAgentManager = agentManager;
		// Creating the collections here means they exist before any connection event and before
		// any listener can be added.
		initialize();
		initializeStateListener(console, this);
		infoSubsystemInitialized();
	}

	protected void initializeStateListener(ThornhillConsole console, TriageMapDataSourceManager manager)
	{
		AConnectionListener tempListener = new AConnectionListener()
		{
			public void disconnected()
			{
				// Clears the current instances in place rather than replacing them, so the manager
				// keeps the same objects until the next session.
				clean();
			}

			public void sessionCreated(PostOffice postOffice, SessionToken sessionToken)
			{

				fPostOffice = postOffice;
				fSessionToken = sessionToken;
				// Replaces the maps and listener sets with new instances, so listeners added
				// before this session are not carried into it, and the callbacks built below write
				// into the new maps.
				initialize();
				// When the triage map is not available, the collections stay empty and no queries
				// are started for this session.
				if (!TriageMapUtils.isTriageMapAvailable(getNexusManager().getMainPO(), getModuleFeedback()))
				{
					return;
				}

				try
				{
					// Both registrations share one try block, so an exception from the processes
					// query also skips the applications query; the error is reported rather than
					// thrown to the connection code.
					registerBusinessProcessesNotification();
					registerApplicationsNotification();
				}
				catch (Exception e)
				{
					handleRemoteException(e);
				}
			}

			public String toString()
			{
				return "Manager state connection listener " + getName();
			}
		};
		// Added once per manager, so one listener handles every later connect and disconnect.
		getNexusManager().addConnectionListener(tempListener);
	}

	private void initialize()
	{
		fBusinessProcesses = new HashMap<String, ThornhillBusinessProcess>();
		fBusinessProcessesListeners = new HashSet<WeakReference<ITriageMapDataSourceListener>>();

		fBusinessTransactions = new HashMap<String, ThornhillBusinessTransaction>();
		fBusinessTransactionsListeners = new HashSet<WeakReference<ITriageMapDataSourceListener>>();
		
		fApplications = new HashMap<String, ThornhillApplication>();
		fApplicationsListeners =  new HashSet<WeakReference<ITriageMapDataSourceListener>>();
	}

	private void clean()
	{
		// Fields are created in the constructor and replaced with fresh instances on each new
		// session.
		if (fBusinessProcesses != null)
		{
			fBusinessProcesses.clear();
		}
		if (fBusinessProcessesListeners != null)
		{
			fBusinessProcessesListeners.clear();
		}
		if (fBusinessTransactions != null)
		{
			fBusinessTransactions.clear();
		}
		if (fBusinessTransactionsListeners != null)
		{
			fBusinessTransactionsListeners.clear();
		}
		if (fApplications != null)
		{
			fApplications.clear();
		}
		if (fApplicationsListeners != null)
		{
			fApplicationsListeners.clear();
		}
	}

	protected void handleRemoteException(Exception e)
	{
		// Passes the whole exception at verbose level and only its string form at error level.
		getModuleFeedback().verbose(e);
		getModuleFeedback().error(e.toString());
	}

	/**
	 * Returns false for a null or already-registered listener. On success, the listener is later
	 * sent whatever processes are already known, so it does not have to wait for the next
	 * callback.
	 */
	public boolean addBusinessProcessesListener(final ITriageMapDataSourceListener listener)
	{
		if (!addListener(listener, fBusinessProcessesListeners))
		{
			return false;
		}

		// The replay runs later on the Swing event thread, so it reads the map as it stands then,
		// and it sends nothing if the map is still empty.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (!fBusinessProcesses.isEmpty())
				{
					listener.noticeDataSourcesAdded(fBusinessProcesses.values());
				}
			}
		});

		return true;
	}

	public boolean removeBusinessProcessesListener(final ITriageMapDataSourceListener listener)
	{
		return removeListener(listener, fBusinessProcessesListeners);
	}

	public boolean addBusinessTransactionsListener(final ITriageMapDataSourceListener listener)
	{
		if (!addListener(listener, fBusinessTransactionsListeners))
		{
			return false;
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (!fBusinessTransactions.isEmpty())
				{
					listener.noticeDataSourcesAdded(fBusinessTransactions.values());
				}
			}
		});

		return true;
	}

	public boolean removeBusinessTransactionsListener(final ITriageMapDataSourceListener listener)
	{
		return removeListener(listener, fBusinessTransactionsListeners);
	}

	public boolean addApplicationsListener(final ITriageMapDataSourceListener listener)
	{
		if (!addListener(listener, fApplicationsListeners))
		{
			return false;
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (!fApplications.isEmpty())
				{
					listener.noticeDataSourcesAdded(fApplications.values());
				}
			}
		});

		return true;
	}

	public boolean removeApplicationsListener(final ITriageMapDataSourceListener listener)
	{
		return removeListener(listener, fApplicationsListeners);
	}
	
	/**
	 * Compares listeners by identity, not equals. It prunes cleared references while scanning and
	 * returns true only when the listener was newly added.
	 */
	private boolean addListener(ITriageMapDataSourceListener listener,
			Set<WeakReference<ITriageMapDataSourceListener>> currentListeners)
	{
		if (listener == null)
			return false;

		boolean bDuplicate = false;
		// Locks the set itself, so concurrent add and remove calls on the same set run one after
		// another.
		synchronized (currentListeners)
		{
			Set<WeakReference<ITriageMapDataSourceListener>> danglingReferences = null;
			for (WeakReference<ITriageMapDataSourceListener> listenerReference : currentListeners)
			{
				ITriageMapDataSourceListener candidateListener = listenerReference.get();
				if (candidateListener != null)
				{
					if (candidateListener == listener)
					{
						bDuplicate = true;
					}
				}
				else
				{
					// The prune set is created only when a cleared reference is found, so the
					// common case allocates nothing extra.
					if (danglingReferences == null)
						danglingReferences = new HashSet<WeakReference<ITriageMapDataSourceListener>>();
					danglingReferences.add(listenerReference);
				}
			}
			if (!bDuplicate)
			{
				// Example: the set holds a live A and one cleared reference. Adding B finds no
				// match and marks the cleared one, so B is added, the cleared one is dropped and
				// the method returns true. Adding A again sets bDuplicate, nothing is added and it
				// returns false.
				currentListeners.add(new WeakReference<ITriageMapDataSourceListener>(listener));
			}
			if (danglingReferences != null)
			{
				// Removal waits until the loop ends, because removing from the set while iterating
				// it would throw ConcurrentModificationException.
				currentListeners.removeAll(danglingReferences);
			}
		}

		return !bDuplicate;
	}

	/**
	 * Drops every reference to the listener together with any cleared references. It returns true
	 * only if the listener itself was found, so a call that only prunes dead entries still returns
	 * false.
	 */
	private boolean removeListener(ITriageMapDataSourceListener listener,
			Set<WeakReference<ITriageMapDataSourceListener>> currentListeners)
	{
		if (listener == null)
			return false;

		boolean bFound = false;
		synchronized (currentListeners)
		{
			Set<WeakReference<ITriageMapDataSourceListener>> referencesToRemove = new HashSet<WeakReference<ITriageMapDataSourceListener>>();
			for (WeakReference<ITriageMapDataSourceListener> listenerReference : currentListeners)
			{
				ITriageMapDataSourceListener candidateListener = listenerReference.get();
				if (candidateListener != null)
				{
					if (candidateListener == listener)
					{
						bFound = true;
						referencesToRemove.add(listenerReference);
					}
				}
				else
				{
					referencesToRemove.add(listenerReference);
				}
			}
			// Gathering entries first and removing them after the loop avoids modifying the set
			// during iteration.
			currentListeners.removeAll(referencesToRemove);
		}

		return bFound;
	}

	/**
	 * Asks the metric tree, across all domains, for the children of the "By Business Service"
	 * prefix under the agent that owns the business segment service. The answers arrive
	 * asynchronously into fBusinessProcesses.
	 */
	private void registerBusinessProcessesNotification() throws Exception
	{
		AgentMetricPrefix agentMetricPrefix = AgentMetricPrefix.getAgentMetricPrefix("By Business Service");

		IBusinessSegmentManager businessSegmentManager = MessageServiceFactory2
				.getServiceSafe(fPostOffice, IBusinessSegmentManager.class);

		ESEAgentIntrinsics agentIntrinsics = businessSegmentManager.getOwningAgentIntrinsics();
		// The agent is looked up from the intrinsics of the service's owning agent, and its name
		// is what the specifier below matches exactly.
		ThornhillAgent businessAgent = fAgentManager.findBusinessApplicationAgent(agentIntrinsics);

		IMetricTreeItemSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(new MatchAllDomainSpecifier(),
				new MatchExactAgentNameSpecifier(businessAgent.getAgentName()), agentMetricPrefix);

		MetricPathNotification notification = new MetricPathNotification(fPostOffice,
				new BusinessProcessesCallback(this, fBusinessProcesses, businessAgent, fBusinessProcessesListeners));

		// The specifier is wrapped by the application factory only after the notification is
		// built; the wrapped value is the one the query receives.
		specifier = AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier);

		IMetricTreeManager metricTreeManager = MessageServiceFactory2.getService(fPostOffice,
				IMetricTreeManager.class);

		// The call returns once the query is submitted; results reach the callback through the
		// notification, not through a return value.
		metricTreeManager.executeAsyncTreeQuery(fSessionToken, specifier, -1, Long.MAX_VALUE, notification);
	}

	/**
	 * Public so that callers can start the transaction query for one process at a time. All
	 * processes share fBusinessTransactions and its listener set, and the specifier matches the
	 * children of that process's own metric prefix.
	 */
	public void registerBusinessTransactionsNotification(ThornhillBusinessProcess businessProc) throws Exception
	{
		IBusinessSegmentManager businessSegmentManager = MessageServiceFactory2
				.getServiceSafe(fPostOffice, IBusinessSegmentManager.class);

		ESEAgentIntrinsics agentIntrinsics = businessSegmentManager.getOwningAgentIntrinsics();
		ThornhillAgent businessAgent = fAgentManager.findBusinessApplicationAgent(agentIntrinsics);

		MetricPathNotification notification = new MetricPathNotification(fPostOffice,
				new BusinessTransactionsCallback(this, fBusinessTransactions, businessAgent,
						fBusinessTransactionsListeners));

		MatchExactMetricPrefixChildrenSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(
				businessProc.getMetricPrefix(), false);

		IMetricTreeManager metricTreeManager = MessageServiceFactory2.getService(fPostOffice,
				IMetricTreeManager.class);

		metricTreeManager.executeAsyncTreeQuery(fSessionToken,
				AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier), -1, Long.MAX_VALUE,
				notification);
	}
	
	/**
	 * Follows the same steps as the business processes query, but resolves the agent from the
	 * frontend application service and matches children of the "By Frontend" prefix, filling
	 * fApplications.
	 */
	private void registerApplicationsNotification() throws Exception
	{
		IFrontendApplicationManager frontendApplicationManager = MessageServiceFactory2
				.getService(fPostOffice, IFrontendApplicationManager.class);

		ESEAgentIntrinsics agentIntrinsics = frontendApplicationManager.getOwningAgentIntrinsics();
		ThornhillAgent businessAgent = fAgentManager.findBusinessApplicationAgent(agentIntrinsics);

		IMetricTreeManager metricTreeManager = MessageServiceFactory2.getService(fPostOffice,
				IMetricTreeManager.class);
		
		AgentMetricPrefix agentMetricPrefix = AgentMetricPrefix.getAgentMetricPrefix("By Frontend");

		IMetricTreeItemSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(new MatchAllDomainSpecifier(),
				new MatchExactAgentNameSpecifier(businessAgent.getAgentName()), agentMetricPrefix);

		MetricPathNotification notification = new MetricPathNotification(fPostOffice,
				new ApplicationsCallback(this, fApplications, businessAgent, fApplicationsListeners));

		specifier = AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier);

		metricTreeManager.executeAsyncTreeQuery(fSessionToken, specifier, -1, Long.MAX_VALUE, notification);
	}
}
