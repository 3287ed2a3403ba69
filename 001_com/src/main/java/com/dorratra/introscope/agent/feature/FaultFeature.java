/*
 * Handles faults reported against traced invocations in three ways. It builds a transaction
 * snapshot from the current thread's virtual stack and queues it on the agent, it attaches the
 * fault message to the invocation as an extra trace parameter, and it raises per-interval fault
 * counters. Counters are raised first on the faulting element's own transaction elements, then on
 * each non-wrapped ancestor on the stack whose fault subscriber asks for downstream faults. The
 * snapshot and decoration paths share the gate evalErrorQualificationForCurrTxn, while the
 * counting paths consult only ErrorReportingService.shouldIgnore. The factory overloads build
 * FaultedBlameTransactionElement instances, each wired to a fresh fault repository that is
 * registered in the caller's metric map.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Map;

/**
 * Holds static helpers only, so it keeps no per-call state; every repository it updates is reached
 * through the elements passed in.
 */
public class FaultFeature {

  /**
   * Attribute part of the fault metric name; it is read only once, when faultsAttrSuffix is built.
   */
  private static String kFaultsAttr = "SOAP Faults Per Interval";
  /**
   * Built once at class initialisation as ":SOAP Faults Per Interval", so reassigning kFaultsAttr
   * afterwards would not change the names returned by getFaultsMetricName.
   */
  private static String faultsAttrSuffix = ":" + kFaultsAttr;

  /**
   * Snapshots the stack of the calling thread, so it must run on the thread that owns data; the
   * fault text is passed through as the snapshot message.
   */
  public static TransactionComponentData fetchFaultSnapshot(InvocationData data, String message) {
    Thread t = Thread.currentThread();
    return VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, null, message);
  }

  /**
   * Does nothing unless snapshots are enabled and the message is not on the ignore list; otherwise
   * it builds the snapshot and queues it as an agent event.
   */
  public static void constructAndSendFaultSnapshotToServer(InvocationData data, String faultMsg, IAgent agent){
    if(!evalErrorQualificationForCurrTxn(faultMsg)) {
      return;
    }
    TransactionComponentData tcdata = fetchFaultSnapshot(data, faultMsg);
    // A null snapshot is not retried or reported beyond a debug line, and that line is written
    // only when debug output is on.
    if (tcdata != null) {
      agent.IAgent_queueEvent(tcdata);
    } else if(agent.IAgent_getModuleFeedback().isDebugEnabled()){
      agent.IAgent_getModuleFeedback().debug(
          "FaultFeature: constructAndSendFaultSnapshotToServer failed since the fault snapshot was null");
    }
  }

  /**
   * Uses the same gate as the snapshot path, so disabling snapshots also stops the message from
   * being attached to traces.
   */
  public static void decorateTransactionsWithFault(InvocationData data, String faultMsg) {
    if(!evalErrorQualificationForCurrTxn(faultMsg)) {
      return;
    }
    // The message is stored only for invocations whose transaction instances are traced; for all
    // others this call has no effect.
    if(WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data)){
      // The value lives on the invocation under this key so that the callback below can read it
      // back later instead of capturing faultMsg.
      data.put("Extra Error Message", faultMsg);
      data.setParameterCallback(new IInvocationDataParameterCallback() {
        // Reads the message from the InvocationData handed to the callback, not from the one it
        // was installed on, and copies it into the trace parameters under the same key.
        public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
          parameters.put("Extra Error Message", data.get("Extra Error Message"));
        }
      });
    }
  }

  /**
   * Unlike the snapshot paths, counting does not depend on the snapshot flag; only an ignored
   * message suppresses it.
   */
  public static void incrementFaultMetric(InvocationData data){
    String faultMsg = ErrorFeature.fetchErrorMessage(data);
    if (ErrorReportingService.shouldIgnore(faultMsg)){
      return;
    }
    // Self first, then ancestors, so the faulting element is counted even if the upstream walk
    // later throws on a corrupted stack.
    incrementSelfRepository(data);
    incrementUpstreamRepositories(data);
  }

  /**
   * Counts one fault into the repository of faultElement's own subscriber rather than into
   * stackData's start cursors.
   */
  public static void incrementFaultMetric(FaultedBlameTransactionElement faultElement,IStackElement stackData){
    // The ignore-list check applies only when stackData is an InvocationData; other stack element
    // types are always counted.
    if(stackData instanceof InvocationData) {
      String faultMsg = ErrorFeature.fetchErrorMessage((InvocationData)stackData);
      if (ErrorReportingService.shouldIgnore(faultMsg)){
        return;
      }
    }
    IFaultSubscriber faultSub = faultElement.getFaultSubscriber();
    if (faultSub != null) {
      IRepository sds = faultSub.getLocalFaultRepository();
      if(sds != null){
        // The element's hash code goes in as the last update argument, so each repository receives
        // the same key for one faulting element.
        int hashcode = stackData.hashCode();
        sds.update(BlamePointTracer.getIncreaser(), 0L, stackData.getWallClockFinishTime(), hashcode);
      }
    }
  }
  
   /**
    * Each start cursor of data that has a fault subscriber with a local repository gets one
    * increase, stamped with data's wall-clock finish time.
    */
   private static void incrementSelfRepository(InvocationData data) {
    for (int i = 0; i < data.getStartCursorsCount(); i++) {
      //cursor of the transaction when probe began
      ITransactionElement te = data.getStartCursorAt(i);
      // Null cursors, null subscribers and null repositories are skipped silently, so a partly
      // built element just counts in fewer places.
      if (te != null) {
        IFaultSubscriber faultSub = te.getFaultSubscriber();
        if (faultSub != null) {
          IRepository sds = faultSub.getLocalFaultRepository();
          if(sds != null) {
            int hashcode = data.hashCode();
            sds.update(BlamePointTracer.getIncreaser(), 0L, data.getWallClockFinishTime(), hashcode);
          }
        }
      }
    }
  }

  /**
   * Walks the parent chain of data and counts the fault for ancestors whose subscribers opted into
   * downstream faults. Every update uses data's finish time and hash code, not the ancestor's.
   */
  private static void incrementUpstreamRepositories(InvocationData data)
  {
    IStackElement cursorData = data.getParent();
    int stackRecursionCounter = 0;
    while (cursorData != null) {
      // Wrapped elements are stepped over without touching any repository and without advancing
      // the recursion counter.
      if (cursorData instanceof WrappedInvocationData) {
        cursorData = cursorData.getParent();
        continue;
      }
      for (int i = 0; i < cursorData.getStartCursorsCount(); i++) {
        ITransactionElement te = cursorData.getStartCursorAt(i);
        if (te != null) {
          IFaultSubscriber faultSub = te.getFaultSubscriber();
          if (faultSub != null) {
            // Ancestors that did not subscribe to downstream faults are passed over, but the walk
            // continues above them.
            if(faultSub.subscribeToDownstreamFaults()){
              IRepository sds = faultSub.getLocalFaultRepository();
              if(sds != null) {
                int hashcode = data.hashCode();
                sds.update(BlamePointTracer.getIncreaser(), 0L, data.getWallClockFinishTime(), hashcode);
                //e.g time of finish of the invocationdata where the fault is being propagated
              }
            }
          }
        }
      }
      //clobber check!!!
      if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
        throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
      }
      cursorData = cursorData.getParent();
    }
  }

  
  
  /**
   * Builds an element with all three downstream subscription flags false. The new fault repository
   * is put into agentMetrics, so the caller's map is changed as a side effect.
   */
  public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(Object key,
                                                                                    String componentName,
                                                                                    int blameStatus,
                                                                                    boolean isStartTrace,
                                                                                    ITransactionElement parent,
                                                                                    IBlameTransactionElement previous,
                                                                                    IBlameTransactionElement start,
                                                                                    Map agentMetrics,
                                                                                    IRepository fTimerDataStructure,
                                                                                    IRepository fPerIntervalDataStructure,
                                                                                    IRepository fConcurrentInvocationDataStructure,
                                                                                    IRepository fErrorsDataStructure,
                                                                                    IRepository fStallsDataStructure,
                                                                                    ProbeInformation info,
                                                                                    AgentMetric[] faultMetric) {
    // Every call creates a new repository, so two elements built from the same map get separate
    // fault counters, each mapped to faultMetric.
    IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
    agentMetrics.put(faultsDataStructure, faultMetric);
    FaultedBlameTransactionElement wte = new FaultedBlameTransactionElement(key,
                                                                            componentName,
                                                                            blameStatus,
                                                                            isStartTrace,
                                                                            parent,
                                                                            previous,
                                                                            start,
                                                                            agentMetrics,
                                                                            fTimerDataStructure,
                                                                            fPerIntervalDataStructure,
                                                                            fConcurrentInvocationDataStructure,
                                                                            fErrorsDataStructure,
                                                                            fStallsDataStructure,
                                                                            faultsDataStructure,
                                                                            info,
                                                                            false, false, false);
    return wte;
  }

  /**
   * Same as the flag overload below, but also passes filterBit through to the element constructor.
   */
  public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(Object key,
                                                                                    String componentName,
                                                                                    int blameStatus,
                                                                                    boolean isStartTrace,
                                                                                    ITransactionElement parent,
                                                                                    IBlameTransactionElement previous,
                                                                                    IBlameTransactionElement start,
                                                                                    Map agentMetrics,
                                                                                    IRepository fTimerDataStructure,
                                                                                    IRepository fPerIntervalDataStructure,
                                                                                    IRepository fConcurrentInvocationDataStructure,
                                                                                    IRepository fErrorsDataStructure,
                                                                                    IRepository fStallsDataStructure,
                                                                                    ProbeInformation info,
                                                                                    AgentMetric[] faultMetric,
                                                                                    boolean subscribeToDownstreamErrors,
                                                                                    boolean subscribeToDownstreamStalls,
                                                                                    boolean subscribeToDownstreamFaults,
                                                                                    long filterBit){
    // The repository is registered in agentMetrics before the element exists, so the map holds the
    // entry even if the constructor throws.
    IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
    agentMetrics.put( faultsDataStructure, faultMetric );
    FaultedBlameTransactionElement wte = new FaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace,
                                                                            parent, previous, start, agentMetrics,
                                                                            fTimerDataStructure, fPerIntervalDataStructure,
                                                                            fConcurrentInvocationDataStructure,
                                                                            fErrorsDataStructure, fStallsDataStructure,
                                                                            faultsDataStructure, info,
                                                                            subscribeToDownstreamErrors,
                                                                            subscribeToDownstreamStalls,
                                                                            subscribeToDownstreamFaults,
                                                                            filterBit);

    return wte;
  }

  /**
   * Passes the three downstream subscription flags straight through; the faults flag is what
   * incrementUpstreamRepositories later checks through subscribeToDownstreamFaults.
   */
  public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(Object key,
                                                                                    String componentName,
                                                                                    int blameStatus,
                                                                                    boolean isStartTrace,
                                                                                    ITransactionElement parent,
                                                                                    IBlameTransactionElement previous,
                                                                                    IBlameTransactionElement start,
                                                                                    Map agentMetrics,
                                                                                    IRepository fTimerDataStructure,
                                                                                    IRepository fPerIntervalDataStructure,
                                                                                    IRepository fConcurrentInvocationDataStructure,
                                                                                    IRepository fErrorsDataStructure,
                                                                                    IRepository fStallsDataStructure,
                                                                                    ProbeInformation info,
                                                                                    AgentMetric[] faultMetric,
                                                                                    boolean subscribeToDownstreamErrors,
                                                                                    boolean subscribeToDownstreamStalls,
                                                                                    boolean subscribeToDownstreamFaults) {
    IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
    agentMetrics.put( faultsDataStructure, faultMetric );
    FaultedBlameTransactionElement wte =
      new FaultedBlameTransactionElement(key, componentName, blameStatus,
                                         isStartTrace, parent,
                                         previous, start, agentMetrics,
                                         fTimerDataStructure, fPerIntervalDataStructure,
                                         fConcurrentInvocationDataStructure, fErrorsDataStructure,
                                         fStallsDataStructure,faultsDataStructure, info,
                                         subscribeToDownstreamErrors, subscribeToDownstreamStalls,
                                         subscribeToDownstreamFaults);
    return wte;
  }

  /**
   * Appends the fixed suffix, e.g. "Servlets|Login" gives "Servlets|Login:SOAP Faults Per
   * Interval"; a null component yields "null:SOAP Faults Per Interval" through string
   * concatenation.
   */
  public static String getFaultsMetricName(String component) {
    return (component + faultsAttrSuffix);
  }
  /**
   * True only when snapshots are globally enabled and the message is not ignored; both fault
   * snapshot and trace decoration return early when it is false.
   */
  public static boolean evalErrorQualificationForCurrTxn(String faultMsg){
    boolean isErrorQualified = false;
    if (ErrorReportingService.fIsSnapshotEnabled && !ErrorReportingService.shouldIgnore(faultMsg)) {
      isErrorQualified = true;
    }
    return isErrorQualified;
  }
}
