/*
 * Static helpers that decide whether a metric path belongs on the location map and that build a
 * chart panel for a metric specifier.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.GraphHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class LocMapUtil
{
   public static boolean isValidForLocationMap(AgentMetricPrefix amp)
   {
      String metricPath = amp.getPathURL();
      // Accepts a path that contains the backend pattern anywhere, or one that has exactly 3
      // segments and starts with the frontend pattern; a frontend path with 4 segments is
      // rejected.
      if(metricPath.contains(KLocMapConstants.kBackendMetricPathPattern) || 
       ((amp.getSegmentCount() == 3) && metricPath.startsWith(KLocMapConstants.kFrontendMetricPathPattern)))
      {
         return true;
      }
      
      return false;
   }
   
   public static boolean isValidForLocationMap(MetricPrefix mp)
   {
      // The MetricPrefix form checks the prefix's agent metric prefix.
      return LocMapUtil.isValidForLocationMap(mp.getAgentMetricPrefix());
   }

   // This util method returns the created chart. The various lines in the chart can be obtained using the metric specifier.
   public static JPanel getUnTitledGraph(TypeViewerHelper helper, IMetricSpecifier metricSpec, HistoricalQueryRange historicalQueryRange)
   {
      IModuleFeedbackChannel feedback = helper.getFeedback();
      JPanel panel = new JPanel(new BorderLayout());
      // Any exception while building the figure is logged and the panel is still returned, so on
      // failure callers get a panel with no chart in it.
      try
      {
         AMetricViewerFigure figure = GraphHelper.getFigure(helper, new MetricDataSource(metricSpec), historicalQueryRange, panel);
         Component component = figure.getComponent();
         panel.add(component, BorderLayout.CENTER);
         
      }
      catch (Exception e)
      {
         feedback.error("Error in creating graph", e);
      }
      return panel;
   }
}
