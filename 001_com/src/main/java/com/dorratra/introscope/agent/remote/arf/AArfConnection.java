package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentBlockingQueue;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentQueue;

/**
 * Base for one ARF connection. It owns a reader thread and a writer thread. Outgoing strings are
 * queued and written only by the writer thread.
 */
public abstract class AArfConnection
{
  // Listener for connection callback
  protected IArfMessageListener fListener = null;

  // isClient will be true if this connection was initiated by this
  // process, and false if some other process initiated this connection.
  protected final boolean bIsClient;

  // Status
  protected volatile boolean bIsClosed = false;

  protected Thread fReadThread = null;
  protected Thread fWriteThread = null;

  // Queue for outgoing messages
  protected final IConcurrentBlockingQueue fQueue;
  /**
   * High-priority messages from sendNow. The writer drains this queue each time it wakes on
   * fQueue, so these are written ahead of the regular message it just took.
   */
  protected final IConcurrentQueue fHiPriQueue;

  protected String fHost = null;
  protected String fIpAddr = null;

  // Identifying information for the managed process.
  protected String fProgram = null;
  protected String fProbe = null;
  protected String fInstanceId = null;
  protected String fPid = null;
  protected String fTid = null;

  /**
   * Constructor for a connection that another process opened. aInitialMessage is not used here;
   * subclasses parse it for identifying fields.
   */
  public AArfConnection(final IAgent aAgent, String aInitialMessage)
    throws ArfException
  {
    bIsClient = false;
    IConcurrentLinkedQueueFactory cqFactory = aAgent.IAgent_getConcurrentLinkedQueueFactory();
    fQueue = cqFactory.getConcurrentBlockingQueueSingleConsumer();
    fHiPriQueue = cqFactory.getConcurrentQueue();
  }

  public AArfConnection(IAgent aAgent)
  {
    IConcurrentLinkedQueueFactory cqFactory = aAgent.IAgent_getConcurrentLinkedQueueFactory();
    fQueue = cqFactory.getConcurrentBlockingQueueSingleConsumer();
    fHiPriQueue = cqFactory.getConcurrentQueue();
    bIsClient = true;
  }

  public boolean isClient()
  {
    return bIsClient;
  }

  public String getProgram()
  {
    return fProgram;
  }

  public String getProbe()
  {
    return fProbe;
  }

  public String getInstanceId()
  {
    return fInstanceId;
  }

  public String getPid()
  {
    return fPid;
  }

  public String getTid()
  {
    return fTid;
  }

  public String getHost()
  {
    return fHost;
  }

  public String getIpAddr()
  {
    return fIpAddr;
  }

  /**
   * This method is valid only after the connection is closed, either explicitly via a call to close
   * or as a result of disconnecting from the remote end. If this returns false it means the
   * connection has not yet been closed.
   * 
   * @return True if this connection has been closed.
   */
  public boolean isClosed()
  {
    return bIsClosed;
  }

  /**
   * Reader and writer threads are created on every call. The reader starts first.
   */
  public void start()
  {
    createReader();
    createWriter();
  }

  protected abstract void closeConnection();

  /**
   * The closed flag is set first so both loops stop at their next check. The interrupts are meant
   * to wake threads blocked in the queue or in sleep. The reader thread also calls this when the
   * transport ends, so it can run more than once.
   */
  public void close()
  {
    bIsClosed = true;
    if (fReadThread != null)
    {
      fReadThread.interrupt();
    }
    if (fWriteThread != null)
    {
      fWriteThread.interrupt();
    }
    if (fListener != null)
    {
      fListener.resetConnection(this);
    }
    closeConnection();
  }

  private void createReader()
  {
    fReadThread = new Thread(new Runnable()
    {
      public void run()
      {
        runReader();
      }
    }, toString() + " Reader");
    fReadThread.start();
  }

  private void createWriter()
  {
    fWriteThread = new Thread(new Runnable()
    {
      public void run()
      {
        runWriter();
      }
    }, toString() + "Writer");
    fWriteThread.start();
  }

  public void setListener(IArfMessageListener aListener)
  {
    fListener = aListener;
  }

  /**
   * Returns when there is a message ready. If there is an error reading, return null to end
   * reader thread
   * 
   * @return the raw message, or null to end the reader thread
   */
  protected abstract String waitForNextMessage();

  /**
   * Write this message to the subclass's transport.
   * 
   * @param aMessage
   */
  protected abstract void writeToTransport(String aMessage);

  /**
   * Handles a parsed incoming message.
   * 
   * @param aMessage
   */
  protected abstract void processMessage(ArfMessage aMessage);

  /**
   * Reader thread loop. Reads raw messages from the transport, parses them and hands them to
   * processMessage. A null message closes the connection. Parse and processing errors are
   * reported to the listener, if one is set.
   */
  private void runReader()
  {
    while (!bIsClosed)
    {
      String message = waitForNextMessage();
      ArfMessage arfMessage = null;
      // A null message ends the reader: the connection is closed and the loop exits.
      if (message == null)
      {
        // This can happen because we closed the socket, or the remote side closed the socket.
        close();
        break;
      }
      if (message.length() == 0)
      {
        // Ignore empty messages.
        continue;
      }
      try
      {
        try
        {
          arfMessage = ArfMessage.parseMessage(message);
        }
        catch (ArfException e)
        {
          if (fListener != null)
          {
            fListener.processMessageError(this, message, e);
          }
          continue;
        }
        catch (Exception e)
        {
          if (fListener != null)
          {
            fListener.processMessageError(this, message, new ArfException("Exception while parsing message", e));
          }
          continue;
        }
        // processMessage runs when the op is non-empty. It also runs when no listener is set,
        // whatever the op. With a listener set, an empty or null op is reported as an error
        // instead.
        if (arfMessage.getOp() != null && arfMessage.getOp().length() != 0 || fListener == null)
        {
          processMessage(arfMessage);
        }
        else
        {
          fListener.processMessageError(this, message, new ArfException("Received message with no operation defined."));
        }
      }
      catch (Exception e)
      {
        if (fListener != null)
        {
          fListener.processMessageError(this, message, new ArfException("Exception while processing message", e));
        }
      }
    }
  }

  private void checkHighPriorityQueue()
  {
    // Drains every queued high-priority message before returning.
    String message = (String) fHiPriQueue.poll();
    while (message != null)
    {
      writeToTransport(message);
      message = (String) fHiPriQueue.poll();
    }

  }

  /**
   * 1. Check the hi priorityQ for messages 2. If no regular messages the sleep for 10 ms and repeat
   * 1
   */
  private void runWriter()
  {
    while (!bIsClosed)
    {
      // Empty strings are wake-up markers from sendNow. They trigger the high-priority drain and
      // are never written themselves.
      String message = (String) fQueue.take();
      checkHighPriorityQueue();
      if (message != null)
      {
        if (message.length() > 0)
        {
          writeToTransport(message);
        }
      }
      else
      {
        // A null from take leads to a 10 ms pause before the closed flag is checked again.
        try
        {
          Thread.sleep(10);
        }
        catch (InterruptedException ie)
        {}
      }
    }
  }

  /**
   * Messages are written in queue order by the writer thread. An empty string is never written.
   */
  public void send(String aMessage)
  {
    fQueue.put(aMessage);
  }

  public void sendNow(String aMessage)
  {
    // The empty entry in fQueue wakes a writer blocked in take so the high-priority message goes
    // out promptly.
    fHiPriQueue.offer(aMessage);
    fQueue.put("");
  }

  /**
   * Also used in the reader and writer thread names.
   */
  public String toString()
  {
    return "ArfConnection " + (isClient() ? "Client" : "Server");
  }

}
