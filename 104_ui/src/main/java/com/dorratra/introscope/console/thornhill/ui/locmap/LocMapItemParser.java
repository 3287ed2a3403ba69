/*
 * Pulls the agent name, host name and, for metric paths, the frontend and backend segment names
 * out of a selected tree item, once, in the constructor, and exposes them through getters. The
 * constructor picks one of three setters by the item's type. Any field the chosen setter does not
 * fill stays null, and an item of another type leaves every field null. A host item fills only the
 * host name.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;

public class LocMapItemParser
   
{
   private String fAgentName = null;
   private String fHostName = null;
   private String fFrontendName = null;
   private String fBackendName = null;
   private AgentName fAgent = null;
   
   /**
    * These are indexes into the agent metric prefix passed to getSegment; each is read only when
    * the segment count is at least that index plus one.
    */
   private static final int kFrontendSegment = 2;
   private static final int kBackendSegment  = 6;
   
   // parses the agent name or server name and sets the agent object, agent name, hostname 
   public LocMapItemParser(IThornhillItem item)
   {
      // Each cast assumes the item's type object matches its class, for example that an item with
      // an AgentItemType is a ThornhillAgent.
      if(item.getType() instanceof AgentItemType)
      {
         setFieldsFromAgent((ThornhillAgent) item);
      }
      else if(item.getType() instanceof HostItemType) 
      {
         setFieldsFromHost((ThornhillHost) item);
      }
      else if(item.getType() instanceof MetricPathItemType)
      {
         setFieldsFromMetricPath((ThornhillMetricPath) item);
      }
   }
   
   private void setFieldsFromMetricPath(ThornhillMetricPath item)
   {
      fAgent = item.getAgentName();
      fAgentName = fAgent.getAgentName();
      fHostName = fAgent.getHost();
      
      AgentMetricPrefix amp = item.getAgentMetricPrefix();
      int segCount = amp.getSegmentCount();
      
      // A prefix with 3 segments passes this check (3 >= 3) and yields segment 2 as the frontend
      // name, but fails the backend check (3 < 7), so fBackendName stays null.
      if(segCount >= (kFrontendSegment + 1))
      {
         fFrontendName = amp.getSegment(kFrontendSegment);
      }
      
      if(segCount >= (kBackendSegment + 1))
      {
         fBackendName = amp.getSegment(kBackendSegment);
      }
      
   }
   
   private void setFieldsFromHost(ThornhillHost item)
   {
      fHostName = item.getHostName();
   }


   private void setFieldsFromAgent(ThornhillAgent item)
   {
      fAgent = item.getAgentName();
      fAgentName = fAgent.getAgentName();
      fHostName = fAgent.getHost();
   }
   
   public String getAgentName()
   {
      return fAgentName;
   }
   
   public String getHostName()
   {
      return fHostName;
   }
   
   public String getFrontendName()
   {
      return fFrontendName;
   }
   
   public String getBackendName()
   {
      return fBackendName;
   }
   
   public AgentName getAgentNameObject()
   {
      return fAgent;
   }
   

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      return "LocMapItemParser [AgentName=" + fAgentName + ", HostName=" + fHostName + ", FrontendName=" + fFrontendName + ", BackendName="
         + fBackendName + "]";
   }

}
