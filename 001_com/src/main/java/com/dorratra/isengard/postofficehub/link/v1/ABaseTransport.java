package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.BoundedChannel;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.PingMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postofficehub.AddRouteMessage;
import com.dorratra.isengard.postofficehub.DeliveryItem;
import com.dorratra.isengard.postofficehub.RemoveRouteMessage;
import com.dorratra.isengard.postofficehub.Route;
import com.dorratra.isengard.postofficehub.link.IRemoteTransport;
import com.dorratra.isengard.util.io.DefaultSerializationHandler;
import com.dorratra.isengard.util.io.ISerializationHandler;
import com.dorratra.isengard.util.io.ThrowableOnlySerializationHandler;
import com.dorratra.org.apache.commons.io.input.TeeInputStream;
import com.dorratra.org.apache.commons.io.output.TeeOutputStream;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.EncryptInputStream;
import com.dorratra.util.io.EncryptOutputStream;
import com.dorratra.util.io.NonSyncBufferedOutputStream;
import com.dorratra.util.obfuscation.SimpleDecryptor;
import com.dorratra.util.obfuscation.SimpleEncryptor;
import com.dorratra.util.thread.DefaultThreadFactory;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * Base layer for the Isengard transport implementations.
 * 
 * <br>
 * <br><i>Sub-classing</i>
 * <br>
 *
 * Transports need to subclass this abstract implementation of the IRemoteTransport interface.<br>
 * Subclasses need to call createStreams() after the underlying socket is available.<br>
 * 
 * setSerializationHandler() must be called prior to serializing incoming messages or serializing outgoing<br>
 * messages.<br>
 * setNodeName should be called with the nodename of the peer on the other side of the connection.<br>
 * <br>
 * 
 * <br>
 * 
 */
public abstract class ABaseTransport implements IRemoteTransport {
    
    /** The module for all of the logging messages originating from this class. */    
    public static final Module sModule = new Module("Transport");

    private IThreadFactory fThreadFactory;
    private TransportConfiguration fTransportConfig;
    private PostOfficeHub fPostOfficeHub;
    private BoundedChannel fTransmitChannel;
    private volatile boolean fIsClosed;
    private InputStream fInputStream;
    private OutputStream fOutputStream;
    private String fNodeName;
    private boolean fTransportUp;
    private String fRouteConnectionInfo = "{Unconnected}";  // Human readable text describing this connection.
    private final PingMessage fPingMessage = new PingMessage();
    private Address fPingAddress;
    private int fIsengardProtocolVersion;
    private IMessageDeliveryStrategy fMessageDeliveryStrategy;
    private final Latch fSetupConnectionLatch = new Latch();  // Hidden from subclasses

    private CaptureOutputStream fInputStreamCaptureStream = null;
    private CaptureOutputStream fOutputStreamCaptureStream = null;

    private long fLastSlowWarning;
    private static final long kSlowWarningInterval = 3000;
    private static final long kWaitTimeInMilliseconds = 10000;
    private IModuleFeedbackChannel fFeedback;
    private ISerializationHandler fSerializationHandler;
    private static volatile int sConnectionID = 1;
    private static final boolean DEBUG_kPrintMessageCallStackOnErrors = false; // For debug only!
    private static final long kDeliveryMaxTime = 120000; // 2 minutes.
    private Object fLastDeliveryCandidate;
    private long fLastDeliveryCheckPoint = MasterClock.currentTimeMillis();
    private volatile long fOutgoingQueueSlowedTime;
    private final Object fSlowedTimeMonitor = new Object();
    private volatile long fLastSlowWaitTimeStamp;
    private volatile boolean fSlowClientTimeLogged = false;
    private boolean fSlowClientTolerance = true;
    private long fSlowClientDisconnectLimit = 60000;
    private long fSlowClientTimePeriod = 120000;
    private static final long sOfferTimeout = getOfferTimeout();
    private static final long sDeliveryTimeout = getDeliveryTimeout();
    private static final long sDeliveryCheckInterval = sDeliveryTimeout / 5;
    
    
    /** The 2 properties wily.MessageOfferTimeOut and wily.MessageDeliveryTimeOut can be set to control
     *  Message handling. These properties specify the number of milliseconds to use for the respective timeout value.
     *  If wily.MessageOfferTimeOut is not set, a default value of 10000 is used, and similarly if wily.MessageDeliveryTimeOut
     *  is not set, a default value of 120000 is used<br>
     *  <br>
     *  MessageOfferTimeOut specifies the time the code waits before terminating the connection because the transport channel is
     *  full.<br>
     *  <br>
     *  MessageDeliveryTimeOut specifies the time for which the code will wait for a message to be sent from the queue. If the queue
     *  is not being emptied, the connection is terminated.
     *  
     */
    private static long getOfferTimeout() {
        return getPropertyLongValue("wily.MessageOfferTimeOut", kWaitTimeInMilliseconds);
    }

    private static long getDeliveryTimeout() {
        return getPropertyLongValue("wily.MessageDeliveryTimeOut", kDeliveryMaxTime);
    }

    private static long getPropertyLongValue(String name, long defaultValue) {
        long v = 0;
        try {
            String s = System.getProperty(name);
            if (s != null) {
                v = Long.parseLong(s);
            }
        } catch (Exception e) {
        }

        if (v > 0)
            return v;
        else
            return defaultValue;
    }

    protected ABaseTransport(int version) {
        fThreadFactory = new DefaultThreadFactory(true);
        fTransportConfig = new TransportConfiguration();
        fSerializationHandler = new DefaultSerializationHandler();  // Until setSerializationHandler is called, we need something for serialization.
        fIsengardProtocolVersion = version; // Each of these subclasses declares a specific version of the Isengard protocol implementation supported.
    }

    @Override
    public void setThreadFactory(IThreadFactory factory) {
        if (factory != null)
            fThreadFactory = factory;
    }

    @Override
    public void setTransportConfiguration(TransportConfiguration transportConfig) {
        if (transportConfig != null)
            fTransportConfig = transportConfig;
    }

    @Override
    public void initialize(PostOfficeHub hub) throws IOException {
        fPostOfficeHub = hub;
        fFeedback = hub.getFeedbackChannel();
        fTransmitChannel = new BoundedLinkedQueue(fTransportConfig.getOutgoingMessageQueueSize());
        fPingAddress = new Address(hub);
        fSlowClientTolerance = fTransportConfig.isClientTolerant();
        fSlowClientDisconnectLimit = fTransportConfig.getSlowClientTimeLimit();
        fSlowClientTimePeriod = fTransportConfig.getSlowClientTimePeriod();
    }

    @Override
    public boolean isClosed() {
        return fIsClosed;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (isClosed())
                return;

            fIsClosed = true;
        }

        closeRemoteConnection();

        if (fMessageDeliveryStrategy != null) {
            fMessageDeliveryStrategy.tearDown();
        }

        if (fTransmitChannel != null) {
            try {
                while (fTransmitChannel.poll(1) != null) {
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Queues the message for transmission without dropping it when the outgoing queue is backed up.
     */
    @Override
    public void sendMessage(AMessage message, Address address)
    {
        sendMessage(message, address, false);
    }

    /**
     * Queues an outgoing message for transmission to the remote side.  Retries when interrupted.<br>
     * <br>
     * @param message   The outgoing message.
     * @param address   The destination of the message.<br>
     * @param dropIfQueueNonEmpty   Drops the message if the outgoing queue already holds messages.
     */
    public void sendMessage(AMessage message, Address address, boolean dropIfQueueNonEmpty) {
        Assertion.wilyAssert(address != null,"The message address should not be null.");

        int interruptedExceptionCount = 0;
        while (true) {
            try {
                synchronized (this) {
                    if (isClosed())
                        return;
                }

                sendMessageInternal(message, address, dropIfQueueNonEmpty);
                break;

            } catch (InterruptedException e) {
                if (fFeedback.isTraceEnabled(sModule))
                    fFeedback.trace(sModule, new StringBuilder(ABaseTransport.class.getName()).append(" ").append(getRouteConnectionInfo()).toString(), e);
                if (interruptedExceptionCount < 100) {
                    if ((++interruptedExceptionCount) == 100) {
                        fFeedback.error(sModule, new StringBuilder(ABaseTransport.class.getName()).append(" running in tight loop. Already caught ").append(interruptedExceptionCount)
                                .append(" exceptions").append(" while sending outgoing message [").append(message).append("] to ").append(getRouteConnectionInfo())
                                .append(". Further exceptions will not be logged.").toString(), e);
                    }
                }
            }
        }
    }

    /**
     * Adds the message to the outgoing queue, terminating the connection when the queue stays full
     * or the client is too slow.
     */
    private void sendMessageInternal(AMessage message, Address address, boolean dropIfQueueNonEmpty) throws InterruptedException {
        boolean success = false;

        if (!checkIsOutgoingMessageQueueMoving()) {
            //Queue has stopped moving: connection has been closed
            return;
        }

        if(dropIfQueueNonEmpty && ((BoundedLinkedQueue)fTransmitChannel).size() > 0){
        	//queue is already backed up: drop message
        	return;
        }
        
        //Use a short first attempt before logging and/or terminating.
        success = fTransmitChannel.offer(new DeliveryItem(message, address), 500);

        if (!success) {
            //First time -- log warning and mark starting wait time
            if (System.currentTimeMillis() > (fLastSlowWarning + kSlowWarningInterval)) {
                fLastSlowWarning = System.currentTimeMillis();
                if(fFeedback.isVerboseEnabled()){
                	String msg = MessageFormat.format("Outgoing message queue limit of {0} reached for connection {1}.  Waiting for {2} milliseconds ", new String[]{String.valueOf(((BoundedLinkedQueue)fTransmitChannel).size()), getRouteConnectionInfo(), String.valueOf(sOfferTimeout)});
                	fFeedback.verbose(msg);
                }
            }

            //see if it has been too long since last slowed message
            if (System.currentTimeMillis() > (fLastSlowWaitTimeStamp + fSlowClientTimePeriod)) {
                // Too long; reset timer
                safeSetOutgoingQueueSlowedTime(0);
                fLastSlowWaitTimeStamp = System.currentTimeMillis();
                fSlowClientTimeLogged = false;
            }

            long start = System.currentTimeMillis();
            success = fTransmitChannel.offer(new DeliveryItem(message, address), sOfferTimeout);
            safeIncrementOutgoingQueueSlowedTime(System.currentTimeMillis() - start);

            //Only log if we haven't already logged and the time is more than half of limit
            if(fFeedback.isVerboseEnabled() && !fSlowClientTimeLogged && !fSlowClientTolerance && fOutgoingQueueSlowedTime > fSlowClientDisconnectLimit/2){
            	fSlowClientTimeLogged = true;
            	long slowedInTimePeriod = System.currentTimeMillis() - fLastSlowWaitTimeStamp;
            	String msg = MessageFormat.format("Collective wait time of {0} ms in the last {1} ms adding messages to outgoing queue by client {2}", 
                	new String[]{String.valueOf(fOutgoingQueueSlowedTime), String.valueOf(slowedInTimePeriod), getRouteConnectionInfo()});
            	fFeedback.verbose(msg);
            }
            	
        }

        if (!success) {
            //did not succeed in adding to queue. Terminate connection
        	String msg = MessageFormat.format("Timed out adding to outgoing message queue. Limit of {0} reached. Terminating connection: {1}", 
        		new String[]{String.valueOf(((BoundedLinkedQueue)fTransmitChannel).size()), getRouteConnectionInfo()});
        	fFeedback.warn(msg);
            close();
        } else if(!fSlowClientTolerance && fOutgoingQueueSlowedTime > fSlowClientDisconnectLimit) {
        	// The time spent with extended wait times is too long, but message was added. Terminate.
        	long slowedInTimePeriod = System.currentTimeMillis() - fLastSlowWaitTimeStamp;
        	String msg = MessageFormat.format("Collective wait time of {0} ms in the last {1} ms adding messages to outgoing queue. Terminating connection: {2}", 
            	new String[]{String.valueOf(fOutgoingQueueSlowedTime), String.valueOf(slowedInTimePeriod), getRouteConnectionInfo()});
        	fFeedback.warn(msg);
        	close();
        }
        
    }
    
    private void safeSetOutgoingQueueSlowedTime(long time){
    	synchronized(fSlowedTimeMonitor){
    		fOutgoingQueueSlowedTime = time;
    	}
    }
    
    private void safeIncrementOutgoingQueueSlowedTime(long time){
    	synchronized(fSlowedTimeMonitor){
    		fOutgoingQueueSlowedTime+=time;
    	}
    }

    private boolean checkIsOutgoingMessageQueueMoving() {
        //Confirm that the queue is moving
        long thisDeliveryCheckTime = MasterClock.currentTimeMillis();
        if (thisDeliveryCheckTime > (fLastDeliveryCheckPoint + sDeliveryCheckInterval)) {
            Object thisDeliveryCandidate = fTransmitChannel.peek();
            if (thisDeliveryCandidate != fLastDeliveryCandidate) {
                // The delivery queue is moving again.
                fLastDeliveryCheckPoint = thisDeliveryCheckTime;
                fLastDeliveryCandidate = thisDeliveryCandidate;
            } else if (thisDeliveryCandidate != null) {
                if (System.currentTimeMillis() > (fLastSlowWarning + sDeliveryCheckInterval)) {
                    fLastSlowWarning = System.currentTimeMillis();
                    if(fFeedback.isVerboseEnabled()){
                    	fFeedback.verbose("Outgoing message queue is moving slowly: " + getRouteConnectionInfo());
                    }
                }

                if (thisDeliveryCheckTime > fLastDeliveryCheckPoint + sDeliveryTimeout) {
                    fFeedback.warn(new StringBuilder("Outgoing message queue is not moving. Terminating connection: ")
                                .append(getRouteConnectionInfo())
                                .toString());

                    close();

                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Sends an AddRouteMessage for the route to the remote side.<br>
     * <br>
     */
    @Override
    public void routeUp(Route route) {
        PostOfficeSpecifier routeName = route.getPostOffice();
        sendMessage(new AddRouteMessage(routeName, route.getHops()), new Address(fPostOfficeHub));
    }

    @Override
    public void routeDown(Route route) {
        PostOfficeSpecifier routeName = route.getPostOffice();
        sendMessage(new RemoveRouteMessage(routeName), new Address(fPostOfficeHub));
    }

    @Override
    public String getRouteConnectionInfo() {
        return fRouteConnectionInfo;
    }

    /**
     * Each ABaseTransport subclass has a specific, unchanging version of the Isengard protocol that they implement.
     */
    @Override
    public int getIsengardProtocolVersion() {
        return fIsengardProtocolVersion;
    }

    /**
     * Sends a ping message once the connection has been set up; dropped if the outgoing queue is backed up.
     */
    @Override
    public void pingRemoteHost() throws Exception {
        fSetupConnectionLatch.acquire(); // Block until the connection has been set up by our thread.
        sendMessage(fPingMessage, fPingAddress, true);
    }

    /**
     * Notifies the hub that this transport is down, only once.
     * 
     */
    @Override
    public void notifyTransportDown() {
        synchronized (this) {
            if (!fTransportUp)
                return; // Prevent multiple invocations.

            fTransportUp = false;
        }

        fPostOfficeHub.notifyTransportDown(this);
    }

    /** Returns the decorated input stream created by createStreams */
    public InputStream getInputStream() {
        return fInputStream;
    }

    /** Returns the decorated output stream created by createStreams */
    public OutputStream getOutputStream() {
        return fOutputStream;
    }

    /**
     * Retrieves the serialization handler; it was set via the call to setSerializationHandler.<br>
     * <br>
     */
    public ISerializationHandler getSerializationHandler() {
        return fSerializationHandler;
    }

    /** The feedback channel records diagnostic information. */
    public IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }

    /**
     * The IThreadFactory provides the threads used by this transport.
     */
    public IThreadFactory getThreadFactory() {
        return fThreadFactory;
    }

    /**
     * The PostOfficeHub this transport was initialized with.<br>
     * <br>
     */
    public PostOfficeHub getPostOfficeHub() {
        return fPostOfficeHub;
    }

    /**
     * The TransportConfiguration is an aggregation of settings that were provided by the parent.  It is supplied to each
     * transport component via a call to setTransportConfiguration.
     * <br>
     */
    public TransportConfiguration getTransportConfiguration() {
        return fTransportConfig;
    }

    public Latch getSetupConnectionLatch() {
        return fSetupConnectionLatch;
    }

    /**
     * Returns the InputStream and OutputStream we will use for the
     * Isengard communication media.<br>
     * <br>
     *
     * @param in is the input stream from the remote node
     * @param out is the output stream to the remote node
     * @param useEventBasedIncomingIO true if the incoming stream should not be buffered
     */
    protected DataStreams createStreams(InputStream in, OutputStream out, boolean useEventBasedIncomingIO) throws IOException {
        // Transports which read using their own internal protocol-specific I/O thread
        //   can simply pass in useEventBasedIncomingIO. This tells us not to buffer
        //   the InputStream, on the assumption that the transport
        //   will provide a context which won't pass on the next message until the
        //   previous one has been processed.
        fInputStream = decorateInputStream(in, useEventBasedIncomingIO);
        fOutputStream = decorateOutputStream(out);

        if (fInputStreamCaptureStream != null) {
            fInputStreamCaptureStream.setPeer(fOutputStreamCaptureStream);
        }

        if (fOutputStreamCaptureStream != null) {
            fOutputStreamCaptureStream.setPeer(fInputStreamCaptureStream);
        }

        return new DataStreams(fInputStream, fOutputStream);
    }

    protected static class DataStreams {

        private final DataOutputStream fDataOutput;
        private final DataInputStream fDataInput;

        private DataStreams(InputStream input, OutputStream output) {
            fDataInput = new DataInputStream(input);
            fDataOutput = new DataOutputStream(output);
        }

        public DataInputStream getDataInputStream() {
            return fDataInput;
        }

        public DataOutputStream getDataOutputStream() {
            return fDataOutput;
        }
    }

    protected void setNodeName(String nodeName) {
        fNodeName = nodeName;
    }

    public String getNodeName() {
        return fNodeName;
    }

    /**
     * Subclasses of ABaseTransport need to set the serialization handler, which is used to serialize
     * data for outgoing messages.<br>
     * <br>
     *
     * Mode 48 selects the default serialization handler, mode 49 the handler that only
     * serializes Throwable objects specially.
     */
    protected void setSerializationHandler(int mode) throws IOException {
        ISerializationHandler handler = null;
        if(mode == 48){
            handler = new DefaultSerializationHandler();
        }else if(mode == 49){
            handler = new ThrowableOnlySerializationHandler(getFeedbackChannel(), sModule);
        }else{
            throw new IOException("Unrecognized serialization mode: " + mode);
        }

        fSerializationHandler = handler;
    }

    /**
     * Subclasses need to call completeConnection; it sets up the IMessageDeliveryStrategy instance.
     * The underlying implementation of IMessageDeliveryStrategy determines how
     * incoming messages are delivered.
     */
    protected void completeConnection(DataStreams streams, IMessageDeliveryStrategy deliveryStrategy, boolean outgoingConnection) throws IOException {
        // Increment a synchronized static variable and use its value as a connection ID.
        int connectionID = 0;

        synchronized (ABaseTransport.class) {
            connectionID = sConnectionID++;
        }

        String recvName = fPostOfficeHub.getHubName() + " Hub Receive " + connectionID;
        String transmitName = fPostOfficeHub.getHubName() + " Hub Transmit " + connectionID;
        
        try {
            deliveryStrategy.setUp(recvName, transmitName, outgoingConnection);
            fMessageDeliveryStrategy = deliveryStrategy; // Make it accessible now. It has been set up.

            synchronized (this) {
                fTransportUp = true;
            }
        } finally {
            fSetupConnectionLatch.release();
        }

        updateRouteConnectionInfo();
        fPostOfficeHub.notifyTransportUp(this);
    }

    /** Whether the traffic on the wire is obfuscated. */
    protected abstract boolean isTrafficObfuscated();

    /**
     * Routes the message using the post office hub
     */
    public void routeMessage(AMessage message, Address destination) {
        fPostOfficeHub.notifyMessageReceived(message, destination, this);
    }

    public BoundedChannel getTransmitChannel() {
        return fTransmitChannel;
    }

    protected InputStream decorateInputStream(InputStream input, boolean useEventBasedIncomingIO) {
        // For asynchronous event-based IO, we do not buffer, on the assumption that
        //    the message handling context will prevent the next message from arriving
        //    until the previous one gets finished.
        if (!useEventBasedIncomingIO) {
            input = InputStreamBufferer.bufferStream(input);
        }

        if (isTrafficObfuscated()) {
            input = new EncryptInputStream(input, new SimpleDecryptor(180150000));
        }

        OutputStream logStream = fTransportConfig.getCaptureLogStream();
        if (logStream != null) {
            // Attach a wire capture stream for diagnostic purposes.
            fInputStreamCaptureStream = new CaptureOutputStream("Rx", logStream, fTransportConfig.getCaptureLogLimit());
            input = new TeeInputStream(input, fInputStreamCaptureStream, true);
        }

        return input;
    }

    protected OutputStream decorateOutputStream(OutputStream output) {
        output = new NonSyncBufferedOutputStream(output);

        if (isTrafficObfuscated()) {
            output = new EncryptOutputStream(output, new SimpleEncryptor(180150000));
        }

        OutputStream logStream = fTransportConfig.getCaptureLogStream();
        if (logStream != null) {
            // Attach a wire capture stream for diagnostic purposes.
            fOutputStreamCaptureStream = new CaptureOutputStream("Tx", logStream, fTransportConfig.getCaptureLogLimit());
            output = new TeeOutputStream(output, fOutputStreamCaptureStream);
        }

        return output;
    }

    /**
     * Builds the human readable description of this connection from the node name,
     * remote address, port and transport type.
     */
    private void updateRouteConnectionInfo() {
        String connectionInfo = new StringBuilder("Node=")
                .append(fNodeName)
                .append(", ")
                .append("Address=")
                .append(getRemoteAddress())
                .append(":")
                .append(getRemotePort())
                .append(", ")
                .append("Type=")
                .append(getType())
                .toString();

        fRouteConnectionInfo = connectionInfo;
    }

    /** Called whenever we receive a corrupted message and skip it. */
    public void incrementCorruptedMessageCount() {
        fPostOfficeHub.incrementCorruptedMessageCount();
    }
}
