package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.Messages;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

/**
 * Encapsulates all the typviewer properties
 */
public class DependencyMetricTVProperties implements IDependencyMetricConstants
{
   /**
    * Property key for the node name that isSupportedNode compares against the last metric-path
    * segment.
    */
   private static final String kWebServiceNodeName = "com.dorratra.introscope.soa.webservices.node.name";

   private static final String kWebServiceNodeNameDefault = "WebServices";
   // Webservices Node Name
   private String fWebServiceNodeName = null;

   // Boolean to keep Track whether ART Deviation Grah is enable on widget.
   private boolean fARTDeviationGraphEnable;

   // Boolean to keep Track whether RPI Deviation Grah is enable on widget.
   private boolean fRPIDeviationGraphEnable;

   // Boolean to keep Track whether EPI Deviation Grah is enable on widget.
   private boolean fEPIDeviationGraphEnable;

   // Boolean to keep Track whether MostCritical Indirect TypeViewer is Enable.
   private boolean fIsCriticalIndirectTVEnable;

   // Boolean to keep Track whether MostDependent Indirect TypeViewer is Enable.
   private boolean fIsDependentIndirectTVEnable;

   // TableRows Count for MostCritical IndirectTypeViewer
   private int fCriticalIndirectCount;

   // TableRows Count for MostDependent IndirectTypeViewer.
   private int fDependentIndirectCount;

   // Max Limit for total number of operation per deviation graph.
   private int fMaxOperationCount;

   private IModuleFeedbackChannel fLogger;

   private String fARTDeviation = null;

   private String fErrorsDeviation = null;

   private String fUsageDeviation = null;

   /**
    * Constructor reads properties values from IndexedProperties
    * 
    * @param helper TypeViewerHelper
    */
   public DependencyMetricTVProperties(TypeViewerHelper helper)
   {
      // The logger is taken before the try block so the catch block can use it.
      fLogger = helper.getFeedback();
      IndexedProperties indexedProperties = null;
      try
      {
         // Each flag and row count prefers the user's persistent property. The server property
         // supplies the fallback, with the literal shown as its own default. Example: if neither
         // store sets mostcritical.count, the count is 10. The maximum operation count comes from
         // the server property only.
         indexedProperties = helper.getPreferencesManager().getPersistentProperties();
         // check if MostCritical is enable for Indirect TypeViewer.
         fIsCriticalIndirectTVEnable = indexedProperties.safeGetBooleanProperty(
                  "com.dorratra.introscope.soa.dashboard.typeviewer.mostcritical.enable",
                  helper.getPreferencesManager().getServerPropertyAsSafeBoolean(
                           "com.dorratra.introscope.soa.dashboard.typeviewer.mostcritical.enable", true),
                  helper.getFeedback(), helper.getStringLocalizer());

         // check if MostDependent is enable for Indirect TypeViewer.
         fIsDependentIndirectTVEnable = indexedProperties.safeGetBooleanProperty(
                  "com.dorratra.introscope.soa.dashboard.typeviewer.mostdependent.enable",
                  helper.getPreferencesManager().getServerPropertyAsSafeBoolean(
                           "com.dorratra.introscope.soa.dashboard.typeviewer.mostdependent.enable", true),
                  helper.getFeedback(), helper.getStringLocalizer());

         // check if ART Deviation Graph is Enable or not.
         fARTDeviationGraphEnable = indexedProperties.safeGetBooleanProperty(
                  "com.dorratra.introscope.soa.dashboard.typeviewer.average.enable",
                  helper.getPreferencesManager().getServerPropertyAsSafeBoolean(
                           "com.dorratra.introscope.soa.dashboard.typeviewer.average.enable", true),
                  helper.getFeedback(), helper.getStringLocalizer());

         // check if RPI Deviation Graph is Enable or not.
         fRPIDeviationGraphEnable = indexedProperties.safeGetBooleanProperty(
                  "com.dorratra.introscope.soa.dashboard.typeviewer.response.enable",
                  helper.getPreferencesManager().getServerPropertyAsSafeBoolean(
                           "com.dorratra.introscope.soa.dashboard.typeviewer.response.enable", true),
                  helper.getFeedback(), helper.getStringLocalizer());

         // check if EPI Deviation Graph is Enable or not.
         fEPIDeviationGraphEnable = indexedProperties.safeGetBooleanProperty(
                  "com.dorratra.introscope.soa.dashboard.typeviewer.errors.enable",
                  helper.getPreferencesManager().getServerPropertyAsSafeBoolean(
                           "com.dorratra.introscope.soa.dashboard.typeviewer.errors.enable", true),
                  helper.getFeedback(), helper.getStringLocalizer());

         // Rowscount for table of MostCritical-Indirect TypeViewer.
         fCriticalIndirectCount = indexedProperties.safeGetIntProperty(
                  "com.dorratra.introscope.soa.dashboard.typeviewer.mostcritical.count",
                  helper.getPreferencesManager().getServerPropertyAsSafeInt(
                           "com.dorratra.introscope.soa.dashboard.typeviewer.mostcritical.count", 10),
                  helper.getFeedback(), helper.getStringLocalizer());

         // Rowscount for table of MostDependent-Indirect TypeViewer.
         fDependentIndirectCount = indexedProperties.safeGetIntProperty(
                  "com.dorratra.introscope.soa.dashboard.typeviewer.mostdependent.count",
                  helper.getPreferencesManager().getServerPropertyAsSafeInt(
                           "com.dorratra.introscope.soa.dashboard.typeviewer.mostdependent.count", 10),
                  helper.getFeedback(), helper.getStringLocalizer());

         // Maximum limit for number of operations allowed per deviation graph.
         fMaxOperationCount = helper.getPreferencesManager().getServerPropertyAsSafeInt(
                  "com.dorratra.introscope.soa.deviation.count.per.metric", 25);

         // Defaults to "WebServices" when unset. Node matching is exact, so the case of the
         // configured value matters.
         fWebServiceNodeName = indexedProperties.getProperty(kWebServiceNodeName, kWebServiceNodeNameDefault);
         // Defaults to "Average Response Time Deviation" when the property is unset.
         fARTDeviation = indexedProperties.getProperty("com.dorratra.introscope.soa.deviation.art.deviation.metric.name",
                  "Average Response Time Deviation");

         // Errors Deviation metric name
         fErrorsDeviation = indexedProperties.getProperty(kErrorsDeviation, kErrorsDeviationDefault);

         // Usage Deviation metric name
         fUsageDeviation = indexedProperties.getProperty(kUsageDeviation, kUsageDeviationDefault);
      }
      catch (Exception ex)
      {
         // Any failure while reading falls back to the same values the server defaults give: all
         // viewers and graphs enabled, 10 rows each and 25 operations. Flags and counts read
         // before the failure are overwritten. The string fields keep whatever they held, so they
         // may be null, and then no node is treated as a WebService node.
         fLogger.error(Messages.getString("DependencyMetricTVProperties.InitPropertiesError_Log"), ex);
         fLogger.debug(Messages.getString("DependencyMetricTVProperties.SetDefaultValuesMsg_Log"));
         fIsCriticalIndirectTVEnable = true;
         fIsDependentIndirectTVEnable = true;
         fARTDeviationGraphEnable = true;
         fRPIDeviationGraphEnable = true;
         fEPIDeviationGraphEnable = true;
         fCriticalIndirectCount = 10;
         fDependentIndirectCount = 10;
         fMaxOperationCount = 25;
      }
   }

   /**
    * @return fWebServiceNodeName
    */
   public String getWebServiceNodeName()
   {
      return fWebServiceNodeName;
   }

   /**
    * @return fIsCriticalIndirectTVEnable
    */
   public boolean isCriticalIndirectTVEnable()
   {
      return fIsCriticalIndirectTVEnable;
   }

   /**
    * @return fIsDependentIndirectTVEnable
    */
   public boolean isDependentIndirectTVEnable()
   {
      return fIsDependentIndirectTVEnable;
   }

   /**
    * @return fCriticalIndirectCount
    */
   public int getCriticalIndirectCount()
   {
      return fCriticalIndirectCount;
   }

   /**
    * @return fDependentIndirectCount
    */
   public int getDependentIndirectCount()
   {
      return fDependentIndirectCount;
   }

   /**
    * @return fARTDeviationGraphEnable
    */
   public boolean isARTDeviationGraphEnable()
   {
      return fARTDeviationGraphEnable;
   }

   /**
    * @return fRPIDeviationGraphEnable
    */
   public boolean isRPIDeviationGraphEnable()
   {
      return fRPIDeviationGraphEnable;
   }

   /**
    * @return fEPIDeviationGraphEnable
    */
   public boolean isEPIDeviationGraphEnable()
   {
      return fEPIDeviationGraphEnable;
   }

   /**
    * @return fMaxOperationCount
    */
   public int getMaxOperationCount()
   {
      return fMaxOperationCount;
   }

   /**
    * Null if loading the properties failed before this name was read.
    */
   public String getARTDeviationMetricName()
   {
      return fARTDeviation;
   }

   public String getErrorsDeviationMetricName()
   {
      return fErrorsDeviation;
   }

   public String getUsageDeviationMetricName()
   {
      return fUsageDeviation;
   }
}
