/*
 * Shows a location map for agents, hosts and some metric paths. initialize builds a
 * LocMapController from a wrapped helper and a pane factory. It then hooks the content panel's
 * ancestor events so the controller is told when the viewer is shown or hidden. displayItem maps
 * the item to a LocMapContext and hands that context to the controller. The set pane methods place
 * the given panels into the west, east and south slots and into the matching split panes.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.appmap.AMapTypeViewer;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class LocMapTypeViewer extends AMapTypeViewer
{
   private LocMapController fController;
   /**
    * Keeps its previous value when a metric path matches neither pattern, so the controller then
    * gets the last context, or null if none was ever set.
    */
   private LocMapContext fContext; // type of item for which the location map is being rendered.     
   private boolean fFirstTimeDisplayed = true;
   
   
   @Override
   protected void initialize()
   {
      super.initialize();      
      // The controller is created before the listener is registered, because the listener calls
      // it.
      fController = new LocMapController(this, new LocMapTypeViewerHelper(getTypeViewerHelper()), new LocMapPaneFactory());
      registerVisibiltyListener();   
      getUserInterfaceServices().getGenericServices().IGenericServices_getImageBroker();
   }   

   private void registerVisibiltyListener()
   {
      getContentPanel().addAncestorListener(new AncestorListener()
         {
            public void ancestorAdded(AncestorEvent event)
            {
               fController.typeViewerVisible();
               
               // This is to ensure that the first time type viewer is visible the division is set for correct visibility of the panes.
               if(fFirstTimeDisplayed)
               {
                  // This is a proportional location: the left side, where setMapPane puts the map,
                  // gets 80 percent of the width, and later showings leave the divider where it
                  // is.
                  getVSplit().setDividerLocation(0.80d);
                  fFirstTimeDisplayed = false;
               }
            }

            public void ancestorMoved(AncestorEvent event)
            {

            }

            public void ancestorRemoved(AncestorEvent event)
            {
               fController.typeViewerHidden();
            }
         });
   }
   
   public String getName()
   {
      return KLocMapConstants.kLocationMapName;
   }


   /**
    * Invalid items and items of other types are unsupported. Agents and hosts are refused when
    * they are custom metric or business application metric agents, and metric paths need
    * LocMapUtil.isValidForLocationMap to pass.
    */
   public boolean isSupported(IThornhillItem item)
   {
      boolean isSupported = false;
      
      if(item.isValid())
      {
         if(item.getType() instanceof AgentItemType)
         {
            ThornhillAgent agentItem = (ThornhillAgent) item;
            boolean virtualAgent = agentItem.isCustomMetricAgent() || agentItem.isBusinessApplicationMetricAgent();
            isSupported = !virtualAgent;
         }
         else if(item.getType() instanceof HostItemType)
         {
            ThornhillHost hostItem = (ThornhillHost) item;
            boolean isVirtualHost = hostItem.isCustomMetricAgent() || hostItem.isBusinessApplicationMetricAgent();
            isSupported = !isVirtualHost;
         }
         else if(item.getType() instanceof MetricPathItemType)
         {
            ThornhillMetricPath itemPath = (ThornhillMetricPath) item;
            AgentMetricPrefix metricPrefix = itemPath.getAgentMetricPrefix();
            if(LocMapUtil.isValidForLocationMap(metricPrefix))
            {
               isSupported = true;
            }
         }
      }
      
      return isSupported;
   }

   @Override
   public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange) throws ConnectionException
   {
      super.displayItem(item, historicalRange);
      setStatusText("");
      
      // For an invalid item the controller is not called, although super.displayItem has already
      // run and the status text has been cleared.
      if (item.isValid()) 
      {
         if(item.getType() instanceof AgentItemType)
         {
            fContext = LocMapContext.AGENT;
         }
         else if(item.getType() instanceof HostItemType)
         {
            fContext = LocMapContext.HOST;             
         }
         else if(item.getType() instanceof MetricPathItemType)
         {
            ThornhillMetricPath itemPath = (ThornhillMetricPath) item;
            AgentMetricPrefix metricPrefix = itemPath.getAgentMetricPrefix();
            String metricPath = metricPrefix.getPathURL();
            
            // Backend is tested first, so a path that contains the backend pattern and also starts
            // with the frontend pattern becomes CALLED_BACKEND.
            if(metricPath.contains(KLocMapConstants.kBackendMetricPathPattern))
            {
               fContext = LocMapContext.CALLED_BACKEND;
            }
            else if(metricPath.startsWith(KLocMapConstants.kFrontendMetricPathPattern))
            {
               fContext = LocMapContext.FRONTEND;
            }
         }
         
         fController.displayItem(fContext);
      }
   }


   public void setContentPane(JPanel contentPane)
   {
      setEastPanel(contentPane);
      // The content pane sits to the right of the map in the vertical split, while the alert pane
      // goes to the bottom of the horizontal split.
      getVSplit().setRightComponent(contentPane);
      
   }


   public void setMapPane(JPanel mapPane)
   {
      setWestPanel(mapPane);
      getVSplit().setLeftComponent(mapPane);
   }


   public void setMetricAlertPane(JPanel metricAlertPane)
   {
      setSouthPanel(metricAlertPane);
      getHSplit().setBottomComponent(metricAlertPane);
   }
   
   public boolean isSupportedInDashboard()
   {
      return false;
   }

   @Override
   public void teardown()
   {
      // The base viewer is torn down before the controller.
      super.teardown();      
      fFeedback.debug("LocMapTypeViewer: teardown");
      fController.tearDown();
   }
   
   @Override
   public void reset()
   {
      super.reset();      
      fFeedback.debug("LocMapTypeViewer: reset");
   }
   
}
