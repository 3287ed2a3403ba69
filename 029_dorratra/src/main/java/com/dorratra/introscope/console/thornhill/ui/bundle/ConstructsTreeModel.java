/*
 * Keeps a sorted Swing tree of the constructs that belong to one bundle, shown as leaf nodes under
 * a single root. Nothing is loaded until the root is expanded or getTreeNode is called; either one
 * registers a rewinding listener with the manager. That listener first receives the existing
 * constructs in one batch and then receives individual change and disappear events. The fTreeNodes
 * map from gizmo ID to node is shared between the listener and lookups, and every tree edit the
 * listener makes is posted to the Swing event thread. The model and the listener's closeable are
 * both registered with the CloseableTracker, so tearing down the tracker closes them.
 */
package com.dorratra.introscope.console.thornhill.ui.bundle;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;
import com.dorratra.introscope.spec.server.beans.MatchBundleConstructsSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ABundledElementTypeDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.ui.swing.CoalescedTreeModel;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.ICloseable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class ConstructsTreeModel extends CoalescedTreeModel implements ICloseable, IThornhillItemToTreeNodeMapper {
	private static final long serialVersionUID = 9034614861952204936L;
	
	private boolean fStarted = false;
	private ThornhillBundle fOwningBundle;
	private ABundledConstructTrackingConsoleManager fManager;
	private CloseableTracker fCloseableTracker;
	/**
	 * Maps each construct's gizmo ID to its leaf node; it is written from listener callbacks and
	 * read by getTreeNode, and some writes lock the map itself.
	 */
	Map<AESEGizmoID,DefaultMutableTreeNode> fTreeNodes = new HashMap<AESEGizmoID,DefaultMutableTreeNode>();
	private ThornhillUserInterface fUIServices;
	
	

    /**
     * Registers itself with the tracker so that closing the tracker ends up in tearDown, then
     * builds a root whose label is the localized plural type name, the same text given to the
     * superclass.
     */
    ConstructsTreeModel(ThornhillUserInterface uiServices,
    		CloseableTracker closeableTracker,
			ThornhillBundle owningBundle, ABundledConstructTrackingConsoleManager manager) {
        super(manager.getStringLocalizer().IStringLocalizer_getLocalizedString(manager.getPrimaryTypeNamePluralLocalizationKey()),
                new ThornhillObjectComparator(manager.getCollator(), manager.getStringLocalizer()));
		
       fUIServices = uiServices;
       fOwningBundle = owningBundle;
       fManager = manager;
       fCloseableTracker = closeableTracker;
       closeableTracker.addCloseable(this);
       ConstructsTreeNode node = new ConstructsTreeNode(manager.getStringLocalizer().IStringLocalizer_getLocalizedString(manager.getPrimaryTypeNamePluralLocalizationKey()));
       setRootAsync(node);
	}
    
	/**
	 * Delegates to the inherited tearDown; the listener's own closeable is released separately
	 * through the tracker.
	 */
	public void close() {
		tearDown();
	}


	
	/** 
	 * Registers the construct listener on the first call only;
	 * later calls do nothing, tracked by the instance var, fStarted.
	 */
    private synchronized void startListening(boolean synchronous) {
    	// The check and the set run under the instance lock, so a concurrent expand and lookup
    	// still register the listener only once.
    	if(!fStarted) {
    		fStarted = true;
    		IConstructSpecifier specifier 
    			= new MatchBundleConstructsSpecifier(fOwningBundle.getModuleID());
    		ConstructListener constructListener = new ConstructListener(specifier);
    		// The closeable returned by the manager goes to the tracker, so tracker teardown
    		// detaches the listener; the synchronous flag is passed through unchanged.
    		fCloseableTracker.addCloseable(
    				fManager.addBroadcastListenerWithRewind(constructListener, synchronous));
    	}
    }
    
    /**
     * @see com.dorratra.introscope.console.thornhill.ui.bundle.IThornhillItemToTreeNodeMapper#getTreeNode(com.dorratra.introscope.console.thornhill.manager.IThornhillItem)
     */
    public DefaultMutableTreeNode getTreeNode(IThornhillItem item) {
    	// Listening starts before the lookup, so a lookup made before the root was ever expanded
    	// still triggers loading; the method returns null while no node is mapped for the item's
    	// gizmo ID.
    	startListening(true);
    	DefaultMutableTreeNode node = fTreeNodes.get(item.getESEGizmoID());
    	if(node != null) {
    		return node;
    	}
    	return null;
    }
    
    private class ConstructsTreeNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode {
		private static final long serialVersionUID = -6774688442415564184L;

		public ConstructsTreeNode(String name) {
			super(name);
		}
		
		/** @see com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode#expand(boolean) */
		public void expand(boolean synchronous) {
			// Expanding the root is one of the two triggers that start loading; repeated
			// expansions do nothing more.
			startListening(synchronous); 
		}
	}
    
    private class ConstructListener extends GizmoManagerEventAdapter<ThornhillConstructEvent> {
    	
    	private final IConstructSpecifier fConstructSpecifier;
    	
    	public ConstructListener(IConstructSpecifier specifier) {    		
    		fConstructSpecifier = specifier;
    	}
    	
    	/**
    	 * Uses the bundle specifier built in startListening, which matches only constructs tracked
    	 * under this bundle's module ID.
    	 */
    	private boolean matches(ThornhillConstructEvent event) {
    		return fConstructSpecifier.matchesTrackedConstruct(event.getThornhillConstruct());
    	}
    	
		/**
		 * Takes the module ID from the current state, and any other kind of state is ignored. A
		 * different serial number from the bundle's means the construct now lives elsewhere, so
		 * its node is dropped. A matching serial number either inserts a new node or re-sorts an
		 * existing one.
		 */
		public void IGizmoManagerEventListener_gizmoChanged(ThornhillConstructEvent constructEvent) {
			Object obj = constructEvent.getCurrentState();			
			ESEModuleID construct;
			ESEModuleID tree = (ESEModuleID)fOwningBundle.getESEGizmoID();
			if(obj instanceof AESEBundledDescriptor) {
				construct = ((AESEBundledDescriptor)obj).getModuleID();
			} else if(obj instanceof ABundledElementTypeDescriptor){
				construct = ((ABundledElementTypeDescriptor)obj).getModuleID();
			} else {
				return;
			}
			// The construct's module serial differs from this bundle's, so it has left the bundle.
			if(construct.getSerialNumber() != tree.getSerialNumber()) {
				DefaultMutableTreeNode node;
				synchronized (fTreeNodes) {
					node = fTreeNodes.remove(constructEvent.getConstructID());
				}
				// A final copy is needed because the anonymous Runnable cannot capture the
				// reassigned local.
				final DefaultMutableTreeNode node2 = node;
				if(node2!=null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							removeNodeFromParentSync(node2);
						}
					});
					
				}
			} else {
				DefaultMutableTreeNode node = fTreeNodes.get(constructEvent.getConstructID());
				Object prevObj = constructEvent.getPreviousState();
				// The flag is cleared only when both states are bundled descriptors with equal
				// names. A rename such as "Alpha" to "Zeta" leaves it true and moves the node,
				// while element type descriptors always re-sort.
				boolean deleteNode = true;
				if(prevObj instanceof AESEBundledDescriptor 
						&& obj instanceof AESEBundledDescriptor) {
					String sPrev = ((AESEBundledDescriptor)prevObj).getName();
					String sCurrent = ((AESEBundledDescriptor)obj).getName();
					if(sPrev.equals(sCurrent)) {
						deleteNode = false;
					}
				}
				if(node==null) {
					final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(constructEvent.getThornhillConstruct());
					newNode.setAllowsChildren(false);
					synchronized (fTreeNodes) {
						fTreeNodes.put(constructEvent.getGizmoID(), newNode);
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							sortedInsertNodeIntoSync(getComparator(),newNode,getRootDefaultMutableTreeNode());	
						}
					});
					
				} else if(deleteNode) {
					// The node is re-keyed from the construct ID to the gizmo ID under the map
					// lock before the UI move is queued.
					synchronized (fTreeNodes) {
						fTreeNodes.remove(constructEvent.getConstructID());
						fTreeNodes.put(constructEvent.getGizmoID(), node);
					}
					// Removing and reinserting under the same parent places the node by the
					// comparator, because its label may have changed.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
							removeNodeFromParentSync(node);
							sortedInsertNodeIntoSync(getComparator(),node,parent);
						}
					});
					
				} 	
			}
		}
		
		public void IGizmoManagerEventListener_gizmoDisappeared(ThornhillConstructEvent constructEvent) {
			// Events outside this bundle are ignored; a construct with no mapped node queues no UI
			// work.
			if(!matches(constructEvent)) {
				return;
			}
			final DefaultMutableTreeNode node =
				fTreeNodes.remove(constructEvent.getConstructID());
			if(node != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						removeNodeFromParentSync(node);
					}
				});
				
			}
		}
		
		/**
		 * Handles the rewound batch: matching events become leaf nodes in a local map, are
		 * published to fTreeNodes in one putAll, and are inserted sorted in a single event-thread
		 * task. If two events share a gizmo ID the later one replaces the earlier, so one node is
		 * inserted; an empty batch queues a task that does nothing.
		 */
		public void basketablesAvailable(Collection availableEvents) {
			final Map<AESEGizmoID,DefaultMutableTreeNode> nodes = new HashMap<AESEGizmoID,DefaultMutableTreeNode>();
			for(Iterator iter = availableEvents.iterator();iter.hasNext();) {
				ThornhillConstructEvent constructEvent = (ThornhillConstructEvent) iter.next();
				if(matches(constructEvent)) {
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(constructEvent.getThornhillConstruct()); 
					node.setAllowsChildren(false);
					nodes.put(constructEvent.getGizmoID(), node); 
				}
			}
			fTreeNodes.putAll(nodes);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for(Iterator iter = nodes.values().iterator();iter.hasNext();) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) iter.next();
						sortedInsertNodeIntoSync(getComparator(),node,getRootDefaultMutableTreeNode());
					}
				}
			});
		}
    }
}
