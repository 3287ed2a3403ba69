package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.ui.dataviewer.IDataViewingFigure;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;
import com.dorratra.introscope.ui.dataviewer.LiveBarChartViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveDialMeterViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveEqualizerViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveStringViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveTextViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides methods to get information about the data viewer figure types.
 */
public class DataViewingFigureInquisitor
    implements KViewableMetricTypes,
               KESEWidgetTypes
{
   /**
    * Single instances built at class load and used only to query viewer capabilities in the static
    * block.
    */
   private static final AlertViewerFigure gAlertViewerFigureStub = new AlertViewerFigure();
   private static final LiveDialMeterViewerFigure gLiveDialMeterViewerFigureStub = new LiveDialMeterViewerFigure();
   private static final LiveEqualizerViewerFigure gLiveEqualizerViewerFigureStub = new LiveEqualizerViewerFigure();
   private static final LiveGraphViewerFigure gLiveGraphViewerFigureStub = new LiveGraphViewerFigure();
   private static final HistoricalGraphMetricViewerFigure gHistoricalGraphMetricViewerFigureStub = new HistoricalGraphMetricViewerFigure();
   private static final LiveBarChartViewerFigure gLiveBarChartViewerFigureStub = new LiveBarChartViewerFigure();
   private static final LiveStringViewerFigure gLiveStringViewerFigureStub = new LiveStringViewerFigure();
   private static final LiveTextViewerFigure gLiveTextViewerFigureStub = new LiveTextViewerFigure();

   private static final IDataViewingFigure[] gViewers = 
   { 
      gAlertViewerFigureStub, 
      gLiveGraphViewerFigureStub,
      gLiveDialMeterViewerFigureStub,
      gLiveEqualizerViewerFigureStub,
      gHistoricalGraphMetricViewerFigureStub,
      gLiveBarChartViewerFigureStub,
      gLiveStringViewerFigureStub,
      gLiveTextViewerFigureStub
   };

   private static final Map<String, String>                             gViewerTypeToViewerNameKeyMap    = new HashMap<String, String>();
   private static final Map<ItemType, LinkedList<String>>               gItemTypeToLiveViewerTypesMap    = new HashMap<ItemType, LinkedList<String>>();
   private static final Map<String, Set<ViewableMetricType>>            gViewerTypeToViewableMetricTypesMap = new HashMap<String, Set<ViewableMetricType>>();
   private static final LinkedList<String>                              gLiveViewerTypes                 = new LinkedList<String>();

   static
   {
      LinkedList<String> metricLiveViewerTypes = new LinkedList<String>();
      LinkedList<String> calculatorLiveViewerTypes = new LinkedList<String>();
      LinkedList<String> metricGroupingLiveViewerTypes = new LinkedList<String>();
      LinkedList<String> alertAndMetricsLiveViewerTypes = new LinkedList<String>();
      LinkedList<String> pureAlertLiveViewerTypes = new LinkedList<String>();

      // The order of gViewers sets the order of every viewer-type list built here, and
      // getDefaultViewerForItemTypeAndMetricType picks the first match in that order. Reordering
      // the array can therefore change default viewers.
      for ( int i=0; i<gViewers.length; i++ )
      {
         IDataViewingFigure viewer = gViewers[i];
         // A viewer type repeated in gViewers would overwrite the earlier name key here, but would
         // appear twice in the live lists.
         gViewerTypeToViewerNameKeyMap.put(viewer.IDataViewingFigure_getViewerType(), viewer.IDataViewingFigure_getViewerNameKey());

         if ( viewer.IDataViewingFigure_canViewLiveData())
         {
            gLiveViewerTypes.add(viewer.IDataViewingFigure_getViewerType());

            if ( viewer.IDataViewingFigure_canViewSingleMetric() )
            {
               metricLiveViewerTypes.add(viewer.IDataViewingFigure_getViewerType());

               // A text viewer that can show a single metric is still kept off calculator items,
               // so calculator items get a subset of the single-metric viewers.
               if (!(viewer instanceof LiveTextViewerFigure))
               {
                  calculatorLiveViewerTypes.add(viewer.IDataViewingFigure_getViewerType());
               }
            }

            if ( viewer.IDataViewingFigure_canViewMultipleMetrics() )
            {
               metricGroupingLiveViewerTypes.add(viewer.IDataViewingFigure_getViewerType());
            }

            if ( viewer.IDataViewingFigure_canViewAlert() )
            {
               alertAndMetricsLiveViewerTypes.add(viewer.IDataViewingFigure_getViewerType());

               // Summary alerts get only viewers that can show an alert on its own. Simple alerts
               // also get viewers that need metrics beside the alert.
               if ( !viewer.IDataViewingFigure_alertMustAccompanyMetrics() )
               {
                  pureAlertLiveViewerTypes.add(viewer.IDataViewingFigure_getViewerType());
               }
            }
         }

         // Filled for every viewer, live or not, so historical viewers have viewable metric types
         // even though they are in no live list.
         gViewerTypeToViewableMetricTypesMap.put(viewer.IDataViewingFigure_getViewerType(), viewer.getViewableMetricTypesSet());
      }

      gItemTypeToLiveViewerTypesMap.put(MetricItemType.kMetricItemType, metricLiveViewerTypes);
      gItemTypeToLiveViewerTypesMap.put(CalculatorItemType.kCalculatorItemType, calculatorLiveViewerTypes);
      gItemTypeToLiveViewerTypesMap.put(MetricGroupingItemType.kMetricGroupingItemType, metricGroupingLiveViewerTypes);
      gItemTypeToLiveViewerTypesMap.put(SimpleAlertItemType.kSimpleAlertItemType, alertAndMetricsLiveViewerTypes);
      gItemTypeToLiveViewerTypesMap.put(SummaryAlertItemType.kSummaryAlertItemType, pureAlertLiveViewerTypes);
   }

   /**
    * Returns the i18n properties file key for fetching the localized name of the specified data viewer figure class.
    * @param viewerType The viewer type.
    * @return The viewer name key.
    */
   public static String getViewerNameKey(String viewerType)
   {
      assertKnownViewerType(viewerType);
      // If the assertion does not stop execution, an unknown type returns null here.
      return gViewerTypeToViewerNameKeyMap.get(viewerType);
   }

   /**
    * Returns the list of viewer types that could view live data for the specified item type.
    * @param itemType The item type
    * @return The list of viewer types. will never be null.
    */
   public static Collection<String> getLiveViewerTypesForItemType(ItemType itemType)
   {
      LinkedList<String> liveViewerTypes = gItemTypeToLiveViewerTypesMap.get(itemType);
      // Item types not registered in the static block get an empty list rather than null.
      if (liveViewerTypes == null)
      {
         liveViewerTypes = new LinkedList<String>();
      }
      else
      {
         // A copy is returned so callers cannot change the shared static lists. The elements are
         // Strings, so a shallow clone is enough.
         liveViewerTypes = (LinkedList<String>)liveViewerTypes.clone();
      }

      return liveViewerTypes;
   }

   public static List<String> getLiveViewerTypesForItemTypeAndMetricType(ItemType itemType,
                                                                         ViewableMetricType metricType)
   {
      Collection<String> candidateViewerTypesList = getLiveViewerTypesForItemType(itemType);

      String targetViewerType = null;
      LinkedList<String> liveViewerTypes = new LinkedList<String>();
      // Metric path items always get only "LiveBarChart". The candidate list and metricType are
      // not consulted in this branch, so a metric type the bar chart cannot show still yields it.
      if (itemType instanceof MetricPathItemType)
      {
         targetViewerType = "LiveBarChart";
         liveViewerTypes.add(targetViewerType);
      }
      else
      {
         Iterator candidateViewerTypesIterator = candidateViewerTypesList.iterator();

         while (candidateViewerTypesIterator.hasNext())
         {
            String candidateViewerType = (String) candidateViewerTypesIterator.next();
            Set<ViewableMetricType> viewableMetricTypes = getViewableMetricTypesForViewerType(candidateViewerType);
            if (viewableMetricTypes.contains(metricType))
            {
               targetViewerType = candidateViewerType;
               liveViewerTypes.add(targetViewerType);
            }
         }
      }

      return liveViewerTypes;
   }

   /**
    * @return A list of all of the live viewer types.
    */
   public static List<String> getAllLiveViewerTypes()
   {
      // Copied for the same reason as in getLiveViewerTypesForItemType. The order follows
      // gViewers.
      return (LinkedList<String>)gLiveViewerTypes.clone();
   }

   /**
    * @param liveViewerTypes list of live viewer type
    * @return A list of all of the historical viewer types associated with the given list of live viewer types.
    */
   public static Collection<String> getHistoricalViewersTypesForLiveTypes(Collection<String> liveViewerTypes)
   {
      List<String> viewers = new ArrayList<String>();
      for(Iterator iter = liveViewerTypes.iterator(); iter.hasNext();) {
         // Live types with no historical counterpart are dropped, so the result can be shorter
         // than the input. Empty input gives an empty list, and a null element throws on toString.
         String historicalViewerType = getHistoricalViewerTypeForLiveViewerType(iter.next().toString());
         if(historicalViewerType != null) {
            viewers.add(historicalViewerType);
         }
      }
      return viewers;
   }
   
   /**
    * Returns the name of the historical viewer associated with a given live viewer type. If there is none, returns {@code null}
    * @param viewerType The viewer type to get the corresponding historical viewer type
    * @return The historical viewer name, or {@code null}
    */
   public static String getHistoricalViewerTypeForLiveViewerType (String viewerType)
   {
      // Only "LiveGraph" has a historical counterpart. This must stay the inverse of
      // getLiveViewerTypeForHistoricalViewerType. A null viewerType throws NullPointerException.
      if (viewerType.equals("LiveGraph"))
      {
         return "HistoricalGraph";
      }
      else
      {
         return null;
      }
   }
   
   /**
    * Returns the name of the live viewer associated with a given historical viewer type. If there is none, returns {@code null}
    * @param viewerType The viewer type to get the corresponding live viewer type
    * @return The live viewer name, or {@code null}
    */
   public static String getLiveViewerTypeForHistoricalViewerType ( String viewerType )
   {
      // Inverse of getHistoricalViewerTypeForLiveViewerType.
      if (viewerType.equals("HistoricalGraph"))
      {
         return "LiveGraph";
      }
      else
      {
         return null;
      }
   }
   
   /**
    * Returns the default viewer type for the specified item type and metric type combination.
    * @param itemType The item type.
    * @param metricType The metric type.
    * @return The default viewer type. Will {@code null} if there is no viewer associated with the item type and metric type combination.
    */
   public static String getDefaultViewerForItemTypeAndMetricType(ItemType itemType,
                                                                 ViewableMetricType metricType)
   {
      Collection<String> candidateViewerTypesList = getLiveViewerTypesForItemType(itemType);
      
      String targetViewerType = null;
      // Same metric path rule as getLiveViewerTypesForItemTypeAndMetricType; keep the two in step.
      if (itemType instanceof MetricPathItemType)
      {
         targetViewerType = "LiveBarChart";
      }
      else
      {
         Iterator candidateViewerTypesIterator = candidateViewerTypesList.iterator();

         // Stops at the first candidate that supports the metric type. The default is the earliest
         // matching viewer in gViewers order, not the best match.
         while (candidateViewerTypesIterator.hasNext() &&
                targetViewerType == null)
         {
            String candidateViewerType = (String)candidateViewerTypesIterator.next();
            Set<ViewableMetricType> viewableMetricTypes = getViewableMetricTypesForViewerType(candidateViewerType);
            if (viewableMetricTypes.contains(metricType))
            {
               targetViewerType = candidateViewerType;
            }
         }
      }
      
      return targetViewerType;
   }
   
   /**
    * Returns the set of viewable metric types for the viewer type specified.
    * @param viewerType The viewer type
    * @return The set of viewable metric types. Will return a set with {@code kNoViewableMetricType} only as the element if there isn't a viewer type for the specified viewer type. I.e., will never be {@code null}.
    */
   public static Set<ViewableMetricType> getViewableMetricTypesForViewerType(String viewerType)
   {
      Set<ViewableMetricType> viewableMetricTypes = gViewerTypeToViewableMetricTypesMap.get(viewerType);
      if (viewableMetricTypes == null)
      {
         // A fresh set is built on each miss, so callers may change it without side effects.
         return new HashSet<ViewableMetricType>(Arrays.asList(ViewableMetricType.kNoViewableMetricType));
      }
      // The set stored in the map is returned without a copy, so changing it changes what later
      // lookups for this viewer type see.
      return viewableMetricTypes;
   }
   
   /**
    * @return A list of all of the viewer types.
    */
   public static List<String> getAllViewerTypes()
   {
      // HashMap key order is unspecified, so this list does not follow gViewers order.
      return new LinkedList<String>(gViewerTypeToViewerNameKeyMap.keySet());
   }
   
   /**
    * Asserts that the specified viewer type is known.
    * @param viewerType The viewer type.
    */
   private static void assertKnownViewerType(String viewerType)
   {
      Assertion.wilyAssert(gViewerTypeToViewerNameKeyMap.containsKey(viewerType));
   }
}
