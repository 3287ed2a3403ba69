/*
 * Command connection that answers pings and forwards all other messages to the listener. The
 * server constructor parses the handshake to fill the inherited identity fields, taking host,
 * container, app and pod details from its params map. Ping liveness is tracked by the time of the
 * last "arf" reply, which a monitor guards because the reader thread records it while
 * pingConnection runs on a caller's thread.
 */
package com.dorratra.introscope.agent.arf;

import com.dorratra.introscope.agent.IAgent;

public abstract class ArfCommandConnection extends AArfConnection {
   public ArfCommandConnection(IAgent agent, String connectMessage) throws Exception {
      super(agent, connectMessage);
      // Parsed again here because the base constructor ignores the message; a parse failure
      // propagates out of the constructor.
      ArfMessage m = ArfMessageFactory.getParserInstance().parseMessage(connectMessage);
      
      if (m.isInstIdSet())
         fInstanceId = m.getInstId();
      if (m.isProgramSet())
         fProgram = m.getProgram();
      if (m.isProbeSet())
         fProbe = m.getProbe();
      if (m.isPidSet())
         fPid = m.getPid();
      if (m.isTidSet())
         fTid = m.getTid();
      // Without params the host, container and pod fields stay null, and any value that is present
      // but empty is also stored as null.
      ArfMap map = m.getParams(); 
      if (map != null) {
         String host = map.getString("hostName");
         fHost = isValidParamValue(host) ? host : null;
         String containerId = map.getString("containerId");
         fContainerId = isValidParamValue(containerId) ? containerId : null;
         String app = map.getString("appName");
         fApp = isValidParamValue(app) ? app : null;
         String containerName = map.getString("containerName");
         fContainerName = isValidParamValue(containerName) ? containerName : null;
         String podName = map.getString("podName");
         fPodName = isValidParamValue(podName) ? podName : null;
         String podNamespace = map.getString("podNamespace");
         fPodNamespace = isValidParamValue(podNamespace) ? podNamespace : null;
         String podIpAddress = map.getString("podIpAddress");
         fPodIpAddress = isValidParamValue(podIpAddress) ? podIpAddress : null;
      }
   }

   public ArfCommandConnection(IAgent agent) {
      super(agent);
   }
   
   public String toString() {
      return "ArfCommandConnection " + (isClient()?"Client":"Server");
   }
   
   /**
    * An "arf" operation is a ping reply; it updates the reply time and is not passed to the
    * listener.
    */
   protected ArfMessageStatus processMessage(ArfMessage m) {
      if (m.getOp().equals("arf")) {
         pingResponse();
         return ArfMessageStatus.MSG_SUCCESS;
      }else if (fListener != null)
         return fListener.processMessage(this, m); 
      else
         return ArfMessageStatus.MSG_FAILED;      
   }
   
   private Object fPingMonitor = new Object();
   /**
    * Starts at construction time, so a new connection counts as live for maxPingDelay.
    */
   private long   fLastPingResponseTime = System.currentTimeMillis();
   
   /**
    * Queues a "speak" request at high priority and returns at once, judging only replies already
    * received. Example: last reply at 1000 ms, now 6000 ms and maxPingDelay 3000 gives 1000 <
    * 3000, so the result is false.
    */
   public boolean pingConnection(long maxPingDelay) throws Exception {
      sendNow(ArfMessageFactory.getWriterInstance("speak").writeMessage());
      synchronized (fPingMonitor) {
         return !(fLastPingResponseTime < System.currentTimeMillis() - maxPingDelay);      
      }
   }
   
   protected void pingResponse() {
      synchronized (fPingMonitor) {
         fLastPingResponseTime = System.currentTimeMillis();
      }
   }
   
   protected boolean isValidParamValue(String param) {
      return ((param != null) && (!param.isEmpty())) ? true : false;
   }
   
}
