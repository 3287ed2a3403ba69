/*
 * Shows one chosen transaction trace, together with the traces correlated to it, as a
 * caller/callee tree, a bar chart and a detail pane. noticeInitialized sets up the shared
 * CrossprocessUtils helpers and reads preferences, then initGUI builds the widgets that every
 * later call uses. displayTransactionTraceData stores the chosen trace, may fetch correlated
 * traces from the server and orders them into a CrossProcessTraceTreeModel.
 * refreshTransactionTraceData then recounts resource names, rebuilds the JTree from that model and
 * redraws the chart. teardown nulls the widgets and data, so no view call should follow it.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.CallerCalleeSorter;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.CrossProcessTraceTreeModel;
import com.dorratra.introscope.util.TreeDataModel;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CrossprocessTransactionTraceViewer
	extends ATransactionTraceViewer
{
    private static final long serialVersionUID = 3251459255373871040L;

    /**
     * Key looked up in the persistent workstation properties to name the web-service node; the
     * default below is used when the key is absent.
     */
    private static final String kWebServiceNodeName = "com.dorratra.introscope.soa.webservices.node.name";
    private static final String kWebServiceNodeNameDefault = "WebServices";
    
    /**
     * The trace handed to displayTransactionTraceData; convertTreeNode compares node data against
     * it by reference to decide which tree node starts selected.
     */
    private TransactionTraceData			        fSelectedTransactionTraceData;
    /**
     * Holds the chosen trace at index 0 and any correlated traces after it; populateNodeNameHash
     * walks all of them.
     */
    private TransactionTraceData[]					fTransactionTraceData;
    private CrossprocessTree            		    fTree;
    private CrossprocessTraceChartPanel 		    fChartPanel;
    private CrossprocessInfoPanel	        		fDetailViewPane;
    private CrossprocessSelectionPanel              fSelectionPanel;

	private JPopupMenu								fTreePopup;
	private CrossProcessTraceTreeModel				fDataModel;
	private VisualizerNavigationAction				fNavigationAction;
	private String									fWeddingCakeTabName;
    
    // map of <String resource name, Integer count>
    private HashMap<String, Integer>				fNodeNames = new HashMap<String, Integer>(); 
    
    /**
     * The localizer, fonts and output are installed on CrossprocessUtils before initGUI runs,
     * because the labels and the popup text built there use makeString, getBoldFont and
     * getLocalizer. Both duration options default to 0 when their property cannot be read.
     */
    protected void noticeInitialized()
    {
    		CrossprocessUtils.initLocalizer(fGenericServices.IGenericServices_getStringLocalizer());
        CrossprocessUtils.initFonts(getFont());
        CrossprocessUtils.initOutput(fGenericServices.IGenericServices_getModuleFeedback());
        
        setName(CrossprocessUtils.makeString("CorrelatedThreadsView")); 
        fWeddingCakeTabName = CrossprocessUtils.makeString("TraceView");
        
        IndexedProperties iwsProperties = getTransactionTracerUserInterface().getConsole().getPreferences().getPersistentProperties();

        CrossprocessSelectionPanel.setDurationOptions(
        	iwsProperties.safeGetIntProperty("introscope.workstation.traceview.crossprocess.duration.full", 0, fGenericServices.IGenericServices_getModuleFeedback(), CrossprocessUtils.getLocalizer()), 
        	iwsProperties.safeGetIntProperty("introscope.workstation.traceview.crossprocess.duration.net", 0, fGenericServices.IGenericServices_getModuleFeedback(), CrossprocessUtils.getLocalizer())
        	);
        CrossprocessUtils.setWebServiceNodeName(iwsProperties.getProperty(kWebServiceNodeName, kWebServiceNodeNameDefault));
        
        // Only one trace is shown at a time; displayTransactionTraceData uses only the first
        // element of its argument.
        setMultipleTransactionViewingSupported(false);
        initGUI();
        fGenericServices.IGenericServices_getModuleFeedback().debug("Sequence view initialized.");
    }
    
	public void displayTransactionTraceData(TransactionTraceData[] traceData)
	{
        SwingAssertion.assertSwingSafe();
		
		// Only traceData[0] is used; an empty array fails here with
		// ArrayIndexOutOfBoundsException, and the call must come on the Swing thread.
		fSelectedTransactionTraceData = traceData[0];
		fTransactionTraceData = new TransactionTraceData[] { traceData[0] };

	
		// We can't display correlated traces if we are viewing file based traces.
		if (!getTransactionTraceViewController().getTransactionTraceDataModel().isLoadedFromFile() && fTransactionTraceData.length == 1) {
			setCorrelatedTraces(fSelectedTransactionTraceData);
		}
		
		fDataModel = new CrossProcessTraceTreeModel(fTransactionTraceData);

		// The tree and chart are rebuilt only when ordering reports success; otherwise the
		// previous view stays on screen even though fDataModel has already been replaced.
		if (fDataModel.order(new CallerCalleeSorter())) {
			refreshTransactionTraceData();
		}
		
	}
    
    /**
     * Builds the array as the chosen trace followed by the correlated ones, e.g. two correlated
     * traces give a length-3 array. If any caught exception occurs, fTransactionTraceData keeps
     * its previous single-trace value, and that value is returned.
     */
    protected TransactionTraceData[] setCorrelatedTraces(TransactionTraceData transactionTraceData) 
    {
        if (transactionTraceData != null)
        {
            try 
            {      
                TransactionTraceData[] correlatedTraceData = getCorrelatedTraces(transactionTraceData);
                
                int len = correlatedTraceData.length + 1;
                TransactionTraceData [] allTracesData = new TransactionTraceData[len];
                
                allTracesData[0] = fSelectedTransactionTraceData;
                System.arraycopy(correlatedTraceData, 0, allTracesData, 1, correlatedTraceData.length);
                
                fTransactionTraceData = allTracesData;

            } catch (QueryException qe) {
            		fGenericServices.IGenericServices_getModuleFeedback().verbose(qe);
                fGenericServices.IGenericServices_getModuleFeedback().info(qe.toString());
            } catch (ConnectionException ce) {
            		fGenericServices.IGenericServices_getModuleFeedback().info("Server disconnecting while querying for correlated traces", ce);
            		// A lost connection is logged and also makes the whole user interface exit
            		// asynchronously.
            		getTransactionTracerUserInterface().getThornhillUserInterface().exitAsync();
			} catch (IllegalSessionException ise) {
				fGenericServices.IGenericServices_getModuleFeedback().verbose(ise);
            }
        }
        
        return fTransactionTraceData;
    }
      
  	/**
  	 * The name counts must be rebuilt before populateTreeModel, because convertTreeNode hands
  	 * fNodeNames to every node's data. The node that populateTreeModel marks as selected is then
  	 * passed to the chart after it redraws.
  	 */
  	public void refreshTransactionTraceData() {
		SwingAssertion.assertSwingSafe();

  		populateNodeNameHash();
  		
  		CrossprocessTree.CrossprocessUITreeModel rmodel = fTree.getModel();
  		
  		populateTreeModel(rmodel);
  		fChartPanel.updateBarChart();
  		fTree.expandAll();
  		fChartPanel.selectTreeNode(rmodel.getSelectedNode());
  		
  		validate();
  	}
  	
    public void teardown() 
    {
    		fTree.getTree().getUI().uninstallUI(null);
    	
        fTree        	  = null;
        fChartPanel  	  = null;
        fDetailViewPane   = null;
        fNodeNames 		  = null;
        fTransactionTraceData = null;
        fSelectedTransactionTraceData = null;
        fSelectionPanel = null;
		fDataModel = null;
		fTreePopup = null;
    }

    public void noticeDurationUnitsChange(TimeUnitsHelper timeUnits) {
    		super.noticeDurationUnitsChange(timeUnits);
    	
    		// This returns early when the tree has not been built or has been torn down, so a
    		// units change at those times does nothing beyond the superclass work.
    		if (fTree == null || fTree.getModel() == null || fTree.getModel().getRoot() == null)
    				return;
    		
		// Every node in the tree recomputes its duration in the new units before the chart is
		// redrawn once.
		Enumeration e = ((DefaultMutableTreeNode) fTree.getModel().getRoot()).preorderEnumeration();
		while (e.hasMoreElements()) 
		{
			DefaultMutableTreeNode mn = (DefaultMutableTreeNode) e.nextElement();
			CrossprocessTreeData td = (CrossprocessTreeData) mn.getUserObject();
			
			td.resetDuration(timeUnits);
		}
		
		fChartPanel.updateBarChart();
		
		revalidate();
	}

	/**
	 * Walks every node in preorder and selects any whose trace equals ttd, comparing with equals;
	 * if several match, the last one visited stays selected.
	 */
	public void selectTrace(TransactionTraceData ttd)
	{
		Enumeration e = ((DefaultMutableTreeNode) fTree.getModel().getRoot()).preorderEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode mn = (DefaultMutableTreeNode) e.nextElement();
			CrossprocessTreeData td = (CrossprocessTreeData) mn.getUserObject();
			
			if (ttd.equals(td.getTraceData()))
			{
				fTree.getModel().setSelectedNode(td);
				fChartPanel.selectTreeNode(td);
				
				fTree.getTree().requestFocusInWindow();
			}
		}
	}
	
    /**
     * Layout: a title row with the label on the left and the selection panel on the right, above a
     * vertical split. The split's top holds the tree beside the detail pane, with its divider at
     * 600 pixels, and its bottom holds the chart, with its divider at 200 pixels.
     */
    private void initGUI()
    {
        SwingAssertion.assertSwingSafe();
        
        // the whole plugin
        setBorder(new EmptyBorder(2, 2, 2, 2));
        setLayout(new BorderLayout());
        
        // the title row
        JPanel titlePanel = new JPanel(new BorderLayout());
		
        JLabel prefixLabel = new JLabel( CrossprocessUtils.makeString("Tree_Panel_Title"));
        prefixLabel.setFont(CrossprocessUtils.getBoldFont());
        
        titlePanel.add(prefixLabel, BorderLayout.WEST);

        // the trace hierarchy view
        fTree = new CrossprocessTree(this);
        JScrollPane treePane = new JScrollPane(fTree.getTree());
        	    
        // options for display
	    fSelectionPanel = new CrossprocessSelectionPanel(this);
        titlePanel.add(fSelectionPanel, BorderLayout.EAST);

        // This reads fWeddingCakeTabName, which noticeInitialized sets before calling initGUI.
        makeTreePopupMenu();
         
        // detail viewing pane
        fDetailViewPane = new CrossprocessInfoPanel();
        
        JSplitPane leftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, fDetailViewPane);
        leftRightSplitPane.setDividerLocation(600);
        leftRightSplitPane.setOneTouchExpandable(true);
               
        // bar chart view
        fChartPanel = new CrossprocessTraceChartPanel(fTree);
        
        JSplitPane topBottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftRightSplitPane, fChartPanel);
        topBottomSplitPane.setDividerLocation(200);
        topBottomSplitPane.setOneTouchExpandable(true);

        // assemble all together
        add(titlePanel, BorderLayout.NORTH);
        add(topBottomSplitPane, BorderLayout.CENTER);
    }
   
    private void populateTreeModel(CrossprocessTree.CrossprocessUITreeModel treeModel) {
		// The root is converted and installed in the model, then its descendants are added
		// depth-first, so each data-model node gets exactly one JTree node.
		TreeDataModel.Node rootNode = fDataModel.getRootNode();
		// the root of the JTree is built from the root node of the data model
		DefaultMutableTreeNode jRoot = convertTreeNode(rootNode, treeModel);
		treeModel.setRoot(jRoot);

		// recurse on this tree
		populateTreeModel(treeModel, rootNode, jRoot);
	}
	
	/**
	 * Children are added in the order the data model holds them, which CallerCalleeSorter set in
	 * displayTransactionTraceData.
	 */
	private void populateTreeModel(CrossprocessTree.CrossprocessUITreeModel treeModel, TreeDataModel.Node parent, DefaultMutableTreeNode jParent) 
	{
		Iterator<TreeDataModel.Node> iter = parent.getChildren().iterator();
		
		while (iter.hasNext()) {
			TreeDataModel.Node node = iter.next();
			
			DefaultMutableTreeNode jNode = convertTreeNode(node, treeModel);
			jParent.add(jNode);
			
			populateTreeModel(treeModel, node, jNode);
		}
	}
    
	/**
	 * Each node wraps its trace together with the UI model, the shared name counts and the current
	 * time units. It is marked selected when its underlying data is the same object as the chosen
	 * trace.
	 */
	private DefaultMutableTreeNode convertTreeNode(TreeDataModel.Node node, CrossprocessTree.CrossprocessUITreeModel rmodel) {
		CrossprocessTreeData data = new CrossprocessTreeData(
			(TransactionTraceData) node.getUnderlyingData(), rmodel, fNodeNames, fTimeUnits
			);
				
		data.setOrphan(node.isOrphan());
		
		if (fSelectedTransactionTraceData == (TransactionTraceData) node.getUnderlyingData()) 
			rmodel.setSelectedNode(data);
		
		return new DefaultMutableTreeNode(data);
	}
    
    /**
     * Example: trace A's root "X" has one child "Y", which has two children, so the walk counts
     * X:1 and Y:1 and stops at Y. A second trace whose root is "X" with no children raises X to 2.
     */
    private void populateNodeNameHash()
    {
		// create a map of resource names and the count of the number of times each one appears
		// along the single-child chain below each trace's root component
		fNodeNames = new HashMap<String, Integer>();
		for (int i = 0; i < fTransactionTraceData.length; ++i) {
		    TransactionComponentData root = fTransactionTraceData[i].getRootComponent();
		    
		    while (root != null) {
	    		String resource = root.getResource();
	    		Integer count = fNodeNames.get(resource);
	    		int cint = (count == null ? 0 : count.intValue());
	    		// The pre-increment makes the first sighting of a resource store 1, not 0.
	    		fNodeNames.put(resource, new Integer(++cint));
	
		    		if (1 == root.getSubNodeCount()) { 
	    			root = (TransactionComponentData) root.getSubNode(0);
	    		} else {
	    			break;
	    		}
	    }
		}
    }
    
	protected CrossprocessTree getTreePanel()
	{
		return fTree;
	}

	protected CrossprocessTraceChartPanel getChartPanel()
	{
		return fChartPanel;
	}

	protected CrossprocessInfoPanel getDetailViewPane()
	{
		return fDetailViewPane;
	}

	private void makeTreePopupMenu()
	{
		fTreePopup = new JPopupMenu();
		
		// The action starts with no viewer and no trace; showPopup fills in both before the menu
		// is shown.
		fNavigationAction = new VisualizerNavigationAction(null, null);
		JMenuItem navigationMenuItem = new JMenuItem();
		navigationMenuItem.setAction(fNavigationAction);
		navigationMenuItem.setText("Open_In_Trace_View");
		
		// The visible label is the localized format string filled with the trace-view tab name.
		navigationMenuItem
			.setText(
				CrossprocessUtils.getLocalizer()
					.IStringLocalizer_getFormattedLocalizedString(
							"TraceNavigationItemName", 
							fWeddingCakeTabName));
		fTreePopup.add(navigationMenuItem);
	}

	/**
	 * The target viewer is looked up by tab name on the first popup and kept in the action for
	 * later popups.
	 */
	protected void showPopup(Component component, int x, int y)
	{
		if (fNavigationAction.getTransactionTraceViewer() == null) {
			ATransactionTraceViewer viewer = 
				getTransactionTraceViewController().getTraceViewer(fWeddingCakeTabName);
			fNavigationAction.setTransactionTraceViewer(viewer);
		}

		TreePath tp = fTree.getTree().getPathForLocation(x, y);
		// The menu is shown only when the click lands on a tree row; the action first receives
		// that row's trace so that navigation opens the clicked trace.
		if (tp != null) {
		
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) tp.getLastPathComponent();
			if (node != null) {
				CrossprocessTreeData data = (CrossprocessTreeData)node.getUserObject();
				fNavigationAction.setTransactionTraceData(data.getTraceData());
				
				fTreePopup.show(component, x, y);
			}
		}
	}
}
