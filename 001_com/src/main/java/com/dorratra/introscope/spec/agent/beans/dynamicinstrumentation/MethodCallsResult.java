/*
 * Extends the instrumentation result with method-call analysis data: a collection of calls, the
 * class name that was asked for, and the class found implementing the method. importAll and
 * readExternal/writeExternal handle these three fields after the parent's.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;

/**
 * A class to represent method call analysis
 */
public class MethodCallsResult extends DynamicInstrumentationResult
{
  // Instance fields
  private Collection methodCalls;
  private String requestedClassName;
  private String actualClassImplementingMethod;
    
  public MethodCallsResult()
  {
  }

  /**
   * Copy constructor
   * 
   * @param input
   */
  public MethodCallsResult(MethodCallsResult input)
  {
    // The implicit no-arg parent constructor runs first, then every field is copied by reference
    // from input.
    importAll(input);
  }

  public MethodCallsResult(int status)
  {
    super(status);
  }

  public MethodCallsResult(Integer status)
  {
    // Passes the Integer on, where it is unboxed, so null throws NullPointerException.
    super(status);
  }
  
  public void importAll(MethodCallsResult input)
  {
    // Copies parent fields first, then this class's three, all by reference.
    super.importAll(input);
    this.setMethodCalls(input.getMethodCalls());
    this.setRequestedClassName(input.getRequestedClassName());
    this.setActualClassImplementingMethod(input.getActualClassImplementingMethod());
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    // Read back as a List, so only a List or null written by writeExternal round-trips without
    // ClassCastException.
    methodCalls = (List)in.readObject();
    requestedClassName = (String)in.readObject();
    actualClassImplementingMethod = (String)in.readObject();
  }
  
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Writes after the parent's fields in the same order readExternal reads them.
    super.writeExternal(out);
    out.writeObject(methodCalls);
    out.writeObject(requestedClassName);
    out.writeObject(actualClassImplementingMethod);
  }

  public Collection getMethodCalls()
  {
    return methodCalls;
  }
  
  public DynamicInstrumentationResult setMethodCalls(Collection calls)
  {
    // Stored by reference without copying; returns this so it can chain with the parent's setters.
    this.methodCalls = calls;
    return this;
  }

  /**
   * @param className the requestedClassName to set
   */
  public void setRequestedClassName(String className)
  {
    this.requestedClassName = className;
  }

  /**
   * @return the requestedClassName
   */
  public String getRequestedClassName()
  {
    return requestedClassName;
  }

  /**
   * @param actualClassImplementingMethod the actualClassImplementingMethod to set
   */
  public void setActualClassImplementingMethod(String actualClassImplementingMethod)
  {
    this.actualClassImplementingMethod = actualClassImplementingMethod;
  }

  /**
   * @return the actualClassImplementingMethod
   */
  public String getActualClassImplementingMethod()
  {
    return actualClassImplementingMethod;
  }

}
