/*
 * Builds the application investigator view: a horizontal split pane with a scrollable
 * AppInvestigatorTree on the left and an ItemViewerPanel on the right. A Network Status link goes
 * under the tree only when a fixed dashboard can be found at build time. updateSelectedItem writes
 * a path for the chosen item into the shared label and caches the text and icon, and focusGained
 * puts the cached values back. Hyperlink display is handed on to the tree. initUI and teardown
 * assert that they run on the Swing thread, and teardown releases the menu builder, the tree and
 * the viewer in that order.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator.appmap;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.application.IThornhillApplicationItem;
import com.dorratra.introscope.console.thornhill.manager.business.IThornhillBusinessItem;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorLabelPanel;
import com.dorratra.introscope.console.thornhill.ui.investigator.ItemViewerPanel;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeControl;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.linking.HyperlinkNavigationBar;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.linking.ILinkTarget;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.ExtendedJSplitPane;
import com.dorratra.ui.swing.StateHelper;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.locale.LocaleUtils;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class AppInvestigatorPanel extends JPanel implements
		KThornhillUserInterfaceConstants, KThornhillConsoleStringsKeys, ILinkTarget {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Dashboard name and module are used twice: once at build time to decide whether the link is
	 * shown, and again on each press to fetch the dashboard to open.
	 */
	private final static String kNetworkStatusDashboardName = "Network Status Information";
	private final static String kNetworkStatusModuleName = "ADA Extension for APM";
	
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	/**
	 * Label shared with the caller. updateSelectedItem and focusGained write into it.
	 */
	private InvestigatorLabelPanel fSelectedItemPanelLabel;
	/**
	 * Cached icon and text of the last selection, kept so focusGained can restore the label after
	 * something else has changed it.
	 */
	private Icon fLastSelectedItemIcon;
	private String fLastSelectedItemTxt;
	private HistoricalRangeTimeControl fHistoricalQueryRangeControl;
	private HyperlinkNavigator fHyperlinkNavigator;
	private AppInvestigatorTree fAppInvestigatorTree;
	private ItemViewerPanel fItemViewerPanel;
	private FigureLinksMenuBuilder fFigureLinksMenuBuilder;
	
	/**
	 * Stores the collaborators before calling initUI, because building the UI reads them. The
	 * historicalQueryRange argument is passed on to initUI.
	 */
	public AppInvestigatorPanel(
			IGenericServices genericServices,
			ThornhillUserInterface thornhillUI,
			HyperlinkNavigator hyperlinkNavigator,
			HistoricalQueryRange historicalQueryRange,
			HyperlinkNavigationBar histNav,
			InvestigatorLabelPanel selectedItemPanelLabel,
			HistoricalRangeTimeControl historicalQueryRangeControl) {
		super();
		
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fHyperlinkNavigator = hyperlinkNavigator;
		fHistoricalQueryRangeControl = historicalQueryRangeControl;
		fSelectedItemPanelLabel = selectedItemPanelLabel;
		
		initUI(historicalQueryRange);
	}
	
	private void initUI(HistoricalQueryRange historicalQueryRange) {
		// Layout work must happen on the Swing event thread; the assertion checks this before any
		// component is touched.
		SwingAssertion.assertSwingSafe(this);
		this.setLayout(new GridBagLayout());
		
		JPanel mainPanel = configureMainPanel(historicalQueryRange);
		// Single child at row 1, six rows tall, with fill BOTH and non-zero weights, so the main
		// panel takes all the space the grid gives it.
		add(mainPanel, new GridBagConstraints(0, 1,//x,y
				1, 6, //cols,rows
				1, 6,//weightX, weightY
				GridBagConstraints.NORTHWEST,//anchor
				GridBagConstraints.BOTH,//fill
				new Insets(0,0,0,0),//insets
				0,0));//ipadx, ipady
	}
	
	/**
	 * Builds a bar with the back and forward history arrows on the east and a new
	 * InvestigatorLabelPanel in the centre. It assigns that new label to fSelectedItemPanelLabel,
	 * so later selection updates go to it instead of the label passed to the constructor.
	 */
	private JPanel configureNavigationPanel() {
		JPanel navPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public Insets getInsets () {
		        // Fixed padding of 1 pixel at top and bottom and 3 pixels at left and right,
		        // whatever border is set.
		        return new Insets(1,3,1,3);
		    }
		};
		navPanel.setLayout(new BorderLayout());
		
		HyperlinkNavigationBar histNav = new HyperlinkNavigationBar(
				fHyperlinkNavigator,
				fGenericServices.IGenericServices_getImageBroker().getImage("Left_Nav_Arrow_Image"),
				fGenericServices.IGenericServices_getImageBroker().getImage("Right_Nav_Arrow_Image"));
		navPanel.add(histNav, BorderLayout.EAST);
		
		fSelectedItemPanelLabel = new InvestigatorLabelPanel();
		navPanel.add(fSelectedItemPanelLabel, BorderLayout.CENTER);
		
		return navPanel;

	}
	
	private JPanel configureMainPanel(HistoricalQueryRange historicalQueryRange) {
		JPanel mainPanel = new JPanel(new BorderLayout());

		//create an item browser map tree
		fFigureLinksMenuBuilder = FigureLinksMenuBuilder.getItemBrowserFigureLinksMenuBuilder(fGenericServices, fThornhillUI, this);
		fHistoricalQueryRangeControl.addHistoricalRangeListener(fItemViewerPanel);
		// The tree takes this panel and fFigureLinksMenuBuilder, so the builder has to be created
		// on the line above before this call.
		fAppInvestigatorTree = new AppInvestigatorTree(
				fGenericServices,
				fThornhillUI,
				this,
				fHyperlinkNavigator,
				fFigureLinksMenuBuilder);
		
		JScrollPane mapScrollPane = new ExtendedJScrollPane(fAppInvestigatorTree);

		fItemViewerPanel = new ItemViewerPanel(
				fGenericServices, 
				fThornhillUI,
				fThornhillUI.getTypeViewers(fGenericServices),
				fHyperlinkNavigator,
				null,
				AppInvestigatorTree.class);
		
		
		// A preferred width of 270 gives the tree side its starting width in the split. The 50x50
		// minimum lets the divider squeeze it down almost to nothing.
		mapScrollPane.setPreferredSize(new Dimension(270,300));
		mapScrollPane.setMinimumSize(new Dimension(50,50));
		
		// A null result means the Network Status dashboard is missing. In that case the scroll
		// pane goes straight into the split with no wrapper panel.
		JLabel networkLinkStatus = createNetworkStatusLink();
		
		ExtendedJSplitPane splitPanel = null;
		JPanel mapAndNetworkLinkStatusPanel = null;
		//Set up the sub-panel with the Network Status link
		if(networkLinkStatus != null) {
			mapAndNetworkLinkStatusPanel = new JPanel(new BorderLayout());

			mapAndNetworkLinkStatusPanel.add(mapScrollPane, BorderLayout.CENTER);
			
			mapAndNetworkLinkStatusPanel.add(networkLinkStatus, BorderLayout.SOUTH);
			
			splitPanel = new ExtendedJSplitPane(ExtendedJSplitPane.HORIZONTAL_SPLIT, mapAndNetworkLinkStatusPanel, fItemViewerPanel);
		} else {
			splitPanel = new ExtendedJSplitPane(ExtendedJSplitPane.HORIZONTAL_SPLIT, mapScrollPane, fItemViewerPanel);
		}
		
		
		//set one touch expandable
		splitPanel.setOneTouchExpandable(true);
		// With continuous layout off, both sides are laid out again only when the divider is
		// released, not on every step of a drag.
		splitPanel.setContinuousLayout(false);
		
		//add the splitPanel to the container
		mainPanel.add(splitPanel, BorderLayout.CENTER);
		
		return mainPanel;
	}
	
	private JLabel createNetworkStatusLink() {
		// The lookup only tests whether the dashboard exists and its result is dropped.
		// ConstructNotFoundException is logged at debug level and turned into a null return, so no
		// link is shown.
		try {
			fThornhillUI.getDashboardUI().getDashboardManager().
				getDashboardByNameModuleAndDomain(kNetworkStatusDashboardName,
													kNetworkStatusModuleName,
													"SuperDomain",
													LocaleUtils.getFallbackLocale());
		} catch (ConstructNotFoundException e) {
			fGenericServices.IGenericServices_getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.DashboardErrorMessage_Log"));
			return null;
		}
		
		JPanel networkLinkPanel = new JPanel(new BorderLayout());
		 
		// Lowered bevel outside and a 1-pixel empty border inside, combined into one compound
		// border.
		Border outsideBdr = BorderFactory.createLoweredBevelBorder();
		Border insideBdr = BorderFactory.createEmptyBorder(1,1,1,1);
        networkLinkPanel.setBorder(BorderFactory.createCompoundBorder(outsideBdr, insideBdr));
              
        JLabel networkLink = new JLabel(fGenericServices.IGenericServices_getImageBroker().getImageIcon("NetworkStatusLinkIcon"), SwingConstants.LEFT);
        
		networkLink.setBorder(BorderFactory.createLoweredBevelBorder());
        
		networkLink.setToolTipText(Messages.getString("TriageMapTab.NetworkStatus.Tooltip"));
        
        // HTML anchor text makes the label look like a link. The href is empty, so the listener
        // added below handles the navigation, not the anchor.
        StringBuilder networkLinkTextBuilder = new StringBuilder("<HTML><BODY>");
        networkLinkTextBuilder.append("<a href=\"\">").append(Messages.getString("TriageMapTab.NetworkStatus")).append("</a></body></html>");
        
        networkLink.setText(networkLinkTextBuilder.toString());
        
        // One listener handles both mouse presses and the Enter key, so the link can be followed
        // from the keyboard too.
        NetworkLinkStatusInputListener networkLinkListener = new NetworkLinkStatusInputListener();
        networkLink.addMouseListener(networkLinkListener);
        networkLink.addKeyListener(networkLinkListener);
        
        AccessibilityUtils.setWilyOnFocusTitledBorder(networkLink);
        
        networkLinkPanel.add(networkLink, BorderLayout.WEST);
        
        return networkLink;
	}
	
	@Override
	public IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem navigatorItem) {
		// Navigation targets are resolved by the tree, which returns whatever item it ends up
		// showing.
		return getAppInvestigatorTree().displayHyperlinkNavigatorItem(navigatorItem);
	}
	
	public HistoricalRangeTimeControl getHistoricalQueryRangeControl() {
		return fHistoricalQueryRangeControl;
	}
	
	public ItemViewerPanel getItemViewerPanel() {
		return fItemViewerPanel;
	}
	
	/**
	 * Restores the label from the cache, for example after another view has written its own
	 * selection into the shared label.
	 */
	public void focusGained() {
		fSelectedItemPanelLabel.setText(fLastSelectedItemTxt);
		fSelectedItemPanelLabel.setIcon(fLastSelectedItemIcon);
		fSelectedItemPanelLabel.repaint();
	}
	
	public void focusLost() {
	}
		
	/**
	 * A null item clears the label and resets the cache to an empty text and a null icon.
	 * Otherwise the icon comes from the item's image key and the text starts as its full name,
	 * then is overridden by the first branch whose type matches.
	 */
	public void updateSelectedItem(IThornhillItem selectedItem) {
		
		if (selectedItem == null) {
			fSelectedItemPanelLabel.setText("");
			fSelectedItemPanelLabel.setIcon(null);
			fSelectedItemPanelLabel.repaint();
			
			fLastSelectedItemIcon = null;
			fLastSelectedItemTxt = "";
			return;
		}
		
		Icon icon = fGenericServices.IGenericServices_getImageBroker().getImageIcon(selectedItem.getImageKey());
		String selectedItemTxt = selectedItem.getFullName();
		
		if (selectedItem instanceof IThornhillApplicationItem) {
			selectedItemTxt = 
				((IThornhillApplicationItem)selectedItem).getRelativePath();
		} else if (selectedItem instanceof ThornhillCustomerExperienceMetricPath) {
			// For a customer-experience metric path, the item is cast to
			// ThornhillBusinessMetricPath and the text becomes the path URL of its agent metric
			// prefix.
			selectedItemTxt = 
				((ThornhillBusinessMetricPath)selectedItem).getMetricPrefix().getAgentMetricPrefix().getPathURL();
		} else if (selectedItem instanceof ThornhillCustomerExperienceMetric) {
			selectedItemTxt = ((ThornhillCustomerExperienceMetric)selectedItem).getAgentMetric()
				.getAgentMetricPrefix().getPathURL();
		} else if (selectedItem instanceof IThornhillBusinessItem) {
			selectedItemTxt = 
				((IThornhillBusinessItem)selectedItem).getRelativePath();
		}
		

		//show the display name in place of the internal path segment
		String internalPathSegment = "kmuerxnjasdfgdfhjwerhgiusadfoiuoherg";
		String internalPathSegmentReplacementName = "Customer Experience";
		// String.replace swaps every occurrence, so a path that holds the internal segment twice
		// shows "Customer Experience" in both places. A path without the segment is left
		// unchanged.
		selectedItemTxt = selectedItemTxt.replace(internalPathSegment,
				internalPathSegmentReplacementName);
		
		fSelectedItemPanelLabel.setText(selectedItemTxt);
		fSelectedItemPanelLabel.setIcon(icon);
		fSelectedItemPanelLabel.repaint();
		
		// The cache is updated only after the label itself has been set, so it always matches what
		// was last shown.
		fLastSelectedItemIcon = icon;
		fLastSelectedItemTxt = selectedItemTxt;
	}

	public ComponentDrawingView getComponentDrawingView() {
		return fItemViewerPanel.getComponentDrawingView();
	}

	/**
	 * Must run on the Swing thread. Each child is torn down exactly once per call, so a second
	 * call reaches the same objects again.
	 */
	public void teardown(){
		SwingAssertion.assertSwingSafe();
		
		fFigureLinksMenuBuilder.teardown();
		fAppInvestigatorTree.tearDownItemBrowserTree();
		fItemViewerPanel.teardown();
	}
	
	FigureLinksMenuBuilder getFigureLinksMenuBuilder() {
		return fFigureLinksMenuBuilder;
	}
	
	public AppInvestigatorTree getAppInvestigatorTree() {
		return fAppInvestigatorTree;
	}
	
	public IExtendedAction getWaitAndSelectRConstructAction(){
		// A new StateHelper tied to this panel is created on each call and handed to the tree,
		// which builds and returns the action.
		StateHelper stateHelper = new StateHelper(this, 1);
		
		return fAppInvestigatorTree.getWaitAndSelectRConstructAction(stateHelper);
	}
	
	/**
	 * Follows the Network Status link on a mouse press or on Enter. All other mouse and key
	 * callbacks do nothing.
	 */
	private class NetworkLinkStatusInputListener implements MouseListener, KeyListener{
		public void mousePressed(MouseEvent mE) {			
			networkLinkStatusPressed();
		}
		
		/**
		 * Only VK_ENTER triggers navigation; every other key is ignored.
		 */
		public void keyPressed(KeyEvent kE) {
			//enter key
			if(kE.getKeyCode() == KeyEvent.VK_ENTER)
			{
				networkLinkStatusPressed();
			}
		}
		
		
		/**
		 * The dashboard is fetched again at press time, so if it is gone by then, the failure is
		 * logged at debug level and no navigation happens.
		 */
		private void networkLinkStatusPressed() {
			//Get the Network Status dashboard
			ThornhillDashboard dashboard = null;
			
			try {
				dashboard = fThornhillUI.getDashboardUI().getDashboardManager().
				getDashboardByNameModuleAndDomain(kNetworkStatusDashboardName,
													kNetworkStatusModuleName,
													"SuperDomain",
													LocaleUtils.getFallbackLocale());
				
				if(dashboard != null) {
					//Get the current lens
					String agentLensName;
					// The agent lens is taken from the console command line. A null name leaves
					// agentLens null, and the dashboard hyperlink is then built without a lens.
					agentLensName = fThornhillUI.getConsole().getConsoleCommandLine().getConsoleLens();
					AgentLens agentLens = null;
					if(agentLensName != null) {
						// An InvalidRegexException thrown in this try block is caught below and
						// only its message is logged, so a bad lens name stops the navigation.
						AgentNameSpecifierIgnoringDomain agentNameSpecifier =
							AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agentLensName);
						agentLens = new AgentLens(fThornhillUI, agentNameSpecifier);
					}
					
					//form a dashboard hyperlink
					DashboardHyperlinkNavigatorItem hyperlink = new DashboardHyperlinkNavigatorItem(fThornhillUI, dashboard, agentLens);
					
					//Fire the hyperlink
					fThornhillUI.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(hyperlink, true);
				}
				
			} catch (ConstructNotFoundException e) {
				fGenericServices.IGenericServices_getModuleFeedback().debug(Messages.getString("ThornhillWindowBroker.DashboardErrorMessage_Log"));
			} catch (InvalidRegexException f){
				fGenericServices.IGenericServices_getModuleFeedback().debug(f.getMessage());
			}
		}
		
		/**
		 * Only mousePressed acts, so the link fires on press, before any release or click event.
		 */
		public void mouseClicked(MouseEvent mE) {
		}

		public void mouseEntered(MouseEvent mE) {
		}

		public void mouseExited(MouseEvent mE) {
		}

		public void mouseReleased(MouseEvent mE) {
		}

		public void keyReleased(KeyEvent kE) {
		}

		public void keyTyped(KeyEvent kE) {
		}
	}
}
