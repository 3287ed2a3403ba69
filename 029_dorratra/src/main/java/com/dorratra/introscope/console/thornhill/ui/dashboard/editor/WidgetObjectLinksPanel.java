/*
 * A Swing panel that shows a list of object links in a two-column table (name, type) and lets the
 * user add, edit and remove them, and set or clear one default link. The links are dashboard links
 * and web URL links. The constructor stores its collaborators and registers two dashboard
 * listeners. It then builds an ObjectLinkTableModel from the incoming CustomLinks, and buildUI
 * wires the table and the button column onto that model. Button actions prompt through
 * EditObjectLinkDialog and push results into the model, and getESECustomLinks turns the current
 * rows and default back into a new CustomLinks. Selection changes and dashboard events are all
 * re-posted to the Swing event thread, and teardown removes the two listeners added in the
 * constructor.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.introscope.spec.server.DashboardLink;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.id.ESEDashboardID;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.introscope.xml.binding.WebURLType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.xml.bind.JAXBException;

/**
 * Acts as its own IValidatable: both validate overloads accept everything, and getValidatable
 * hands back this panel.
 */
public class WidgetObjectLinksPanel extends JPanel implements IValidatable {
	
    private static final long serialVersionUID = 2621509391458457914L;

    /**
     * Created in buildUI and attached to the table's selection model; it keeps the edit, remove
     * and set-default buttons in step with the selection.
     */
    private ListSelectionListener fListSelectionListener;

	/**
	 * Table over fTableModel with no sorter, so the row numbers it reports are used directly as
	 * indexes into the model's link list.
	 */
	private TooltipSavyJTable fObjectLinksTable;
	
	private JButton fAddButton;
	private JButton fEditButton;
	private JButton fRemoveButton;
	private JButton fSetAsDefaultButton;
	/**
	 * This button is never enabled or disabled after creation, so clearing the default is offered
	 * whether or not any row is selected.
	 */
	private JButton fClearDefaultButton;

	private ObjectLinkTableModel fTableModel;
	/**
	 * The handler instances are kept in fields so that teardown can unregister the exact objects
	 * that were registered.
	 */
	private DashboardManagerEventHandler fDashboardManagerEventHandler;
	private DashboardChangedEventHandler fDashboardChangedEventHandler;
	/**
	 * Owning dialog; its setDefaultFocus is called after rows are removed.
	 */
	private WidgetObjectLinksDialog fParentDialog;
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUserInterface;
	/**
	 * Dashboard being edited; may be null. It is used to reject links that point back to itself
	 * and is passed on to the link dialogs.
	 */
	private ThornhillDashboard fParentDashboard;
	private ThornhillDomain fThornhillDomain;

	public WidgetObjectLinksPanel(IGenericServices genericServices , 
	                        Component parentComponent ,
	                        ThornhillUserInterface thornhillUserInterface , 
	                        CustomLinks customLinks,
	                        ThornhillDomain thornhillDomain,
	                        ThornhillDashboard parentDashboard,
	                        WidgetObjectLinksDialog parentDialog) {
        // These assignments must come before the model is built, because the model constructor
        // reaches getStringLocalizer and getDashboardManager, which read fGenericServices and
        // fThornhillUserInterface.
        fGenericServices = genericServices;
        fThornhillUserInterface = thornhillUserInterface;
        fParentDashboard = parentDashboard;
        fThornhillDomain = thornhillDomain;
    
        fDashboardManagerEventHandler = new DashboardManagerEventHandler();
        fDashboardChangedEventHandler = new DashboardChangedEventHandler();
        getDashboardManager().addBroadcastListenerWithRewind(fDashboardManagerEventHandler);
        getDashboardManager().addBroadcastAllGizmosListenerWithRewind(fDashboardChangedEventHandler);	
        
        // The model must exist before buildUI, because the table is constructed on fTableModel and
        // the name renderer reads rows from it.
        fTableModel = new ObjectLinkTableModel(customLinks);
        fParentDialog = parentDialog;
		// Building the UI last means every field the actions and renderer use is already set.
		buildUI();
    }

	private void buildUI() {
	    
	    // This is the panel surrounding all the content
	    
	    Border empty = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	    // 5-pixel empty margin around the whole panel.
	    setBorder( empty );
	    
	    // Label sits NORTH, the table panel CENTER and the button column EAST.
	    setLayout( new BorderLayout() );
	    
	    // Add the label
	    
	    String listLabelName = getStringLocalizer().IStringLocalizer_getLocalizedString("Object_Links_List_Label_Name"); //$NON-NLS-1$
	    add( new JLabel( listLabelName ) , BorderLayout.NORTH );
	    
	    // Panel for the table
	    
	    JPanel panel = new JPanel();
	    panel.setLayout( new BorderLayout() );
	    add( panel , BorderLayout.CENTER );
	    
	    // Table in the center of the panel
	    
	    fListSelectionListener = new ObjectLinksListSelectionListener();
	    
	    fObjectLinksTable = new TooltipSavyJTable( fTableModel );
	    // Each selection change re-evaluates which buttons are enabled.
	    fObjectLinksTable.getSelectionModel().addListSelectionListener( fListSelectionListener );
	    panel.add( new JScrollPane( fObjectLinksTable ) , BorderLayout.CENTER );
	    
	    
	    // Association table customizations
	    
	    TableColumn nameColumn;
	    // Column 0 is the name column, because getValueAt returns the link name for column index
	    // 0; its renderer bolds the default row.
	    nameColumn = fObjectLinksTable.getColumnModel().getColumn( 0 );
	    nameColumn.setCellRenderer( new NameTableCellRenderer() );
	    
	    // Buttons on the right of the panel
	    
	    JPanel buttonPanel = new JPanel();
	    
	    // 5-pixel left gap separates the buttons from the table.
	    buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0 , 5 , 0 , 0 ) );
	    GridBagLayout gridbag = new GridBagLayout();
	    GridBagConstraints c = new GridBagConstraints();
	    buttonPanel.setLayout( gridbag );
	    add( buttonPanel , BorderLayout.EAST );

	    // One constraints object is shared by all buttons; GridBagLayout.setConstraints keeps its
	    // own copy for each component.
	    c.anchor = GridBagConstraints.NORTH;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each button ends its row and the
	    // buttons stack vertically, stretched to the same width by the HORIZONTAL fill.
	    c.gridwidth = 0;
	    
	    fAddButton = new JButton( new AddObjectLinkAction( getStringLocalizer().IStringLocalizer_getLocalizedString("Add") )); 
	    fEditButton = new JButton( new EditObjectLinkAction( getStringLocalizer().IStringLocalizer_getLocalizedString("Edit") )); //$NON-NLS-1$
	    fRemoveButton = new JButton( new RemoveObjectLinkAction( getStringLocalizer().IStringLocalizer_getLocalizedString("Remove") )); //$NON-NLS-1$
	    
	    fSetAsDefaultButton = new JButton( new SetDefaultObjectLinkAction( getStringLocalizer().IStringLocalizer_getLocalizedString("Object_Links_Set_As_Default_Button_Name") )); //$NON-NLS-1$
	    fClearDefaultButton= new JButton( new ClearDefaultObjectLinkAction( getStringLocalizer().IStringLocalizer_getLocalizedString("Object_Links_Clear_Default_Button_Name") )); //$NON-NLS-1$

	    // Nothing is selected when the table is first shown, so the selection-dependent buttons
	    // start disabled; updateForSelectionChange turns them on later.
	    fEditButton.setEnabled( false );
	    fRemoveButton.setEnabled( false );
	    fSetAsDefaultButton.setEnabled( false );

	    gridbag.setConstraints( fAddButton , c );
	    gridbag.setConstraints( fEditButton , c );
	    gridbag.setConstraints( fRemoveButton , c );
	    gridbag.setConstraints( fSetAsDefaultButton , c );
	    gridbag.setConstraints( fClearDefaultButton , c );

	    buttonPanel.add( fAddButton );
	    buttonPanel.add( fEditButton );
	    buttonPanel.add( fRemoveButton );
	    buttonPanel.add( fSetAsDefaultButton );
	    buttonPanel.add( fClearDefaultButton );
	}
	
	// Stop listening for dashboard manager events
	
    public void teardown() {
        getDashboardManager().removeBroadcastListener( fDashboardManagerEventHandler );
        getDashboardManager().removeBroadcastAllGizmosListener(fDashboardChangedEventHandler);
    }
	
	// The name column in the table display (bold the default link)
    
    private class NameTableCellRenderer extends TooltipSavyTableCellRenderer {

        private static final long serialVersionUID = 8639383669193408783L;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            JLabel renderer = ( JLabel ) super.getTableCellRendererComponent( table , value , isSelected , hasFocus , row , column );
            // The row index is used directly against the model, because the table has no sorter
            // between view and model.
            ADisplayableLink link = fTableModel.getDisplayableLink( row );
            // isDefault is true for the chosen default link and also for the only row when the
            // table has exactly one link, so a lone link shows bold even with no default set.
            if ( link.isDefault() ) {
                // font must be bold
                Font font = renderer.getFont();
                renderer.setFont( font.deriveFont( Font.BOLD ) );
            }

            return renderer;
        }
    }
    
	private IStringLocalizer getStringLocalizer() {
		return fGenericServices.IGenericServices_getStringLocalizer();
	}

	/**
	 * Fetched through the UI's manager handle on every call rather than cached.
	 */
	private DashboardManager getDashboardManager() {
		return fThornhillUserInterface.getAllManagersHandle().getDashboardManager();
	}

	/**
	 * Validate. Nothing to check.
	 * @throws ValidationException
	 */
	public void IValidatable_validate() throws ValidationException {
	    
	}
	
	/**
	 * Validate. Nothing to check.
	 *
	 * @param validationConstraintFlags validation constraint flags
	 * @throws ValidationException
	 */
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
	    
	}
	
	/**
	 * Returns this panel, whose validate methods perform no checks.
	 */
	public IValidatable getValidatable() {
		return this;
	}

	/**
	 * Update for selection swap.
	 */
	
	private void updateForSelectionChange()
	{
		// Edit and set-default need exactly one selected row, and remove accepts one or more. For
		// example, with rows 0 and 2 selected, rows.length is 2, so remove is enabled while edit
		// and set-default are disabled.
		int [] rows = fObjectLinksTable.getSelectedRows();
		
		boolean somethingIsSelected = rows.length > 0;		
		boolean singleSelection = somethingIsSelected && rows.length == 1;
		
		// Always true here, so remove and edit depend only on how many rows are selected.
		boolean editable = true;

		fEditButton.setEnabled( singleSelection && editable );
		fRemoveButton.setEnabled( somethingIsSelected && editable  );
		
		fSetAsDefaultButton.setEnabled(singleSelection);
	}
	
	
	/**
	 * Sends the throwable to the module feedback's debug channel; the add and edit actions use it
	 * before reporting a localized error.
	 */
	private void debug(Throwable throwable)
    {
        fGenericServices.IGenericServices_getModuleFeedback().debug(throwable);
    }
	


	/**
	 * Builds a new CustomLinks from the current rows on every call; see the model method of the
	 * same name.
	 */
	public CustomLinks getESECustomLinks() {
		return fTableModel.getESECustomLinks();
	}

	/**
	 * Catch associations selection changes.
	 */

    private class ObjectLinksListSelectionListener implements ListSelectionListener {

        /**
         * The update is posted with invokeLater, so it runs on the event thread after the current
         * selection event has been handled. Every selection event, including intermediate
         * adjusting ones, schedules its own update.
         */
        public void valueChanged( ListSelectionEvent e ) {

            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    updateForSelectionChange();
                }
            } );

        }
    }
	
	/**
     * Notify the table model that a dashboard has disappeared.
     */

    private void noticeDashboardDisappearedAsync( final ThornhillDashboard dashboard ) {

        // Posting to the event thread means the table model is only touched there, whichever
        // thread delivered the manager event.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                fTableModel.noticeDashboardDisappearedSync( dashboard );
            }
        } );

    }
    
    /**
     * Same hand-off as above, for dashboard descriptor changes.
     */
    private void noticeDashboardChangedAsync( final ThornhillDashboard dashboard ) {

        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                fTableModel.noticeDashboardChangedSync( dashboard );
            }
        } );

    }


    /**
     * Handle Thornhill gizmo manager events. (Specifically, catch dashboard
     * disappearances.)
     */

    private class DashboardManagerEventHandler extends GizmoManagerEventAdapter {
        /**
         * Treats every disappeared gizmo reported to this listener as a ThornhillDashboard inside
         * a ThornhillConstructEvent, and passes it on asynchronously.
         */
        public void IGizmoManagerEventListener_gizmoDisappeared( ThornhillGizmoEvent gizmoManagerEvent ) {
            ThornhillDashboard thornhillDashboard = ( ThornhillDashboard ) ((ThornhillConstructEvent ) gizmoManagerEvent).getThornhillConstruct();
            noticeDashboardDisappearedAsync( thornhillDashboard );
        }
    }
    
   private class DashboardChangedEventHandler extends ThornhillDashboardEventAdapter
   {
       /**
        * Called for descriptor changes on any dashboard, because the handler is registered through
        * addBroadcastAllGizmosListenerWithRewind.
        */
       public void IGizmoEventListener_gizmoDescriptorChanged( ThornhillDashboardEvent gizmoEvent)
       {
           ThornhillDashboard dashboard = gizmoEvent.getThornhillDashboard();
           noticeDashboardChangedAsync(dashboard);
       }
   }
	
    /**
     * Both concrete link rows implement this interface. getESECustomLinks and the edit action cast
     * rows to it to reach the wrapped DashboardLink or WebURLType.
     */
    private interface IObjectContainer {
        public Object IObjectContainer_getContainedObject();
    }
    
    /**
     * Fixed set of two link kinds with private construction. Instances are compared by identity
     * (no equals override), which is how ListComparator locates them with indexOf.
     */
    private static class DisplayableLinkType {

        /**
         * Localizer key used both for the type column text and as toString.
         */
        private String fTypeNameKey;
        
        public static final DisplayableLinkType kFigureLinkTypeCustomDashboard = 
            new DisplayableLinkType( "FigureLinkTypeCustomDashboardName" ); //$NON-NLS-1$
        public static final DisplayableLinkType kFigureLinkTypeWebUrl = 
            new DisplayableLinkType( "FigureLinkTypeWebUrlName" ); //$NON-NLS-1$
        
        private DisplayableLinkType( String typeNameKey ) {
            fTypeNameKey = typeNameKey;
        }
        
        public String getLocalizedName( IStringLocalizer stringLocalizer ) {
            return stringLocalizer.IStringLocalizer_getLocalizedString( fTypeNameKey );
        }
        
        public String toString() {
            return fTypeNameKey;
        }
    }
    
    /**
     * Inner (non-static) base for table rows. The concrete subclasses decide the display name and
     * default status, and toString shows the name.
     */
    private abstract class ADisplayableLink {
        
        private final DisplayableLinkType fDisplayableLinkType;
        
        public ADisplayableLink( DisplayableLinkType displayableLinkType ) {
            fDisplayableLinkType = displayableLinkType;
        }
        
        public abstract boolean isDefault();
        
        public abstract String getName();
        
        public DisplayableLinkType getDisplayableLinkType() {
            return fDisplayableLinkType;
        }
        
        public final String toString() {
            return getName();
        }
    }
    
    /**
     * Table model.
     */
    private class ObjectLinkTableModel extends AbstractTableModel {
        
        
        private static final long serialVersionUID = 6774203964856306079L;

        /**
         * Raw list of ADisplayableLink rows, where the row index equals the list index. It is
         * sorted with fListComparator after the initial load and after every add.
         */
        private final List fLinks;
        
        /**
         * Two localized headers; the array length fixes the column count at 2.
         */
        private String[] fColumns;
        
        private final ListComparator fListComparator;
        
        /**
         * Row chosen as default, or null. It is matched by reference in isDefault and
         * getESECustomLinks, so it only counts while that exact object is still in fLinks.
         */
        private ADisplayableLink fDefaultLink;
      

        /**
         * Constructor, building the model from the given custom links.
         * 
         * @param customLinks
         *            custom links to display, may be null
         */

        public ObjectLinkTableModel(  CustomLinks customLinks ) {
            super();

            // Index 0 holds the name header and index 1 the type header, matching the columns that
            // getValueAt fills.
            fColumns = new String[ 2 ];
            fColumns[ 0 ] = getStringLocalizer().IStringLocalizer_getLocalizedString("Object_Links_Table_Name_Column_Name") ; 
            fColumns[ 1 ] = getStringLocalizer().IStringLocalizer_getLocalizedString("Object_Links_Table_Type_Column_Name") ; 

            fLinks = new ArrayList();
            fListComparator = new ListComparator();
            initializeList( customLinks );
            // Sorting after loading puts web URL rows before dashboard rows, each group ordered by
            // name.
            Collections.sort( fLinks, fListComparator );
            
            
        }
        
        /**
         * Clears and reloads fLinks from customLinks; a null argument leaves an empty table.
         */
        private void initializeList( CustomLinks customLinks ) {
            
            // Rebuild list from the custom links
            
            fLinks.clear();
            
            if ( customLinks != null ) {
                
                // For each dashboard link...

                for ( int i = 0 ; i < customLinks.getDashboardLinks().length ; i++ ) {
                    DashboardLink dashboardLink = customLinks.getDashboardLinks()[i];
                    
                    // Each dashboard link is resolved against the dashboard manager by ID to get
                    // its display name.
                    ThornhillDashboard dashboard = (ThornhillDashboard)getDashboardManager().lookupThornhillConstruct(dashboardLink.getDashboardID());
                    // If it's missing, move on...
                    
                    if ( dashboard == null ) {
                        // An unresolved dashboard is only logged and gets no row, so it is left
                        // out of what getESECustomLinks later returns.
                        fGenericServices.IGenericServices_getModuleFeedback().debug(Messages.getString("WidgetObjectLinksPanel.NullDashboardError_Log")); //$NON-NLS-1$
                      }
                    else {
                        // Add an associated dashboard displayable link
                        ADisplayableLink newLink = new DashboardDisplayableLink(DisplayableLinkType.kFigureLinkTypeCustomDashboard,dashboardLink, dashboard.getFullNameAndDomain());                        
                        // The default is matched by equals against the CustomLinks default; if
                        // several links match, the last one loaded becomes fDefaultLink.
                        if ( dashboardLink.equals( customLinks.getDefaultLink() ) ) {
                            fDefaultLink = newLink;
                        }
                        fLinks.add( newLink );
                    }
                    
                }
                
                // For each web URL link...
                
                for ( int i = 0 ; i < customLinks.getWebURLLinks().length ; i++ ) {
                    WebURLType webURL = customLinks.getWebURLLinks()[i];
                    
                    // Web URL links need no lookup and are always added.
                    ADisplayableLink newLink = new WebUrlDisplayableLink(DisplayableLinkType.kFigureLinkTypeWebUrl, webURL);
                    if ( webURL.equals( customLinks.getDefaultLink() ) ) {
                        fDefaultLink = newLink;
                    }
                    fLinks.add( newLink );
                }
                
            }
            fireTableDataChanged();
        }

        /**
         * Called when the given dashboard has disappeared. Does nothing.
         * 
         * @param dashboard
         *            disappeared dashboard
         */

        public void noticeDashboardDisappearedSync( ThornhillDashboard dashboard )
        {
        }
        

        /**
         * Called when the given dashboard has changed. Does nothing.
         * 
         * @param dashboard
         *            changed dashboard
         */

        public void noticeDashboardChangedSync( ThornhillDashboard dashboard ) {
        }
  
       

        /**
         * The index comes from the table's selected row; the set-default button is enabled only
         * when exactly one row is selected.
         */
        public void setDefault( int index ) {
            ADisplayableLink link = getDisplayableLink( index );
            fDefaultLink = link;
            fireTableDataChanged();
        }

        /**
         * After clearing, a table with exactly one row still renders that row bold, because
         * isDefault also holds when fLinks has size 1.
         */
        public void clearDefault() {
            fDefaultLink = null;
            fireTableDataChanged();
        }

        public int getRowCount() {
            
            return fLinks.size();
        }

        public int getColumnCount() {
            
            return fColumns.length;
        }

        /**
         * For a given row and column index, returns the link name (first
         * column) or the localized link type name (other columns).
         * 
         * @return cell value
         */

        public Object getValueAt( int rowIndex, int columnIndex ) {

            Object object;
            
            // Every row is an ADisplayableLink, so the lookup serves both columns.
            ADisplayableLink displayableLink = getDisplayableLink( rowIndex );
            
            if ( columnIndex == 0 ) {
                object = displayableLink.getName();
            }
            else {
                // Any column other than 0 shows the link type, localized through its type key on
                // each call.
                object = displayableLink.getDisplayableLinkType().getLocalizedName( fGenericServices.IGenericServices_getStringLocalizer() );
            }

            
            return object;
        }
        
        /**
         * Skips a link that equals one already in the list (dashboard rows compare their
         * DashboardLink, web rows compare name and URL). It then selects the new row, or the
         * existing equal row.
         */
        private void addDisplayableLink( final ADisplayableLink link ) {

            if ( fLinks.contains( link ) == false ) {
                fLinks.add( link );
            }
            
            // Then, we need to select the added item (as soon as the list is rebuilt)
                        
            final ListSelectionModel selectionModel = fObjectLinksTable.getSelectionModel();
            // The selection is deferred, so it runs after add has fired the change and re-sorted,
            // and indexOf finds the row at its sorted position. For example, adding web link B to
            // [web A, dashboard X] sorts to [A, B, X], and row 1 is selected.
            SwingUtilities.invokeLater( new Runnable() {

                public void run() {
                    int index = fLinks.indexOf( link );
                    selectionModel.setSelectionInterval( index , index );
                }

            } );
        }
        

        /**
         * Add an association to the table
         */
        public void add( Object link ) {

            // Only DashboardLink and WebURLType objects are accepted; anything else throws
            // IllegalArgumentException before the table changes.
            if ( link instanceof DashboardLink ) {
                DashboardLink dashboardLink = ( DashboardLink ) link;
                
                // With no parent dashboard the ID is null, so no dashboard link is rejected as
                // self-referencing.
                ESEDashboardID parentDashboardID = fParentDashboard == null ? null : fParentDashboard.getDashboardID();
                
                // A link to the dashboard being edited is reported as an error and not added.
                if ( dashboardLink.getDashboardID().equals( parentDashboardID ) ) {
                    fGenericServices.IGenericServices_getModuleFeedback().error( Messages.getString( "WidgetObjectLinksPanel.DashboardReferenceError_Log", fParentDashboard.getFullNameAndDomain() ) ); //$NON-NLS-1$
                    return;
                }
                
                // Looked up to build the display name from the dashboard's full name and domain.
                ThornhillDashboard dashboard = getDashboardManager().lookupDashboard( dashboardLink.getDashboardID() );
                ADisplayableLink newLink = new DashboardDisplayableLink(DisplayableLinkType.kFigureLinkTypeCustomDashboard,dashboardLink, dashboard.getFullNameAndDomain());
                addDisplayableLink( newLink );
            }
            else if ( link instanceof WebURLType ) {
                WebURLType webURL = ( WebURLType ) link;
                
                ADisplayableLink newLink = new WebUrlDisplayableLink(DisplayableLinkType.kFigureLinkTypeWebUrl, webURL);
                addDisplayableLink( newLink );
            }            
            else {
                throw new IllegalArgumentException();
            }
            
           
            
            // The change is fired and the list sorted before the deferred selection in
            // addDisplayableLink runs.
            fireTableDataChanged();

            Collections.sort( fLinks, fListComparator );

           
            
        }

        public String getColumnName( int column ) {
            return fColumns[ column ];
        }
        
        public ADisplayableLink getDisplayableLink( int index ) {
            // Casts because fLinks is a raw List; an index outside 0..size-1 throws from List.get.
            return ( ADisplayableLink ) fLinks.get( index );
        }

        /**
         * Remove an association from the table
         */

        public void remove( int index ) {
            // Removing keeps the remaining rows in sorted order, so no re-sort is needed.
            fLinks.remove( index );
            fireTableDataChanged();
        }


        /**
         * Walks the rows in table order (web URLs first, then dashboards, each by name), splitting
         * the wrapped objects into two lists by type. It returns them in a new CustomLinks whose
         * default is the wrapped object of the row that is fDefaultLink.
         */
        public CustomLinks getESECustomLinks() {
            CustomLinks customLinks;

            Collection dashboardLinkCollection = new LinkedList();
            Collection webURLLinkCollection = new LinkedList();
            Object defaultLink = null;
            
                // Build XML-bindable list of dashboard links
                   
                Iterator it = fLinks.iterator();
                while ( it.hasNext() ) {
                    IObjectContainer linkObject = ( IObjectContainer ) it.next();
                    
                    if (linkObject.IObjectContainer_getContainedObject() instanceof DashboardLink) {
                        DashboardLink link = (DashboardLink)linkObject.IObjectContainer_getContainedObject();
                        dashboardLinkCollection.add( link );
                        // The default is found by reference, so if the default row has been
                        // removed, no row matches and the default stays null.
                        if ( linkObject == fDefaultLink ) {
                            defaultLink = link;
                        }
                    } else if (linkObject.IObjectContainer_getContainedObject() instanceof WebURLType) {	
                        
                        Object webURLLink = linkObject.IObjectContainer_getContainedObject();
                        webURLLinkCollection.add( webURLLink );
                        if ( linkObject == fDefaultLink ) {
                            defaultLink = webURLLink;
                        }
                    }
                }
            
            
            // Create an ESE Customlinks instance

            DashboardLink[] dashboardLinks = (DashboardLink[])dashboardLinkCollection.toArray( new DashboardLink[0] );
            WebURLType[] webURLs = (WebURLType[]) webURLLinkCollection.toArray(new WebURLType[0]);
            // Built even when both arrays are empty, in which case the result holds no links and a
            // null default.
            customLinks = new CustomLinks ( dashboardLinks, webURLs, defaultLink);
            return customLinks;
        }
        
        /**
         * Row for a dashboard link. The display name is the dashboard's full name and domain, plus
         * a space and the process specifier URL when the link has a process lens.
         */
        private class DashboardDisplayableLink extends ADisplayableLink implements IObjectContainer {
            
            private DashboardLink fDashboardLink;
            private String fName;
            
            public DashboardDisplayableLink( DisplayableLinkType displayableLinkType, DashboardLink dashboardLink, String name ) {
                super( displayableLinkType );
                fName = name;
                fDashboardLink = dashboardLink;
                if(fDashboardLink.getProcessLens()!=null)
                {
                    fName = fName + " " + fDashboardLink.getProcessLens().getProcessSpecifierURL(); //$NON-NLS-1$
                }
            }
            
            public boolean isDefault() {
                // True for the chosen default, and for any row while it is the only one in the
                // table.
                return this == fDefaultLink || fLinks.size() == 1;
            }
            

            public Object IObjectContainer_getContainedObject() {
                return fDashboardLink;
            }
            
            /**
             * Equality delegates to the wrapped DashboardLink, which is what lets
             * addDisplayableLink skip duplicate dashboard links.
             */
            public boolean equals( Object obj ) {
                if ( obj instanceof DashboardDisplayableLink == false ) {
                    return false;
                }
                
                return fDashboardLink.equals( ( (DashboardDisplayableLink) obj ).fDashboardLink ); 
            }
            
            /**
             * Built from the same DashboardLink that equals uses, so equal rows hash alike.
             */
            public int hashCode() {
                int result = 17;
                result = 37 * result + fDashboardLink.hashCode();
                return result;
            }

            public String getName() {
                return fName;
            }
        }
        
        /**
         * Row for a web URL link. Equality and hashing both use the link name and URL, so two
         * WebURLType objects with the same name and URL count as one row.
         */
        private class WebUrlDisplayableLink extends ADisplayableLink implements IObjectContainer {

            private WebURLType fWebURLType;
           
            public WebUrlDisplayableLink( DisplayableLinkType displayableLinkType, WebURLType webLink ) {
                super( displayableLinkType );
                fWebURLType = webLink;
            }
            
            public boolean isDefault() {
                return this == fDefaultLink || fLinks.size() == 1;
            }
            
            public Object IObjectContainer_getContainedObject() {
                
                return fWebURLType;
            }
            
            public boolean equals( Object obj ) {
                
                if ( obj instanceof WebUrlDisplayableLink == false ) {
                    return false;
                }
                WebUrlDisplayableLink otherLink = (WebUrlDisplayableLink)obj;
                
                if(fWebURLType.getName().equals(otherLink.fWebURLType.getName())&&
                	fWebURLType.getURL().equals(otherLink.fWebURLType.getURL()))
                {
                	return true;
                }
                else 
                {
                	return false;
                }
            }

            public int hashCode() {
                int result = 17;
                result = 37 * result + fWebURLType.getName().hashCode();
                result = 37 * result + fWebURLType.getURL().hashCode();
                return result;
            }
            
            /**
             * Display form is the name followed by the URL in parentheses; a name N with URL U
             * shows as "N (U)".
             */
            public String getName() {
            	StringBuffer name = new StringBuffer();
            	
            	name.append(fWebURLType.getName());
            	name.append(" (");
            	
        		name.append(fWebURLType.getURL());
        		name.append(')');
        		            	
            	return name.toString();
            }
        }


        /**
         * Orders rows first by position of their type in fOrderedTypes, then by name. A web row
         * against a dashboard row gives 0 - 1 = -1, so web rows come first, and names are compared
         * case-sensitively with String.compareTo.
         */
        private class ListComparator implements Comparator {
            
            private final DisplayableLinkType[] fOrderedTypes =  new DisplayableLinkType[] { DisplayableLinkType.kFigureLinkTypeWebUrl, DisplayableLinkType.kFigureLinkTypeCustomDashboard };
            private final List fOrderedTypesList;
            
            public ListComparator() {
                fOrderedTypesList = Arrays.asList( fOrderedTypes );
            }
            
            public int compare( Object o1, Object o2 ) {

                ADisplayableLink link1 = ( ADisplayableLink ) o1;
                ADisplayableLink link2 = ( ADisplayableLink ) o2;
                                
                int typeDiff = fOrderedTypesList.indexOf( link1.getDisplayableLinkType() ) - fOrderedTypesList.indexOf( link2.getDisplayableLinkType() );
                if ( typeDiff != 0 ) {
                    return typeDiff;
                }
                
                return link1.getName().compareTo( link2.getName() );
            }
        }


    }
    
   
    


    private class RemoveObjectLinkAction extends AOneWayExtendedAction {

        private static final long serialVersionUID = 3453316804068542529L;

        public RemoveObjectLinkAction( String name ) {
            super( name );
        }

        protected void doTriggerAction( ActionEvent actionEvent ) throws ExtendedActionException {

            // Rows are removed from the highest index down, so each removal leaves the lower
            // selected indexes valid; with rows 1 and 3 selected, row 3 goes first, then row 1.
            int [] selectedRows = fObjectLinksTable.getSelectedRows();
			for( int i = selectedRows.length - 1 ; i >= 0 ; i-- )
			{
                fTableModel.remove( selectedRows[ i ] );
			}
			
			// Focus is handed back to the dialog once the rows are gone.
			fParentDialog.setDefaultFocus();
        }
        
       
    }

    private class AddObjectLinkAction extends AOneWayExtendedAction {

        private static final long serialVersionUID = -8670852398627030622L;

        public AddObjectLinkAction( String name ) {
            super( name );
        }

        protected void doTriggerAction( ActionEvent actionEvent ) throws ExtendedActionException {

            // A null result from the prompt adds nothing. Server, lookup and XML binding failures
            // are each logged at debug level and reported with the same error key.
            try {
                String dialogTitle = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Add_Object_Link_Dialog_Title") ; 
                Object link = EditObjectLinkDialog.promptUserForLink(fGenericServices, fObjectLinksTable, dialogTitle , fThornhillUserInterface, fThornhillDomain, fParentDashboard);
                				
                if ( link != null ) {
                    // The model rejects self-links and duplicates, re-sorts, and selects the added
                    // row.
                    fTableModel.add( link );
                }
            }
            catch ( ServerNotAvailableException e ) {
                debug( e );
                fThornhillUserInterface.reportError( fGenericServices , WidgetObjectLinksPanel.this , "Add_Object_Link_Dialog_Error_Key" ); //$NON-NLS-1$
            }
            catch ( ConstructNotFoundException e ) {
                debug( e );
                fThornhillUserInterface.reportError( fGenericServices , WidgetObjectLinksPanel.this , "Add_Object_Link_Dialog_Error_Key" ); //$NON-NLS-1$
            }
            catch (JAXBException e) {
                debug( e );
                fThornhillUserInterface.reportError( fGenericServices , WidgetObjectLinksPanel.this , "Add_Object_Link_Dialog_Error_Key" ); //$NON-NLS-1$
            }
        }
    }

    private class SetDefaultObjectLinkAction extends AOneWayExtendedAction {

        private static final long serialVersionUID = -2621686797016457134L;

        public SetDefaultObjectLinkAction( String name ) {
            super( name );
        }

        protected void doTriggerAction( ActionEvent actionEvent ) throws ExtendedActionException {
            // Uses the single selected row, since this button is enabled only for a one-row
            // selection.
            fTableModel.setDefault( fObjectLinksTable.getSelectedRow() );
        }
        
       
    }
    
    private class ClearDefaultObjectLinkAction extends AOneWayExtendedAction {

        private static final long serialVersionUID = 8366613468486192452L;

        public ClearDefaultObjectLinkAction( String name ) {
            super( name );
        }

        protected void doTriggerAction( ActionEvent actionEvent ) throws ExtendedActionException {
            // Clears the stored default regardless of the current selection.
            fTableModel.clearDefault();
        }
        
      
    }


	 private class EditObjectLinkAction extends AOneWayExtendedAction {

        private static final long serialVersionUID = -8790144840228265572L;

        public EditObjectLinkAction( String name ) {
            super( name );
        }

        /**
         * Passes the selected row's wrapped DashboardLink or WebURLType to the edit dialog.
         * Failures are handled the same way as in add, with the edit error key.
         */
        protected void doTriggerAction( ActionEvent actionEvent ) throws ExtendedActionException {

            try {
            	int selectedIndex = fObjectLinksTable.getSelectedRow();
            	// Every row class implements IObjectContainer, so the cast holds for both link
            	// kinds.
            	IObjectContainer displayableLink = (IObjectContainer)fTableModel.getDisplayableLink(selectedIndex);
            	String dialogTitle = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Edit_Object_Link_Dialog_Title") ; 
            	Object link = EditObjectLinkDialog.promptUserToEditLink(fGenericServices, fObjectLinksTable, dialogTitle , fThornhillUserInterface, fThornhillDomain, fParentDashboard, displayableLink.IObjectContainer_getContainedObject());
            	if ( link != null ) {
            		// Replacing a link means removing the old row and adding the edited one, which
            		// re-sorts the list and selects the new row; a null result leaves the row
            		// untouched.
            		fTableModel.remove(selectedIndex);
            		fTableModel.add( link );
            	}
            }
            
            catch ( ServerNotAvailableException e ) {
                debug( e );
                fThornhillUserInterface.reportError( fGenericServices , WidgetObjectLinksPanel.this , "Edit_Object_Link_Dialog_Error_Key" ); //$NON-NLS-1$
            }
            catch ( ConstructNotFoundException e ) {
                debug( e );
                fThornhillUserInterface.reportError( fGenericServices , WidgetObjectLinksPanel.this , "Edit_Object_Link_Dialog_Error_Key" ); //$NON-NLS-1$
            }
            catch (JAXBException e) {
                debug( e );
                fThornhillUserInterface.reportError( fGenericServices , WidgetObjectLinksPanel.this , "Edit_Object_Link_Dialog_Error_Key" ); //$NON-NLS-1$
            }
        }
    }
    
}
