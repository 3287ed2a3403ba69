package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.util.ILiveDataServices;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.ICloseable;

/**
 * ScopedDataViewerServices is a delegating IDataViewerServices implementation that creates scoped DataProviderTracker and
 * SubscriptionSetMonitor instances.  These instances are scoped in that they are closed, when a given ScopedDataViewerServices 
 * instance is reset via {@link #reset()} or permanently closed when a given ScopedDataViewerServices 
 * instance is torn down via {@link #teardown()}.  
 */
public class ScopedDataViewerServices extends DelegatingDataViewerServices {

	/**
	 * Holds every tracker and monitor handed out by this instance, so reset() and teardown() can
	 * close them together.
	 */
	private final CloseableTracker fCloseableTracker;
	
	/**
	 * Creates a new ScopedDataViewerServices that operates on the given IGenericServices 
	 * instance and IDataViewerServices instance.
	 * @param genericServices not null
	 * @param services not null
	 */
	public ScopedDataViewerServices(final IGenericServices genericServices, final IDataViewerServices services) {
		super(services);
		fCloseableTracker = new CloseableTracker(genericServices.IGenericServices_getModuleFeedback());
	}

	@Override
	public IDataProviderTracker IDataViewerServices_createDataProviderTracker(MetricDataSource dataProvider) {
		// The torn-down check and the registration happen under one lock. Without it, a teardown
		// between the two steps could leave a live tracker that is never closed.
		synchronized (fCloseableTracker.getSynchronizationLock()) {
			if (fCloseableTracker.isTorndown()) {
				// After teardown(), callers still get a non-null tracker, but it is not tracked by
				// this instance.
				return new DummyDataProviderTracker();
			}
			
			final IDataProviderTracker tracker = super.IDataViewerServices_createDataProviderTracker(dataProvider);
			
			// A null tracker from the delegate is returned unchanged and never registered.
			if (tracker != null) {
				fCloseableTracker.addCloseable(new DataProviderTrackerCloseableAdapter(tracker));
			}
			
			return tracker;
		}
	}

	@Override
	public ILiveDataServices IDataViewerServices_getLiveDataServices() {
		// Each call returns a new wrapper. Every monitor it creates is still scoped to this
		// instance.
		return new ILiveDataServices() {

			@Override
			public ISubscriptionSetMonitor ILiveDataServices_createSubscriptionSetMonitor() {
				synchronized (fCloseableTracker.getSynchronizationLock()) {
					if (fCloseableTracker.isTorndown()) {
						// After teardown(), the monitor is still created and returned non-null,
						// but it is torn down before the caller sees it.
						final ISubscriptionSetMonitor monitor = ScopedDataViewerServices.super.IDataViewerServices_getLiveDataServices().ILiveDataServices_createSubscriptionSetMonitor();
						monitor.ISubscriptionSetMonitor_teardown();
						return monitor;
					} else {
						final ISubscriptionSetMonitor monitor = ScopedDataViewerServices.super.IDataViewerServices_getLiveDataServices().ILiveDataServices_createSubscriptionSetMonitor();
						// Registered under the same lock as the torn-down check, so a concurrent
						// teardown() cannot miss it.
						fCloseableTracker.addCloseable(new SubscriptionSetMonitorCloseableAdapter(monitor));
						return monitor;
					}
				}

			}
		};
	}
	
	/**
	 * Closes all ICloseable instances this ScopedDataViewerServices created via {@link #IDataViewerServices_createDataProviderTracker(MetricDataSource)}
	 * and Closes all ICloseable instances this ScopedDataViewerServices created via {@link ILiveDataServices#ILiveDataServices_createSubscriptionSetMonitor()}.  After this method has been 
	 * called, {@link #IDataViewerServices_createDataProviderTracker(MetricDataSource)} returns dummy trackers and
	 * {@link ILiveDataServices#ILiveDataServices_createSubscriptionSetMonitor()} returns monitors that are already torn down.
	 */
	public void teardown() {
		// Permanent: all closeables are closed, and later trackers and monitors are created in
		// their inert form.
		fCloseableTracker.teardown();		
	}
	
	/**
	 * Closes all ICloseable instances this ScopedDataViewerServices created via {@link #IDataViewerServices_createDataProviderTracker(MetricDataSource)}
	 * and Closes all ICloseable instances this ScopedDataViewerServices created via {@link ILiveDataServices#ILiveDataServices_createSubscriptionSetMonitor()}.  The object can reused to 
	 * hand out new ICloseable instances.
	 * 
	 * @see #teardown()
	 */
	public void reset() {
		// Closes everything handed out so far. New trackers and monitors are still registered
		// afterwards.
		fCloseableTracker.closeAll();		
	}
	
	private class DataProviderTrackerCloseableAdapter implements ICloseable {

		private final IDataProviderTracker fDataProviderTracker;

		public DataProviderTrackerCloseableAdapter(IDataProviderTracker dpTracker) {
			fDataProviderTracker = dpTracker;
		}

		public void close() {
			// Closing a tracker means it stops tracking.
			fDataProviderTracker.IDataProviderTracker_stopTracking();
		}
	}
	
	private class SubscriptionSetMonitorCloseableAdapter implements ICloseable {

		private final ISubscriptionSetMonitor fMonitor;

		public SubscriptionSetMonitorCloseableAdapter(ISubscriptionSetMonitor monitor) {
			fMonitor = monitor;
		}

		public void close() {
			// Closing a monitor tears it down.
			fMonitor.ISubscriptionSetMonitor_teardown();
		}
	}
	
}
