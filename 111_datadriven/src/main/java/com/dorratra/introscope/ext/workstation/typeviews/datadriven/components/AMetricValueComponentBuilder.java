/*
 * Base for builders whose component shows a single live metric value. createComponent resolves the
 * element's metric specifier, gets a display component from the subclass and attaches a handler
 * that starts an asynchronous query as soon as it is constructed. Results come back through
 * handleData, which updates the display on the Swing event thread only when exactly one metric
 * matched. Calling tearDown on the returned tree node closes the query's result set.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public abstract class AMetricValueComponentBuilder extends AComponentBuilder
{
    public AMetricValueComponentBuilder (String type, TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem selectedItem)
    {
        super(type, helper, historicalRange, prefix, selectedItem);
    }
    
    /**
     * Final so every subclass gets the same query wiring. Without a helper, a placeholder label is
     * shown, no query is started and the node's handler is null. The specifier is resolved first,
     * so a bad document fails before any component is created.
     */
    public final TypeViewTreeNode createComponent (Element documentElement) throws BadDocumentException
    {
        IMetricSpecifier spec = getMetricSpecifier(documentElement);
        JComponent c = null;
        MetricDataHandler handler = null;
        
        if (getHelper() != null)
        {
            IDataValueComponent text = createDataValueComponent(documentElement);
            handler = new MetricDataHandler(spec, text);
            c = text.getComponent();
        }
        else
        {
            c = new JLabel("<Metric Value>");
        }

        return new MetricValueTreeNode(c, documentElement, handler);
    }
    
    protected abstract IDataValueComponent createDataValueComponent (Element documentElement) throws BadDocumentException;
    
    /**
     * Supplied by subclasses: setValue receives each new single-metric value on the event thread,
     * and getComponent returns the widget placed in the tree node.
     */
    protected interface IDataValueComponent
    {
        public void setValue (IMetricDataValue data);
        public JComponent getComponent ();
    }

    private class MetricValueTreeNode extends TypeViewTreeNode
    {
        private MetricDataHandler fHandler;

        public MetricValueTreeNode (JComponent c, Element e, MetricDataHandler h)
        {
            super(c, e);
            fHandler = h;
        }

        /**
         * A null handler means no query was started, so there is nothing to close.
         */
        public void tearDown ()
        {
            if (fHandler != null)
            {
                fHandler.tearDown();
            }
        }
    }
    
    private class MetricDataHandler implements IMetricDataNotification
    {
        private IMetricSpecifier fSpec;
        private IDataValueComponent fComponent;
        private AsyncMetricDataResultSet fResultSet;
        
        /**
         * The query runs as a task on the helper's async executor rather than on the calling
         * thread, and the result set is also registered with the helper. fSpec keeps the specifier
         * as passed in, which is what the debug message prints.
         */
        public MetricDataHandler (IMetricSpecifier spec, IDataValueComponent component)
        {
            fSpec = spec;
            fComponent = component;
            final TypeViewerHelper helper = getHelper();
            fResultSet = new AsyncMetricDataResultSet(helper.getMainPostOffice(), this);
            
       		// The converted specifier is used only to build the query; fSpec is not changed.
       		if (getSelectedItem() instanceof IAgentItem && ((IAgentItem)getSelectedItem()).getOwningThornhillAgent().isBusinessApplicationMetricAgent()) {
              	spec = AppMetricSpecifierFactory.forMetricSpecifier(spec);
            }
            // The range is read here, so a later setHistoricalRange call does not change what is
            // passed to this query.
            final MetricDataQuery query = new MetricDataQuery(spec, getHistoricalRange());
            
            Runnable queryRunnable = new Runnable(){

                public void run()
                {
                    try
                    {                        
                        // Failures inside the task go to the feedback channel as errors, because
                        // no caller is waiting for the result.
                        helper.getMetricDataManager().executeAsyncQuery(helper.getSessionToken(), query, fResultSet);
                    }
                    catch (Exception e)
                    {
                        helper.getFeedback().error(e);
                    }                    
                }                
            };
            
            try
            {
                helper.executeAsync( queryRunnable );
            }
            catch (InterruptedException e)
            {
                helper.getFeedback().error(e);
            }
            // The result set is registered with the helper even if handing off the task was
            // interrupted.
            helper.addAsyncMetricDataResultSet( fResultSet );                          
        }
        
        public void tearDown ()
        {
            fResultSet.close();
        }
        
        /**
         * More than one match logs a debug message naming the builder type and specifier and
         * leaves the display unchanged; zero matches also leave it unchanged.
         */
        public void handleData (ITimeslicedResultSet incomingData) throws ConnectionException
        {
            if (incomingData.getCount() > 1)
            {
                getHelper().getFeedback().debug(MessageFormat.format(
                    Messages.getString("AMetricValueComponentBuilder.MultipleMetricsMatched"),
                    getType(), fSpec));
            }
            else if (incomingData.getCount() == 1)
            {
                MetricData data = incomingData.iterator().next();
                final IMetricDataValue value = data.getDataValue();
                // handleData may run off the event thread, so the Swing update is queued with
                // invokeLater and the value is captured in a final local.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        fComponent.setValue(value);
                    }
                });
            }            
        }
        
        /**
         * Nothing happens on completion; the last value shown stays on screen.
         */
        public void queryComplete () throws ConnectionException
        {
        }
        
        public void reportException (Exception e) throws ConnectionException
        {
            getHelper().getFeedback().error(e);
        }
    }
}
