package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Collection of helper functions for the typeviewer classes.
 */
public final class DependencyMetricTVHelper
{
   private final TypeViewerHelper fTVHelper;

   private final DependencyMetricTVProperties fProps;

   private JPanel fMessagePanel;

   public DependencyMetricTVHelper(TypeViewerHelper tvHelper)
   {
      fTVHelper = tvHelper;
      fProps = new DependencyMetricTVProperties(fTVHelper);
      // Built eagerly with the not-enabled title. getMessagePanel replaces it with a new panel on
      // every call.
      fMessagePanel = getTitledBorderedPanel(Messages.getString("DependencyMetricTVHelper.ViewerNotEnabledTitle"));
      fMessagePanel.setBackground(Color.WHITE);
   }

   /**
    * Get a bordered panel with a title.
    * 
    * @param title The name of the panel
    * @return a JPanel
    */
   private JPanel getTitledBorderedPanel(String title)
   {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), title));
      return panel;
   }

   /**
    * checks if the given Node is a WebServiceNode or not.
    * 
    * @param nodeName name of the node to check.
    * @return <code>true</code> if node is a WebService Node. <code>false</code> otherwise.
    */
   private boolean isWebServicesNode(String nodeName)
   {
      // The match is exact and case-sensitive. The name is null when the properties failed to
      // load.
      String webServiceNodeName = fProps.getWebServiceNodeName();
      // Without a configured node name no node is a WebService Node.
      if (webServiceNodeName != null)
      {
         // Compare whether the passed node is same as the nodeName set in properties.
         if (webServiceNodeName.equals(nodeName))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Determines if TypeViewer supports a given subtreeRoot.
    * <ul>
    * <li>Expects metric prefix nodes.
    * <li>Expects nodes whose agent is not the custom metric host.
    * <li>Expects the last segment to be the WebService node name.
    * </ul>
    * 
    * @param subtreeRoot An IThornhillItem.
    * @return <code>true</code> if subtree is supported node. <code>false</code> otherwise.
    */
   public boolean isSupportedNode(IThornhillItem subtreeRoot)
   {
      boolean isSupported = false;

      // Only item type 1024 is examined, and the cast below depends on it. Every other type
      // returns false.
      if (subtreeRoot.getItemType() == 1024)
      {
         ThornhillMetricPath metricPath = (ThornhillMetricPath) subtreeRoot;
         AgentMetricPrefix agentMetricPrefix = metricPath.getAgentMetricPrefix();
         ThornhillAgent agent = metricPath.getOwningThornhillAgent();
         String metricPathLastElement = agentMetricPrefix.getLastSegment();
         // Items owned by the custom metric host agent are rejected even when the last segment
         // matches.
         if (!agent.isAgentHostCustomMetricHost() && isWebServicesNode(metricPathLastElement))
         {
            isSupported = true;
         }
         else
         {
            isSupported = false;
         }
      }
      return isSupported;
   }

   /**
    * @return TypeViewerHelper
    */
   public TypeViewerHelper getTypeViewerHelper()
   {
      return fTVHelper;
   }

   /**
    * @return DependencyMetricTVProperties
    */
   public DependencyMetricTVProperties getDependencyMetricTVProperties()
   {
      return fProps;
   }

   /**
    * @param messageToDisplay title of the message panel
    * @return the message panel
    */
   public JPanel getMessagePanel(String messageToDisplay)
   {
      // Each call builds a fresh panel, so every caller gets its own component and the field
      // tracks only the latest one.
      fMessagePanel = getTitledBorderedPanel(messageToDisplay);
      fMessagePanel.setBackground(Color.WHITE);
      return fMessagePanel;
   }

   /**
    * @param fMessagePanel
    */
   public void setMessagePanel(DummyMessagePanel fMessagePanel)
   {
      this.fMessagePanel = fMessagePanel;
   }

   /**
    * Paints a fixed localized message, centered, in green bold 14pt Dialog font.
    */
   class DummyMessagePanel extends JPanel
   {
      @Override
      public void paintComponent(Graphics g)
      {
         super.paintComponent(g);
         super.setBackground(Color.WHITE);
         Graphics2D g2d = (Graphics2D) g;
         String message = Messages.getString("DependencyMetricTVHelper.DashboardItemNotEnabledMsg_Log");
         int fontSize = 14;
         Font font = new Font("Dialog", Font.BOLD, fontSize);
         g2d.setFont(font);
         Rectangle2D bounds = font.getStringBounds(message, g2d.getFontRenderContext());
         // Example: a width of 400 and a text width of 100 give x = 150.
         double x = (this.getWidth() - bounds.getWidth()) / 2;
         // getY is the negative offset from the baseline to the top of the text, so subtracting it
         // moves the baseline down. Example: height 100, text height 20 and getY -16 give y = 40 +
         // 16 = 56.
         double y = (this.getHeight() - bounds.getHeight()) / 2 + -bounds.getY();
         g2d.setPaint(new Color(0, 128, 0));
         g2d.drawString(message, (int) x, (int) y);
      }

   }
}
