package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusPanel;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.MetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.heuristics.HeuristicsUtils;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricPathManager;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricPathsNotification;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixChildrenSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.MultiLineLabelUI;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingWorker;

/**
 * The Applications Grid shows the heuristic lights appearing in a grid. It has:
 * <ol>
 * <li> Left column: each row is a App summarized in green/yellow/red
 * <li> Each column is a backend that is summarized in one row of lights
 * </ol>
 *  
 */
public class ApplicationGridTypeViewer implements ITypeViewer, IHistoricalRangeStatusBar
{
	private TypeViewerHelper fHelper;				// utility functions typeview needs
	
	private JPanel fPanel;							// the big grid and the whats interesting panes are in this panel
	private JPanel fLightGridContainer;
	private WhatsInterestingTypeViewer fWI;

	private static final int kMaxLabelLength = 11;  // Maximum number of characters in a label

	private IRegisteredBehavior fReorderingRefreshBehavior;	
    /**
     * Written on displayItem and read from the grid thread and async runnables, hence volatile.
     * Every deferred piece of work compares its captured serial against it.
     */
    volatile long fCurrentAgentSerial;      // identifier for this agent

	/**
	 * 1000 ms × 60 = 60000 ms.
	 */
	private static final long kReorderingRefreshRate = (1000/*msec*/*60 /*sec*/ ); /* 1 minute refresh rate */

    // We limit the number of tasks in the queue, so that excess ones are thrown away - don't want
    // to spend the rest of our lives redrawing this grid. 
	private ThreadPoolExecutor fThreadPool = new ThreadPoolExecutor(
			   1, 1,                                    // single threaded pool - only run one task 
			   Long.MAX_VALUE, TimeUnit.SECONDS,        // we don't want to time out (never !)
			   new ArrayBlockingQueue(2),               // only hold 2 waiting tasks
	           new ThreadFactory() {
		           public Thread newThread(Runnable r)
		           {
		               return new Thread(r, "Application Grid Thread");
		           }
	           },
	           new RejectedExecutionHandler(){          // rejected tasks are dropped
				   // With one running task and two waiting, any further task ends up here and is
				   // never run. It still stays in fListOfWorkers until reset().
				   public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
					   // ignore these rejections - this handler is only a "placeholder" for now
					   // anyway - backup plan if we ever want to warn or count or something.
					   e.isShutdown();
				   }
	           });
    
    // Keep track of the thread workers we have spawned, so that reset() can cancel them.
    private List<ConstructLightGridWorker> fListOfWorkers = new ArrayList<ConstructLightGridWorker>();

	// caching the column headers for backends... (see createBackendColumnNames)
    private Map<String, JLabel> fColumnHeaderMap = new HashMap<String, JLabel>();  


    // Rebuilds the light grid off the event thread; done() then repaints on the event thread.
	private class ConstructLightGridWorker extends SwingWorker<List<Integer>, Integer> 
	{	
		private long fAgentSerial;
		private SortedSet fLightsSet;
		private JPanel fLightGrid; // set only when there are rows to show
		
		public ConstructLightGridWorker(long agentSerial, SortedSet lightsSet)
		{
			fAgentSerial = agentSerial;
			fLightsSet = lightsSet;
		}
		
		@Override
		protected List<Integer> doInBackground() throws Exception 
		{
			// fCurrentAgentSerial may have moved on since this worker was queued. A stale worker
			// builds nothing, so fLightGrid stays null.
			if (fAgentSerial == fCurrentAgentSerial)
			{
				doConstructLightGrid();
			}
			return null; // explicit return required.
		}
		
		@Override
		protected void done() 
		{
            // gets called on the event thread after doInBackground completes.
			if (!isCancelled())
			{
				fPanel.revalidate();
	            fPanel.repaint();
	            fLightGridContainer.repaint();
	            // fLightGrid is null when the worker was stale or there were no rows. In that case
	            // the old key navigator is left in place.
	            if (fLightGrid != null) // null when there were no rows
	            {
	            	fLightGrid.repaint();	
	            	replaceKeyListener(new LightGridKeyNavigator(fLightGrid));	            	
	            }
				fLightGridContainer.getAccessibleContext().setAccessibleName(
						com.dorratra.ui.vpat.Messages.getString("Application.Overview.Title"));
			}
		}

		private void doConstructLightGrid() 
		{
	        if (fLightsSet.size()==0)
	        {
	            // With no rows, the no-applications panel replaces whatever was shown, and no grid
	            // is built.
	            recursiveCleanup(fLightGridContainer);
	        	fLightGridContainer.add(getFeedbackPanel(
	        			Messages.getString("ApplicationGridTypeViewer.No_Applications")),
	        			BorderLayout.CENTER);
	        	return;
	        }
	        
	        //Show the user that we are doing an update.
			recursiveCleanup(fLightGridContainer);
	        // The refreshing panel stays visible while the grid is built. It is removed again just
	        // before the grid is added.
	        fLightGridContainer.add(getFeedbackPanel(
	        		Messages.getString("ApplicationGridTypeViewer.App_Grid_Refreshing")),
	        		BorderLayout.CENTER);
	
	        fLightGrid = new JPanel();
	        fLightGrid.setOpaque(false);
	        fLightGrid.setBorder(BorderFactory.createEtchedBorder());
	
	        // lightsSet.size() returns the number of rows in the table.
	        // We add one to make room for the column labels. 
	        int numRows = fLightsSet.size()+1;
	        // There are a fixed number of columns of labels plus one apiece for each unique backend.
	        int numColumns = ((getBackendStrings(fLightsSet)).size())+4;
	        GridLayout grid = new GridLayout(numRows, numColumns);
	        fLightGrid.setLayout(grid);
	
	        createColumnLabels(fLightGrid, fLightsSet);
	
	        // One Row for each application
	        for(Iterator rowIter = fLightsSet.iterator(); rowIter.hasNext(); ) 
	        {
	            HeuristicLightRow row = (HeuristicLightRow)rowIter.next();
	            addRowLabel(fLightGrid, row);
	            fLightGrid.add(row.getUserLight());
	            fLightGrid.add(row.getJvmLight());
	            fLightGrid.add(row.getBackendSummaryLight());
	            // The backend set is recomputed for every row from the same set of lights, so
	            // every row sees the same columns in the same order.
	            makeSparseBackendLightRow(fLightGrid, row, getBackendStrings(fLightsSet).iterator());
	        }
	
            // Clears the refreshing panel so that only the new grid is left in the container.
            recursiveCleanup(fLightGridContainer);
            fLightGridContainer.add(fLightGrid, BorderLayout.NORTH);
		}
	}

	public ApplicationGridTypeViewer(IUserInterfaceServices uiServices, IGenericServices genericServices) 
	{	
		fHelper = new TypeViewerHelper(uiServices, genericServices, this);
		fPanel = new JPanel(new BorderLayout());
		fPanel.setBackground(Color.white);
		
		fLightGridContainer = new JPanel(new BorderLayout());
		// The white background is only set outside VPAT style.
		if (!AccessibilityUtils.isVpatStyle())
		{
			fLightGridContainer.setBackground(Color.white);
		}

		fWI = new WhatsInterestingTypeViewer(uiServices.getThornhillUserInterface(),
				                           genericServices);

		final JScrollPane scrollPane = new JScrollPane(fLightGridContainer);
		// A zero minimum size lets the divider collapse the grid pane fully.
		scrollPane.setMinimumSize(new Dimension(0,0));
		scrollPane.setPreferredSize(new Dimension(400,400));
		scrollPane.setOpaque(false);
		Component wi = fWI.getComponent();		
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, wi);
	    splitPane.setOneTouchExpandable(true);
	    splitPane.setDividerLocation(300);
	    // The split pane shares extra height evenly between the grid and the what's-interesting
	    // pane.
	    splitPane.setResizeWeight(0.5);
		fPanel.add(splitPane, BorderLayout.CENTER);


		// when the light grid loses focus, remove the highlight from the selected component
		AccessibilityUtils.setWilyOnFocusBorder(fLightGridContainer);
		fLightGridContainer.addFocusListener(new FocusAdapter()
		{										
			public void focusLost(FocusEvent e)
			{
				LightGridKeyNavigator nav = getLightGridKeyNavigator();
				// No navigator exists until a grid with rows has been built.
				if (nav == null) return;
				ILinkableComponent aComp = nav.fCurrentComp;	
				if (aComp != null)
				{
				    AccessibilityUtils.hideStandardToolTip((JComponent)aComp);
					aComp.createDefaultBorder();
				}
			}
		});
	}


	public boolean isEnabled()
	{
		return true;
	}

	public String getName()
	{
		return Messages.getString("ApplicationGridTypeViewer.App_Grid_Typeview_Name");
	}

	public boolean isSupported(IThornhillItem item)
	{
		// The && stops evaluation for non-agent items, so the ThornhillAgent cast only runs on
		// agent items.
		if ((item.getType() instanceof AgentItemType) && (! ((ThornhillAgent)item).isCustomMetricAgent()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public java.awt.Component getComponent()
	{
		return fPanel;
	}

	public Component getFeedbackPanel(String text){
		JPanel panel = new JPanel(new BorderLayout());
		JLabel label = new JLabel(text, JLabel.CENTER);
		panel.add(label, BorderLayout.CENTER);
		panel.setOpaque(false);
		return panel;
	}


	public IHistoricalRangeStatusPanel getStatusPanel()
	{
		return fWI.getStatusPanel();
	}


	public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange) throws ConnectionException
	{
	    long currentItem = item.getESEGizmoID().getSerialNumber(); 
        // The serial is set before the cleanup and reset() so that queued workers, async queries
        // and light computations for the previous agent see a mismatch and stop.
        fCurrentAgentSerial = currentItem;

		// Do cleanup for last agent's work; removeAll() catches anything recursiveCleanup left behind.
		recursiveCleanup(fLightGridContainer);
        // removeAll() catches anything recursiveCleanup left behind in the container.
        fLightGridContainer.removeAll();
        reset();                  

        // let's set a "loading" cursor in general, and when we complete the operation, the light grid will
        // reset to the default cursor
		fPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		AgentName process = ((ThornhillAgent)item).getAgentName();
		
		fLightGridContainer.add(getFeedbackPanel(Messages.getString("ApplicationGridTypeViewer.App_Grid_Refreshing")),
                BorderLayout.CENTER);
		fLightGridContainer.revalidate();
		
		// If the query range is currently live, query the lights up to 20 minutes into the future.
		HistoricalQueryRange heuristicLightsHistoricalRange = historicalRange; 
		// A live range is replaced for the heuristic lights only. The what's-interesting view
		// below still gets the caller's range.
		if (heuristicLightsHistoricalRange.isLive())
		{
			heuristicLightsHistoricalRange = HistoricalQueryRange.get20MinutesIntoTheFuture();
		}
		
		ApplicationNotification appCallback = new ApplicationNotification(this, heuristicLightsHistoricalRange);
		// Queries go out asynchronously, and the grid is built later from the notifications.
		setupAppPathSubscriptions(process, appCallback);
        
		fWI.displayItem(item, historicalRange);

		// If the user is on this page for any period of time, the grid is rebuilt
		// every minute so the rows are reordered.
        Assertion.wilyAssert(fReorderingRefreshBehavior == null);
        // Repeats every kReorderingRefreshRate, 60000 ms, until reset() removes it.
        fReorderingRefreshBehavior = fHelper.getGenericServices().IGenericServices_getHeartbeat().addBehavior(
                     new ITimestampedRunnable() {
                         public void ITimestampedRunnable_execute(long nowInMillis) {
                            // Captures this item's serial, so once another agent is shown, the
                            // queued rebuilds from this behavior do nothing.
                            constructLightGridAsync(currentItem, appCallback.getSortedLightRowSet());  
                       }
                     },
                 Messages.getString("ApplicationGridTypeViewer.AppGridReordering"), //$NON-NLS-1$
                 true,
                 kReorderingRefreshRate /* in milliseconds */,
                 false);

	}

	

	/**
	 * Sets up path subscriptions for the applications and backends
	 * of the agent. If a subscription cannot be set then it is
	 * logged.
	 * 
	 * @param agent
	 * @param appCallback
	 */
	public void setupAppPathSubscriptions(final AgentName agent, 
            							  ApplicationNotification appCallback)
	{
		try
		{
			MatchExactAgentNameSpecifier agentNameSpecifier = new MatchExactAgentNameSpecifier(agent);

			//
			// Find all Apps running under that agent
			//
            IMetricPrefixSpecifier appsSpecifier = new MatchExactMetricPrefixChildrenSpecifier(
                    new MatchExactDomainSpecifier(agent.getDomain()),
					agentNameSpecifier,
					AgentMetricPrefix.getAgentMetricPrefix("Frontends|Apps"));
			final IMetricPathManager pathManager = MessageServiceFactory
					.getInterface(fHelper.getMainPostOffice(), IMetricPathManager.class);

            // The path manager is the one who will notify us when the queries resolve... or fail,
            // so we need our callback now, ahead of time, so the manager can call us back later.
			final MetricPathNotification pathNotification = new MetricPathNotification(fHelper.getMainPostOffice(), appCallback);

			// Find all Backends running under each App
            IMetricPrefixSpecifier backendsSpecifier = new MetricPrefixSpecifier(
                                     DomainSpecifier.getMatchAnyDomainSpecifier(), // any domain
                                     agentNameSpecifier,  // exact agent
                                     new AgentMetricPrefixSpecifier("Heuristics\\|Apps\\|[^\\|]+\\|Backends\\|.*")); // the regex for searching through paths
            // Uses the serial just set by displayItem, so the callbacks ignore themselves once
            // another agent is selected.
            final BackendsNotification backendsCallback = new BackendsNotification(fCurrentAgentSerial, appCallback);
            final MetricPathNotification backendsNotification = new MetricPathNotification(fHelper.getMainPostOffice(), backendsCallback);
            
            // capture the current agent serial before going async
            final long agentSerial = fCurrentAgentSerial;
			fHelper.executeAsync(new Runnable() {
                public void run() {
					try 
					{
						// skip the queries if another agent has been selected meanwhile
                        if (agentSerial ==  fCurrentAgentSerial)
                        {
							// A query is only issued when its notification was registered with the
							// helper.
							if (fHelper.addQueryNotification(pathNotification))
							{
				    			pathManager.executeAsyncQuery(fHelper.getSessionToken(),
				    					                      appsSpecifier ,
				    					                      -1L,
				    					                      Long.MAX_VALUE,
				    					                      pathNotification);
							}
							
							if (fHelper.addQueryNotification(backendsNotification))
							{                                                         
		    					pathManager.executeAsyncQuery(fHelper.getSessionToken(),
		    							                      backendsSpecifier,
		    							                      -1L,
		    							                      Long.MAX_VALUE, 
		    							                      backendsNotification);
							}
                        }
					}
					catch (ConnectionException ce)
					{
						// Failures are logged through the helper's feedback and the remaining
						// query is skipped.
						fHelper.getFeedback().error(ce.toString());
						fHelper.getFeedback().verbose(ce);			
					}
                    catch (EndpointNotFoundException ce)
					{
						fHelper.getFeedback().error(ce.toString());
						fHelper.getFeedback().verbose(ce);			
					}
                    catch (IllegalSessionException ce)
					{
						fHelper.getFeedback().error(ce.toString());
						fHelper.getFeedback().verbose(ce);			
					}
                    catch (MetricQueryException ce)
					{
						fHelper.getFeedback().error(ce.toString());
						fHelper.getFeedback().verbose(ce);			
					}
				}
            });
		}
		catch (BadlyFormedNameException bfne)
		{		
			fHelper.getFeedback().error(bfne.toString());
			fHelper.getFeedback().verbose(bfne);	
		}
		catch (ConnectionException ce)
		{
			fHelper.getFeedback().error(ce.toString());
			fHelper.getFeedback().verbose(ce);	
		}
        catch (InterruptedException ie)
        {
        	// interrupted while handing the work over - fail quietly
        }
	}
		
	/**
	 * Receives the backend paths of the agent and rebuilds the grid
	 * as backends appear or disappear.
	 */
	private class BackendsNotification implements IMetricPathsNotification
	{

        private final long fAgentSerial;
        private final ApplicationNotification fAppNotification;

        public BackendsNotification(long agentSerial, ApplicationNotification appNotification)
		{
			fAppNotification = appNotification;
            fAgentSerial = agentSerial;
		}
		public void pathsAvailable(MetricPrefix[] paths) throws ConnectionException
		{			
			// add the backend
			final HeuristicLight[] lights = fAppNotification.addBackends(paths);
			
			// The rebuild is queued before the light queries start, so the new backend columns
			// appear first.
			constructLightGridAsync(fAgentSerial, fAppNotification.getSortedLightRowSet());
			
			// now start computations on each light asynchronously
			try
			{
				fHelper.executeAsync(new Runnable() {
					public void run()
					{
						for (int i=0; i<lights.length;i++)
						{
	                        // Checked before every light, so switching agents stops the remaining
	                        // queries part way through.
	                        if (fAgentSerial != fCurrentAgentSerial)
	                        {
	                        	return; // don't need this computation anymore (pun intended)
	                        }							
							lights[i].startQuery();
						}
					}
				});
			}
			catch (InterruptedException ie)
			{
				// the lights are simply not computed if we get interrupted
			}
		}


		public void pathsUnavailable(MetricPrefix[] paths)
									 throws ConnectionException
		{
			// The rebuild after removal drops the columns of backends that no longer have a light.
			fAppNotification.removeBackends(paths);	
            constructLightGridAsync(fAgentSerial, fAppNotification.getSortedLightRowSet());
		}

        public void initialMatchesFinished() throws ConnectionException {
            if (fAgentSerial ==  fCurrentAgentSerial)
            {
            	fPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            	SortedSet lightsSet = fAppNotification.getSortedLightRowSet();
				// When there are rows, pathsAvailable has already queued a rebuild. Only the empty
				// case needs one here, to replace the refreshing text with the no-applications
				// message.
				if (lightsSet.size()==0) {
            		constructLightGridAsync(fAgentSerial, lightsSet);
				}
			}
        }

        /**
         * Query exceptions for backend paths are dropped without logging.
         */
        public void noticeException(Exception exception) throws ConnectionException {
			// ignore quietly...
        }
	}
	
	/**
	 * Double-clicking the component jumps to its hyperlink.
	 */
	protected static void makeClickable(final ILinkableComponent comp, 
			                     final TypeViewerHelper helper)
	{		
		final JComponent jcomp = (JComponent)comp;
		jcomp.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt)
			{
				// Only a click count of exactly 2 jumps. The event for a third click in a row
				// carries 3 and is ignored.
				if (evt.getClickCount() == 2) 
				{
				    jumpToHyperlink(comp.getMetricPrefix(), helper);
				}
			}
		});
	}
	
	protected static void jumpToHyperlink(MetricPrefix path, TypeViewerHelper helper)
	{
		try 
		{
		    HyperlinkHelper.jumpToHyperlink(helper, path);
		}
		catch (Exception e) {
		    helper.getFeedback().debug(Messages.getString("HeuristicLight.HyperlinkProblem_Log"), e);
		}
	}

	//Makes one comprehensive set of Backend names
	private SortedSet getBackendStrings(SortedSet lights) 
	{
		SortedSet set = new TreeSet();
		for (Iterator rowIter = lights.iterator(); rowIter.hasNext(); ) 
		{
			HeuristicLightRow row = (HeuristicLightRow)rowIter.next();
		      Object[] arr= row.getBackendStrings();
		      for (int i = 0; i < arr.length; i++) 
		      {			  	
		    	  set.add(arr[i]);
		      }
		 }
		 return set;
	}

	/**
	 * Queues a rebuild of the light grid on the grid thread.
	 */
	void constructLightGridAsync(long agentSerial, SortedSet lightsSet) 
	{
		ConstructLightGridWorker task = new ConstructLightGridWorker(agentSerial, lightsSet);
	    // Kept so reset() can cancel the worker. The list only shrinks in reset().
	    fListOfWorkers.add(task);		
		fThreadPool.execute(task);
	}

	private void recursiveCleanup(Container container) 
	{
		Component[] childrenComponents = container.getComponents();
		for (Component comp : childrenComponents) 
		{
			if(comp instanceof Container) 
			{
				// HeuristicLight components are kept intact because the light rows own them and
				// add them again to the next grid. removeAll() below only detaches them from this
				// container.
				if (comp instanceof HeuristicLight) 
				{
					// Do Nothing -- we re-use HeuristicLight components -- and we might need them later!
				}
				else
				{
					recursiveCleanup((Container) comp);	
				}
			}
			comp = null;
		}
		container.removeAll(); 
	}

    private void constructLightGrid(SortedSet lights) 
    {
        // Builds and repaints in one pass on the calling thread, without the worker.
        fLightGridContainer.removeAll();
        if (lights.size()==0)
        {
        	fLightGridContainer.add(getFeedbackPanel(Messages.getString("ApplicationGridTypeViewer.No_Applications")),
        			BorderLayout.CENTER);
        	fPanel.revalidate();
        	fLightGridContainer.repaint();
			fLightGridContainer.getAccessibleContext().setAccessibleName(
					Messages.getString("ApplicationGridTypeViewer.No_Applications"));
        	return;
        }
        
        JPanel lightGrid = new JPanel();
        lightGrid.setOpaque(false);
        lightGrid.setBorder(BorderFactory.createEtchedBorder());

        // lightsSet.size() returns the number of rows in the table.
        // We add one to make room for the column labels. 
        int numRows = lights.size()+1;
        // There are a fixed number of columns of labels plus one apiece for each unique backend.
        int numColumns = ((getBackendStrings(lights)).size())+4;
        GridLayout grid = new GridLayout(numRows, numColumns);
        lightGrid.setLayout(grid);

        createColumnLabels(lightGrid, lights);

        // One Row for each application
        for(Iterator rowIter = lights.iterator(); rowIter.hasNext(); ) 
        {
            HeuristicLightRow row = (HeuristicLightRow)rowIter.next();
            addRowLabel(lightGrid, row);
            lightGrid.add(row.getUserLight());
            lightGrid.add(row.getJvmLight());
            lightGrid.add(row.getBackendSummaryLight());
            makeSparseBackendLightRow(lightGrid, row, getBackendStrings(lights).iterator());
        }

        // NORTH keeps the grid at its preferred height instead of stretching it across the scroll
        // pane.
        fLightGridContainer.add(lightGrid, BorderLayout.NORTH);
        replaceKeyListener(new LightGridKeyNavigator(lightGrid));
    			
        fPanel.revalidate();
        fLightGridContainer.repaint();
        lightGrid.repaint();
		fLightGridContainer.getAccessibleContext().setAccessibleName(
				com.dorratra.ui.vpat.Messages.getString("Application.Overview.Title"));

    }

    /**
     * Adds one cell per backend to the row: the row's light for that backend,
     * or an empty box if the row has none. Lights are shared between the light
     * rows, so they are added in the order of the backend columns.
     * @param row
     */
    private void makeSparseBackendLightRow(JPanel lightGrid, HeuristicLightRow row, Iterator backends)
    {
        while (backends.hasNext())
        {

            String backend = (String)backends.next();
            boolean lightIsSet = false;
            Object[] arr = row.getBackendHeuristicLights();
            for (int i=0; i<arr.length; i++)
            {
            	HeuristicLight light = (HeuristicLight)arr[i];
            	if (light.getName().equals(backend))
            	{
            		lightGrid.add(light);
            		lightIsSet = true;
            	}
            }
            
            if (!lightIsSet)
            {
                createEmptyBox(lightGrid);
            }
        }
    }

    private void createEmptyBox(JPanel lightGrid)
    {
        JPanel emptyBox = new JPanel(); 
        emptyBox.setBackground(Color.white);
        emptyBox.setBorder(BorderFactory.createEtchedBorder());

        lightGrid.add(emptyBox);
    }

    private void addRowLabel(JPanel lightGrid, HeuristicLightRow row)
    {
    	String appName = row.getApplicationName();
        // The full name is kept in the tooltip because the label text may be shortened.
        JLabel label = new LinkableLabel(Messages.getString("ApplicationGridTypeViewer.HTML_Open")+addLineBreaksAndEllisions(appName)+Messages.getString("ApplicationGridTypeViewer.HTML_Close"),JLabel.CENTER, row.getApplicationPath());
        label.setToolTipText(appName);
        ((LinkableLabel)label).createDefaultBorder();
        makeHyperlinkForRowItem((ILinkableComponent)label, row);
        lightGrid.add(label);   
    }

	private void makeHyperlinkForRowItem(ILinkableComponent component, HeuristicLightRow row) 
	{
		final JComponent jcomp = (JComponent)component;
		jcomp.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		makeClickable(component, fHelper);
	}    
    
    
    // create column labels.  always have application, user, jvm, backend summary before the backend columns.
    private void createColumnLabels(JPanel lightGrid, SortedSet lights)
    {  
        JLabel appHeader = new JLabel(Messages.getString("ApplicationGridTypeViewer.Application_Column"),JLabel.CENTER);
        lightGrid.add(appHeader);

        JLabel user = new JLabel(Messages.getString("ApplicationGridTypeViewer.HTML_Open") + HeuristicsUtils.kUserLabel + Messages.getString("ApplicationGridTypeViewer.HTML_Close"), JLabel.CENTER);
        lightGrid.add(user);

        JLabel jvm = new JLabel(Messages.getString("ApplicationGridTypeViewer.HTML_OPEN") + HeuristicsUtils.kVmLabel + Messages.getString("ApplicationGridTypeViewer.HTML_CLOSE"), JLabel.CENTER);
        lightGrid.add(jvm);

        // we want the text for "backend summary" to be displayed in two rows wherever possible
        JLabel backendSummary = new JLabel(Messages.getString("ApplicationGridTypeViewer.HTML_OPEN") + replaceSpacesWithNewlines(HeuristicsUtils.kBackendSummaryLabel) + Messages.getString("ApplicationGridTypeViewer.HTML_CLOSE"), JLabel.CENTER);
        lightGrid.add(backendSummary);

        createBackendColumnNames(lightGrid, lights);
    }
    

    private void createBackendColumnNames(JPanel lightGrid, SortedSet lights)
    {
    	// Derive the bold header font from the default font of a plain label.
        JLabel tempLabel = new JLabel("");
    	Font regularFont = tempLabel.getFont();
    	// XOR toggles bold: a plain default font (style 0) becomes bold (1), but a default font
    	// that is already bold would become plain.
    	Font boldFont = regularFont.deriveFont(regularFont.getStyle() ^ Font.BOLD);

        Iterator backendHeaders = getBackendStrings(lights).iterator();
        // header labels are cached and reused if they already exist.
        while (backendHeaders.hasNext())
        {
        	String fullBackendName = (String)backendHeaders.next();
        	String kSpecialPrefix = Messages.getString("ApplicationGridTypeViewer.SYSTEM_PREFIX");
        	String resolvedBackendName = fullBackendName;
        	if (fullBackendName.startsWith(kSpecialPrefix)) 
        	{
        		// A name equal to the prefix keeps its full text, so the header is never empty.
        		if (fullBackendName.length() > kSpecialPrefix.length()) 
        		{
        			resolvedBackendName = fullBackendName.substring(kSpecialPrefix.length());
        		}
        	}
        	resolvedBackendName = addLineBreaksAndEllisions(resolvedBackendName);
        	
        	// Headers are cached by full backend name, so a cached label keeps the text and font
        	// it was created with. reset() and teardown() empty the cache.
        	JLabel label = fColumnHeaderMap.get(fullBackendName);
        	if (label == null) 
        	{
				label = new JLabel(resolvedBackendName);
				label.setToolTipText(fullBackendName);
				label.setUI(new MultiLineLabelUI());
				label.setFont(boldFont);
				fColumnHeaderMap.put(fullBackendName, label);
			}
        	lightGrid.add(label);	
        }
    }

	private String addLineBreaksAndEllisions(String fullBackendName) 
	{
		String firstLine, secondLine, finalVersion;
		// Names of up to kMaxLabelLength (11) characters are returned unchanged. Longer ones are
		// split after 10 characters, so a 15-character name becomes 10 characters, "\n", then the
		// last 5. This is used for application names as well as backend names.
		if(fullBackendName.length() > kMaxLabelLength)
		{			
			firstLine = fullBackendName.substring(0, kMaxLabelLength-1);
			firstLine = firstLine + "\n";
			
			// theoretically there can be only about 20 characters worth in a "second line"
			if (fullBackendName.length() <= (((kMaxLabelLength-1) *2)+1))
			{
				secondLine = fullBackendName.substring(kMaxLabelLength-1, fullBackendName.length());
			}
			else
			{	// otherwise truncate the second line and append the ellipsis text
				// Names longer than 21 characters keep only 9 characters on the second line and
				// then get the LINEBREAK_2 message text. For a 30-character name: 10 characters,
				// "\n", characters 10 to 18, then that text.
				secondLine = fullBackendName.substring(kMaxLabelLength-1, (((kMaxLabelLength-1) *2)-1));
				secondLine = secondLine + Messages.getString("ApplicationGridTypeViewer.LINEBREAK_2");
			}
			
			finalVersion = firstLine + secondLine;
		}
		else
		{
			finalVersion = fullBackendName;
		}
		return finalVersion;
	}

	private void replaceKeyListener(KeyListener theListener)
	{
		// At most one navigator is kept on the container, so the old grid's navigator is removed
		// before the new one is added.
		LightGridKeyNavigator listenerToRemove = getLightGridKeyNavigator();
		if (listenerToRemove != null)
		{
			fLightGridContainer.removeKeyListener(listenerToRemove);
		}
		if (theListener != null)
		{
			fLightGridContainer.addKeyListener(theListener);
		}
	}

	// gets the key listener if there is one, null if there isn't
	private LightGridKeyNavigator getLightGridKeyNavigator()
	{
		KeyListener[] list = fLightGridContainer.getKeyListeners();
		LightGridKeyNavigator aNavigator = null;
		for (int i=0; i<list.length; i++)                                                    
		{
			KeyListener aListener = list[i];
			if (aListener instanceof LightGridKeyNavigator)
			{
				aNavigator = (LightGridKeyNavigator) aListener;
				break;
			}
		}
		return aNavigator;
	}

	// this method makes the column header labels look alright and centered no matter how many lines they take up...
	private String replaceSpacesWithNewlines(String fullBackendName)
	{
		String resolvedBackendName = Messages.getString("ApplicationGridTypeViewer.EMPTY_STRING");
		StringTokenizer tokenizer = new StringTokenizer(fullBackendName, Messages.getString("ApplicationGridTypeViewer.SPACE_STRING"));
		while (tokenizer.hasMoreTokens())
		{
			// take the next token and add it as a label string
			resolvedBackendName = resolvedBackendName + tokenizer.nextToken();
			
			// if there are more tokens, put a line break between them
			if (tokenizer.hasMoreTokens())
			{
				// Tokens are joined by HTML_BR plus a space, so a label such as "Backend Summary"
				// becomes "Backend", a break, a space, then "Summary". Runs of spaces collapse
				// because StringTokenizer skips empty tokens.
				resolvedBackendName = resolvedBackendName +  Messages.getString("ApplicationGridTypeViewer.HTML_BR") + Messages.getString("ApplicationGridTypeViewer.SPACE_STRING");
			}
		}
		// StringTokenizer drops leading and trailing delimiters, so a leading or trailing space is
		// turned back into an extra break here.
		if (fullBackendName.startsWith(Messages.getString("ApplicationGridTypeViewer.SPACE_STRING")))
		{
			resolvedBackendName = Messages.getString("ApplicationGridTypeViewer.HTML_BR") + Messages.getString("ApplicationGridTypeViewer.SPACE_STRING") + resolvedBackendName;
		}
		if (fullBackendName.endsWith(Messages.getString("ApplicationGridTypeViewer.SPACE_STRING")))
		{
			resolvedBackendName = resolvedBackendName + Messages.getString("ApplicationGridTypeViewer.HTML_BR") + Messages.getString("ApplicationGridTypeViewer.SPACE_STRING");
		}
		return resolvedBackendName;
	}
	
	TypeViewerHelper getHelper() {
		return fHelper;
	}
	
    public float getTabOrder() {       
        return 6.0f;
    }
	
	/**
	 * Cancels the work running in the background and clears the state
	 * of the current item.
	 */
	public void reset()
	{
		// The async queue is emptied before queries are closed, so queued subscription and light
		// work for the old agent does not start.
		fHelper.clearAsyncQueue();
		fHelper.closeQueries();
		// cancel(true) interrupts a worker that is still running and stops its done() from
		// repainting.
		for (ConstructLightGridWorker worker : fListOfWorkers) 
		{
			if (! worker.isDone()) 
			{
				worker.cancel(true); 
			}
		}
		fListOfWorkers.clear();
		// Removes cancelled tasks still waiting in the queue, so they do not take up its two
		// slots.
		fThreadPool.purge();
		fColumnHeaderMap.clear();
		fPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (fReorderingRefreshBehavior != null)
		{
			fHelper.getGenericServices().IGenericServices_getHeartbeat().removeBehavior(fReorderingRefreshBehavior);
			// Nulled so the next displayItem passes its assertion and registers a fresh behavior.
			fReorderingRefreshBehavior = null;
		}
		fWI.reset();

	}

	public void teardown() {
		// Also cleared by reset().
		fColumnHeaderMap.clear();
		fHelper.teardown();
		reset();
	}
	
	private static class LightGridKeyNavigator extends KeyAdapter
	{
		int fCurrentRow = 0;
		int fCurrentCol = 0;
		private ILinkableComponent fCurrentComp;
		private JPanel fLightGrid;
		
		private LightGridKeyNavigator(JPanel lightGrid)
		{
			fLightGrid = lightGrid;
		}
		
		public void keyPressed(KeyEvent e)
		{
			if (KeyboardAccessDefinitions.isPrevOrNextKey(e))
			{				
				final ILinkableComponent comp = 
					findComponentToSelect(KeyboardAccessDefinitions.isNextKey(e));
				if (fCurrentComp != null)
				{
					AccessibilityUtils.hideStandardToolTip((JComponent)fCurrentComp);
					fCurrentComp.createDefaultBorder();
				}
				fCurrentComp = comp;
				if (fCurrentComp != null)
				{
					fCurrentComp.createSelectedBorder();
					AccessibilityUtils.showStandardToolTip((JComponent)fCurrentComp);
				}
			}
			else if (KeyboardAccessDefinitions.isDoubleClickKey(e)
					&& (fCurrentComp != null))
			{
				// Only follows a link once something has been selected with the arrow keys.
				fCurrentComp.jumpToHyperlink();
			}
		}

		private ILinkableComponent findComponentToSelect(boolean isNext)
		{
			Component[] list = fLightGrid.getComponents();
			if ((list == null) || (list.length == 0))
			{
				return null;
			}			
			ILinkableComponent firstComp = null;
			boolean found = false;
			
			// Walks forward for next and backward for previous, returning the linkable component
			// after the current one. Only linkable components, such as row labels, take part.
			for (int i=0; i<list.length; i++)                                                    
			{				
				int index = i;
				
				if (!isNext)
				{
					index = list.length-i-1;
				}
				
				
				Component c = list[index];
				if (c instanceof ILinkableComponent)
				{
					// This is the comp that we will return if we don't
					// find the other one in the list, or it's the one we have
					ILinkableComponent comp = (ILinkableComponent)c;
					if (firstComp == null)
					{
						firstComp = comp;
					}
					if (fCurrentComp == null)
					{
						// With nothing selected yet, the first linkable component in the walking
						// direction is chosen.
						return firstComp;
					}
					else if (found)
					{
						return comp;
					}
					else if (comp == fCurrentComp)
					{
					    found = true;
					}
				}
			}
			// Reached when the current component was the last one in this direction, or is no
			// longer in the grid. Selection then wraps to the first linkable component.
			return firstComp;    // at either the end or top of the list!			
		}
	}
	
	private class LinkableLabel extends JLabel implements ILinkableComponent
	{
		private MetricPrefix fPath;
		public LinkableLabel(String string, int center, MetricPrefix path)
		{
			super(string, center);
			fPath = path;
		}
		
		public void createDefaultBorder()
		{
			setBorder(BorderFactory.createEtchedBorder());			
		}
		
		public void createSelectedBorder()
		{
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEtchedBorder(),
					WilyBorderFactory.getDefaultDarkSelectionBorder()));
		}		

		public void jumpToHyperlink()
		{
			ApplicationGridTypeViewer.jumpToHyperlink(fPath, fHelper);
		}

		public MetricPrefix getMetricPrefix()
		{
			return fPath;
		}
	}

}
