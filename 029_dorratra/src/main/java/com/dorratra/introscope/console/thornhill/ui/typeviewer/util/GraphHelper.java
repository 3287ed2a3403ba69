/*
 * Builds Swing panels and metric viewer figures that graph metric data in the type viewer. The
 * getTitledGraph overloads turn an agent metric into a metric specifier and place a centred title
 * label above the graph inside a BorderLayout panel. getFigure picks a historical or live figure
 * from the query range, sets its data provider and selected-tree-path attributes, and attaches it
 * to a container. It also registers the figure with the helper and, for non-live ranges, runs the
 * historical query last. The tree-path helpers read the single selected Thornhill item from the
 * selection broker, and setMetricDataSource swaps the data source on an existing figure.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.util;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureChangeEvent;
import CH.ifa.draw.framework.FigureChangeListener;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.DatabaseNotAvailableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ESESQLException;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.ResultSetTooBigException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.ui.dataviewer.IHistoricalViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class GraphHelper {

    public static JPanel getTitledGraph(TypeViewerHelper helper, ThornhillAgent agent, AgentMetric metric,
            HistoricalQueryRange historicalQueryRange) {
        // Uses the metric's attribute name as the panel title.
        return getTitledGraph(helper, agent, metric, metric.getAttributeName(), historicalQueryRange);
    }

    public static JPanel getTitledGraph(TypeViewerHelper helper, ThornhillAgent agent, AgentMetric metric,
            String title, HistoricalQueryRange historicalQueryRange) {
        // The agent name and the metric together form the specifier that the data source is built
        // from.
        IMetricSpecifier metricSpec = MetricSpecifierHelper.getMetricSpecifier(agent.getAgentName(), metric);
        return getTitledGraph(helper, metricSpec, title, historicalQueryRange);
    }

    public static JPanel getTitledGraph(TypeViewerHelper helper, IMetricSpecifier metricSpec, String title,
            HistoricalQueryRange historicalQueryRange) {
        IModuleFeedbackChannel feedback = helper.getFeedback();

        JPanel panel = new JPanel(new BorderLayout());
        JLabel label = new JLabel(title, SwingConstants.CENTER);
        panel.add(label, BorderLayout.NORTH);
        // If building the figure throws, the error is logged and the panel is returned holding
        // only its title label, so callers still get a panel to lay out.
        try {
            AMetricViewerFigure figure = getFigure(helper, new MetricDataSource(metricSpec),
                    historicalQueryRange, panel);
            Component component = figure.getComponent();
            panel.add(component, BorderLayout.CENTER);
        } catch (Exception e) {
            feedback.error(Messages.getString("GraphHelper.CreateGraphError_Log"), e); //$NON-NLS-1$
        }

        return panel;
    }

    public static AMetricViewerFigure getFigure(
            TypeViewerHelper helper, 
            Metric[] metrics,
            HistoricalQueryRange historicalQueryRange,
            JPanel panel) throws MetricNotFoundException, ServerNotAvailableException, DatabaseNotAvailableException, ResultSetTooBigException, ESESQLException, ESEPermissionException, NameException, InvocationTargetException, InterruptedException, ESEDescriptorException{
        
        // All the given metrics are combined into one data source, so they share a single figure.
        return getFigure(helper, getMetricDataSourceForMetrics(metrics), historicalQueryRange, panel);
    }
    
    public static AMetricViewerFigure getFigure(
            TypeViewerHelper helper,
            MetricDataSource metricDataSource,
            HistoricalQueryRange historicalQueryRange,
            JPanel panel) throws ServerNotAvailableException, DatabaseNotAvailableException, ResultSetTooBigException, ESESQLException, ESEPermissionException, NameException, InvocationTargetException, InterruptedException, ESEDescriptorException{
        
        IUserInterfaceServices uiServices = helper.getUserInterfaceServices();
        IDataViewerServices dataViewerServics = uiServices.getDataViewerServices();

        AMetricViewerFigure figure;
        
        // A null range or one marked live gives a LiveGraphViewerFigure. Only a non-live range
        // creates a historical figure, and only that figure gets the HistoricalQueryRange
        // attribute.
        if (historicalQueryRange != null && !historicalQueryRange.isLive()) {
            figure = new HistoricalGraphMetricViewerFigure(dataViewerServics, panel);
            figure.setAttribute("DataProvider", metricDataSource);
            figure.setAttribute("HistoricalQueryRange", historicalQueryRange);
        } else {
            figure = new LiveGraphViewerFigure(dataViewerServics, panel);
            figure.setAttribute("DataProvider", metricDataSource);
        }

        // Both tree-path attributes come from the current selection. Each is null when there is no
        // broker or no single Thornhill item with a matching path type.
        figure.setAttribute("CurrentSelectedTreeItemPath", getTreeItemPath(helper.getGenericServices().IGenericServices_getSelectionBroker()));
        figure.setAttribute("CurrentSelectedTreeItemDisplayPath", getCETreeItemDisplayPath(helper.getGenericServices().IGenericServices_getSelectionBroker()));

        // A FigureAlreadyReleasedException from hiding the labels is ignored, and setup carries
        // on.
        try {
            figure.setLabelsVisible(false);
        } catch (FigureAlreadyReleasedException e) {
        }
        // The listener given here has only empty handlers, so figure change events cause no action
        // from this class.
        figure.addToContainer(new DummyFigureChangeListener());
        helper.addTrackedFigure(figure);

        // Repeats the earlier range test, so the cast is only reached for figures created as
        // HistoricalGraphMetricViewerFigure. The query runs after the provider, range, container
        // and helper registration are all in place.
        if (historicalQueryRange != null && !historicalQueryRange.isLive()) {
            ((HistoricalGraphMetricViewerFigure) figure).refreshQuery();// perform
                                                                        // the
                                                                        // query
        }
        return figure;
    }

    /**
     * Delegates to the throwing overload, then overwrites the two tree-path attributes with the
     * caller's values instead of those taken from the selection. If creation throws, the exception
     * goes no further and null is returned.
     */
    public static AMetricViewerFigure getFigure(
            TypeViewerHelper helper,
            MetricDataSource metricDataSource,
            HistoricalQueryRange historicalQueryRange,
            String ceTreeItemPath,
            String ceTreeItemDisplayPath,
            JPanel panel){
        AMetricViewerFigure figure = null;
       
        try {
            figure = getFigure(helper, metricDataSource, historicalQueryRange, panel);
            figure.setAttribute("CurrentSelectedTreeItemPath", ceTreeItemPath);
            figure.setAttribute("CurrentSelectedTreeItemDisplayPath", ceTreeItemDisplayPath);
            
        } catch (Exception e) {
     }
   
        
        return figure;
    }
    
    /**
     * Returns a path only when exactly one ThornhillItemSelectable is selected and its user object
     * is a customer experience metric path or a ThornhillMetricPath, checked in that order. In
     * both cases the result is the metric prefix's full path URL; every other case returns null.
     */
    public static String getTreeItemPath(SelectionBroker broker){
        if (broker != null) {
            Selection selection = broker.getCurrentSelection();
            if(selection.selectableTypeCount("ThornhillItemSelectable", true) == 1){
                AThornhillItemSelectable thornhillItemSelectable = (AThornhillItemSelectable) selection.getFirstSelectableByType("ThornhillItemSelectable");
                IThornhillItem item = (IThornhillItem)thornhillItemSelectable.getUserObject();
                if(item instanceof ThornhillCustomerExperienceMetricPath){
                    return ((ThornhillCustomerExperienceMetricPath) item).getMetricPrefix().getFullPathURL();
                } 
                if(item instanceof ThornhillMetricPath){
                    return ((ThornhillMetricPath) item).getMetricPrefix().getFullPathURL();
                }
                
            }
        }
        return null;
    }
    /**
     * Produces the display form of getTreeItemPath by replacing the fixed token with "Customer
     * Experience". It returns null when the broker is null or no path is found.
     */
    public static String getCETreeItemDisplayPath(SelectionBroker broker){
        if (broker != null) {
           
            String selectedItemPath = getTreeItemPath(broker);
            if(selectedItemPath != null)
                return selectedItemPath.replace("kmuerxnjasdfgdfhjwerhgiusadfoiuoherg", "Customer Experience");
        }
        return null;
        
    }
    


    /**
     * Every callback is empty; getFigure passes an instance of this class to addToContainer.
     */
    static class DummyFigureChangeListener implements FigureChangeListener {

        public void figureInvalidated(FigureChangeEvent e) {
        }

        public void figureChanged(FigureChangeEvent e) {
        }

        public void figureRemoved(FigureChangeEvent e) {
        }

        public void figureRequestRemove(FigureChangeEvent e) {
        }

        @Override
        public void figureRequestUpdate(FigureChangeEvent e) {
            
        }

    }

    /**
     * Builds one specifier covering the whole metrics array and wraps it as a single data source.
     */
    public static MetricDataSource getMetricDataSourceForMetrics(Metric[] metrics) {
        return new MetricDataSource(MetricSpecifierHelper.getMetricSpecifier(metrics));
    }

    /**
     * Replaces the DataProvider attribute on an existing figure. Historical figures then rerun
     * their query; other figures only get the attribute change.
     */
    public static void setMetricDataSource(Figure graphFigure, 
            MetricDataSource metricDataSource) throws ServerNotAvailableException, DatabaseNotAvailableException, ResultSetTooBigException, ESESQLException, ESEPermissionException, NameException, InvocationTargetException, InterruptedException {
        graphFigure.setAttribute("DataProvider", metricDataSource); 
        
        if (graphFigure instanceof IHistoricalViewerFigure) {
            ((IHistoricalViewerFigure) graphFigure).refreshQuery();
        }
    }
}
