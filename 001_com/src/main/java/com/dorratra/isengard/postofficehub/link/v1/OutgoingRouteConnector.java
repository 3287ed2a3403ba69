package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * This thread writes messages placed into the transport's transmit channel
 * to the remote host.
 *
 */
class OutgoingRouteConnector extends ARouteConnector
{
    /**
     * Fails fast with IllegalStateException if the transport has no output stream, transmit
     * channel or serialization handler.
     */
    public OutgoingRouteConnector(ABaseTransport transport, int streamVersion, IKeyedClassLoader classLoader)
    {
        super(transport);
        fKeyedClassLoader = classLoader;
        fStreamVersion = streamVersion;

        if (transport.getOutputStream() == null)
            throw new IllegalStateException("There is no output stream for sending messages.");

        if (transport.getTransmitChannel() == null)
            throw new IllegalStateException("There is no channel for retrieving messages to send.");

        if (transport.getSerializationHandler() == null)
            throw new IllegalStateException("There is no serialization handler.");
    }

    /**
     * Throwable is caught so the cleanup always runs. The thread's interrupt flag is cleared, then
     * the transport is told it is down, and the stream is closed last.
     */
    protected void doTask()
    {
        IsengardObjectOutputStream oos = null;
        
        try
        {
            oos = getObjectOutputStream(fStreamVersion);
            // A null stream means creation failed; nothing is sent, but the cleanup in finally
            // still runs.
            if (oos != null)
            {
                sendOutgoingMessages(oos);
            }
        }
        catch (Throwable t)
        {
            getFeedbackChannel().error(sModule, "Closing outgoing route connector due to unrecoverable error.", t);
        }
        finally
        {
            //  Clear the interrupted state of this thread
            Thread.interrupted();

            //  tell the associated transport that this thread ended.
            getTransport().notifyTransportDown();

            closeObjectOutputStream(oos);
        }
    }

    /**
     * Returns null if the stream cannot be created. Threads waiting on route establishment are
     * notified exactly once, with true on failure.
     */
    private IsengardObjectOutputStream getObjectOutputStream(int version)
    {
        IsengardObjectOutputStream oos = null;

        boolean notifyBlockedThread = true;
        try
        {
            oos = new IsengardObjectOutputStream(getTransport().getOutputStream(), version, fKeyedClassLoader, getTransport().getSerializationHandler(), getFeedbackChannel());
            // The flag is cleared only after the constructor returns, so any exception, unchecked
            // ones included, reports failure.
            notifyBlockedThread = false;
        }
        catch (IOException ioe)
        {
            //  Only report an error if the transport was not closed explicitly, which would have
            //  caused the stream to close.
            if (!getTransport().isClosed())
            {
                getFeedbackChannel().error(sModule, "Unable to create object output stream.", ioe);
            }
        }
        finally
        {
            //  tell the threads waiting on route establishment whether creating the stream failed
            notifyThreadBlockedOnRouteEstablishment(notifyBlockedThread);
        }

        return oos;
    }

    private void closeObjectOutputStream(ObjectOutput oos)
    {
        try
        {
            // A null stream is accepted, which covers the case where it was never created.
            if (oos != null) oos.close();
        }
        catch (Exception e)
        {
            //  errors on close are ignored
        }
    }

    /**
     * Runs until the connector stops executing or the delivery task stops delivery. Each
     * deliverNextMessage(true) call waits up to 100 for a first message.
     */
    private void sendOutgoingMessages(IsengardObjectOutputStream oose)
    {
        AMessageDeliveryTask msgDeliveryTask = new OutgoingMessageDeliveryTask(oose, getTransport(), false);
        long lastMessageTime = MasterClock.currentTimeMillis();

        while ((isExecuting()) && msgDeliveryTask.shouldContinueDelivery())
        {
            int numMsgsToSend = msgDeliveryTask.deliverNextMessage(true);

            long curTime = MasterClock.currentTimeMillis();
            if (numMsgsToSend == 0)
            {
                //  nothing was sent for longer than the threshold, so ping the remote host
                long delta = curTime - lastMessageTime;
                // A ping also resets lastMessageTime, so pings are at least 30 s apart. For
                // example, with the last send at 0, the first idle pass after 30,000 pings.
                if (delta > kPingThreshold)
                {
                    lastMessageTime = curTime;
                    try
                    {
                        getTransport().pingRemoteHost();
                    }
                    catch (Exception e)
                    {
                        //  ping errors are ignored
                    }
                }
            }
            else
            {
                //  we sent a message so we update the send clock
                lastMessageTime = curTime;
            }
        }
    }

    private IKeyedClassLoader fKeyedClassLoader;
    private int fStreamVersion;

    /**
     * 30 * 1000 = 30,000 ms.
     */
    private static final long kPingThreshold = 30 * 1000;

    private static Module sModule = new Module("OutgoingRouteConnector");
}
