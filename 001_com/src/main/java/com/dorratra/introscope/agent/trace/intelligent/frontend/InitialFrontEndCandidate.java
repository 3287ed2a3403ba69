package com.dorratra.introscope.agent.trace.intelligent.frontend;

/**
 * A method offered as an entry point candidate before it is instrumented: its class, name and
 * descriptor.
 */
public class InitialFrontEndCandidate {

     private final String fClassname;
     private final String fMethodname;
     private final String fMethodDescriptor;

     public InitialFrontEndCandidate(String className, String methodName, String methodDescriptor)
     {
          fClassname = className;
          fMethodname = methodName;
          fMethodDescriptor = methodDescriptor;
     }

     public String getClassname()
     {
          return fClassname;
     }

     public String getMethodname()
     {
          return fMethodname;
     }

     public String getMethodDescriptor()
     {
          return fMethodDescriptor;
     }
}
