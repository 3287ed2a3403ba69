/*
 * Registers the model's basket listener with the construct tracking manager and keeps the returned
 * registration in a CloseableTracker. Reset and teardown can then drop the registration by closing
 * everything tracked. reset closes the registration, resets the superclass, and registers again
 * with rewind. Which constructs are accepted is decided by the filter, through
 * isValidConstructAsync.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.CloseableTracker;

/**
 * Construct table model that listens to the broadcasts of a construct tracking manager and
 * only shows the constructs accepted by its filter.
 */
public class ListeningConstructTableModel extends ConstructTableModel {
	private static final long serialVersionUID = 8693268919439792767L;

	private final AConstructTrackingConsoleManager fConstructTrackingManager;

	private final IConstructFilter fConstructFilter;

	private final CloseableTracker fCloseableTracker;

	/**
	 * The tracker is created before startListening can run, because that method adds the
	 * registration to it. With false, the caller must call startListening later.
	 */
	protected ListeningConstructTableModel(
		IGenericServices genericServices,
		AConstructTrackingConsoleManager constructTrackingManager,
		IConstructFilter constructFilter,
		boolean startListeningImmediately,
		boolean showBundle,
		boolean showDomain) {
		super(genericServices, showBundle, showDomain);
		fCloseableTracker = new CloseableTracker(genericServices.IGenericServices_getModuleFeedback());
		fConstructTrackingManager = constructTrackingManager;
		fConstructFilter = constructFilter;
		if (startListeningImmediately) {
			startListening();
		}
	}

	public ListeningConstructTableModel(
		IGenericServices genericServices,
		AConstructTrackingConsoleManager constructTrackingManager,
		IConstructFilter constructFilter,
		boolean showBundle,
		boolean showDomain) {
		this(genericServices, constructTrackingManager, constructFilter, true /* start listening immediately */, showBundle, showDomain);
	}

	/**
	 * Closing the tracked registration first stops broadcasts before the superclass tears down its
	 * state.
	 */
	public void tearDownConstructTableModel() {
		fCloseableTracker.closeAll();
		super.tearDownConstructTableModel();
	}

	/**
	 * The old registration is closed before the superclass reset and a new one is made afterwards,
	 * so the cleared model does not get events from the old registration.
	 */
	public void reset() {
		fCloseableTracker.closeAll();
		super.reset();
		startListening();
	}

	/**
	 * Delegates to the filter given at construction, with no further test of its own.
	 */
	protected boolean isValidConstructAsync(AThornhillConstruct construct) {
		return getConstructFilter().IConstructFilter_isValidConstruct(construct);
	}

	private IConstructFilter getConstructFilter() {
		return fConstructFilter;
	}

	/**
	 * Registers the basket listener with rewind; the registration is closed on reset and teardown.
	 */
	protected void startListening() {
		fCloseableTracker.addCloseable(fConstructTrackingManager.addBroadcastListenerWithRewind(getBasketListener()));
	}

}
