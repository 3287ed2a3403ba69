/*
 * Swing panel that shows a dashboards viewer in the center of a border layout and passes most
 * requests on to it. Construction stores the services, UI and navigator, makes a 1000x700
 * placeholder panel, and then builds the DashboardsViewerPanel at once on the calling thread,
 * which is asserted to be the Swing thread. The viewer field is set only by
 * useDashboardsViewerPanelSync and stays null until then, so the size, lookup, teardown and range
 * methods check it first. Callers can read the current dashboard directly on the event thread or
 * through invokeAndWait from other threads.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.introscope.console.thornhill.ui.prefs.PreferencesManagerUserInterface;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DashboardsMainPanel extends JPanel implements KThornhillUserInterfaceConstants
{
	private static final long serialVersionUID = 592576115150010976L;
	
	private IGenericServices fGenericServices;
	
	private ThornhillUserInterface fThornhillUI;
	
	private JPanel fDefaultViewer;
	
	private DashboardsViewerPanel fDashboardsViewerPanel;
	
	private HyperlinkNavigator fHyperlinkNavigator;
	
    public DashboardsMainPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
                               HyperlinkNavigator hyperlinkNavigator)
    {
        // Passes a null historical range through to the viewer panel's constructor.
        this(genericServices, thornhillUI, hyperlinkNavigator, null);
    }
	
    public DashboardsMainPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
                               HyperlinkNavigator hyperlinkNavigator,
                               HistoricalQueryRange historicalQueryRange)
    {
		fGenericServices = genericServices;
        fThornhillUI = thornhillUI;
		fHyperlinkNavigator = hyperlinkNavigator;
    
        // Runs only after the fields are assigned, because viewer creation reads them through the
        // getters; it must run on the Swing thread, since viewer creation asserts it.
        init(historicalQueryRange);
    }
    
	private void init(HistoricalQueryRange historicalQueryRange)
	{
		initUI(historicalQueryRange);
	}
	
	private void initUI(HistoricalQueryRange historicalQueryRange)
	{
		setLayout(new BorderLayout());
		
		fDefaultViewer = new JPanel();
		fDefaultViewer.setPreferredSize(new Dimension(1000, 700));
		
		useDashboardsViewerPanelSync(historicalQueryRange);
	}
	
	public DashboardsViewerPanel getDashboardsViewerPanel()
	{
		return fDashboardsViewerPanel;
	}
    
    /**
     * Width is always 0, so a layout may shrink the panel horizontally without limit; height
     * follows the viewer's minimum, or 0 before a viewer exists.
     */
    public Dimension getMinimumSize()
    {
        Dimension dim = new Dimension( 0, 0 );

        if( fDashboardsViewerPanel != null )
        {
            dim.height = fDashboardsViewerPanel.getMinimumSize().height;
        }

        return dim;
    }

	private ThornhillUserInterface getThornhillUI()
	{
		return fThornhillUI;
	}
    
    private PreferencesManagerUserInterface getPreferencesUI()
    {
        return getThornhillUI().getPreferencesUI();
    }

    private IGenericServices getGenericServices()
    {
        return fGenericServices;
    }

    public IModuleFeedbackChannel getModuleFeedback()
    {
       return getGenericServices().IGenericServices_getModuleFeedback();
    }

	/**
	 * Blocks until the event thread has run the lookup, so the caller must not be on the event
	 * dispatch thread itself, where invokeAndWait refuses to run.
	 */
	public ThornhillDashboard getCurrentThornhillDashboardAsync()
	{
		// A one-element array lets the anonymous Runnable hand its result back, since a captured
		// local must be final.
		final ThornhillDashboard[] dashboard = new ThornhillDashboard[1];
		
	    try
	    {
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					dashboard[0] = getCurrentThornhillDashboardSync();
				}
			});
	    }
	    catch (Exception e)
	    {
	      // Interruption or any exception thrown during the lookup gives null, the same answer as
	      // when there is no viewer.
	      dashboard[0] = null;
	    }
	    
		return dashboard[0];
	}    
    
	public ThornhillDashboard getCurrentThornhillDashboardSync()
	{
		SwingAssertion.assertSwingSafe();
		
		if (fDashboardsViewerPanel != null)
		{
			return fDashboardsViewerPanel.getCurrentThornhillDashboard();
		}
		else
		{
			return null;
		}
	}
		
	public void tearDown()
	{
		if (fDashboardsViewerPanel != null)
		{
			fDashboardsViewerPanel.tearDown();
		}
	}
	
	private void useDashboardsViewerPanelAsync()
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				useDashboardsViewerPanelSync();
			}
		});
	}
	
	private void useDashboardsViewerPanelSync()
	{
		useDashboardsViewerPanelSync(null);
	}
	
	/**
	 * Only the first call creates the viewer, and later calls do nothing, so
	 * selectDashboardAndLens can call it without checking first.
	 */
	private void useDashboardsViewerPanelSync(HistoricalQueryRange historicalQueryRange)
	{    
        SwingAssertion.assertSwingSafe();
        
		if (fDashboardsViewerPanel == null)
		{
			fDashboardsViewerPanel = 
				new DashboardsViewerPanel(getGenericServices(), getThornhillUI(), 
				getHyperlinkNavigator(), this, historicalQueryRange);
		
			if (fDefaultViewer != null)
			{
				remove(fDefaultViewer);
			}
		
			add(fDashboardsViewerPanel, BorderLayout.CENTER);
		}
	}
	
	/**
	 * Fixed size, the same as the placeholder's, whatever the viewer holds.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension(1000, 700);
	}
	
	public HyperlinkNavigator getHyperlinkNavigator()
	{
		return fHyperlinkNavigator;
	}	
	
	/**
	 * Sets the agent lens before selecting, so the selection is made with that lens; the result is
	 * whatever the viewer's selectDashboard returns.
	 */
	boolean selectDashboardAndLens(ThornhillDashboard dashboard, AgentLens agentLens)
	{
		useDashboardsViewerPanelSync();
		
		getDashboardsViewerPanel().setAgentLensAndNotify(agentLens);
		
		return getDashboardsViewerPanel().selectDashboard(dashboard, false);
	}
	
	public IHyperlinkNavigatorItem getHyperlinkNavigatorItem(ThornhillDashboard dashboard)
	{
		// The viewer is created during construction, so its current agent lens can be read here
		// and put into the navigator item.
		return new DashboardHyperlinkNavigatorItem(fThornhillUI, dashboard, fDashboardsViewerPanel.getAgentLens());
	}

    protected HistoricalQueryRange getHistoricalQueryRange()
    {
        return (fDashboardsViewerPanel == null) ? null : fDashboardsViewerPanel.getHistoricalQueryRange();
    }
}
