package com.dorratra.isengard.container.beans;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.BeanActivator;
import com.dorratra.isengard.container.IBeanStreamManager;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.container.UnresolvedDependenciesException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postoffice.RemoteCallerInfo;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.ALifeCycle;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

/**
 * An abstract class for enterprise beans to derive from.
 */
public abstract class AIsengardBean extends ALifeCycle implements IPostOfficeNotification {

    private IsengardBeanDescriptor fBeanDescriptor;
    private Module                 fModule;
    /**
     * Stays null until init is called. Every method that delegates to the activator (shared state,
     * post office, feedback, services, sinks, pipes, streams) may only be used after init.
     */
    private BeanActivator          fBeanActivator;

    /**
     * Creates a bean and creates the bean's logging module.
     */
    public AIsengardBean() {
        // createModule is overridable and runs inside this constructor, before any subclass field
        // initializers. An override must not depend on subclass state, and it must not return
        // before createModuleName has produced a name.
        fModule = createModule(createModuleName());
    }

    /**
     * Activates a bean before Isengard begins distributing messages to it.
     * 
     * @throws Exception
     *             is thrown in case of error.
     */
    public abstract void activate() throws Exception;

    /**
     * Passivates a bean before Isengard begins removing the bean from the
     * container.
     */
    public void passivate() {}

    /**
     * Checks that all dependencies of this bean are satisfied.
     * 
     * @throws UnresolvedDependenciesException
     */
    public void checkDependencies() throws UnresolvedDependenciesException {}

    /**
     * Standard implementation of abstract {@link #doStart()}. Calls
     * {@link #activate()}. All user-defined startup activity should occur in
     * the {@link #activate()} method.
     */
    protected final void doStart() throws Exception {
        // Final, so activate is the only start step. Subclasses put startup work there rather than
        // overriding doStart.
        activate();
    }

    /**
     * Standard implementation of abstract {@link #doStop()}. Calls
     * {@link #passivate()}. All user-defined shutdown activity should occur in
     * the {@link #passivate()} method.
     */
    protected final void doStop() throws Exception {
        // Final, so passivate is the only stop step.
        passivate();
    }

    /**
     * Returns true if this bean is using the given object. Should be
     * overridden by any bean which uses objects from other beans.
     * 
     * @return true if this bean is referencing the given object.
     */
    public boolean isReferencingObject(Object objectToDelete) {
        return false;
    }

    /**
     * An Isengard bean can override this method to clean up resources it owns.
     */
    public void destroy() {}

    /**
     * Returns the shared state variable associated with the given key.
     * 
     * @param key
     *            the key-id of the state variable.
     */
    public final Object getSharedState(Object key) {
        return fBeanActivator.getSharedState(key);
    }

    /**
     * Sets the shared state variable associated with the given key to
     * <code>value</code>.
     * 
     * @param key
     *            the key-id of the state variable being stored.
     */
    public final void setSharedState(Object key, Object value) {
        fBeanActivator.setSharedState(key, value);
    }

    /**
     * Initializes the bean with its activator and descriptor.
     */
    public final void init(BeanActivator helper, IsengardBeanDescriptor beanDescriptor) {
        // Only stores references and checks neither argument. Both fields are replaced if init is
        // called again.
        fBeanDescriptor = beanDescriptor;
        fBeanActivator = helper;
    }

    /**
     * UpdateInstanceData sets the new instance data for the Bean, and notifies the
     * Bean via a callback to
     * instanceDataChanged()
     * 
     * @param instanceData
     *            the new instance data which will be used for this bean.
     *            The instance data can be retrieved by using the getBeanDescriptor()
     *            method.
     * @return the old instance data.
     */
    public final Object updateInstanceData(Object instanceData) throws IsengardException {
        // The order matters. The old data is read before the setter runs, and the callback runs
        // after it. So instanceDataChanged sees the new data through getBeanDescriptor and the old
        // data as its argument. If the callback throws, the descriptor keeps the new data and no
        // old value is returned.
        Object oldInstanceData = getBeanDescriptor().getInstanceData();
        getBeanDescriptor().setInstanceData(instanceData);
        instanceDataChanged(oldInstanceData);
        return oldInstanceData;
    }

    /**
     * Returns this bean's post office.
     */
    protected final PostOffice getPostOffice() {
        return fBeanActivator.getPostOffice();
    }

    /**
     * Forwards a post office notification to the bean activator.
     */
    public void receivePostOfficeNotification() {
        fBeanActivator.receivePostOfficeNotification();
    }

    /**
     * Get the post office asynchronous ordered executor.
     * 
     * @see com.dorratra.isengard.postoffice.PostOffice#getOrderedAsyncExecutor
     */
    protected Executor getOrderedAsyncExecutor() {
        return getPostOffice().getOrderedAsyncExecutor();
    }

    /**
     * Get the post office asynchronous unordered executor.
     * 
     * @see com.dorratra.isengard.postoffice.PostOffice#getUnorderedAsyncExecutor
     */
    protected Executor getUnorderedAsyncExecutor() {
        return getPostOffice().getUnorderedAsyncExecutor();
    }

    /**
     * Returns this bean's feedback channel.
     */
    protected final IModuleFeedbackChannel getFeedbackChannel() {
        return fBeanActivator.getFeedbackChannel();
    }

    /**
     * Creates a module with the given name.
     */
    protected Module createModule(String moduleName) {
        CheckParameter.notNull("Module Name", moduleName);
        return new Module(moduleName);
    }

    /**
     * Notifies the bean that its instance data has changed.
     */
    protected void instanceDataChanged(Object oldInstanceData) throws IsengardException {}

    /**
     * Creates and publishes this bean as a message service implementing the
     * given interface, accessible via the given service name.
     * 
     * @param postOfficeInterface
     */
    protected final <T> IMessageServiceReference createMessageService2(Class<T> postOfficeInterface, String serviceName,
                    String[] securityGroups) throws EntryAlreadyExistsException,
                    InvalidPathException, InvalidIsengardInterface,
                    ConnectionException {
        // The cast requires this bean to implement IMessageService. Otherwise it fails with
        // ClassCastException before anything is registered.
        return createMessageService(new MessageServiceRegistration((IMessageService)this, postOfficeInterface,
                        serviceName, securityGroups));
    }

    @Deprecated
    protected final <T> void createMessageService(Class<T> interfaceClass, String relativeServiceName,
                    String[] securityGroups) throws EntryAlreadyExistsException, InvalidPathException,
                    InvalidIsengardInterface, ConnectionException {
        // The deprecated form drops the returned reference, so callers get nothing to hold.
        createMessageService2(interfaceClass, relativeServiceName, securityGroups);
    }

    /**
     * Creates and publishes this bean as a message service implementing the
     * given interface.
     * 
     * @param serviceInterface
     */
    protected final <T> IMessageServiceReference createMessageService2(Class<T> serviceInterface, String[] securityGroups)
                    throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface,
                    ConnectionException {
        // A null service name registers the service under its interface alone. The deprecated
        // destroyMessageService(Class) also passes null.
        return createMessageService(new MessageServiceRegistration((IMessageService)this, serviceInterface, null,
                        securityGroups));
    }

    @Deprecated
    protected final <T> void createMessageService(Class<T> interfaceClass, String [] securityGroups)
                    throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface,
                    ConnectionException {
        createMessageService2(interfaceClass, securityGroups);
    }

    /**
     * Creates and publishes the given message service implementation for the
     * given interface.
     * 
     * @param serviceImplementation
     */
    protected final <T> IMessageServiceReference createMessageService2(IMessageService serviceImplementation,
                    Class<T> serviceInterface, String[] securityGroups) throws EntryAlreadyExistsException,
                    InvalidPathException, InvalidIsengardInterface,
                    ConnectionException {
        return createMessageService(new MessageServiceRegistration(serviceImplementation, serviceInterface, null,
                        securityGroups));
    }

    @Deprecated
    protected final <T> void createMessageService(IMessageService serviceImplementation, Class<T> interfaceClass,
                    String [] securityGroups) throws EntryAlreadyExistsException, InvalidPathException,
                    InvalidIsengardInterface, ConnectionException {
        createMessageService2(serviceImplementation, interfaceClass, securityGroups);
    }

    /**
     * Every create overload ends here with one registration object.
     */
    protected final <T> IMessageServiceReference createMessageService(MessageServiceRegistration<T> messageService)
                    throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface,
                    ConnectionException {
        return fBeanActivator.createMessageService(messageService);
    }

    @Deprecated
    protected final <T> void destroyMessageService(Class<T> interfaceClass, String relativeServiceName)
                    throws InvalidPathException, InvalidIsengardInterface, ConnectionException {
        fBeanActivator.destroyMessageService(interfaceClass, relativeServiceName);
    }

    @Deprecated
    protected final <T> void destroyMessageService(Class<T> interfaceClass)
                    throws InvalidPathException, InvalidIsengardInterface, ConnectionException {
        fBeanActivator.destroyMessageService(interfaceClass, null);
    }

    /**
     * Creates and publishes a grouped message service implementing the given
     * interface, accessible via the given name.
     */
    protected final <T> void createGroupedMessageService(Class<T> interfaceClass, String name, String[] securityGroups)
                    throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface,
                    ConnectionException {
        // The trailing true marks the service as grouped. Unlike the registration-based overloads,
        // this returns no reference.
        fBeanActivator.createMessageService(interfaceClass, name, securityGroups, true);
    }

    /**
     * Creates an Isengard asynchronous sink. This sink can then have subscriptions
     * added to it.
     * 
     * @param sinkName
     *            the name of the sink.
     * @param interfaceClass
     *            the object type of the tokens you are receiving
     * @param notification
     *            interface to receive processed messages from this sink.
     */
    protected final <T> void createMessageSink(String sinkName, Class<T> interfaceClass, String[] securityGroups,
                    ISinkNotification notification) throws EntryAlreadyExistsException, InvalidPathException,
                    InvalidIsengardInterface, ConnectionException {
        fBeanActivator.createMessageSink(sinkName, interfaceClass, securityGroups, notification);
    }

    /**
     * @see #createMessageSink
     */
    protected final <T> void createMessageSink(Class<T> interfaceClass, String[] securityGroups)
                    throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface,
                    ConnectionException {
        fBeanActivator.createMessageSink(interfaceClass, securityGroups);
    }

    /**
     * Creates a registry subscription with the given name.
     * 
     * @param subscriptionName
     *            the name of the subscription.
     * @throws ConnectionException
     * @throws QuerySyntaxException
     */
    protected final void createRegistrySubscription(String subscriptionName) throws QuerySyntaxException,
                    ConnectionException {
        fBeanActivator.createRegistrySubscription(subscriptionName);
    }

    /**
     * Returns this bean's module.
     */
    protected Module getModule() {
        return fModule;
    }

    /**
     * Returns the RemoteCallerInfo for the current method invocation via an
     * Isengard post office.
     * 
     * @return the RemoteCallerInfo
     */
    protected final RemoteCallerInfo getRemoteCallerInfo() {
        // Static lookup tied to the invocation in progress, not to this bean's fields.
        return PostOffice.getRemoteCallerInfo();
    }

    /**
     * Returns the bean descriptor for this bean.
     */
    protected final IsengardBeanDescriptor getBeanDescriptor() {
        return fBeanDescriptor;
    }

    protected final IBeanStreamManager getBeanPublisher() {
        return fBeanActivator.getStreamManager();
    }

    protected final int getSubscriptionCount() {
        // Counted by the stream manager, not by this bean.
        return getBeanPublisher().getSubscriptionCount();
    }

    /**
     * Create a message pipe for outgoing message communication.
     */
    protected final <T> AAsyncMessagePipeEndpoint<T> createMessagePipe(Object key, Class<T> clientInterface)
                    throws InvalidIsengardInterface {
        return fBeanActivator.createMessagePipe(key, clientInterface);
    }

    /**
     * Destroy a previously created message pipe.
     */
    protected final void destroyMessagePipe(Object key) {
        fBeanActivator.destroyMessagePipe(key);
    }

    /**
     * Creates a new publish stream for the given message type.
     */
    protected final <T> void publishToStream(String stream, Class<T> messageType)
                    throws EntryAlreadyExistsException, InvalidIsengardInterface,
                    ConnectionException {
        fBeanActivator.getStreamManager().createStream(stream, messageType);
    }

    /**
     * Subscribes to a publish stream.
     */
    protected final void subscribeToStream(String stream) throws EntryNotFoundException,
                    ConnectionException {
        try {
            // false means the name is matched literally, not as a pattern. The query-syntax
            // exception is converted to an unchecked error so this method need not declare it.
            fBeanActivator.getStreamManager().addSubscription(stream, false);
        }
        catch (QuerySyntaxException e) { // can't happen
            throw new UnexpectedExceptionError(e);
        }
    }

    /**
     * Subscribes a bean to all publish streams matching the given regular
     * expression.
     */
    protected final void subscribeToMatchingStreams(String streamRegex) throws QuerySyntaxException,
                    EntryNotFoundException, ConnectionException {
        // true treats the argument as a regular expression. A malformed pattern reaches the caller
        // as QuerySyntaxException.
        fBeanActivator.getStreamManager().addSubscription(streamRegex, true);
    }

    /**
     * Subscribes an application-created stream specifier to a publish stream.
     */
    protected final void addSubscription(StreamSpecifier ss) throws ConnectionException {
        fBeanActivator.getStreamManager().addSubscription(ss);
    }

    /**
     * Creates a publish stream allowing stream creation options to be
     * specified.
     * 
     * @see com.dorratra.isengard.container.IBeanStreamManager
     * @see #publishToStream(String, Class)
     */
    protected final <T> void createStream(String streamName, Class<T> registeredType, Map streamOptions)
                    throws EntryAlreadyExistsException, ClassNotFoundException, InvalidIsengardInterface,
                    ConnectionException {
        fBeanActivator.getStreamManager().createStream(streamName, registeredType, streamOptions);
    }

    /**
     * Removes a subscription to a given publish stream (may be a pattern which
     * was used to add the subscription).
     */
    protected final void removeSubscription(String streamName) {
        // Pass the same string used to add the subscription. For a pattern subscription that is
        // the pattern, not a matched stream name.
        fBeanActivator.getStreamManager().removeSubscription(streamName);
    }

    /**
     * Removes the stream from the system.
     */
    protected final void removeStream(String streamName) {
        fBeanActivator.getStreamManager().removeStream(streamName);
    }

    @Deprecated
    protected final <T> T getService(Class<T> serviceInterface, MessageServiceInfo serviceInfo) {
        return MessageServiceFactory.getService(getPostOffice(), serviceInterface, serviceInfo);
    }

    @Deprecated
    protected final <T> T getMessageServiceSafe(Class<T> serviceInterface) {
        try {
            // Catching Exception also covers runtime exceptions. Any failure surfaces as
            // UnexpectedExceptionError, never as a checked exception.
            return getMessageService(serviceInterface);
        }
        catch (Exception e) {
            throw new UnexpectedExceptionError(e);
        }
    }

    @Deprecated
    protected final <T> T getMessageService(Class<T> serviceInterface) throws ConnectionException, ServiceException {
        return MessageServiceFactory.getService(getPostOffice(), serviceInterface);
    }

    @Deprecated
    protected final <T> T getServiceSafe(Class<T> serviceInterface, String lookupName) {
        try {
            // Same wrapping as getMessageServiceSafe, for the named lookup.
            return getService(serviceInterface, lookupName);
        }
        catch (Exception e) {
            throw new UnexpectedExceptionError(e);
        }
    }

    @Deprecated
    protected final <T> T getServiceSafe(Class<T> serviceInterface) {
        // Delegates the "safe" behaviour to the factory instead of wrapping here.
        return MessageServiceFactory.getServiceSafe(getPostOffice(), serviceInterface);
    }

    @Deprecated
    protected final <T> T getService(Class<T> serviceInterface, String lookupName) throws ConnectionException,
                    ServiceException {
        return MessageServiceFactory.getService(getPostOffice(), serviceInterface, lookupName);
    }

    /**
     * Get the publisher for this bean.
     * 
     * @return The publisher for this bean.
     */
    protected final Object getPublisher() {
        return fBeanActivator.getStreamManager().getPublisher();
    }

    /**
     * Returns the publisher for the specified stream.
     * @param stream the stream name.
     * @return the publisher.
     */
    protected final Object getPublisher(String stream) {
        return fBeanActivator.getStreamManager().getPublisher(stream);
    }

    /**
     * Creates the module name for this bean. Uses the bean's simple class name.
     */
    protected String createModuleName() {
        // Takes the text after the last dot. "com.example.FooBean" gives "FooBean", and a nested
        // "a.b.Outer$Inner" gives "Outer$Inner". A name with no dot gives -1 + 1 = 0, so the whole
        // name is kept.
        String className = getClass().getName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * @see com.dorratra.isengard.postoffice.IPostOfficeNotification#postOfficeAdded
     */
    public void postOfficeAdded(PostOfficeSpecifier specifier) {}

    /**
     * @see com.dorratra.isengard.postoffice.IPostOfficeNotification#postOfficeRemoved
     */
    public void postOfficeRemoved(PostOfficeSpecifier specifier) {}
}
