/*
 * Builds the manager view: a scrolling ManagerTree on the left, a TypeViewerContainer under a name
 * label and navigation bar on the right, and a historical time range control across the top.
 * Selections published through the generic selection broker reach setItem, which shows the item's
 * name and icon and passes the item, with the control's current range, to the type viewers; a
 * range change passes the stored item again. Dirty state, apply, revert and the save prompt are
 * all answered by the EditorTypeViewer built in initUI. teardownItemBrowserPanel tears down the
 * menu builder, tree and container and unregisters the selection listener.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerContainer;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeControl;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeListener;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.linking.HyperlinkNavigationBar;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.StateHelper;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

class ManagerPanel
	extends JPanel 
	implements KThornhillUserInterfaceConstants, KThornhillConsoleStringsKeys, IHistoricalRangeListener
{
	
	private static final long serialVersionUID = -1883097944336267111L;

	private IGenericServices fGenericServices;
	
	private ThornhillUserInterface fThornhillUI;

	private ManagerTree fManagerTree;

	private HyperlinkNavigator 			fHyperlinkNavigator;
	
	private FigureLinksMenuBuilder 		fFigureLinksMenuBuilder;
	
	private JLabel fSelectedItemLabel;							
	
	private HistoricalRangeTimeControl fHistoricalQueryRangeControl;

	private TypeViewerContainer			fTypeViewerContainer;
	
	private ISelectionChangeListener 	fSelectionChangeListener;

	private IThornhillItem fCurrentThornhillItem;
	
	//the EditorTypeViewer used for the right side
	private EditorTypeViewer			fEditorTypeViewer;
	
	/***************************************************************
	 * Creates the panel.
	 * 
	 * @param genericServices
	 * @param thornhillUI
	 * @param navigator
	 * @param historicalQueryRange
	 */
	public ManagerPanel(
		IGenericServices genericServices, 
		ThornhillUserInterface thornhillUI,
		HyperlinkNavigator navigator,
		HistoricalQueryRange historicalQueryRange)
	{
		// The grid layout given here is replaced by a BorderLayout at the end of initUI.
		super(new GridLayout(1,2));

		fGenericServices = genericServices;

		fThornhillUI = thornhillUI;
		
		fHyperlinkNavigator = navigator;
		
		// initUI reads fGenericServices, fThornhillUI and fHyperlinkNavigator, so all three must
		// be assigned before this call.
		initUI(historicalQueryRange);
	}
	
	private void initUI(HistoricalQueryRange historicalQueryRange)
	{
		// The panel has to be built on the Swing event thread.
		SwingAssertion.assertSwingSafe(this);

		// Built before the tree because the ManagerTree constructor takes this menu builder.
		fFigureLinksMenuBuilder = FigureLinksMenuBuilder.
		getItemBrowserFigureLinksMenuBuilder(
			fGenericServices, 
			fThornhillUI, 
			this);

		fManagerTree = new ManagerTree(
			fGenericServices,
			fThornhillUI,
			this,
			fHyperlinkNavigator,
			fFigureLinksMenuBuilder);
		
		//create the viewer
		fEditorTypeViewer = new EditorTypeViewer(this, fGenericServices, fThornhillUI); 
		
		//pass it to the TypeViewerFactoryManager
		TypeViewerFactoryManager typeViewerFactoryManager = new TypeViewerFactoryManager(fThornhillUI, fGenericServices, fEditorTypeViewer);		
		
		// The container gets both the factory manager and an array of the viewers it lists;
		// passing a zero-length ATypeViewer array lets toArray allocate one of the list's size.
		fTypeViewerContainer = 
			new TypeViewerContainer(
				fThornhillUI,
				typeViewerFactoryManager,
				typeViewerFactoryManager.getTypeViewers().toArray(new ATypeViewer[0]),
				fHyperlinkNavigator, 
				ManagerWindow.class);
		
		fHistoricalQueryRangeControl = new HistoricalRangeTimeControl(fGenericServices, fThornhillUI);
		
		// With this listener registered, setHistoricalRange runs whenever the control's range
		// changes.
		fHistoricalQueryRangeControl.addHistoricalRangeListener(this);
		
		// Opens in live mode unless a non-null, non-live range was passed; for example, null or a
		// live range gives true, and a fixed past range gives false.
		fHistoricalQueryRangeControl.setSouldOpenInLiveMode(!(historicalQueryRange != null && !historicalQueryRange.isLive() ));
		// A live range is swapped for the range from getIntoTheFutureWithLastHistory before it
		// reaches the control; a null or non-live range is passed on unchanged.
		if(historicalQueryRange != null &&
			historicalQueryRange.isLive())
		{
			historicalQueryRange = HistoricalQueryRange.getIntoTheFutureWithLastHistory();
		}

		fHistoricalQueryRangeControl.setHistoricalQueryRange(historicalQueryRange);
		
		// Both flags are set to true whatever range was passed in.
		fHistoricalQueryRangeControl.setShouldSupportOnly8MinsLive(true);
		fHistoricalQueryRangeControl.setShouldOnlySupportLive(true);
		
		JScrollPane itemAttributeScroller = new ExtendedJScrollPane(fManagerTree);

		HyperlinkNavigationBar navBar = new HyperlinkNavigationBar(
			fHyperlinkNavigator,
			fGenericServices.IGenericServices_getImageBroker().getImage(
				"Left_Nav_Arrow_Image"),
			fGenericServices.IGenericServices_getImageBroker().getImage(
				"Right_Nav_Arrow_Image"));

		JPanel rightPanel =new JPanel(new BorderLayout());

		// The preferred width of 270 matches the divider location set on the split pane below.
		itemAttributeScroller.setPreferredSize(new Dimension(270, 300));
		itemAttributeScroller.setMinimumSize(new Dimension(50 , 50));
		
		JPanel toolbarPanel = new JPanel(); 
		fSelectedItemLabel = new JLabel();
		fSelectedItemLabel.setBorder(BorderFactory.createEmptyBorder(1,6,1,0));
		toolbarPanel.setLayout(new BorderLayout());
		JPanel toolbarRight = new JPanel(new BorderLayout());		
		toolbarRight.add(navBar, BorderLayout.EAST);		
		toolbarPanel.add(toolbarRight, BorderLayout.EAST);
		toolbarPanel.add(fSelectedItemLabel, BorderLayout.WEST);
		
		// Keeps the toolbar holding the label and navigation bar at least 18 pixels tall.
		toolbarPanel.setMinimumSize(new Dimension(10, 18));
		rightPanel.add(toolbarPanel, BorderLayout.NORTH);	
		rightPanel.add(fTypeViewerContainer, BorderLayout.CENTER);
		
		JSplitPane lrSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
				itemAttributeScroller, 
				rightPanel);

		lrSplit.setOneTouchExpandable(true);
		// Without continuous layout, the two sides are laid out again only when a divider drag
		// ends, not during it.
		lrSplit.setContinuousLayout(false); 
		// A weight of 0.0 gives all extra width from resizing to the right panel, so the tree side
		// keeps its width.
		lrSplit.setResizeWeight(0.0);       

		// Places the divider 270 pixels from the left edge.
		lrSplit.setDividerLocation(270);			

		JPanel mainPanel = new JPanel();
		
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(fHistoricalQueryRangeControl, BorderLayout.NORTH);			
		mainPanel.add(lrSplit, BorderLayout.CENTER);			
		
		this.setLayout(new BorderLayout());
		this.add(mainPanel, BorderLayout.CENTER);
		
	    // Registered last because its callback calls setItem, which needs fSelectedItemLabel and
	    // fTypeViewerContainer to exist already.
	    fSelectionChangeListener = new SelectionChangeListener();
	    
	    fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionChangeListener);
	}
	
	/**
	 * Reports false when no editor viewer exists; otherwise it reports the editor viewer's state.
	 */
	public boolean isDirty()
	{
		boolean flip = false;
		
		if(fEditorTypeViewer != null) {
			flip = fEditorTypeViewer.isDirty();
		}
		
		return flip;		
	}
	
	/***************************************************************
	 * Simple package accesible accessor
	 */
	TypeViewerContainer getTypeViewerContainer()
	{
		return fTypeViewerContainer;
	}
	
	/***************************************************************
	 * get the control
	 */
	public HistoricalRangeTimeControl getHistoricalQueryRangeControl()
	{
		return fHistoricalQueryRangeControl;
	}

	/**
	 * Returns null when no editor viewer exists; the same holds for getApplyAction.
	 */
	public IExtendedAction getRevertAction()
	{
		IExtendedAction action = null;
		
		if(fEditorTypeViewer != null) {
			action = fEditorTypeViewer.getRevertAction();
		}
		
		return action;
	}
	
	public IExtendedAction getApplyAction()
	{
		IExtendedAction action = null;
		
		if(fEditorTypeViewer != null) {
			action = fEditorTypeViewer.getApplyAction();
		}
		
		return action;
	}

	/**
	 * Each call makes a new StateHelper bound to this panel, and the tree builds the action around
	 * it; the two overloads below do the same for a given construct id.
	 */
	public IExtendedAction getWaitAndSelectRConstructAction()
	{
		//create the state holders
		StateHelper stateHelper = new StateHelper(this, 1);
		
		return fManagerTree.getWaitAndSelectRConstructAction(stateHelper);
	}
	
	public IExtendedAction getWaitAndSelectRConstructAction(AESEConstructID constructID)
	{
		//create the state holders
		StateHelper stateHelper = new StateHelper(this, 1);
				
		return fManagerTree.getWaitAndSelectRConstructAction(stateHelper, constructID);
	}
	
	public IExtendedAction getWaitAndSelectRConstructonUndoAction(AESEConstructID constructID)
	{
		//create the state holders
		StateHelper stateHelper = new StateHelper(this, 1);
				
		return fManagerTree.getWaitAndSelectRConstructOnUndoAction(stateHelper, constructID);
	}
	
	/**
	 * Must run on the Swing thread.
	 */
	public boolean promptToSaveDirtyStateSync()
	{
		SwingAssertion.assertSwingSafe();
		
		boolean ok = false;
		
		// When nobody is logged in, the method returns true without prompting and the editor
		// viewer is not consulted.
		boolean loggedIn = fThornhillUI.getAllManagersHandle().getNexusManager().isLoggedIn();
		if (!loggedIn) {
			ok = true;
		} else {
			ok = fEditorTypeViewer.promptToSaveDirtyStateSync();
		}
		return ok;
	}
	
	/***************************************************************
	 * Show the item's name and icon in the label at the top of the
	 * viewer and pass the item on to the type viewers
	 * 
	 * @param item
	 * 			the item to show, may be null
	 */
	public void setItem(IThornhillItem item)
	{
		// Stored so that setHistoricalRange can pass the same item again when only the range
		// changes.
		fCurrentThornhillItem = item;
		
		Image image = null;
		
		// A null item leaves the text empty and the image null, so the label is cleared.
		String text = "";
				
		if (item != null)
		{
			text = item.getFullName();
		
			image = fGenericServices.IGenericServices_getImageBroker().getImage(item.getImageKey());			
		}

		// The icon is removed both when the item is null and when the image broker gives back no
		// image for the item's key.
		if (image != null) {
			fSelectedItemLabel.setIcon(new ImageIcon(image));
		} else {			
			fSelectedItemLabel.setIcon(null);	
		}	
		
		fSelectedItemLabel.setText(text);
		
		// The item is paired with whatever range the control holds now, not a range kept by this
		// panel.
		fTypeViewerContainer.setItem(item, getHistoricalQueryRangeControl().getHistoricalQueryRange());
		
		HistoricalQueryRange historicalQueryRange = getHistoricalQueryRangeControl().getHistoricalQueryRange();		
		// When the control's range is live, the flag allowing only eight-minute live ranges is set
		// again each time an item is shown.
		if (historicalQueryRange.isLive())
		{
		      getHistoricalQueryRangeControl().setShouldSupportOnly8MinsLive(true);
		}
	}
	
	/***************************************************************
	 * @see com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeListener#setHistoricalRange(com.dorratra.introscope.util.HistoricalQueryRange)
	 */
	public void setHistoricalRange(HistoricalQueryRange range)
	{
		// The range argument is ignored and the control is read instead, so a changed range is
		// shown for the item stored by setItem, or for null if none was set.
		fTypeViewerContainer.setItem(fCurrentThornhillItem, getHistoricalQueryRangeControl().getHistoricalQueryRange());
	}
	
	/***************************************************************
	 * Call when the panel is done.
	 */
	public void teardownItemBrowserPanel()
	{
		// Must run on the Swing thread.
		SwingAssertion.assertSwingSafe();
		
		fFigureLinksMenuBuilder.teardown(); 		

		fManagerTree.tearDownAdministratorTree();

		fTypeViewerContainer.tearDown();

		// After the listener is removed, selection changes no longer call setItem on this panel.
		fGenericServices.IGenericServices_getSelectionBroker().
			removeSelectionChangeListener(fSelectionChangeListener);
	}

	/***************************************************************
	 * Get the tree
	 */
	public ManagerTree getAdministratorTree()
	{
		return fManagerTree;
	}

	/***************************************************************
	 * Simple package accessor
	 */
	FigureLinksMenuBuilder getFigureLinksMenuBuilder()
	{
		return fFigureLinksMenuBuilder;
	}
	
	/***************************************************************
	 * Set the selectedItem to whatever is the selectableItem in
	 * the selection
	 */
	private class SelectionChangeListener
		implements ISelectionChangeListener
	{
		public void ISelectionChangeListener_selectionChanged(
			SelectionChangedEvent selectionChangedEvent)
		{
			// get the AThornhillItemSelectable from
			// the selection 
			AThornhillItemSelectable thornhillItemSelectable = null; 
			
			Selection selection = selectionChangedEvent.getCurrentSelection(); 
			// An item is taken only when exactly one ThornhillItemSelectable is counted; with zero
			// or two or more, thornhillItemSelectable stays null and setItem(null) clears the
			// label and the viewers.
			if (selection.
				selectableTypeCount(
					"ThornhillItemSelectable", true) 
						== 1)
			{
				thornhillItemSelectable = (AThornhillItemSelectable)selection.
					getFirstSelectableByType(
						"ThornhillItemSelectable");
			}
			
			// The selectable's user object is cast to IThornhillItem, so any user object of
			// another type throws ClassCastException here.
			ManagerPanel.this.setItem(
				thornhillItemSelectable == null ? 
					null : 
					(IThornhillItem)thornhillItemSelectable.getUserObject());
		} // End of ISelectionChangeListener_selectionChanged(SelectionChangedEvent) 

		/***************************************************************
		 * @see com.dorratra.ui.selection.ISelectionChangeListener#
		 * 				ISelectionChangeListener_vetoSelectionChange(Selection)
		 */
		public boolean ISelectionChangeListener_vetoSelectionChange(Selection selection)
		{
			// Never vetoes, so every selection change goes ahead.
			return false;
		}	
	}
}
