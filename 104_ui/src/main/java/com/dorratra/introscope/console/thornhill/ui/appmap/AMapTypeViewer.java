/*
 * Provides the common frame for map-style type viewers: initialize builds a content panel in which
 * a west/east split sits inside the top half of a north/south split, with a historical-range
 * status bar along the bottom. displayItem records the selected item and the query range,
 * replacing a live range with one that runs into the future with the last history. The inner
 * DockablePanelManager listens to the float buttons of registered dockable panels. A click moves
 * the panel from its split pane into a dialog, and closing that dialog docks the panel back into
 * the same split pane. The status bar and split panes exist only after initialize, so
 * setStatusText and teardown need it to have run.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.tomsawyer.licensing.TSLicenseManager;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.ADockablePanel;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusPanel;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.splitpane.WilySplitPane;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public abstract class AMapTypeViewer extends ATypeViewer implements IHistoricalRangeStatusBar
{

	/**
	 * Static, so the license manager setup in initialize happens on the first initialize of any
	 * instance rather than once per viewer.
	 */
	private static boolean sTSLicensingInitialized = false;

	/////////////////////////////////// member variables /////////////////////////////////
	protected IThornhillItem			fSelectedItem;
	
	/**
	 * Taken from getModuleFeedback in initialize; it stays null until then.
	 */
	protected IModuleFeedbackChannel    fFeedback;

	/**
	 * Created in makeContentPanel; setStatusText and teardown dereference it.
	 */
	private HistoricalRangeStatusPanel fStatusBar;

	/**
	 *  Manages floating and docking of the dockable panels of this TypeViewer 
	 */
	private final DockablePanelManager fDockablePanelManager = new DockablePanelManager();

	
	
	/////////////////////////////////// methods //////////////////////////////////////////
	/**
	 * @return Returns the dockablePanelManager.
	 */
	public DockablePanelManager getDockablePanelManager() {
		return fDockablePanelManager;
	}
	/////////////////////////////////// methods - initialize /////////////////////////////
	
	/**
	 * {@inheritDoc}
	 * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer#initialize()
	 */
	protected void initialize()
	{
		// Superclass setup runs before anything here calls getModuleFeedback or, in
		// makeContentPanel, getUserInterfaceServices.
		super.initialize();

		fFeedback = getModuleFeedback();
		
		// The flag is set only after both license calls return, so an exception from either leaves
		// it false and the next initialize tries again.
		if( !sTSLicensingInitialized ) {
			TSLicenseManager.setUserName( System.getProperty( "user.name" ));
			TSLicenseManager.axSuzszgQomlyiri();
			sTSLicensingInitialized = true;
		}

		// Built last; the status bar, split panes and content panel all come from here.
		makeContentPanel();
	}

	/////////////////////////////////// methods - generic getters and setters ///////////
	public IThornhillItem getSelectedItem()
	{
		return fSelectedItem;
	}
	
	public IStringLocalizer getStringLocalizer()
	{
		return getTypeViewerHelper().getStringLocalizer();
	}
	
	public void setStatusText(String msg)
	{
    	fStatusBar.setStatusText(msg); 
	}
	
	public IHistoricalRangeStatusPanel getStatusPanel()
	{
		return fStatusBar;
	}
	
	public Component getComponent()	{
		// Same panel as getContentPanel; null before initialize.
		return fContentPanel;
	}
	
	private JPanel fContentPanel;
	
	/**
	 * Returns the fContentPanel.
	 * @return JPanel
	 */
	public JPanel getContentPanel() {
		return fContentPanel;
	}

	/**
	 * Returns the fNorthPanel.
	 * @return JPanel
	 */
	public JPanel getNorthPanel() {
		return fNorthPanel;
	}

	/**
	 * Sets the fNorthPanel.
	 * @param northPanel The northPanel to set
	 */
	public void setNorthPanel(JPanel northPanel) {
		// These setters only replace the field; the panel that makeContentPanel already put into a
		// split pane stays in the layout, so a caller must place a replacement itself.
		fNorthPanel = northPanel;
	}

	/**
	 * Returns the fSouthPanel.
	 * @return JPanel
	 */
	public JPanel getSouthPanel() {
		return fSouthPanel;
	}

	/**
	 * Sets the fSouthPanel.
	 * @param southPanel The southPanel to set
	 */
	public void setSouthPanel(JPanel southPanel) {
		fSouthPanel = southPanel;
	}

	/**
	 * Returns the fEastPanel.
	 * @return JPanel
	 */
	public JPanel getEastPanel() {
		return fEastPanel;
	}

	/**
	 * Sets the fEastPanel.
	 * @param eastPanel The eastPanel to set
	 */
	public void setEastPanel(JPanel eastPanel) {
		fEastPanel = eastPanel;
	}

	/**
	 * Returns the fWestPanel.
	 * @return JPanel
	 */
	public JPanel getWestPanel() {
		return fWestPanel;
	}

	/**
	 * Sets the fWestPanel.
	 * @param westPanel The westPanel to set
	 */
	public void setWestPanel(JPanel westPanel) {
		fWestPanel = westPanel;
	}


	/**
	 * Returns the panes for adding/removing. 
	 */

	public WilySplitPane getHSplit() {
		// getHSplit returns the vertical north/south split and getVSplit the horizontal west/east
		// split; DockablePanelManager relies on this pairing when it saves and restores divider
		// offsets.
		return fNorthSouthSplit;
	}
	public WilySplitPane getVSplit() {
		return fEastWestSplit;
	}
	
	private JPanel fNorthPanel;
	private JPanel fSouthPanel;
	private JPanel fWestPanel;
	private JPanel fEastPanel;
	
	private WilySplitPane fNorthSouthSplit, fEastWestSplit;
	
	private void makeContentPanel()
	{		
		// The split goes into the CENTER of this BorderLayout (the default for add) and the status
		// bar into SOUTH.
		fContentPanel = new JPanel(new BorderLayout());
		
		fNorthPanel = new JPanel(new BorderLayout());
		fSouthPanel = new JPanel(new BorderLayout());
		fWestPanel = new JPanel(new BorderLayout());
		fEastPanel = new JPanel(new BorderLayout());
		
		fNorthSouthSplit = new WilySplitPane(JSplitPane.VERTICAL_SPLIT,fNorthPanel,fSouthPanel);
		fNorthSouthSplit.setOneTouchExpandable(true);
		// A resize weight of 1.0 gives all extra height to the north side when the viewer grows,
		// so the south panel keeps its height.
		fNorthSouthSplit.setResizeWeight(1.0);

		fEastWestSplit = new WilySplitPane(JSplitPane.HORIZONTAL_SPLIT,fWestPanel,fEastPanel);
		fEastWestSplit.setOneTouchExpandable(true);
		// Likewise all extra width goes to the west panel, so the east panel keeps its width.
		fEastWestSplit.setResizeWeight(1.0);

		// Nesting the west/east split inside the north panel places the west and east panels side
		// by side above the south panel.
		fNorthPanel.add(fEastWestSplit);
		fContentPanel.add(fNorthSouthSplit);
		
		fStatusBar = new HistoricalRangeStatusPanel(getUserInterfaceServices().getGenericServices());
		fStatusBar.setStatusText("");
		fContentPanel.add(fStatusBar, BorderLayout.SOUTH);
	}
	
	public TypeViewerHelper getHelper() {
		return getTypeViewerHelper();
	}
	
	public Frame getOwnerFrame()
	{
		// Looked up from the content panel on every call, so it reflects whichever frame currently
		// holds the viewer.
		Frame ownerFrame = WilyUIUtilities.getOwningFrameForComponent(getComponent());
		return ownerFrame;
	}
	


	public void displayItem(IThornhillItem selectedItem, HistoricalQueryRange histWindow) throws ConnectionException {
		fSelectedItem = selectedItem;

		// histWindow must not be null; for a live window, the stored range is the one from
		// getIntoTheFutureWithLastHistory rather than the caller's object.
		if (histWindow.isLive()) {
			fHistoricalRange = HistoricalQueryRange.getIntoTheFutureWithLastHistory();
		}
		else {
			fHistoricalRange = histWindow;
		}
	}
	
	
	protected HistoricalQueryRange	fHistoricalRange;

	
	public HistoricalQueryRange getHistoricalRange()
	{
		return fHistoricalRange;
	}
		
	public boolean isRangeHistorical() {
		// Needs displayItem to have stored a range first, or this dereferences null.
		return !fHistoricalRange.isLive();
	}
	
	public void teardown()
	{
		// Superclass teardown runs first, then the status bar's.
		super.teardown();
		fStatusBar.tearDown();
	}
	
	
	/**
	 * Moves dockable panels between floating dialogs and the split panes of this viewer.
	 */
	public class DockablePanelManager implements ActionListener,WindowListener
	{
		
		/**
		 * Sizes are captured on the first float click, while every registered panel is still laid
		 * out in its split pane.
		 */
		private boolean areSizesSaved = false;
		/**
		 * Each panel's docked size, used once as its dialog size; createNewDialog removes the
		 * entry it uses and drops the map to null once it is empty.
		 */
		private HashMap<ADockablePanel,Dimension> sizeMap;
		
		/**
		 * Keyed by float button so actionPerformed can map the event source back to its panel.
		 */
		private final HashMap<JButton,ADockablePanel> buttonToPanelMap;
		/**
		 * A panel's dialog is created once and reused on every later float.
		 */
		private final HashMap<ADockablePanel,JDialog> panelToDialogMap;
		/**
		 * Remembers the split pane a panel was floated from, so windowClosing knows where to put
		 * it back.
		 */
		private final HashMap<ADockablePanel,JSplitPane> panelToSplitPaneMap;
		
		/**
		 * Stored as the distance from the owner frame's right or bottom edge to the divider, so
		 * the docked panel keeps its size if the frame is resized meanwhile: width 1200 and
		 * divider 900 store 300, and a frame of 1000 on docking puts the divider at 700.
		 */
		int lastNorthSouthSplitPaneDividerLocation = -1;
		int lastEastWestSplitPaneDividerLocation = -1;
		
		/**
		 * Pixel gap between the panel's right edge and its new dialog.
		 */
		private final int RIGHT_OFFSET = 10;
		
		public DockablePanelManager()
		{
			this.buttonToPanelMap = new HashMap<JButton,ADockablePanel>();
			this.panelToDialogMap = new HashMap<ADockablePanel,JDialog>();
			this.panelToSplitPaneMap = new HashMap<ADockablePanel,JSplitPane>();
		}
		
		public void addComponentPanel(ADockablePanel componentPanel)
		{
			// Only panels registered here respond to float clicks.
			buttonToPanelMap.put(componentPanel.getFloatButton(), componentPanel);
			componentPanel.getFloatButton().addActionListener(this);
		}
		
		public void createNewDialog(ADockablePanel panel)
		{
			JDialog dialog = new JDialog(getOwnerFrame());
			dialog.setTitle(panel.getToolBarTitle());
			
			// Needs sizeMap to hold an entry for this panel, which saveInitialSizes provides
			// before the first dialog for each panel is created.
			Dimension size = sizeMap.get(panel);
			dialog.setSize(size);
			sizeMap.remove(panel);
			
			if (sizeMap.isEmpty())
				sizeMap = null;
			
			// Placed just right of the panel's current screen spot, e.g. a panel at x=100, width
			// 400 gives x=510 at the same y; getLocationOnScreen needs the panel showing, so this
			// runs before actionPerformed moves it.
			dialog.setLocation(
					panel.getLocationOnScreen().x + RIGHT_OFFSET + panel.getSize().width, 
					panel.getLocationOnScreen().y);
			
			// stay on screen if will not fit
			int currentX = dialog.getLocation().x;
			// Both coordinates are read before either adjustment, so the vertical check uses the
			// original y.
			int currentY = dialog.getLocation().y;
			
			// if will not fit width-wise
			if (currentX + dialog.getSize().width > Toolkit.getDefaultToolkit().getScreenSize().width)
			{
				// Pulls the dialog back to the right screen edge: screen width 1920, dialog width
				// 500, x=1600 moves to x=1420.
				dialog.setLocation(
						Toolkit.getDefaultToolkit().getScreenSize().width - dialog.getSize().width,
						currentY);
			}
			
			// if will not fit height-wise
			if (currentY + dialog.getSize().height > Toolkit.getDefaultToolkit().getScreenSize().height)
			{
				// Reads the current x so any horizontal correction above is kept.
				dialog.setLocation(
						dialog.getLocation().x,
						Toolkit.getDefaultToolkit().getScreenSize().height - dialog.getSize().height);
			}
			
			// This manager's windowClosing docks the panel back when the dialog is closed.
			dialog.addWindowListener(this);
			panelToDialogMap.put(panel, dialog);
		}
		
		private void saveInitialSizes()
		{
			// Snapshots the docked size of every registered panel before any of them leaves its
			// split pane.
			areSizesSaved = true;
			sizeMap = new HashMap<ADockablePanel,Dimension>();
			Iterator<ADockablePanel> iter = buttonToPanelMap.values().iterator();
			while (iter.hasNext())
			{
				ADockablePanel panel = iter.next();
				sizeMap.put(panel, panel.getSize());
			}
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			JSplitPane northSouthSplitPane = getHSplit();
			JSplitPane eastWestSplitPane = getVSplit();
			
			if (!areSizesSaved)
			{
				// Must run before the panel is reparented below, so its saved size is still the
				// docked one.
				saveInitialSizes();
			}
			
			// The source is always a float button registered through addComponentPanel.
			ADockablePanel panel = buttonToPanelMap.get(e.getSource());
			panel.setFloating(true);
			
			if (panelToDialogMap.get(panel) == null)
			{
				createNewDialog(panel);
			}
			
			// The parent is recorded before the panel goes into the dialog, because adding it to
			// another container takes it out of this one.
			JSplitPane sourceSplitPane = (JSplitPane)panel.getParent();
			panelToSplitPaneMap.put(panel, sourceSplitPane);
			
			JDialog dialog = panelToDialogMap.get(panel);
			dialog.getContentPane().add(panel);
			dialog.setVisible(true);
			
			
			Iterator<ADockablePanel> iter = buttonToPanelMap.values().iterator();
			boolean allPanelsFloating = true;
			while (iter.hasNext()) {
				allPanelsFloating = allPanelsFloating && iter.next().isFloating();
				if (! allPanelsFloating ) break;
			}
			
			// Identity comparison decides which divider offset to save, using the frame size at
			// click time.
			if (sourceSplitPane == eastWestSplitPane)
			{
				lastEastWestSplitPaneDividerLocation = getOwnerFrame().getSize().width - eastWestSplitPane.getDividerLocation();
				eastWestSplitPane.remove(panel);
			}
			else if (sourceSplitPane == northSouthSplitPane)
			{
				lastNorthSouthSplitPaneDividerLocation = getOwnerFrame().getSize().height - northSouthSplitPane.getDividerLocation();
				northSouthSplitPane.remove(panel);
			}
				
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
		 */
		public void windowOpened(WindowEvent e)
		{
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
		 */
		public void windowClosing(WindowEvent e)
		{
			JSplitPane northSouthSplitPane = getHSplit();
			JSplitPane eastWestSplitPane = getVSplit();
			
			// Only dialogs made by createNewDialog register this listener, so the source is one of
			// them.
			JDialog dialog = (JDialog)e.getSource();
			// The dialog is hidden rather than disposed and stays in panelToDialogMap for the next
			// float.
			dialog.setVisible(false);
			// The panel is the only component actionPerformed put into this content pane.
			ADockablePanel panel = (ADockablePanel)dialog.getContentPane().getComponents()[0];
			dialog.getContentPane().remove(panel);
			panel.setFloating(false);
			
			// A panel from the west/east split always returns as its right component and one from
			// the north/south split as its bottom component; e.g. frame height 800 with a saved
			// offset of 200 restores the divider to 600.
			JSplitPane targetSplitPane = panelToSplitPaneMap.get(panel);
			if (targetSplitPane == eastWestSplitPane)
			{
				eastWestSplitPane.setRightComponent(panel);
				eastWestSplitPane.setDividerLocation(getOwnerFrame().getSize().width - lastEastWestSplitPaneDividerLocation);
				eastWestSplitPane.setVisible(true);
			} 
			else if (targetSplitPane == northSouthSplitPane)
			{
				northSouthSplitPane.setBottomComponent(panel);
				northSouthSplitPane.setDividerLocation(getOwnerFrame().getSize().height - lastNorthSouthSplitPaneDividerLocation);
				northSouthSplitPane.setVisible(true);
			}
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
		 */
		public void windowClosed(WindowEvent e)
		{
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
		 */
		public void windowIconified(WindowEvent e)
		{
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
		 */
		public void windowDeiconified(WindowEvent e)
		{
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
		 */
		public void windowActivated(WindowEvent e)
		{
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
		 */
		public void windowDeactivated(WindowEvent e)
		{
		}
	}
}
