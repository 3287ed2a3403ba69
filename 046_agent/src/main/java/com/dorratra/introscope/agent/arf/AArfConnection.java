/*
 * Runs one message connection on two threads over a transport that subclasses supply. start
 * launches a reader thread, which takes raw strings from waitForNextMessage, parses them into
 * ArfMessage objects and hands them to processMessage, reporting failures to the listener. It also
 * launches a writer thread, which drains the outgoing queues into writeToTransport. Outgoing text
 * enters through send into a blocking queue, or through sendNow into a high-priority queue that
 * the writer empties before each normal message. Both loops run until close sets bIsClosed,
 * interrupts both threads, notifies the listener and lets the subclass release the transport.
 */
package com.dorratra.introscope.agent.arf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentBlockingQueue;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentQueue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public abstract class AArfConnection {
   protected IArfMessageListener fListener = null;
   
   protected final boolean bIsClient;
   /**
    * Volatile because close may run on any thread while the reader and writer loops each poll this
    * flag to decide when to stop.
    */
   protected volatile boolean bIsClosed = false;
   
   protected Thread fReadThread = null; 
   protected Thread fWriteThread = null; 
   
   /**
    * Normal outgoing messages, taken only by the writer thread, which fits the single-consumer
    * queue the factory builds; an empty string here is a wake-up marker that is never written.
    */
   protected final IConcurrentBlockingQueue     fQueue;
   /**
    * Filled by sendNow and drained completely by the writer each time it takes an entry from the
    * normal queue.
    */
   protected final IConcurrentQueue             fHiPriQueue;
   protected String                 fHost           = null;
   protected String                 fIpAddr         = null;
   protected String                 fProgram        = null;
   protected String                 fApp            = null;
   protected String                 fProbe          = null;
   protected String                 fInstanceId     = null;
   protected String                 fContainerId    = null;
   protected String                 fPid            = null;
   protected String                 fTid            = null;
   protected String                 fContainerName  = null;
   protected String                 fPodName        = null;
   protected String                 fPodNamespace   = null;
   protected String                 fPodIpAddress   = null;
   
   protected final IModuleFeedbackChannel fFeedback;
   protected final Module kModule = new Module("ArfConnection");
   
   /**
    * Server-side constructor; connectMsg is not read here, and the command and data subclasses
    * parse it for identity fields after this runs.
    */
   public AArfConnection(IAgent agent, String connectMsg) throws ArfException {
      bIsClient = false;
      fFeedback = agent.IAgent_getModuleFeedback();
      IConcurrentLinkedQueueFactory factory = agent.IAgent_getConcurrentLinkedQueueFactory();
      fQueue = factory.getConcurrentBlockingQueueSingleConsumer();
      fHiPriQueue = factory.getConcurrentQueue();
   }
 
   public AArfConnection(IAgent agent) {
      fFeedback = agent.IAgent_getModuleFeedback();
      IConcurrentLinkedQueueFactory factory = agent.IAgent_getConcurrentLinkedQueueFactory();
      fQueue = factory.getConcurrentBlockingQueueSingleConsumer();
      fHiPriQueue = factory.getConcurrentQueue();
      bIsClient = true;
   }

   public boolean isClient() {
      return bIsClient;
   }

   public String getProgram() {
     return fProgram;
   }

   public String getProbe() {
     return fProbe;
   }

   public String getInstanceId() {
        return fInstanceId;
   }
   
   public String getContainerId() {
      return fContainerId;
   }

   public String getPid() {
     return fPid;
   }
   
   public String getTid() {
     return fTid;
   }

   public String getHost() {
      return fHost;
   }

   public String getAppName() {
      return fApp;
   }
   
   public String getContainerName() {
      return fContainerName;
   }
   
   public String getPodName() {
      return fPodName;
   }
 
   public String getPodNamespace() {
      return fPodNamespace;
   }
   
   public String getPodIpAddress() {
      return fPodIpAddress;
   }

   public String getIpAddr() {
      return fIpAddr;
   }
   
   
   /**
    * The transport sets the listener before calling this, so messages read straight away already
    * reach it.
    */
   public void start() {
      createReader();
      createWriter();
   }
   
   protected abstract void closeConnection();
   
   /**
    * The flag is set before the interrupts so each loop ends at its next check even when an
    * interrupt is swallowed, as the writer's sleep does; this can also run on the reader thread
    * itself when the transport ends.
    */
   public void close() {
      fFeedback.debug(kModule,"Closing ARF connection: " + toString());
      bIsClosed = true;
      if (fReadThread != null)
         fReadThread.interrupt();
      if (fWriteThread != null)
         fWriteThread.interrupt();
      if (fListener != null)
         fListener.resetConnection(this);
      
      closeConnection();
   }
   
   private void createReader() {
      // Thread names come from the overridden toString, so a server command connection's reader is
      // named "ArfCommandConnection Server Reader".
      fReadThread = new Thread(
          new Runnable(){ public void run() {AArfConnection.this.runReader();}},
          toString() + " Reader");
      fReadThread.start();
   }
   
   private void createWriter() {
      fWriteThread = new Thread(
          new Runnable(){ public void run() {AArfConnection.this.runWriter();}},
          toString() + "Writer");
      fWriteThread.start();
   }

   public void setListener(IArfMessageListener listener) {
      fListener = listener;
   }

   protected  abstract String waitForNextMessage();
   protected  abstract void writeToTransport(String message);
   
   protected abstract ArfMessageStatus processMessage(ArfMessage message);
   
   /**
    * A null message means the transport ended and closes the connection, while an empty one is
    * skipped; any parse failure is reported to the listener and the loop moves on, so one bad
    * message does not end the connection.
    */
   private void runReader() {
      while(!bIsClosed) {
         String message = waitForNextMessage();
         ArfMessage m = null;
   
         if (message == null) {
            fFeedback.debug(kModule,"End of ARF connection: " + toString());
            close();
            return;
         }
   
         if (message.length() == 0)
            continue;
   
         try {
            try {
               m = ArfMessageFactory.getParserInstance().parseMessage(message);
            } catch (ArfException e) {
               if (fListener != null)
                  fListener.processMessageError(this, message, e);
               continue;
            } catch (Exception e) {
               if (fListener != null)
                  fListener.processMessageError(this, message, new ArfException("Exception while parsing message",e));
               continue;
            }
   
            // When a listener is set, a message without an operation is reported to it and
            // dropped.
            if ((m.getOp() == null) || (m.getOp().length() == 0)) {
               if (fListener != null) {
                  fListener.processMessageError(this, message, new ArfException("Received message with no operation defined."));
                  continue;
               }
            }
   
            // Exceptions thrown while the subclass handles the message are reported, not rethrown,
            // so the reader keeps running.
            processMessage(m);
         } catch (Exception e) {
            if (fListener != null)
               fListener.processMessageError(this, message, new ArfException("Exception while processing message",e));
         }
      }
   }
  
   /**
    * Writes every high-priority message queued so far, in queue order, until poll finds the queue
    * empty.
    */
   private void checkHighPriorityQueue() {
      String message = (String)fHiPriQueue.poll();
      while (message != null) {
         writeToTransport(message);
         message = (String)fHiPriQueue.poll();
      }
      
   }
   
   /**
    * take blocks for the next normal message, and the high-priority queue is drained first, so its
    * messages go out ahead of the one just taken. A null result is followed by a 10 ms pause, and
    * an interrupt during that pause is ignored because the closed flag decides when the loop
    * exits.
    */
   private void runWriter() {
      while(!bIsClosed) {
         String message = (String)fQueue.take();
         checkHighPriorityQueue();
         
         if (message != null) {
            if (message.length() > 0)
               writeToTransport(message);
         } else {
            try {
               Thread.sleep(10);
            } catch (InterruptedException e) {}
         }
      }
   }
  
   public void send(String message) {
      fQueue.put(message);
   }
   
   /**
    * The empty string wakes a writer blocked in take; the writer drains the high-priority message
    * and then skips the marker. Example: with "a" already queued, sendNow("b") leads the writer to
    * take "a", write "b", then write "a".
    */
   public void sendNow(String message) {
      fHiPriQueue.offer(message);
      fQueue.put("");
   }

   public String toString() {
      return "ArfConnection " + (isClient()?"Client":"Server");
   }

   public boolean isClosed() {
      return bIsClosed;
   }
}
