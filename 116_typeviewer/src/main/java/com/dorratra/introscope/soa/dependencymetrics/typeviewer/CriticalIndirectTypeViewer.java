/*
 * Shows the most-critical indirect dependency metrics for a selected item in a single BorderLayout
 * panel. The full constructor builds the shared helper and properties, and creates a
 * DependencyMetricTVController only when the most-critical viewer is enabled. displayItem then
 * puts the controller's panel in the center, or a not-enabled message panel otherwise. isSupported
 * decides from the copied widget properties and the node check, and teardown releases the
 * controller if one exists.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.Messages;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * TypeViewer for Most Critical Indirect operations.
 */
public class CriticalIndirectTypeViewer extends ATypeViewer implements IDependencyMetricConstants
{
   private JPanel fPanel;

   private TypeViewerHelper fHelper;

   /**
    * Null when the viewer is disabled in the properties or the default constructor was used.
    */
   private DependencyMetricTVController fCriticalIndirectTVController;

   private DependencyMetricTVHelper fDependencyMetricTVHelper;

   private IModuleFeedbackChannel fLogger;

   private DependencyMetricTVProperties fProps;

   /**
    * Private copy of the caller's widget properties, read only by isSupported.
    */
   private Map fWidgetProp;

   /**
    * Default constructor.
    */
   public CriticalIndirectTypeViewer()
   {
      // This constructor sets no properties or helper, so isSupported returns false here: the map
      // is empty and fProps is null.
      fPanel = new JPanel(new BorderLayout());
      fWidgetProp = new HashMap();
   }

   /**
    * Initializes TypeViewerHelper and calls initialization routines of controller.
    * 
    * @param userInterfaceServices UserInterfaceServices holding singleton items.
    * @param genericServices IGenericServices
    * @param props widget properties, copied by this viewer
    */
   public CriticalIndirectTypeViewer(IUserInterfaceServices userInterfaceServices, IGenericServices genericServices,
            Map props)
   {
      setTabOrder(3.0F);

      fHelper = new TypeViewerHelper(userInterfaceServices, genericServices, this);
      fLogger = fHelper.getFeedback();
      fLogger.debug(Messages.getString("CriticalIndirectTypeViewer.TypeViewerStartMsg_Log"));

      // Copying means later changes to the caller's map do not change what isSupported sees.
      fWidgetProp = new HashMap(props);
      fDependencyMetricTVHelper = new DependencyMetricTVHelper(fHelper);
      // This is the same properties instance the helper uses for its node-name check, so both read
      // one configuration.
      fProps = fDependencyMetricTVHelper.getDependencyMetricTVProperties();

      fPanel = new JPanel(new BorderLayout());

      // The flag cannot change after construction, so displayItem's identical test only reaches
      // the controller when it was created here.
      if (fProps.isCriticalIndirectTVEnable())
         fCriticalIndirectTVController = new DependencyMetricTVController(fDependencyMetricTVHelper, 4);

      fLogger.debug(Messages.getString("CriticalIndirectTypeViewer.TypeViewerEndMsg_Log"));
   }

   /*
    * (non-Javadoc)
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#displayItem(com.dorratra.introscope.console.thornhill.manager.IThornhillItem,
    *      com.dorratra.introscope.util.HistoricalQueryRange)
    */
   public void displayItem(IThornhillItem thornhillItem, HistoricalQueryRange range) throws ConnectionException
   {
      if (fProps.isCriticalIndirectTVEnable())
      {
         fCriticalIndirectTVController.displayItem(thornhillItem, range);
         fPanel.add(fCriticalIndirectTVController.getDependencyTVPanel(), BorderLayout.CENTER);
      }
      else
         fPanel.add(fDependencyMetricTVHelper.getMessagePanel(kMostCriticalDisabledErrorMessage));
   }

   /*
    * (non-Javadoc)
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#getComponent()
    */
   public Component getComponent()
   {
      return fPanel;
   }

   /*
    * (non-Javadoc)
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#getName()
    */
   public String getName()
   {
      return kTypeViewer_Critical_Indirect;
   }

   /*
    * (non-Javadoc)
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#isSupported(com.dorratra.introscope.console.thornhill.manager.IThornhillItem)
    */
   public boolean isSupported(IThornhillItem thornhillItem)
   {
      // A webservices entry whose text is Y in any case, e.g. "y", accepts any item without
      // looking at it; any other value falls through to the enabled flag.
      if (fWidgetProp != null && fWidgetProp.get("webservices") != null
               && fWidgetProp.get("webservices").toString().equalsIgnoreCase("Y"))
      {
         fLogger.debug(Messages.getString("CriticalIndirectTypeViewer.TypeViewerDashboardMsg_Log"));
         return true;
      }
      else if (fProps != null && fProps.isCriticalIndirectTVEnable())
      {
         // The helper accepts only metric-path items (type 1024) whose agent is not the custom
         // metric host and whose last segment equals the configured WebServices node name.
         if (fDependencyMetricTVHelper.isSupportedNode(thornhillItem))
            return true;
      }
      return false;
   }

   /*
    * (non-Javadoc)
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#reset()
    */
   public void reset()
   {
   }

   /*
    * (non-Javadoc)
    * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#teardown()
    */
   public void teardown()
   {
      // The null check covers viewers built while disabled or with the default constructor.
      if (fCriticalIndirectTVController != null)
         fCriticalIndirectTVController.teardown();
   }
}
