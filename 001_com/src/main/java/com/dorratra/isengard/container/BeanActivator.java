/*
 * Owns one bean instance for a container and everything that bean registers with the messaging
 * layer. The constructor picks a post office and then creates and initialises the bean; the
 * container then calls activateBean to start it, and passivateBean to stop it. While alive, the
 * bean calls back into this activator to create services, sinks, pipes, registry subscriptions and
 * stream subscriptions. Each of these is recorded in one of the tracking collections here, so
 * stopServicesAndSubscriptions can close them all in one sweep. The inner StreamManager and
 * MessageServiceReference classes give the bean views onto this same state and the shared
 * publisher.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IStreamNotification;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.sink.RegisteredMessageSink;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BeanActivator {
	/**
	 * One static module tag serves every activator, so trace and debug output from all beans can
	 * be switched on or off together.
	 */
	private static Module sModule = new Module("BeanActivator");
	/**
	 * Either the container's own post office or a named one from the hub, chosen once in the
	 * constructor; every service, sink, pipe and subscription created here is registered through
	 * it.
	 */
	private PostOffice fPostOffice;
	/**
	 * Set by createBean and set back to null by passivateBean.
	 */
	private AIsengardBean fBean;

	private final IsengardBeanDescriptor fDescriptor;
	private final BeanContainerCore fCore;
	private final BeanPublisher fPublisher;

	/**
	 * Keyed by subscription name; removeSubscription(String) only looks here when the static map
	 * has no entry for that name.
	 */
	private final Map<String, DynamicBeanSubscription> fDynamicSubscriptions;
	/**
	 * Holds two kinds of entry: String keys map to RegisteredMessageStreamSubscriber and
	 * StreamSpecifier keys map to MessageStreamSubscriber. Sharing one map lets
	 * stopServicesAndSubscriptions close both kinds together.
	 */
	private final Map<Object, MessageStreamSubscriber> fStaticSubscriptions;
	private final Set<RegisteredMessageService<?>> fMessageServices;
	private final Set<RegisteredMessageSink<?>> fMessageSinks;
	private final Set<BeanStreamSubscription> fRegistrySubscriptions;
	/**
	 * Keyed by the caller's key, which destroyMessagePipe later uses to find and close the pipe.
	 */
	private final HashMap<Object, AAsyncMessagePipeEndpoint<?>> fMessagePipes;

	/**
	 * Assigned by the container from a counter that rises with each added bean; the container
	 * sorts on it in descending order so later beans stop first.
	 */
	int fStartupOrder;

	/**
	 * All collections and the publisher are built before createBean runs, because the bean's init
	 * may call back into the create methods, and a failed init closes whatever those collections
	 * hold.
	 */
	BeanActivator(BeanContainerCore core, int startupOrder, IsengardBeanDescriptor descriptor) throws BeanActivationException {
		fDescriptor = descriptor;
		fCore = core;
		fStartupOrder = startupOrder;

		String postOfficeName = fDescriptor.getPostOfficeName();
		// A null name means the bean shares the container's post office; any other name is looked
		// up at the hub, or created there.
		if (postOfficeName == null) {
			fPostOffice = fCore.getPostOffice();
		} else {
			fPostOffice = fCore.getPostOffice().getPostOfficeHub().getOrCreatePostOffice(postOfficeName); 
		}

		fDynamicSubscriptions = new HashMap<String, DynamicBeanSubscription>();
		fStaticSubscriptions = new HashMap<Object, MessageStreamSubscriber>();
		fMessageServices = new HashSet<RegisteredMessageService<?>>();
		fMessageSinks = new HashSet<RegisteredMessageSink<?>>();
		fRegistrySubscriptions = new HashSet<BeanStreamSubscription>();
		fMessagePipes = new HashMap<Object, AAsyncMessagePipeEndpoint<?>>();

		// The publisher is bound to the same post office as everything else this bean registers.
		fPublisher = new BeanPublisher(fPostOffice);

		createBean();
	}

	public AIsengardBean getBean() {
		return fBean;
	}

	private String getBeanClass() {
		return fDescriptor.getBeanClassName();
	}

	public PostOffice getPostOffice() {
		return fPostOffice;
	}

	public IModuleFeedbackChannel getFeedbackChannel() {
		return fCore.getFeedbackChannel(); 
	}

	private ClassLoader getClassLoader() {
		// The hub's default class loader is the one used to load the bean class named in the
		// descriptor.
		return getPostOffice().getPostOfficeHub().getDefaultClassloader();
	}

	BeanContainerCore getCore() {
		return fCore;
	}

	IsengardBeanDescriptor getBeanDescriptor() {
		return fDescriptor;
	}

	/**
	 * Checked exceptions from instantiation or init are wrapped in a BeanActivationException
	 * naming the descriptor; runtime exceptions are rethrown unchanged.
	 */
	private void createBean() throws BeanActivationException {
		try {
			getFeedbackChannel().trace(sModule, "Activating bean:" + fDescriptor.getInstanceName());
			Object preBean = fDescriptor.createBean(getClassLoader());
			if ( ! (preBean instanceof AIsengardBean ) ) {
				// An InstantiationException is thrown here so that the catch below wraps it like
				// any other checked failure.
				throw new InstantiationException("Bean class " + preBean.getClass().getName() + " is not implementation of AIsengardBean");
			}
			fBean = (AIsengardBean) preBean;
			// The flag stays false if init throws anything, including an Error. The finally block
			// then closes whatever the bean registered during init, and the exception keeps
			// propagating.
			boolean initialized = false;
			try {
				fBean.init(this, fDescriptor);
				initialized = true;
			} finally {
				if (!initialized) {
					stopServicesAndSubscriptions();
				}
			}
		} catch ( RuntimeException e ) {
			throw e;
		} catch (Exception e) {
			throw new BeanActivationException(fDescriptor, e);
		}
	}

	public IBeanStreamManager getStreamManager() {
		// Each call returns a new view, but every view works on this activator's subscription maps
		// and publisher.
		return new StreamManager();
	}

	/**
	 * The bean itself must implement IMessagePipeData, or the cast throws ClassCastException. The
	 * pipe is tracked so that passivation closes it.
	 */
	public <T> AAsyncMessagePipeEndpoint<T> createMessagePipe(Object key, Class<T> clazz) throws InvalidIsengardInterface {
		AAsyncMessagePipeEndpoint<T> pipe = new AAsyncMessagePipeEndpoint<T>(fPostOffice, clazz, (IMessagePipeData) fBean);
		fMessagePipes.put(key, pipe);
		return pipe;
	}

	public void destroyMessagePipe(Object key) {
		AAsyncMessagePipeEndpoint<?> pipe = fMessagePipes.remove(key);
		if (pipe != null) {
			pipe.close();
		}
	}

	/**
	 * A null securityGroups array opens the service to every group; otherwise access is limited to
	 * the listed groups. The bean is the handler. The service is tracked for closing at
	 * passivation, and the returned reference lets the caller unregister it earlier.
	 */
	public <T> IMessageServiceReference createMessageService(Class<T> interfaceClass, String serviceName, String[] securityGroups, boolean isGrouped) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
		RegisteredMessageService<T> bms = new RegisteredMessageService<T>(fPostOffice);
		if ( securityGroups == null ) {
			bms.allowAllGroupsToAccess();
		} else {
			bms.setGroupAccess(securityGroups);
		}
		bms.setGrouped(isGrouped);
		bms.registerService(interfaceClass, serviceName,  (IMessageService) fBean);
		fMessageServices.add(bms);
		return new MessageServiceReference<T>(bms);
	}

	public <T> IMessageServiceReference createMessageService(Class<T> interfaceClass, String[] securityGroups, boolean isGrouped) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
		// Uses the bean as the handler and passes no explicit service name through the
		// registration.
		return createMessageService( (IMessageService) fBean, interfaceClass, securityGroups, isGrouped);
	}

	/**
	 * Used by activateBean for each service the descriptor declares, as well as by the overload
	 * below.
	 */
	public <T> IMessageServiceReference createMessageService( MessageServiceRegistration<T> registration ) throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
		RegisteredMessageService<T> bms = new RegisteredMessageService<T>(fPostOffice);
		bms.registerMessageService(registration);
		fMessageServices.add(bms);
		return new MessageServiceReference<T>(bms);
	}

	public <T> IMessageServiceReference createMessageService(IMessageService handler, Class<T> interfaceClass, String[] securityGroups, boolean isGrouped) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
		return createMessageService( new MessageServiceRegistration<T>(handler, interfaceClass, null, securityGroups, isGrouped) );
	}

	public void destroyMessageService(Class<?> interfaceClass, String location) throws InvalidPathException, InvalidIsengardInterface, ConnectionException {
		// Computes the name the same way RegisteredMessageService does, then scans the tracked
		// services. The first match is removed and closed; if nothing matches, the call does
		// nothing.
		String serviceName = RegisteredMessageService.getServiceName(interfaceClass, location);
		RegisteredMessageService<?> service = null;
		for(RegisteredMessageService<?> s : fMessageServices) {
			if (s.getServiceInfo().getServiceName().equals(serviceName)) {
				service = s;
				break;
			}
		}
		if (service != null) {
			fMessageServices.remove(service);
			service.close();
		}
	}

	/**
	 * A null securityGroups array opens the sink to all groups. The sink is tracked so that
	 * passivation closes it.
	 */
	public <T> void createMessageSink(String sinkName, Class<T> interfaceClass, String[] securityGroups, ISinkNotification notification) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
		RegisteredMessageSink<T> bms = new RegisteredMessageSink<T>(fPostOffice, interfaceClass, sinkName, notification);
		if ( securityGroups == null ) {
			bms.allowAllGroupsToAccess();
		} else {
			bms.setGroupAccess(securityGroups);
		}
		fMessageSinks.add(bms);
	}

	public <T> void createMessageSink(Class<T> interfaceClass, String[] securityGroups) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
		// This unnamed form needs the bean to implement ISinkNotification, or the cast throws
		// ClassCastException.
		RegisteredMessageSink<T> bms = new RegisteredMessageSink<T>(fPostOffice, interfaceClass, (ISinkNotification) fBean);
		if ( securityGroups == null ) {
			bms.allowAllGroupsToAccess();
		} else {
			bms.setGroupAccess(securityGroups);
		}
		fMessageSinks.add(bms);
	}

	public void createRegistrySubscription(String subscriptionName) throws QuerySyntaxException, ConnectionException {
		// The activator passes itself to the subscription, which is tracked so that passivation
		// closes it.
		fRegistrySubscriptions.add(new BeanStreamSubscription(fPostOffice, subscriptionName, this));
	}

	//Called by bean container
	void activateBean() throws BeanActivationException {
		// Dependencies and interface checks come before start, so a bean that does not implement a
		// declared service interface fails without ever being started.
		fBean.checkDependencies();
		MessageServiceRegistration<?>[] messageServices = getBeanDescriptor().getMessageServices();
		for (MessageServiceRegistration<?> service : messageServices) {
			if ( ! service.getInterfaceClass().isInstance(fBean) ) {
				throw new BeanActivationException(fDescriptor, new ClassCastException(fBean.getClass().getName() + " does not implement " + service.getInterfaceClass().getName()));
			}
		}
		// A failure in start or in any service registration closes everything registered so far,
		// then surfaces as a BeanActivationException.
		try {
			fBean.start();
			try {
				for (MessageServiceRegistration<?> messageService : messageServices) {
					createMessageService(messageService);
				}
			} catch ( Exception e ) {
				// Services failed after start had already succeeded, so the bean is stopped. Any
				// error from stop is only logged, so the original exception is the one rethrown.
				try {
					fBean.stop();
				} catch (Throwable t) {
					getFeedbackChannel().error(t.toString());
				}
				throw e;
			}
		} catch (Exception t) {
			stopServicesAndSubscriptions();
			throw new BeanActivationException(fDescriptor, t);
		}
		// The publisher is only activated once the bean has started and all its declared services
		// are registered.
		fPublisher.activate();
	}


	/**
	 * Both branches need the bean to implement IMessageStream. Adding the same name twice replaces
	 * the earlier map entry.
	 */
	private void addSubscription(String subName, boolean dynamic) throws QuerySyntaxException, EntryNotFoundException, ConnectionException {
		if (dynamic) {
			if ( getFeedbackChannel().isTraceEnabled(sModule) ) {
				getFeedbackChannel().trace(sModule, "Registering:" + getInstanceName() + " for " + subName);
			}
			//Use the bean as the stream sink.
			DynamicBeanSubscription sub = null;
			// A dynamic subscription gets the bean both as the stream sink and as the bean.
			sub = new DynamicBeanSubscription(getPostOffice(), (IMessageStream) fBean, fBean, subName);
			fDynamicSubscriptions.put(subName, sub);
		} else {
			RegisteredMessageStreamSubscriber sub = new RegisteredMessageStreamSubscriber(fPostOffice);
			sub.subscribeTo(subName, (IMessageStream) fBean);
			fStaticSubscriptions.put(subName, sub);
		}
	}

	public void addSubscription(StreamSpecifier stream) throws ConnectionException {
		// The entry is keyed by the specifier itself, so removeSubscription(StreamSpecifier) needs
		// an equal specifier to find it.
		MessageStreamSubscriber sub = new MessageStreamSubscriber(fPostOffice);
		sub.subscribeTo(stream.getStreamAddress(), (IMessageStream) fBean);
		fStaticSubscriptions.put(stream, sub);
	}

	public void removeSubscription(StreamSpecifier stream) {
		MessageStreamSubscriber sub = fStaticSubscriptions.remove(stream);
		if (sub != null) {
			sub.close();
		}
	}

	private void removeSubscription(String subName) {
		// The cast holds because only the private addSubscription(String, boolean) puts String
		// keys into the static map, and it always stores a RegisteredMessageStreamSubscriber. An
		// unknown name falls through to the dynamic map and, if absent there too, is ignored.
		RegisteredMessageStreamSubscriber sub = (RegisteredMessageStreamSubscriber) fStaticSubscriptions.remove(subName);
		if (sub != null) {
			sub.close();
		} else {
			DynamicBeanSubscription dyn = fDynamicSubscriptions.remove(subName);
			if ( dyn != null ) {
				dyn.close();
			}
		}
	}

	String getInstanceName() {
		return fDescriptor.getInstanceName();
	}

	// handle creation & deletion of any streams
	public void newStreamAvailable(StreamSpecifier stream, RegistryEntry properties) {
		// Forwarded only when the bean implements IStreamNotification; otherwise the notice is
		// dropped.
		if ( fBean instanceof IStreamNotification ) {
			((IStreamNotification)fBean).streamAvailable(stream, properties);
		}
	}

	public void streamWentAway(StreamSpecifier stream, RegistryEntry properties) {
		if ( fBean instanceof IStreamNotification ) {
			((IStreamNotification)fBean).streamWentAway(stream, properties);
		}
	}

	//Called by bean container
	void passivateBean() {
		boolean debug = getFeedbackChannel().isDebugEnabled(sModule); 
		if (debug) {
			getFeedbackChannel().debug(sModule, "passivating bean:" + getInstanceName());
		}
		try {
			// A failure in stop is logged rather than rethrown, so cleanup always runs and the
			// container can go on passivating other beans.
			fBean.stop();
		} catch (Throwable t) {
			getFeedbackChannel().error("Caught Exception while passivating bean " + fBean);
			getFeedbackChannel().verbose(t);
		}
		stopServicesAndSubscriptions();
		// After this the activator no longer holds a bean.
		fBean = null;
	}

	/**
	 * Called after a failed init, after a failed activation and at passivation. Stream
	 * subscriptions close first, then registry subscriptions, services, sinks and pipes, and the
	 * publisher is deactivated last. Each collection is cleared after closing, so a second call
	 * finds nothing left to close.
	 */
	private void stopServicesAndSubscriptions() {
		boolean debug = getFeedbackChannel().isDebugEnabled(sModule); 
		for(DynamicBeanSubscription sub : fDynamicSubscriptions.values()) {
			sub.close();
		}
		fDynamicSubscriptions.clear();
		for(MessageStreamSubscriber sub : fStaticSubscriptions.values()) {
			sub.close();
		}
		fStaticSubscriptions.clear();
		for(BeanStreamSubscription sub : fRegistrySubscriptions)
			sub.close();
		fRegistrySubscriptions.clear();
		for(RegisteredMessageService<?> service : fMessageServices) {
			if (debug) {
				getFeedbackChannel().debug(sModule, "closing service: " + service.toString());
			}
			service.close();
		}
		fMessageServices.clear();
		for(RegisteredMessageSink<?> sink : fMessageSinks) {
			if (debug) {
				getFeedbackChannel().debug(sModule, "closing sink: " + sink.toString());
			}
			sink.close();
		}
		fMessageSinks.clear();
		for(AAsyncMessagePipeEndpoint pipe : fMessagePipes.values()) {
			if (debug) {
				getFeedbackChannel().debug(sModule, "closing pipe: " + pipe.toString());
			}
			pipe.close();
		}
		fMessagePipes.clear();
		fPublisher.deactivate();
	}

	public Object getSharedState(Object key) {
		// The shared state lives in the container core, so every bean in the same container sees
		// the same entries; access is synchronized there.
		return fCore.getSharedState(key);
	}

	public void setSharedState(Object key, Object value) {
		fCore.setSharedState(key, value);
	}

	public void receivePostOfficeNotification() {
		// Registers the bean itself for post office notifications.
		fPostOffice.addPostOfficeNotification(fBean);
	}


	/**
	 * View handed to the bean: subscription calls go to the activator's maps, and stream creation
	 * and publisher lookup go to the shared BeanPublisher.
	 */
	private class StreamManager implements IBeanStreamManager {

		public int getSubscriptionCount() {
			return fPublisher.getSubscriptionCount();
		}

		public void addSubscription(String stream, boolean dynamic) throws QuerySyntaxException, EntryNotFoundException, ConnectionException {
			BeanActivator.this.addSubscription(stream, dynamic);
		}

		public void removeSubscription(String stream) {
			BeanActivator.this.removeSubscription(stream);
		}

		public void createStream(String stream, Class clazz) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
			fPublisher.createStream(stream, clazz);
		}

		public void createStream(String stream, Class clazz, Map properties) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
			fPublisher.createStream(stream, clazz, properties);
		}

		public void removeStream(String stream) {
			fPublisher.removeStream(stream);
		}

		public Object getPublisher() {
			return fPublisher.getPublisher();
		}

		public Object getPublisher(String name) {
			return fPublisher.getPublisher(name);
		}

		public void addSubscription(StreamSpecifier stream) throws ConnectionException {
			BeanActivator.this.addSubscription(stream);
		}


		public void removeSubscription(StreamSpecifier stream) {
			BeanActivator.this.removeSubscription(stream);
		}
	}

	private class MessageServiceReference<T> implements IMessageServiceReference {

		private RegisteredMessageService<T> fRegisteredMessageService;

		public MessageServiceReference(RegisteredMessageService<T> bms) {
			fRegisteredMessageService = bms;
		}

		public void unregister() {
			// The service is removed from the tracking set before it is closed, so passivation
			// will not close it a second time.
			fMessageServices.remove(fRegisteredMessageService);
			fRegisteredMessageService.close();
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("BeanActivator[").append(fDescriptor).append("]").toString();
	}
}
