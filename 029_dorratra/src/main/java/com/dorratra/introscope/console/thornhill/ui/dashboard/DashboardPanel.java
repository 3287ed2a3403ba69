/*
 * Hosts one dashboard in a CardLayout panel that switches among four display states: unselected,
 * selected but inactive, selected and active, and torn down. Selection changes arrive through
 * setSelected and clearSelected on the Swing thread, while the dashboard's activation events are
 * pushed onto the Swing thread with invokeLater. Both paths end in reevaluatePanelStateSync, which
 * derives the new state and swaps cards. A DashboardViewerPanel exists only while the active card
 * is showing and is rebuilt on each entry. The torn-down state is final and is reached through
 * explicit teardown, cache removal or finalization.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEventAdapter;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.viewer.DashboardViewerPanel;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.adt.ICacheable;
import com.dorratra.util.adt.NotifyingCache;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.CardLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DashboardPanel extends JPanel implements
        KThornhillConsoleStringsKeys, ICacheable
{

    private static final long serialVersionUID = 364957650121484813L;

    private final IGenericServices fGenericServices;

    private final ThornhillUserInterface fThornhillUI;

    private final ThornhillDashboard fDashboard;

    /**
     * Kept so teardown can remove the same listener instance that was added.
     */
    private final DashboardEventHandler fDashboardListener;

    private CardLayout fCardLayout;

    private InactiveViewPanel fInactiveViewPanel;

    private BlankPanel fUnselectedViewPanel;

    private BlankPanel fTornDownViewPanel;

    private DashboardViewerPanel fDashboardViewerPanel;

    private class DashboardEventHandler extends ThornhillDashboardEventAdapter {
        @Override
        public void IConstructEventListener_constructEffectiveActivationChanged(
                ThornhillDashboardEvent event)
        {
            reevaluatePanelStateAsync();
        }
    }

    /**
     * Once true it is never reset; computeNewStateSync gives it priority over every other state.
     */
    private boolean fTornDown = false;

    private boolean fSelected;

    /**
     * Starts at the unselected key to match the card initUI shows first, and is only ever assigned
     * one of the four key constants.
     */
    private String fCurrentDisplayState = KUnselectedView;

    private static final String KUnselectedView = "UNSELECTED";

    private static final String KSelectedInactiveView = "SELECTED_INACTIVE";

    private static final String KSelectedActiveView = "SELECTED_ACTIVE";

    private static final String KTornDownView = "TORN_DOWN";

    /**
     * Remembered so each newly built viewer starts with the latest range and lens, not only those
     * present when the panel was created.
     */
    private HistoricalQueryRange fHistoricalQueryRange;

    private AgentLens fAgentLens;

    public DashboardPanel(IGenericServices genericServices,
            ThornhillUserInterface thornhillUI, ThornhillDashboard dashboard,
            AgentLens agentLens)
    {
        this.fGenericServices = genericServices;
        this.fThornhillUI = thornhillUI;
        this.fDashboard = dashboard;
        this.fAgentLens = agentLens;
        this.setName(dashboard.getName());
        initUI();
        this.fDashboardListener = new DashboardEventHandler();
        // Added after initUI so the cards that the handler's reevaluation switches between already
        // exist.
        dashboard.addBroadcastListenerWithRewind(fDashboardListener);
    }

    DashboardViewerPanel getDashboardViewerPanel() {
        return fDashboardViewerPanel;
    }

    private ThornhillUserInterface getThornhillUI() {
        return fThornhillUI;
    }

    private IGenericServices getGenericServices() {
        return fGenericServices;
    }

    private IStringLocalizer getStringLocalizer() {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }

    private void initUI() {
        this.fInactiveViewPanel = new InactiveViewPanel(getStringLocalizer());
        this.fUnselectedViewPanel = new BlankPanel();
        this.fTornDownViewPanel = new BlankPanel();
        this.fCardLayout = new CardLayout();

        setLayout(fCardLayout);

        // No card is added for the active key here; that card is added only when a viewer is
        // built.
        add(fInactiveViewPanel, KSelectedInactiveView);
        add(fUnselectedViewPanel, KUnselectedView);
        add(fTornDownViewPanel, KTornDownView);

        this.fCardLayout.show(this, KUnselectedView);
        setFocusable(false);
    }

    public void setSelected() {
        SwingAssertion.assertSwingSafe(this);
        fSelected = true;
        reevaluatePanelStateSync();
    }

    public void clearSelected() {
        SwingAssertion.assertSwingSafe(this);
        fSelected = false;
        reevaluatePanelStateSync();
    }

    /**
     * Precedence is torn down, then unselected, then the dashboard's activity: for example,
     * selected with an effectively active dashboard gives SELECTED_ACTIVE, and the same dashboard
     * once deselected gives UNSELECTED.
     */
    private String computeNewStateSync() {
        SwingAssertion.assertSwingSafe(this);
        String result = KUnselectedView;
        if (fTornDown) {
            result = KTornDownView;
        }
        else if (!fSelected) {
            result = KUnselectedView;
        }
        else if (fDashboard.isEffectivelyActive()) {
            result = KSelectedActiveView;
        }
        else {
            result = KSelectedInactiveView;
        }
        return result;
    }

    private void reevaluatePanelStateSync() {
        SwingAssertion.assertSwingSafe(this);
        String oldState = fCurrentDisplayState;
        // Torn down is terminal, so nothing is recomputed once it is reached.
        if (!oldState.equals(KTornDownView)) {
            String newState = computeNewStateSync();
            if (!oldState.equals(newState)) {
                // Entering the active state replaces any old viewer and adds the new one under the
                // active key before show, because CardLayout can only show a card that has been
                // added.
                if (newState.equals(KSelectedActiveView)) {
                    if (fDashboardViewerPanel != null) {
                        remove(fDashboardViewerPanel);
                        fDashboardViewerPanel.teardown();
                    }
                    fDashboardViewerPanel = new DashboardViewerPanel(
                            getGenericServices(), getThornhillUI(),
                            getThornhillDashboard(), fHistoricalQueryRange,
                            fAgentLens);
                    add(fDashboardViewerPanel, KSelectedActiveView);
                }

                fCardLayout.show(this, newState);
                // The outgoing viewer is discarded after the new card is visible, so re-entering
                // the active state later builds a fresh viewer with the current range and lens.
                if (oldState == KSelectedActiveView) {
                    if (fDashboardViewerPanel != null) {
                        remove(fDashboardViewerPanel);
                        fDashboardViewerPanel.teardown();
                        fDashboardViewerPanel = null;
                    }
                }
                fCurrentDisplayState = newState;
            }
        }
    }

    private void reevaluatePanelStateAsync() {
        // Defers to the Swing event thread, where the sync method asserts it runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                reevaluatePanelStateSync();
            }
        });
    }

    private void tearDownDashboardPanelAsync() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tearDownDashboardPanel();
            }
        });
    }

    public void tearDownDashboardPanel() {
        SwingAssertion.assertSwingSafe(this);
        // The listener is removed first so no further events queue reevaluations; moving to the
        // torn-down card then disposes of an active viewer, and the panel is emptied last.
        fDashboard.removeBroadcastListener(fDashboardListener);
        this.fTornDown = true;
        reevaluatePanelStateSync();
        if (fDashboardViewerPanel != null) {
            fDashboardViewerPanel.teardown();
        }
        removeAll();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        tearDownDashboardPanel();
    }

    ThornhillDashboard getThornhillDashboard() {
        return fDashboard;
    }

    public void ICacheable_addedToCache(NotifyingCache cache) {
    }

    public void ICacheable_removedFromCache(NotifyingCache cache) {
        // Deferred to the Swing thread because tearDownDashboardPanel asserts it runs there.
        tearDownDashboardPanelAsync();
    }

    private class InactiveViewPanel extends JPanel {
        private static final long serialVersionUID = -2202572620930371681L;

        public InactiveViewPanel(IStringLocalizer localizer) {
            String inactive = localizer
                    .IStringLocalizer_getLocalizedString("Viewer_Message_Inactive_Element");
            add(new JLabel(inactive));
        }
    }

    private class BlankPanel extends JPanel {
        private static final long serialVersionUID = 7960741158435761694L;

        public BlankPanel() {
        }
    }

    public void setAgentLens(AgentLens agentLens) {
        // Stored for future viewers and forwarded to the current one if a viewer is showing;
        // setHistoricalQueryRange follows the same pattern.
        this.fAgentLens = agentLens;
        if(this.fDashboardViewerPanel != null) {
            fDashboardViewerPanel.setAgentLens(fAgentLens);
        }
    }

    public void setHistoricalQueryRange(HistoricalQueryRange historicalQueryRange)
    {
        this.fHistoricalQueryRange = historicalQueryRange;
        if(this.fDashboardViewerPanel != null) {
            this.fDashboardViewerPanel.setHistoricalQueryRange(historicalQueryRange);
        }
    }

    HistoricalQueryRange getHistoricalQueryRange() {
       return this.fHistoricalQueryRange;
    }
}
