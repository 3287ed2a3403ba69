/*
 * Abstract drop target helper that accepts drags offered in the generic Thornhill data flavor,
 * then vets every dragged Thornhill item. An item's type must be in the configured set, and the
 * gizmo its ID names must resolve through the user interface and pass the construct filter. Any
 * failing item rejects the whole drag. Every drag is treated as non-local, so no locally dropped
 * action is supplied.
 */
package com.dorratra.introscope.console.thornhill.ui.dnd;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillDataFlavor;
import com.dorratra.introscope.console.thornhill.ui.util.DummyConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.datatransfer.TransferableSetDataFlavor;
import com.dorratra.ui.dnd.AExtendedDropTargetConspirator;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public abstract class ADomainAwareLocalityAgnosticDropTargetConspirator extends
		AExtendedDropTargetConspirator {
	private IConstructFilter fFilter;
	private ThornhillUserInterface fThornhillUI;
	/**
	 * A set built from the constructor array, so duplicate types collapse and order does not
	 * matter.
	 */
	private final Set<ItemType> fInterestingItemTypes;
	
	public ADomainAwareLocalityAgnosticDropTargetConspirator(
			ExtendedActionMonitor extendedActionMonitor, ItemType[] interestingItemTypes, boolean acceptMultipleItems,
			JComponent component, IConstructFilter filter, ThornhillUserInterface thornhillUI) {
		// Only the generic Thornhill flavor is registered with the base class as acceptable.
		super(extendedActionMonitor,
				new DataFlavor[] { ThornhillDataFlavor.getGenericDataFlavor() },
				acceptMultipleItems, component);
		fFilter = filter;
		fThornhillUI = thornhillUI;
		fInterestingItemTypes = new HashSet<ItemType>(Arrays.asList(interestingItemTypes));
	}
	
	public ADomainAwareLocalityAgnosticDropTargetConspirator(
			ExtendedActionMonitor extendedActionMonitor, ItemType[] interestingItemTypes, boolean acceptMultipleItems,
			JComponent component, ThornhillUserInterface thornhillUI) {
		// Convenience form that passes a DummyConstructFilter built with true in place of a caller
		// filter.
		this(extendedActionMonitor, interestingItemTypes, acceptMultipleItems, component, new DummyConstructFilter(true), thornhillUI);
	}
	
	private boolean interestedInItemType(ItemType itemType) {
		return fInterestingItemTypes.contains(itemType);
	}

	@Override
	public boolean IExtendedDropTargetConspirator_isInterested(Component component, Point targetComponentLocation, TransferableSetDataFlavor transferableSetDataFlavor) {
		// The base check runs first; if it rejects, the per-item checks are skipped.
		if(!super.IExtendedDropTargetConspirator_isInterested(component, targetComponentLocation, transferableSetDataFlavor)) {
			return false;
		}
		
		// Each list entry is cast to a DataFlavor array, so an entry of another type throws
		// ClassCastException.
		List dataFlavorList = transferableSetDataFlavor.getContainedDataFlavors();
		Iterator dataFlavorIterator = dataFlavorList.iterator();
		while(dataFlavorIterator.hasNext()) {
			DataFlavor[] dfArray = (DataFlavor[])dataFlavorIterator.next();
			for(int i=0; i<dfArray.length; i++) {		
				// Flavors that are not ThornhillDataFlavor are skipped and do not affect the
				// result.
				if(dfArray[i] instanceof ThornhillDataFlavor) { 
					ThornhillDataFlavor tdf = (ThornhillDataFlavor)dfArray[i];
					AESEGizmoID id = tdf.getESEGizmoID();
					if(!interestedInItemType(tdf.getType())) {
						//One of the objects being dragged is of an uninteresting type
						return false;
					} else {
						// The lookup happens only for interesting types; a null gizmo or a filter
						// rejection refuses the whole drop.
						AThornhillGizmo gizmo = fThornhillUI.lookupThornhillGizmo(id);
						if(gizmo == null || !fFilter.IConstructFilter_isValidConstruct(gizmo)) {
							return false;
						}
					}
				}
			}
		}
		// Reached when every Thornhill flavor passed, including when the list holds no Thornhill
		// flavors or is empty.
		return true;
	}
	
	/**
	 * Returning false for every source means a drag is never handled as local.
	 */
	public boolean IExtendedDropTargetConspirator_isLocalDrag(JComponent sourceComponent) {
		//Agnostic as to where the drag came from
		return false;
	}

	/**
	 * No action for local drops, since isLocalDrag always returns false.
	 */
	public IExtendedAction IExtendedDropTargetConspirator_getItemDroppedLocallyAction() {
		return null;
	}

}
