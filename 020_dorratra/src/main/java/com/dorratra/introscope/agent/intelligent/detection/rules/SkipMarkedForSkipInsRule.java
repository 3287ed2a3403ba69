/*
 * Fail-fast rule that rejects a trace element when the autoprobe transformer's normal
 * instrumentation skips its class or method. Without a transformer, every element passes. The
 * whole-class skip is checked first. Then the normalised class name is compared against the
 * filter's skip-method map, and only named matchers are compared, by simple method name. Any
 * exception during the check is logged and treated as "not skipped".
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.NameUtilities;

import java.util.Map;
import java.util.Set;

/**
 * A rule that check with autoprobe if a method should not be instrumented.
 */
public class SkipMarkedForSkipInsRule extends AbstractFailFastRule {

  /**
   * Null when built with a null agent; doExecute then lets every element through.
   */
  private final AutoProbeTransformer autoProbeTransformer;

  public SkipMarkedForSkipInsRule(final IAgent agent) {
    if (agent != null) {
      // The cast expects the dynamic instrumentation transformer to be an AutoProbeTransformer;
      // any other type throws ClassCastException out of the constructor.
      this.autoProbeTransformer =
          (AutoProbeTransformer)agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
    } else {
      this.autoProbeTransformer = null;
    }
  }

  public SkipMarkedForSkipInsRule(AutoProbeTransformer autoProbeTransformer) {
    this.autoProbeTransformer = autoProbeTransformer;
  }

  @Override
  public boolean doExecute(final int currentElementIndex, final IndexAwareTraceElement[] trace,
                           final ExecutionStatus status) {
    boolean passes = true;
    if (autoProbeTransformer != null) {
      // currentElementIndex must be a valid index into trace, because nothing here checks the
      // bounds.
      IndexAwareTraceElement traceElement = trace[currentElementIndex];
      String className = traceElement.getClassName();
      String methodName = traceElement.getMethodName();
      boolean skippedByNormalInstrumentation =
          isSkippedByNormalInstrumentation(className, methodName);
      // A skipped method makes the rule fail, which stops evaluation for this element as a
      // fail-fast rule.
      passes = !skippedByNormalInstrumentation;
    }
    return passes;
  }

  private boolean isSkippedByNormalInstrumentation(String fqClassName,
                                                   final String simpleMethodName) {
    try {
      // The whole-class check uses the raw name from the trace, before normalisation.
      if (autoProbeTransformer.isSkippedByNormalInstrumentation(fqClassName))
        return true;
      // Normalised so that it compares with getContainerAndPackageAndNameString on the map keys.
      fqClassName = NameUtilities.normalizeClassName(fqClassName);
      Map<IClassName, Set<IMethodMatcher>> skipMethodsForClasses =
          autoProbeTransformer.getCompilerSettings().getFilter().getSkipMethodsForClasses();
      for (Map.Entry<IClassName, Set<IMethodMatcher>> entry : skipMethodsForClasses.entrySet()) {
        IClassName currentName = entry.getKey();
        if (currentName.getContainerAndPackageAndNameString().equals(fqClassName)) {
          Set<IMethodMatcher> methodSet = entry.getValue();
          if (methodSet != null) {
            for (IMethodMatcher matcher : methodSet) {
              // Matchers of other types are passed over, so they never mark a method as skipped
              // here.
              if (matcher instanceof NamedMethodMatcher) {
                NamedMethodMatcher namedMatcher = (NamedMethodMatcher)matcher;
                IMethodName skippedMethod = namedMatcher.getMethodName();
                // Comparison is by name only, so a skip entry for "run" matches every overload of
                // run in that class.
                if (skippedMethod.getNameString().equals(simpleMethodName))
                  return true;
              }
            }
          }
        }
      }
      return false;
    } catch (Exception e) {
      // After logging, control falls through to return false, so the element passes the rule.
      Logger.logDebugMessage("Exception while checking if method '" + fqClassName + "#" +
                             simpleMethodName + "'  is skipped by normal instrumentation", e);
    }
    return false;
  }

  @Override
  public String toString() {
    return CommonUtils.formatStringRep(this.getClass().getSimpleName());
  }

}
