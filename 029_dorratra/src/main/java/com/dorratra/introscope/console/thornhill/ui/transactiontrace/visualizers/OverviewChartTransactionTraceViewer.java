/*
 * Shows a pie chart of how one transaction trace's time divides among resource names, below a
 * header pane. noticeInitialized builds the header and chart once. displayTransactionTraceData
 * takes the first trace it is given and records it in fTransactionTraceData. It walks that trace's
 * component tree, summing net durations per resource into an insertion-ordered map. The map
 * becomes parallel arrays of percentages and labels, which feed a fresh chart data source, and
 * then percentage labels are redrawn. refreshTransactionTraceData repeats the aggregation for the
 * stored trace, and teardown clears it so later refreshes do nothing.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartLabel;
import com.klg.jclass.chart.JCChartLabelManager;
import com.klg.jclass.chart.JCDataIndex;
import com.klg.jclass.chart.JCFillStyle;
import com.klg.jclass.chart.JCPieChartFormat;
import com.klg.jclass.chart.data.JCDefaultDataSource;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Display a TransactionTraceData object using a JClass JCChart Pie Chart.
 */
public class OverviewChartTransactionTraceViewer 
    extends ATransactionTraceViewer 
{
    private static final long serialVersionUID = 3379333729000031841L;

    private HeaderPane fHeaderPane;
    
    /* currently displayed transaction trace data */
    private TransactionTraceData fTransactionTraceData = null;
    
    private JCChart fPieChart;
    
    /**
     * Preferred height of the chart area, applied on each new display.
     */
    private static int kHeight = 400;
    
    protected void noticeInitialized() 
    {
        // Multiple traces are accepted, but only the first one is charted.
        setMultipleTransactionViewingSupported(true);
        setBorder(new EmptyBorder(2, 2, 2, 2));
        setLayout(new BorderLayout());
        fHeaderPane = new HeaderPane(fGenericServices.IGenericServices_getStringLocalizer());
        add(fHeaderPane, BorderLayout.NORTH);
        
        AccessibilityUtils.setWilyOnFocusBorder(fHeaderPane);

        this.setLayout(new BorderLayout());
        fPieChart = new JCChart(11);
        fPieChart.getHeader().setVisible(false);
        fPieChart.getFooter().setVisible(false);
        fPieChart.getLegend().setVisible(true);
        fPieChart.getLegend().setAnchor(1);
        ChartDataView dataView = fPieChart.getDataView(0);
        dataView.setDataSource(new JCDefaultDataSource(null,
                                                       null,
                                                       null,
                                                       null,
                                                       Messages.getString("OverviewChartTransactionTraceViewer.CumulativeDurationsLabel")));
        // The cast to JCPieChartFormat relies on the chart having been created as a pie chart
        // above.
        JCPieChartFormat pieChartFormat = (JCPieChartFormat)fPieChart.getDataView(0).getChartFormat(11);
        pieChartFormat.setOtherLabel(Messages.getString("OverviewChartTransactionTraceViewer.OtherLabel"));
        pieChartFormat.setThresholdValue(9);
        pieChartFormat.setThresholdMethod(0);
        pieChartFormat.setSortOrder(0);
        // The grouped "other" slice gets a localized label above and a red fill here.
        JCFillStyle otherFillStyle = pieChartFormat.getOtherStyle().getFillStyle();
        otherFillStyle.setColor(Color.red);
        add(fPieChart, BorderLayout.WEST);
    }

    /**
     * @param chart
     */
    public void addChartLabels(JCChart chart)
    {
        JCChartLabelManager labelManager = chart.getChartLabelManager();
        // Old labels are removed first so repeated calls don't stack duplicates.
        labelManager.removeAllChartLabels();
        ChartDataView dataView = chart.getDataView(0);
        for (int i=0; i < dataView.getNumSeries(); i++)
        {
            // Each series holds one y value, its percentage, and the label truncates it toward
            // zero. For example, 33.7 becomes "33%".
            Integer percentage =  new Integer(new BigDecimal(dataView.getSeries(i).getY(0)).intValue());
            String labelText = percentage.toString() + "%";
            JCChartLabel chartLabel = new JCChartLabel(labelText);
            chartLabel.setAttachMethod(3);
            // The label is tied to point 0 of series i and drawn with a connecting line.
            chartLabel.setDataIndex(new JCDataIndex(dataView, dataView.getSeries(i), i, 0));
            chartLabel.setConnected(true);
            JLabel labelComp = (JLabel)chartLabel.getComponent();
            labelComp.setOpaque(true);
            labelComp.setForeground(Color.black);
            labelComp.setBorder(BorderFactory.createEtchedBorder());
            labelManager.addChartLabel(chartLabel);
        }
    }
    
    public void displayTransactionTraceData(TransactionTraceData[] data) 
    {
        // Comparison is by identity, so passing the already-shown trace object again redraws
        // nothing; refreshTransactionTraceData covers that case.
        if (data.length >= 1 && data[0] != fTransactionTraceData)         
        {
            // Uses the header pane's current width, which is 0 if it has not yet been laid out.
            fPieChart.getChartArea().setPreferredSize(new Dimension(fHeaderPane.getWidth(), kHeight));
            fTransactionTraceData = data[0];
            fHeaderPane.setData(new TransactionTraceData[]{fTransactionTraceData});
          
            //set for better accessibility
            Component[] componentPairPanels = fHeaderPane.getComponents();
            // Assumes setData has left at least one child in the header pane; its accessible name
            // is copied onto the pane itself.
            if (componentPairPanels[0].getAccessibleContext().getAccessibleName() != null)
                    AccessibilityUtils.setAccessibleName(fHeaderPane, componentPairPanels[0].getAccessibleContext().getAccessibleName());
            
            // A LinkedHashMap keeps resources in first-visit order, so slices and labels line up
            // by index.
            Map transactionAggregateData = new LinkedHashMap();
            generateComponentAggregateMap(fTransactionTraceData.getRootComponent(),
                                          transactionAggregateData);
            double[][]percentageYValues = generateComponentAggregatePercentageList(transactionAggregateData);
            String[] seriesLabels = generateComponentAggregatePercentageLabelList(transactionAggregateData);
            ChartDataView dataView = fPieChart.getDataView(0);
            ((JCDefaultDataSource)dataView.getDataSource()).setData(null, percentageYValues);
            ((JCDefaultDataSource)dataView.getDataSource()).setSeriesLabels(seriesLabels);
            
            // A new data source built from the same arrays replaces the current one on the view.
            dataView.setDataSource(new JCDefaultDataSource(null,
                                                           percentageYValues,
                                                           null,
                                                           seriesLabels,
                                                           Messages.getString("OverviewChartTransactionTraceViewer.CumulativeDurationsLabel")));
            
            // Labels read the series values, so they must be rebuilt after the new data source is
            // installed.
            addChartLabels(fPieChart);
        }
    }
    
    public void refreshTransactionTraceData()
    {
        if (fTransactionTraceData != null)
        {
            // The same aggregation as in display, rerun for the stored trace so changed data is
            // picked up.
            Map transactionAggregateData = new LinkedHashMap();
            generateComponentAggregateMap(fTransactionTraceData.getRootComponent(),
                                          transactionAggregateData);
            double[][]percentageYValues = generateComponentAggregatePercentageList(transactionAggregateData);
            String[] seriesLabels = generateComponentAggregatePercentageLabelList(transactionAggregateData);
            ChartDataView dataView = fPieChart.getDataView(0);
            dataView.setDataSource(new JCDefaultDataSource(null,
                                                           percentageYValues,
                                                           null,
                                                           seriesLabels,
                                                           Messages.getString("OverviewChartTransactionTraceViewer.CumulativeDurationsLabel")));
            addChartLabels(fPieChart);
        }
    }
    
    /**
     * Recursively aggregates the net durations of a component and its called
     * components, keyed by resource name.
     */
    private void generateComponentAggregateMap(TransactionComponentData transactionTraceData, Map aggregateData)
    {               
        // Every node, including each called component, must be non-null.
        Assertion.wilyAssert(transactionTraceData != null);
                
        String key = null;
        //set metric for value key
        key = transactionTraceData.getResource();
        // Net duration is used, so time spent in called components is not counted twice.
        long duration = transactionTraceData.getNetDuration();
        long totalDuration = duration;
        //check to see if this metric is already in the hash  
        Map component = new HashMap();
        component.put("metric", key);
        component.put("duration", new Long(duration)); 
        // A repeated resource name adds its net duration to the running total and keeps its
        // original map position. For example, A with 30 and then A with 20 stores 50.
        Map existingComponent = (Map)aggregateData.get(key);
        if (existingComponent != null){
        	Long cumulativeDuration = (Long) existingComponent.get("duration");
        	long dur = cumulativeDuration.longValue() + duration;
        	component.put("duration", new Long(dur));
        	totalDuration = dur;
        
        }
        // The denominator is the root's total duration taken from the field, not the parameter, so
        // fTransactionTraceData must be set before this runs. The percentage is recomputed from
        // the running total on each visit.
        BigDecimal percentage = getDurationPercentage(totalDuration,fTransactionTraceData.getRootComponent().getDuration());
        component.put("durationPercentage", percentage);
        aggregateData.put(key, component);
       
        
        int calledTraceCount = transactionTraceData.getCalledComponentCount();
        if (calledTraceCount != 0)
        {          
            // Depth-first, pre-order traversal over the called components in index order.
            for (int i = 0; i < calledTraceCount; i++) 
            {
                TransactionComponentData calledComponentData = transactionTraceData.getCalledComponent(i);
                generateComponentAggregateMap(calledComponentData, aggregateData);
            }
            
            return;
        }
    }

    private  double[][] generateComponentAggregatePercentageList(Map aggregateData)
    {
        Iterator it = aggregateData.keySet().iterator();
        
        // One row per resource with a single column, the y value of that series; an empty map
        // yields an empty array.
        double[][] percentageArray = new double[aggregateData.keySet().size()][1];
        int index = 0;
        
        while(it.hasNext()){
            
            String key = (String)it.next();
            Map aggregateDataRow = (Map)aggregateData.get(key);            
            percentageArray[index++][0] = ((BigDecimal)aggregateDataRow.get("durationPercentage")).doubleValue();            
        
        }
        
        return percentageArray;        

    }
    
	private  String[] generateComponentAggregatePercentageLabelList(Map aggregateData)
    {
			Iterator it = aggregateData.keySet().iterator();
		    // The labels are the resource names, in the same key order as the percentage rows.
		    String[] labelArray = new String[aggregateData.keySet().size()];
        int index = 0;
        
        while(it.hasNext()){
            
            String key = (String)it.next();
            labelArray[index++] = key;            

        
        }
		return labelArray;
    }

    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.transactiontrace.ITransactionTraceViewer#teardown()
     */
    public void teardown()
    {
        // After this, refresh does nothing and the next display of any trace redraws it.
        this.fTransactionTraceData = null;
    }
}
