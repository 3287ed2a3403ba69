package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Channel;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postofficehub.DeliveryItem;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.text.MessageFormat;

/**
 * A task that delivers outgoing messages written to a channel to the remote
 * host through an object output stream.
 */
public class OutgoingMessageDeliveryTask extends AMessageDeliveryTask
{
    /**
     * The first object cache reset is due one full kCacheResetInterval after construction.
     */
    public OutgoingMessageDeliveryTask(IsengardObjectOutputStream oos, ABaseTransport transport, boolean allowInterrupt)
    {
        super(transport, sModule);
        fObjectOutput = oos;
        fMessageChannel = transport.getTransmitChannel();
        setContinueDelivery();
        fNextCacheResetTime = MasterClock.currentTimeMillis() + kCacheResetInterval;
    }

    /**
     * Returns the number of messages written by this call. When allowInterrupt is true, the first
     * poll waits up to 100; otherwise it returns at once if the channel is empty.
     */
    public int deliverNextMessage(boolean allowInterrupt)
    {
        //  when waiting is allowed, the channel waits up to the timeout for the first message; any messages
        //  queued after it are then sent in one go to the remote client
        int timeToWait = (allowInterrupt) ? 100 : 0;
        
        long start = 0L;
        int initialQueueSize = 0;
        if (fIsTraceEnabled)
        {
            // With tracing on, the channel must be a BoundedLinkedQueue or these casts fail; the
            // size is read only then.
            initialQueueSize = ((BoundedLinkedQueue)fMessageChannel).size();
            start = System.currentTimeMillis();
        }
        
        int result = deliverNextMessageInternal(timeToWait);

        // Only batches at least as large as the queue capacity are traced, so normal small batches
        // are not logged.
        if (fIsTraceEnabled && result >= ((BoundedLinkedQueue)fMessageChannel).capacity())
        {
            long duration = System.currentTimeMillis() - start;
            // The average is total time divided by messages, e.g. 500 ms for 250 messages gives 2;
            // the guard avoids dividing by zero.
            String msg = MessageFormat.format("Processing the total queue element {0} average time {1} total time: {2} for client {3} start queue size {4}",
                                              Integer.toString(result), Long.toString((result != 0) ? duration / result : 0), Long.toString(duration),
                                              getTransport().getRouteConnectionInfo(), Integer.toString(initialQueueSize));
            getFeedbackChannel().trace(sModule, msg);
        }
        
        return result;
    }

    /**
     * Only an interrupt makes the outer loop poll again; every other exception sets the stop flag
     * and ends this call with the count so far.
     */
    private int deliverNextMessageInternal(int timeToWait)
    {
        int deliverCount = 0;
        int interruptCount = 0;
        DeliveryItem dataItem = null;
        boolean needToTryAgain = true;
        IsengardObjectOutputStream oos = fObjectOutput;
        while (needToTryAgain)
        {
            needToTryAgain = false;
            try
            {
                boolean needToFlush = false;

                // dataItem keeps the item being written, so the handlers below can report the
                // message that failed.
                dataItem = (DeliveryItem)fMessageChannel.poll(timeToWait);
                while (dataItem != null)
                {
                    //  object streams cache objects passed to them, so you have to reset the object output stream
                    //  any time information is changed in the object without creating a new object from it. If
                    //  message objects are changed and resent without calling reset, the changed message will
                    //  not be sent

                    if (dataItem.fMessage.getShouldTrace())
                    {
                        getFeedbackChannel().info("Address " + getTransport().getRouteConnectionInfo() + " Serializing message: " + dataItem.fMessage);
                    }

                    //  write the data and make sure we flush the stream if some data is written
                    oos.writeObject(dataItem.fAddress);
                    oos.writeObject(dataItem.fMessage);
                    oos.reset();
                    deliverCount++;
                    // The stream is flushed once after the batch, not after every message.
                    needToFlush = true;

                    //  reset the stream's cache every so often, otherwise messages that come and go
                    //  still fill the cache of the object input stream on the other side of the pipe.
                    if (MasterClock.currentTimeMillis() > fNextCacheResetTime)
                    {
                        oos.resetCache();
                        // The next deadline counts from now, not from the missed deadline.
                        fNextCacheResetTime = MasterClock.currentTimeMillis() + kCacheResetInterval;
                        getFeedbackChannel().debug("Clearing Isengard object cache");
                    }

                    if (fIsTraceEnabled)
                    {
                        getFeedbackChannel().trace(sModule, "Socket Sent " + dataItem.fMessage.toString(dataItem.fAddress));
                    }

                    //  the next message to send is retrieved, but not waited for
                    dataItem = (DeliveryItem)fMessageChannel.poll(0);
                }

                if (needToFlush)
                {
                    oos.flush();
                }
            }
            catch (ObjectStreamException ose)
            {
                getFeedbackChannel().error(sModule, "Caught an exception writing to connected hub.", ose);
                if (dataItem != null && dataItem.fCallerStackTrace != null)
                {
                    getFeedbackChannel().error(sModule, "Message call trace:", dataItem.fCallerStackTrace);
                }

                MessageUndeliverableMessage message = new MessageUndeliverableMessage(dataItem.fMessage,
                                                                                          dataItem.fAddress,
                                                                                          "Caught Exception",
                                                                                          ose);
                getTransport().routeMessage(message, dataItem.fMessage.getSourceAddress());
                setStopDelivery();
            }
            //  if the transport has been closed, delivery is stopped
            catch (InterruptedException intExcp)
            {
                if (isTransportClosed())
                {
                    if (fIsTraceEnabled)
                    {
                        getFeedbackChannel().trace(sModule, "Stopping Delivery of outgoing message to " +
                                                            getTransport().getRouteConnectionInfo(), intExcp);
                    }
                    setStopDelivery();
                }

                // interruptCount is local to this call, so the error is logged once, on the 100th
                // interrupt within a single call.
                interruptCount++;
                if (interruptCount == 100)
                {
                    getFeedbackChannel().error(OutgoingMessageDeliveryTask.class.getName() + " running in tight loop. Already caught " + interruptCount + " exceptions while sending outgoing message to " + getTransport().getRouteConnectionInfo() + ". Further exceptions will not be logged.", intExcp);
                }
                
                //  poll the channel again after an interrupt
                needToTryAgain = true;
            }
            catch (IOException ioe)
            {
                if (getFeedbackChannel().isDebugEnabled())
                {
                    getFeedbackChannel().debug(sModule, "Caught an exception writing to connected hub.", ioe);
                    if (dataItem != null && dataItem.fCallerStackTrace != null)
                    {
                        getFeedbackChannel().debug(sModule, "Message call trace:", dataItem.fCallerStackTrace);
                    }
                }
                setStopDelivery();
            }
            catch (RuntimeException rtExcep)
            {
                getFeedbackChannel().error(sModule, "Caught a RuntimeException writing to connected hub.", rtExcep);
                if (dataItem != null && dataItem.fCallerStackTrace != null)
                {
                    getFeedbackChannel().error(sModule, "Message call trace:", dataItem.fCallerStackTrace);
                }

                MessageUndeliverableMessage message = new MessageUndeliverableMessage(dataItem.fMessage,
                                                                                          dataItem.fAddress,
                                                                                          "Caught Exception",
                                                                                          rtExcep);
                getTransport().routeMessage(message, dataItem.fMessage.getSourceAddress());
                setStopDelivery();
            }
        }

        // The count includes items written before an exception was caught.
        return deliverCount;
    }

    private final IsengardObjectOutputStream fObjectOutput;
    private final Channel fMessageChannel;
    private long fNextCacheResetTime;

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms (four hours); this fits in an int before widening.
     */
    private static final long kCacheResetInterval = 4 * 60 * 60 * 1000;

    private static Module sModule = new Module("OutgoingMessageDeliveryTask");
}
