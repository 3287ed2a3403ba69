package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.GraphHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Type viewer that charts a response time metric and, if available, a rate metric
 * of a metric path.
 */
public class ComponentTypeViewer implements ITypeViewer {
	
    private TypeViewerHelper fHelper;
    
    private JPanel fPanel;
    
    /**
     * Construct a new ComponentTypeViewer.
     * @param userInterface the app's UI services
     */
    public ComponentTypeViewer(final IUserInterfaceServices userInterface) {
        fHelper = new TypeViewerHelper(userInterface, this);
        fPanel = new JPanel(new BorderLayout());
    }
    
    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#getName()
     */
    public String getName() {
        return Messages.getString("ComponentTypeViewer.OverviewTxt");
    }

    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#isSupported(com.dorratra.introscope.console.thornhill.manager.IThornhillItem)
     */
    public boolean isSupported(final IThornhillItem item) {

        // Only metric path items with a response time metric are supported. displayItem relies on
        // this check having found one.
        if((Object) item.getType() instanceof MetricPathItemType) {
            //now check it for a compatible metric. for now, we use the hardcoded response time
            //metric to be compatible.
            
            final ThornhillMetricPath path = (ThornhillMetricPath)item;
            final ThornhillMetric metric = getResponseTimeMetric(path);
            if(metric != null)
                return true;
        }
        return false;
    }
    
    
    /**
     * Find a metric on the given metric path which is compatible 
     * with this TypeViewer. On the agent side, we look for either 'Average Response Time (ms)',
     * or 'Average Method Invocation Time (ms)', and return the one we find first.
     * 
     * @param path the path to look on
     * @return the compatible metric, or null, if not found.
     */
    private ThornhillMetric getResponseTimeMetric(final ThornhillMetricPath path) {
        
        // The response time name is tried first, so when both metrics exist the invocation time
        // metric is never charted.
        ThornhillMetric metric = findMetric(path, "Average Response Time (ms)");
        if(metric != null)
            return metric;
        
        metric = findMetric(path, "Average Method Invocation Time (ms)");

        return metric;
    }
    
    
    /**
     * Find a rate metric to chart. Try responses per interval, then
     * responses per second, then method invocations, and then
     * responses per second again.
     * 
     * @param path the path to look on
     * @return a throughput metric if found, or null.
     */
    private ThornhillMetric getRateMetric(final ThornhillMetricPath path) {
        // Names come from the message bundle and are tried in order; the first one found wins, and
        // null means only the response time graph is shown.
        ThornhillMetric metric = findMetric(path, Messages.getString("ComponentTypeViewer.ResponsesPerIntervalMetric"));
        if(metric != null)
            return metric;
        metric = findMetric(path, Messages.getString("ComponentTypeViewer.ResponsesPerSecondMetric"));
        if(metric != null)
            return metric;
        metric = findMetric(path, Messages.getString("ComponentTypeViewer.MethodInvocationsMetric"));
        if(metric != null)
            return metric;
            
        metric = findMetric(path, Messages.getString("ComponentTypeViewer.ResponsesPerSecondMetric"));
        return metric;
    }
    
    
    /**
     * See if the given ThornhillMetricPath has the attribute.  When we look on
     * the Agent itself, we use the prefix.
     * 
     * @param path a valid path
     * @param attribute an attribute for which we look
     * @return the metric if found, null otherwise.
     */
    private ThornhillMetric findMetric(final ThornhillMetricPath path, final String attribute) {
        try {
            final ThornhillAgent agent = path.getOwningThornhillAgent();
            // The metric name is joined with the path's agent prefix, so lookups stay within this
            // path on the owning agent.
            AgentMetric attr = AgentMetric.getAgentMetric(path.getAgentMetricPrefix(), attribute);
            return agent.findThornhillMetricFromPartalMetric(attr);
        } catch (MetricNotFoundException e) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#getComponent()
     */
    public Component getComponent() {
        return fPanel;
    }

    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#displayItem(com.dorratra.introscope.console.thornhill.manager.IThornhillItem, com.dorratra.introscope.util.HistoricalQueryRange)
     */
    public void displayItem(final IThornhillItem item, 
            final HistoricalQueryRange historicalRange) {
        
        final ThornhillMetricPath path = (ThornhillMetricPath)item;
        // Two rows with columns computed from the count: one graph fills the top row and leaves
        // the bottom empty; two graphs stack in one column.
        final JPanel grid = new JPanel(new GridLayout(2, 0));
        
        // Never null when isSupported() returned true for this item, which the next line depends
        // on.
        ThornhillMetric metric = getResponseTimeMetric(path);
        
    	AgentMetric attr = metric.getAgentMetric();
        JComponent graph = GraphHelper.getTitledGraph(fHelper,
        	path.getOwningThornhillAgent(), attr, attr.getAttributeName(), historicalRange);
        grid.add(graph);
        
        
        metric = getRateMetric(path);
        if(metric != null) {
        	attr = metric.getAgentMetric();
        	graph = GraphHelper.getTitledGraph(fHelper, 
        		path.getOwningThornhillAgent(), attr, attr.getAttributeName(), historicalRange);
        	grid.add(graph);
        }
        
        
        // The grid is rebuilt on every call, so old graphs are dropped before the new ones are
        // added.
        fPanel.removeAll();
        fPanel.add(grid, BorderLayout.CENTER);
    }

    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#teardown()
     */
    public void teardown() {
    }

    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#reset()
     */
    public void reset() {
    }

    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#getTabOrder()
     */
    public float getTabOrder() {
        // 20 is well below DEFAULT_PLUGIN_TAB_ORDER (200), so this tab sorts among the built-in
        // tabs, ahead of plugin tabs.
        return 20;
    }
    
    /**
     * {@inheritDoc}
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#isEnabled()
     */
    public boolean isEnabled() {
        return true;
    }
}
