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

/**
 * Tracer factory that hands the delegate's tracer only to the outermost traced call on a thread,
 * and the shared dummy tracer to calls nested inside it.
 */
public final class ThreadLevelReentrancyDelegator extends ATracerFactory
{
  /**
   * Use a thread local to count the stack depth
   */
  private ThreadLocal stackDepthLocal = new ThreadLocal()
  {
    // Each thread gets its own counter. The ThreadLocal is an instance field, so nesting is
    // counted per factory instance, not across factories.
    @Override
    public Object initialValue()
    {
      return new MutableInteger();
    }
  };

  public static String getTracerName()
  {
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
  
  public ThreadLevelReentrancyDelegator(IAgent agent, AttributeListing listing, ProbeIdentification info, Object classBeingTraced)
  {
    super(agent, listing, info, classBeingTraced);
    
    String delegateClassName = getParameter(kstDelegateClassParamName);
    // Without this parameter, dummy and delegate stay null and every allocation returns null.
    if (delegateClassName != null)
    {
      dummy = ThreadLevelReentrancyDummy.getInstance();
      // Construction failures are only logged. Delegate stays null, the factory is still built,
      // and allocation returns null.
      try
      {
        // instantiate the delegate factory
        Class delegateTracerClass = Class.forName(delegateClassName);
        Class[] constructorArgTypes = new Class[]{ IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class };
        Constructor constructor = delegateTracerClass.getConstructor(constructorArgTypes);
        Object[] args = new Object[]{ agent, listing, info, classBeingTraced };
        delegate = (ITracerFactory) constructor.newInstance(args);
      }
      catch (ClassNotFoundException e)
      {
        // (char)34 is a double quote, so the class name appears quoted in the message.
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
        // The target exception is what the delegate's constructor threw, so it is logged at error
        // level instead of the wrapper.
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
  * Allocate a tracer.  Only the outermost invocation on a thread gets the
  * delegate's tracer; nested invocations get the dummy.
  * @return an instance of ITracer for this invocation or null
  */
  public ITracer ITracerFactory_allocateTracer(int methodIndex, InvocationData invocationData)
  {
    MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();
    // The depth is not raised when no tracer is handed out.
    if (delegate == null || dummy == null) return null;
    stackDepth.inc();
    // Example: an outer call takes the depth to 1 and gets the delegate's tracer. A nested call
    // takes it to 2 and gets the dummy.
    if (stackDepth.getValue() == 1)
    {
      return delegate.ITracerFactory_allocateTracer(methodIndex, invocationData);
    }
    else
    {
      return dummy;
    }
  }

 /**
  * Release a tracer.
  * @param methodIndex - the method index
  * @param tracer - the tracer
  */
  public void ITracerFactory_releaseTracer(int methodIndex, ITracer tracer)
  {
    MutableInteger stackDepth = (MutableInteger) stackDepthLocal.get();
    // Each release must pair with an allocation on the same thread. Continuing the example,
    // release takes the depth from 2 to 1 and forwards nothing. Then it goes from 1 to 0, which
    // forwards the outer tracer to the delegate.
    stackDepth.dec();
    if (stackDepth.getValue() == 0)
    {
      delegate.ITracerFactory_releaseTracer(methodIndex, tracer);
    }
  }
}
