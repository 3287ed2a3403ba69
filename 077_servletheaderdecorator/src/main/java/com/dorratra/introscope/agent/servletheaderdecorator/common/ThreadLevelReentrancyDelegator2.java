/*
 * Wraps another tracer factory, named by the "delegatetracer" parameter and built by reflection,
 * so that nested calls of the same metric on one thread reach it only once. A static ThreadLocal
 * holds one map per thread from metric name to nesting depth, and all instances of this class
 * share it. Allocate raises the depth and hands out the delegate's tracer only when the depth goes
 * from 0 to 1; deeper calls get the shared dummy. Release lowers the depth and forwards to the
 * delegate only when it drops from 1 to 0, so each allocate must be paired with a release on the
 * same thread.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public final class ThreadLevelReentrancyDelegator2 extends ATracerFactory
{
  /**
   * Per-thread nesting depth of each metric--the key is the metric name
   */
  private static ThreadLocal g_seenMetrics = new ThreadLocal()
  {
    // Each thread starts with its own empty map, so the HashMap is never touched by two threads
    // and needs no locking.
    @Override
    public Object initialValue()
    {
      return new HashMap();
    }
  };

  public static String getTracerName()
  {
    // Prefixes every error message this factory logs.
    return "ThreadLevelReentrancyDelegator";
  }

  /**
   * Parameter for the name of the tracer factory to delegate to.
   */
  public static final String kstDelegateClassParamName = "delegatetracer";
  
  /**
   * The tracer factory to delegate to if possible
   */
  private ITracerFactory delegate = null;
  
  /**
   * The ThreadLevelReentrancyDummy
   */
  private ThreadLevelReentrancyDummy dummy = null;
  
  public ThreadLevelReentrancyDelegator2(IAgent agent, AttributeListing listing, ProbeIdentification info, Object classBeingTraced)
  {
    super(agent, listing, info, classBeingTraced);
    
    String delegateClassName = getParameter(kstDelegateClassParamName);
    // Without the parameter both delegate and dummy stay null, so allocate returns null, the
    // version is 0 and shutoff is false.
    if (delegateClassName != null)
    {
      // The dummy is set before the reflective steps, so if they fail the dummy is non-null while
      // delegate stays null; allocate checks both for that reason.
      dummy = ThreadLevelReentrancyDummy.getInstance();
      try
      {
        // instantiate the delegate factory
        Class delegateTracerClass = Class.forName(delegateClassName);
        // The delegate class needs a public constructor with exactly these four parameter types,
        // and it gets the same arguments this factory was given.
        Class[] constructorArgTypes = new Class[]{ IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class };
        Constructor constructor = delegateTracerClass.getConstructor(constructorArgTypes);
        Object[] args = new Object[]{ agent, listing, info, classBeingTraced };
        delegate = (ITracerFactory) constructor.newInstance(args);
      }
      catch (ClassNotFoundException e)
      {
        // (char)34 is a double quote, which wraps the class name in the log text.
        getModuleFeedback().error(getTracerName() + ": Cannot load delegate tracer: "+(char)34+delegateClassName+(char)34+".  Check your PBD.");
        getModuleFeedback().verbose(e);
      }
      catch (NoSuchMethodException e)
      {
        getModuleFeedback().error(getTracerName() + ": Cannot find constructor for delegate tracer: "+(char)34+delegateClassName+(char)34+".  Are you sure this is a tracer?");
        getModuleFeedback().verbose(e);
      }
      catch (SecurityException e)
      {
        getModuleFeedback().error(getTracerName() + ": Security exception with constructor for delegate tracer: "+(char)34+delegateClassName+(char)34);
        getModuleFeedback().verbose(e);
      }
      catch (InstantiationException e)
      {
        getModuleFeedback().error(getTracerName() + ": InstantiationException while constructing delegate tracer factory: "+(char)34+delegateClassName+(char)34+". Are you trying to instantiate an abstract tracer?");
        getModuleFeedback().verbose(e);
      }
      catch (InvocationTargetException e)
      {
        getModuleFeedback().error(getTracerName() + ": InvocationTargetException while constructing delegate tracer factory: "+(char)34+delegateClassName+(char)34+".");
        // For this case the exception thrown inside the delegate's constructor is logged as an
        // error, not the reflective wrapper. In every catch the failure is only logged and
        // delegate stays null.
        getModuleFeedback().error(e.getTargetException());
      }
      catch (IllegalAccessException e)
      {
        getModuleFeedback().error(getTracerName() + ": IllegalAccessException while constructing delegate tracer factory: "+(char)34+delegateClassName+(char)34+".  Are you sure this is a tracer?");
        getModuleFeedback().verbose(e);
      }
      catch (IllegalArgumentException e)
      {
        getModuleFeedback().error(getTracerName() + ": IllegalArgumentException while constructing delegate tracer factory: "+(char)34+delegateClassName+(char)34+".  Are you sure this is a tracer?");
        getModuleFeedback().verbose(e);
      }
      catch (ExceptionInInitializerError e)
      {
        getModuleFeedback().error(getTracerName() + ": ExceptionInInitializerError while constructing delegate tracer factory: "+(char)34+delegateClassName+(char)34+".  TracerFactory failed static initialization.");
        getModuleFeedback().verbose(e);
      }
    }
  }
  
  /**
   * Returns the version of the delegate tracer factory, or 0 without a delegate
   */
  public int ITracerFactory_getVersion()
  {
    if (delegate == null) return 0;
    return delegate.ITracerFactory_getVersion();
  }

  /**
   * Returns the reentrancy level of the delegate tracer factory
   * @return the re-entrancy level of the delegate, or null without a delegate
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    if (delegate == null) return null;
    return delegate.ITracerFactory_getReentrancyLevel();
  }

  /**
   * Returns true if the delegate tracer factory is shutoff
   */
  public boolean ITracerFactory_isShutoff()
  {
    if (delegate == null) return false;
    return delegate.ITracerFactory_isShutoff();
  }
  
 /**
  * Allocate a tracer.  Only the outermost invocation of a metric on a thread
  * gets the delegate's tracer; nested invocations get the dummy.
  * @return an instance of ITracer for this invocation or null
  */
  public ITracer ITracerFactory_allocateTracer(int methodIndex, InvocationData invocationData)
  {
    // Returning before the map lookup means no depth is recorded while there is no delegate.
    if (delegate == null || dummy == null) return null;
    
    // don't trace nested invocations of the same metric
    HashMap seenMetrics = (HashMap) g_seenMetrics.get();
    // Depth is keyed by the name parameter, not by the method index, so different methods that
    // share one metric name count as nesting of each other.
    String metricName = getNameParameter();
    MutableInteger seen = (MutableInteger) seenMetrics.get(metricName);
    if (seen == null)
    {
      // The first call for a metric on this thread creates its counter already at 1 and traces
      // through the delegate.
      seenMetrics.put(metricName, new MutableInteger(1));
      return delegate.ITracerFactory_allocateTracer(methodIndex, invocationData);
    }
    else
    {
      // A counter at 0 is left from an earlier call that was fully released, so this is again an
      // outermost call.
      if (seen.getValue() == 0)
      {
        seen.inc();
        return delegate.ITracerFactory_allocateTracer(methodIndex, invocationData);
      }
      else
      {
        // Example: outer call 0 to 1 gets the delegate's tracer, inner call 1 to 2 gets the dummy;
        // inner release 2 to 1 forwards nothing, outer release 1 to 0 forwards.
        seen.inc();
        return dummy;
      }
    }
  }

 /**
  * Release a tracer.
  * @param methodIndex - the method index
  * @param tracer - the tracer
  */
  public void ITracerFactory_releaseTracer(int methodIndex, ITracer tracer)
  {
    // This must run on the same thread and with the same name as the matching allocate, or it
    // reads a different counter.
    HashMap seenMetrics = (HashMap) g_seenMetrics.get();
    String metricName = getNameParameter();
    MutableInteger seen = (MutableInteger) seenMetrics.get(metricName);
    if (seen == null)
    {
      // Reached when release comes without any earlier allocate for this metric on this thread.
      throw new IllegalStateException(getTracerName() + ": " + "Stack depth isn't present on release: " + metricName);
    }
    if (seen.getValue() < 0)
    {
      throw new IllegalStateException(getTracerName() + ": " + "Stack depth is negative: " + metricName);      
    }
    // Only the release that ends the outermost call goes to the delegate, so the dummy from nested
    // calls is never passed to it.
    if (seen.getValue() == 1)
    {
      seen.dec();
      delegate.ITracerFactory_releaseTracer(methodIndex, tracer);      
    }
    else
    {
      seen.dec();
    }
  }
}
