package com.dorratra.introscope.console.thornhill.manager.dataviewer;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.ui.IGraphTimeSeriesDataManager;
import com.dorratra.introscope.ui.internal.UIPluginActivator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

public class GraphTimeSeriesDataManager implements IGraphTimeSeriesDataManager {

  /**
   * This orders data points by their time, oldest first. Anything that is not an
   * AGraphTimeSeriesDataPoint raises ClassCastException instead of being compared.
   */
  private class GraphTimeSeriesDataPointComparator implements Comparator {

    /**
     * Compares its two arguments for order.  Returns a negative integer, zero, or a positive
     * integer as the first argument is less than, equal to, or greater than the second.
     *
     * @param o1 - the object to be compared.
     * @param o2 - the object to be compared to.
     * @return a negative integer, zero, or a positive integer as the first argument
     *         is less than, equal to, or greater than the second.
     *
     * @throws ClassCastException - if the specified object's type prevents it from
     *                              being compared to this Object.
     */
    @Override
    public int compare(Object o1, Object o2) {
      if (!(o1 instanceof AGraphTimeSeriesDataPoint)) {
        throw new ClassCastException(Messages.getString("GraphTimeSeriesDataManager.FirstObjectTypeError_Log"));
      }

      if (!(o2 instanceof AGraphTimeSeriesDataPoint)) {
        throw new ClassCastException(Messages.getString("GraphTimeSeriesDataManager.SecondObjectTypeError_Log"));
      }

      long o1Time = ((AGraphTimeSeriesDataPoint)o1).getDataPointTime();
      long o2Time = ((AGraphTimeSeriesDataPoint)o2).getDataPointTime();

      // The times are compared directly rather than subtracted, so a difference between very
      // distant times cannot overflow an int.
      if (o1Time == o2Time) {
        return 0;
      } else if (o1Time < o2Time) {
        return -1;
      } else {
        return 1;
      }
    }
  }
  
  /**
   * This is a reference count per metric over all default-filter adapters. A metric is present
   * only while its count is at least 1.
   */
  private class MetricSubscriptionManager {
  
    private HashMap subscriptions = new HashMap();
  
    public MetricSubscriptionManager() {
    }

    public int get(Metric metric) {
      Object objVal = subscriptions.get(metric);

      if (objVal == null) {
        return 0;
      } else {
        Integer intVal = (Integer)objVal;
        return intVal.intValue();
      }
    }
  
    /**
     * Returns the count after the increment, so 1 means this is the first subscriber.
     */
    public int put(Metric metric) {
      Object objVal = subscriptions.get(metric);

      if (objVal == null) {
        Integer intVal = new Integer(1);
        subscriptions.put(metric, intVal);
        return 1;
      } else {
        int newIntVal = ((Integer)objVal).intValue() + 1;
        subscriptions.put(metric, new Integer(newIntVal));
        return newIntVal;
      }
    }
  
    /**
     * Returns the count after the decrement. 0 means the last subscriber left and the entry is
     * gone, and -1 means the metric was never counted; in that case nothing changes.
     */
    public int remove(Metric metric) {
      Object objVal = subscriptions.get(metric);

      if (objVal == null) {
        return -1;  // The metric was not subscribed
      } else {
        int newIntVal = ((Integer)objVal).intValue() - 1;
        if (newIntVal == 0) {
          subscriptions.remove(metric);
          return 0;
        } else {
          subscriptions.put(metric, new Integer(newIntVal));
          return newIntVal;
        }
      }
    }

    /**
     * Only metrics with a count above zero are returned, because entries are removed when they
     * reach zero.
     */
    public Metric[] getAllSubscribedMetrics() {
      return (Metric[])subscriptions.keySet().toArray(new Metric[0]);
    }
  }

  /**
   * These levels select which map publishDataPoints routes to. LEVEL_ALL reaches every
   * default-filter adapter, and the others reach adapters registered under the given key.
   */
  public static final int LEVEL_ALL = 0;
  public static final int LEVEL_HOST = 1;
  public static final int LEVEL_PROCESS = 2;
  public static final int LEVEL_AGENT = 3;
  public static final int LEVEL_RESOURCE = 4;

  private Module fFeedBackModule = new Module("GraphTimeSeriesDataManager");

  private IStringLocalizer fStringLocalizer = UIPluginActivator.getDefault().getLocalizationService().getStringLocalizer();

  private HashMap fProducers = new HashMap();
  /**
   * These are adapters with a non-default filter. They receive every published point whatever the
   * level or key, and they are never counted in fSubscriptions.
   */
  private HashSet fAllData = new HashSet();
  /**
   * These are adapters with default filter options. Each one is also entered in the level maps
   * below, once for each metric in its filter.
   */
  private HashSet fAllLevel = new HashSet();
  /**
   * These map a level key to the set of adapters that hold a metric under it. Being sets, they
   * list an adapter once even if several of its metrics share the key.
   */
  private HashMap fHostsLevel = new HashMap();
  private HashMap fProcessesLevel = new HashMap();
  private HashMap fAgentsLevel = new HashMap();
  private HashMap fResourceLevel = new HashMap();
  
  private MetricSubscriptionManager fSubscriptions = new MetricSubscriptionManager();
  
  private boolean fHasAllDataListener;

  public GraphTimeSeriesDataManager() {
  }

  /**
   * Subscribe to data.
   * This method returns no data.  To subscribe to data and get historical data, use subscribeToData(GraphTimeSeriesSubscriptionDataModelAdapter,long,long).
   *
   * @param adapter - the adapter to use to subscribe to the data
   */
  @Override
  public synchronized void subscribeToData(GraphTimeSeriesSubscriptionDataModelAdapter adapter) {

    // Check to see if the filter is defaulted.  If it is, then the adapter is listening for all
    // data for a given filter, regardless of the data producer.
    if (adapter.isUsingDefaultFilterOptions()) {
      fAllLevel.add(adapter);
      
      // Register the adapter for the host, process, agent and resource of each metric
      Metric[] metrics = adapter.getFilters().getMetricFilter();
      
      // A missing metric filter is treated as empty, so the adapter lands in fAllLevel and nothing
      // is counted or sent to producers.
      if (metrics == null) {
        metrics = new Metric[0];
      }
      
      for (int x = 0; x < metrics.length; x++) {
        String host = metrics[x].getAgentName().getHost();
        
        // Level keys are built up from the agent name. A host "h1", process "p1" and agent "a1"
        // give the host key "h1", the process key "h1|p1" and the agent key "h1|p1|a1". The
        // resource key is the metric prefix path. unsubscribeToData and changeFilter must build
        // exactly the same strings, or the adapter stays in the sets.
        String process = host + '|' + metrics[x].getAgentName().getProcess();
        
        String agent = process + '|' + metrics[x].getAgentName().getAgentName();
        
        String resource = metrics[x].getMetricPrefix().getFullPathURLWithoutDomain();

        Object hostObj = fHostsLevel.get(host);
        
        if (hostObj != null) {
          HashSet hostSet = (HashSet)hostObj;
          hostSet.add(adapter);
        } else {
          HashSet hostSet = new HashSet();
          hostSet.add(adapter);
          fHostsLevel.put(host, hostSet);
        }

        Object processObj = fProcessesLevel.get(process);
        
        if (processObj != null) {
          HashSet processSet = (HashSet)processObj;
          processSet.add(adapter);
        } else {
          HashSet processSet = new HashSet();
          processSet.add(adapter);
          fProcessesLevel.put(process, processSet);
        }

        Object agentObj = fAgentsLevel.get(agent);
        
        if (agentObj != null) {
          HashSet agentSet = (HashSet)agentObj;
          agentSet.add(adapter);
        } else {
          HashSet agentSet = new HashSet();
          agentSet.add(adapter);
          fAgentsLevel.put(agent, agentSet);
        }

        Object resourceObj = fResourceLevel.get(resource);
        
        if (resourceObj != null) {
          HashSet resourceSet = (HashSet)resourceObj;
          resourceSet.add(adapter);
        } else {
          HashSet resourceSet = new HashSet();
          resourceSet.add(adapter);
          fResourceLevel.put(resource, resourceSet);
        }
      }

      ArrayList metricsToSubscribe = new ArrayList();
      
      for (int x = 0; x < metrics.length; x++) {
        // The count only reaches 1 for a metric that no other default-filter adapter holds, so
        // producers are asked to subscribe only on the first use of a metric. The same metric
        // listed twice in one filter is counted twice.
        int tally = fSubscriptions.put(metrics[x]);
        
        if (tally == 1) {
          metricsToSubscribe.add(metrics[x]);
        }
      }
      
      Metric[] subscribeArray = (Metric[])metricsToSubscribe.toArray(new Metric[0]);
      
      if (subscribeArray.length > 0) {
        notifyProducersOfSubscribe(subscribeArray);
      }
    } else {
      // The default filter isn't used.  add this adapter to a list for all data updates.
      fAllData.add(adapter);

      // Producers are told only when the set goes from empty to one adapter. Adding an adapter
      // that is already present leaves the size unchanged and sends no notice.
      if (fAllData.size() == 1) {
        setHasAllDataListener(true);
      }
    }
  }

  /**
   * Subscribe to data and get historical data.
   *
   * @param adapter - the adapter to use to subscribe to the data
   */
  @Override
  public synchronized void subscribeToData(final GraphTimeSeriesSubscriptionDataModelAdapter adapter, final long start, final long end) {
    subscribeToData(adapter);
    getHistoricalData(adapter, start, end);
  }
  
  @Override
  public void getHistoricalData(final GraphTimeSeriesSubscriptionDataModelAdapter adapter, final long start, final long end) {
    // History is gathered later on the Swing event thread, so this returns at once and the fetch
    // runs outside this object's lock. When called from subscribeToData, the subscription is
    // already in place before the query runs.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        getHistoricalDataAsync(adapter, start, end);
      }
      
    });
  }
  
  private void getHistoricalDataAsync(GraphTimeSeriesSubscriptionDataModelAdapter adapter, long start, long end) {

    // With no producers registered there is nothing to query, and the adapter receives no call.
    if (fProducers.size() == 0) {
      return;
    }

    GraphTimeSeriesFilterContainer filters = adapter.getFilters();

    // Determine the producers to get historical data for
    IGraphTimeSeriesDataProducer[] producers = (IGraphTimeSeriesDataProducer[])null;

    HashMap timeSeriesData = new HashMap();  // producer to the samples
    
    if (filters.isListeningToAllProducers()) {
      // Go out to all of the producers
      producers = (IGraphTimeSeriesDataProducer[])fProducers.values().toArray(new IGraphTimeSeriesDataProducer[0]);
    } else {
      // Only go out to a subset of producers
      producers = filters.getProducersToListen();
    }

    // Go out and get the timeseries data from the producers
    for (int x = 0; x < producers.length; x++) {
      // Every producer is queried and its points are sorted before any are delivered. A producer
      // that returned no points is skipped.
      AGraphTimeSeriesDataPoint[] tmpPoints = producers[x].getHistoricalTimeSeriesData(start, end, filters, adapter);
      // Points are ordered by ascending data point time before they reach the adapter.
      Arrays.sort(tmpPoints, new GraphTimeSeriesDataPointComparator());
      if (tmpPoints.length > 0) {
        timeSeriesData.put(producers[x], tmpPoints);
      }
    }

    // Add the data points of each producer once all of them have been read
    Set keySet = timeSeriesData.keySet();
    Iterator iterator = keySet.iterator();
    while (iterator.hasNext()) {
      IGraphTimeSeriesDataProducer producer = (IGraphTimeSeriesDataProducer)iterator.next();
      AGraphTimeSeriesDataPoint[] dataPoints = (AGraphTimeSeriesDataPoint[])timeSeriesData.get(producer);
      adapter.addDataPoints(producer, dataPoints, false);
    }
  }

  private void notifyProducersOfSubscribe(Metric[] metrics) {
    IGraphTimeSeriesDataProducer[] producers = (IGraphTimeSeriesDataProducer[])fProducers.values().toArray(new IGraphTimeSeriesDataProducer[0]);
    
    for (int x = 0; x < producers.length; x++) {
      producers[x].subscribeToTimeSeriesData(metrics);
    }
  }

  private void notifyProducersOfUnsubscribe(Metric[] metrics) {
    IGraphTimeSeriesDataProducer[] producers = (IGraphTimeSeriesDataProducer[])fProducers.values().toArray(new IGraphTimeSeriesDataProducer[0]);
    
    for (int x = 0; x < producers.length; x++) {
      producers[x].unsubscribeFromTimeSeriesData(metrics);
    }
  }
  
  /**
   * Unsubscribe to data.
   *
   * @param adapter - the adapter to use to subscribe to the data
   */
  @Override
  public synchronized void unsubscribeToData(GraphTimeSeriesSubscriptionDataModelAdapter adapter) {
    // An adapter in fAllData was never added to the level maps or counted, so it is only removed
    // from that set.
    if (fAllData.remove(adapter)) {
      // The flag is cleared only once the last non-default adapter is gone.
      if (fAllData.size() == 0) {
        setHasAllDataListener(false);
      }
      return;
    }
    
    fAllLevel.remove(adapter);
    
    Metric[] metrics = adapter.getFilters().getMetricFilter();
    
    if (metrics == null) {
      metrics = new Metric[0];
    }
    
    ArrayList metricsToUnsubscribe = new ArrayList();
    
    for (int x = 0; x < metrics.length; x++) {
      int tally = fSubscriptions.remove(metrics[x]);
      
      if (tally == 0) {
        metricsToUnsubscribe.add(metrics[x]);
      }
    }

    Metric[] unsubscribeArray = (Metric[])metricsToUnsubscribe.toArray(new Metric[0]);
    
    // This tests the filter's length rather than the length of the result, so producers are called
    // whenever the filter had metrics. The array they receive may be empty when every metric is
    // still held by another adapter.
    if (metrics.length > 0) {
      notifyProducersOfUnsubscribe(unsubscribeArray);
    }

    for (int x = 0; x < metrics.length; x++) {
      String host = metrics[x].getAgentName().getHost();
      
      String process = host + '|' + metrics[x].getAgentName().getProcess();
      
      String agent = process + '|' + metrics[x].getAgentName().getAgentName();
      
      String resource = metrics[x].getMetricPrefix().getFullPathURLWithoutDomain();

      Object hostObj = fHostsLevel.get(host);
      
      // Level sets are emptied but never removed from their maps, so keys for metrics no longer
      // subscribed remain. Expression publishing still iterates over them.
      if (hostObj != null) {
        HashSet hostSet = (HashSet)hostObj;
        hostSet.remove(adapter);
      } else {
        getModuleFeedback().debug(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.HostNotNullMsg_Log") + host + " should not be null!"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      Object processObj = fProcessesLevel.get(process);
      
      if (processObj != null) {
        HashSet processSet = (HashSet)processObj;
        processSet.remove(adapter);
      } else {
        getModuleFeedback().debug(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.ProcessNotNullMsg_Log") + process + " should not be null!"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      Object agentObj = fAgentsLevel.get(agent);
      
      if (agentObj != null) {
        HashSet agentSet = (HashSet)agentObj;
        agentSet.remove(adapter);
      } else {
        getModuleFeedback().debug(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.AgentNotNullMsg_Log") + agent + " should not be null!"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      Object resourceObj = fResourceLevel.get(resource);
      
      if (resourceObj != null) {
        HashSet resourceSet = (HashSet)resourceObj;
        resourceSet.remove(adapter);
      } else {
        getModuleFeedback().debug(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.ResourceNotNullMsg_Log") + resource + " should not be null!"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /**
   * Change the filter and return no historical data.
   */
  @Override
  public synchronized void changeFilter(GraphTimeSeriesSubscriptionDataModelAdapter adapter, GraphTimeSeriesFilterContainer newFilterContainer) {
    // The range 0..0 is ignored, because history is fetched only when the last argument is true.
    changeFilter(adapter, newFilterContainer, 0L, 0L, false);
  }
  
  /**
   * Change the filter and return historical data.
   */
  @Override
  public synchronized void changeFilter(GraphTimeSeriesSubscriptionDataModelAdapter adapter, GraphTimeSeriesFilterContainer newFilterContainer, long start, long end) {
    changeFilter(adapter, newFilterContainer, start, end, true);
  }
  
  private void changeFilter(GraphTimeSeriesSubscriptionDataModelAdapter adapter, GraphTimeSeriesFilterContainer newFilterContainer, long start, long end, boolean getHistoricalData) {

    GraphTimeSeriesFilterContainer oldFilterContainer = adapter.getFilters();
    
    // Moving between default and non-default options changes which structures hold the adapter, so
    // a full unsubscribe and resubscribe is done.
    if ((oldFilterContainer.isUsingDefaultOptions() && (newFilterContainer.isUsingDefaultOptions() == false)) ||
        (oldFilterContainer.isUsingDefaultOptions() == false) && newFilterContainer.isUsingDefaultOptions()) {

      // One of the filters is set to the default but the other is not
      unsubscribeToData(adapter);
      // Unsubscribing must come before setFilters, because unsubscribeToData rebuilds the level
      // keys and metric counts from the adapter's current filter. Resubscribing afterwards reads
      // the new filter.
      adapter.setFilters(newFilterContainer);
      subscribeToData(adapter);
    } else {
      if ((oldFilterContainer.isUsingDefaultOptions() == false) &&
          (newFilterContainer.isUsingDefaultOptions() == false)) {
        
        // They are both non-default, do a really quick change
        adapter.setFilters(newFilterContainer);
      } else {

        // They are both default, only move the subscriptions of the metrics that differ
        ArrayList oldList = new ArrayList();
        ArrayList newList = new ArrayList();
        Metric[] oldMetrics = adapter.getFilters().getMetricFilter();
        Metric[] newMetrics = newFilterContainer.getMetricFilter();
        
        if (oldMetrics == null) {
          oldMetrics = new Metric[0];
        }
        if (newMetrics == null) {
          newMetrics = new Metric[0];
        }
        
        for (int x = 0; x < oldMetrics.length; x++) {
          oldList.add(oldMetrics[x]);
        }
        for (int x = 0; x < newMetrics.length; x++) {
          newList.add(newMetrics[x]);
        }
        
        HashSet unsubscribeSet = new HashSet(oldList);
        HashSet subscribeSet = new HashSet(newList);
        
        unsubscribeSet.removeAll(newList);
        subscribeSet.removeAll(oldList);
        
        for (Iterator iterator = subscribeSet.iterator(); iterator.hasNext();) {
          Metric metric = (Metric)iterator.next();
          
          String host = metric.getAgentName().getHost();
          
          String process = host + '|' + metric.getAgentName().getProcess();
          
          String agent = process + '|' + metric.getAgentName().getAgentName();
          
          String resource = metric.getMetricPrefix().getFullPathURLWithoutDomain();

          Object hostObj = fHostsLevel.get(host);
          
          if (hostObj != null) {
            HashSet hostSet = (HashSet)hostObj;
            hostSet.add(adapter);
          } else {
            HashSet hostSet = new HashSet();
            hostSet.add(adapter);
            fHostsLevel.put(host, hostSet);
          }

          Object processObj = fProcessesLevel.get(process);
          
          if (processObj != null) {
            HashSet processSet = (HashSet)processObj;
            processSet.add(adapter);
          } else {
            HashSet processSet = new HashSet();
            processSet.add(adapter);
            fProcessesLevel.put(process, processSet);
          }

          Object agentObj = fAgentsLevel.get(agent);
          
          if (agentObj != null) {
            HashSet agentSet = (HashSet)agentObj;
            agentSet.add(adapter);
          } else {
            HashSet agentSet = new HashSet();
            agentSet.add(adapter);
            fAgentsLevel.put(agent, agentSet);
          }

          Object resourceObj = fResourceLevel.get(resource);
          
          if (resourceObj != null) {
            HashSet resourceSet = (HashSet)resourceObj;
            resourceSet.add(adapter);
          } else {
            HashSet resourceSet = new HashSet();
            resourceSet.add(adapter);
            fResourceLevel.put(resource, resourceSet);
          }
        }

        Metric[] subscribeMetrics = (Metric[])subscribeSet.toArray(new Metric[0]);
        
        ArrayList metricsToSubscribe = new ArrayList();
        
        for (int x = 0; x < subscribeMetrics.length; x++) {
          int tally = fSubscriptions.put(subscribeMetrics[x]);
          
          if (tally == 1) {
            metricsToSubscribe.add(subscribeMetrics[x]);
          }
        }
        
        Metric[] subscribeArray = (Metric[])metricsToSubscribe.toArray(new Metric[0]);
        
        // Subscribing runs before unsubscribing, so a producer never sees a metric dropped and
        // then added again within one change.
        if (subscribeArray.length > 0) {
          notifyProducersOfSubscribe(subscribeArray);
        }

        Metric[] unsubscribeMetrics = (Metric[])unsubscribeSet.toArray(new Metric[0]);
        
        ArrayList metricsToUnsubscribe = new ArrayList();
        
        for (int x = 0; x < unsubscribeMetrics.length; x++) {
          int tally = fSubscriptions.remove(unsubscribeMetrics[x]);
          
          if (tally == 0) {
            metricsToUnsubscribe.add(unsubscribeMetrics[x]);
          }
        }
        
        Metric[] unsubscribeArray = (Metric[])metricsToUnsubscribe.toArray(new Metric[0]);
        
        if (unsubscribeArray.length > 0) {
          notifyProducersOfUnsubscribe(unsubscribeArray);
        }

        for (Iterator iterator = unsubscribeSet.iterator(); iterator.hasNext();) {
          Metric metric = (Metric)iterator.next();
          
          String host = metric.getAgentName().getHost();
          
          String process = host + '|' + metric.getAgentName().getProcess();
          
          String agent = process + '|' + metric.getAgentName().getAgentName();
          
          String resource = metric.getMetricPrefix().getFullPathURLWithoutDomain();

          Object hostObj = fHostsLevel.get(host);
          
          if (hostObj != null) {
            HashSet hostSet = (HashSet)hostObj;
            if (!isLevelKeyHeld(newMetrics, LEVEL_HOST, host)) {
              hostSet.remove(adapter);
            }
          } else {
            getModuleFeedback().debug(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.HostNotNullMsg_Log") + host + " should not be null!"); //$NON-NLS-1$ //$NON-NLS-2$
          }

          Object processObj = fProcessesLevel.get(process);
          
          if (processObj != null) {
            HashSet processSet = (HashSet)processObj;
            if (!isLevelKeyHeld(newMetrics, LEVEL_PROCESS, process)) {
              processSet.remove(adapter);
            }
          } else {
            getModuleFeedback().debug(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.ProcessNotNullMsg_Log") + process + " should not be null!"); //$NON-NLS-1$ //$NON-NLS-2$
          }

          Object agentObj = fAgentsLevel.get(agent);
          
          if (agentObj != null) {
            HashSet agentSet = (HashSet)agentObj;
            if (!isLevelKeyHeld(newMetrics, LEVEL_AGENT, agent)) {
              agentSet.remove(adapter);
            }
          } else {
            getModuleFeedback().debug(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.AgentNotNullMsg_Log") + agent + " should not be null!"); //$NON-NLS-1$ //$NON-NLS-2$
          }

          Object resourceObj = fResourceLevel.get(resource);
          
          if (resourceObj != null) {
            HashSet resourceSet = (HashSet)resourceObj;
            if (!isLevelKeyHeld(newMetrics, LEVEL_RESOURCE, resource)) {
              resourceSet.remove(adapter);
            }
          } else {
            getModuleFeedback().debug(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.ResourceNotNullMsg_Log") + resource + " should not be null!"); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
        
        // The new filter is stored only after the diff has been applied, since the diff reads the
        // old metrics from the adapter.
        adapter.setFilters(newFilterContainer);
      }
    }
    
    if (getHistoricalData) {
      // Get the historical data for the new data
      adapter.removeAllData(true);
      getHistoricalData(adapter, start, end);
    }
  }

  /**
   * Register a producer.
   *
   * @param producer - the producer to be registered.
   *
   * @exception GraphTimeSeriesDataException if the producer is already registered.
   */  
  public void registerProducer(IGraphTimeSeriesDataProducer producer) throws GraphTimeSeriesDataException {
    // Producers are keyed by getDataProducerName, so two producers with the same name cannot both
    // be registered.
    Object obj = fProducers.get(producer.getDataProducerName());

    if (obj != null) {
      throw new GraphTimeSeriesDataException(Messages.getString("GraphTimeSeriesDataManager.GraphTimeSeriesDataManagerProducerRegistrationErrorKey")); //$NON-NLS-1$
    } else {
      fProducers.put(producer.getDataProducerName(), producer);
    }
  }

  /**
   * Unregisters a producer.
   *
   * @param producer - the producer to unregister.
   *
   * @return a boolean indicating if the producer was removed from producer list.  If false,
   *         then the producer was not in the list.
   */
  public boolean unregisterProducer(IGraphTimeSeriesDataProducer producer) {
    // Removal is by name, so any registered producer with the same name is removed, and the result
    // reflects whether one was found.
    Object obj = fProducers.remove(producer.getDataProducerName());

    if (obj != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Test to determine if producers of information have been registered.
   *
   * @return a boolean indicating if producers have registered.  If false, then
   *         there are no producers.
   */
  @Override
  public boolean areProducersAvailable() {
    if (fProducers.size() != 0) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Publish a single data point to the listeners.  This method will not block.
   *
   * @param dataPoint - the data point to be published
   * @param level - the level at which the data point is to be added
   * @param levelKey - the key of the level that is to receive the data
   * @param isExpression - indicates that the level key is a regular expression matched against the level keys.
   */
  public void publishDataPoint(final IGraphTimeSeriesDataProducer producer, final AGraphTimeSeriesDataPoint dataPoint, final int level, final String levelKey, final boolean isExpression) {

    if (isExpression) {
      publishDataPoints(producer, new AGraphTimeSeriesDataPoint[]{dataPoint}, level, levelKey, true);
    } else {
      publishDataPoints(producer, new AGraphTimeSeriesDataPoint[]{dataPoint}, level, levelKey);
    }
  }

  /**
   * Publish data points to the listeners.  This method will not block.
   *
   * @param dataPoints - the data points to be published
   * @param level - the level at which the data points are to be added
   * @param levelKey - the key of the level that is to receive the data
   * @param isExpression - indicates that the level key is a regular expression matched against the level keys.
   */
  public void publishDataPoints(final IGraphTimeSeriesDataProducer producer, final AGraphTimeSeriesDataPoint[] dataPoints, final int level, final String levelKey, final boolean isExpression) {

    if (isExpression) {
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {

          // Listeners with non-default filters get the points before the level routing, including
          // when the level is unknown.
          if (fAllData.size() > 0) {
            for (Iterator iterator = fAllData.iterator(); iterator.hasNext();) {
              ((GraphTimeSeriesSubscriptionDataModelAdapter)iterator.next()).addDataPoints(producer, dataPoints);
            }
          }
      
          if (level == GraphTimeSeriesDataManager.LEVEL_ALL) {
            if (fAllLevel.size() > 0) {
              for (Iterator iterator = fAllLevel.iterator(); iterator.hasNext();) {
                ((GraphTimeSeriesSubscriptionDataModelAdapter)iterator.next()).addDataPoints(producer, dataPoints);
              }
            }
          } else if (level == GraphTimeSeriesDataManager.LEVEL_HOST) {
            if (fHostsLevel.size() > 0) {
              for (Iterator iterator = fHostsLevel.keySet().iterator(); iterator.hasNext();) {
                String key = (String)iterator.next();
                // The level key is a regular expression that has to match the whole stored key.
                // Stored process and agent keys contain '|', which is regex alternation, so a
                // literal separator must be escaped. For example "h1\\|p1" matches the process key
                // "h1|p1", while "h1|p1" matches either the key "h1" or the key "p1".
                if (key.matches(levelKey)) {
                  // An adapter registered under several keys that all match gets the same points
                  // once for each matching key.
                  for (Iterator adapters = ((HashSet)fHostsLevel.get(key)).iterator(); adapters.hasNext();) {
                    ((GraphTimeSeriesSubscriptionDataModelAdapter)adapters.next()).addDataPoints(producer, dataPoints);
                  }
                }
              }
            }
          } else if (level == GraphTimeSeriesDataManager.LEVEL_PROCESS) {
            if (fProcessesLevel.size() > 0) {
              for (Iterator iterator = fProcessesLevel.keySet().iterator(); iterator.hasNext();) {
                String key = (String)iterator.next();
                if (key.matches(levelKey)) {
                  for (Iterator adapters = ((HashSet)fProcessesLevel.get(key)).iterator(); adapters.hasNext();) {
                    ((GraphTimeSeriesSubscriptionDataModelAdapter)adapters.next()).addDataPoints(producer, dataPoints);
                  }
                }
              }
            }
          } else if (level == GraphTimeSeriesDataManager.LEVEL_AGENT) {
            if (fAgentsLevel.size() > 0) {
              for (Iterator iterator = fAgentsLevel.keySet().iterator(); iterator.hasNext();) {
                String key = (String)iterator.next();
                if (key.matches(levelKey)) {
                  for (Iterator adapters = ((HashSet)fAgentsLevel.get(key)).iterator(); adapters.hasNext();) {
                    ((GraphTimeSeriesSubscriptionDataModelAdapter)adapters.next()).addDataPoints(producer, dataPoints);
                  }
                }
              }
            }
          } else if (level == GraphTimeSeriesDataManager.LEVEL_RESOURCE) {
            if (fResourceLevel.size() > 0) {
              for (Iterator iterator = fResourceLevel.keySet().iterator(); iterator.hasNext();) {
                String key = (String)iterator.next();
                if (key.matches(levelKey)) {
                  for (Iterator adapters = ((HashSet)fResourceLevel.get(key)).iterator(); adapters.hasNext();) {
                    ((GraphTimeSeriesSubscriptionDataModelAdapter)adapters.next()).addDataPoints(producer, dataPoints);
                  }
                }
              }
            }
          } else {
            // An unknown level is only logged. Points have still gone to fAllData.
            getModuleFeedback().info(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.UnknownLevelMsg_Log") + level); //$NON-NLS-1$
          }      
        }
  
      });
    } else {
      publishDataPoints(producer, dataPoints, level, levelKey);
    }
  }

  /**
   * Publish a single data point to the listeners.  This method will not block.
   *
   * @param dataPoint - the data point to be published
   * @param level - the level at which the data point is to be added
   * @param levelKey - the key of the level that is to receive the data
   */
  public void publishDataPoint(IGraphTimeSeriesDataProducer producer, AGraphTimeSeriesDataPoint dataPoint, int level, String levelKey) {
    publishDataPoints(producer, new AGraphTimeSeriesDataPoint[] {dataPoint}, level, levelKey);
  }

  /**
   * Publish data points to the listeners.  This method will not block.
   *
   * @param dataPoints - the data points to be published
   * @param level - the level at which the data points are to be added
   * @param levelKey - the key of the level that is to receive the data
   */
  public void publishDataPoints(final IGraphTimeSeriesDataProducer producer, final AGraphTimeSeriesDataPoint[] dataPoints, final int level, final String levelKey) {

    // Delivery is deferred to the Swing event thread. The caller's array is passed on as it is, so
    // changes the caller makes to it before the runnable runs are seen by the listeners.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {

        if (fAllData.size() > 0) {
          for (Iterator iterator = fAllData.iterator(); iterator.hasNext();) {
            ((GraphTimeSeriesSubscriptionDataModelAdapter)iterator.next()).addDataPoints(producer, dataPoints);
          }
        }
    
        if (level == GraphTimeSeriesDataManager.LEVEL_ALL) {
          if (fAllLevel.size() > 0) {
            for (Iterator iterator = fAllLevel.iterator(); iterator.hasNext();) {
              ((GraphTimeSeriesSubscriptionDataModelAdapter)iterator.next()).addDataPoints(producer, dataPoints);
            }
          }
        } else if (level == GraphTimeSeriesDataManager.LEVEL_HOST) {
    
          // Without an expression the key must equal a stored key exactly. A key with no
          // registered set delivers nothing.
          Object hostObj = fHostsLevel.get(levelKey);
          
          if (hostObj != null) {
            HashSet hostSet = (HashSet)hostObj;
            for (Iterator iterator = hostSet.iterator(); iterator.hasNext();) {
              ((GraphTimeSeriesSubscriptionDataModelAdapter)iterator.next()).addDataPoints(producer, dataPoints);
            }
          }
        } else if (level == GraphTimeSeriesDataManager.LEVEL_PROCESS) {
    
          Object processObj = fProcessesLevel.get(levelKey);
          
          if (processObj != null) {
            HashSet processSet = (HashSet)processObj;
            for (Iterator iterator = processSet.iterator(); iterator.hasNext();) {
              ((GraphTimeSeriesSubscriptionDataModelAdapter)iterator.next()).addDataPoints(producer, dataPoints);
            }
          }
        } else if (level == GraphTimeSeriesDataManager.LEVEL_AGENT) {
    
          Object agentObj = fAgentsLevel.get(levelKey);
          
          if (agentObj != null) {
            HashSet agentSet = (HashSet)agentObj;
            for (Iterator iterator = agentSet.iterator(); iterator.hasNext();) {
              ((GraphTimeSeriesSubscriptionDataModelAdapter)iterator.next()).addDataPoints(producer, dataPoints);
            }
          }
        } else if (level == GraphTimeSeriesDataManager.LEVEL_RESOURCE) {
    
          Object resourceObj = fResourceLevel.get(levelKey);
          
          if (resourceObj != null) {
            HashSet resourceSet = (HashSet)resourceObj;
            for (Iterator iterator = resourceSet.iterator(); iterator.hasNext();) {
              ((GraphTimeSeriesSubscriptionDataModelAdapter)iterator.next()).addDataPoints(producer, dataPoints);
            }
          }
        } else {
          getModuleFeedback().info(fFeedBackModule, Messages.getString("GraphTimeSeriesDataManager.UnknownLevelMsg_Log") + level); //$NON-NLS-1$
        }
      }
    });
  }

  /**
   * Gets the producers.
   *
   * @return an array with the producers.
   */
  public IGraphTimeSeriesDataProducer[] getProducers() {
    return (IGraphTimeSeriesDataProducer[])fProducers.values().toArray(new IGraphTimeSeriesDataProducer[0]);
  }
  
  public synchronized Metric[] getAllSubscribedMetrics() {
    return fSubscriptions.getAllSubscribedMetrics();
  }
  
  public synchronized boolean hasAllDataListener() {
    return fHasAllDataListener;
  }

  /**
   * Producers are told only when the value actually changes, so repeated calls with the same value
   * cost nothing.
   */
  private synchronized void setHasAllDataListener(boolean v) {
    if (fHasAllDataListener == v) {
      return;
    } else {
      fHasAllDataListener = v;
      IGraphTimeSeriesDataProducer[] producers = (IGraphTimeSeriesDataProducer[])fProducers.values().toArray(new IGraphTimeSeriesDataProducer[0]);
    
      for (int x = 0; x < producers.length; x++) {
        producers[x].setHasAllDataListener(v);
      }
    }
  }

  private boolean isLevelKeyHeld(Metric[] metrics, int level, String key) {
    for (int x = 0; x < metrics.length; x++) {
      String host = metrics[x].getAgentName().getHost();
      String process = host + '|' + metrics[x].getAgentName().getProcess();
      String agent = process + '|' + metrics[x].getAgentName().getAgentName();
      String resource = metrics[x].getMetricPrefix().getFullPathURLWithoutDomain();
      String held = (level == LEVEL_HOST) ? host : (level == LEVEL_PROCESS) ? process : (level == LEVEL_AGENT) ? agent : resource;
      if ((held == null) ? (key == null) : held.equals(key)) {
        return true;
      }
    }
    return false;
  }

  private final IModuleFeedbackChannel getModuleFeedback() {
    return UIPluginActivator.getDefault().getModuleFeedback();
  }

  private final String getLocalizedString(String key) {
      return fStringLocalizer.IStringLocalizer_getLocalizedString(key);
  }
  
}
