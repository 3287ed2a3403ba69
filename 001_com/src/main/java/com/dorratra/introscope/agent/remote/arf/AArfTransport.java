package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.SocketException;

/**
 * Accepts incoming ARF connections on its own server thread and creates outgoing data and command
 * connections.
 */
public abstract class AArfTransport implements Runnable
{
  // Thread waiting for incoming connections
  private Thread                 fServerThread;
  private IArfConnectionListener fConnectionListener;

  /*
   * We need this protected in all the subclasses for creating connections on the fly
   */
  protected final IAgent               fAgent;

  /*
   * Provides logging and notification for errors and warnings.
   */
  protected final IModuleFeedbackChannel fFeedback;
  protected final Module                 kModule = new Module("ArfTransport");

  public AArfTransport(IAgent aAgent)
  {
    fAgent = aAgent;
    fFeedback = fAgent.IAgent_getModuleFeedback();
  }

  /**
   * A null aListener keeps the current message listener, which starts as the logging listener
   * below.
   */
  public void startServer(IArfConnectionListener aConnectionListener, IArfMessageListener aListener)
  {
    fConnectionListener = aConnectionListener;
    if (aListener != null)
    {
      fMessageListener = aListener;
    }
    fServerThread = new Thread(this, "ArfServer");
    fServerThread.start();
    fFeedback.info(kModule, "Server thread started.");
  }

  /**
   * Must follow startServer, since the server thread is joined. The listeners are cleared before
   * closing, so connections accepted or created afterwards get a null message listener.
   */
  public void stopServer() throws InterruptedException
  {
    fConnectionListener = null;
    fMessageListener = null;
    closeServer();
    fServerThread.join();
    fServerThread = null;
    fFeedback.info(kModule, "Server thread stopped.");
  }

  protected abstract ArfDataConnection createArfDataConnection(String aAddress);

  public ArfDataConnection getDataConnection(String aAddress, String aProgramName, String aProbeName,
      String aPID, String aAppInstanceIdentifier)
  {
    // Create an ArfConnection to the address, set up its listener and then start it (which starts
    // the reader and writer threads).
    ArfDataConnection conn = createArfDataConnection(aAddress);
    // The listener is set before start so the reader thread never runs without it.
    conn.setListener(fMessageListener);
    conn.start();

    // After we have established the connection, we need to deliver a
    // "HELLO" message. And the newly established connection object doesn't
    // know its client's PID, probe, or instanceId. It is actually better
    // in this case for the owner of the connection to send the HELLO message.
    ArfMessage HELLO = new ArfMessage("dataConn");
    HELLO.setProgram(aProgramName);

    HELLO.setProbe(aProbeName);

    HELLO.setPid(aPID);

    HELLO.setInstId(aAppInstanceIdentifier);
    conn.send(HELLO.writeMessage());
    return conn;
  }

  protected abstract ArfCommandConnection createArfCommandConnection(String aAddress);

  public ArfCommandConnection getCommandConnection(String aAddress, String aProgramName, String aProbeName,
      String aPID, String aAppInstanceIdentifier)
  {
    // Create an ArfConnection to the address, set up its listener and then start it (which starts
    // the reader and writer threads).
    ArfCommandConnection conn = createArfCommandConnection(aAddress);
    conn.setListener(fMessageListener);
    conn.start();

    // After we have established the connection, we need to deliver a
    // "HELLO" message. And the newly established connection object doesn't
    // know its client's PID, probe, or instanceId. It is actually better
    // in this case for the owner of the connection to send the HELLO message.
    ArfMessage HELLO = new ArfMessage("commandConn");

    HELLO.setProgram(aProgramName);

    HELLO.setProbe(aProbeName);

    HELLO.setPid(aPID);

    HELLO.setInstId(aAppInstanceIdentifier);
    conn.send(HELLO.writeMessage());
    return conn;
  }

  protected static boolean isCommandConnection(String aFirstMessage)
  {
    // A match at index 0 is not counted. The pattern must come after some leading text.
    return aFirstMessage.indexOf(":\"commandConn\"") > 0;
  }

  protected static boolean isDataConnection(String aFirstMessage)
  {
    return aFirstMessage.indexOf(":\"dataConn\"") > 0;
  }

  protected abstract AArfConnection waitForNextConnection() throws SocketException;

  public abstract boolean initServer();

  /**
   * This method should trigger the shutdown of the transport. The waitForNextConnection method
   * called from the Run method should throw an exception, which is caught in the run method and
   * causes the exit of the run method.
   * 
   * @return true if the socket was successfully closed.
   */
  public abstract boolean closeServer();

  /**
   * Default message listener. It traces received messages, warns on reset and logs parse or
   * processing errors.
   */
  private IArfMessageListener fMessageListener = new IArfMessageListener()
  {
    public void processMessage(AArfConnection aConnection, ArfMessage aMessage)
    {
      if (fFeedback.isTraceEnabled(kModule))
      {
        fFeedback.trace(kModule,
            aConnection.toString() + " Rx: " + aMessage);
      }
    }

    public void resetConnection(AArfConnection aConnection)
    {
      fFeedback.warn(kModule, "Arf connection has been reset.");
    }

    public void processMessageError(AArfConnection aConnection, String aRawMessage, ArfException aException)
    {
      fFeedback.error(kModule, aException.getMessage());
      fFeedback.debug(kModule, "Exception while parsing message: " + aRawMessage, aException);
    }
  };

  /**
   * Root method of the server thread. Waits for new connections, hands each one to the connection
   * listener according to its type and starts it. An exception from waitForNextConnection ends the
   * thread.
   */
  public void run()
  {
    while (true)
    {
      try
      {
        // The concrete connection type is decided by the subclass, presumably from its first
        // message.
        AArfConnection connection = waitForNextConnection();
        if (connection != null)
        {
          connection.setListener(fMessageListener);

          if (connection instanceof ArfDataConnection)
          {
            fConnectionListener.openConnection((ArfDataConnection) connection);
          }
          else if (connection instanceof ArfCommandConnection)
          {
            fConnectionListener.openConnection((ArfCommandConnection) connection);
          }
          else
          // We didn't get a conn message, so we don't know what type of connection this is.
          {
            // The connection is still started below. Because the closed flag is already set, its
            // reader and writer loops exit without reading or writing.
            connection.close();
          }

          connection.start();
        }
      }
      catch (Exception e)
      {
        // Any exception ends the server thread. closeServer relies on this to stop the loop.
        fFeedback.info(kModule, "Arf Server caught exception: " + e.getMessage());
        fFeedback.debug(e);
        break;
      }
    }
    fFeedback.info(kModule, "Arf Server Thread done.");
  }

}
