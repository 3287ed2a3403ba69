/*
 * Keeps a sorted Swing list model of constructs in step with construct-tracking notices. Each
 * notice has a Sync and an Async form, and each maps onto the matching insert, remove, clear or
 * changed call of SynchronizedListModel. Inserts and changes are ordered by one comparator built
 * from the manager's collator and string localizer. In the Async insert and change paths, a
 * dashboard whose current descriptor is not individually active is skipped or dropped. Any
 * exception thrown by that check is swallowed, and the construct is then handled like any other.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.ui.swing.IListeningListModel;
import com.dorratra.ui.swing.SynchronizedListModel;

import java.util.Comparator;

public class ConstructListModel <D extends IDescriptor> extends SynchronizedListModel implements IListeningListModel   {


	private static final long serialVersionUID = 4969404256622156759L;
	/**
	 * Built once in the constructor and passed to every sorted insert and change, so all positions
	 * are decided by the same ordering.
	 */
	private final Comparator fComparator;


	public ConstructListModel(AConstructTrackingConsoleManager constructTrackingManager) {
		fComparator = new ThornhillObjectComparator(constructTrackingManager.getCollator(),
													constructTrackingManager.getStringLocalizer());
	}

	public void noticeConstructAvailableSync(AThornhillConstruct construct) {
		sortedInsertElementSync(construct, fComparator);
	}

	public void noticeConstructAvailableAsync(AThornhillConstruct construct) {
		try {
			// Only the Async insert path filters dashboards. The Sync insert path adds every
			// construct, active or not.
			if (construct instanceof ThornhillDashboard) {
				ThornhillDashboard dashboardConstruct = (ThornhillDashboard) construct;
				if (!dashboardConstruct.getCurrentESEDashboardDescriptor().isIndividuallyActive()) {
					return;
				}
			}
		} catch (Exception e) {
		}
		
		sortedInsertElementAsync(construct, fComparator);
	}

	public void noticeConstructDisappearedSync(AThornhillConstruct construct) {
		removeElementSync(construct);
	}

	public void noticeConstructDisappearedAsync(AThornhillConstruct construct) {
		removeElementDisregardResultAsync(construct);
	}

	public void noticeConstructsResetSync() {
		clearSync();
	}

	public void noticeConstructsResetAsync() {
		clearAsync();
	}

	public void noticeConstructChangedSync(AThornhillConstruct construct) {
		handleElementChangedSync(this, construct, fComparator);
	}

	public void noticeConstructChangedAsync(AThornhillConstruct construct) {
		try {
			if (construct instanceof ThornhillDashboard) {
				ThornhillDashboard dashboardConstruct = (ThornhillDashboard) construct;
				if (!dashboardConstruct.getCurrentESEDashboardDescriptor().isIndividuallyActive()) {
					// Removal uses the Sync form even on this Async path, and the return skips the
					// changed handling for the dashboard.
					removeElementSync(dashboardConstruct);
					return;
				}
			}
		} catch (Exception e) {
		}
		
		handleElementChangedAsync(this, construct, fComparator);

	}
	
	public void noticeConstructDescriptorChangedAsync(AThornhillConstruct construct, D previousDescriptor){
		// A null previous descriptor means no changed notice is sent.
		if (previousDescriptor != null){
			noticeConstructChangedAsync(construct);
		}
	}

	@Override
	public void teardown() {
	
	}


}
