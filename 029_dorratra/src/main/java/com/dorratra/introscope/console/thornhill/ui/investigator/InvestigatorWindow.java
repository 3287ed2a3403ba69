/*
 * Builds an investigator window with two tabbed perspectives. The agents panel is always present;
 * the applications panel exists only when the server's feature property is on and the server does
 * not report itself as a collector. One historical range control at the top feeds the item viewers
 * of both panels. Changing tabs swaps focus, the menu bar and a card-layout navigation bar.
 * Hyperlinks pass through a delegating navigator that routes items of business application metric
 * agents to the applications history and all other items to the inherited one. fAppMapAvailable
 * must be settled before initUI runs, because panel, menu bar and listener creation all read it.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.ui.ALinkTargetWindow;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.console.thornhill.ui.investigator.appmap.AppInvestigatorMenuBar;
import com.dorratra.introscope.console.thornhill.ui.investigator.appmap.AppInvestigatorPanel;
import com.dorratra.introscope.console.thornhill.ui.util.FeedbackUIEntryToolbar;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeControl;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalWindow;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.resource.ServerResource;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.clusters.IClusterService;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.ApplicationMetricItemType;
import com.dorratra.introscope.spec.server.type.ApplicationMetricPathItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricPathItemType;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.OverriddenGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.linking.HyperlinkNavigationBar;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.linking.ILinkTarget;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InvestigatorWindow extends ALinkTargetWindow implements KThornhillUserInterfaceConstants, IHistoricalWindow{
	
	private static final long serialVersionUID = 4615808750909917592L;
		
	/**
	 * Returned by the overridden getHyperlinkNavigator, so the agent navigation bar, the agent
	 * panel and any superclass code that asks for the navigator all go through this routing
	 * navigator.
	 */
	private HyperlinkNavigator fDelegatingHyperlinkNavigator;
	/**
	 * Keeps a navigation history for the applications perspective that is separate from the agent
	 * one; the delegating navigator forwards business application items here.
	 */
	private HyperlinkNavigator fApplicationsInvestigatorHyperlinkNavigator;
	
	private HyperlinkNavigationBar fAgentInvestigatorNavigationBar;
	private HyperlinkNavigationBar fApplicationsInvestigatorNavigationBar;
	
	/**
	 * Card container that holds both navigation bars and shows one at a time, keyed by the two
	 * names below.
	 */
	private JPanel fNavigationPanel;
	private CardLayout fNavigationPanelCardLayout;

	/**
	 * Card names used by showNavigationPanelForPerspective and returned by
	 * getNavigationPanelIdForTree.
	 */
	private static final String kAgentInvestigatorNavigationPanel = "AgentInvestigatorNavigationPanel";
	private static final String kApplicationsInvestigatorNavigationPanel = "ApplicationsInvestigatorNavigationPanel";
	
	/**
	 * Label panel shared by both perspectives; it is passed to each panel at construction.
	 */
	private InvestigatorLabelPanel fSelectedItemPanelLabel;
	
	/**
	 * One control shared by both perspectives; the item viewer panels and type viewer containers
	 * of both panels are registered as its listeners.
	 */
	private HistoricalRangeTimeControl fHistoricalQueryRangeControl;
	
	private JTabbedPane fPerspectivesTabbedPane;
	
	private AppInvestigatorPanel fApplicationsInvestigatorPanel;
	private InvestigatorPanel fAgentInvestigatorPanel;
	
	private InvestigatorMenuBar fAgentInvestigatorMenuBar;
	private AppInvestigatorMenuBar fApplicationsInvestigatorMenuBar;
	
	/**
	 * Copy of the window's services with a new SelectionBroker, so selections in the applications
	 * perspective use a separate broker from the agent perspective, while every other service is
	 * passed straight through.
	 */
	private IGenericServices fApplicationsGenericServices;
	
	/**
	 * True only when the feature property is true and the cluster service says the server is not a
	 * collector. When it is false, the applications panel, its menu bar and its listeners are
	 * never created and their fields stay null.
	 */
	private boolean fAppMapAvailable;
	/**
	 * Only assigned when the user holds the permission checked in configureNavigationPanel.
	 */
	private JToolBar fFeedbackEntryPanel;
	private ThornhillUserInterface fThornhillUI;

	/** kInvestigatorItemTypes is the set of all item types that count as investigator items
	 */
	private static final Set<ItemType> kInvestigatorItemTypes
		= new HashSet<ItemType>(
			Arrays.asList(
				new ItemType[] { 
					MetricItemType.kMetricItemType, 
					MetricPathItemType.kMetricPathItemType, 
					
					AgentItemType.kAgentItemType, 
					HostItemType.kHostItemType,
					ProcessItemType.kProcessItemType,
					DomainItemType.kDomainItemType,
					
					ApplicationMetricItemType.kApplicationMetricItemType, 
					ApplicationMetricPathItemType.kApplicationMetricPathItemType,
					BusinessMetricItemType.kBusinessMetricItemType,
					BusinessMetricPathItemType.kBusinessMetricPathItemType
				}
			)
		);
	
	
	
	/**
	 * Passes a null range, which makes configureMainPanel open the time control in live mode.
	 */
	public InvestigatorWindow(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ThornhillWindowBroker broker) throws ServerNotAvailableException {
		this(genericServices, thornhillUI, broker, null);
		fThornhillUI = thornhillUI;
	}
	
	
	public InvestigatorWindow(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ThornhillWindowBroker broker, HistoricalQueryRange historicalQueryRange) throws ServerNotAvailableException
	{
		// The window title is formatted from the logged-in user name and the host and port of the
		// connected server.
		super(
			genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Investigator_Window", 
					thornhillUI.getNexusUI().getNexusManager().getLoginSession().getLoggedInThornhillUser().getUserName(), 
					thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(), 
					thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusPortString()), 
			"workstation_explorer_window_icon16", "InvestigatorWindow", 
			genericServices, broker, thornhillUI);
		
		fThornhillUI = thornhillUI;
		
		// A live range passed in is replaced by one that runs into the future with the last
		// history, before any panel or control receives it.
		if(historicalQueryRange != null && historicalQueryRange.isLive())
		{
			historicalQueryRange = HistoricalQueryRange.getIntoTheFutureWithLastHistory();
		}
		
		fDelegatingHyperlinkNavigator = new DelegatingHyperlinkNavigator(this, getStringLocalizer().IStringLocalizer_getLocalizedString("Link_Forward"), getStringLocalizer().IStringLocalizer_getLocalizedString("Link_Backward"));		
		fApplicationsInvestigatorHyperlinkNavigator = new HyperlinkNavigator(this, getStringLocalizer().IStringLocalizer_getLocalizedString("Link_Forward"), getStringLocalizer().IStringLocalizer_getLocalizedString("Link_Backward"));
		
		fApplicationsGenericServices = new OverriddenGenericServices(getGenericServices(), 
				getGenericServices().IGenericServices_getModuleFeedback(), 
				getGenericServices().IGenericServices_getVersion(), 
				getGenericServices().IGenericServices_getHeartbeat(), 
				getGenericServices().IGenericServices_getStringLocalizer(), 
				getGenericServices().IGenericServices_getImageBroker(),
				getGenericServices().IGenericServices_getExtendedActionMonitor(), 
				new SelectionBroker(), 
				getGenericServices().IGenericServices_getTextEditActionBroker());
		
		// Defaults to true, so if the property service fails the feature stays enabled and the
		// exception is only logged at verbose level.
		boolean appMapEnabled = true;
		try 
		{
			IPropertyService propService = MessageServiceFactory2.getServiceSafe(thornhillUI.getMainPO(), IPropertyService.class);
			// If the property is unset, the default string "true" keeps the feature on.
			appMapEnabled = Boolean.valueOf(propService.getProperty("introscope.apm.feature.enabled", Boolean.toString(true)));
		} 
		catch (Exception e)
		{
			thornhillUI.getApplicationUI().getModuleFeedback().verbose(e);
		}
		// Defaults to true, so a missing or failing cluster service counts as a collector. In that
		// case the applications perspective is not offered, whatever the property says.
		boolean isCollector = true;
		try 
		{
			IClusterService clusterService = MessageServiceFactory2.getServiceSafe(thornhillUI.getMainPO(), IClusterService.class);
			if (clusterService != null)
			{
				isCollector = clusterService.isCollector();
			}
		} 
		catch (Exception e)
		{
			thornhillUI.getApplicationUI().getModuleFeedback().verbose(e);
		}

		
		if(appMapEnabled && !isCollector)
		{
			fAppMapAvailable = true;
		}
		
		// Must come after fAppMapAvailable is final for this window, because every init step
		// branches on it.
		initUI(historicalQueryRange);
	}
	
	/**
	 * Order matters here. The navigation panel creates the agent navigation bar and the label
	 * panel that configureMainPanel hands to both panels. The main panel creates the time control
	 * and the panels that the menu bars are then built on.
	 */
	private void initUI(HistoricalQueryRange historicalQueryRange)
	{


		JPanel panel = new JPanel(new GridBagLayout());
		
		JPanel navigationPanel = configureNavigationPanel();
				
		// The navigation row fills horizontally with weighty 0, so it keeps its preferred height.
		// The main panel below takes weight 1.0 in both directions and absorbs all extra space.
		panel.add(navigationPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		JPanel mainPanel = configureMainPanel(historicalQueryRange);       
		panel.add(mainPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		setContentPane(panel);

		// The agent menu bar is always built, even when the applications bar is installed first.
		// Tab switching installs it later, and its zoom action is wired into the shared time
		// control.
		fAgentInvestigatorMenuBar = new InvestigatorMenuBar(getGenericServices(),  getThornhillUI(), fAgentInvestigatorPanel, this, fAgentInvestigatorPanel.getComponentDrawingView());
		// The initial menu bar matches the tab selected first: applications when that tab exists,
		// otherwise agents.
		if(fAppMapAvailable)
		{
			fApplicationsInvestigatorMenuBar = new AppInvestigatorMenuBar(fApplicationsGenericServices,  getThornhillUI(), fApplicationsInvestigatorPanel, this, fApplicationsInvestigatorPanel.getComponentDrawingView());
			setJMenuBar(fApplicationsInvestigatorMenuBar);
		}
		else
		{
			setJMenuBar(fAgentInvestigatorMenuBar);
		}
		// Only the agent menu bar's zoom action is linked to the shared time control, whichever
		// perspective is showing.
		fHistoricalQueryRangeControl.setSetTimeRangeFromZoomAction(fAgentInvestigatorMenuBar.getJHotDrawMenuBuilder().getSetTimeRangeFromZoomAction());
		
		// The Help key opens the help window, and Ctrl+T (below) moves focus to the current
		// perspective's tree, both whenever the window has focus.
		getRootPane().registerKeyboardAction(
				getThornhillUI().getThornhillWindowBroker().getShowHelpWindowAction(), 
	    		"",
				KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0), 
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		getRootPane().registerKeyboardAction(
				getFocusOnTreeAction(),
				"", 
				KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK), 
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}



	
	private JPanel configureNavigationPanel()
	{
		JPanel panel = new JPanel()
		{
			private static final long serialVersionUID = 1L;
		
			// Gives a fixed 1-pixel vertical and 3-pixel horizontal margin around the navigation
			// row.
			public Insets getInsets() 
			{
				return new Insets(1, 3, 1, 3);
			}
		};

		panel.setLayout(new BorderLayout());
		
		fNavigationPanel = new JPanel(new CardLayout());
		fNavigationPanelCardLayout = (CardLayout)fNavigationPanel.getLayout();
		
		fAgentInvestigatorNavigationBar = new HyperlinkNavigationBar(
				getHyperlinkNavigator(),
				getGenericServices().IGenericServices_getImageBroker().getImage("Left_Nav_Arrow_Image"),
				getGenericServices().IGenericServices_getImageBroker().getImage("Right_Nav_Arrow_Image"));
		
		fApplicationsInvestigatorNavigationBar = new HyperlinkNavigationBar(
				getApplicationsInvestigatorHyperlinkNavigator(),
				getGenericServices().IGenericServices_getImageBroker().getImage("Left_Nav_Arrow_Image"),
				getGenericServices().IGenericServices_getImageBroker().getImage("Right_Nav_Arrow_Image"));
		
		// Both bars are always created and added as cards, whether or not the applications
		// perspective exists.
		fNavigationPanel.add(fApplicationsInvestigatorNavigationBar, kApplicationsInvestigatorNavigationPanel);
		fNavigationPanel.add(fAgentInvestigatorNavigationBar, kAgentInvestigatorNavigationPanel);
		Activity activity = new Activity(Activity.kAUFActivity, this);		

		// With the feedback permission on the server resource, the feedback toolbar sits left of
		// the card panel in one GroupLayout row without container gaps. Otherwise the card panel
		// alone sits at the east edge.
		if (fThornhillUI.getNexusUI().getNexusManager().hasPermission(ServerResource.kServerResource, activity)) 
		{
			JPanel grpLayoutPanel = new JPanel();
			GroupLayout layout = new GroupLayout(grpLayoutPanel);
			grpLayoutPanel.setLayout(layout);
			fFeedbackEntryPanel = new FeedbackUIEntryToolbar(getGenericServices(), getThornhillUI());
			layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(fFeedbackEntryPanel).addComponent(fNavigationPanel));
			layout.setVerticalGroup(layout.createParallelGroup().addComponent(fFeedbackEntryPanel).addComponent(fNavigationPanel));
			layout.setAutoCreateContainerGaps(false);
			panel.add(grpLayoutPanel, BorderLayout.EAST);
		}
		else
		{
			panel.add(fNavigationPanel, BorderLayout.EAST);
		}
				
		// Placed in the centre, so the label takes whatever width the east-side controls leave.
		fSelectedItemPanelLabel = new InvestigatorLabelPanel();
		
		
		panel.add(fSelectedItemPanelLabel,
				BorderLayout.CENTER);

		return panel;
	}
	
	/**
	 * When the applications tab exists it is added before the agents tab, so it becomes index 0
	 * and is the tab selected when the window opens.
	 */
	private JPanel configureMainPanel(HistoricalQueryRange historicalQueryRange)
	{
		JPanel panel = new JPanel(new BorderLayout());
		fHistoricalQueryRangeControl = new HistoricalRangeTimeControl(getGenericServices(), getThornhillUI());
		panel.add(fHistoricalQueryRangeControl, BorderLayout.NORTH);
		
		fPerspectivesTabbedPane = new JTabbedPane();
		
		if(fAppMapAvailable)
		{
			initAppInvestigatorPanel(historicalQueryRange);
			
			fPerspectivesTabbedPane.addTab(
				getStringLocalizer().IStringLocalizer_getLocalizedString("Investigator_Applications_Tab"),
				null, // icon 
	            fApplicationsInvestigatorPanel,
	            getStringLocalizer().IStringLocalizer_getLocalizedString("Investigator_Applications_Tab_Tooltip"));
			// The change listener only reacts to later selection changes, so the initial focus
			// state is set by hand here and below to match the first selected tab.
			fApplicationsInvestigatorPanel.focusGained();
		}
		
		initAgentInvestigatorPanel(historicalQueryRange);
		
		fPerspectivesTabbedPane.addTab(
			getStringLocalizer().IStringLocalizer_getLocalizedString("Investigator_Agents_Tab"),
			null, // icon 
            fAgentInvestigatorPanel,
            getStringLocalizer().IStringLocalizer_getLocalizedString("Investigator_Agents_Tab_Tooltip"));
		
		if(fAppMapAvailable)
		{
			fAgentInvestigatorPanel.focusLost();
		}
		else
		{
			fAgentInvestigatorPanel.focusGained();
		}
		
		// Any selection other than the applications panel is treated as the agents tab. Each
		// switch calls focusLost on one panel and focusGained on the other, then installs that
		// perspective's menu bar and navigation card.
		fPerspectivesTabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				JTabbedPane tabbedPane = (JTabbedPane)event.getSource();
				
				if(tabbedPane.getSelectedComponent() == fApplicationsInvestigatorPanel)
				{
					// lost focus to agent tab:
					
					fAgentInvestigatorPanel.focusLost();
					
					// gained focus to application tab:
					
					fApplicationsInvestigatorPanel.focusGained();
					setJMenuBar(fApplicationsInvestigatorMenuBar);
					showNavigationPanelForPerspective(kApplicationsInvestigatorNavigationPanel);
				}
				else
				{
					// lost focus to application tab:
					
					fApplicationsInvestigatorPanel.focusLost();
					
					// gained focus to agent tab:
					
					fAgentInvestigatorPanel.focusGained();
					setJMenuBar(fAgentInvestigatorMenuBar);
					showNavigationPanelForPerspective(kAgentInvestigatorNavigationPanel);
				}
			}
        });
		
		// The 1-pixel top border is drawn in the pane's own background colour.
		fPerspectivesTabbedPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, fPerspectivesTabbedPane.getBackground()));
		
		panel.add(fPerspectivesTabbedPane, BorderLayout.CENTER);
		
		if(fAppMapAvailable)
		{
			// Both the item viewer panel and its type viewer container listen, so a range change
			// reaches each of them.
			fHistoricalQueryRangeControl.addHistoricalRangeListener(fApplicationsInvestigatorPanel.getItemViewerPanel());
			fHistoricalQueryRangeControl.addHistoricalRangeListener(fApplicationsInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer());
		}
		
		fHistoricalQueryRangeControl.addHistoricalRangeListener(fAgentInvestigatorPanel.getItemViewerPanel());
		fHistoricalQueryRangeControl.addHistoricalRangeListener(fAgentInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer());
		
		// Live mode is requested only for a null or live range. In the four-argument constructor a
		// live range was already swapped out at construction.
		fHistoricalQueryRangeControl.setSouldOpenInLiveMode(historicalQueryRange == null || historicalQueryRange.isLive());
		fHistoricalQueryRangeControl.setHistoricalQueryRange(historicalQueryRange);
		// The control is restricted to eight-minute live mode.
		fHistoricalQueryRangeControl.setShouldSupportOnly8MinsLive(true);
		
		return panel;
	}
	
	private void showNavigationPanelForPerspective(String perspectiveId)
	{
		// Shows the card whose name matches; the names are the two constants above.
		fNavigationPanelCardLayout.show(fNavigationPanel, perspectiveId);
	}

	private void initAppInvestigatorPanel(HistoricalQueryRange historicalQueryRange) {
		// Receives the copied services with the separate selection broker, and the applications
		// navigator rather than the delegating one.
		fApplicationsInvestigatorPanel = new AppInvestigatorPanel(
				fApplicationsGenericServices, 
				getThornhillUI(), 
				getApplicationsInvestigatorHyperlinkNavigator(),
				historicalQueryRange,
				fAgentInvestigatorNavigationBar, 
				fSelectedItemPanelLabel,
				fHistoricalQueryRangeControl);
		
		// Both panels get the same 1000x700 preferred and 400x300 minimum size, which keeps the
		// tab sizes consistent.
		fApplicationsInvestigatorPanel.setPreferredSize(new Dimension(1000, 700));
		fApplicationsInvestigatorPanel.setMinimumSize(new Dimension(400, 300));
	}
	
	private void initAgentInvestigatorPanel(HistoricalQueryRange historicalQueryRange) {
		// Receives getHyperlinkNavigator(), which is the delegating navigator, plus the type
		// viewers built from the window's own services.
		fAgentInvestigatorPanel = new InvestigatorPanel(
				getGenericServices(), 
				getThornhillUI(), 
				getHyperlinkNavigator(),
				getThornhillUI().getTypeViewers(getGenericServices()),
				historicalQueryRange,
				fAgentInvestigatorNavigationBar, 
				fSelectedItemPanelLabel,
				fHistoricalQueryRangeControl);
		fAgentInvestigatorPanel.setPreferredSize(new Dimension(1000, 700));
		fAgentInvestigatorPanel.setMinimumSize(new Dimension(400, 300));
	}
	
	
	

	/**
	 * Always savable and never dirty. As a result loseDirtyStateSync never reaches the warning,
	 * and saveDirtyStateSync has nothing to save.
	 */
	public boolean isSavable() 
	{
		return true;
	}

	public boolean isDirty() 
	{
		return false;
	}


	/**
	 * <p>isInvestigatorItem tells whether the item type of the given ID is one of the investigator item types.</p>
	 */

	public static boolean isInvestigatorItem(AESEGizmoID constructID)
	{
		// The ID must be non-null. The result is true only when its item type is one of the types
		// in kInvestigatorItemTypes.
		return kInvestigatorItemTypes.contains(constructID.getItemType());
	}

/**
 * Tears down the superclass first, then clears the menu action map shared through UIManager. The
 * applications panel and menu bar are torn down only if the feature created them; they are always
 * created together. The agent pair always exists.
 */
private void teardownExplorerWindow()
{
	super.tearDownALinkTargetWindow();
	// Putting null removes the "MenuUI.sharedActionMap" entry from the look-and-feel defaults.
	UIManager.put("MenuUI.sharedActionMap", null);

	if (fApplicationsInvestigatorPanel != null)
	{
		fApplicationsInvestigatorPanel.teardown();
		fApplicationsInvestigatorMenuBar.teardown();
	}
	
	fAgentInvestigatorPanel.teardown();
	fAgentInvestigatorMenuBar.tearDownItemBrowserMenuBar();
	
	fApplicationsGenericServices = null;
}

	/**
	 * <p>loseDirtyStateSync informs the user about the lost state if the window is dirty,
	 * but does not actually save.</p>
	 */

public void loseDirtyStateSync() 
{
	// Must run on the Swing event thread.
	SwingAssertion.assertSwingSafe();
    
    if (isDirty()) 
    {
        informAboutLostStateSync();
    }

}

	private void informAboutLostStateSync() 
	{
        SwingAssertion.assertSwingSafe();
        IStringLocalizer local = getStringLocalizer();
        String warningTitle = local.IStringLocalizer_getLocalizedString("Warn_User_About_Lost_State_Title");
        String warning = local.IStringLocalizer_getLocalizedString("Warn_User_About_Lost_State");
        // The dialog is shown with an OK/Cancel option, but its result is ignored, so nothing is
        // saved either way.
        WilyJDialog.showMessageDialog(getGenericServices(), this, warning, warningTitle, JOptionPane.OK_CANCEL_OPTION);
	}
	
	/**
	 * Returns a new action on each call. When run, it looks up the tree of whichever tab is
	 * selected at that moment, not at creation.
	 */
	public AbstractAction getFocusOnTreeAction()
	{
		AbstractAction focusAction = new AbstractAction()
		{
			
			private static final long serialVersionUID = -7902709635259705342L;

			public void actionPerformed(ActionEvent e)
			{
				Component aComp = fPerspectivesTabbedPane.getSelectedComponent();
				JTree currentTree = null;
				
				if (aComp != null)
				{
					if (aComp instanceof AppInvestigatorPanel)
					{
						currentTree = ((AppInvestigatorPanel)aComp).getAppInvestigatorTree();
					} else if (aComp instanceof InvestigatorPanel)
					{
						currentTree =((InvestigatorPanel)aComp).getExplorerTree(); 
					}
				}
				
				if (currentTree != null)
				{
					// If nothing is selected, getSelectionRows may return null or an empty array;
					// in both cases the selection is left as it is.
					int[] rows = currentTree.getSelectionRows();
					
					if (rows != null && rows.length > 0)
					{
						// setSelectionRow replaces the whole selection. For example, selected rows
						// {3, 7} become just row 3.
						currentTree.setSelectionRow(rows[0]);
					}
					
					currentTree.requestFocusInWindow();
				}
			}
		};
		
		return focusAction;
	}

	public boolean saveDirtyStateSync()
	{
		return true;
	}

	/**
	 * The window's panels and menu bars are torn down before the superclass close runs.
	 */
	protected void doStandardClose() 
	{
		SwingAssertion.assertSwingSafe();
		
        teardownExplorerWindow();
		super.doStandardClose();
	}
	
	
	protected HyperlinkNavigator getApplicationsInvestigatorHyperlinkNavigator() {
		return fApplicationsInvestigatorHyperlinkNavigator;
	}
	
	/**
	 * The navigator inherited from ALinkTargetWindow, which the delegating navigator uses for
	 * every item that is not routed to the applications history.
	 */
	protected HyperlinkNavigator getAgentHyperlinkNavigator() {
		return super.getHyperlinkNavigator();
	}
	
	/**
	 * Because this override is in place, superclass code that navigates through
	 * getHyperlinkNavigator uses the routing navigator instead of the inherited one.
	 */
	@Override
	protected HyperlinkNavigator getHyperlinkNavigator() {
		return fDelegatingHyperlinkNavigator;
	}
	
	private class DelegatingHyperlinkNavigator extends HyperlinkNavigator {

		DelegatingHyperlinkNavigator (ILinkTarget linkTarget, String backwardActionName, String forwardActionName) {
			super(linkTarget, backwardActionName, forwardActionName);
		}
		
		/**
		 * An item is sent to the applications navigator only if it is an IAgentItem whose owning
		 * agent is a business application metric agent. Every other item, including ones that are
		 * not Thornhill items, goes to the inherited agent navigator.
		 */
		public synchronized boolean gotoHyperlinkNavigatorItem(IHyperlinkNavigatorItem hyperlinkNavigatorItem) {
			if(hyperlinkNavigatorItem.getItem() instanceof IThornhillItem) {
				IThornhillItem tItem = (IThornhillItem) hyperlinkNavigatorItem.getItem();
				if(tItem instanceof IAgentItem && ((IAgentItem) tItem).getOwningThornhillAgent().isBusinessApplicationMetricAgent()) {
					return getApplicationsInvestigatorHyperlinkNavigator().gotoHyperlinkNavigatorItem(hyperlinkNavigatorItem);
				}
			}
			return  InvestigatorWindow.this.getAgentHyperlinkNavigator().gotoHyperlinkNavigatorItem(hyperlinkNavigatorItem);
		}
		
	}
	
	/**
	 * Requires a ThornhillHyperlinkNavigatorItem; any other item type throws ClassCastException at
	 * the cast. The result defaults to the agent panel and switches to the applications panel only
	 * when that panel exists and the item's owning agent is a business application metric agent.
	 */
	private ILinkTarget getLinkTargetComponent(IHyperlinkNavigatorItem navigatorItem)
	{
		ILinkTarget targetTree = fAgentInvestigatorPanel;
		
		ThornhillHyperlinkNavigatorItem thornhillNavigatorItem = (ThornhillHyperlinkNavigatorItem)navigatorItem;
		IThornhillItem thornhillItem = thornhillNavigatorItem.getThornhillItem();
		
		if(! (thornhillItem instanceof IAgentItem))
		{
			return targetTree;
		}
		
		IAgentItem investigatorItem = (IAgentItem)thornhillItem;
		
		if(fApplicationsInvestigatorPanel != null && investigatorItem.getOwningThornhillAgent().isBusinessApplicationMetricAgent())
		{
			targetTree = fApplicationsInvestigatorPanel;
		}
		
		return targetTree;
	}
	
	private String getNavigationPanelIdForTree(ILinkTarget tree)
	{
		// Any target other than the agent panel maps to the applications card.
		if (fAgentInvestigatorPanel.equals(tree))
		{
			return kAgentInvestigatorNavigationPanel;
		}
		else
		{
			return kApplicationsInvestigatorNavigationPanel;
		}
	}
	
	/**
	 * Shows the item in the chosen panel, restores and raises the window, selects that panel's tab
	 * and shows its navigation card. Selecting a different tab also fires the change listener,
	 * which swaps focus and the menu bar.
	 */
	public IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem navigatorItem)
	{
		SwingAssertion.assertSwingSafe();
		ILinkTarget targetTree = getLinkTargetComponent(navigatorItem);
		String targetNavPanel = getNavigationPanelIdForTree(targetTree);
		IHyperlinkNavigatorItem item = targetTree.displayHyperlinkNavigatorItem(navigatorItem); 
		WilyUIUtilities.restoreWindowIfMinimized(this); 
		toFront();
		fPerspectivesTabbedPane.setSelectedComponent((Component)targetTree);
		showNavigationPanelForPerspective(targetNavPanel);
		return item;
	}

	/**
	 * The control is read from the agent panel, which was given the window's shared control when
	 * it was built.
	 */
	public HistoricalRangeTimeControl getHistoricalQueryRangeControl() {
		return fAgentInvestigatorPanel.getHistoricalQueryRangeControl();
	}


	/**
	 * Delegates to getHistoricalQueryRangeControl, so the range comes from the control the agent
	 * panel holds.
	 */
	public HistoricalQueryRange getHistoricalRange() {
		return getHistoricalQueryRangeControl().getHistoricalQueryRange();
	}

	



}
