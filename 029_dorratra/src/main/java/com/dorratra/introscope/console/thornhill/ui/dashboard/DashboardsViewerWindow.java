/*
 * Hosts the dashboard viewer in its own window, with a main panel as content and a menu bar built
 * around that panel. The panel's historical time control is wired to the menu's zoom-to-time-range
 * action. Hyperlink navigation selects a dashboard and agent lens in the panel and brings the
 * window forward. Printing renders whichever dashboard is current at print time, scaled to page
 * width and split into vertical pages. Closing tears down the panel and menu bar before the base
 * close runs.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.ALinkTargetWindow;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.console.thornhill.ui.dashboard.viewer.DashboardViewerPanel;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeControl;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalWindow;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.ContainerSupport;
import com.dorratra.ui.ExtendedPrintable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class DashboardsViewerWindow extends ALinkTargetWindow implements KThornhillUserInterfaceConstants, IHistoricalWindow {
	private static final long serialVersionUID = -6168129376808073028L;
	
	private DashboardsMainPanel fMainPanel;
	
	private DashboardsViewerMenuBar fMenuBar;

	public DashboardsViewerWindow(IGenericServices genericServices,
	                              ThornhillUserInterface thornhillUI,
	                              ThornhillWindowBroker broker) throws ServerNotAvailableException {
		// Delegates with a null range, which is passed unchanged to the main panel.
		this(genericServices, thornhillUI, broker, null);
	}
	
	public DashboardsViewerWindow(IGenericServices genericServices,
	                              ThornhillUserInterface thornhillUI,
	                              ThornhillWindowBroker broker, HistoricalQueryRange historicalQueryRange) throws ServerNotAvailableException {
		// The title is formatted from the logged-in user name and the nexus host and port; the
		// lookups are inline because the superclass call must be the first statement.
		super(genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Dashboard_Viewer_Window", thornhillUI.getNexusUI().getNexusManager().getLoginSession().getLoggedInThornhillUser().getUserName(), thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(), thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusPortString()), "workstation_console_window_icon16", "DashboardsViewerWindow", genericServices, broker, thornhillUI);

		initUI(historicalQueryRange);
	}
	
	private void initUI(HistoricalQueryRange historicalQueryRange) {
		// The main panel must exist before the menu bar, because the menu bar is built around it
		// and the zoom wiring below reads both.
		fMainPanel = new DashboardsMainPanel(getGenericServices(), getThornhillUI(), getHyperlinkNavigator(), historicalQueryRange);

		setContentPane(fMainPanel);
		
		fMenuBar = new DashboardsViewerMenuBar(getGenericServices(), getThornhillUI(), fMainPanel, this);
		setJMenuBar(fMenuBar);
		// Gives the panel's time control the menu's set-time-range-from-zoom action, so the same
		// action object serves both.
		fMainPanel.getDashboardsViewerPanel().getHistoricalQueryRangeControl().setSetTimeRangeFromZoomAction(fMenuBar.getJHotDrawMenuBuilder().getSetTimeRangeFromZoomAction());


		// Layout the window
		//
		setLocation(20, 20);
		
		// Binding on the root pane with WHEN_IN_FOCUSED_WINDOW makes the Help key open the help
		// window whichever child has focus.
		getRootPane().registerKeyboardAction(getWindowBroker().getShowHelpWindowAction(),
										   "",
										   KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0),
										   JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/**
	 * The window reports itself savable but isDirty always returns false, so the save hooks below
	 * have no state to write or discard.
	 */
	public boolean isSavable() {
		return true;
	}
	
	public boolean isDirty() {
		return false;
	}
	
	
	/**
	 * Returning true reports the save as succeeded.
	 */
	public boolean saveDirtyStateSync() {
		return true;
	}
	
	public ExtendedPrintable getExtendedPrintable() {
		return new CurrentDashboardPrintable();
	}
	
	public void loseDirtyStateSync() {
		
	}
	
	/**
	 * Null checks skip the panel and menu bar steps on a repeat call. Afterwards fMainPanel is
	 * null, so methods that dereference it (range getters, hyperlink display, printing) must not
	 * run after close.
	 */
	private void tearDownDashboardsViewerWindow() {
		super.tearDownALinkTargetWindow();

		UIManager.put("MenuUI.sharedActionMap", null);
		
		if(fMainPanel != null) {
			fMainPanel.tearDown();
			// An empty panel replaces the content pane so the window keeps no reference to the
			// torn-down main panel.
			setContentPane(new JPanel());
			fMainPanel = null;
		}
		if(fMenuBar != null) {
			fMenuBar.tearDownMenuBar();
			setJMenuBar(null);
			fMenuBar = null;
		}
		
		ContainerSupport.removeAll(this);
	}

	/**
	 * The window's own teardown runs first, while its panel and menu bar are still attached, and
	 * only then does the base close.
	 */
	protected void doStandardClose() {
		tearDownDashboardsViewerWindow();
		
		super.doStandardClose();
	}
	
	/**
	 * Resolves the current dashboard and drawing view through fMainPanel on each call, so whatever
	 * dashboard is selected when printing runs is the one that gets printed.
	 */
	private class CurrentDashboardPrintable implements ExtendedPrintable {
		private ComponentDrawingView getCurrentDrawingView() {
			DashboardViewerPanel vp = getDashboardViewerPanel();
			
			if(vp == null) {
				return null;
			} else {
				return vp.getDrawingView();
			}
		}
		
		private DashboardViewerPanel getDashboardViewerPanel() {
			return fMainPanel.getDashboardsViewerPanel().getCurrentDashboardViewerPanel();
		}
		
		private ThornhillDashboard getCurrentThornhillDashboard() {
			return fMainPanel.getDashboardsViewerPanel().getCurrentThornhillDashboard();
		}
		
		
		public String getPrintableName() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Dashboard_Noun");
		}

		/**
		 * An inactive dashboard is checked first and ends printing with an error dialog. Otherwise
		 * both the view and the dashboard are needed to print a page; if either is missing, the
		 * no-dashboard dialog is shown instead.
		 */
		public int print(Graphics g, PageFormat pf, int pi) throws PrinterException {
			SwingAssertion.assertSwingSafe();
			
			ComponentDrawingView view = getCurrentDrawingView();
			ThornhillDashboard currentDashboard = getCurrentThornhillDashboard();
			if (currentDashboard != null && !currentDashboard.isEffectivelyActive()) {
				displayDashboardInactiveError();
				return Printable.NO_SUCH_PAGE;
			} else if(view != null && currentDashboard != null) {
				
				// get the drawing dimensions 
				double pageHeight = pf.getImageableHeight();
				double pageWidth = pf.getImageableWidth();
				Dimension db = view.getConstrainedSize();
				// This converts the view height to print points with the same width scale used
				// for drawing. A 1920 px high, 936 px wide view on a 468-point wide page becomes
				// 960 points; with a 648-point imageable height that gives ceil(1.48) = 2 pages.
				double componentHeightConverted = db.getHeight() * pageWidth / db.getWidth();
				int numPages = (int)Math.ceil(componentHeightConverted / pageHeight);
				// we return a positive number when there are no more pages to print
				// see the interface def for more info
				if (pi >= numPages) return Printable.NO_SUCH_PAGE;

				// translate the graphics to the print location
				Graphics2D g2 = (Graphics2D)g;
				// 0,0 points at the top so we need to shift the coordinates so that the
				// first part of the drawing is not clipped
				g2.translate(0, -pi * pageHeight);
				// After the translate, this clip selects the band of the drawing for page pi: with
				// a 648-point page and pi = 1, that is y 648 to 1296.
				g2.setClip(0, (int)(pi * pageHeight), (int)pageWidth, (int)pageHeight);

				// Uses the same width ratio as the page count, so the drawing fills the imageable
				// width: a 936 px wide view on a 468-point page gives a scale of 0.5.
				double scale = 1 * pf.getImageableWidth() / (double)db.width;
				g2.scale(scale, scale);          

				// Double buffering is turned off so the view paints straight into the printer
				// graphics, and it is turned back on only if it was on before.
				boolean wasDoubleBuffered = view.isDoubleBuffered();
				if (wasDoubleBuffered)
					view.setDoubleBuffered(false);
				view.paint(g2);
				if (wasDoubleBuffered)
					view.setDoubleBuffered(true);
				return Printable.PAGE_EXISTS;
			} else {
				// Reached when there is no current drawing view or no current dashboard. The page
				// index is not checked here, so the dialog appears on the first call.
				displayNoDashboardError();
				return Printable.NO_SUCH_PAGE;
			}
		}
		
		private void displayDashboardInactiveError() {
			String errorTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Print_Command_With_Specifier", getPrintableName());
			Toolkit.getDefaultToolkit().beep();
			WilyJDialog.showMessageDialog(getGenericServices(), 
										  DashboardsViewerWindow.this,
										  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Formatted_Extended_Action_Exception_Full_User_Message", errorTitle, getStringLocalizer().IStringLocalizer_getLocalizedString("Cannot_Print_Inactive_Dashboard")),
										  errorTitle, 
						  				  JOptionPane.ERROR_MESSAGE);
		}
		
		private void displayNoDashboardError() {
			String errorTitle = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Print_Command_With_Specifier", getPrintableName());			
			Toolkit.getDefaultToolkit().beep();
			WilyJDialog.showMessageDialog(getGenericServices(), 
										  DashboardsViewerWindow.this,
										  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Formatted_Extended_Action_Exception_Full_User_Message", errorTitle, getStringLocalizer().IStringLocalizer_getLocalizedString("Cannot_Print_No_Dashboard")),
										  errorTitle, 
						  				  JOptionPane.ERROR_MESSAGE);
			
		}

		
	}

	/**
	 * The item must hold a ThornhillDashboard, or the cast fails. A
	 * DashboardHyperlinkNavigatorItem supplies its own lens. Any other item takes the viewer
	 * panel's current lens, which may be null, and is rewrapped so the returned item carries that
	 * lens. The window is restored and raised whether or not selection succeeds, and null is
	 * returned when it fails.
	 */
	public IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem navigatorItem) {
		SwingAssertion.assertSwingSafe();
		ThornhillDashboard dashboard = (ThornhillDashboard) navigatorItem.getItem();
		AgentLens agentLens = null;
		
		if(navigatorItem instanceof DashboardHyperlinkNavigatorItem) {
			DashboardHyperlinkNavigatorItem dashboardNavItem = (DashboardHyperlinkNavigatorItem) navigatorItem;
			agentLens = dashboardNavItem.getAgentLens();
		} else {
			if(fMainPanel != null && fMainPanel.getDashboardsViewerPanel() != null) {
				agentLens = fMainPanel.getDashboardsViewerPanel().getAgentLens();
			}
			navigatorItem = new DashboardHyperlinkNavigatorItem(getThornhillUI(), dashboard, agentLens);
		}
		
		boolean dashboardDisplayed = fMainPanel.selectDashboardAndLens(dashboard, agentLens);
		
		WilyUIUtilities.restoreWindowIfMinimized(this);
		toFront();
		
		return dashboardDisplayed ? navigatorItem : null;
	}
	
	/**
	 * Both range getters delegate to the main panel and need it to be present, that is, the window
	 * must not yet be closed.
	 */
	public HistoricalQueryRange getHistoricalRange() {
		return fMainPanel.getHistoricalQueryRange();
	}
	
	public HistoricalRangeTimeControl getHistoricalQueryRangeControl() {
		return fMainPanel.getDashboardsViewerPanel().getHistoricalQueryRangeControl();
	}
	
}
