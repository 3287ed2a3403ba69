package com.dorratra.isengard.postoffice;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.IRegistryServiceLocal;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.concurrent.IncrementingNameThreadFactoryOLD;
import com.dorratra.util.concurrent.PooledVaryingExecutor;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents a "post office", that is a collection of mailboxes associated with the
 * ability to deliver messages to one or more of these mailboxes.<p>
 * 
 */
public final class PostOffice {

    /**
     * Caller info reported by getRemoteCallerInfo when the current thread is not running a queued
     * delivery.
     */
    private static RemoteCallerInfo sInternalRemoteCaller = new RemoteCallerInfo(new PostOfficeSpecifier("Local", "Local"),
        "localhost");

    /**
     * Default delivery queue bound used by the three-argument constructor, which makes the queue
     * effectively unbounded.
     */
    private static int kMaxQueuedMessages = Integer.MAX_VALUE;

    private static Module sModule = new Module("PostOffice");

    /**
     * Set only while a DeliveryItem runs on a mailman thread; null everywhere else.
     */
    private static ThreadLocal<RemoteCallerInfo> sRemoteCaller = new ThreadLocal<>();

    /**
     * Delivery timing for one statistics key, in milliseconds as measured by MasterClock. All
     * access is synchronized so mailman threads can add while a reader copies and resets.
     */
    public static class MessageStatistics {
        private long count = 0;
        private int time = 0;
        private int timeMin = -1;
        private int timeMax = 0;
        
        /**
         * Records one delivery that began at 'start'. The elapsed time is truncated to int.
         * timeMin of -1 means no sample yet, so the first sample always becomes the minimum.
         */
        public synchronized void add(long start) {
            count++;
            int t = (int)(MasterClock.currentTimeMillis() - start);
            time += t;
            timeMax = Math.max(timeMax, t);
            timeMin = timeMin < 0 ? t : Math.min(timeMin, t);
        }
        
        public synchronized void reset() {
            count = 0;
            time = 0;
            timeMin = -1;
            timeMax = 0;
        }

        public synchronized MessageStatistics cloneInst() {
            MessageStatistics result = new MessageStatistics();
            result.count = count;
            result.time = time;
            result.timeMin = timeMin;
            result.timeMax = timeMax;
            return result;
        }
        

        public synchronized long getCount() {
            return count;
        }
        
        public synchronized int getART() {
            // Integer average, 0 when nothing was recorded; e.g. 3 deliveries totalling 10 ms give
            // 3.
            return (int)(count == 0 ? 0 : (time/count));
        }
        
        public synchronized int getARTMin() {
            // Hides the -1 "no sample" marker, so a reset or empty instance reports 0.
            return Math.max(timeMin, 0);
        }
        
        public synchronized int getARTMax() {
            return timeMax;
        }
    }
    
    /**
     * Name of the main PostOffice of a host.<p>
     */
    public static final String kMainPostOfficeName = "main";

    /**
     * Taken from the hub once at construction.
     */
    private final IModuleFeedbackChannel fFeedback;

    /**
     * The associated map of all registered Mailboxes.
     */
    private final Map<Integer, Mailbox> fMailboxMap;

    /**
     * Concurrent set, so listeners can be added or removed while postOfficeAdded/postOfficeRemoved
     * iterate.
     */
    private final Set<IPostOfficeNotification> fNotification;

    /**
     * The portal to the rest of the world.
     */
    private final PostOfficeHub fPostOfficeHub;

    /**
     * The Globally unique name of this PostOffice.
     */
    private final PostOfficeSpecifier fName;

    /**
     * The next mailbox number to hand out.
     */
    private int fMailboxSequenceNum = 256;
    
    /**
     * Per-message-class delivery statistics; null until statistics are first requested.
     */
    private HashMap<String, MessageStatistics> messageStatistics;

    /**
     * Value to keep track of when the PostOffice is closed.
     */
    private volatile boolean fIsClosed;

    /**
     * Mapping from weakly referenced objects to associated Mailboxes
     */
    private final HashMap<WeakReference<Object>, Mailbox> fMailboxCloseMap;

    /**
     * Reference Queue used in conjunction with <code>fMailboxCloseMap</code>
     */
    private final ReferenceQueue<Object> fReferenceQueue;

    /**
     * Number of delivery attempts; used to periodically close weakly referenced mailboxes.
     */
    private int fDeliveryCount;

    /**
     * Queue of all of the messages waiting to be delivered
     */
    private final BoundedLinkedQueue fMessageQueue;

    /**
     * The group of threads that will service all mail delivery.
     */
    private final PooledVaryingExecutor fMailMen;
    
    /**
     * Number of threads currently inside Mailbox.handleMessage; guarded by this.
     */
    private int fActiveDeliveryThreads;

    /**
     * Create a PostOffice within the PostOffice hub and a specified number of threads that
     * take work from the thread pool
     * 
     * @param hub
     *            the hub to which I belong.
     * @param name
     *            the Name of the post office
     * @param numMailMen
     *            the number of threads in the internal pool of threads used to process message
     *            queue
     */
    public PostOffice(PostOfficeHub hub, String name, int numMailMen) {
        this(hub, name, numMailMen, kMaxQueuedMessages);
    }

    /**
     * Create a PostOffice within the PostOffice hub and a specified number of threads that
     * take work from the thread pool
     * 
     * @param hub
     *            the hub to which I belong.
     * @param name
     *            the Name of the post office
     * @param numMailMen
     *            the number of threads in the internal pool of threads used to process message
     *            queue
     * @param maxDeliveryQueueSize
     *            the maximum size delivery queue.
     */
    public PostOffice(PostOfficeHub hub, String name, int numMailMen, int maxDeliveryQueueSize) {
        CheckParameter.isPositive("Number of Mail Men", numMailMen);
        CheckParameter.isPositive("Incoming message delivery queue size.", maxDeliveryQueueSize);

        fName = new PostOfficeSpecifier(hub.getHubName(), name);
        fPostOfficeHub = hub;

        // A load factor of 2 lets 16 mailboxes fit before the first resize. Every access to this
        // map synchronizes on the map itself.
        fMailboxMap = new HashMap<>(8, 2.0f);
        fNotification = java.util.Collections
            .newSetFromMap(new ConcurrentHashMap<IPostOfficeNotification, Boolean>());

        fFeedback = hub.getFeedbackChannel();

        fReferenceQueue = new ReferenceQueue<>();
        fMailboxCloseMap = new HashMap<>();

        fMessageQueue = new BoundedLinkedQueue(maxDeliveryQueueSize);
        // Core and maximum pool size are both numMailMen, so the pool does not grow beyond it. The
        // bounded queue caps pending DeliveryItems at maxDeliveryQueueSize.
        fMailMen = new PooledVaryingExecutor("PO", fMessageQueue, numMailMen, numMailMen);

        ThreadFactory threadFactory = new IncrementingNameThreadFactoryOLD(
            new StringBuilder("PO:").append(name).append(" Mailman").toString(),
            fPostOfficeHub.getThreadFactory());
        fMailMen.setThreadFactory(threadFactory);
        // Idle mailmen are kept alive for a very long time rather than being retired.
        fMailMen.setKeepAliveTime(Integer.MAX_VALUE - 1L);

        // All final fields are assigned before the hub gets this reference.
        hub.addLocalPostOffice(this);

        getFeedbackChannel().debug(sModule,
            new StringBuilder("PostOffice: ").append(fName.toString()).append(" created.")
                .toString());
    }

    /**
     * Create a PostOffice within the PostOffice hub with just one thread for delivery.
     * 
     * @param hub
     *            the hub to which I belong.
     * @param name
     *            the Name of the post office
     */
    public PostOffice(PostOfficeHub hub, String name) {
        this(hub, name, 1);
    }

    /**
     * Mostly for debug purposes
     */
    @Override
    public String toString() {
        return fName.toString();
    }

    /**
     * @return number of mailboxes
     */
    public int getNumMailboxes() {
        synchronized (fMailboxMap) {
            return fMailboxMap.size();
        }
    }

    /**
     * Debug code to dump the code location of each of the mailboxes. Enable the local variable
     * <code>debug</code> in order use this code.
     */
    public void debugDumpMailboxes() {
        boolean debug = false;

        if (debug) {
            synchronized (fMailboxMap) {
                Mailbox boxes[] = fMailboxMap.values().toArray(new Mailbox[0]);
                for (Mailbox mailbox : boxes) {
                    mailbox.dumpCreationStack();
                }
            }
        }
    }

    /**
     * @return true if the PostOffice is closed.
     */
    public boolean isClosed() {
        return fIsClosed;
    }

    /**
     * Close the PostOffice and all of its associated Mailboxes.
     */
    public void close() {
        getFeedbackChannel().debug(sModule, "Closing PostOffice.");

        // Only the first caller gets past this check; later or concurrent calls return without
        // closing anything.
        synchronized (this) {
            if (isClosed()) {
                return;
            }
            fIsClosed = true;
        }

        // Close non-system mailboxes first, then all remaining ones.
        Mailbox[] boxes = null;
        synchronized (fMailboxMap) {
            boxes = fMailboxMap.values().toArray(new Mailbox[0]);
        }
        for (Mailbox mailbox : boxes) {
            if (!mailbox.getIsSystemService()) {
                mailbox.close();
            }
        }

        // Taken again after the first pass, so only mailboxes still registered, including system
        // services, get closed.
        synchronized (fMailboxMap) {
            boxes = fMailboxMap.values().toArray(new Mailbox[0]);
        }
        for (Mailbox mailbox : boxes) {
            mailbox.close();
        }

        fPostOfficeHub.removePostOffice(this);

        // Mailmen are stopped only after every mailbox is closed and the office has been removed
        // from the hub.
        fMailMen.shutdownNow();

        getFeedbackChannel().debug(sModule, "PostOffice successfully closed.");
    }

    public PostOfficeHub getPostOfficeHub() {
        return fPostOfficeHub;
    }

    public int getNumQueuedMessages() {
        return fMessageQueue.size();
    }

    /**
     * Register a mailbox with this post office
     * 
     * @param mailbox
     * @param boxNumber
     *            the mailbox number to register it under.
     * @throws MailboxInUseException
     *             If the number is already taken.
     */
    synchronized void registerNewMailbox(Mailbox mailbox, int boxNumber) throws MailboxInUseException {

        // Registering number 1 makes that mailbox's address the hub's registry address.
        if (boxNumber == 1) {
            fPostOfficeHub.setRegistryAddress(mailbox.getAddress());
        }

        synchronized (fMailboxMap) {
            // Put-then-restore leaves the existing mailbox registered when the number is taken;
            // the new one is rejected.
            Mailbox temp = fMailboxMap.put(boxNumber, mailbox);
            if (temp != null) {

                fMailboxMap.put(boxNumber, temp);
                throw new MailboxInUseException();
            }
        }
    }

    /**
     * Remove the mailbox from the post office.
     * 
     * @param mailbox
     */
    void closeMailbox(Mailbox mailbox) {
        synchronized (fMailboxMap) {
            fMailboxMap.remove(mailbox.getMailboxNumber());
        }
    }

    /**
     * @return the next mailbox number in sequence; numbers wrap around and never go below 256.
     */
    public synchronized int getNextSequentialMailboxNumber() {
        int num = fMailboxSequenceNum;

        // A 31 bit mask.
        final int MASK = 0x7FFFFFFF;
        // Clearing the sign bit keeps the sequence non-negative. Values 0..255 are never returned.
        // E.g. after 0x7FFFFFFF the increment gives 0x80000000, masked to 0, then raised to 256.
        fMailboxSequenceNum++;
        fMailboxSequenceNum = fMailboxSequenceNum & MASK;

        if (fMailboxSequenceNum < 256) {
            fMailboxSequenceNum = 256;
        }
        return num;
    }

    int createNewMailbox(Mailbox mailbox) {
        // Skips numbers still in use (possible after wrap-around) until one registers.
        for (;;) {
            int newMailboxNumberInt = getNextSequentialMailboxNumber();
            try {
                registerNewMailbox(mailbox, newMailboxNumberInt);
                return newMailboxNumberInt;
            } catch (MailboxInUseException ex) {
                // Number already taken; try the next one.
            }
        }
    }

    public IRegistryService getRegistry() throws ConnectionException {
        IRegistryService registry;
        registry = MessageServiceFactory.getService(this, IRegistryService.class,
            getRegistryAddress());
        return registry;
    }

    public IRegistryServiceLocal getLocalRegistry() {
        return getPostOfficeHub().getLocalRegistry();
    }

    public Address getRegistryAddress() throws ConnectionException {
        return fPostOfficeHub.getRegistryAddress();

    }

    /**
     * All PostOffices within a system must be have unique specifiers.
     * 
     * @return the post office's unique specifier.
     */
    public PostOfficeSpecifier getSpecifier() {
        return fName;
    }

    private boolean isLocalDelivery(Address destination) {
        return destination.getPostOffice().equals(fName);
    }

    /**
     * A null source passes; any other address must name a mailbox registered in this office.
     */
    public void validateMailbox(Address source) {
        if (source != null) {
            Mailbox mailbox = getMailboxFromAddress(source);
            if (mailbox == null) {
                throw new RuntimeException(new StringBuilder("Invalid mailbox at ")
                    .append(source).toString());
            }
        }
    }

    public IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }

    /**
     * Handle deliver of a message to a destination Mailbox in this post office.
     * 
     * @param message
     *            'message' to be delivered to the 'destination' Address
     * @param destination
     *            Address of 'destination' intended to recieve the 'message'
     */
    private boolean deliverInternal(AMessage message, Address destination) {
        boolean messageDelivered = false;
        // Runs the weak-reference sweep once every 2048 calls: the low 11 bits are all ones at
        // counts 2047, 4095 and so on. The mask still works after the counter wraps negative.
        if ((fDeliveryCount++ & 0x7FF) == 0x7FF) {
            closeAllWeaklyReferencedMailboxes();
        }

        Mailbox mailbox = getMailboxFromAddress(destination);
        if (mailbox != null) {
            if (getFeedbackChannel().isTraceEnabled(sModule)) {
                getFeedbackChannel().trace(sModule,
                    new StringBuilder("Delivering ").append(message.toString(destination))
                        .toString());
            }
            // Corrupted messages are logged and never handed to the mailbox. Any exception while
            // building the log text is ignored so it cannot escape delivery.
            if (message instanceof CorruptedMessage) {
                try {
                    Object handler = mailbox.getInvocationHandler();

                    StringBuilder buf = new StringBuilder();
                    buf.append("Received corrupted message: ").append(message.toString(destination));
                    buf.append(" for: ").append(mailbox).append(" class: ").append(
                        mailbox.getClass().getName());
                    if (handler != null) {
                        buf.append(" handler: ").append(handler.getClass().getName());
                    }
                    getFeedbackChannel().error(sModule, buf.toString());
                } catch (Exception ex) {
                }
                messageDelivered = false;
            } else {
                try {
                    synchronized (this) {
                        // Incremented and decremented in try/finally so the count stays balanced
                        // even when the handler throws.
                        fActiveDeliveryThreads++;
                    }
                    mailbox.handleMessage(message);
                    messageDelivered = true;
                } catch (Throwable ex) {
                    getFeedbackChannel().error(sModule,
                        "PostOffice thread caught exception while delivering message.", ex);
                    fPostOfficeHub.reportUnrecoverableException(ex);
                    messageDelivered = false;
                } finally {
                    synchronized (this) {
                        fActiveDeliveryThreads--;
                    }
                }
            }
        } else {
            // No mailbox: if the message has a source, it is sent a MessageUndeliverableMessage; a
            // failure to deliver that report is ignored. Messages without a source are dropped
            // silently.
            messageDelivered = false;
            if (message.getSourceAddress() != null) {
                MessageUndeliverableMessage reportError = new MessageUndeliverableMessage(message,
                    destination, "Destination Mailbox Closed", null);
                try {
                    handleMessage(reportError, message.getSourceAddress());
                } catch (MessageUndeliverableException ex2) {
                }
                getFeedbackChannel().debug(
                    sModule,
                    new StringBuilder("Message sent to unregistered mailbox ").append(
                        message.toString(destination)).toString());
            }
        }
        return messageDelivered;
    }

    public void handleMessage(AMessage message, Address destination)
        throws MessageUndeliverableException {
        // Destination must not be null. Local destinations are delivered on the calling thread;
        // others are routed by the hub.
        Assertion.wilyAssert(destination != null);
        if (isLocalDelivery(destination)) {
            deliverInternal(message, destination);
        } else {
            fPostOfficeHub.routeMessage(message, destination);
        }
    }

    public void deliverFromHub(final AMessage message, final Address destination) {
        // Direct-deliver messages bypass the mailman queue. Undeliverable reports go to the hub's
        // exception executor instead of the calling thread.
        if (message.getHubShouldDirectDeliver()) {
            if (message instanceof MessageUndeliverableMessage) {
                // Undeliverable messages are delivered on the exception executor.
                try {
                    getExceptionAsyncExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            deliverInternal(message, destination);
                        }
                    });
                } catch (InterruptedException ex) {
                    throw new UnexpectedExceptionError(ex);
                }
            } else {
                deliverInternal(message, destination);
            }
        } else {
            // Everything else is queued for the mailmen. A destination outside this office is
            // logged, not thrown.
            try {
                enqueueMessage(message, destination);
            } catch (InvalidPostOfficeException ex) {
                getFeedbackChannel().error(ex);
            }
        }
    }

    public void addPostOfficeNotification(IPostOfficeNotification handler) {
        fNotification.add(handler);
    }

    public void removePostOfficeNotification(IPostOfficeNotification handler) {
        fNotification.remove(handler);
    }

    public void postOfficeAdded(PostOfficeSpecifier poName) {
        for (IPostOfficeNotification notification : fNotification) {
            notification.postOfficeAdded(poName);
        }
    }

    public void postOfficeRemoved(PostOfficeSpecifier poName) {
        for (IPostOfficeNotification notification : fNotification) {
            notification.postOfficeRemoved(poName);
        }
    }

    public boolean isConnectedPO(PostOfficeSpecifier spec) {
        return fPostOfficeHub.isConnectedPO(spec);
    }

    public boolean containsMailbox(Address address) {
        if (getMailboxFromAddress(address) != null) {
            return true;
        }
        return false;
    }

    public Mailbox getMailboxFromAddress(Address address) {
        synchronized (fMailboxMap) {
            return fMailboxMap.get(address.getMailboxNumber());
        }
    }

    /**
     * @return the address of the Mailbox registered under the mailbox number of 'destination',
     *         or null if no such Mailbox exists.
     */
    public Address getCanonicalAddress(Address destination) {
        Mailbox mailbox = getMailboxFromAddress(destination);
        if (mailbox == null) {
            return null;
        }
        return mailbox.getAddress();
    }

    /**
     * Enqueue the message to be delivered by an internal thread
     * 
     * @param message
     * @param destination
     * @throws InvalidPostOfficeException
     *             if 'destination' does not belong to this PostOffice.
     */
    void enqueueMessage(AMessage message, Address destination) throws InvalidPostOfficeException {
        // Only destinations belonging to this office may be queued.
        if (!destination.getPostOffice().equals(fName)) {
            throw new InvalidPostOfficeException(destination, fName);
        }
        // Retries after an interrupt until the item is accepted. Once the office is closed, the
        // message is dropped instead.
        for (;;) {
            try {
                fMailMen.execute(new DeliveryItem(message, destination));
                break;
            } catch (InterruptedException ex) {
                if (getFeedbackChannel().isTraceEnabled(sModule)) {
                    getFeedbackChannel().trace(
                        sModule,
                        new StringBuilder("PostOffice enqueueMessage: Is PostOffice closed ")
                            .append(isClosed()).toString(), ex);
                }
                if (isClosed()) {
                    // Just discard the message.
                    break;
                }
            }
        }
    }

    /**
     * Closes the mailbox when 'proxy' is garbage collected.
     * 
     * @param mailboxToClose
     *            mailbox to close when 'proxy' is gc.
     * @param proxy
     *            object to wrap in a weak reference and close 'mailboxToClose' when gc.
     */
    public void registerCloseOnWeakReference(Mailbox mailboxToClose, Object proxy) {
        synchronized (fMailboxCloseMap) {
            // The reference is enqueued on fReferenceQueue once 'proxy' is collected. The mailbox
            // is then closed by the next periodic sweep in deliverInternal, not immediately.
            fMailboxCloseMap.put(new WeakReference<Object>(proxy, fReferenceQueue),
                mailboxToClose);
        }
    }

    /**
     * Closes the mailboxes whose weakly referenced objects have been collected.
     * 
     */
    private void closeAllWeaklyReferencedMailboxes() {
        // Drains every collected reference. Each one was registered in fMailboxCloseMap, and its
        // mailbox is closed outside the map lock.
        for (;;) {
            Reference<?> weakReference = fReferenceQueue.poll();
            if (weakReference == null) {
                break;
            }
            Mailbox mailboxToClose;
            synchronized (fMailboxCloseMap) {
                mailboxToClose = fMailboxCloseMap.remove(weakReference);
            }
            mailboxToClose.close();
        }
    }

    /**
     * This class represent a single MessageQueue item
     * 
     * 
     */
    private class DeliveryItem implements Runnable {
        final AMessage fMessage;

        final Address fAddress;

        public DeliveryItem(AMessage message, Address address) {
            fMessage = message;
            fAddress = address;
        }

        @Override
        public void run() {
            // Record the remote caller for the duration of the delivery.
            try {
                // An existing caller on this thread, or a message without a source, leaves the
                // caller in place. Otherwise the message's source office and remote host become
                // the caller for this delivery.
                RemoteCallerInfo origCaller = sRemoteCaller.get();
                if (origCaller == null && fMessage.getSourceAddress() != null) {
                    PostOfficeSpecifier remotePO = fMessage.getSourceAddress().getPostOffice();
                    RemoteCallerInfo currentCaller = new RemoteCallerInfo(remotePO, fMessage
                        .getRemoteHost());
                    sRemoteCaller.set(currentCaller);
                }

                try {
                    // -1 means no timing is taken for this delivery.
                    long start = -1;
                    if (messageStatistics != null) {
                        // Statistics are only gathered once they have been requested.
                        start = MasterClock.currentTimeMillis();
                    }

                    deliverInternal(fMessage, fAddress);

                    if (start != -1) {
                        // Each delivery is counted under its message class name. Method calls are
                        // also counted under "class|declaring class".
                        String messageKey = fMessage.getClass().getName();
                        String messageKeyDetail = null;
                        if (fMessage instanceof MethodCallMessage) {
                            MethodCallMessage m = (MethodCallMessage) fMessage;
                            if (m.getMethod() != null) {
                                messageKeyDetail = new StringBuilder(messageKey).append("|").append(
                                    m.getMethod().getDeclaringClass().getName()).toString();
                            }
                        }
                        
                        // Both lookups and both adds happen under the map lock, so they cannot
                        // interleave with getAndResetMessageStatistics.
                        synchronized (messageStatistics) {
                            MessageStatistics statistics = null;
                            MessageStatistics statisticsDetail = null;
                            
                            statistics = messageStatistics.get(messageKey); 
                            if (statistics == null) {
                                statistics = new MessageStatistics();
                                messageStatistics.put(messageKey, statistics);
                            }
                            if (messageKeyDetail != null) {
                                statisticsDetail = messageStatistics.get(messageKeyDetail);
                                if (statisticsDetail == null) {
                                    statisticsDetail = new MessageStatistics();
                                    messageStatistics.put(messageKeyDetail, statisticsDetail);
                                }
                            }
                           statistics.add(start);
                           if (statisticsDetail != null) {
                               statisticsDetail.add(start);
                           }
                        }
                    }
                } finally {
                    // Restores the previous value, usually null, so a pooled thread does not carry
                    // this caller into its next task.
                    sRemoteCaller.set(origCaller);
                }
            } catch (Throwable ex) {
                // Catches everything so a failure never escapes to the pooled mailman thread.
                getFeedbackChannel().error(sModule, "PostOffice thread caught exception.", ex);
            }
        }
    }

    /**
     * Outside a queued delivery this returns the shared "Local" internal caller, never null.
     */
    public static RemoteCallerInfo getRemoteCallerInfo() {
        RemoteCallerInfo info = sRemoteCaller.get();
        if (info == null) {
            info = sInternalRemoteCaller;
        }
        return info;
    }

    public static RemoteCallerInfo getInternalCallerInfo() {
        return sInternalRemoteCaller;
    }

    public Executor getOrderedAsyncExecutor() {
        return fPostOfficeHub.getAsyncExecutor();
    }

    public Executor getExceptionAsyncExecutor() {
        return fPostOfficeHub.getExceptionAsyncExecutor();
    }

    /**
     * Work given to this executor shares the mailman threads and queue with message delivery.
     */
    public Executor getUnorderedAsyncExecutor() {
        return fMailMen;
    }

    public synchronized int getActiveThreadCount() {
        return fActiveDeliveryThreads;
    }
    
    /**
     * The first call only turns statistics on and returns null. Later calls return copies taken
     * since the previous call and reset the live counters, keeping their keys.
     */
    public HashMap<String, MessageStatistics> getAndResetMessageStatistics() {
        HashMap<String, MessageStatistics> result = null;
        if (messageStatistics != null) {
            result = new HashMap<>();
            synchronized (messageStatistics) {
                for (Map.Entry<String, MessageStatistics> entry : messageStatistics.entrySet()) {
                    MessageStatistics stats = entry.getValue(); 
                    result.put(entry.getKey(), stats.cloneInst());
                    stats.reset();
                }
            }
        } else {
            messageStatistics = new HashMap<>();
        }
        return result;
    }
}
