/*
 * Accepts incoming ARF connections on a server thread and opens outgoing ones, wiring each to a
 * shared message listener. startServer stores the connection and message listeners and starts a
 * thread running run. That loop takes each connection from waitForNextConnection, sets the message
 * listener on it, passes it to the connection listener by kind and then starts its reader and
 * writer. Outgoing connections are built by the subclass factory methods, started, and sent a
 * handshake that names the process, probe, pid and instance. stopServer clears both listeners,
 * calls closeServer and waits for the thread to end.
 */
package com.dorratra.introscope.agent.arf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.SocketException;

public abstract class AArfTransport implements Runnable {
   private Thread fServerThread;
   private IArfConnectionListener fConnectionListener;
   protected final IAgent fAgent;
   protected final IModuleFeedbackChannel fFeedback;
   protected final Module kModule = new Module("ArfTransport");
   
   /**
    * Fallback used until startServer receives a non-null listener: it traces received messages,
    * reports success, logs errors, reports that no sequence exists and removes none.
    */
   private IArfMessageListener fMessageListener = 
      new IArfMessageListener() {
         public ArfMessageStatus processMessage(AArfConnection conn, ArfMessage message) { 
            if (fFeedback.isTraceEnabled(kModule))
               fFeedback.trace(kModule,conn.toString() + " Rx: " + message);
            return ArfMessageStatus.MSG_SUCCESS; 
         }
         public void resetConnection(AArfConnection conn) {
            fFeedback.warn(kModule,"Arf connection has been reset.");
         }
         public void processMessageError(AArfConnection conn, String raw, ArfException e) {
            fFeedback.error(kModule,e.getMessage());
            fFeedback.debug(kModule,"Exception while parsing message: " + raw,e);
         }

        @Override
        public boolean isSequenceExists(String sequenceKey) {
            return false;
        }

        @Override
        public int removeOrphanSequences(int expiry) {
            return 0;
        }
      };
   
   
   public AArfTransport(IAgent agent) {
      fAgent = agent;
      fFeedback = agent.IAgent_getModuleFeedback();
   }
   
   public void startServer(IArfConnectionListener connListener, IArfMessageListener msgListener) {
      fConnectionListener = connListener;
      if (msgListener != null)
         fMessageListener = msgListener;
      fServerThread = new Thread(this, "ArfServer");
      fServerThread.start();
      fFeedback.info(kModule,"Server thread started.");
   }
   
   /**
    * Must follow startServer, since it joins the stored thread, and that join returns only once
    * waitForNextConnection throws and run leaves its loop.
    */
   public void stopServer() throws InterruptedException {
      fConnectionListener = null;
      fMessageListener = null;
      closeServer();
      fServerThread.join();
      fServerThread = null;
      fFeedback.info(kModule,"Server thread stopped.");
   }
   
   abstract protected ArfDataConnection createArfDataConnection(String connectMsg);
   
   /**
    * The listener is set before start so the reader can hand off from the first reply; the
    * handshake goes through send and is written by the new writer thread. The address is passed to
    * the factory as its connectMsg argument.
    */
   public ArfDataConnection getDataConnection(String address, String processName, String probe, String pid, String instId) throws Exception {
      ArfDataConnection conn = createArfDataConnection(address);
       
      conn.setListener(fMessageListener);
      conn.start();
      
      ArfMessage m = ArfMessageFactory.getWriterInstance("dataConn");
   
      m.setProgram(processName);
      m.setProbe(probe);
      m.setPid(pid);
      m.setInstId(instId);

      conn.send(m.writeMessage());

      return conn;
   }
  
   abstract protected ArfCommandConnection createArfCommandConnection(String address);
   
   /**
    * Same steps as getDataConnection, but the handshake carries the commandConn operation.
    */
   public ArfCommandConnection getCommandConnection(String address, String processName, String probe, String pid, String instId) throws Exception {
      ArfCommandConnection conn = createArfCommandConnection(address);
       
      conn.setListener(fMessageListener);
      conn.start();
      
      ArfMessage m = ArfMessageFactory.getWriterInstance("commandConn");
   
      m.setProgram(processName);
      m.setProbe(probe);
      m.setPid(pid);
      m.setInstId(instId);

      conn.send(m.writeMessage());
   
      return conn;
   }
  
   /**
    * Plain text search; because indexOf must be greater than zero, a match at the very first
    * character counts as false.
    */
   protected static boolean isCommandConnection(String message) {
      // TODO use a parser to do this!
      return message.indexOf(":\"commandConn\"")>0;
   }

   protected static boolean isDataConnection(String message) {
      // TODO use a parser to do this!
      return message.indexOf(":\"dataConn\"")>0;
   }

   abstract protected AArfConnection waitForNextConnection() throws SocketException, Exception;
   
   abstract public boolean initServer();
   
   abstract public boolean closeServer();
   
  
   /**
    * Loops until waitForNextConnection or a listener call throws; any exception ends the thread
    * and is logged at info level, with details at debug. A connection is started only after
    * openConnection returns, so the listener sees it before its threads run, and a null result
    * simply loops again.
    */
   public void run() {
      try {
         while(true) {
            AArfConnection connection = waitForNextConnection();
            if (null != connection) {
               connection.setListener(fMessageListener);
               if (connection instanceof ArfDataConnection) {
                  fConnectionListener.openConnection((ArfDataConnection)connection);
               } else if (connection instanceof ArfCommandConnection) {
                  fConnectionListener.openConnection((ArfCommandConnection)connection);
               } else {
                  // closing unknown connection
                  connection.close();
               }
               connection.start();
            }
         }
      } catch (Exception e) { 
         fFeedback.info(kModule,"Arf Server caught exception: " + e.getMessage());
         fFeedback.debug(e);
         fFeedback.info(kModule,"Arf Server Thread done.");
      }
   }
}
