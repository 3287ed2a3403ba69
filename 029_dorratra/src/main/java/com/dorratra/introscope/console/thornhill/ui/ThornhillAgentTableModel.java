/*
 * Table model that shows ThornhillAgent rows in four columns: domain simple name, host, process
 * and agent name. Only the AgentManager constructor subscribes to the manager. Its listener
 * converts added and disappeared agents into addAgents and removeAgent calls, queued with
 * SwingUtilities.invokeLater so that fAgents changes on the Swing thread. Every change fires
 * fireTableDataChanged. When filtering is on, which the two shorter constructors choose by
 * default, agents whose current intrinsics do not support transaction tracing are never added.
 * teardown unregisters the manager listener.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgentEvent;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.agent.IAgentTableModel;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class ThornhillAgentTableModel extends AbstractTableModel implements KAgentTableColumnConstants, IAgentTableModel {

    private static final long serialVersionUID = -1057291044606378893L;

    /**
     * Row order follows insertion order, and row i is fAgents.get(i).
     */
    protected final List /* <ThornhillAgent> */ fAgents;
    protected AgentListener fAgentListener;
	private AgentManager fAgentManager;
    private final IGenericServices fGenericServices;
	private boolean fFilterVirtualAgents;

    /**
     * No manager listener is registered here, so rows change only through direct addAgent,
     * addAgents or removeAgent calls, and teardown does nothing.
     */
    public ThornhillAgentTableModel(IGenericServices genericServices, boolean filterVirtualAgents) {
        fGenericServices = genericServices;
        fAgents = new Vector<ThornhillAgent>();
		fFilterVirtualAgents = filterVirtualAgents;
	}
    
    public ThornhillAgentTableModel(IGenericServices genericServices) {
    	this(genericServices, true);
	}

    /**
     * The listener is registered last, after the listener and manager fields are set, so teardown
     * can find both.
     */
    public ThornhillAgentTableModel(IGenericServices genericServices, AgentManager agentManager) {
    	this(genericServices);
        fAgentListener = new AgentListener();
        fAgentManager = agentManager;
        agentManager.addBroadcastListenerWithRewind(fAgentListener);
    }

    /**
     * An out-of-range row throws from the list lookup. Column 0 returns null for an agent with no
     * domain, and columns 1–3 read the AgentName.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        ThornhillAgent agent = getAgent(rowIndex);
        Assertion.wilyAssert(agent != null);
        AgentName process = agent.getAgentName();

        switch(columnIndex) {
        case 0:
        	ThornhillDomain thornhillDomain = agent.getThornhillDomain();
        	if (thornhillDomain == null) {
        		return null;
        	}
            return thornhillDomain.getSimpleName();
        case 1:
            return process.getHost();
        case 2:
            return process.getProcess();
        case 3:
            return process.getAgentName();
        default:
            assert(false) : Messages.getString("ThornhillAgentTableModel.BadTableColumnIndexError_Log") + columnIndex; //$NON-NLS-1$
            return null;
        }
    }

    public int getRowCount() {
        return fAgents.size();
    }

    public int getColumnCount() {
        return 4;
    }

    public Class getColumnClass(int columnIndex) {
        return kAgentTableColumnClasses[columnIndex];
    }

    public ThornhillAgent getAgent(int rowIndex) {
        return (ThornhillAgent) fAgents.get(rowIndex);
    }
    
    public AgentName getAgentName(int rowIndex) {
        return ((ThornhillAgent) fAgents.get(rowIndex)).getAgentName();
    }

    private final class AgentListener extends AgentManagerEventAdapter {
        /**
         * Every element must be a ThornhillAgent, or toArray throws ArrayStoreException.
         */
        protected void gizmosAdded(Collection gizmos) {
            addAgentsAsync((ThornhillAgent[]) gizmos.toArray(new ThornhillAgent[0]));
        }

        public void IGizmoManagerEventListener_gizmoDisappeared(ThornhillGizmoEvent event) {
            ThornhillAgentEvent typedEvent = castThornhillEventToThornhillAgentEvent(event);
            removeAgentAsync(typedEvent.getThornhillAgent());
        }
    }

    private void addAgentsAsync(final ThornhillAgent[] agents) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                addAgents(agents);
            }
        });
    }
    
    private void removeAgentAsync(final ThornhillAgent agent) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                removeAgent(agent);
            }
        });
    }
    /**
     * The duplicate check runs only with assertions enabled. Without them, an agent added twice
     * appears as two rows, unlike addAgents, which skips agents already present.
     */
    public void addAgent(ThornhillAgent agent) {
		if (fFilterVirtualAgents && !agent.getCurrentESEAgentIntrinsics().supportsTransactionTracing())
			return;
        assert(!fAgents.contains(agent));
        fAgents.add(agent);
        this.fireTableDataChanged();
    }

    /**
     * Adds the agent without notifying listeners; an agent that is already
     * present is left as it is.
     * @param agent the agent to add
     * @return true if the agent is in the list afterwards
     */
    protected boolean addAgentWithoutFiringChange(ThornhillAgent agent) {
		if (fAgents.contains(agent)) {
			return true;
		}
		return fAgents.add(agent);
    }

    /**
     * A single fireTableDataChanged follows the whole array, even when it is empty or every agent
     * was filtered out.
     */
    public void addAgents(ThornhillAgent[] agents) {
        for (ThornhillAgent agent: agents) {
        	boolean exclude = (fFilterVirtualAgents && !agent.getCurrentESEAgentIntrinsics().supportsTransactionTracing());
            if (!exclude) {
                addAgentWithoutFiringChange(agent);
			}
        }
        this.fireTableDataChanged();
    }


    /**
     * Only the first equal entry is removed; an absent agent leaves the rows unchanged but still
     * fires a change.
     */
    public void removeAgent(ThornhillAgent agent) {
        fAgents.remove(agent);
        this.fireTableDataChanged();
    }

    public String getColumnName(int columnIndex) {
        return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(kAgentTableColumnHeaderKeys[columnIndex]);
    }

	/**
	 * Both fields are set only by the AgentManager constructor, so with the other constructors
	 * this call is a no-op.
	 */
	public void teardown() {
		if (fAgentManager != null && fAgentListener != null) {
			fAgentManager.removeBroadcastListener(fAgentListener);
		}
	}

}
