/*
 * Builds and maintains the entries of a Favorites menu: two fixed items (add the selected
 * dashboard, organize favorites) followed by one item for each saved favorite that still resolves
 * to a dashboard. The constructor registers listeners on the favorites broker, the user
 * properties, the selection broker and the dashboard manager. The favorites, properties and
 * dashboard listeners rebuild the array of favorite items, while the selection listener tracks
 * which dashboard the add action would save. teardown removes those listeners, and
 * addFavoritesMenuItems copies the current arrays into a menu. Organizing runs a chain of actions:
 * a forced read of the favorites, a modal editor dialog, and an apply step that asks the user to
 * apply anyway or discard when the broker rejects the change.
 */
package com.dorratra.introscope.console.thornhill.ui.favorites;

import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserFavoritesBroker;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserFavoritesListener;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardsViewerWindow;
import com.dorratra.introscope.console.thornhill.ui.dashboard.ThornhillDashboardSelectable;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.DuplicateIndexedPropertyException;
import com.dorratra.introscope.spec.server.IllegalPropertyChangeException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ErrorReportingExtendedActionWrapper;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.properties.PropertyEventAdapter;
import com.dorratra.util.properties.SingleBooleanPropertyEventAdapter;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ThornhillUserFavoritesMenuBuilder implements KThornhillConsoleStringsKeys {
    
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	private ThornhillUserFavoritesBroker fThornhillUserFavoritesBroker;
	/**
	 * Holds exactly two items once setupStaticMenuItems has run: index 0 adds a favorite, index 1
	 * organizes favorites.
	 */
	private JMenuItem[] fStaticMenuItems;
	/**
	 * Replaced by a new array on each rebuild rather than edited in place, so items already added
	 * to a menu stay as they were until addFavoritesMenuItems is called again.
	 */
	private JMenuItem[] fDashboardFavoriteMenuItems;
	private FavoritesMenuBuilderSelectionListener fSelectionListener;
	private ThornhillUserFavoritesListener fFavoritesListener;
	private PropertyEventAdapter fUserPropertiesListener;
	/**
	 * Rebuilds the favorite items when a dashboard's descriptor changes, so labels are recomputed
	 * from the dashboard's current names; events with no previous descriptor are ignored.
	 */
	protected class DashboardChangedListener extends ThornhillDashboardEventAdapter {
		public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillDashboardEvent event) {
			if (event.getPreviousESEDescriptor() != null) {
				setupDashboardFavoriteMenuItems();
			}
		}

		public String getTrackableListenerName() {
			return this.toString();
		}
	}
	/**
	 * Selects full names (true) or simple names (false) for favorite labels; it starts false and
	 * then follows the user property.
	 */
	private boolean fDisplayDomainAndModuleNames;
	private IExtendedAction fAddToFavoritesAction;
	private OrganizeFavoritesAction fOrganizeFavoritesAction;
	/**
	 * Written only by the selection listener and read by AddToFavoritesAction; it is null whenever
	 * the current selection holds no dashboard.
	 */
	private ThornhillDashboard fCurrentlySelectedDashboard;
	private Component fParent;
	private ThornhillUserProperties fThornhillUserProperties;
	private DashboardsChangedListener fDashboardsChangedListener;
	private DashboardChangedListener fDashboardChangedListener;

    /**
     * The fields are assigned before any listener is registered because each listener callback
     * calls setupDashboardFavoriteMenuItems, which reads the broker and the UI handle.
     */
    public ThornhillUserFavoritesMenuBuilder(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ThornhillUserFavoritesBroker thornhillUserFavoritesBroker, Component parent) {
    	fDisplayDomainAndModuleNames = false;
    	
    	fGenericServices = genericServices;
    	fThornhillUI = thornhillUI;
    	fParent = parent;

    	fThornhillUserFavoritesBroker = thornhillUserFavoritesBroker;
    	fFavoritesListener = new ThornhillUserFavoritesListener() {
			public void ThornhillUserFavoritesListener_favoritesChanged() {
				setupDashboardFavoriteMenuItems();
			}
    	};
    	fThornhillUserFavoritesBroker.addThornhillUserFavoritesListener(fFavoritesListener);
    	
    	// Tracks the boolean user property under this key; each change stores the new flag and
    	// rebuilds the labels using it.
    	fUserPropertiesListener = new SingleBooleanPropertyEventAdapter("FullNameSpecifiedPropertyKey") {
    		public void singleBooleanPreferenceValueChanged(boolean oldValue, boolean newValue) {
    			fDisplayDomainAndModuleNames = newValue;
				setupDashboardFavoriteMenuItems();
    		}
    	};

		// If the server is unavailable the exception is swallowed: fThornhillUserProperties stays
		// null, no properties listener is attached and the display flag keeps its false default,
		// which is why teardown checks for null.
		try {
			fThornhillUserProperties = fThornhillUI.getAllManagersHandle().getNexusManager().getLoginSession()
					.getLoggedInThornhillUser().getThornhillUserProperties();
			fThornhillUserProperties.addBroadcastListenerWithRewind(fUserPropertiesListener);
			fDisplayDomainAndModuleNames = fThornhillUserProperties.hasFullNameSpecified();
		}
		catch (ServerNotAvailableException e2) { }
    	
    	fSelectionListener = new FavoritesMenuBuilderSelectionListener();
    	fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionListener);

		fDashboardsChangedListener = new DashboardsChangedListener();
		fDashboardChangedListener = new DashboardChangedListener();
		// The manager-level listener reacts to dashboards appearing or disappearing, and the
		// all-gizmos listener reacts to descriptor changes on individual dashboards.
		getDashboardManagerUI().getDashboardManager().addBroadcastListenerWithRewind(fDashboardsChangedListener);
		getDashboardManagerUI().getDashboardManager().addBroadcastAllGizmosListenerWithRewind(fDashboardChangedListener);
    	
        // The static items are built before the favorite items; the first call to
        // addFavoritesMenuItems reads fStaticMenuItems without a null check.
        setupStaticMenuItems();
        setupDashboardFavoriteMenuItems();
    }
    
    /**
     * Removes each listener the constructor registered. The properties listener is removed only if
     * the properties lookup succeeded, matching the swallowed exception in the constructor.
     */
    public void teardown() {
    	fThornhillUserFavoritesBroker.removeThornhillUserFavoritesListener(fFavoritesListener);
    	if (fThornhillUserProperties != null && fUserPropertiesListener != null) {
    		fThornhillUserProperties.removeBroadcastListener(fUserPropertiesListener);
    	}
		if (fDashboardsChangedListener != null) {
			getDashboardManagerUI().getDashboardManager().removeBroadcastListener(fDashboardsChangedListener);
		}
		if (fDashboardChangedListener != null) {
			getDashboardManagerUI().getDashboardManager().removeBroadcastAllGizmosListener(fDashboardChangedListener);
		}
    	fGenericServices.IGenericServices_getSelectionBroker().removeSelectionChangeListener(fSelectionListener);
    }
	
	/**
	 * Adds both static items first, and the separator plus favorite items only if at least one
	 * favorite resolved. For example, 3 saved favorites with 1 missing dashboard give 2 static
	 * items, a separator and 2 favorite items; if 0 resolve, no separator is added.
	 */
	public void addFavoritesMenuItems(JMenu favoritesMenu) {
		for (int i = 0; i < fStaticMenuItems.length; i++) {
			favoritesMenu.add(fStaticMenuItems[i]);
		}
		
		// Builds the favorite items on demand if they have not been built yet.
		if (fDashboardFavoriteMenuItems == null) {
			setupDashboardFavoriteMenuItems();
		}
		if (fDashboardFavoriteMenuItems != null && fDashboardFavoriteMenuItems.length > 0) {
			favoritesMenu.addSeparator();
			for (int i = 0; i < fDashboardFavoriteMenuItems.length; i++) {
				favoritesMenu.add(fDashboardFavoriteMenuItems[i]);
			}
		}
	}
    
    /**
     * Only the add item is wrapped in ErrorReportingExtendedActionWrapper with fParent, since its
     * action can throw ExtendedActionException (for example, for a duplicate favorite); the
     * organize item uses its action directly.
     */
    private void setupStaticMenuItems() {
        fStaticMenuItems = new JMenuItem[2];
        
        fAddToFavoritesAction = new AddToFavoritesAction();
        fStaticMenuItems[0] = new JMenuItem(new ErrorReportingExtendedActionWrapper(getGenericServices(), fParent, fAddToFavoritesAction));
        WilyUIUtilities.setLocalizedMnemonic(fStaticMenuItems[0], 
        		"Favorites_Add_Submenu_Name_Mnemonic",
        		getStringLocalizer());
        
        fOrganizeFavoritesAction = new OrganizeFavoritesAction();
        fStaticMenuItems[1] = new JMenuItem(fOrganizeFavoritesAction);
        WilyUIUtilities.setLocalizedMnemonic(fStaticMenuItems[1], 
        		"Favorites_Organize_Submenu_Name_Mnemonic",
        		getStringLocalizer());
    }
    
	/**
	 * Returns without changing the current array when there is no broker.
	 */
	private void setupDashboardFavoriteMenuItems() {
		if (fThornhillUserFavoritesBroker == null) {
			return;
		}
		DashboardNameTriplet[] favorites = fThornhillUserFavoritesBroker.getFavorites();
		ArrayList<JMenuItem> listMenuItems = new ArrayList<JMenuItem>(favorites.length);
		// Favorites whose triplet no longer resolves to a dashboard are skipped, so the array can
		// be shorter than the saved list. The list is presized to the saved count, its upper
		// bound.
		for (int i = 0; i < favorites.length; i++) {
			final DashboardNameTriplet nextFavorite = favorites[i];
			ThornhillDashboard nextThornhillDashboard = FavoritesUtils.lookupDashboardFromTriplet(fThornhillUI, nextFavorite);
			if (nextThornhillDashboard != null) {
				// Each item stores the triplet rather than the dashboard, and its label is fixed
				// now from the current display-name mode.
				listMenuItems.add(new JMenuItem(
						new NavigateToDashboardAction(nextFavorite, getDashboardDisplayName(nextThornhillDashboard))));
			}
		}
		this.fDashboardFavoriteMenuItems = listMenuItems.toArray(new JMenuItem[listMenuItems.size()]);
	}

	private IGenericServices getGenericServices() {
		return fGenericServices;
	}
	private ThornhillUserInterface getThornhillUI() {
		return fThornhillUI;
	}
	private DashboardManagerUserInterface getDashboardManagerUI() {
		return getThornhillUI().getDashboardUI();
	}

    protected IStringLocalizer getStringLocalizer() {
    	return getGenericServices().IGenericServices_getStringLocalizer();
    }

    /**
     * Whether a dashboard appears or disappears changes which saved favorites resolve, so both
     * events rebuild the favorite items.
     */
    private class DashboardsChangedListener extends DashboardManagerEventAdapter {
		public void IGizmoManagerEventListener_gizmoDisappeared(
				ThornhillGizmoEvent event) {
			setupDashboardFavoriteMenuItems();
		}

		public void IGizmoManagerEventListener_gizmoAvailable(
				ThornhillGizmoEvent event) {
			setupDashboardFavoriteMenuItems();
		}

		public String getTrackableListenerName() {
			return this.toString();
		}
    }
    
    /**
     * Resets the selected dashboard on every event, then takes the first selectable of the given
     * type. It keeps its "DashboardProperty" only if that selectable is a dashboard selectable.
     */
    protected class FavoritesMenuBuilderSelectionListener extends ANonVetoingSelectionChangeListener {
		public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent) {
			Selection currentSelection = selectionChangedEvent.getCurrentSelection();
			boolean b = currentSelection.hasSelectableOfType("ThornhillItemSelectable", true);
			fCurrentlySelectedDashboard = null;
			if (b) {
				ASelectable firstDashboard = currentSelection.getFirstSelectableByType("ThornhillItemSelectable");
				if (firstDashboard instanceof ThornhillDashboardSelectable) {
					ThornhillDashboardSelectable dashboardSelectable = (ThornhillDashboardSelectable)firstDashboard;
					fCurrentlySelectedDashboard = (ThornhillDashboard)dashboardSelectable.getProperty("DashboardProperty");
				}
			}
			// The add action is enabled only for a found dashboard that reports isValid; selecting
			// anything else disables it.
			fAddToFavoritesAction.setEnabled(fCurrentlySelectedDashboard != null &&
											 fCurrentlySelectedDashboard.isValid()
											);
		}
    }

    /**
     * Uses the full name when the user property is set and the simple name otherwise.
     */
    private String getDashboardDisplayName(ThornhillDashboard thornhillDashboard) {
    	if (this.fDisplayDomainAndModuleNames) {
    		return thornhillDashboard.getFullName();
    	}
    	else {
    		return thornhillDashboard.getSimpleName();
    	}
    }
    /**
     * Opens the dashboard named by one saved favorite when its menu item is chosen.
     */
    protected class NavigateToDashboardAction extends AbstractAction {
		private static final long serialVersionUID = -8334978670299715522L;
		private DashboardNameTriplet fDashboardNameTriplet;
		
		public NavigateToDashboardAction(DashboardNameTriplet dashboardNameTriplet, String displayString) {
			super(displayString);
			fDashboardNameTriplet = dashboardNameTriplet;
		}
		
		public void actionPerformed(ActionEvent e) {
			// The dashboard is looked up again at click time, so if it has disappeared since the
			// menu was built the click does nothing.
			ThornhillDashboard thornhillDashboard = FavoritesUtils.lookupDashboardFromTriplet(fThornhillUI, fDashboardNameTriplet);
			if (thornhillDashboard != null) {
				IHyperlinkNavigatorItem item = 
					new ThornhillHyperlinkNavigatorItem(fThornhillUI, thornhillDashboard, DashboardsViewerWindow.class);
				// shift-click opens the dashboard in a new window
				boolean showNewWindow = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				fThornhillUI.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(item, showNewWindow);
			}
		}
    }
    
    /**
     * Saves the currently selected dashboard as a new favorite and reports a duplicate as an
     * ExtendedActionException.
     */
    private class AddToFavoritesAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 7487994436699089792L;

		public AddToFavoritesAction() {
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Add_Submenu_Name"));
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			if (fCurrentlySelectedDashboard != null) {
				String dashboardName = fCurrentlySelectedDashboard.getName();
				String domainName = fCurrentlySelectedDashboard.getThornhillDomain().getName();
				String moduleName;
				try {
					// If the dashboard has no bundle, the action returns quietly and nothing is
					// added.
					moduleName = fCurrentlySelectedDashboard.getThornhillBundle().getName();
				}
				catch (ConstructNotFoundException e) {
					return;
				}
				
				// The constructor takes dashboard, module, domain in that order, while the names
				// are gathered here in a different order.
				DashboardNameTriplet newTriplet = new DashboardNameTriplet(dashboardName, moduleName, domainName);
				try {
					fThornhillUserFavoritesBroker.addFavorite(newTriplet);
				}
				catch (DuplicateIndexedPropertyException e) {
					// The localizable key gives the user-facing message, and the Messages string
					// is passed alongside it.
					ILocalizableMessage message =
						new SimpleLocalizableMessage("Duplicate_Favorite_Error");
					throw new ExtendedActionException(
							this, 
							Messages.getString("ThornhillUserFavoritesMenuBuilder.DuplicateFavoriteError_Log"), 
							message);
				}
			}
		}
    }
    
    /**
     * Combines a producer step that reads the current favorites with a modal editor dialog whose
     * apply step is a SmartFavoritesEditorApply consumer. The read is added ahead of the dialog
     * action.
     */
    private class OrganizeFavoritesAction extends CompoundExtendedAction {
		private static final long serialVersionUID = -8123050501059294700L;

		public OrganizeFavoritesAction() {
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Organize_Submenu_Name"));
			
			this.addExtendedAction(new GetCurrentFavoritesAction());
			
			// Each call to instantiate creates a new editor window with a new apply action, so no
			// editor state carries over between openings.
			IObjectFactory dialogInstantiator = new IObjectFactory() {
				public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
					FavoritesEditorWindow newFavoritesEditor = 
						new FavoritesEditorWindow(getGenericServices(), fThornhillUI, fParent,
								getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Dialog_Title"),
								new SmartFavoritesEditorApply()
							);
					return newFavoritesEditor;
				}
			};
			this.addExtendedAction(
					new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator, true));
		}
    }
    
    /**
     * Producer-only step: its product is the favorites array read by its last trigger, and it is
     * null before the first trigger.
     */
    private class GetCurrentFavoritesAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = -6930773032201139763L;
		
		private DashboardNameTriplet[] fOutFavorites;
		
		public GetCurrentFavoritesAction() {
			setIsConsumer(false);
			setIsProducer(true);
		}
		
		public Object IExtendedAction_getProduct() throws ExtendedActionException {
			return fOutFavorites;
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			// force a read to make sure that the favorites being edited are up to date.
			fOutFavorites = fThornhillUserFavoritesBroker.getFavoritesForceRead();
		}
    }
    
    /**
     * Applies the editor's result by passing both the old and the new favorite lists to the
     * broker. When the broker rejects the change, it lets the user save anyway or discard the
     * edits.
     */
    private class SmartFavoritesEditorApply extends AOneWayExtendedAction {
		private static final long serialVersionUID = -3658080856763409115L;

		private Object fConsumable;
		
    	protected DashboardNameTriplet[] fOldFavorites;
		protected DashboardNameTriplet[] fNewFavorites;
    	
		protected SmartFavoritesEditorApply() {
			setIsConsumer(true);
			setIsProducer(false);
		}
		
		/**
		 * The consumable must be an Object[] of length 2 holding the old and then the new
		 * DashboardNameTriplet arrays; anything else fails the assertion.
		 */
		public void IExtendedAction_setConsumable(Object consumable)
				throws ExtendedActionException {
			Assertion.wilyAssert(consumable != null && 
					consumable instanceof Object[] &&
					((Object[])consumable).length == 2 &&
					((Object[])consumable)[0] instanceof DashboardNameTriplet[] &&
					((Object[])consumable)[1] instanceof DashboardNameTriplet[]);
			fOldFavorites = (DashboardNameTriplet[])((Object[])consumable)[0];
			fNewFavorites = (DashboardNameTriplet[])((Object[])consumable)[1];
			// The whole pair is kept so the same old and new lists can be handed unchanged to
			// SaveFavoritesAnywayAction.
			fConsumable = consumable;
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			try {
				fThornhillUserFavoritesBroker.setFavorites(fOldFavorites, fNewFavorites);
			} 
			catch (IllegalPropertyChangeException e) {
				SaveFavoritesAnywayAction saveFavoritesAnywayAction = new SaveFavoritesAnywayAction();
				saveFavoritesAnywayAction.IExtendedAction_setConsumable(fConsumable);
				boolean cancelOccurred = DialogDiscardOrApplyDialog.promptForDialogDiscardOrApply(
						fGenericServices,
						fParent, 
						saveFavoritesAnywayAction,
						new DiscardChangesAction());
				setCancelled(cancelOccurred);
			} 
			catch (ServerNotAvailableException e) {
				throw new ExtendedActionException(this, e, e.getLocalizedMessage(), new SimpleLocalizableMessage("Favorites_Add_Submenu_Name"));
			} 
			catch (IOException e) {
				throw new ExtendedActionException(this, e, e.getLocalizedMessage(), new SimpleLocalizableMessage("Favorites_Add_Submenu_Name"));
			}
		}
		
		/**
		 * Discards the edits by asking the broker to check for new favorites instead of writing
		 * anything.
		 */
		private class DiscardChangesAction extends AOneWayExtendedAction {
			private static final long serialVersionUID = -1330901519593918931L;

			public DiscardChangesAction() {
			}
			
			protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
				fThornhillUserFavoritesBroker.checkForNewFavorites();
			}
		}
    }

    /**
     * Writes the new favorite list through the one-argument setFavorites, which receives only the
     * new list. It accepts the same two-element consumable as SmartFavoritesEditorApply but uses
     * only the new half.
     */
    private class SaveFavoritesAnywayAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = -6012120872045945663L;

		protected DashboardNameTriplet[] fOldFavorites;
		protected DashboardNameTriplet[] fNewFavorites;
		
		public SaveFavoritesAnywayAction() {
			setIsConsumer(true);
			setIsProducer(false);
		}

		public void IExtendedAction_setConsumable(Object consumable)
				throws ExtendedActionException {
			Assertion.wilyAssert(consumable != null && 
					consumable instanceof Object[] &&
					((Object[])consumable).length == 2 &&
					((Object[])consumable)[0] instanceof DashboardNameTriplet[] &&
					((Object[])consumable)[1] instanceof DashboardNameTriplet[]);
			fOldFavorites = (DashboardNameTriplet[])((Object[])consumable)[0];
			fNewFavorites = (DashboardNameTriplet[])((Object[])consumable)[1];
		}
		
		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			fThornhillUserFavoritesBroker.setFavorites(fNewFavorites);
		}
    }
}
