/*
 * Polls WebSphere PMI modules on each heartbeat tick and writes their values into the agent's data
 * accumulators under names built from the PMI collection tree. A static initializer probes the
 * classpath for the v6 statistic classes, then the v5 ones, and initialize picks the matching
 * module subclass for each requested module name. Each poll fetches the module's collection tree
 * from PmiRegistry and walks it depth first. Each data member goes to the v4 (WpdData), v5 or v6
 * handler, and cumulative time totals pass through adaptors that turn running sums into
 * per-interval averages. A mark-and-sweep over each module's name table removes metrics that stop
 * appearing.
 */
package com.dorratra.introscope.agent.pmi;

import com.ibm.websphere.management.statistics.CountStatistic;
import com.ibm.websphere.management.statistics.RangeStatistic;
import com.ibm.websphere.management.statistics.TimeStatistic;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.Statistic;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSDoubleStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.ws.pmi.server.DataDescriptor;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.ibm.ws.pmi.stat.AverageStatisticImpl;
import com.ibm.ws.pmi.stat.CountStatisticImpl;
import com.ibm.ws.pmi.stat.DoubleStatisticImpl;
import com.ibm.ws.pmi.stat.RangeStatisticImpl;
import com.ibm.ws.pmi.wire.WpdCollection;
import com.ibm.ws.pmi.wire.WpdData;
import com.ibm.ws.pmi.wire.WpdDouble;
import com.ibm.ws.pmi.wire.WpdInt;
import com.ibm.ws.pmi.wire.WpdLoad;
import com.ibm.ws.pmi.wire.WpdLong;
import com.ibm.ws.pmi.wire.WpdStat;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PMIDataPoller implements ITimestampedRunnable {
  /**
   * Static and shared by every poller in the JVM; set once by the static initializer and
   * overwritten by setForceUseV5.
   */
  private static boolean kPmiV5AppearsToBePresent;
  
  private static boolean kPmiV6AppearsToBePresent;
  
  private IAgent fAgent;
  
  /**
   * Read once from the agent properties in initialize; when true, every module gets an
   * ObjrefFilter.
   */
  private boolean fIgnoreApparentObjrefs;
  
  private static final String kFilterObjrefKey = "introscope.agent.pmi.filter.objref";
  
  /**
   * Only modules whose construction succeeded; execute polls them in this order on every tick.
   */
  private PMIModule[] fModules;
  
  /**
   * Same character and text that strip writes inline; strip does not read these constants.
   */
  private static final char kSeparatorReplacementChar = '_';
  
  private static final String kEmptySegmentReplacementString = "_unknown_";
  
  public static boolean pmiV5AppearsToBePresent() {
    return kPmiV5AppearsToBePresent;
  }
  
  public static boolean pmiV6AppearsToBePresent() {
    return kPmiV6AppearsToBePresent; } static {
    // Detect the available PMI API version by probing for its classes
    boolean testV6 = false;
    // Catching Throwable treats a missing class or a linkage error the same way: that API version
    // is taken to be absent.
    try {
      Class.forName("com.ibm.websphere.pmi.stat.WSRangeStatistic");
      Class.forName("com.ibm.websphere.pmi.stat.WSCountStatistic");
      Class.forName("com.ibm.websphere.pmi.stat.WSTimeStatistic");
      Class.forName("com.ibm.websphere.pmi.stat.WSStatistic");
      testV6 = true;
    } catch (Throwable throwable) {}
    kPmiV6AppearsToBePresent = testV6;
    boolean testV5 = false;
    try {
      // Throwing here skips the v5 probe, so at most one of the two flags ends up true.
      if (pmiV6AppearsToBePresent())
      {
        throw new RuntimeException("Already found PMIv6.");
      }
      Class.forName("com.ibm.websphere.management.statistics.RangeStatistic");
      Class.forName("com.ibm.websphere.management.statistics.CountStatistic");
      Class.forName("com.ibm.websphere.management.statistics.TimeStatistic");
      Class.forName("com.ibm.websphere.pmi.stat.Statistic");
      testV5 = true;
    } catch (Throwable throwable) {}
    kPmiV5AppearsToBePresent = testV5;
  }
  
  /**
   * Leaves every field unset; callers must run initialize before the poller is executed.
   */
  private PMIDataPoller() {}
  
  public PMIDataPoller(IAgent agent, String[] modules) {
    this();
    initialize(agent, modules);
  }
  
  /**
   * For each module name it builds a v6, v5 or base module by the detected flags, so one bad name
   * cannot stop the others from loading.
   */
  private void initialize(IAgent agent, String[] modules) {
    this.fAgent = agent;
    this.fIgnoreApparentObjrefs = this.fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.pmi.filter.objref");
    
    // Stays null when objref filtering is off; recursivelyPollCollection checks for null before
    // using the array.
    PMIFilter[] filters = null;
    if (this.fIgnoreApparentObjrefs) {
      filters = new PMIFilter[1];
      filters[0] = new ObjrefFilter();
    } 
    ArrayList goodModules = new ArrayList();
    // A module whose PmiRegistry config is missing makes its constructor throw; the catch below
    // reports it, and the name is left out of fModules.
    for (int i = 0; i < modules.length; i++) {
      try {
        PMIModule curModule;
        if (pmiV6AppearsToBePresent()) {
          curModule = new PMIv6Module(agent, modules[i], filters);
        } else if (pmiV5AppearsToBePresent()) {
          curModule = new PMIv5Module(agent, modules[i], filters);
        } else {
          curModule = new PMIModule(agent, modules[i], filters, null, null);
        } 
        // Evaluating getShortName inside the try means a failure there also drops the module.
        if (getAgent().IAgent_getModuleFeedback().isVerboseEnabled())
        {
          getAgent().IAgent_getModuleFeedback().verbose("Adding Module " + modules[i] + " with PmiModuleConfig: " + curModule.getPmiModuleConfig().getShortName());
        }
        goodModules.add(curModule);
      } catch (Throwable t) {
        agent.IAgent_safeReportError("Could not initialize PMI module " + modules[i], t);
      } 
    } 
    // Typed array copy so execute can index the modules without casts.
    this.fModules = (PMIModule[])goodModules.toArray(new PMIModule[0]);
  }
  
  /**
   * setForceUseV5 runs before initialize so every module in this poller is built as a v5 module.
   */
  public static PMIDataPoller debug_getForcedV5Poller(IAgent agent, String[] modules) {
    PMIDataPoller result = new PMIDataPoller();
    result.setForceUseV5();
    result.initialize(agent, modules);
    return result;
  }
  
  protected final IAgent getAgent() {
    return this.fAgent;
  }
  
  /**
   * Changes the static flags, which also changes the module type and element dispatch for any
   * poller initialized or polled afterwards.
   */
  void setForceUseV5() {
    kPmiV5AppearsToBePresent = true;
    kPmiV6AppearsToBePresent = false;
  }
  
  /**
   * Each module is polled on its own; an exception from one is reported as a warning and the loop
   * goes on with the next.
   */
  public void ITimestampedRunnable_execute(long nowInMillis) {
    for (int m = 0; m < this.fModules.length; m++) {
      PMIModule curModule = this.fModules[m];
      try {
        curModule.pollPMIForUpdates();
      } catch (Exception e) {
        getAgent().IAgent_safeReportWarning("Could not gather data from PMI module " + curModule.getName(), e);
      } 
    } 
  }
  
  /**
   * Makes a PMI name usable as one metric-name segment by replacing the '|' path separator and the
   * ':' attribute separator. Example: " Pool|A:1 " becomes "Pool_A_1" after replace and trim.
   */
  static String strip(String possibleMetricNameSegment) {
    // Null or empty input yields a placeholder, so a segment is never missing from the path.
    if (possibleMetricNameSegment == null || possibleMetricNameSegment.length() == 0)
      return "_unknown_"; 
    String result = possibleMetricNameSegment;
    result = result.replace('|', '_');
    result = result.replace(':', '_');
    result = result.trim();
    return result;
  }
  
  /**
   * One PMI module: it holds the module's config and a data descriptor, and it tracks which metric
   * names the latest poll produced. The base class decodes only v4 WpdData members; subclasses
   * override the v5 or v6 hook.
   */
  static class PMIModule {
    private final IAgent fAgent;
    
    private final String fModuleName;
    
    /**
     * Null when no filters are configured; otherwise every filter must pass a collection name for
     * that collection to be polled.
     */
    private PMIFilter[] fFilteredMetrics;
    
    private final PmiModuleConfig fModuleConfig;
    
    private final DataDescriptor fDataDescriptor;
    
    /**
     * Metric name to adaptor; holds both WpdStatAdaptor and TimeStatisticAdaptor instances, and
     * each lookup method casts to its own kind.
     */
    private final Hashtable fWpdStatAdaptors;
    
    /**
     * Metric name to Boolean: FALSE after clearMetrics, TRUE once a handler notes the name during
     * the current poll.
     */
    private final Hashtable fMetricNames;
    
    /**
     * Fails with NullPointerException when PmiRegistry has no config for the name, which
     * initialize turns into a reported error.
     */
    private PMIModule(IAgent agent, String name, PMIFilter[] filters) {
      this.fAgent = agent;
      this.fFilteredMetrics = filters;
      this.fModuleName = name;
      this.fModuleConfig = PmiRegistry.getConfig(name);
      if (this.fModuleConfig == null)
        throw new NullPointerException("No such module? " + name); 
      // Built once and reused by every poll to ask PmiRegistry for this module's whole tree.
      this.fDataDescriptor = new DataDescriptor(new String[] { name });
      this.fWpdStatAdaptors = new Hashtable();
      this.fMetricNames = new Hashtable();
    }
    
    public String getName() {
      return this.fModuleName;
    }
    
    protected final IAgent getAgent() {
      return this.fAgent;
    }
    
    protected PmiModuleConfig getPmiModuleConfig() {
      return this.fModuleConfig;
    }
    
    /**
     * Mark step: resets every known name to FALSE so only names seen in this poll turn TRUE again.
     */
    private void clearMetrics() {
      Enumeration e = this.fMetricNames.keys();
      while (e.hasMoreElements())
        this.fMetricNames.put(e.nextElement(), Boolean.FALSE); 
    }
    
    /**
     * Sweep step: names still FALSE were not produced by this poll. They are collected first and
     * then destroyed, so the table is not changed while it is being enumerated.
     */
    private void checkForDeadMetrics() {
      Vector deadMetrics = new Vector();
      Enumeration e = this.fMetricNames.keys();
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        Object val = this.fMetricNames.get(key);
        if (val == null || val == Boolean.FALSE)
          deadMetrics.addElement(key); 
      } 
      for (int i = 0; i < deadMetrics.size(); i++)
        destroyMetric((String)deadMetrics.elementAt(i)); 
    }
    
    /**
     * Dropping the adaptor means a metric that comes back later starts with zero last totals, so
     * its first sample uses the full cumulative values.
     */
    private void destroyMetric(String name) {
      this.fMetricNames.remove(name);
      this.fWpdStatAdaptors.remove(name);
      try {
        // Failure to remove the metric from the accumulator factory is reported, but the local
        // tables are already cleared.
        getAgent().IAgent_getDataAccumulatorFactory().removeMetric(name);
      } catch (Exception e) {
        getAgent().IAgent_safeReportError("Could not remove PMI metric " + name, e);
      } 
    }
    
    /**
     * Called by every handler before it writes a value; this is what keeps the metric out of the
     * next sweep.
     */
    protected void noteMetricGathered(String name) {
      this.fMetricNames.put(name, Boolean.TRUE);
    }
    
    /**
     * The order is required: clear before the walk and sweep after it, otherwise live metrics
     * would be destroyed or dead ones kept.
     */
    public void pollPMIForUpdates() {
      clearMetrics();
      // A null root still runs the walk, which returns at once, and then the sweep, which removes
      // every metric of the module.
      WpdCollection root = PmiRegistry.get(this.fDataDescriptor, true);
      if (root != null) {
        root.toString();
        getAgent().IAgent_getModuleFeedback().debug("Got " + this.fDataDescriptor + " PmiRegistry: " + root.getName());
      } else {
        getAgent().IAgent_getModuleFeedback().debug("Got null for " + this.fDataDescriptor + " from PmiRegistry");
      } 
      // Every metric name of this poller starts with the segment "WebSpherePMI".
      recursivelyPollCollection(root, "WebSpherePMI");
      checkForDeadMetrics();
    }
    
    /**
     * Depth-first walk that appends each collection's stripped name as a '|' segment and sends its
     * data members to the version handler. Example: a collection "Pool:1" under the root gives
     * prefix "WebSpherePMI|Pool_1".
     */
    private void recursivelyPollCollection(WpdCollection collection, String prefix) {
      if (collection == null)
        return; 
      String stripped = PMIDataPoller.strip(collection.getName());
      // The first filter that rejects the name stops the check; the rejected collection and all
      // its subcollections are skipped, so their metrics get swept.
      boolean isFiltered = false;
      if (this.fFilteredMetrics != null)
        for (int i = 0; i < this.fFilteredMetrics.length && !isFiltered; i++) {
          if (!this.fFilteredMetrics[i].passes(stripped))
            isFiltered = true; 
        }  
      if (!isFiltered) {
        // The new prefix is used both for this collection's data and as the parent prefix of its
        // children.
        String newPrefix = prefix + '|' + stripped;
        ArrayList members = collection.dataMembers();
        if (members != null) {
          for (int m = 0; m < members.size(); m++) {
            try {
              Object curDataObject = members.get(m);
              // v4 wire data is handled the same way in every module type; other objects go to the
              // hook for the detected version. With neither flag set, they are skipped silently.
              if (curDataObject instanceof WpdData) {
                WpdData curData = (WpdData)curDataObject;
                int id = curData.getId();
                PmiDataInfo inf = this.fModuleConfig.getDataInfo(id);
                if (inf != null) {
                  String dataName = inf.getName();
                  // A data id without a config entry or name yields no metric. Example: name
                  // "size" under "WebSpherePMI|Pool_1" gives "WebSpherePMI|Pool_1:size".
                  if (dataName != null)
                    handleSingleV4DataElement(newPrefix + ':' + PMIDataPoller.strip(dataName), curData); 
                } 
              } else if (PMIDataPoller.pmiV5AppearsToBePresent()) {
                // The try around each member lets one bad element be reported without stopping the
                // rest of the collection.
                handleSingleV5DataElement(newPrefix, curDataObject);
              } else if (PMIDataPoller.pmiV6AppearsToBePresent()) {
                handleSingleV6DataElement(newPrefix, curDataObject);
              } 
            } catch (Throwable t) {
              getAgent().IAgent_safeReportError("Couldn't poll data element in " + newPrefix, t);
            } 
          } 
        }
        // Children are walked after this collection's own data members.
        ArrayList kids = collection.subCollections();
        if (kids != null) {
          for (int k = 0; k < kids.size(); k++)
            recursivelyPollCollection((WpdCollection)kids.get(k), newPrefix); 
          return;
        } 
      } 
    }
    
    /**
     * Maps each v4 wire type to an accumulator: int, load, double and long values set a
     * fluctuating counter, and WpdStat totals go to an averaging adaptor.
     */
    private void handleSingleV4DataElement(String introscopeMetricName, WpdData data) {
      // Noted before the try, so a name is kept alive even if writing its value fails.
      noteMetricGathered(introscopeMetricName);
      try {
        // Each branch gets or creates the accumulator first, then skips the write when the agent
        // has shut that metric off.
        if (data instanceof WpdInt) {
          IIntegerFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(introscopeMetricName);
          if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
            WpdInt cast = (WpdInt)data;
            acc.IIntegerCounterDataAccumulator_setValue(cast.getIntValue());
          } 
        } else if (data instanceof WpdLoad) {
          ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
          if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
            WpdLoad cast = (WpdLoad)data;
            // Only the load's last value is used, truncated toward zero to a long.
            acc.ILongCounterDataAccumulator_setValue((long)cast.getLastValue());
          } 
        } else if (data instanceof WpdDouble) {
          ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
          if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
            WpdDouble cast = (WpdDouble)data;
            acc.ILongCounterDataAccumulator_setValue((long)cast.getDoubleValue());
          } 
        } else if (data instanceof WpdLong) {
          ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
          if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
            WpdLong cast = (WpdLong)data;
            acc.ILongCounterDataAccumulator_setValue(cast.getLongValue());
          } 
        } else if (data instanceof WpdStat) {
          // A WpdStat carries a running total and count; the adaptor turns them into the average
          // for this interval.
          WpdStat cast = (WpdStat)data;
          WpdStatAdaptor adaptor = lookupOrCreateWpdStatAdaptor(introscopeMetricName);
          double total = cast.getTotal();
          int count = cast.getCount();
          adaptor.setCurrentValue(total, count);
        } else {
          // Reached only for an unknown WpdData subtype; the error below is still reported
          // whatever the assertion does.
          Assertion.wilyAssert(false);
          getAgent().IAgent_safeReportError("PMIv4Element: Couldn't understand PMIv4 value at " + introscopeMetricName, null);
        } 
      } catch (Throwable t) {
        getAgent().IAgent_safeReportError("PMIv4Element: Could not poll " + introscopeMetricName, t);
      } 
    }
    
    /**
     * Base fallback for non-v4 data when v5 is detected; PMIv5Module overrides it to decode the
     * statistic.
     */
    protected void handleSingleV5DataElement(String prefix, Object dataObject) {
      getAgent().IAgent_safeReportError("PMIv5Element: Couldn't understand PMI value in " + prefix, null);
    }
    
    /**
     * Base fallback for non-v4 data when v6 is detected; PMIv6Module overrides it.
     */
    protected void handleSingleV6DataElement(String prefix, Object dataObject) {
      getAgent().IAgent_safeReportError("PMIv6Element: Couldn't understand PMI value in " + prefix, null);
    }
    
    /**
     * Returns the same adaptor for a name across polls, because the adaptor keeps the previous
     * totals needed for differences.
     */
    protected TimeStatisticAdaptor lookupOrCreateTimeStatisticAdaptor(String introscopeMetricName) throws AgentNotAvailableException {
      TimeStatisticAdaptor result = (TimeStatisticAdaptor)this.fWpdStatAdaptors.get(introscopeMetricName);
      if (result == null) {
        result = new TimeStatisticAdaptor(getAgent(), introscopeMetricName);
        this.fWpdStatAdaptors.put(introscopeMetricName, result);
      } 
      return result;
    }
    
    /**
     * Same caching as the time-statistic lookup; the adaptor is created on the first poll that
     * sees the name.
     */
    private WpdStatAdaptor lookupOrCreateWpdStatAdaptor(String introscopeMetricName) {
      WpdStatAdaptor result = (WpdStatAdaptor)this.fWpdStatAdaptors.get(introscopeMetricName);
      if (result == null) {
        result = new WpdStatAdaptor(getAgent(), introscopeMetricName);
        this.fWpdStatAdaptors.put(introscopeMetricName, result);
      } 
      return result;
    }
    
    /**
     * Used by initialize when neither API version was detected; it delegates to the three-argument
     * constructor.
     */
    PMIModule(IAgent agent, String name, PMIFilter[] filters, PMIModule unusedFirst, PMIModule unusedSecond) {
      this(agent, name, filters);
    }
  }
  
  /**
   * Module for the v6 API: it resolves a name for each WSStatistic member and writes one value per
   * statistic type.
   */
  static final class PMIv6Module extends PMIModule {
    public PMIv6Module(IAgent agent, String name, PMIFilter[] filters) {
      super(agent, name, filters);
    }
    
    /**
     * A null member is reported and skipped; it produces no metric.
     */
    protected void handleSingleV6DataElement(String prefix, Object dataObject) {
      if (dataObject == null) {
        getAgent().IAgent_safeReportError("Couldn't understand PMIv6 value in " + prefix + " PMI Data Object is NULL", null);
        return;
      } 
      String introscopeMetricName = null;
      try {
        // Objects that are not WSStatistic fall through without any report.
        if (dataObject instanceof WSStatistic) {
          WSStatistic curData = (WSStatistic)dataObject;
          String dataInfoName = null;
          // The name comes first from the module config by id; failures are only traced so the
          // fallback can run.
          try {
            int id = curData.getId();
            PmiDataInfo inf = getPmiModuleConfig().getDataInfo(id);
            dataInfoName = inf.getName();
          } catch (Exception e) {
            if (getAgent().IAgent_getModuleFeedback().isTraceEnabled())
            {
              getAgent().IAgent_getModuleFeedback().trace("Exception occurred while getting Statistic Name using PmiModuleConfig. Error message is :" + e.toString());
            }
          } 
          // Fallback: asks the statistic itself for its data info when the config gave no name.
          if (dataInfoName == null)
            try {
              dataInfoName = curData.getDataInfo().getName();
            } catch (Exception e) {
              if (getAgent().IAgent_getModuleFeedback().isTraceEnabled())
              {
                getAgent().IAgent_getModuleFeedback().trace("Exception occurred while getting Statistic Name from PmiDataInfo. Error message is :" + e.toString());
              }
            }  
          // Example: prefix "WebSpherePMI|Pool_1" and name "PoolSize" give
          // "WebSpherePMI|Pool_1:PoolSize".
          if (dataInfoName != null) {
            introscopeMetricName = PMIDataPoller.strip(dataInfoName);
            introscopeMetricName = prefix + ':' + introscopeMetricName;
          } 
          if (introscopeMetricName != null) {
            noteMetricGathered(introscopeMetricName);
            // The checks run in order, the WS interfaces before the implementation classes, so the
            // first matching branch picks the value taken.
            if (dataObject instanceof WSRangeStatistic) {
              ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
              if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                WSRangeStatistic cast = (WSRangeStatistic)dataObject;
                acc.ILongCounterDataAccumulator_setValue(cast.getCurrent());
              } 
            } else if (dataObject instanceof WSCountStatistic) {
              ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
              if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                WSCountStatistic cast = (WSCountStatistic)dataObject;
                acc.ILongCounterDataAccumulator_setValue(cast.getCount());
              } 
            } else if (dataObject instanceof WSAverageStatistic) {
              ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
              if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                WSAverageStatistic cast = (WSAverageStatistic)dataObject;
                // The mean is truncated toward zero; 12.9 is stored as 12.
                acc.ILongCounterDataAccumulator_setValue((long)cast.getMean());
              } 
            } else if (dataObject instanceof WSDoubleStatistic) {
              ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
              if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                WSDoubleStatistic cast = (WSDoubleStatistic)dataObject;
                acc.ILongCounterDataAccumulator_setValue((long)cast.getDouble());
              } 
            } else if (dataObject instanceof RangeStatisticImpl) {
              ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
              if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                RangeStatisticImpl cast = (RangeStatisticImpl)dataObject;
                acc.ILongCounterDataAccumulator_setValue(cast.getCurrent());
              } 
            } else if (dataObject instanceof CountStatisticImpl) {
              ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
              if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                CountStatisticImpl cast = (CountStatisticImpl)dataObject;
                acc.ILongCounterDataAccumulator_setValue(cast.getCount());
              } 
            } else if (dataObject instanceof AverageStatisticImpl) {
              ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
              if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                AverageStatisticImpl cast = (AverageStatisticImpl)dataObject;
                acc.ILongCounterDataAccumulator_setValue((long)cast.getMean());
              } 
            } else if (dataObject instanceof DoubleStatisticImpl) {
              ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
              if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                DoubleStatisticImpl cast = (DoubleStatisticImpl)dataObject;
                acc.ILongCounterDataAccumulator_setValue((long)cast.getDouble());
              } 
            } else if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
              getAgent().IAgent_getModuleFeedback().debug("Not able to handle the statistic of an instance of : " + dataObject.getClass());
            } 
          } else {
            getAgent().IAgent_getModuleFeedback().debug("Ignoring the statistic as its name cannot be determined");
          } 
        } 
      } catch (Throwable t) {
        getAgent().IAgent_safeReportError("PMIv6: Could not poll " + introscopeMetricName, t);
      } 
    }
  }
  
  /**
   * Module for the v5 API: it maps Statistic members to counters, or for time statistics to an
   * averaging adaptor.
   */
  static final class PMIv5Module extends PMIModule {
    public PMIv5Module(IAgent agent, String name, PMIFilter[] filters) {
      super(agent, name, filters);
    }
    
    /**
     * Builds the metric name from the module config; if any step yields null, the member writes
     * nothing and is not noted.
     */
    protected void handleSingleV5DataElement(String prefix, Object dataObject) {
      String introscopeMetricName = null;
      try {
        // Non-Statistic objects are reported as errors instead of being skipped silently.
        if (!(dataObject instanceof Statistic)) {
          getAgent().IAgent_safeReportError("PMIv5: Couldn't understand PMIv5 value in " + prefix, null);
          return;
        } 
        Statistic curData = (Statistic)dataObject;
        if (curData != null) {
          int id = curData.getId();
          PmiModuleConfig cfg = getPmiModuleConfig();
          if (cfg != null) {
            PmiDataInfo inf = cfg.getDataInfo(id);
            if (inf != null) {
              String dataName = inf.getName();
              if (dataName != null)
                introscopeMetricName = prefix + ':' + PMIDataPoller.strip(dataName); 
            } 
          } 
        } 
        // Range statistics store the current level and count statistics store the count; both
        // replace the counter value each poll.
        if (introscopeMetricName != null) {
          noteMetricGathered(introscopeMetricName);
          if (dataObject instanceof RangeStatistic) {
            ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
            if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
              RangeStatistic cast = (RangeStatistic)dataObject;
              acc.ILongCounterDataAccumulator_setValue(cast.getCurrent());
            } 
          } else if (dataObject instanceof CountStatistic) {
            ILongFluctuatingCounterDataAccumulator acc = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
            if (!getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
              CountStatistic cast = (CountStatistic)dataObject;
              acc.ILongCounterDataAccumulator_setValue(cast.getCount());
            } 
          } else if (dataObject instanceof TimeStatistic) {
            // Time statistics report cumulative total time and count, so the adaptor averages only
            // what changed since the last poll.
            TimeStatistic cast = (TimeStatistic)dataObject;
            PMIDataPoller.TimeStatisticAdaptor adaptor = lookupOrCreateTimeStatisticAdaptor(introscopeMetricName);
            long total = cast.getTotalTime();
            long count = cast.getCount();
            adaptor.setCurrentValue(total, count);
          } else {
            Assertion.wilyAssert(false);
            getAgent().IAgent_safeReportError("PMIv5: Couldn't understand PMIv5 value at " + introscopeMetricName, null);
          } 
        } 
      } catch (Throwable t) {
        getAgent().IAgent_safeReportError("PMIv5: Could not poll " + introscopeMetricName, t);
      } 
    }
  }
  
  /**
   * Turns a cumulative total and count into one average sample per poll for a long average
   * accumulator. Example: last 1000/10 and now 1600/13 give 600/3, so 200 with a count of 3.
   */
  static final class TimeStatisticAdaptor {
    private final IAgent fAgent;

    /**
     * Values from the previous call; they start at zero, so the first call averages the full
     * cumulative numbers.
     */
    private long fLastTotal;

    private long fLastCount;

    private final IGatherer fGatherer;

    private final AgentMetric fAttribute;

    /**
     * Gets or creates the average accumulator for the name and keeps its metric and gatherer for
     * later samples.
     */
    public TimeStatisticAdaptor(IAgent agent, String introscopeMetricName) {
      this.fLastTotal = 0L;
      this.fLastCount = 0L;

      this.fAgent = agent;
      ILongAverageDataAccumulator acc = this.fAgent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(introscopeMetricName);
      this.fAttribute = acc.IDataAccumulator_getMetric();
      this.fGatherer = acc.IDataAccumulator_getGatherer();
    }

    /**
     * Must be called once per poll with the latest cumulative values; the order of calls defines
     * the intervals.
     */
    public void setCurrentValue(long currentTotal, long currentCount) throws IncompatibleTypesException
    {
      long totalDifference = currentTotal - this.fLastTotal;
      long countDifference = currentCount - this.fLastCount;
      // A negative difference means the source counters went backwards. The gatherer is
      // reinitialized and the raw values are used; for example, last 900/9 and now 50/2 give 50/2,
      // so 25.
      if ((totalDifference < 0L) || (countDifference < 0L)) {
        this.fGatherer.IGatherer_reinitialize();
        totalDifference = currentTotal;
        countDifference = currentCount;
      }

      if (!this.fAgent.IAgent_isMetricShutOff(this.fAttribute)) {
        // Zero new events give an average of 0 instead of a division by zero; the long division
        // truncates.
        long value = countDifference == 0L ? 0L : totalDifference / countDifference;
        long now = System.currentTimeMillis();
        LongTimeslicedValue timeslicedValue = new LongTimeslicedValue(1026, now, now, BlameStackSnapshot.kEmptyBlameStackSnapshot, countDifference, false, value, value, value);

        this.fGatherer.IGatherer_acceptAggregateTimeslicedValue(timeslicedValue);
      }
      // Saved even when the metric is shut off, so the next interval is measured from this call.
      this.fLastTotal = currentTotal;
      this.fLastCount = currentCount;
    }
  }
  
  /**
   * Same difference-and-average scheme as TimeStatisticAdaptor, for v4 WpdStat totals held as
   * double and int, with a conversion from microseconds to milliseconds.
   */
  static final class WpdStatAdaptor {
    private static final long kMicrosecondsPerMillisecond = 1000L;

    /**
     * Metric names containing this text are averaged without the microsecond conversion.
     */
    private static final String kSpecialCaseWpdStatThatIsNotAResponseTime = "beanModule.avgDrainSize";

    private double fLastTotal;

    private int fLastCount;

    private final IGatherer fGatherer;

    private final AgentMetric fAttribute;

    /**
     * Decided once from the metric name in the constructor.
     */
    private final boolean fIsInMicroseconds;

    private final IAgent fAgent;

    public WpdStatAdaptor(IAgent agent, String introscopeMetricName)
    {
      this.fLastTotal = 0.0D;
      this.fLastCount = 0;

      this.fAgent = agent;

      ILongAverageDataAccumulator acc = this.fAgent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(introscopeMetricName);
      this.fAttribute = acc.IDataAccumulator_getMetric();
      this.fGatherer = acc.IDataAccumulator_getGatherer();
      this.fIsInMicroseconds = (introscopeMetricName.indexOf("beanModule.avgDrainSize") == -1);
    }

    /**
     * Example: last 5000.0/2 and now 50000.0/5 give 45000.0/3, so 15000, which becomes 15 after
     * the division by 1000.
     */
    public void setCurrentValue(double currentTotal, int currentCount) throws IncompatibleTypesException {
      double totalDifference = currentTotal - this.fLastTotal;
      int countDifference = currentCount - this.fLastCount;
      // On a reset, the gatherer is reinitialized and the cumulative values are treated as this
      // interval's difference.
      if ((totalDifference < 0.0D) | (countDifference < 0)) {
        this.fGatherer.IGatherer_reinitialize();
        totalDifference = currentTotal;
        countDifference = currentCount;
      }
      if (!this.fAgent.IAgent_isMetricShutOff(this.fAttribute)) {
        // The double quotient is truncated to a long before the unit conversion, and zero new
        // events give 0.
        long value = countDifference == 0 ? 0L : (long)(totalDifference / countDifference);
        // Integer division, so averages under 1000 microseconds become 0.
        if (this.fIsInMicroseconds) {
          value /= 1000L;
        }
        long now = System.currentTimeMillis();
        LongTimeslicedValue timeslicedValue = new LongTimeslicedValue(1026, now, now, BlameStackSnapshot.kEmptyBlameStackSnapshot, countDifference, false, value, value, value);

        this.fGatherer.IGatherer_acceptAggregateTimeslicedValue(timeslicedValue);
      }
      this.fLastTotal = currentTotal;
      this.fLastCount = currentCount;
    }
  }
  
  /**
   * Tests one stripped collection name; returning false makes recursivelyPollCollection skip that
   * collection and its whole subtree.
   */
  private static interface PMIFilter {
    boolean passes(String metricNameSegment);
  }
  
  // Rejects segments that look like object references (contain '@' after the first character)
  private static class ObjrefFilter implements PMIFilter {
    public boolean passes(String source) {
      boolean result = true;
      if (source != null) {
        int atChar = source.lastIndexOf('@');
        if (atChar > 0)
          result = false; 
      } else {
        result = false;
      } 
      return result;
    }
  }
}
