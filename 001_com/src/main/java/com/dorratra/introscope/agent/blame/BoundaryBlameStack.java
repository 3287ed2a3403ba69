/*
 * Keeps, for the current thread, the outermost frontend component (the head) and the backend
 * component (the tail) on top of the feature-aware blame stack, and charges errors to whichever of
 * the two is the current boundary. The constructor and tearDown fetch the current thread's
 * boundary helper, register this stack with it and seed head, backend and in-backend state from
 * it. Every boundary set or pop is reported back to that helper, and boundary sets are also passed
 * to each feature. Components pushed while in the backend are counted, so a removal can tell when
 * the backend itself is leaving. Error counts go to accumulators named "<component>:Errors Per
 * Interval", which are looked up on first use.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.AgentEventReceiver;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBoundaryBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IEventReceiver;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BoundaryBlameStack extends BlameStackFeatureBlameStack implements IBoundaryBlameStack, IBlameStack {
  /**
   * Current frontend boundary, or null once that component has been removed from the stack.
   */
  private String fHeadNode;
  /**
   * When this equals the head, getBoundaryComponentForErrorsWithVetoes returns null, so no error
   * is charged to the head.
   */
  private String fVetoedFrontend;
  /**
   * Earlier heads replaced by setFrontBoundary, plus components flagged through
   * setComponentMetricPropagateFlag; each one gets an error counted whenever the head's errors are
   * counted.
   */
  private List fPropagateErrorNodes;
  private String fBackend;
  private String fVetoedBackend;
  private String fTailNodeName;
  /**
   * Two slots, [component replaced, backend name], written by setDefaultBackendComponent; null
   * until then.
   */
  private String[] fDefaultBackendData;
  /**
   * Number of components pushed while fInBackend was true, less those removed since; removal uses
   * it to decide when the backend is left.
   */
  private int fComponentsPastTail;
  private ILongIntervalCounterDataAccumulator fHeadErrorAccumulator;
  /**
   * Looked up by node name for propagated error counts before falling back to the accumulator
   * factory.
   */
  private Map fPropagatedErrorAccumulators;
  private ILongIntervalCounterDataAccumulator fTailErrorAccumulator;
  /**
   * Set when the backend is popped; it lets setEndBoundary and setDefaultBackendComponent replace
   * a backend that is already set.
   */
  private boolean fUnsetTail;
  private boolean fInBackend;
  private IBoundaryBlameStackHelper fHelper;
  private static final String kErrorsMetricSuffix = ":Errors Per Interval";

  public BoundaryBlameStack(List featureFactories) {
    this(featureFactories, AgentEventReceiver.INSTANCE);
  }

  public BoundaryBlameStack(List featureFactories, IEventReceiver receiver) {
    super(featureFactories, receiver);

    initialize();
  }

  /**
   * Runs from the constructor and again from tearDown, so a reused stack rebinds to whichever
   * thread tears it down. The vetoes start equal to the helper's frontend and backend, so errors
   * are not charged to those starting boundaries. For example, if the helper's frontend is "A",
   * then head and vetoed frontend are both "A", and the error boundary stays null until the head
   * changes or the veto is replaced.
   */
  private void initialize() {
    fHelper = ComponentTracer.getDefaultBoundaryBlameStackHelperProvider().getCurrentThreadHelper();
    fHelper.setBoundaryBlameStack(this);

    fHeadNode = fHelper.getFrontend();
    fVetoedFrontend = fHeadNode;
    fPropagateErrorNodes = new ArrayList();
    fBackend = fHelper.getBackend();
    fVetoedBackend = fBackend;
    fTailNodeName = null;
    fDefaultBackendData = null;
    fComponentsPastTail = 0;
    fUnsetTail = false;
    fInBackend = fHelper.isInBackend();
    fHeadErrorAccumulator = null;
    fTailErrorAccumulator = null;
    fPropagatedErrorAccumulators = new HashMap();
  }

  /**
   * Only counts a push while in the backend; the component argument is not consulted.
   */
  private void ensureBounds(String component) {
    if (fInBackend)
      ++fComponentsPastTail;
  }

  /**
   * If the agent is unavailable, the error is reported through AgentShim and null is returned;
   * callers then skip counting.
   */
  private ILongIntervalCounterDataAccumulator getAccumulator(String name) {
    try {
      ILongIntervalCounterDataAccumulator accumulator = AgentShim.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name);

      return accumulator;
    } catch (AgentNotAvailableException e) {
      AgentShim.handleError("Help, I've fallen and I can't get up!", e);
    }return null;
  }

  /**
   * With a head, returns the head, or the backend while in the backend; without a head, returns
   * the backend, which may itself be null.
   */
  public String getBoundaryComponent()
  {
    synchronized (getLock()) {
      String result = null;

      if (fHeadNode != null) {
        if (!fInBackend)
          result = fHeadNode;
        else
          result = fBackend;
      }
      else if (fBackend != null) {
        result = fBackend;
      }

      return result;
    }
  }

  /**
   * Selects the component the same way as getBoundaryComponent, then returns null if that
   * component equals the matching veto. A veto cleared to null never matches.
   */
  private String getBoundaryComponentForErrorsWithVetoes()
  {
    synchronized (getLock()) {
      String result = null;

      if (fHeadNode != null) {
        if (!fInBackend) {
          result = fHeadNode.equals(fVetoedFrontend) ? null : fHeadNode;
        }
        else
          result = fBackend.equals(fVetoedBackend) ? null : fBackend;
      }
      else if (fBackend != null) {
        result = fBackend.equals(fVetoedBackend) ? null : fBackend;
      }

      return result;
    }
  }

  public String[] getDefaultBackendData()
  {
    synchronized (getLock()) {
      return fDefaultBackendData;
    }
  }

  /**
   * An empty snapshot when there is no head; otherwise a snapshot rooted at the head.
   */
  public BlameStackSnapshot getDefaultBackendSnapshot()
  {
    synchronized (getLock()) {
      BlameStackSnapshot snap = BlameStackSnapshot.kEmptyBlameStackSnapshot;

      if (fHeadNode != null)
        snap = BlameStackSnapshot.getBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot, fHeadNode);
      return snap;
    }
  }

  public String getHeadComponentName()
  {
    synchronized (getLock()) {
      return fHeadNode;
    }
  }

  public void IBlameStack_addComponent(String component)
  {
    synchronized (getLock()) {
      // Counting before the push means the component being pushed is itself counted as past the
      // tail.
      ensureBounds(component);
      push(component);
    }
  }

  public void IBlameStack_addComponent(String component, IComponentParameterCallback callback)
  {
    synchronized (getLock()) {
      ensureBounds(component);
      BlameStackFeatureStackEntry newStackEntry = push(component);
      newStackEntry.decorate(callback);
    }
  }

  public void IBlameStack_addComponent(String component, String paramName, String paramValue)
  {
    synchronized (getLock()) {
      ensureBounds(component);
      BlameStackFeatureStackEntry newStackEntry = push(component);
      newStackEntry.decorate(paramName, paramValue);
    }
  }

  /**
   * Only the backend component gets a non-empty snapshot, and it is rooted at the head. With
   * backend "DB" and head "Servlet", asking for "DB" gives a Servlet snapshot, while asking for
   * "Servlet" gives the empty one.
   */
  public BlameStackSnapshot IBlameStack_getSnapshot(String component)
  {
    synchronized (getLock()) {
      BlameStackSnapshot snap = BlameStackSnapshot.kEmptyBlameStackSnapshot;

      if ((component != null) && (fBackend != null)) {
        if ((component.equals(fBackend)) && 
          (fHeadNode != null)) {
          snap = BlameStackSnapshot.getBlameStackSnapshot(fHeadNode);
        }
      }
      return snap;
    }
  }

  public void IBlameStack_removeComponent(String component)
  {
    synchronized (getLock()) {
      if (component == null) {
        return;
      }if (fComponentsPastTail > 0) {
        --fComponentsPastTail;
        if ((fInBackend) && (component.equals(fBackend))) {
          fInBackend = false;
          fHelper.signalBackendPopped(fBackend);
          if (fComponentsPastTail == 0)
            fUnsetTail = true;
        }
      }
      else if ((fComponentsPastTail == 0) && (fBackend != null)) {
        fUnsetTail = true;
        fInBackend = false;
        fHelper.signalBackendPopped(fBackend);
      }

      if (component.equals(fHeadNode)) {
        fHelper.signalFrontendPopped(fHeadNode);
        fHeadNode = null;
      }
      // The underlying stack is always popped last, after the boundary state has been updated for
      // the component being removed.
      pop();
    }
  }

  public void IBlameStack_tearDown()
  {
    super.IBlameStack_tearDown();
    // The parent teardown runs first, then initialize reseeds every boundary field from the
    // current thread's helper.
    initialize();
  }

  /**
   * When increment is true, one incident is added; when false, the metric is only forced to exist
   * with a snapshot. Returns true whenever the unvetoed boundary is the head or the backend, even
   * if no accumulator could be obtained. For example, head "Servlet" counts to "Servlet:Errors Per
   * Interval".
   */
  public boolean incrementOrInstantiateBoundaryError(boolean increment) {
    synchronized (getLock()) {
      boolean result = false;
      String boundaryComponent = getBoundaryComponentForErrorsWithVetoes();
      if (boundaryComponent != null) {
        if (boundaryComponent.equals(fHeadNode)) {
          if (fHeadErrorAccumulator == null) {
            String metricName = fHeadNode + ":" + "Errors Per Interval";
            fHeadErrorAccumulator = getAccumulator(metricName);
          }
          if (fHeadErrorAccumulator != null) {
            if (increment)
              fHeadErrorAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            else {
              fHeadErrorAccumulator.forceMetricToExist(IBlameStack_getSnapshot(fHeadNode));
            }
          }

          // Each propagated node receives the same increment as the head; a node whose accumulator
          // cannot be obtained is skipped.
          for (Iterator i = fPropagateErrorNodes.iterator(); i.hasNext(); ) {
            String markedFrontEndNode = (String)i.next();
            ILongIntervalCounterDataAccumulator accumulator = (ILongIntervalCounterDataAccumulator)fPropagatedErrorAccumulators.get(markedFrontEndNode);
            if (accumulator == null) {
              String metricName = markedFrontEndNode + ":" + "Errors Per Interval";
              accumulator = getAccumulator(metricName);
              if (accumulator == null)
                continue;
            }
            if (increment)
              accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            else {
              accumulator.forceMetricToExist(IBlameStack_getSnapshot(markedFrontEndNode));
            }
          }
          result = true;
        } else if (boundaryComponent.equals(fBackend))
        {
          if (fTailErrorAccumulator == null) {
            String metricName = fBackend + ":" + "Errors Per Interval";
            fTailErrorAccumulator = getAccumulator(metricName);
          }
          if (fTailErrorAccumulator != null) {
            if (increment)
              fTailErrorAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(IBlameStack_getSnapshot(fBackend));
            else {
              fTailErrorAccumulator.forceMetricToExist(IBlameStack_getSnapshot(fBackend));
            }
          }
          result = true;
        }
      }
      return result;
    }
  }

  /**
   * Sets each feature's end boundary before telling the helper about the new backend.
   */
  private void informFeaturesOfBackend(String backendName) {
    for (int atFeature = 0; atFeature < featuresSize; ++atFeature) {
      IBlameStackFeature feature = features[atFeature];
      feature.setEndBoundary(backendName);
    }

    fHelper.signalNewBackend(backendName);
  }

  public boolean noteBoundaryError() {
    return incrementOrInstantiateBoundaryError(true);
  }

  /**
   * Takes effect only when the stack holds components and there is either no backend yet or the
   * tail is unset. Because fDefaultBackendData[1] then equals the new backend, a later
   * setEndBoundary counts it as the default and may replace it.
   */
  public void setDefaultBackendComponent(String componentToReplace, String backendName)
  {
    synchronized (getLock()) {
      if ((!IBlameStack_isEmpty()) && ((fBackend == null) || (fUnsetTail)))
      {
        String currentComponent = componentToReplace;

        fDefaultBackendData = new String[2];
        fDefaultBackendData[0] = currentComponent;
        fDefaultBackendData[1] = backendName;

        setEndBoundary(backendName);

        fUnsetTail = false;
      }
    }
  }

  /**
   * Same backend-leaving steps as IBlameStack_removeComponent, but without the pop or the head
   * check, and a count that drops to zero here does not set fUnsetTail.
   */
  public void unsetEndBoundary(String component) {
    if (fComponentsPastTail > 0) {
      --fComponentsPastTail;
      if ((fInBackend) && (component.equals(fBackend))) {
        fInBackend = false;
        fHelper.signalBackendPopped(fBackend);
      }
    }
    else if ((fComponentsPastTail == 0) && (fBackend != null)) {
      fUnsetTail = true;
      fInBackend = false;
      fHelper.signalBackendPopped(fBackend);
    }
  }

  public void unsetFrontBoundary(String component) {
    if (component.equals(fHeadNode)) {
      fHelper.signalFrontendPopped(fHeadNode);
      fHeadNode = null;
    }
  }

  /**
   * Always marks the stack as in the backend, even when the backend is not replaced. Replacement
   * needs either no backend, a backend that is still the recorded default, or an unset tail. For
   * example, with "DB" set explicitly, setEndBoundary("Cache") keeps "DB" but sets fInBackend.
   */
  public void setEndBoundary(String component)
  {
    synchronized (getLock()) {
      fInBackend = true;

      boolean isDefaultBackend = (fBackend != null) && (fDefaultBackendData != null) && (fBackend.equals(fDefaultBackendData[1]));
      boolean canSet = (fBackend == null) || (isDefaultBackend);

      if ((canSet) || (fUnsetTail)) {
        fBackend = component;
        fTailNodeName = fBackend;

        informFeaturesOfBackend(fTailNodeName);

        fUnsetTail = false;
      }
    }
  }

  public void setFrontBoundary(String component)
  {
    synchronized (getLock()) {
      // The previous head moves to the propagate list, so errors charged to the new head are also
      // counted for the outer frontend.
      if (fHeadNode != null)
        fPropagateErrorNodes.add(fHeadNode);
      fHeadNode = component;

      for (int atFeature = 0; atFeature < featuresSize; ++atFeature) {
        IBlameStackFeature feature = features[atFeature];
        feature.setFrontBoundary(component);
      }

      fHelper.signalNewFrontend(fHeadNode);
    }
  }

  public void setComponentMetricPropagateFlag(String component, int flag)
  {
    // Bit 0x2 set adds the component to the propagate list once; bit clear removes it. In both
    // cases the flag is forwarded to every feature that implements IBoundaryBlameStackFeature.
    if ((flag & 0x2) != 0) {
      if (!fPropagateErrorNodes.contains(component))
        fPropagateErrorNodes.add(component);
    }
    else if (fPropagateErrorNodes.contains(component))
    {
      fPropagateErrorNodes.remove(component);
    }

    for (int atFeature = 0; atFeature < featuresSize; ++atFeature) {
      IBlameStackFeature feature = features[atFeature];
      if ((feature instanceof IBoundaryBlameStackFeature))
        ((IBoundaryBlameStackFeature)feature).setComponentMetricPropagateFlag(component, flag);
    }
  }

  public boolean hasFrontBoundary()
  {
    synchronized (getLock()) {
      return fHeadNode != null;
    }
  }

  public String toString()
  {
    return "[BoundaryBlameStack: head=" + fHeadNode + ", tail=" + fBackend + "]";
  }

  /**
   * Each veto holds a single value; a new call replaces the old one, and the remove methods reset
   * it to null so it matches nothing.
   */
  public void addVetoedBackendInErrors(String backend) {
    fVetoedBackend = backend;
  }

  public void addVetoedFrontendInErrors(String frontend) {
    fVetoedFrontend = frontend;
  }

  public void removeVetoedBackendInErrors() {
    fVetoedBackend = null;
  }

  public void removeVetoedFrontendInErrors() {
    fVetoedFrontend = null;
  }
}
