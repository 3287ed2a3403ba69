/*
 * Keeps the list of agents currently shown as denied and tells registered listeners when agents
 * enter or leave it. Each notice method builds DeniedAgentBean values from agent names, updates
 * the list while holding fLock, then passes the same beans to notifyModelChangeListeners with
 * state 1 for additions or 0 for removals. Names from the denied notices carry a suffix while
 * disallowed ones do not, so the two kinds stay separate entries even for the same process.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model;

import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentBean;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModelChangeListener;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeniedAgentModel implements  IDeniedAgentModel {

	/**
	 * Ordered list with no duplicates by bean equality, that is by agent name; only
	 * addDeniedAgents and removeDeniedAgents change it.
	 */
	private List<IDeniedAgentBean> fDeniedAgents = new ArrayList<IDeniedAgentBean>();
	/**
	 * Copy-on-write, so a listener may be added or removed while a notification loop is running
	 * without disturbing that loop.
	 */
	private List<IDeniedAgentModelChangeListener> fAgentListeners = new CopyOnWriteArrayList<IDeniedAgentModelChangeListener>();
	private Object fLock = new Object();
	/**
	 * Appended to names from the denied notices, so a process URL of app/host is stored as
	 * app/host(denied).
	 */
	private static final String kDeniedAgents = "(denied)";
	
	@Override
	public IDeniedAgentBean[] getDeniedAgentsList() {
		// Returns a new array snapshot, so callers cannot change the model's list through it.
		return fDeniedAgents.toArray(new IDeniedAgentBean[0]);
	}

	@Override
	public void removeDeniedAgentModelChangeListener(
			IDeniedAgentModelChangeListener listener) {
		if (fAgentListeners.contains(listener)) {
			fAgentListeners.remove(listener);
		}
	}

	private void addDeniedAgents(IDeniedAgentBean[] deniedAgents) {
		for (IDeniedAgentBean agentBean : deniedAgents) {
			// The contains check makes repeat calls harmless, which the notice methods rely on as
			// they pass their whole growing list on each loop pass.
			if (!fDeniedAgents.contains(agentBean)) {
				fDeniedAgents.add(agentBean);
			}
		}
	}

	private void removeDeniedAgents(IDeniedAgentBean[] allowedAgents) {
		for (IDeniedAgentBean agentBean : allowedAgents) {
			// Matching is by name, so removal beans built without a time still remove the stored
			// entry.
			if (fDeniedAgents.contains(agentBean)) {
				fDeniedAgents.remove(agentBean);
			}
		}
	}

	@Override
	public void notifyModelChangeListeners(IDeniedAgentBean[] deniedAgents, int state) {
	    // Any state other than 0 or 1 notifies no one.
	    switch (state) {
		    //In Case of Removal ::0
	        case 0: for (IDeniedAgentModelChangeListener listener : fAgentListeners) {
	        	listener.noticeAllowedAgentsUpdated(deniedAgents);
	        }
	        break;
	        
	        //In Case of Addition
	        case 1 : for (IDeniedAgentModelChangeListener listener : fAgentListeners) {
	        	listener.noticeDeniedAgentsUpdated(deniedAgents);
	        }
	        break;
	    }
	}

	@Override
	public void addDeniedAgentModelChangeListener(IDeniedAgentModelChangeListener listener) {
		// The new listener first receives every currently denied agent, even if it was already
		// registered; it is added to the list only once.
		listener.noticeDeniedAgentsUpdated(this.fDeniedAgents.toArray(new DeniedAgentBean[0]));
		if (!fAgentListeners.contains(listener)) 
			fAgentListeners.add(listener);
	}
	
	@Override
	public void clearRegisteredChangeListeners() 
	{
		if (!this.fAgentListeners.isEmpty()) 
		{
			this.fAgentListeners.clear();
		}
	}
	
	public void noticeAllowedAgentAdded(
			HashMap<AgentName, Long> allowedAgents) throws ConnectionException {
	}

	public void noticeAllowedAgentAdded(AgentName agentName,
			Long deniedAgentTime) throws ConnectionException {
	}

	public void noticeAllowedAgentRemoved(
			HashMap<AgentName, Long> removedAllowedAgents)
			throws ConnectionException {
	}

	public void noticeAllowedAgentRemoved(AgentName agentName,
			Long disAllowedAgentTime) throws ConnectionException {
	}


	public void noticeDeniedAgentAdded(AgentName deniedAgent, Long deniedTime)
			throws ConnectionException {
		synchronized (fLock) {
			List<DeniedAgentBean> agentList = new ArrayList<DeniedAgentBean>();
			DeniedAgentBean agentBean = new DeniedAgentBean();
			// A null process URL becomes the text null before the suffix; the time is unboxed into
			// a Date, so a null time throws before the list changes.
			agentBean.setAgentName(new StringBuilder(String.valueOf(deniedAgent.getProcessURLWithoutDomain())).append(kDeniedAgents).toString());
			agentBean.setDeniedDateTime(new Date(deniedTime));
			agentList.add(agentBean);
			addDeniedAgents(agentList.toArray(new DeniedAgentBean[0]));
			// Call the Listening Controller to Update the View
			notifyModelChangeListeners(agentList.toArray(new DeniedAgentBean[0]), 1);
		}
	}


	public void noticeDeniedAgentsAdded(HashMap<AgentName, Long> deniedAgents)
			throws ConnectionException {
		synchronized (fLock) {
			// Iteration follows the HashMap's key order, so listeners get the agents in no fixed
			// order.
			Set<AgentName> agentNameSet = deniedAgents.keySet();
			List<DeniedAgentBean> agentList = new ArrayList<DeniedAgentBean>();
			for (AgentName agent : agentNameSet) {
				
				DeniedAgentBean agentBean = new DeniedAgentBean();
				agentBean.setAgentName(new StringBuilder(String.valueOf(agent.getProcessURLWithoutDomain())).append(kDeniedAgents).toString());
				agentBean.setDeniedDateTime(new Date(deniedAgents.get(agent)));
				agentList.add(agentBean);
				
				// Each pass re-offers all beans built so far; addDeniedAgents skips those already
				// added.
				addDeniedAgents(agentList.toArray(new DeniedAgentBean[0]));
			}
			// Call the Listening Controller to Update the View
			notifyModelChangeListeners(agentList.toArray(new DeniedAgentBean[0]), 1);
		}
	}

	public void noticeDeniedAgentsRemoved(HashSet<AgentName> removedDeniedAgents) 
	throws ConnectionException { 
		synchronized (fLock) {
			List<DeniedAgentBean> agentList = new ArrayList<DeniedAgentBean>();
			for (AgentName agent : removedDeniedAgents) {
				
				// Removal beans carry only the suffixed name, which is all that equality needs to
				// find the stored bean.
				DeniedAgentBean agentBean = new DeniedAgentBean();
				agentBean.setAgentName(new StringBuilder(String.valueOf(agent.getProcessURLWithoutDomain()))
				.append(kDeniedAgents).toString());
				agentList.add(agentBean);
				
				removeDeniedAgents(agentList.toArray(new DeniedAgentBean[0]));
			}
			// Call the Listening Controller to Update the View
			notifyModelChangeListeners(agentList.toArray(new DeniedAgentBean[0]), 0);
		}
	}

	public void noticeDisallowedAgentAdded(AgentName disallowedAgent, Long disallowedTime)
			throws ConnectionException {
		synchronized (fLock) {
			List<DeniedAgentBean> agentList = new ArrayList<DeniedAgentBean>();
			DeniedAgentBean agentBean = new DeniedAgentBean();
			// No suffix here, so this entry differs from a denied entry for the same process and
			// is removed only by the disallowed removal methods.
			agentBean.setAgentName(disallowedAgent.getProcessURLWithoutDomain());
			agentBean.setDeniedDateTime(new Date(disallowedTime));
			agentList.add(agentBean);
			addDeniedAgents(agentList.toArray(new DeniedAgentBean[0]));
			// Call the Listening Controller to Update the View
			notifyModelChangeListeners(agentList.toArray(new DeniedAgentBean[0]), 1);
		}
	}


	public void noticeDisallowedAgentsAdded(
			HashMap<AgentName, Long> disallowedAgents)
			throws ConnectionException {
		synchronized (fLock) {
			Set<AgentName> agentNameSet = disallowedAgents.keySet();
			List<DeniedAgentBean> agentList = new ArrayList<DeniedAgentBean>();
			for (AgentName agent : agentNameSet) {
				DeniedAgentBean agentBean = new DeniedAgentBean();
				agentBean.setAgentName(agent.getProcessURLWithoutDomain());
				agentBean.setDeniedDateTime(new Date(disallowedAgents.get(agent)));
				agentList.add(agentBean);
				addDeniedAgents(agentList.toArray(new DeniedAgentBean[0]));
			}
			// Call the Listening Controller to Update the View
			notifyModelChangeListeners(agentList.toArray(new DeniedAgentBean[0]), 1);
		}
	}

	public void noticeDisallowedAgentRemoved(AgentName disconnectedAgent, Long disallowedTime)
			throws ConnectionException {
		synchronized (fLock) {
			List<DeniedAgentBean> agentList = new ArrayList<DeniedAgentBean>();
			DeniedAgentBean agentBean = new DeniedAgentBean();
			// Uses the bare name so it matches entries added by the disallowed methods, not the
			// suffixed denied ones.
			agentBean.setAgentName(disconnectedAgent.getProcessURLWithoutDomain());
			agentList.add(agentBean);
			removeDeniedAgents(agentList.toArray(new DeniedAgentBean[0]));
			// Call the Listening Controller to Update the View
			notifyModelChangeListeners(agentList.toArray(new DeniedAgentBean[0]), 0);
		}
	}

	public void noticeDisallowedAgentRemoved(
			HashMap<AgentName, Long> disconnectedAgents)
			throws ConnectionException {
		synchronized (fLock) {
			Set<AgentName> agentNameSet = disconnectedAgents.keySet();
			List<DeniedAgentBean> agentList = new ArrayList<DeniedAgentBean>();
			for (AgentName agent : agentNameSet) {
				DeniedAgentBean agentBean = new DeniedAgentBean();
				agentBean.setAgentName(agent.getProcessURLWithoutDomain());
				agentList.add(agentBean);
				// Listeners are told about every named agent, including any that were not in the
				// list.
				removeDeniedAgents(agentList.toArray(new DeniedAgentBean[0]));
			}
			// Call the Listening Controller to Update the View
			notifyModelChangeListeners(agentList.toArray(new DeniedAgentBean[0]), 0);
		}
	}

	public void closing() throws ConnectionException {
	}
}
