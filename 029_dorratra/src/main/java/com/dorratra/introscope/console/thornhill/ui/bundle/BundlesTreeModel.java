/*
 * Builds the top-level "Bundles" node, listing every bundle or only those in one domain and its
 * sub-domains. On the first expand or node lookup, startListening registers a BundleListener with
 * the bundle manager; each matching bundle that appears gets its own BundleTreeModel, and each one
 * that disappears has its model removed and closed. Models are built on the listener's thread and
 * stored in the map at once, while attaching them to and detaching them from the tree is deferred
 * to the Swing event thread. getTreeNode uses the module ID to send lookups for bundles and
 * bundled constructs to the matching per-bundle model.
 */
package com.dorratra.introscope.console.thornhill.ui.bundle;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundleEvent;
import com.dorratra.introscope.console.thornhill.manager.construct.ExcludeInvalidConstructSpecifier;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.spec.server.beans.BooleanAndConstructSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;
import com.dorratra.introscope.spec.server.beans.MatchAllConstructsSpecifier;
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

/**
 * Displays the list of all bundles under a domain.
 */
public class BundlesTreeModel extends CoalescedTreeModel implements ICloseable, IThornhillItemToTreeNodeMapper {

	private static final long serialVersionUID = 3408654864570422706L;
	
	private boolean fStarted = false;
	/**
	 * Entries are stored under the event's gizmo ID, removed under the construct ID and looked up
	 * under the module ID, so each operation finds an entry only when those IDs are equal.
	 */
	private final Map<AESEGizmoID, BundleTreeModel> fBundleToTreeModelMap = new HashMap<AESEGizmoID, BundleTreeModel>();
	private final ThornhillDomain fDomain; // may be null
	
	private ThornhillUserInterface fUserInterface;
	private CloseableTracker fCloseableTracker;
	private final IItemFilter fItemFilter;

	/**
	 * Listener that translates SE manager events into tree events.
	 *
	 */
	private class BundleListener extends GizmoManagerEventAdapter<ThornhillBundleEvent> {
		/**
		 * Supplied by startListening: a domain or match-all specifier combined by AND with the
		 * invalid-construct exclusion.
		 */
		private final IConstructSpecifier fConstructSpecifier;
		
		public BundleListener( IConstructSpecifier constructSpecifier ) {
			fConstructSpecifier = constructSpecifier;
		}

		public boolean matches( ThornhillBundleEvent e ) {
			return fConstructSpecifier.matchesTrackedConstruct( e.getThornhillBundle() );
		}

		@Override
		public void basketablesAvailable( @SuppressWarnings("unchecked") final Collection e ) {
			// Models for one batch are built here; events that fail the specifier are skipped.
			final Map<AESEGizmoID, BundleTreeModel> newModels = new HashMap<AESEGizmoID, BundleTreeModel>();
			
			for( Iterator<ThornhillBundleEvent> iter = e.iterator(); iter.hasNext(); ) {
				ThornhillBundleEvent bundleEvent = iter.next();

				if ( !matches(bundleEvent) ) {
					continue;
				}
				
				BundleTreeModel bundleModel = new BundleTreeModel( fItemFilter, fUserInterface, fCloseableTracker, bundleEvent.getThornhillBundle() );
				newModels.put(bundleEvent.getGizmoID(), bundleModel);
			}
			
			// The map is updated before the tree is, so getTreeNode can find a model while its
			// tree attachment is still queued.
			fBundleToTreeModelMap.putAll(newModels);
			
			SwingUtilities.invokeLater( new Runnable()
				{
					@Override
					public void run()
					{
						for( Iterator iter = newModels.values().iterator(); iter.hasNext(); ) {
							BundleTreeModel bundleModel = (BundleTreeModel)iter.next();
							// Runs on the event thread, where the child models are attached
							// synchronously.
							addTreeModelSync(bundleModel);
						}
					}
				});
		}

		@Override
	    public void IGizmoManagerEventListener_gizmoDisappeared( ThornhillBundleEvent bundleEvent ) {
	 		if ( !matches(bundleEvent) ) {
				return;
			}
			
	 		// Bundles without a stored model, for example those that never matched, are ignored.
	 		final BundleTreeModel bundleModel = fBundleToTreeModelMap.remove( bundleEvent.getConstructID() );

	 		if ( bundleModel != null) {
				SwingUtilities.invokeLater( new Runnable()
				{
					@Override
					public void run()
					{
						// Detaches the model from the tree before closing it, both on the event
						// thread.
						removeTreeModelSync(bundleModel);
						bundleModel.close();
					}
				});
			}
	    }
	}

	/**
	 * TreeNode that lazy loads thornhill bundles under a domain
	 *
	 */
	private class LazyTreeNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode {
		private static final long serialVersionUID = 447791139598687489L;
		
		public LazyTreeNode(String name) {
			super(name);
		}
		
		@Override
		public void expand(boolean synchronous) {
			startListening(true);
		}
	}

	/**
	 * Construct specifier that decides which bundle constructs qualify based on the domain
	 *
	 */
	private class DomainBundlesSpecifier implements IConstructSpecifier {
		
		@Override
		public boolean matchesTrackedConstruct( IConstruct construct ) {
			if ( construct instanceof ThornhillBundle ) {
				// Used only when fDomain is non-null; IDomain_contains also accepts bundles in
				// sub-domains.
				return fDomain.getDomain().IDomain_contains( ((ThornhillBundle)construct).getThornhillDomain().getDomain() );
			}
			
			// is not a bundle
			return false;
		}
	}

	/**
	 * Constructor. If domain is @c null, all bundles are listed.
	 * 
	 * @param itemFilter
	 * @param thornhillUserInterface
	 * @param closeableTracker
	 * @param domain
	 * @param parentModel
	 */
	public BundlesTreeModel(IItemFilter itemFilter, ThornhillUserInterface thornhillUserInterface, CloseableTracker closeableTracker, ThornhillDomain domain, CoalescedTreeModel parentModel) {
		// The root passed to super is later replaced by setRoot with a lazy node that carries the
		// localized plural label.
		super("Bundle_Plural_Noun",
                new ThornhillObjectComparator(thornhillUserInterface.getBundleUI().getCollator(), thornhillUserInterface.getAllManagersHandle().getBundleManager().getStringLocalizer()) );
		
		fUserInterface = thornhillUserInterface;
		fDomain = domain;
		fCloseableTracker = closeableTracker;
		fCloseableTracker.addCloseable(this);
		fItemFilter = itemFilter;

		String nodeName = thornhillUserInterface.getAllManagersHandle().getBundleManager().getStringLocalizer().IStringLocalizer_getLocalizedString("Bundle_Plural_Noun");
		LazyTreeNode node = new LazyTreeNode(nodeName);
		setRoot(node);
	}
	
	public ThornhillDomain getDomain() { return fDomain; }

	/*
	 * The bundles tree model is a collection of per-bundle tree models, which are added
	 * when a bundle appears and removed (and closed) when it disappears.
	 * 
	 * @see com.dorratra.util.ICloseable#close()
	 */
	@Override
	public void close() {
		// Per-bundle models register themselves in the same tracker in their own constructors, so
		// clearing the map only drops this model's references.
		super.tearDown();

		fBundleToTreeModelMap.clear();
	}

	private void startListening(boolean synchronous) {
		if ( !fStarted ) {
			fStarted = true;
			// construct specifier for only bundles in the given domain and it's children
			IConstructSpecifier constructSpecifier;
			if (fDomain == null) {
				constructSpecifier = new MatchAllConstructsSpecifier();
			} else {
				constructSpecifier = new DomainBundlesSpecifier();
			}
			// ANDing with ExcludeInvalidConstructSpecifier ensures no model is built for an
			// invalid bundle.
			constructSpecifier = new BooleanAndConstructSpecifier( new IConstructSpecifier[] {
					constructSpecifier, new ExcludeInvalidConstructSpecifier() } );
			
			BundleListener bundleListener = new BundleListener(constructSpecifier );
			// The handle returned for the listener is added to the tracker, so closing the tracker
			// also ends the subscription.
			fCloseableTracker.addCloseable(fUserInterface.getAllManagersHandle().getBundleManager().addBroadcastListenerWithRewind(bundleListener, synchronous));
		}
	}

	@Override
	public DefaultMutableTreeNode getTreeNode(IThornhillItem item) {
		
		// Items the filter rejects by gizmo ID are never looked up or loaded.
		if (!fItemFilter.includeItem(item.getESEGizmoID())) return null;
		
		ESEModuleID moduleID;
		if (item instanceof AThornhillBundledConstruct) {
			moduleID = ((AThornhillBundledConstruct)item).getOwningModuleID();
        	// Finds the owning bundle from the construct's module ID so the domain can be checked
        	// before any loading.
        	ThornhillBundle bundle = fUserInterface.getAllManagersHandle().getBundleManager().lookupBundle(moduleID);
		
			// This check uses exact domain equality, while the listener's specifier also accepts
			// sub-domains.
			if ( fDomain != null && !fDomain.equals( bundle.getThornhillDomain() )) {
                return null;
			}
			
			// Listening starts only after the domain check passes, so lookups for other domains do
			// not trigger loading.
			startListening(true);

			BundleTreeModel model = fBundleToTreeModelMap.get(moduleID);
			if ( model != null ) {
				return model.getTreeNode(item);
			}
		} else if (item instanceof ThornhillBundle) {
			ThornhillBundle bundle = (ThornhillBundle) item;
			// For a bundle, the module ID is its own construct ID, and the result is the root node
			// of its per-bundle model.
			moduleID = (ESEModuleID) bundle.getConstructID();
			
			if (fDomain != null && !fDomain.equals( bundle.getThornhillDomain() ) ) {
                return null;
			}
			
			startListening(true);
			
			BundleTreeModel model = fBundleToTreeModelMap.get(moduleID);
			if (model != null) {
				return model.getRootNode();
			}
		}
		
		// Returned for other item kinds and for bundles whose model has not been created yet.
		return null;
	}
}
