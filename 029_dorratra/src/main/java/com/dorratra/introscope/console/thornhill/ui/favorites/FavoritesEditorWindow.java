/*
 * Runs a modal dialog that edits an ordered list of favorite dashboards, each stored as a
 * DashboardNameTriplet. The caller passes the starting array to setConsumable, which wraps each
 * triplet in a TripletDisplay inside a FavoritesListModel; that model listens to the dashboard
 * manager so that rows repaint as dashboards change. Add and Edit run compound action chains: a
 * producer, a dashboard picker dialog, a duplicate check, and then an action that inserts or
 * replaces the row. Delete and the two move buttons act on the list selection directly. OK runs
 * ProduceFavorites, the caller's apply action and the base accept in that order, and closing the
 * dialog unregisters every listener this class added.
 */
package com.dorratra.introscope.console.thornhill.ui.favorites;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AExtendedAction;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ErrorReportingExtendedActionWrapper;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.dndlist.DefaultListTransferHandler;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.properties.PropertyEventAdapter;
import com.dorratra.util.properties.SingleBooleanPropertyEventAdapter;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FavoritesEditorWindow extends AValidatableProducingModalDialog implements KThornhillConsoleStringsKeys {
    
    /**
     * Gives access to the dashboard manager and the nexus manager; the model listeners, the
     * TripletDisplay lookups and each new picker dialog all use it.
     */
    private ThornhillUserInterface fThornhillUI; 
    /**
     * Stays null when the constructor hits ServerNotAvailableException, which is why
     * doStandardClose checks it before unregistering.
     */
    private ThornhillUserProperties fThornhillUserProperties;
    
    /**
     * List model of the favorites; repaints itself whenever dashboards appear, disappear or change.
     */
    protected class FavoritesListModel extends DefaultListModel {

        /**
         * Repaints all rows when an existing dashboard's descriptor changes, since row text and
         * validity are looked up live from the dashboard.
         */
        protected class DashboardChangedListener extends ThornhillDashboardEventAdapter {
        	/**
        	 * Repaints only when the event carries a previous descriptor; a change event without
        	 * one leaves the list as it is.
        	 */
        	public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillDashboardEvent e) {
        		if (e.getPreviousESEDescriptor() != null) {
        			FavoritesListModel.this.fireContentsChangedASync();
        		}
        	}
        	
        	public String getTrackableListenerName() {
        		return this.toString();
        	}
        	
        }
        
        private static final long serialVersionUID = 8105312134330285429L;
        /**
         * Keeps one instance of each listener so that teardown removes the same objects the
         * constructor registered.
         */
        private DashboardsChangedListener fDashboardsChangedListener = new DashboardsChangedListener();
        private DashboardChangedListener fDashboardChangedListener = new DashboardChangedListener();
        
        /**
         * Wraps each triplet in array order, so row i shows favorites[i]; favorites must not be
         * null because its length is read.
         */
        FavoritesListModel(DashboardNameTriplet[] favorites) {
            for (int i = 0; i < favorites.length; i++) {
                DashboardNameTriplet nextTriplet = favorites[i];
                this.addElement(new TripletDisplay(nextTriplet));
            }
            
            // Both listeners stay registered until teardown runs, and doStandardClose calls
            // teardown for the current model.
            fThornhillUI.getDashboardUI().getDashboardManager().addBroadcastListenerWithRewind(fDashboardsChangedListener);
            fThornhillUI.getDashboardUI().getDashboardManager().addBroadcastAllGizmosListenerWithRewind(fDashboardChangedListener);
        }
        
        void teardown() {
            fThornhillUI.getDashboardUI().getDashboardManager().removeBroadcastListener(fDashboardsChangedListener);
            fThornhillUI.getDashboardUI().getDashboardManager().removeBroadcastAllGizmosListener(fDashboardChangedListener);
        }
        
        /**
         * Appends at the end and returns the new row's index; with three rows already present, the
         * new one lands at index 3.
         */
        public int addFavorite(DashboardNameTriplet newTriplet) {
            this.addElement(new TripletDisplay(newTriplet));
            return this.getSize() - 1;
        }

        /**
         * The index must name an existing row; UpdateFavoritesAction passes the list selection,
         * which is never -1 there because Edit is only enabled when a row is selected.
         */
        public void replaceFavorite(int dashIndex, DashboardNameTriplet newTriplet) {
            Assertion.wilyAssert((dashIndex >= 0) && (dashIndex < this.getSize()));
            this.setElementAt(new TripletDisplay(newTriplet), dashIndex);
        }

        // Repaints the whole list later on the event dispatch thread
        private void fireContentsChangedASync() {
            // getSize is read when the runnable runs, not when it is queued, so rows added in
            // between are still covered. On an empty list the range is 0 to -1.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireContentsChanged(FavoritesListModel.this, 0, getSize() - 1);
                }});
        }

        
        /**
         * A dashboard appearing or disappearing can change whether any triplet resolves, so every
         * row is repainted instead of just one.
         */
        private class DashboardsChangedListener extends DashboardManagerEventAdapter {

            public void IGizmoManagerEventListener_gizmoDisappeared(ThornhillGizmoEvent e) {
                fireContentsChangedASync();
            }

            public void IGizmoManagerEventListener_gizmoAvailable(ThornhillGizmoEvent e) {
                fireContentsChangedASync();
            }

        	public String getTrackableListenerName() {
        		return this.toString();
        	}

        }
        
    }

    
    
    /**
     * Chooses between full and simple dashboard names in TripletDisplay.toString. It starts from
     * the user property and is updated by FavoritesPropertyEventAdapter.
     */
    private boolean fDisplayDomainAndModuleNames = false;
    private PropertyEventAdapter fUserPropertiesChangedEventHandler;
    
    /**
     * The array given to setConsumable; getProduction returns it unchanged as element 0 next to
     * the edited list.
     */
    private DashboardNameTriplet[] fOriginalFavorites;
    /**
     * The caller's action; getAcceptAction runs it after ProduceFavorites and before the base
     * accept.
     */
    private IExtendedAction fApplyAction;

    private JList fListFavorites;
    private FavoritesListModel fListModel;
    /**
     * Shared by both move buttons, which reuse its drop logic through moveItem.
     */
    private MyListTransferHandler fListTransferHandler;
    
    /**
     * If the server is unavailable, the failure is only logged at debug level. Full names then
     * stay off and no property listener is registered, but the UI is still built.
     */
    public FavoritesEditorWindow(IGenericServices wUI, ThornhillUserInterface thornhillUI, Component relayoutPeer, String dialogTitle,  IExtendedAction applyAction) {
        super(wUI, relayoutPeer, dialogTitle);
        fThornhillUI = thornhillUI;
        
        try {
	        fThornhillUserProperties = fThornhillUI.getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser().getThornhillUserProperties();
	        fDisplayDomainAndModuleNames = fThornhillUserProperties.hasFullNameSpecified();
	        
	        fUserPropertiesChangedEventHandler = new FavoritesPropertyEventAdapter();
	        // Registered with the user properties here and removed again in doStandardClose.
	        fThornhillUserProperties.addBroadcastListenerWithRewind(fUserPropertiesChangedEventHandler);
        } catch (ServerNotAvailableException e) {
        	wUI.IGenericServices_getModuleFeedback().debug(e);
        }
        
        fApplyAction = applyAction;
        // initUI creates fListFavorites and the item actions, which add selection listeners to it,
        // so setConsumable must not be called before this point.
        initUI(wUI);
    }
    
    /**
     * Unregisters the property listener and the model's dashboard listeners before the base close.
     * The null checks cover a failed property lookup and a dialog whose setConsumable never ran.
     */
    protected void doStandardClose() {
    	if ((fThornhillUserProperties != null) && (fUserPropertiesChangedEventHandler != null)) {
    		fThornhillUserProperties.removeBroadcastListener(fUserPropertiesChangedEventHandler);
    	}
    	if (fListModel != null) {
    		fListModel.teardown();
    	}
    	super.doStandardClose();
    }
    
    /**
     * Places the list in the center, the column of edit buttons on the east side and OK and Cancel
     * along the bottom.
     */
    protected void initUI(IGenericServices wUI) {
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout(5, 5));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        fListFavorites = new JList();
        fListFavorites.setCellRenderer(new TripletDisplayRenderer(wUI));

        // Uses MOVE so that items are reordered rather than copied; MoveItemAction goes through
        // this handler too.
        fListTransferHandler = new MyListTransferHandler(fListFavorites, TransferHandler.MOVE);

        JScrollPane scrollList = new JScrollPane(fListFavorites);
        
        JButton buttonAdd = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Add_Action_Name"));
		WilyUIUtilities.setLocalizedMnemonic(buttonAdd, "Favorites_Add_Action_Mneumonic", getStringLocalizer());
        // Add and Edit are wrapped so that an ExtendedActionException from their chain, such as
        // the duplicate-favorite error, is reported against the content pane.
        WilyUIUtilities.setActionForButton(new ErrorReportingExtendedActionWrapper(getGenericServices(), this.getContentPane(), getAddAction()), buttonAdd);

        JButton buttonEdit = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Edit_Action_Name"));
		WilyUIUtilities.setLocalizedMnemonic(buttonEdit, "Favorites_Edit_Action_Mneumonic", getStringLocalizer());
        WilyUIUtilities.setActionForButton(new ErrorReportingExtendedActionWrapper(getGenericServices(), this.getContentPane(), getEditAction()), buttonEdit);

        JButton buttonDelete = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Delete_Action_Name"));
		WilyUIUtilities.setLocalizedMnemonic(buttonDelete, "Favorites_Delete_Action_Mneumonic", getStringLocalizer());
        WilyUIUtilities.setActionForButton(getDeleteAction(), buttonDelete);
        
        JButton buttonMoveUp = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Move_Up_Action_Name"));
		WilyUIUtilities.setLocalizedMnemonic(buttonMoveUp, "Favorites_Move_Up_Action_Mneumonic", getStringLocalizer());
        // The increment is the row offset: -1 moves up and 1 moves down.
        WilyUIUtilities.setActionForButton(new MoveItemAction(-1), buttonMoveUp);

        JButton buttonMoveDown = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Move_Down_Action_Name"));
		WilyUIUtilities.setLocalizedMnemonic(buttonMoveDown, "Favorites_Move_Down_Action_Mneumonic", getStringLocalizer());
        WilyUIUtilities.setActionForButton(new MoveItemAction(1), buttonMoveDown);

        JButton buttonOK = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
        // Uses the overridden getAcceptAction, so OK runs the whole produce, apply and accept
        // chain.
        WilyUIUtilities.setActionForButton(this.getAcceptAction(), buttonOK);

        JButton buttonCancel = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
        WilyUIUtilities.setActionForButton(this.getCancelAction(), buttonCancel);

        JPanel buttonVerticalPane = new JPanel();
        GridBagLayout gbLayout = new GridBagLayout();
        buttonVerticalPane.setLayout(gbLayout);
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.gridx = 0;
        // With gridy set to RELATIVE, each component added goes below the previous one in column
        // 0, forming a single column.
        gbConstraints.gridy = GridBagConstraints.RELATIVE;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.insets = new Insets(0, 0, 0, 0); // no pad
        gbConstraints.anchor = GridBagConstraints.NORTHWEST;
        
        
        gbLayout.setConstraints(buttonAdd, gbConstraints);
        buttonVerticalPane.add(buttonAdd);
        // Only the first button has no top inset; every later component, including the strut, gets
        // a 5-pixel gap above it.
        gbConstraints.insets = new Insets(5, 0, 0, 0); // top pad
        gbLayout.setConstraints(buttonEdit, gbConstraints);
        buttonVerticalPane.add(buttonEdit);
        gbLayout.setConstraints(buttonDelete, gbConstraints);
        buttonVerticalPane.add(buttonDelete);
        
        // The strut gets the 5-pixel inset as well, so the move buttons sit further from Delete
        // than the other buttons sit from each other.
        Component verticalStrut = Box.createVerticalStrut(5);
        gbLayout.setConstraints(verticalStrut, gbConstraints);
        buttonVerticalPane.add(verticalStrut);

        gbLayout.setConstraints(buttonMoveUp, gbConstraints);
        buttonVerticalPane.add(buttonMoveUp);
        gbLayout.setConstraints(buttonMoveDown, gbConstraints);
        buttonVerticalPane.add(buttonMoveDown);

        // I need some padding so the buttons won't be stretched...
        gbConstraints.weighty = 1;
        // though if i had a "verticalFillFiller", 
        // i could add it first instead
        gbConstraints.fill = GridBagConstraints.VERTICAL; 
        // With weighty 1 the glue takes all spare height, so the buttons above keep their natural
        // height and stay anchored at the top.
        Component verticalGlue = Box.createVerticalGlue();
        gbLayout.setConstraints(verticalGlue, gbConstraints);
        buttonVerticalPane.add(verticalGlue);
        
        JPanel buttonToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonToolbar.add(buttonOK);
        buttonToolbar.add(buttonCancel);
        
        contentPane.add(scrollList, BorderLayout.CENTER);
        contentPane.add(buttonVerticalPane, BorderLayout.EAST);
        contentPane.add(buttonToolbar, BorderLayout.SOUTH);
        
        this.setContentPane(contentPane);
        // Pressing Enter in the dialog triggers the OK accept chain.
        this.getRootPane().setDefaultButton(buttonOK);
    }
    
    
    /**
     * Wraps one triplet for the list: toString gives the row text and isValid picks the icon and
     * color.
     */
    protected class TripletDisplay {
    	DashboardNameTriplet fDashboardNameTriplet;
    	TripletDisplay(DashboardNameTriplet dashboardNameTriplet) {
    		fDashboardNameTriplet = dashboardNameTriplet;
    	}
    	
    	public boolean isValid() {
    		return FavoritesUtils.isDashboardValid(fThornhillUI, fDashboardNameTriplet);
    	}
    	
        /**
         * If the triplet resolves to a live dashboard, that dashboard's full or simple name is
         * used. Otherwise the text is built from the stored names: with full names on and domains
         * shown it formats name, module and domain, with full names on and domains hidden it
         * formats name and module, and with full names off it shows the dashboard name alone.
         */
        public String toString()  {
        	ThornhillDashboard thornhillDashboard = FavoritesUtils.lookupDashboardFromTriplet(fThornhillUI, fDashboardNameTriplet);
        	if (thornhillDashboard != null) {
        		if (fDisplayDomainAndModuleNames) {
        			return thornhillDashboard.getFullName();
        		} else {
        			return thornhillDashboard.getSimpleName();
        		}
        	}
        	
        	String name = fDashboardNameTriplet.getDashboardName();
            String moduleName = fDashboardNameTriplet.getModuleName();
            
            // The domain name is converted only for display; the stored triplet keeps the raw
            // domain name.
            String domainName = DomainNameConverter.convertName(fDashboardNameTriplet.getDomainName());
            
            if (fDisplayDomainAndModuleNames) {
                NexusManager nexus = fThornhillUI.getDashboardUI().getDashboardManager().getNexusManager();
                // The nexus manager decides whether the domain part is shown.
                if (nexus.shouldShowDomains()) {
                    return getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Name_Module_And_Domain_Key", name, moduleName, domainName);
                } else {
                    return getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Name_And_Module_Key", name, moduleName);
                }
            } else {
                return fDashboardNameTriplet.getDashboardName();
            }
        }
    }
    
    
    
    
    
    
    /**
     * Draws each row with the valid or invalid icon and grays out the text of unresolved
     * favorites.
     */
    protected class TripletDisplayRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object> {
        private static final long serialVersionUID = 4885925923329101729L;
        
        IGenericServices _genericServices;
        Color fColorInvalidText;
        Icon fIconValid;
        Icon fIconInvalid;
        
        public TripletDisplayRenderer(IGenericServices genericServices) {
            _genericServices = genericServices;
            ImageBroker imageBroker = _genericServices.IGenericServices_getImageBroker();
            fIconValid = imageBroker.getImageIcon("FavoriteValidImage");
            fIconInvalid = imageBroker.getImageIcon("FavoriteInvalidImage");
        }
        
        
        /**
         * The JLabel constructor already calls updateUI, so the invalid-text color is set before
         * this class's constructor body runs and is re-read on every look-and-feel change.
         */
        public void updateUI() {
            super.updateUI();
            fColorInvalidText = UIManager.getColor("TextField.inactiveForeground");
        }
        
        
        public Component getListCellRendererComponent(JList list, 
                Object value, int index, boolean isSelected, 
                boolean cellHasFocus) {
            
            setComponentOrientation(list.getComponentOrientation());
        
            // Values that are not a TripletDisplay count as valid and get the valid icon.
            boolean isValid = true;            
            if (value instanceof TripletDisplay) {
            	isValid = ((TripletDisplay)value).isValid();
            }
            // Selected rows always use the selection colors; only unselected invalid rows get the
            // inactive color. The icon shows validity in both cases.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                if (isValid) {
                	setForeground(list.getForeground());
                } else {
                	setForeground(fColorInvalidText);
                }
            }
            if (isValid) {
            	setIcon(fIconValid);
            } else {
            	setIcon(fIconInvalid);
            }
        
            setText((value == null) ? "" : value.toString());
        
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : this.noFocusBorder);
                
            return this;
        }
    }
    
    protected class MyListTransferHandler extends DefaultListTransferHandler {
        
        public MyListTransferHandler(JList list, int action) {
            super(list, action);
        }
        
        /**
         * Moves only the lead selected row. Up from index 2 gives insertion point 1. Down from
         * index 2 gives 3, then 4, because the item must be dropped after the next row; once the
         * original is removed it ends up at index 3. The insertion point may equal the list size,
         * which means after the last row.
         */
        public void moveItem(int increment) {
            int selectedIndex = list.getSelectedIndex();
            if (selectedIndex != -1) {
                int newIndex = selectedIndex + increment;
                // the drop index is an insertion point, so moving down has to skip past the next item
                if (increment > 0) {
                    newIndex++;
                }
                
                if ((newIndex >= 0) && (newIndex <= list.getModel().getSize())) {
                    Object[] selectedItems = { list.getModel().getElementAt(selectedIndex) };
                    // Fills the base handler's selectedIndices from the list, then drops and
                    // cleans up with MOVE, reusing the drag-and-drop path.
                    selectedIndices = list.getSelectedIndices();
                    doActualDrop(this,(DefaultListModel)list.getModel(), newIndex, selectedItems, list);
                    cleanup(list, MOVE);
                }
            }
        }
  
    }
    
    
    
    /**
     * Removes every selected row and then selects a sensible survivor. It inherits enablement from
     * ItemAction, so it is only enabled while something is selected.
     */
    protected class DeleteAction extends ItemAction{
        private static final long serialVersionUID = -6141766447711984039L;
        public DeleteAction() {
            super();
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            int selectedIndex = fListFavorites.getSelectedIndex();
            int[] selectedIndices = fListFavorites.getSelectedIndices(); 
            if (selectedIndices != null && selectedIndices.length > 0) {
                // Removes from the highest index down so that the indices still to be removed keep
                // pointing at the same rows. For selection {1, 3}, row 3 goes first and then row
                // 1.
                for (int i = selectedIndices.length - 1; i >= 0;--i) {
                    int nextIndex = selectedIndices[i];
                    fListModel.remove(nextIndex);
                }
                // The first selected index is reselected when it still exists. With five rows and
                // {1, 3} deleted, three rows remain and row 1, formerly row 2, is selected. When
                // the tail was deleted, the new last row is selected, and an empty list keeps no
                // selection.
                if (selectedIndex < fListModel.getSize()) {
                    fListFavorites.setSelectedIndex(selectedIndex);
                } else if (fListModel.getSize() > 0) {
                    fListFavorites.setSelectedIndex(fListModel.getSize() - 1);
                }
            }
            
        }
    }

    protected class MoveItemAction extends ItemAction {
        private static final long serialVersionUID = 3870188867760414115L;
        private int fIncrement;
        public MoveItemAction(int increment) {
            super();
            fIncrement = increment;
        }

        /**
         * Enabled only when exactly one row is selected and its target index is inside the list,
         * so Up is disabled on the first row and Down on the last.
         */
        protected void updateEnabledState() {
            boolean enable = false;
            int selectedIndex = fListFavorites.getSelectedIndex();
            int[] selectedIndices = fListFavorites.getSelectedIndices(); 
            if (selectedIndex != -1 && selectedIndices != null && selectedIndices.length == 1) {
                int newIndex = selectedIndex + fIncrement;
                if ((newIndex >= 0) && (newIndex < fListFavorites.getModel().getSize())) {
                    enable = true;
                }
            }
            setEnabled(enable);
        }
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {                
            fListTransferHandler.moveItem(fIncrement);
        }
    }
    
    /**
     * ProduceFavorites comes first so that the apply action can use the old and new favorites; the
     * base accept comes last.
     */
    protected IExtendedAction getAcceptAction() {
        CompoundExtendedAction extendedAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
        extendedAction.addExtendedAction(new ProduceFavorites());
        extendedAction.addExtendedAction(fApplyAction);
        extendedAction.addExtendedAction(super.getAcceptAction());
        return extendedAction;
    }
    
    /**
     * Creates a new picker dialog each time the factory is asked, titled from the given message
     * key.
     */
    private IObjectFactory getDashboardPickerDialogInstantiator(final String titleMessageKey) {
        return new IObjectFactory() {
            public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException { 
                    return new DashboardPickerDialog(getGenericServices(), fThornhillUI, getRootPane(), getStringLocalizer().IStringLocalizer_getLocalizedString(titleMessageKey));
            }
        };
    }
    
    /**
     * Chain: produce a new triplet, let the user pick a dashboard in the modal dialog, reject it
     * if it is already listed, then append it. The duplicate check covers every row, including the
     * selected one, because nothing is being replaced.
     */
    private AExtendedAction getAddAction() {
        CompoundExtendedAction extendedAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Add_Action_Name"));
        extendedAction.addExtendedAction(new ProduceTripletForAdd());
        IObjectFactory dialogInstantiator = getDashboardPickerDialogInstantiator("Dashboard_Picker_Add_Dialog_Title");
        extendedAction.addExtendedAction((IExtendedAction)new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator, true));
        
        extendedAction.addExtendedAction(new VerifyFavoriteDoesntExistAction(true));
        extendedAction.addExtendedAction(new AddFavoritesAction());
        return extendedAction;   
    }
    
    
    private AExtendedAction getEditAction() {
        return new EditFavoritesAction();
    }
    
    private AExtendedAction getDeleteAction() {
        return new DeleteAction();
    }
    
    /**
     * Returns a two-element array: the original favorites and the triplets currently in the list,
     * in list order.
     */
    public Object getProduction() {
    	Object[] oldAndNewTriplets = new Object[2];
    	oldAndNewTriplets[0] = fOriginalFavorites;
    	oldAndNewTriplets[1] = getDashboardNameTriplets();
        return oldAndNewTriplets;
    }    
    
    private DashboardNameTriplet[] getDashboardNameTriplets() {
        // Before setConsumable has built a model, the original array is returned, which may still
        // be null.
        if (fListModel == null) return fOriginalFavorites;
        int listSize = fListModel.getSize();
        DashboardNameTriplet[] triplets = new DashboardNameTriplet[listSize];
        for (int i = 0; i < listSize; i++) {
            triplets[i] = ((TripletDisplay)fListModel.get(i)).fDashboardNameTriplet;
        }

        return triplets;
    }

    /**
     * Expects the dialog's starting favorites. Each call builds a new model that registers its own
     * dashboard listeners, and fListFavorites must already exist from initUI.
     */
    public void setConsumable(Object consumable) {
        assert consumable instanceof DashboardNameTriplet[];
        fOriginalFavorites = (DashboardNameTriplet[])consumable;
        fListModel = new FavoritesListModel(fOriginalFavorites);
        fListFavorites.setModel(fListModel);
    }
    
    
    /**
     * Base for actions that need a selection. Each instance adds its own selection listener, so it
     * can only be built after fListFavorites exists.
     */
    protected abstract class ItemAction extends AOneWayExtendedAction{
        private boolean fEnabledStateInitialized = false;
        
        public ItemAction() {
            fListFavorites.addListSelectionListener(
                    new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            updateEnabledState();
                        }
                    }
            );
        }
        
        
        
        /**
         * No selection event has fired before the first query, so the enabled state is computed
         * once here on demand.
         */
        public boolean isEnabled() {
            if (!fEnabledStateInitialized) {
                updateEnabledState();
                fEnabledStateInitialized = true;
            }
            return super.isEnabled();
        }
        
        
        /**
         * Enabled whenever any row is selected.
         */
        protected void updateEnabledState() {
            int selectedIndex = fListFavorites.getSelectedIndex();
            
            if (selectedIndex == -1) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
            
        }
        
    }
    
    
    /**
     * First step of the edit chain; its product is the selected row's triplet, or null when
     * nothing is selected. Its trigger does nothing.
     */
    protected class ProduceTripletForEdit extends AOneWayExtendedAction {
        private static final long serialVersionUID = 2792528756090590375L;
        public ProduceTripletForEdit() {
            super();
            setIsConsumer(false);
            setIsProducer(true);
        }
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            
        }
        
        /**
         * Returns the triplet object stored in the row, not a copy of it.
         */
        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            Object selectedValue = fListFavorites.getSelectedValue();
            if (selectedValue == null) return null;
            return ((TripletDisplay)selectedValue).fDashboardNameTriplet;
        }
    }
    
    
    
    /**
     * First step of the add chain, like ProduceTripletForEdit for edit, but it produces a new
     * triplet instead of the selected one.
     */
    protected class ProduceTripletForAdd extends AOneWayExtendedAction {
        private static final long serialVersionUID = -2389908649256576130L;
        public ProduceTripletForAdd() {
            super();
            setIsConsumer(false);
            setIsProducer(true);
        }
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            
        }
        
        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return new DashboardNameTriplet("", "", "");
        }
    }
    
    
    
    
    /**
     * Base for the final step of Add and Edit. It consumes the ThornhillDashboard chosen in the
     * picker and turns it into a triplet; until then fTriplet is null and subclasses do nothing.
     */
    protected abstract class ManipulateFavoritesAction extends AOneWayExtendedAction {
        DashboardNameTriplet fTriplet;
        public ManipulateFavoritesAction() {
            super();
            setIsConsumer(true);
            setIsProducer(false);
            fTriplet = null;
        }
        
        public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException {
        	ThornhillDashboard thornhillDashboard = (ThornhillDashboard)consumable;
        	fTriplet = getDashboardNameTriplet(this, thornhillDashboard);
        }
    }
    
    /**
     * Builds the triplet in the order dashboard name, module name, domain name. If the dashboard's
     * bundle cannot be found, that failure becomes an ExtendedActionException attributed to the
     * calling action.
     */
    private DashboardNameTriplet getDashboardNameTriplet(IExtendedAction action, ThornhillDashboard thornhillDashboard) 
        throws ExtendedActionException {

        String dashboardName = thornhillDashboard.getName();
        String domainName = thornhillDashboard.getThornhillDomain().getName();
        String moduleName;
        try {
            moduleName = thornhillDashboard.getThornhillBundle().getName();
        } catch (ConstructNotFoundException e) {
        	throw new ExtendedActionException(action, e, e.getMessage(), new SimpleLocalizableMessage("ServerShutoffChangeAgentNotFound"));
        }
        return new DashboardNameTriplet(dashboardName, moduleName, domainName);
    	
    }
    
    
    
    protected class AddFavoritesAction extends ManipulateFavoritesAction {
        private static final long serialVersionUID = -8655690620823050694L;
        protected AddFavoritesAction() {
            super();
        }
        /**
         * Appends the triplet, selects it and scrolls it into view.
         */
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            if (fTriplet != null) {
                int newElementIndex = fListModel.addFavorite(fTriplet);
                fListFavorites.setSelectedIndex(newElementIndex);
                Rectangle cellBounds = fListFavorites.getCellBounds(newElementIndex, newElementIndex);
                fListFavorites.scrollRectToVisible(cellBounds);
            }
        }
    }
    
    

    protected class UpdateFavoritesAction extends ManipulateFavoritesAction {
        private static final long serialVersionUID = 1448835998389171564L;
        protected UpdateFavoritesAction() {
            super();
        }
        
        /**
         * Replaces the row at the current selection, reselects it and scrolls to it.
         */
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            if (fTriplet != null) {
                int selectedIndex = fListFavorites.getSelectedIndex();
                fListModel.replaceFavorite(selectedIndex, fTriplet);
                fListFavorites.setSelectedIndex(selectedIndex);
                Rectangle cellBounds = fListFavorites.getCellBounds(selectedIndex, selectedIndex);
                fListFavorites.scrollRectToVisible(cellBounds);
            }
        }
    }

    
    /**
     * Enabled only with a selection. The chain is built once here and reused on every trigger. Its
     * duplicate check skips the selected row, so picking the same dashboard again is not reported
     * as a duplicate.
     */
    protected class EditFavoritesAction extends ItemAction {
        private static final long serialVersionUID = -595064345663326360L;
        private CompoundExtendedAction fExtendedAction;
        
        public EditFavoritesAction() {
            super();
            this.IExtendedAction_setName(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Edit_Action_Name"));

            fExtendedAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Edit_Action_Name"));
            fExtendedAction.addExtendedAction(new ProduceTripletForEdit());
            IObjectFactory dialogInstantiator = getDashboardPickerDialogInstantiator("Dashboard_Picker_Edit_Dialog_Title");
            fExtendedAction.addExtendedAction((IExtendedAction)new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator, true));
            fExtendedAction.addExtendedAction(new VerifyFavoriteDoesntExistAction(false));
            fExtendedAction.addExtendedAction(new UpdateFavoritesAction());
        }
        
        
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            fExtendedAction.doTriggerAction(actionEvent);
        }
    }
    
    
    /**
     * Checks a picked dashboard against the listed favorites and passes the same dashboard on
     * unchanged as its product.
     */
    protected class VerifyFavoriteDoesntExistAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = 5778221398727967297L;
        private boolean fCheckCurrentlySelected;
        private ThornhillDashboard fDashboardToVerify;
        
        public VerifyFavoriteDoesntExistAction(boolean checkCurrentlySelected) {
            super();
            fCheckCurrentlySelected = checkCurrentlySelected;
            setIsConsumer(true);    
            setIsProducer(true);
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            DashboardNameTriplet dashboardNameTriplet = getDashboardNameTriplet(this, fDashboardToVerify);
            int numFavorites = fListModel.getSize();
            for (int i = 0; i < numFavorites; i++) {
                // When checkCurrentlySelected is false, the selected row is skipped: with row 2
                // selected during an edit, only rows 0, 1, 3 and onward are compared.
                if (fCheckCurrentlySelected || (fListFavorites.getSelectedIndex() != i)) {
                    DashboardNameTriplet nextTriplet = ((TripletDisplay)fListModel.get(i)).fDashboardNameTriplet;
                    // Two triplets match only if all three names are equal as compared by
                    // compareTo, which is case-sensitive.
                    if (nextTriplet.getDashboardName().compareTo(dashboardNameTriplet.getDashboardName()) == 0 &&
                        nextTriplet.getModuleName().compareTo(dashboardNameTriplet.getModuleName()) == 0 &&
                        nextTriplet.getDomainName().compareTo(dashboardNameTriplet.getDomainName()) == 0) {
                        ILocalizableMessage message = new SimpleLocalizableMessage("Duplicate_Favorite_In_Editor_Error");
                        throw new ExtendedActionException(this, Messages.getString("FavoritesEditorWindow.DuplicateFavoriteError_Log"), message);              
                    }
                }
            }        	
        }
        
        
        public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException {
        	Assertion.wilyAssert(consumable instanceof ThornhillDashboard);
        	fDashboardToVerify = (ThornhillDashboard)consumable;
        }
        
        public Object IExtendedAction_getProduct() throws ExtendedActionException {
        	return fDashboardToVerify;
        }
        
    }
    
    
    /**
     * Makes the dialog's production available inside the accept chain; its trigger does nothing.
     */
    protected class ProduceFavorites extends AOneWayExtendedAction {
        private static final long serialVersionUID = -3104321600272341890L;
        public ProduceFavorites() {
            super();
            setIsProducer(true);
            setIsConsumer(false);
        }

        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return getProduction();
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
        }
    }
    
    /**
     * Watches the full-name boolean preference, updates the display flag and repaints every row.
     * The model can be null if the property changes before setConsumable runs.
     */
    protected class FavoritesPropertyEventAdapter extends SingleBooleanPropertyEventAdapter {

        public FavoritesPropertyEventAdapter() {
            super("FullNameSpecifiedPropertyKey");
        }

        public void singleBooleanPreferenceValueChanged(boolean oldValue,
                boolean newValue) {
            fDisplayDomainAndModuleNames = newValue;

            if (fListModel != null) {
                fListModel.fireContentsChangedASync();
            }
        }
    }
    
}
