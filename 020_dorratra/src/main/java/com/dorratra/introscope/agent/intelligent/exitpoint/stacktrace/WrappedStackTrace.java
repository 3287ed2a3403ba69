/*
 * Pairs a captured stack trace with an invocation id and sorts it as a read, a write, or unknown.
 * The type is found by matching the top method name, after agent frames are filtered out, against
 * each enum constant's set of method names. The type is worked out on first request and then
 * cached. Because enum constants are singletons, methods added to a type's set affect the sorting
 * of every trace.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRepository;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class WrappedStackTrace {
  
  public enum Type {
    
    READ("read", "receive"), WRITE("write", "send"), UNKNOWN;
    
    /**
     * One mutable set per constant, shared by all users of that constant; `UNKNOWN` starts with an
     * empty set.
     */
    private Set<String> affliatedMethods = new HashSet<String>();
    
    private Type(String ... methods) {
      for(String method : methods) {
        affliatedMethods.add(method);
      }
    }
    
    public boolean isAffliatedMethod(String methodName) {
      return affliatedMethods.contains(methodName);
    }
    
    /**
     * Returns false when the name was already present.
     */
    public boolean addAffliatedMethod(String methodName) {
      return affliatedMethods.add(methodName);
    }
  }
  
  private final int invocationId;
  private final StackTraceElement[] trace;
  private Type type;

  public WrappedStackTrace(int invocationId, StackTraceElement[] trace) {
    // The type starts as null and is resolved only when first asked for.
    this(invocationId, trace, null);
  }

  private WrappedStackTrace(int invocationId, StackTraceElement[] trace,
      Type type) {
    this.invocationId = invocationId;
    this.trace = trace;
    setType(type);
  }

  public int getInvocationId() {
    return invocationId;
  }

  public StackTraceElement[] getTrace() {
    return trace;
  }
  
  protected Type getType() {
    return type;
  }
  
  private void setType(Type type) {
    this.type = type;
  }
  
  public void findAndSetType() {
    if (getType() == null) {
      // Once a type is set it is kept, so later changes to the method sets do not alter an already
      // sorted trace.
      setType(findType(getTrace()));
    }
  }
  
  public Type findAndGetType() {
    findAndSetType();
    return getType();
  }
  
  public static Type findType(StackTraceElement[] trace) {
    // Frames belonging to the agent are removed first, so the method checked is the top frame of
    // application or library code.
    StackTraceElement[] actualTrace = StackTraceRepository.getAgentElementsFilter().filter(trace);
    if (actualTrace != null && actualTrace.length > 0) {
      String topMethodName = actualTrace[0].getMethodName();
      // Constants are checked in declaration order and the first match wins; for example, a top
      // method named `send` gives `WRITE`.
      for (Type type : EnumSet.allOf(Type.class)) {
        if (type.isAffliatedMethod(topMethodName)) {
          return type;
        }
      }
    }
    // An empty or null filtered trace, or a top method name that no set contains, gives `UNKNOWN`.
    return Type.UNKNOWN;
  }
  
  public String description() {
    return String.format("[type:%s, invId:%d]", findAndGetType(), invocationId);
  }

  @Override
  public String toString() {
    // Calling `toString` also resolves and caches the type.
    return String.format("[type:%s, invId:%d, elementsCount:%d]", findAndGetType(),
        invocationId, trace.length);
  }
}
