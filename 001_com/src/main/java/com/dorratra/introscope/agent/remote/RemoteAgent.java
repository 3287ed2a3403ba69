/*
 * Agent that reports traced method calls to a remote side over TCP as ARF message strings. The
 * constructor builds a TCP transport from the wrapped agent and opens command and data
 * connections, naming the process by host address and instance name. Tracer loading hands out a
 * RemoteMethodTracer only for matching tracer types and a shared no-op tracer otherwise. Each
 * RemoteMethodTracer calls back here for a sequence number and a per-thread id, then pushes its
 * messages through sendEventMessage to the data connection.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.remote.arf.AArfTransport;
import com.dorratra.introscope.agent.remote.arf.ArfCommandConnection;
import com.dorratra.introscope.agent.remote.arf.ArfDataConnection;
import com.dorratra.introscope.agent.remote.arf.TCPArfTransport;
import com.dorratra.introscope.agent.trace.EmptyMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.util.adt.IAtomicNumber;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class RemoteAgent extends AgentAdapter implements IRemoteAgent {

  private final IModuleFeedbackChannel fFeedback;
  private final ArfCommandConnection fCmdConn;
  private final ArfDataConnection fDataConn;

  private final IAtomicNumber fArfSequence;
  private final IAtomicNumber fThreadSequence;
  private final ThreadLocal fThreadId = new ThreadLocal();

  private static final IParameterizedMethodTracer sNoOpTracer = new EmptyMethodTracer();

  public RemoteAgent(IAgent d, String args) {

    super(d);

    fFeedback = d.IAgent_getModuleFeedback();


    AArfTransport tx = new TCPArfTransport(d);

    String[] lidByHostProcessName = d.IAgent_getHostProcessAgentTriplet();
    // The system property introscope.agent.agentName overrides the instance name; when it is
    // unset, the third element of the host/process/agent triplet is used.
    String instance = System.getProperty("introscope.agent.agentName", lidByHostProcessName[2]); // instance name
    String ip =  lidByHostProcessName[1]; // IP address or host name
    fCmdConn = tx.getCommandConnection(args, ip, "java", "123", instance);
    fDataConn = tx.getDataConnection(args, ip, "java", "123", instance);
    // Two separate counters, both created at 0: one numbers tracer instances and the other numbers
    // the threads that create them.
    fArfSequence = d.IAgent_getAtomicNumberFactory().getInstance(0L);
    fThreadSequence = d.IAgent_getAtomicNumberFactory().getInstance(0L);
  }

  public IMethodTracer IAgent_loadTracer(int probeHashCode, String probeClassName, String probeMethodName,
                                         String probeMethodDescriptor, Object tracer, String mtt) {

    // Only a tracer type containing the substring "BlamePointTracer" gets a real tracer. This path
    // calls startTrace before returning, so the call message is already sent when the caller
    // receives the tracer.
    if (mtt.indexOf("BlamePointTracer") >= 0) {
      IMethodTracer mt = new RemoteMethodTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracer, mtt, this);
      mt.IMethodTracer_startTrace();
      return mt;
    } else {
      // One static no-op instance is shared by every caller and every thread.
      return sNoOpTracer;
    }
  }

  public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, String probeClassName,
                                                                   String probeMethodName, String probeMethodDescriptor,
                                                                   Object tracer, String mtt) {

    // Unlike IAgent_loadTracer, this path does not call startTrace, so the caller must start the
    // trace itself.
    if (mtt.indexOf("BlamePointTracer") >= 0) {
      return new RemoteMethodTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracer, mtt, this);
    } else {
      return sNoOpTracer;
    }
  }

  public void IAgent_noticeEvent(String probeClassName,
                                 String probeMethodName,
                                 String probeMethodDescriptor,
                                 String eventNoticingClass,
                                 String eventType,
                                 Object eventSpecificReference,
                                 String eventSpecificData,
                                 String eventSpecificData2) {
    // Passes the event unchanged to AgentAdapter; this class adds no handling of its own.
    super.IAgent_noticeEvent(probeClassName, probeMethodName, probeMethodDescriptor, eventNoticingClass, eventType,
        eventSpecificReference, eventSpecificData, eventSpecificData2);
  }

  public long getNextSequence() {
    return fArfSequence.incrementLongAndGet();
  }

  /**
   * The id is cached per thread in a ThreadLocal. The first call on a thread draws the next value
   * from fThreadSequence, and later calls on that thread return the same value as a decimal
   * string.
   */
  public String getThreadId() {
    Integer id = (Integer) fThreadId.get();
    if (id == null) {
      id = fThreadSequence.incrementIntAndGet();
      fThreadId.set(id);
    }
    return id.toString();
  }

  public void sendEventMessage(String msg) {
    // If the data connection is null, the message is dropped without any error.
    if (fDataConn != null) {
      fDataConn.send(msg);
    }
  }
}
