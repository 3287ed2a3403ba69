/*
 * Lays out the investigator's main view: a horizontal split with the scrollable InvestigatorTree
 * on the left and an ItemViewerPanel on the right. The ItemViewerPanel is registered as a listener
 * on the historical range control. Wait-and-select actions come from the tree, and hyperlink
 * navigation is forwarded to it. The panel also keeps a selected-item label showing the last
 * item's full name and icon, and writes it back on focusGained. Each constructor stores
 * collaborators, runs initUI to build the tree and viewer, and only then attaches a tree selection
 * listener. teardown releases the links menu builder, the tree and the viewer panel, and must run
 * on the Swing thread.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.investigator.appmap.AppInvestigatorTree;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeControl;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.util.HistoricalQueryRange;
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
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * InvestigatorPanel is the widget that contains an InvestigatorTree, which has
 * navigable tree of agents and metrics.
 * <p>
 */
public class InvestigatorPanel extends JPanel 
		implements KThornhillUserInterfaceConstants, 
		KThornhillConsoleStringsKeys,
		ILinkTarget {

	private static final long serialVersionUID = 4211420047766339511L;
	private IGenericServices fGenericServices;
	
	private ThornhillUserInterface fThornhillUI; //used not directly, but just to ferry around
	                                             //for various factories...

	private JTabbedPane fTreeTabbedPane;

	/**
	 * Created in configureMainPanel. The constructors use it right after initUI.
	 */
	private InvestigatorTree fInvestigatorTree;
	private AppInvestigatorTree fAppInvestigatorTree;
	private ItemViewerPanel fItemViewerPanel;

	// Keeps track of all historical queries
	private HistoricalRangeTimeControl fHistoricalQueryRangeControl;

	private HyperlinkNavigator fHyperlinkNavigator;

	/**
	 * Built before the tree because the tree's constructor takes it. It is also read by
	 * InvestigatorMenuBar.
	 */
	private FigureLinksMenuBuilder fFigureLinksMenuBuilder;

	/**
	 * Written by updateSelectedItem and focusGained, which both call repaint because the label's
	 * setters do not.
	 */
	private InvestigatorLabelPanel fSelectedItemPanelLabel;
	
	/**
	 * Cached copy of the icon and text last written to the label. focusGained puts these back on
	 * the label.
	 */
	private Icon fLastSelectedItemIcon;
	private String fLastSelectedItemTxt;

	private TreeSelectionListenerAdapter fTreeSelectionListenerAdapter;

	/** 
	 * This is the agent browser panel constructor.
	 * @param genericServices the generic services.
	 * @param thornhillUI the Thornhill UI.
	 * @param simpleTypeViewers the initial set of type viewers.
	 */
	public InvestigatorPanel(IGenericServices genericServices,
							 ThornhillUserInterface thornhillUI,
							 HyperlinkNavigator hyperlinkNavigator,
							 ITypeViewer[] simpleTypeViewers,
							 HyperlinkNavigationBar hyperlinkNavigationBar,
							 InvestigatorLabelPanel selectedItemPanelLabel,
							 HistoricalRangeTimeControl historicalQueryRangeControl) {
		// Delegates to the next constructor with a null query range.
		this(genericServices, thornhillUI, hyperlinkNavigator, simpleTypeViewers, null, hyperlinkNavigationBar, selectedItemPanelLabel, historicalQueryRangeControl);
	}

	public InvestigatorPanel(IGenericServices genericServices,
			                 ThornhillUserInterface thornhillUI,
			                 HyperlinkNavigator hyperlinkNavigator,
			                 ITypeViewer[] simpleTypeViewers,
			                 HistoricalQueryRange qRange,
			                 HyperlinkNavigationBar hyperlinkNavigationBar,
			                 InvestigatorLabelPanel selectedItemPanelLabel,
			                 HistoricalRangeTimeControl historicalQueryRangeControl) {
		// The GridLayout given to super is replaced by the GridBagLayout set in initUI.
		super(new GridLayout(1, 2));
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fHyperlinkNavigator = hyperlinkNavigator;
		fSelectedItemPanelLabel = selectedItemPanelLabel;
		fHistoricalQueryRangeControl = historicalQueryRangeControl;
			
		// initUI creates fInvestigatorTree, so it has to run before the selection listener is
		// added below.
		initUI(simpleTypeViewers, qRange);
		
		fTreeSelectionListenerAdapter = new TreeSelectionListenerAdapter();
		
		fInvestigatorTree.addTreeSelectionListener(fTreeSelectionListenerAdapter);
	}
	
	/**
	 * This form does not set fSelectedItemPanelLabel, so focusGained and updateSelectedItem cannot
	 * be used on a panel built this way.
	 */
	public InvestigatorPanel(IGenericServices genericServices,
			                 ThornhillUserInterface thornhillUI,
			                 HyperlinkNavigator hyperlinkNavigator,
			                 ITypeViewer[] simpleTypeViewers,
			                 HistoricalQueryRange qRange,
			                 HyperlinkNavigationBar hyperlinkNavigationBar,
			                 HistoricalRangeTimeControl historicalQueryRangeControl,
			                 ItemViewerPanel itemViewerPanel) {
		super(new GridLayout(1, 2));
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fHyperlinkNavigator = hyperlinkNavigator;
		fHistoricalQueryRangeControl = historicalQueryRangeControl;
		fItemViewerPanel = itemViewerPanel;
			
		initUI(simpleTypeViewers, qRange);
		
		fTreeSelectionListenerAdapter = new TreeSelectionListenerAdapter();
		
		fInvestigatorTree.addTreeSelectionListener(fTreeSelectionListenerAdapter);
	}
	
	private void initUI(ITypeViewer[] simpleTypeViewers, HistoricalQueryRange qRange) {
		// Asserts the caller is on the Swing event thread, since components are created and added
		// here.
		SwingAssertion.assertSwingSafe(this);

		setLayout(new GridBagLayout());
        
		JPanel mainPanel = configureMainPanel(simpleTypeViewers, qRange);
		
		// The main panel is the only child, at cell (0,0) spanning 1 column and 6 rows. It fills
		// both directions with weights 1.0 and 6.0, so it takes all the panel's space.
		add(mainPanel, new GridBagConstraints(0, 0, 1, 6, 1.0, 6.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
	}

	private JPanel configureTreeTabbedPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		fTreeTabbedPane = new JTabbedPane();
		panel.add(fTreeTabbedPane, BorderLayout.CENTER);

		return panel;
	}
	
	private JPanel configureMainPanel(ITypeViewer[] simpleTypeViewers, HistoricalQueryRange qRange) {
		JPanel panel = new JPanel(new BorderLayout());
		
		// The builder is given this panel, so links it builds can point back here.
		fFigureLinksMenuBuilder = FigureLinksMenuBuilder.getItemBrowserFigureLinksMenuBuilder(fGenericServices, fThornhillUI, this);
	
		fInvestigatorTree = new InvestigatorTree(fGenericServices, fThornhillUI, this, fHyperlinkNavigator, fFigureLinksMenuBuilder);
		
		JScrollPane treeAgentPane = new ExtendedJScrollPane(fInvestigatorTree);

		fItemViewerPanel = new ItemViewerPanel(fGenericServices, fThornhillUI, simpleTypeViewers, fHyperlinkNavigator, null, InvestigatorTree.class);
		
		// Adding the viewer panel as a listener lets range changes from the shared control reach
		// it.
		fHistoricalQueryRangeControl.addHistoricalRangeListener(fItemViewerPanel);
		
		// A preferred width of 270 sets the tree side's starting width. The 50x50 minimum bounds
		// how far the divider can squeeze it.
		treeAgentPane.setPreferredSize(new Dimension(270,300));
		treeAgentPane.setMinimumSize(new Dimension(50,50));
        
		ExtendedJSplitPane splitPane = new ExtendedJSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeAgentPane, fItemViewerPanel);
		
		// One-touch arrows let the user collapse either side. With continuous layout off, the two
		// sides re-layout only when the divider is released.
		splitPane.setOneTouchExpandable(true);
        splitPane.setContinuousLayout(false);
        
        panel.add(splitPane, BorderLayout.CENTER);
		return panel;
	}

	private IGenericServices getGenericServices() {
		return fGenericServices;
	}

	private ThornhillUserInterface getThornhillUserInterface() {
		return fThornhillUI;
	}

	public IExtendedAction getWaitAndSelectRConstructAction() {
		// Each call builds a new StateHelper on this panel, so separate actions never share one.
		StateHelper stateHelper = new StateHelper(this, 1);
		return fInvestigatorTree.getWaitAndSelectRConstructAction(stateHelper);
	}

	/**
	 * Same as the no-argument form, but targets the given construct ID.
	 */
	public IExtendedAction getWaitAndSelectRConstructAction(AESEConstructID constructID) {
		StateHelper stateHelper = new StateHelper(this, 1);
		return fInvestigatorTree.getWaitAndSelectRConstructAction(stateHelper, constructID);
	}

	public IExtendedAction getWaitAndSelectRConstructonUndoAction(AESEConstructID constructID) {
		StateHelper stateHelper = new StateHelper(this, 1);
		return fInvestigatorTree.getWaitAndSelectRConstructOnUndoAction(stateHelper, constructID);
	}

	/**
	 * InvestigatorMenuBar passes the action this returns to the Server menu factory.
	 */
	public IExtendedAction getWaitAndSelectAgentAction() {
		StateHelper stateHelper = new StateHelper(this, 1);
		return fInvestigatorTree.getWaitAndSelectAgentAction(stateHelper);
	}
	
	public ComponentDrawingView getComponentDrawingView() {
		// Delegates to the viewer panel, so it is valid only while fItemViewerPanel is set.
		return fItemViewerPanel.getComponentDrawingView();
	}

	public void teardown() {
		// Asserts the caller is on the Swing event thread.
		SwingAssertion.assertSwingSafe();

		// Releases the links menu builder, then the tree, then the viewer panel.
		fFigureLinksMenuBuilder.teardown();
		fInvestigatorTree.tearDownItemBrowserTree();
		fItemViewerPanel.teardown();
	}

	public InvestigatorTree getExplorerTree() {
		return fInvestigatorTree;
	}
	
	public AppInvestigatorTree getApplicationTree() {
		return fAppInvestigatorTree;
	}

	public ItemViewerPanel getItemViewerPanel() {
		return fItemViewerPanel;
	}

	FigureLinksMenuBuilder getFigureLinksMenuBuilder() {
		return fFigureLinksMenuBuilder;
	}

	// *************************************************************************
	// ILinkTarget Methods
	// *************************************************************************
	
	public IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem navItem) {
		// Link navigation is resolved entirely by the investigator tree, and its returned item is
		// passed back unchanged.
		return getExplorerTree().displayHyperlinkNavigatorItem(navItem);
	}

	public HistoricalRangeTimeControl getHistoricalQueryRangeControl() {
		return fHistoricalQueryRangeControl;
	}
	
	// *************************************************************************
	// Selected Item Methods
	// *************************************************************************
	
	public void focusGained() {
		// Puts the cached selection back on the label, for example after another view has written
		// to it.
		fSelectedItemPanelLabel.setText(fLastSelectedItemTxt);
		fSelectedItemPanelLabel.setIcon(fLastSelectedItemIcon);
		fSelectedItemPanelLabel.repaint();
	}
	
	public void focusLost() {
		// do nothing
	}
	
	public void updateSelectedItem(IThornhillItem selectedItem) {
		// A null item clears the label to empty text with no icon, and resets the cache to match.
		if (selectedItem == null) {
			fSelectedItemPanelLabel.setText("");
			fSelectedItemPanelLabel.setIcon(null);
			fSelectedItemPanelLabel.repaint();
			fLastSelectedItemIcon = null;
			fLastSelectedItemTxt = "";
		} else {
			// The icon is looked up through the image broker using the item's image key. The label
			// text is the item's full name.
			Icon icon = getGenericServices().IGenericServices_getImageBroker().getImageIcon(selectedItem.getImageKey());
			String itemPath = selectedItem.getFullName();
			fSelectedItemPanelLabel.setText(itemPath);
			fSelectedItemPanelLabel.setIcon(icon);
			fSelectedItemPanelLabel.repaint();
			fLastSelectedItemIcon = icon;
			fLastSelectedItemTxt = itemPath;
		}
	}
	
	private void noticeSelectedItemsChanged(TreeSelectionEvent treeSelectionEvent) {
		treeSelectionEvent.getSource();
	}

	private class TreeSelectionListenerAdapter 
	implements TreeSelectionListener {

		/**
		 * Starts false, so every tree selection event is forwarded until
		 * setIgnoreSelectionChanges(true) is called.
		 */
		private boolean fIgnoreSelectionChanges = false;

		public TreeSelectionListenerAdapter() {
		}

		public void valueChanged(TreeSelectionEvent tse) {
			    // While the flag is true, selection events are dropped.
			    if (!fIgnoreSelectionChanges) {
				    noticeSelectedItemsChanged(tse);
			    }
		}
		
		private void setIgnoreSelectionChanges(boolean ignoreSelecitonChanges) {
			fIgnoreSelectionChanges = ignoreSelecitonChanges;
		}
	}


}
