/*
 * Reports one invocation of a probed method as a pair of ARF messages sent through an
 * IRemoteAgent. The constructor takes a sequence number and a thread label from the agent, so each
 * instance belongs to one invocation on the thread that created it. IMethodTracer_startTrace sends
 * an "fnC" message and IMethodTracer_finishTrace sends an "fnR" message. The return message
 * carries the same sequence number as its call message, which links the two. The parameter,
 * return-value and exception setters all discard their input.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.remote.arf.ArfMessage;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class RemoteMethodTracer implements IMethodTracer, IParameterizedMethodTracer {

  private final IRemoteAgent fAgent;
  private Object fInvocationObject;
  private final Object fSampleTrObject;

  private final String fProbeClassName;
  private final String fProbeMethodName;
  private final String fProbeMethodDescriptor;

  private final String fTid;
  private final long fSequenceNumber;

  public RemoteMethodTracer(int probeHashCode, String probeClassName,
                            String probeMethodName, String probeMethodDescriptor,
                            Object sampleTrObject,
                            String mtt, IRemoteAgent agent) {
    fAgent = agent;
    IModuleFeedbackChannel fb = agent.IAgent_getModuleFeedback();
    // The tracer type is appended to the debug text only when a sample tracer object was supplied.
    if (fb.isDebugEnabled()) {
      String msg = "Remote Method Tracer: load trace ";
      if (sampleTrObject != null) {
        msg += mtt;
      }
      fb.debug(msg);
    }
    fSampleTrObject = sampleTrObject;

    fProbeClassName = probeClassName;
    fProbeMethodName = probeMethodName;
    fProbeMethodDescriptor = probeMethodDescriptor;
    // The sequence number is fixed at construction, not at startTrace, so the numbering follows
    // the order in which tracers are created.
    fSequenceNumber = agent.getNextSequence();
    // Combines the agent's per-thread counter id with the Java thread name. For example, id "3" on
    // a thread named "main" gives "3: main".
    fTid = agent.getThreadId() + ": " + Thread.currentThread().getName();

  }

  public void IParameterizedMethodTracer_setParameter(int i, byte b) {
  }

  public void IParameterizedMethodTracer_setParameter(int i, char c) {
  }

  public void IParameterizedMethodTracer_setParameter(int i, double d) {
  }

  public void IParameterizedMethodTracer_setParameter(int i, float f) {
  }

  public void IParameterizedMethodTracer_setParameter(int i, int j) {
  }

  public void IParameterizedMethodTracer_setParameter(int i, long l) {
  }

  public void IParameterizedMethodTracer_setParameter(int i, short s) {
  }

  public void IParameterizedMethodTracer_setParameter(int i, boolean b) {
  }

  public void IParameterizedMethodTracer_setParameter(int i, Object object) {
  }

  public void IParameterizedMethodTracer_setReturnValue(byte b) {
  }

  public void IParameterizedMethodTracer_setReturnValue(char c) {
  }

  public void IParameterizedMethodTracer_setReturnValue(double d) {
  }

  public void IParameterizedMethodTracer_setReturnValue(float f) {
  }

  public void IParameterizedMethodTracer_setReturnValue(int i) {
  }

  public void IParameterizedMethodTracer_setReturnValue(long l) {
  }

  public void IParameterizedMethodTracer_setReturnValue(short s) {
  }

  public void IParameterizedMethodTracer_setReturnValue(boolean b) {
  }

  public void IParameterizedMethodTracer_setReturnValue(Object object) {
  }

  public void IParameterizedMethodTracer_setThrownException(Object object) {
  }

  public void IMethodTracer_startTrace() {

    ArfMessage m = new ArfMessage("fnC");
    // Builds the function name as class, dot, method, space, descriptor. For example, class
    // com.x.Foo, method bar and descriptor (I)V give "com.x.Foo.bar (I)V".
    m.setFn(fProbeClassName + "." + fProbeMethodName + " " + fProbeMethodDescriptor);
    // The timestamp is wall-clock milliseconds read when the message is built, so the gap between
    // the fnC and fnR times approximates the call's duration.
    m.setTs(System.currentTimeMillis());
    m.setSeq(fSequenceNumber);
    m.setTid(fTid);
    String msg = m.writeMessage();
    fAgent.sendEventMessage(msg);
  }

  public void IMethodTracer_setInvocationObject(Object object) {
    fInvocationObject = object;
  }

  public void IMethodTracer_finishTrace() {

    ArfMessage m = new ArfMessage("fnR");
    // The return message sets cseq instead of seq and omits fn. The receiver must match it to its
    // call message through this shared number.
    m.setCseq(fSequenceNumber);
    m.setTs(System.currentTimeMillis());
    m.setTid(fTid);
    String msg = m.writeMessage();
    fAgent.sendEventMessage(msg);
  }

  /**
   * Never asks the caller to stub the method. IMethodTracer_setShouldStub ignores its argument, so
   * this cannot be changed.
   */
  public boolean IMethodTracer_shouldStub() {
    return false;
  }

  public void IMethodTracer_setShouldStub(boolean b) {
  }

  public void IMethodTracer_setReentrancyOverwrite(boolean b) {
  }
}
