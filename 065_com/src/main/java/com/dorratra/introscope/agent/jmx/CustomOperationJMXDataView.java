/*
 * Obtains a metric value by invoking an MBean operation through a pluggable OperationAction
 * instead of reading an attribute, then reports it through a concrete delegate view. The delegate
 * is chosen lazily from the first non-null value: an IntJMXDataView when the value reads as "true"
 * or "false", otherwise a StringJMXDataView. After that choice, updates, accumulator lookup,
 * destruction and the metric name are all forwarded to the delegate. getValue supplies each polled
 * value and doUpdate hands it on.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class CustomOperationJMXDataView extends AJMXDataView {

  private IStringEveryEventDataAccumulator fAccumulator;
  private String fullIntroscopeMetricName;

  /**
   * Invokes the configured operation with one argument; the signature array names
   * java.lang.String, so the server selects the overload that takes a single String.
   */
  static public class OperationActionOnItem implements OperationAction {
    String operation; String param;
    public OperationActionOnItem(String op, String param) {
      this.operation = op;
      this.param = param;
    }
    public Object doAction(ObjectName objectName, MBeanServer server) throws Exception {
      Object value = server.invoke(objectName, operation,  new String[] { param }, new String[]{String.class.getName()} );
      return value;
    }
  }

  /**
   * Strategy that getValue calls on every poll to fetch the raw value; any exception it throws
   * reaches the caller.
   */
  static public interface OperationAction {
     public Object doAction(ObjectName objectName, MBeanServer server) throws Exception ;
  }

  private OperationAction action = null;

  /**
   * Volatile because getWrappedView sets it under the lock while doUpdate reads it without the
   * lock; once true it is never reset.
   */
  private volatile boolean considerBooleanInt = false;

  public CustomOperationJMXDataView(IAgent agent, ObjectName objectName, MBeanServer server ,
                                    String attributeName, String fullIntroscopeMetricName, OperationAction action) {
    super(agent, objectName, server, attributeName);
    this.fullIntroscopeMetricName = fullIntroscopeMetricName;
    this.action = action;
  }

  /**
   * Synchronized so that concurrent first updates build only one delegate; the type picked from
   * the first value stays fixed even if later values are not booleans.
   */
  private synchronized AJMXDataView getWrappedView(Object currentValue) {
    if (wrappedView == null) {
      if (isOnlyBoolean(currentValue)) {
        this.wrappedView = new IntJMXDataView(getAgent(), getSourceObjectName(), getSourceServer() , getSourceAttribute(), fullIntroscopeMetricName);
        this.considerBooleanInt = true;
      } else
        this.wrappedView = new StringJMXDataView(getAgent(), getSourceObjectName(), getSourceServer() , getSourceAttribute(), fullIntroscopeMetricName);
    }
    return wrappedView;
  }

  /**
   * Case and whitespace are ignored, so " TRUE " gives true, while "1", "yes" or null give false.
   */
  private boolean isOnlyBoolean(Object currentValue) {
    String str = currentValue!=null? currentValue.toString(): null;
    str = str!=null? str.toLowerCase().trim(): null;
    boolean res = false;
    if (str!=null && (str.equals("true") || str.equals("false"))) {
      res = true;
    }
    return res;
  }


  private AJMXDataView wrappedView = null;

  protected void doUpdate(Object currentValue) throws BadlyFormedNameException,
                                                      ConflictingTypesException, AccumulatorAlreadyExistsException {

    if (currentValue != null) {
      AJMXDataView view = getWrappedView(currentValue);
      if (view != null) {
        // booleans are reported as 1/0
        if (considerBooleanInt) {
          // "true" is reported as 1 and anything else as 0, so the int delegate always receives an
          // Integer.
          boolean res = Boolean.parseBoolean(currentValue.toString());
          currentValue = res ? new Integer(1) : new Integer(0);
        }

        view.doUpdate(currentValue);
      }
    }
  }

  private String fLastValue = null;
  private String fCurrentValue = null;
  private boolean fWasSame = false;
  public String debug_GetCurrentAndLastValues() {
    return null;
  }


  /**
   * Delegates to the wrapped view, so callers get null until the first non-null value has been
   * polled.
   */
  protected IDataAccumulator getAccumulator(boolean doCreate) throws BadlyFormedNameException,
                                                                     ConflictingTypesException,
                                                                     AccumulatorAlreadyExistsException {
    // Before the first value picks the wrapped view there is no accumulator.
    return wrappedView != null ? wrappedView.getAccumulator(doCreate) : null;
  }

  /**
	 * @see com.dorratra.introscope.agent.jmx.AJMXDataView#doDestroy()
	 */
	protected void doDestroy() {
		if (wrappedView != null) wrappedView.doDestroy() ;
	}

  /**
   * Before the first update this is the name given to the constructor; afterwards it is the
   * delegate's name.
   */
  public String getFullMetricName() {
    return wrappedView != null ? wrappedView.getFullMetricName() : fullIntroscopeMetricName;
  }

  protected Object getValue() throws Exception {
    Object value = action.doAction(getSourceObjectName(), getSourceServer());
    return value;
  }

}
