/*
 * Shows one dashboard at a time, chosen from a searchable combo box whose entries come from the
 * dashboard manager, under a toolbar and a historical time-range control. When the manager's
 * rewind completes, allDashboardsAvailableSync picks what to show, trying in turn an earlier
 * requested dashboard, the user's home dashboard, the server default dashboard and then the first
 * list entry. selectDashboard builds or reuses a per-dashboard panel from a bounded cache, pushes
 * the current time range and agent lens into it, moves the hyperlink navigator and publishes the
 * dashboard as the current selection. Lens changes run as compound actions in which a dialog or
 * clear step produces the lens and SetLensAction consumes it. Manager events are handed to the
 * event dispatch thread with invokeLater before they touch any panel.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.nexus.NoHomeDashboardException;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ListeningConstructListModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.viewer.DashboardViewerPanel;
import com.dorratra.introscope.console.thornhill.ui.favorites.FavoritesUtils;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.introscope.console.thornhill.ui.lens.SetDataLensDialog;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeControl;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeListener;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.ui.PrettyLabelListCellRenderer;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.ListToComboBoxModelAdapter;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.linking.HyperlinkNavigationBar;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.selection.SelectionFactory;
import com.dorratra.ui.selection.StubSelectionChangeInitiator;
import com.dorratra.ui.swing.SearchableComboBox;
import com.dorratra.util.adt.NotifyingCache;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Dashboards viewer.
 */
public class DashboardsViewerPanel extends JPanel implements KThornhillUserInterfaceConstants, KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys, IHistoricalRangeListener {

    private static final long serialVersionUID = -3102189259593758475L;

    /**
     * Capacity handed to the NotifyingCache that holds the per-dashboard panels.
     */
    private static final int kMaxDashboardPanelsInCache = 4;

    private final IGenericServices fGenericServices;
    private final ThornhillUserInterface fThornhillUI;

    private final HyperlinkNavigator fHyperlinkNavigator;

    /**
     * Dashboard requested through selectDashboard before the rewind completed;
     * allDashboardsAvailableSync selects it ahead of the home dashboard. Only the latest request
     * is kept, because each early call overwrites it.
     */
    private ThornhillDashboard fInitialThornhillDashboard;

    /**
     * Follows the dashboard manager and backs the combo box through ListToComboBoxModelAdapter;
     * its rewind-complete callback is what sets fAllDashboardsAvailable.
     */
    private DashboardListModel fDashboardListModel;

    /**
     * False until the first rewind completes on the dispatch thread; while false, selectDashboard
     * only records the request instead of showing anything.
     */
    private boolean fAllDashboardsAvailable = false;

    private JComboBox fDashboardComboBox;

    /**
     * Container whose contents selectDashboard replaces with a scroll pane around the chosen
     * dashboard panel.
     */
    private JPanel fDashboardPane;

    private HistoricalRangeTimeControl fHistoricalQueryRangeControl;

    private HistoricalRangeStatusPanel fDashboardsStatusPanel;

    /**
     * Panel whose dashboard is on screen; null before the first selection and after the shown
     * dashboard disappears from the manager.
     */
    private DashboardPanel fCurrentDashboardPanel;

    /**
     * Supplies the hyperlink navigator item for a dashboard whenever the shown dashboard or lens
     * changes.
     */
    private DashboardsMainPanel fDashboardsMainPanel;

    // cache of dashboard panels keyed by gizmo id
    private NotifyingCache fDashboardPanels;

    /**
     * Kept in a field so tearDown can unregister the same instance the constructor registered.
     */
    private final IGizmoManagerEventListener fDashboardManagerEventHandler;

    /**
     * Lens given to newly built and current dashboard panels; null means no lens and also selects
     * the unlensed window title.
     */
    private AgentLens fAgentLens;

    /**
     * Kept so setAgentLens can switch its tooltip and icon between the lensed and unlensed forms.
     */
    private JButton fSetLensButton;

    /**
     * The panel cache and list model are created before initUI, which wraps the list model in the
     * combo box model; the manager handler is registered with rewind before the widgets are built.
     */
    public DashboardsViewerPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, HyperlinkNavigator hyperlinkNavigator,
            DashboardsMainPanel dashboardsMainPanel, HistoricalQueryRange historicalQueryRange) {
        fGenericServices = genericServices;
        fThornhillUI = thornhillUI;

        fHyperlinkNavigator = hyperlinkNavigator;
        fDashboardsMainPanel = dashboardsMainPanel;

        fDashboardPanels = new NotifyingCache(kMaxDashboardPanelsInCache);
        fDashboardListModel = new DashboardListModel(getDashboardManager());
        fDashboardManagerEventHandler = new DashboardManagerEventHandler();
        getDashboardManager().addBroadcastListenerWithRewind(fDashboardManagerEventHandler);

        initUI(historicalQueryRange);
    }

    private ThornhillUserInterface getThornhillUI() {
        return fThornhillUI;
    }

    DashboardManagerUserInterface getDashboardUI() {
        return getThornhillUI().getDashboardUI();
    }

    private DashboardManager getDashboardManager() {
        return getDashboardUI().getDashboardManager();
    }

    private IGenericServices getGenericServices() {
        return fGenericServices;
    }

    private IModuleFeedbackChannel getModuleFeedback() {
        return getGenericServices().IGenericServices_getModuleFeedback();
    }

    private IStringLocalizer getStringLocalizer() {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }

    private ImageBroker getImageBroker() {
        return getGenericServices().IGenericServices_getImageBroker();
    }

    private SelectionBroker getSelectionBroker() {
        return getGenericServices().IGenericServices_getSelectionBroker();
    }

    /**
     * Walks from the managers handle to the logged-in user; any Throwable on the way is reported
     * to module feedback and null is returned instead.
     */
    private ThornhillUser getThornhillUser() {
        ThornhillUser user = null;
        try {
            user = getThornhillUI().getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser();
        } catch (Throwable t) {
            getModuleFeedback().error(t);
        }

        return user;
    }

    /**
     * Builds a toolbar row (label, stretching combo box, strut, lens button, strut, navigation
     * bar) at the top, and below it the time-range control above a panel that holds the dashboard
     * pane over the status panel. Both this panel and the status panel listen to the time control.
     */
    private void initUI(HistoricalQueryRange historicalQueryRange) {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        JPanel layoutPanel = new JPanel();
        layoutPanel.setLayout(new BorderLayout());
        layoutPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fHistoricalQueryRangeControl = new HistoricalRangeTimeControl(getGenericServices(), getThornhillUI());
        fHistoricalQueryRangeControl.addHistoricalRangeListener(this);
        fDashboardsStatusPanel = new HistoricalRangeStatusPanel(getGenericServices());
        fHistoricalQueryRangeControl.addHistoricalRangeListener(getDashboardsStatusPanel());
        
        // we override the historical query range constructor behavior if the passed historical query range is a historical range instead of live
        if (historicalQueryRange != null && !historicalQueryRange.isLive()) {
        	fHistoricalQueryRangeControl.setSouldOpenInLiveMode(false);
        }
        // A null range leaves the control's default mode untouched; the range is applied in every
        // case.
        fHistoricalQueryRangeControl.setHistoricalQueryRange(historicalQueryRange);
        
        // the live range is limited to 8 minutes unless extended live query is enabled on the server
        boolean extendedLiveQueryAllowed = fThornhillUI.getPreferencesUI().getPreferencesManager().getServerPropertyAsSafeBoolean("introscope.enterprisemanager.workstation.extendedLiveQuery", false);
        // The server property defaults to false, so the short live range applies unless the server
        // sets it to true.
        if (!extendedLiveQueryAllowed) {
        	fHistoricalQueryRangeControl.setShouldSupportOnly8MinsLive(true);
        }

        HyperlinkNavigationBar navBar = new HyperlinkNavigationBar(fHyperlinkNavigator, new GotoHomeAction(), getImageBroker().getImage("Nav_Home_Image"), getImageBroker()
                .getImage("Left_Nav_Arrow_Image"), getImageBroker().getImage("Right_Nav_Arrow_Image"));

        JLabel dashboardLabel = new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString("DashboardComboBoxLabelKey"));
        DisplayDashboardAction goAction = new DisplayDashboardAction(getStringLocalizer().IStringLocalizer_getLocalizedString("DashboardGoButtonLabelKey"));
        // The model is an adapter over fDashboardListModel, so dashboards the manager adds or
        // removes show up in the combo box; goAction is handed to the searchable combo box
        // together with it.
        fDashboardComboBox = new SearchableComboBox(new ListToComboBoxModelAdapter(fDashboardListModel), goAction);
        fDashboardComboBox.setRenderer(new PrettyLabelListCellRenderer());
        fDashboardComboBox.getAccessibleContext().setAccessibleName(getStringLocalizer().IStringLocalizer_getLocalizedString("DashboardComboBoxLabelKey"));

        // keep the focus on the combo box after an action
        fDashboardComboBox.addActionListener(new ComboBoxActionListener());

        JPanel toolbarPanel = new JPanel();
        toolbarPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        add(toolbarPanel, BorderLayout.NORTH);
        add(layoutPanel, BorderLayout.CENTER);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        toolbarPanel.setLayout(gbl);
        gbl.setConstraints(dashboardLabel, c);
        toolbarPanel.add(dashboardLabel);

        // Only the combo box gets horizontal weight, so it takes all extra toolbar width while the
        // other items keep their preferred sizes.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        gbl.setConstraints(fDashboardComboBox, c);
        toolbarPanel.add(fDashboardComboBox);

        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        Component horizontalStrut = Box.createHorizontalStrut(10);
        gbl.setConstraints(horizontalStrut, c);
        toolbarPanel.add(horizontalStrut);

        // The button runs the dialog-then-set compound action; its icon starts as inactive because
        // no lens is set yet.
        IExtendedAction setLensAction = getDisplayLensDialogAndSetLensAction();
        setLensAction.IExtendedAction_setIcon(getImageBroker().getImageIcon("ConsoleDataLensInactive"));

        fSetLensButton = new JButton(setLensAction);
        fSetLensButton.setMnemonic('l');
        fSetLensButton.setToolTipText(getLocalizedString("ConsoleLensApplyConsoleLensKey"));

        gbl.setConstraints(fSetLensButton, c);
        toolbarPanel.add(fSetLensButton);

        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        horizontalStrut = Box.createHorizontalStrut(10);
        gbl.setConstraints(horizontalStrut, c);
        toolbarPanel.add(horizontalStrut);

        // REMAINDER ends the single toolbar row with the navigation bar.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(navBar, c);
        toolbarPanel.add(navBar);

        layoutPanel.add(fHistoricalQueryRangeControl, BorderLayout.NORTH);

        // the dashboard pane sits in the center of a panel that also holds the status panel
        fDashboardPane = new JPanel();
        fDashboardPane.setLayout(new BorderLayout());
        JPanel dashboardPanel = new JPanel();
        dashboardPanel.setLayout(new BorderLayout());
        dashboardPanel.add(fDashboardPane, BorderLayout.CENTER);
        dashboardPanel.add(fDashboardsStatusPanel, BorderLayout.SOUTH);
        layoutPanel.add(dashboardPanel, BorderLayout.CENTER);
    }

    HistoricalRangeStatusPanel getDashboardsStatusPanel() {
        return fDashboardsStatusPanel;
    }

    /**
     * Pairs a producer step, ApplyAgentSpecifierDialog, with a consumer step, SetLensAction, added
     * in that order under one localized name.
     */
    IExtendedAction getDisplayLensDialogAndSetLensAction() {

        CompoundExtendedAction filterAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("DashboardLensButtonKey"));
        filterAction.addExtendedAction(new ApplyAgentSpecifierDialog());
        filterAction.addExtendedAction(new SetLensAction());
        return filterAction;

    }

    /**
     * Same pairing as the set-lens action, but the producer is ClearConsoleLens, whose product is
     * always null, so the consuming SetLensAction applies no lens.
     */
    IExtendedAction getClearLensAction() {

        CompoundExtendedAction filterAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("ClearLensActionName"));
        filterAction.addExtendedAction(new ClearConsoleLens());
        filterAction.addExtendedAction(new SetLensAction());
        return filterAction;

    }

    /**
     * Applies the lens, then, if a dashboard is shown, has its viewer panel re-read the
     * dashboard's current descriptor so its content is rebuilt under the new lens, and finally
     * republishes the selection. getCurrentDashboardViewerPanel asserts a current panel, which
     * holds whenever getCurrentThornhillDashboard returns non-null.
     */
    void setAgentLensAndNotify(AgentLens lens) {
        setAgentLens(lens);

        ThornhillDashboard dashboard = getCurrentThornhillDashboard();
        if (dashboard != null) {

            ESEDashboardDescriptor desc = dashboard.getCurrentESEDashboardDescriptor();
            getCurrentDashboardViewerPanel().noticeDashboardDescriptorChangedSync(desc);

        }

        notifyDashboardChanged();
    }

    /**
     * Stores the lens and pushes it into the shown panel only; cached panels that are not shown
     * keep their old lens, which is why both lens actions drop them first. The owning frame's
     * title is then rebuilt from user name, host and port, and an ESEException there is logged
     * without stopping the button updates.
     */
    void setAgentLens(AgentLens lens) {
        fAgentLens = lens;
        if (fCurrentDashboardPanel != null) {
            fCurrentDashboardPanel.setAgentLens(lens);
        }

        String titleKey = lens == null ? "Dashboard_Viewer_Window" : "Dashboard_Viewer_Lensed_Window";

        try {
            WilyUIUtilities.getOwningFrameForComponent(this).setTitle(
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            titleKey,
                            fThornhillUI.getNexusUI().getNexusManager().getLoginSession().getLoggedInThornhillUser().getUserName(),
                            fThornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(),
                            fThornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusPortString()));

        } catch (ESEException ex) {
            getModuleFeedback().verbose(ex);
            getModuleFeedback().error(Messages.getString("DashboardsViewerPanel.WindowTitleException_Log"));
        }

        // Example: with a lens set, the tooltip becomes the localized apply text followed by a
        // space and the lens's agent name specifier URL in parentheses.
        fSetLensButton.setToolTipText(lens == null ? getLocalizedString("ConsoleLensApplyConsoleLensKey") : (getLocalizedString("ConsoleLensApplyConsoleLensKey") + " ("
                + lens.getAgentSpecifier().getAgentNameSpecifierURL() + ')'));

        fSetLensButton.setIcon(this.getImageBroker().getImageIcon(lens == null ? "ConsoleDataLensInactive" : "ConsoleDataLensActive"));

    }

    public AgentLens getAgentLens() {
        return fAgentLens;
    }

    /**
     * Go action of the combo box: matches typed text to a list entry when nothing is selected,
     * then resolves the selected entry to a dashboard by gizmo id and selects it.
     */
    private class DisplayDashboardAction extends AOneWayExtendedAction {

        private static final long serialVersionUID = 6738289172596207899L;

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {

            int selectedIndex = fDashboardComboBox.getSelectedIndex();
            Object selectedText = fDashboardComboBox.getSelectedItem();

            // if the user never chose a dashboard, use the selected text to find some dashboard
            if (selectedIndex == -1 && selectedText != null) {
                ComboBoxModel model = fDashboardComboBox.getModel();
                int size = model.getSize();
                // Compares each entry's toString with the typed text ignoring case, so typing
                // "overview" selects an entry shown as "Overview"; every match sets the selection,
                // so with duplicate names the last match wins.
                for (int i = 0; i < size; i++) {
                    Object nextItem = model.getElementAt(i);

                    if (nextItem == null) {
                        getModuleFeedback().debug(Messages.getString("DashboardsViewerPanel.ProblemRetievingItem_Log"));
                    }

                    if (nextItem.toString().equalsIgnoreCase(selectedText.toString())) {
                        fDashboardComboBox.setSelectedItem(nextItem);
                    }

                }

            }

            // Re-read because the loop may have set a selection; a value of -1 here means the text
            // matched no entry, and the action does nothing.
            selectedIndex = fDashboardComboBox.getSelectedIndex();
            if (selectedIndex == -1)
                return;

            IThornhillItem thornhillItem = (IThornhillItem) fDashboardComboBox.getSelectedItem();
            DashboardManager dashboardManager = getDashboardManager();
            // The manager lookup can return null for the entry's id; that case is only logged at
            // debug level.
            ThornhillDashboard dashboard = (ThornhillDashboard) dashboardManager.lookupThornhillGizmo(thornhillItem.getESEGizmoID());
            if (dashboard != null) {
                selectDashboard(dashboard, true);
            } else {
                getModuleFeedback().debug(Messages.getString("DashboardsViewerPanel.DashboardDisplayError_Log"));
            }

        }

        public DisplayDashboardAction(String name) {
            super(name);
        }
    }

    /**
     * Home button of the navigation bar. A missing server becomes an unchecked error, and a
     * missing home dashboard leads to the prompt, whose failures are ignored; either way selection
     * then goes through selectHomeDashboard, which reads the home dashboard again and whose result
     * is ignored.
     */
    private class GotoHomeAction extends AbstractAction {

        private static final long serialVersionUID = 8532307958788348267L;

        public void actionPerformed(ActionEvent actionEvent) {
            try {
                // Called only for the exceptions it may throw; the returned triplet is discarded.
                getHomeDashboardNameTriplet();
            } catch (ServerNotAvailableException e) {
                throw new UnexpectedExceptionError(e);
            } catch (NoHomeDashboardException e) {
                try {
                    promptAndGetHomeDashboardName();
                } catch (Exception e1) {
                    // ignored
                }
            }

            selectHomeDashboard(false);
        }
    }

    /**
     * Once all dashboards are available, looks up (or creates) the panel for the dashboard and makes it the current dashboard panel.
     * Before that, the dashboard is remembered and selected when the dashboards become available.
     * 
     * @param dashboard the dashboard to select
     * @param redirect
     * @return true
     */
    public boolean selectDashboard(ThornhillDashboard dashboard, boolean redirect) {

        Assertion.wilyAssert(dashboard != null);

        if (!fAllDashboardsAvailable) {
            // we will complete the process when the rewind complete gets broadcast
            fInitialThornhillDashboard = dashboard;
            return true;
        }

        if (dashboard.getCurrentESEDashboardDescriptor().isClearAgentSpecifier()) {
            // clear the current lens if we are piercing it
            setAgentLens(null);
        }

        // The cache is keyed by gizmo id. A miss builds a panel with the current lens and stores
        // it; a hit on the panel already shown only refreshes its time range and returns, skipping
        // the pane swap, navigator update and selection notice.
        DashboardPanel fNewDashboardPanel = (DashboardPanel) fDashboardPanels.get(dashboard.getESEGizmoID());
        if (fNewDashboardPanel == null) {
            fNewDashboardPanel = new DashboardPanel(getGenericServices(), fThornhillUI, dashboard, fAgentLens);
            Assertion.wilyAssert(fNewDashboardPanel != null);
            fDashboardPanels.put(dashboard.getESEGizmoID(), fNewDashboardPanel);
        } else if (fCurrentDashboardPanel == fNewDashboardPanel) {
            fCurrentDashboardPanel.setHistoricalQueryRange(fHistoricalQueryRangeControl.getHistoricalQueryRange());
            return true;
        }

        // The outgoing panel is told it is deselected before it is replaced.
        if (fCurrentDashboardPanel != null) {
            fCurrentDashboardPanel.clearSelected();
        }
        fCurrentDashboardPanel = fNewDashboardPanel;
        // Range and lens are reapplied because a cached panel may have been built or last shown
        // under a different range or lens.
        fCurrentDashboardPanel.setHistoricalQueryRange(fHistoricalQueryRangeControl.getHistoricalQueryRange());
        fCurrentDashboardPanel.setAgentLens(fAgentLens);

        // The pane is emptied so it holds only the new panel, wrapped in a fresh scroll pane on
        // every switch.
        fDashboardPane.removeAll();
        fDashboardPane.add(new JScrollPane(fNewDashboardPanel));
        fNewDashboardPanel.setSelected();
        // Keeps the combo box in step when the selection comes from the navigator, the home lookup
        // or an early request rather than from the combo box.
        fDashboardComboBox.setSelectedItem(dashboard);
        revalidate();
        repaint();

        IHyperlinkNavigatorItem navigatorItem = fDashboardsMainPanel.getHyperlinkNavigatorItem(dashboard);
        fHyperlinkNavigator.setCurrentHyperlinkNavigatorItem(navigatorItem);

        // The selection broker is told last, after the pane, combo box and navigator already
        // reflect the new dashboard.
        notifyDashboardChanged();

        return true;
    }

    /**
     * Stops the list model and status panel and unregisters the manager handler at once; the cache
     * clearing is posted with invokeLater, so it runs after tearDown returns.
     */
    public void tearDown() {
        fDashboardListModel.teardown();
        fDashboardsStatusPanel.tearDown();
        getDashboardManager().removeBroadcastListener(fDashboardManagerEventHandler);
        tearDownDashboardPanelsAsync();
    }

    private void tearDownDashboardPanelsSync() {
        SwingAssertion.assertSwingSafe();

        fDashboardPanels.clear();
    }

    private void tearDownUnselectedDashboardPanelsSync() {
        // clear unselected dashboard panels so that lens settings get applied to them when they are recreated
        SwingAssertion.assertSwingSafe();
        // With no panel on screen, every cached panel is dropped.
        if (fCurrentDashboardPanel == null) {
            fDashboardPanels.clear();
            return;
        }

        // Iterates over a snapshot of the keys, so removing entries inside the loop does not
        // disturb the iteration; only the entry whose key equals the shown dashboard's construct
        // id is kept.
        Iterator enumeration = fDashboardPanels.keySnapshot().iterator();
        while (enumeration.hasNext()) {

            Object dashboardKey = enumeration.next();

            if (!dashboardKey.equals(fCurrentDashboardPanel.getThornhillDashboard().getConstructID())) {
                fDashboardPanels.remove(dashboardKey);
            }
        }

    }

    /**
     * Used by tearDown and by the manager's gizmos-reset event, both of which may run off the
     * dispatch thread.
     */
    private void tearDownDashboardPanelsAsync() {

        // Threading: run on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tearDownDashboardPanelsSync();
            }
        });
    }

    /**
     * Returns the home dashboard defined for this user in the user account properties.
     * 
     * @throws NoHomeDashboardException if the user properties report no home dashboard
     */

    private DashboardNameTriplet getHomeDashboardNameTriplet() throws ServerNotAvailableException, NoHomeDashboardException {
        ThornhillUser thornhillUser = getThornhillUser();
        ThornhillUserProperties properties = thornhillUser.getThornhillUserProperties();
        return properties.getHomeDashboardNameTriplet();
    }

    /**
     * Attempts to select the enterprise manager default dashboard from the dashboard model.
     * 
     * @return true iff we were able to successfully select the default EM dashboard.
     */
    private boolean selectEMDefaultDashboard(boolean redirect) {

        //
        // Phase 0: Read the default dashboard from the server properties.
        //
        String domainName = "";
        String moduleName = "";
        String dashboardName = "";
        // Example: a domain property of "Prod" becomes "SuperDomain/Prod", an empty value becomes
        // "SuperDomain", and a value that already starts with the prefix is kept as is. Module and
        // dashboard names fall back to built-in defaults when those properties are absent.
        try {
            IPropertyService propService = MessageServiceFactory2.getServiceSafe(getThornhillUI().getMainPO(), IPropertyService.class);
            domainName = propService.getProperty("introscope.workstation.dashboard.home.domain", "");
            if (domainName != null && !domainName.isEmpty()) {
                if (!domainName.startsWith("SuperDomain/")) {
                    domainName = "SuperDomain/" + domainName; // domain name should always be under "SuperDomain"
                }
            } else {
                domainName = "SuperDomain";
            }
            moduleName = propService.getProperty("introscope.workstation.dashboard.home.module", "Sample");
            dashboardName = propService.getProperty("introscope.workstation.dashboard.home.dashboard", "An Intro to Introscope");
        } catch (Exception e) {
            getThornhillUI().getApplicationUI().getModuleFeedback().verbose(e);
            return false;
        }

        //
        // Phase 1: Bail if there's no default EM dashboard.
        //
        DashboardNameTriplet firstTimeDefaultTriplet = new DashboardNameTriplet(dashboardName, moduleName, domainName);
        // A null lookup result ends the attempt, so the caller moves on to the first list entry.
        ThornhillDashboard dashboard = FavoritesUtils.lookupDashboardFromTriplet(getThornhillUI(), firstTimeDefaultTriplet, null);
        if (dashboard == null)
            return false;

        //
        // Phase 2: Select the dashboard.
        //
        return selectDashboard(dashboard, redirect);
    }

    /**
     * Reads the home dashboard from the user's properties and selects it, returning true only when
     * selectDashboard did. Both prompt paths depend on isSelectHomeDashboardOnOpen, which returns
     * false, so a user without a home dashboard gets false at once and the second prompt block is
     * skipped.
     */
    private boolean selectHomeDashboard(boolean redirect) {

        DashboardNameTriplet dashboardNameTriplet = null;
        ThornhillDashboard dashboard = null;

        // avoid prompting the user twice
        boolean dialogShown = false;

        // first try the user account props, then try prompting for the home dashboard if the option is enabled
        try {
            dashboardNameTriplet = getHomeDashboardNameTriplet();
        } catch (NoHomeDashboardException e) {

            if (!isSelectHomeDashboardOnOpen()) { // don't need to prompt if it's not enabled
                return false;
            }
            dialogShown = true;
            try {
                dashboardNameTriplet = promptAndGetHomeDashboardName();
            } catch (Exception e1) {

            }

        } catch (ServerNotAvailableException e) {
            // A server outage is treated like having no home dashboard, but without the prompt.
            dashboardNameTriplet = null;
        }

        // look up the user home dashboard
        dashboard = dashboardNameTriplet != null ? FavoritesUtils.lookupDashboardFromTriplet(getThornhillUI(), dashboardNameTriplet, null) : null;

        if (dashboard != null && selectDashboard(dashboard, redirect)) {
            return true;
        }

        // home dashboard was not selected, get it from the user
        if (isSelectHomeDashboardOnOpen() && !dialogShown) {
            try {

                dashboardNameTriplet = promptAndGetHomeDashboardName();
                dashboard = FavoritesUtils.lookupDashboardFromTriplet(getThornhillUI(), dashboardNameTriplet, null);
            } catch (Exception e) {
                dashboard = null;
            }

            return dashboard == null ? false : selectDashboard(dashboard, redirect);

        }

        return false;

    }

    /**
     * Reports the not-found error against this panel, then reads the home triplet from the user
     * properties again, so it returns whatever those properties hold after the report, or throws
     * NoHomeDashboardException when they still hold none.
     */
    private DashboardNameTriplet promptAndGetHomeDashboardName() throws NoHomeDashboardException, ServerNotAvailableException {
        ThornhillUser thornhillUser = getThornhillUser();
        ThornhillUserProperties properties = thornhillUser.getThornhillUserProperties();
        getThornhillUI().reportDashboardNotFoundError(this);
        return properties.getHomeDashboardNameTriplet();

    }

    /**
     * Always false; it gates every prompt in selectHomeDashboard.
     */
    private boolean isSelectHomeDashboardOnOpen() {
        return false;
    }

    private void allDashboardsAvailableAsync() {
        // Threading: run on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                allDashboardsAvailableSync();
            }
        });
    }

    /**
     * Runs on the dispatch thread each time a rewind completes. The flag is set first so that the
     * selectDashboard calls below actually show a dashboard instead of only recording a request.
     */
    private void allDashboardsAvailableSync() {
        SwingAssertion.assertSwingSafe();
        fAllDashboardsAvailable = true;

        // With an empty list nothing is selected, but the flag stays set, so later selectDashboard
        // calls show their dashboards directly.
        if (fDashboardListModel.getSize() <= 0)
            return;

        // Navigator history is reset before the first selection, so the panel picked here becomes
        // its starting point.
        fHyperlinkNavigator.reset();

        if (fInitialThornhillDashboard != null) { // they asked for a particular one that hasn't shown up yet
            selectDashboard(fInitialThornhillDashboard, true);
            return;
        }

        if (selectHomeDashboard(true)) {
            return;
        }

        if (selectEMDefaultDashboard(true)) {
            return;
        }

        selectFirstDashboard(true);
    }

    /**
     * Looks up the first dashboard in the combo box dashboards model list and selects it.
     */
    private void selectFirstDashboard(boolean redirect) {

        Assertion.wilyAssert(fDashboardComboBox.getItemCount() > 0, "selectFirstDashboard");
        IThornhillItem thornhillItem = (IThornhillItem) fDashboardComboBox.getItemAt(0);
        DashboardManager dashboardManager = getDashboardManager();
        // selectDashboard asserts a non-null dashboard, so the first entry's gizmo id must still
        // be known to the manager.
        ThornhillDashboard dashboard = (ThornhillDashboard) dashboardManager.lookupThornhillGizmo(thornhillItem.getESEGizmoID());
        selectDashboard(dashboard, redirect);

    }

    /**
     * Fixed preferred size of 1000 by 700 pixels, whatever the contents.
     */
    public Dimension getPreferredSize() {
        return new Dimension(1000, 700);
    }

    public ThornhillDashboard getCurrentThornhillDashboard() {
        return fCurrentDashboardPanel == null ? null : fCurrentDashboardPanel.getThornhillDashboard();
    }

    /**
     * Publishes the shown dashboard, or an empty selection when none is shown, by merging it into
     * the current selection with this panel as source and a stub change initiator.
     */
    private void notifyDashboardChanged() {
        ThornhillDashboard db = getCurrentThornhillDashboard();
        Selection selection = null;
        if (db == null) {
            selection = SelectionFactory.getEmptySelection();
        } else {
            selection = AThornhillItemSelectable.getSelectionForItems(new IThornhillItem[] { db }, getGenericServices(), this);
        }
        getSelectionBroker().mergeWithCurrentSelection(this, selection, true, StubSelectionChangeInitiator.getStubSelectionChangeInitiator());
    }

    /**
     * Asserts that a panel is shown; callers check fCurrentDashboardPanel or
     * getCurrentThornhillDashboard first.
     */
    public DashboardViewerPanel getCurrentDashboardViewerPanel() {
        Assertion.wilyAssert(fCurrentDashboardPanel != null);
        return fCurrentDashboardPanel.getDashboardViewerPanel();
    }

    /**
     * Receives dashboard manager callbacks and defers its work to the dispatch thread: a
     * disappearing dashboard drops its cached panel, and a reset of all gizmos runs the adapter's
     * default handling and then clears the whole cache.
     */
    private class DashboardManagerEventHandler extends GizmoManagerEventAdapter {

        public void IGizmoManagerEventListener_gizmoDisappeared(ThornhillGizmoEvent event) {
            // The casts require that every event from the dashboard manager carries a
            // ThornhillDashboard as its construct.
            noticeDashboardDisappearedAsync((ThornhillDashboard) ((ThornhillConstructEvent) event).getThornhillConstruct());
        }

        public void IGizmoManagerEventListener_gizmosReset(ThornhillGizmoEvent event) {
            super.IGizmoManagerEventListener_gizmosReset(event);
            tearDownDashboardPanelsAsync();
        }

    }

    private void noticeDashboardDisappearedAsync(final ThornhillDashboard dashboard) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                noticeDashboardDisappearedSync(dashboard);
            }
        });
    }

    /**
     * Compares by gizmo id against the dashboard on screen. When it is the one shown, the panel is
     * deselected and forgotten and the combo box moves to its first entry if there is one; in
     * every case the cached panel for that id is then torn down and removed.
     */
    private void noticeDashboardDisappearedSync(ThornhillDashboard dashboard) {
        if (fCurrentDashboardPanel != null && getCurrentDashboardViewerPanel().getThornhillDashboard().getESEGizmoID().equals(dashboard.getESEGizmoID())) {
            // if we are selected notify that we are deselected when we tear down the panel so we clear the tabs
            fCurrentDashboardPanel.clearSelected();
            fCurrentDashboardPanel = null;

            if (fDashboardListModel.getSize() > 0) {
                fDashboardComboBox.setSelectedIndex(0);
            }
        }

        removeDashboardPanelSync(dashboard);
    }

    private void removeDashboardPanelSync(ThornhillDashboard dashboard) {
        // The panel is torn down before it leaves the cache; an id with no cached panel is
        // ignored.
        DashboardPanel dashboardPanel = (DashboardPanel) fDashboardPanels.get(dashboard.getESEGizmoID());
        if (dashboardPanel != null) {
            dashboardPanel.tearDownDashboardPanel();
            fDashboardPanels.remove(dashboard.getESEGizmoID());
        }
    }

    /**
     * Keeps constructs that report themselves invalid out of the list, and turns the end of the
     * manager's rewind into the all-available signal on the dispatch thread.
     */
    private class DashboardListModel extends ListeningConstructListModel<ESEDashboardDescriptor> {

        private static final long serialVersionUID = -7550661565400536794L;

        public DashboardListModel(AConstructTrackingConsoleManager constructTrackingManager) {
            super(constructTrackingManager);
        }

        public void noticeConstructAvailableAsync(AThornhillConstruct construct) {
            if (construct.isValid()) {
                super.noticeConstructAvailableAsync(construct);
            }

        }

        protected void noticeRewindCompleteSync() {
            allDashboardsAvailableAsync();
        }

    }

    private class ComboBoxActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            fDashboardComboBox.requestFocusInWindow();
        }

    }

    /**
     * Producer step of the clear-lens action: drops the cached panels that are not on screen and
     * produces null as the lens.
     */
    private class ClearConsoleLens extends AOneWayExtendedAction {

        private static final long serialVersionUID = -2179998904699408733L;

        public ClearConsoleLens() {
            setIsProducer(true);
        }

        @Override
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            tearDownUnselectedDashboardPanelsSync();
        }

        @Override
        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return null;
        }

    }

    /**
     * Producer step of the set-lens action: shows the lens dialog seeded with the current lens and
     * time range. Cancelling marks the compound action cancelled; accepting stores the dialog's
     * lens as the product. This field shadows the outer fAgentLens and keeps the last accepted
     * lens between runs.
     */
    private class ApplyAgentSpecifierDialog extends AOneWayExtendedAction {

        private static final long serialVersionUID = 7444929748620427391L;

        private AgentLens fAgentLens;

        public ApplyAgentSpecifierDialog() {
            setIsProducer(true);
        }

        @Override
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {

            SetDataLensDialog dlg = new SetDataLensDialog(fGenericServices, DashboardsViewerPanel.this,
                    getLocalizedString("ConsoleLensApplyConsoleLensKey"), getLocalizedString("ConsoleLensApplyKey"), getThornhillUI().getAllManagersHandle(), getAgentLens(),
                    getHistoricalQueryRange());
            dlg.packAndShow();
            boolean cancelled = !dlg.accepted();
            setCancelled(cancelled);
            if (dlg.accepted()) {
                fAgentLens = (AgentLens) dlg.getProduction();
            }

        }

        @Override
        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return fAgentLens;
        }

    }

    /**
     * Consumer step shared by both lens actions: takes the produced lens, drops unshown cached
     * panels so they are rebuilt with it, applies it and republishes the selection, then points
     * the navigator at the shown dashboard again.
     */
    private class SetLensAction extends AOneWayExtendedAction {

        private static final long serialVersionUID = -3634558133275549830L;

        private AgentLens fAgentLens;

        public SetLensAction() {
            setIsConsumer(true);
        }

        @Override
        public void IExtendedAction_setConsumable(Object consumable) {
            // Only null or an AgentLens is accepted; null makes the trigger clear the lens.
            Assertion.wilyAssert(consumable == null || consumable instanceof AgentLens);
            fAgentLens = (AgentLens) consumable;
        }

        @Override
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            tearDownUnselectedDashboardPanelsSync();

            setAgentLensAndNotify(fAgentLens);

            if (fCurrentDashboardPanel != null) {
                IHyperlinkNavigatorItem navigatorItem = fDashboardsMainPanel.getHyperlinkNavigatorItem( fCurrentDashboardPanel.getThornhillDashboard());
                fHyperlinkNavigator.setCurrentHyperlinkNavigatorItem(navigatorItem);
            }

        }

    }

    /**
     * Time-control callback: only the shown panel gets the new range at once; other cached panels
     * receive the control's range when selectDashboard shows them again.
     */
    public void setHistoricalRange(HistoricalQueryRange range) {
        if (fCurrentDashboardPanel != null) {
            fCurrentDashboardPanel.setHistoricalQueryRange(range);
        }
    }

    /**
     * Reads the range from the shown panel rather than from the time control, and returns null
     * when no dashboard is shown.
     */
    protected HistoricalQueryRange getHistoricalQueryRange() {
        return fCurrentDashboardPanel == null ? null : fCurrentDashboardPanel.getHistoricalQueryRange();
    }

    public HistoricalRangeTimeControl getHistoricalQueryRangeControl() {
        return fHistoricalQueryRangeControl;
    }

    private String getLocalizedString(String key) {
        return getStringLocalizer().IStringLocalizer_getLocalizedString(key);
    }

}
