/*
 * Holds the beans of one named container. addBean builds a BeanActivator, activates it and stores
 * it by instance name; passivate stops all beans in reverse start order and then closes the
 * container's control service. At construction the container registers itself as an
 * IContainerControlService under its name, so a caller that obtains it through
 * getContainerControlService can invoke shutdownContainer. Adding, removing and updating beans,
 * and shared-state access, are synchronized on the container. Once the container has been
 * passivated, addBean refuses new beans.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.IsengardStrings;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BeanContainerCore implements IContainerControlService {

	/**
	 * Sorts by startup order, highest first. For example, orders 0, 1 and 2 become 2, 1 and 0, so
	 * the bean started last is stopped first, while beans it may depend on are still running.
	 */
	private static class BeanActivatorComparator implements Comparator<BeanActivator> {

		public int compare(BeanActivator bean1, BeanActivator bean2) {
			//Sort in reverse startup order
			return bean2.fStartupOrder - bean1.fStartupOrder;
		}

	}

	private static Module sModule = new Module("BeanContainerCore");


	private final PostOffice fPostOffice;
	/**
	 * Keyed by bean instance name; adding a second bean with the same name replaces the first.
	 */
	private final Map<String, BeanActivator> fBeans;
	private boolean fActive;
	private final RegisteredMessageService<IContainerControlService> fControlService;
	/**
	 * Incremented by each addBean call, even one that fails; it gives each activator its startup
	 * order.
	 */
	private int fOrder;
	/**
	 * Shared by all beans of this container through their activators; it is only read and written
	 * through the synchronized accessors below.
	 */
	private HashMap<Object, Object> fSharedState;
	private String fName;
	private IModuleFeedbackChannel fFeedback;

	public BeanContainerCore(PostOffice postOffice, String containerName) throws EntryAlreadyExistsException, InvalidPathException, ConnectionException {
		this (postOffice, containerName, null);
	}

	/**
	 * The container registers itself as the control service handler under containerName. An
	 * InvalidIsengardInterface here is treated as unexpected, because the interface is fixed. The
	 * class loader is used only to localise the debug message, and a null one falls back to this
	 * class's loader.
	 */
	public BeanContainerCore(PostOffice postOffice, String containerName, ClassLoader classLoader) throws EntryAlreadyExistsException, InvalidPathException, ConnectionException {
		fOrder = 0;
		fSharedState = new HashMap<Object, Object>();
		fPostOffice = postOffice;
		fFeedback = postOffice.getFeedbackChannel();
		fName = containerName;
		fBeans = new HashMap<String, BeanActivator>();
		try {
			fControlService = new RegisteredMessageService<IContainerControlService>(fPostOffice);
			fControlService.registerService(IContainerControlService.class, containerName, this);
		} catch (InvalidIsengardInterface e) {
			throw new UnexpectedExceptionError(e);
		}
		fActive = true;
		ClassLoader cl = classLoader == null ? getClass().getClassLoader() : classLoader;
		if (getFeedbackChannel().isDebugEnabled(sModule)) {
			IStringLocalizer localizer = IsengardStrings.getInstance(getFeedbackChannel(), cl).getStringLocalizer(); 
			getFeedbackChannel().debug(sModule, 
					localizer.IStringLocalizer_getFormattedLocalizedString("BEAN_CONTAINER_CORE_ACTIVATION", containerName));
		}
	}

	public static IContainerControlService getContainerControlService(PostOffice po, String containerName) throws ConnectionException {
		try {
			// A ServiceException from the lookup is rethrown as an unexpected error, while
			// ConnectionException passes through to the caller.
			return MessageServiceFactory.getService(po, IContainerControlService.class, containerName);
		} catch (ServiceException e) {
			throw new UnexpectedExceptionError(e);
		}
	}

	public synchronized boolean isActive() {
		return fActive;
	}

	public void passivate() {
		//Set active false and passivate beans in reverse startup order
		synchronized(this) {
			fActive = false;
		}
		// Passivation runs over a sorted copy of the beans, so the map is only cleared after every
		// bean has stopped.
		List<BeanActivator> beans = new LinkedList<BeanActivator>(fBeans.values());
		Collections.sort(beans, new BeanActivatorComparator());
		Iterator<BeanActivator> it = beans.iterator();
		while (it.hasNext()) {
			BeanActivator activator = it.next();
			activator.passivateBean();
		}
		fBeans.clear();
		beans.clear();
		Collections.sort(beans, new BeanActivatorComparator());
		it = beans.iterator();
		while (it.hasNext()) {
			BeanActivator activator = it.next();
			activator.passivateBean();
		}
		beans.clear();
		fControlService.close();
		fActive = false;
	}

	/**
	 * Unknown names are ignored. This helper does not remove the entry, so callers must do that
	 * themselves.
	 */
	private void passivateBean(String name) {
		BeanActivator activator = fBeans.get(name);
		if (activator != null) {
			activator.passivateBean();
		}
	}

	public synchronized void addBean(IsengardBeanDescriptor bean) throws BeanActivationException {
		if (!fActive) {
			throw new BeanActivationException("Container Closed");
		}
		// The activator's constructor creates and initialises the bean, and activateBean starts
		// it. If either throws, nothing is stored in the map.
		BeanActivator activator = new BeanActivator(this, fOrder++, bean);
		activator.activateBean();
		BeanActivator oldBean = fBeans.put(bean.getInstanceName(), activator);
		// When a bean with the same name already existed, the new one is fully started before the
		// old one is stopped, so both run briefly.
		if (oldBean != null) {
			oldBean.passivateBean();
		}
	}

	/**
	 * A missing bean is reported as an IsengardException, which is wrapped in a
	 * BeanUpdateException just like any IsengardException thrown by the bean's own update.
	 */
	public synchronized Object updateBean(IsengardBeanDescriptor bean, Object data) throws BeanUpdateException {
		try {
			BeanActivator activator = fBeans.get(bean.getInstanceName());
			if (activator == null) {
				throw new IsengardException("Bean not found: " + bean.getInstanceName());
			}
			return activator.getBean().updateInstanceData(data);
		} catch (IsengardException e) {
			throw new BeanUpdateException(e);
		}
	}

	/**
	 * Stops the bean first, then drops it from the map; a name that is not present is a no-op.
	 */
	public synchronized void removeBean(IsengardBeanDescriptor bean) {
		String beanName = bean.getInstanceName();
		passivateBean(beanName);
		fBeans.remove(beanName);
	}

	public PostOffice getPostOffice() {
		return fPostOffice;
	}

	public IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

	//IContainerControlService 
	public void shutdownContainer() {
		passivate();
	}

	public synchronized Object getSharedState(Object key) {
		return fSharedState.get(key);
	}

	public synchronized void setSharedState(Object key, Object value) {
		fSharedState.put(key, value);
	}

	public String getName() {
		return fName;
	}
}
