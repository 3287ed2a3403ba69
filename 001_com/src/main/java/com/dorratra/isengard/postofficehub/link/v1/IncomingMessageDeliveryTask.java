/*
 * Reads messages from one incoming object stream and passes them to the transport for routing, one
 * address-and-message pair per call. Each call reads the destination address first, then the
 * message. If the message's classes cannot be loaded, it is answered with an undeliverable notice
 * and the stream is kept. Stream failures are sorted by exception type: most are logged and call
 * setStopDelivery, which ends the caller's delivery loop. A NonTerminalIOException leaves delivery
 * running, and corrupted or truncated streams also raise the transport's corrupted-message count.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.PingMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.CorruptedMessage;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postofficehub.link.NonTerminalIOException;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.StreamCorruptedException;
import java.net.SocketException;

public class IncomingMessageDeliveryTask extends AMessageDeliveryTask
{
  private static Module sModule =
    new Module("IncomingMessageDeliveryTask");

  private final IsengardObjectInputStream fObjectInput;

  public IncomingMessageDeliveryTask(IsengardObjectInputStream objectInput,
      ABaseTransport transport)
  {
    super(transport, sModule);

    fObjectInput = objectInput;

    // Delivery starts enabled; the route connector's loop checks this flag after every call.
    setContinueDelivery();
  }

  /**
   * Reads one destination address and message from the stream and routes it.
   * 
   * @return the number of messages that were handled
   */
  @Override
  public int deliverNextMessage(boolean waitForData)
  {
    Address destination = null;
    int numHandled = 0;
    try
    {
      final IsengardObjectInputStream objectInput = fObjectInput;

      final boolean isTraceEnabled = fIsTraceEnabled;
 
      boolean messageOK = false;
      
      String message = null;

      Throwable readMessageFailureCause = null;
      AMessage msg = null;
      // Cleared so an error report can never go to the source recorded for an earlier message.
      objectInput.setLastMessageSourceAddress(null);
      
      long startTime = 0;
      if (fIsTraceEnabled)
      	startTime = System.currentTimeMillis();
      
      long readTime = 0;
      long routeTime = 0;
      
      // the destination address is used to route the message so if we
      // can't read it we're basically done
      destination = (Address) objectInput.readObject();

      // Class-loading failures while reading the message are caught here rather than by the outer
      // handlers. The stream then stays in use, and the sender gets an undeliverable notice
      // instead of delivery stopping.
      try
      {
        msg = (AMessage) objectInput.readObject();
        Assertion.wilyAssert(msg != null, "Message should not be null.");
        messageOK = true;
        // Counted once read, before routing, so a ping or a message whose routing throws still
        // counts as one.
        ++numHandled;
        
        
        if (fIsTraceEnabled)
        	readTime = System.currentTimeMillis();
      }
      catch (InvalidClassException e)
      {
        messageOK = false;
        readMessageFailureCause = e;
        message = "Caught exception while deserializing object: " + e;
        if (getFeedbackChannel().isDebugEnabled(sModule))
          getFeedbackChannel().debug(sModule, message, e);
        else
          getFeedbackChannel().verbose(sModule, message);
      }
      catch (NoClassDefFoundError e)
      {
        messageOK = false;
        readMessageFailureCause = e;
        message = "Caught exception while deserializing object: " + e;
        if (getFeedbackChannel().isDebugEnabled(sModule))
          getFeedbackChannel().debug(sModule, message, e);
        else
          getFeedbackChannel().verbose(sModule, message);
      }
      catch (ClassNotFoundException e)
      {
        messageOK = false;
        readMessageFailureCause = e;
        message = "Caught exception while deserializing object: " + e;
        if (getFeedbackChannel().isDebugEnabled(sModule))
          getFeedbackChannel().debug(sModule, message, e);
        else
          getFeedbackChannel().verbose(sModule, message);
      }

      Assertion.wilyAssert(destination != null,
          "Destination should not be null.");

      if (messageOK)
      {
      	if (msg.getShouldTrace())
      	{
      		getFeedbackChannel().info("Deserialized message: " + msg);
      	}
      	
      	if (isTraceEnabled)
          getFeedbackChannel().trace(sModule,
              "Received " + msg.toString(destination));

        // Pings are read and counted but never routed; other messages get the transport's
        // connection info attached first.
        if (!(msg instanceof PingMessage))
        {
          msg.setRemoteHost(getTransport().getRouteConnectionInfo());
          getTransport().routeMessage(msg, destination);
        }
      }
      else
      {
        // we need to report the error back
        Address source = objectInput.getLastMessageSourceAddress();
        
        // if couldn't get the real source then use the destination
        if (source == null)
        	source = destination;

        // The report goes to the source address recorded by the stream while reading, or to the
        // destination when none was recorded.
        if (source != null)
        {
          MessageUndeliverableMessage reportError =
              new MessageUndeliverableMessage("Cannot deserialize message.",
                  readMessageFailureCause);

          getTransport().routeMessage(reportError, source);
        }
      }
      
      if (fIsTraceEnabled)
      {
      	routeTime = System.currentTimeMillis();
      	
      	// Only reads taking over 10 seconds are logged. A failed read leaves readTime at 0, so the
      	// difference is negative and nothing is logged.
      	if (readTime - startTime > 10000)
      		getFeedbackChannel().trace(sModule, IncomingMessageDeliveryTask.class.getName() + " read time " +  (readTime - startTime) + " route time " +  (routeTime - readTime) + " message is from " +  msg.getRemoteHost() + " of type " + msg);
      }
    }
    catch (ClassNotFoundException e)
    {
      // Reached when the destination address itself needs a class that cannot be loaded; the inner
      // handler covers only the message.
      String message = "Unrecoverable connection exception";
      if (getFeedbackChannel().isDebugEnabled(sModule))
        getFeedbackChannel().debug(sModule, message, e);
      else
        getFeedbackChannel().verbose(sModule, message);
      setStopDelivery();
    }
    catch (StreamCorruptedException e)
    {
      // StreamCorruptedException is a subtype of ObjectStreamException, so this clause must come
      // before that one.
      String message =
          "Corrupted stream while reading from node at: " + getTransport();
      if (getFeedbackChannel().isDebugEnabled(sModule))
        getFeedbackChannel().debug(sModule, message, e);
      else
        getFeedbackChannel().verbose(sModule, message);

      // can't recover from this obviously
      setStopDelivery();
      getTransport().incrementCorruptedMessageCount();
    }
    catch (ObjectStreamException e)
    {
      String message = "Caught an exception reading from hub";
      if (getFeedbackChannel().isDebugEnabled(sModule))
        getFeedbackChannel().debug(sModule, message, e);
      else
        getFeedbackChannel().verbose(sModule, message);
      setStopDelivery();
    }
    catch (SocketException e)
    {
      // When the transport is already closed, nothing is logged; delivery stops either way.
      if (!getTransport().isClosed())
      {
        final String message =
            "Unrecoverable socket exception while reading from node at" + getTransport();
        if (getFeedbackChannel().isDebugEnabled(sModule))
          getFeedbackChannel().debug(sModule, message, e);
        else
          getFeedbackChannel().verbose(sModule, message);

      }

      setStopDelivery();
    }
    catch (NonTerminalIOException e)
    {
      // This is the only handler that keeps delivery running. destination is null if the address
      // read failed, and then no report is routed.
      getFeedbackChannel().debug(
        sModule,
        "Recoverable socket exception while reading from node at: " + getTransport(),
        e
      );
      if (e.isMethodCallResult())
      {
        final MessageUndeliverableMessage undeliverable =  new MessageUndeliverableMessage("The result message failed to deserialize because of an Exception", e);
        
        if (destination != null)
          getTransport().routeMessage (undeliverable, destination);
      }
    }
    catch (EOFException e)
    {
      // EOFException is an IOException, so it has to be caught before the general IOException
      // clause.
      String message =
          "Unexpected end of stream while reading from node at: " + getTransport();
      if (getFeedbackChannel().isDebugEnabled(sModule))
        getFeedbackChannel().debug(sModule, message, e);
      else
        getFeedbackChannel().verbose(sModule, message);

      setStopDelivery();
      getTransport().incrementCorruptedMessageCount();
    }
    catch (CacheCorruptionException e)
    {
      // A CorruptedMessage is routed back only if the destination address was read before the
      // failure.
      String message = "Cannot deserialize message while reading from node at: " + getTransport();
      getFeedbackChannel().error (sModule, message, e);
      setStopDelivery();

      if (destination != null)
      {
        final CorruptedMessage reportError = new CorruptedMessage (e);
        getTransport().routeMessage (reportError, destination);
      }

    }
    catch (IOException e)
    {
      String message =
          "Unrecoverable socket exception while reading from node at: " + getTransport();
      if (getFeedbackChannel().isDebugEnabled(sModule))
        getFeedbackChannel().debug(sModule, message, e);
      else
        getFeedbackChannel().verbose(sModule, message);

      setStopDelivery();
    }
    catch (Throwable e)
    {
      // Catching Throwable takes in Errors as well, so any failure ends delivery instead of
      // escaping the task.
      String message =
          "Unrecoverable exception while reading from " + getTransport();

      if (getFeedbackChannel().isDebugEnabled(sModule))
        getFeedbackChannel().debug(sModule, message, e);
      else
        getFeedbackChannel().verbose(sModule, message);

      // can't recover from this obviously
      setStopDelivery();
    }

    // 0 when the message could not be read, otherwise 1.
    return numHandled;
  }

}
