package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

/**
 * ArfCommandConnection extends the class ArfConnection with the ability to ping a client, something
 * not available to a data connection.
 */
public abstract class ArfCommandConnection extends AArfConnection
{
  public ArfCommandConnection(IAgent aAgent, String aInitialMessage)
    throws ArfException
  {
    super(aAgent, aInitialMessage);
    // The initial message is parsed again here. A parse failure makes the constructor throw
    // ArfException. Fields missing from it stay null.
    ArfMessage HELLO = ArfMessage.parseMessage(aInitialMessage);
    if (HELLO.isInstIdSet())
    {
      fInstanceId = HELLO.getInstId();
    }
    if (HELLO.isProgramSet())
    {
      fProgram = HELLO.getProgram();
    }
    if (HELLO.isProbeSet())
    {
      fProbe = HELLO.getProbe();
    }
    if (HELLO.isPidSet())
    {
      fPid = HELLO.getPid();
    }
    if (HELLO.isTidSet())
    {
      fTid = HELLO.getTid();
    }
  }

  public ArfCommandConnection(IAgent aAgent)

  {
    super(aAgent);
  }
  
  public String toString()
  {
    return "ArfCommandConnection " + (isClient() ? "Client" : "Server");
  }

  protected void processMessage(ArfMessage aMessage)
  {
    // "arf" answers our "speak" and records the reply time. "speak" is answered with "arf" through
    // the high-priority queue. Every other op goes to the listener.
    if (aMessage.getOp().equals("arf"))
    {
      pingResponse();
    }
    else if (aMessage.getOp().equals("speak"))
    {
      ArfMessage arf = new ArfMessage("arf");
      sendNow(arf.writeMessage());
    }
    else
    {
      if (fListener != null)
      {
        fListener.processMessage(this, aMessage);

      }
    }
  }

  private Object fPingMonitor = new Object();
  /**
   * Starts at construction time, so pingConnection returns true for up to maxPingDelay after
   * creation even if no reply has arrived.
   */
  private long fLastPingResponseTime = System.currentTimeMillis();

  /**
   * Sends a speak message to the remote end and reports whether an arf response has been
   * received within the last maxPingDelay milliseconds. Does not wait for the response.
   * 
   * @param maxPingDelay
   *          in millisecond
   */
  public boolean pingConnection(long maxPingDelay)
  {
    // The result reflects only replies received before this call. E.g. with maxPingDelay 5000 and
    // the last "arf" received 6000 ms ago, it returns false.
    ArfMessage speak = new ArfMessage("speak");
    sendNow(speak.writeMessage());
    synchronized (fPingMonitor)
    {
      if (fLastPingResponseTime < System.currentTimeMillis() - maxPingDelay)
      {
        return false; // Timed out.
      }
      else
      {
        return true;
      }
    }
  }

  // Called when we receive an arf message in response to a speak message.
  protected void pingResponse()
  {
    synchronized (fPingMonitor)
    {
      fLastPingResponseTime = System.currentTimeMillis();
    }
  }
}
