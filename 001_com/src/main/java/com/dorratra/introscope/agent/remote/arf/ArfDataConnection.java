package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

public abstract class ArfDataConnection extends AArfConnection
{
  /**
   * 0 means no sequence number has been seen yet, which disables the gap check.
   */
  private long fCurrentSequence = 0;

  public ArfDataConnection(IAgent aAgent, String aInitialMessage)
    throws ArfException
  {
    super(aAgent, aInitialMessage);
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
    // A sequence in the HELLO seeds the expected next value.
    if (HELLO.isSeqSet())
    {
      fCurrentSequence = HELLO.getSeq();
    }
  }

  public ArfDataConnection(IAgent aAgent)
  {
    super(aAgent);
  }

  /**
   * Called from the reader thread with a newly read message. If no listener has
   * been set, then this will discard the message. This requires a valid ArfMessage, which must not
   * be null.
   * <p>
   * 
   * @param aMessage
   *          the message read by the reader thread.
   */
  protected void processMessage(ArfMessage aMessage)
  {
    if (aMessage.isSeqSet())
    {
      long seq = aMessage.getSeq();
      // A gap in the sequence numbers means messages were lost, so reset the connection.
      if (fCurrentSequence != 0 && seq != 0 && seq != (fCurrentSequence + 1))
      {
        if (fListener != null)
        {
          fListener.resetConnection(this);
        }
      }
      fCurrentSequence = seq;
    }
    if (fListener != null)
    {
      fListener.processMessage(this, aMessage);

    }
  }

  public String toString()
  {
    return "ArfDataConnection " + (isClient() ? "Client" : "Server");
  }

}
