/*
 * Builds the menu bar for the dashboards viewer frame and keeps its dashboard menu in step with
 * the global selection. Init adds menus from left to right: console, dashboard, properties,
 * viewer, favorites, help. The edit, set-lens and clear-lens entries are
 * MutableExtendedActionWrappers that start out wrapping NullExtendedAction placeholders. A
 * listener on the SelectionBroker sends each selection change through noticeSelectionChanged to
 * dashboardChanged. That method swaps in the viewer panel's lens actions, builds an edit action
 * that checks permissions first, and turns the lens entries on or off. tearDownMenuBar removes the
 * listener and tears down the menus, builders and actions that init created.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.introscope.console.thornhill.manager.EnforcePermissionsAction;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AHostedMenuBar;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.console.thornhill.ui.favorites.ThornhillUserFavoritesMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.JHotDrawMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.prefs.PreferencesManagerUserInterface;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MutableExtendedActionWrapper;
import com.dorratra.ui.action.NullExtendedAction;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.KSwingPropertyNames;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Menu bar hosted by the dashboards viewer frame: console, dashboard,
 * properties, viewer, favorites and help menus.
 */
public class DashboardsViewerMenuBar extends AHostedMenuBar
                                     implements KThornhillConsoleStringsKeys,
                                                KSwingPropertyNames
{
    private static final long serialVersionUID = -2055470366536066510L;
    
    private IGenericServices fGenericServices;
    
    private ThornhillUserInterface fThornhillUI;

	private DashboardsMainPanel fDashboardsMainPanel;
	
	private IExtendedAction fNewDashboardAction;
	
	private MutableExtendedActionWrapper fEditDashboardAction;
	
    private MutableExtendedActionWrapper fSetLensAction;
    
    private MutableExtendedActionWrapper fClearLensAction;
    
    private SelectionChangeListener fSelectionChangeListener;
	
	private ExtendedJMenu fDashboardMenu;

    private ExtendedJMenu fConsoleMenu;
    
    private ExtendedJMenu fHelpMenu;
    
    private ExtendedJMenu fPropertiesMenu;
    
    private ExtendedJMenu fViewerMenu;
    
    private ExtendedJMenu fFavoritesMenu;
    
    private ThornhillUserFavoritesMenuBuilder fFavoritesMenuBuilder;	
	
	private FigureLinksMenuBuilder fFigureLinksMenuBuilder;
    
    private JMenuItem fSetLensMenuItem;
	
    public DashboardsViewerMenuBar(IGenericServices genericServices,
                                   ThornhillUserInterface thornhillUI,
                                   DashboardsMainPanel dashboardsMainPanel,
                                   ExtendedJFrame hostingFrame)
    {
        fGenericServices = genericServices;
        fThornhillUI = thornhillUI;
        fDashboardsMainPanel = dashboardsMainPanel;
        // fHostingFrame is an inherited field; it must be set before init because the console and
        // help menus are built against it.
        fHostingFrame = hostingFrame;
        
        init();
    }

	private void init()
	{
        fConsoleMenu = getThornhillUI().createConsoleMenu( getGenericServices(), fHostingFrame );
		add( fConsoleMenu );

		fDashboardMenu = getDashboardMenu( getExtendedActionMonitor() );
		add( fDashboardMenu );
		
		initPropertiesAndViewerMenus();
        
        fHelpMenu = getThornhillUI().createHelpMenu( fHostingFrame );
		add( fHelpMenu );
		
		fSelectionChangeListener = new SelectionChangeListener();
		// Registered last, so the menus, the lens check box item and the action wrappers that
		// dashboardChanged uses all exist before any selection event arrives.
		getSelectionBroker().addSelectionChangeListener( fSelectionChangeListener );
	}
	
	private void initPropertiesAndViewerMenus()
	{
		// Built before the JHotDraw builder, which takes it as an argument; fJHotDrawMenuBuilder
		// is an inherited field.
		fFigureLinksMenuBuilder = 
			FigureLinksMenuBuilder.getDashboardFigureLinksMenuBuilder( 
				getGenericServices(), getThornhillUI(), fDashboardsMainPanel );
		
		fJHotDrawMenuBuilder = 
			new JHotDrawMenuBuilder( 
                getGenericServices(), getThornhillUI(), null, 
                this, null, fFigureLinksMenuBuilder);

        // If the server is unavailable, the exception is logged at debug level and user stays
        // null, so no favorites builder is created.
        ThornhillUser user = null;
        try
        {
          user = getThornhillUI().getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser();
        }
        catch(ServerNotAvailableException e)
        {
          getGenericServices().IGenericServices_getModuleFeedback().debug(e);
        }

		// The builder may stay null here, so both the favorites popup override and tearDownMenuBar
		// check it before use.
		if( user != null )
		fFavoritesMenuBuilder = 
            new ThornhillUserFavoritesMenuBuilder(getGenericServices(),
                                                  getThornhillUI(),
                                                  user.getThornhillUserFavoritesBroker(),
                                                  this );
	
		// The properties and viewer menus are filled once by the JHotDraw builder, unlike
		// favorites.
		fPropertiesMenu = 
			new ExtendedJMenu(
				getStringLocalizer().IStringLocalizer_getLocalizedString("Properties_Menu_Name"), false);
		
		WilyUIUtilities.setLocalizedMnemonic( fPropertiesMenu, "Properties_Menu_Name_Mnemonic", getStringLocalizer() ); 

		fJHotDrawMenuBuilder.addConsolePropertiesMenuActions( fPropertiesMenu, true );

		add( fPropertiesMenu );		

		fViewerMenu = 
			new ExtendedJMenu(
				getStringLocalizer().IStringLocalizer_getLocalizedString("Viewer_Menu_Name"), false);
		
		WilyUIUtilities.setLocalizedMnemonic( fViewerMenu, "Viewer_Menu_Name_Mnemonic", getStringLocalizer() ); 

		fJHotDrawMenuBuilder.addViewerMenuActions( fViewerMenu, true );

		add( fViewerMenu );
                       
        //the favorites items are rebuilt each time the menu is opened
        fFavoritesMenu =
            new ExtendedJMenu(
                getStringLocalizer().IStringLocalizer_getLocalizedString("Favorites_Menu_Name"), false) 
            {
                private static final long serialVersionUID = 1967405672934672102L;

                @Override
                public void setPopupMenuVisible(boolean b)
                {
                    //add the favorite menu items
                    if( b && fFavoritesMenuBuilder != null )
                    {
                        // Clearing first keeps items from piling up; without it, each opening
                        // would add another copy of every favorite.
                        fFavoritesMenu.removeAll();
                        fFavoritesMenuBuilder.addFavoritesMenuItems( fFavoritesMenu );
                    }
                
                    // Called for both showing and hiding; the rebuild happens only when b is true.
                    super.setPopupMenuVisible(b);
                }        
            };
        WilyUIUtilities.setLocalizedMnemonic(fFavoritesMenu, "Favorites_Menu_Name_Mnemonic", getStringLocalizer());		
            
        add(fFavoritesMenu);
	}    
    
    private IGenericServices getGenericServices()
    {
        return fGenericServices;
    }
    
    private IStringLocalizer getStringLocalizer()
    {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }
    
    private IModuleFeedbackChannel getModuleFeedback()
    {
        return getGenericServices().IGenericServices_getModuleFeedback();
    }
    
    private ExtendedActionMonitor getExtendedActionMonitor()
    {
        return getGenericServices().IGenericServices_getExtendedActionMonitor();
    }
    
    private SelectionBroker getSelectionBroker()
    {
        return getGenericServices().IGenericServices_getSelectionBroker();
    }
    
	private ThornhillUserInterface getThornhillUI()
	{
		return fThornhillUI;
	}
    
    private ThornhillWindowBroker getThornhillWindowBroker()
    {
        return getThornhillUI().getThornhillWindowBroker();
    }
    
    private DashboardManagerUserInterface getDashboardUI()
    {
       return getThornhillUI().getDashboardUI();
    }
    
    private PreferencesManagerUserInterface getPreferencesUI()
    {
        return getThornhillUI().getPreferencesUI();
    }
	
	/**
	 * Besides returning the new menu, each call reassigns fNewDashboardAction, the three wrappers
	 * and fSetLensMenuItem, which selection handling and teardown use later.
	 */
	public ExtendedJMenu getDashboardMenu( ExtendedActionMonitor actionMonitor )
	{
        IStringLocalizer local = getStringLocalizer();
        ExtendedJMenu dashboardMenu = 
            new ExtendedActionAwareMenu(
                local.IStringLocalizer_getLocalizedString("Dashboard_Menu_Name"), false);

        WilyUIUtilities.setLocalizedMnemonic(dashboardMenu, "Dashboard_Menu_Name_Mnemonic", local);

		fNewDashboardAction =
			getThornhillWindowBroker().createShowNewDashboardEditorAction(
				getDashboardUI().getNewActionLocalizedName( DashboardItemType.kDashboardItemType ),
				this );
				
		dashboardMenu.add( WilyUIUtilities.makeMonitoredReportingAction( 
			fNewDashboardAction, getGenericServices(), fDashboardsMainPanel ) );
			
		// The last menu component is the item just made by the add above, so this call must come
		// right after that add.
		WilyUIUtilities.setLocalizedMnemonic( (JMenuItem) dashboardMenu.getMenuComponent( dashboardMenu.getMenuComponentCount() - 1 ),
			"Dashboard_Mnemonic", local);

		fEditDashboardAction =
			new MutableExtendedActionWrapper( 
				local.IStringLocalizer_getLocalizedString("Edit_Dashboard_Action_Name") );
				
		//a placeholder action is wrapped until a dashboard is selected; dashboardChanged
		//then replaces it with the real edit action.
		fEditDashboardAction.setExtendedAction( 
			new NullExtendedAction( false ) );
  
		fEditDashboardAction.setSyncNameAndIcon( true );       
		
		Action editDashboardAction = 
			WilyUIUtilities.makeMonitoredReportingAction( 
				fEditDashboardAction,
				getGenericServices(), 
				fDashboardsMainPanel );
  
		dashboardMenu.add( editDashboardAction );
		
		WilyUIUtilities.setLocalizedMnemonic( 
			(JMenuItem) dashboardMenu.getMenuComponent( 
				dashboardMenu.getMenuComponentCount() - 1 ), "Edit_Dashboard_Action_Mnemonic", local );			
				
		dashboardMenu.addSeparator();

        //a check box, selected while a lens is set
		fSetLensAction =
		  new MutableExtendedActionWrapper(
              getStringLocalizer().IStringLocalizer_getLocalizedString( "DashboardLensButtonKey" ) );

		// Like the edit entry, set-lens and clear-lens start as placeholders; dashboardChanged
		// swaps in the viewer panel's real actions.
		fSetLensAction.setExtendedAction( 
			new NullExtendedAction( false ) );
        
        fSetLensAction.setSyncNameAndIcon( true );

        Action setLensAction =
                WilyUIUtilities.makeMonitoredReportingAction( 
                    fSetLensAction, getGenericServices(), fDashboardsMainPanel );
        
        // A check box item, so dashboardChanged can show whether the viewer currently has an agent
        // lens.
        fSetLensMenuItem =
            new JCheckBoxMenuItem( setLensAction );
            
        dashboardMenu.add( fSetLensMenuItem );
        
        WilyUIUtilities.setLocalizedMnemonic(
            fSetLensMenuItem, "DashboardSetLensActionMnemonic", local);
            
        WilyUIUtilities.setLocalizedAccelerator(
            fSetLensMenuItem, "DashboardSetLensActionAccelerator", local);            
            
        fClearLensAction = 
            new MutableExtendedActionWrapper( 
                local.IStringLocalizer_getLocalizedString("ClearLensActionName") );

        fClearLensAction.setExtendedAction( 
            new NullExtendedAction( false ) );
            
        fClearLensAction.setSyncNameAndIcon( true );

        Action clearLensAction =
                WilyUIUtilities.makeMonitoredReportingAction( 
                    fClearLensAction, getGenericServices(), fDashboardsMainPanel );
                    
        // Added as a plain item; its enabled state is set by dashboardChanged.
        dashboardMenu.add( clearLensAction );
        
        return dashboardMenu;
	}
		
	/**
	 * Removes the listener before clearing fDashboardsMainPanel, because dashboardChanged reads
	 * the main panel and must not be reached afterwards.
	 */
	public void tearDownMenuBar()
	{
		if( fSelectionChangeListener != null )
		{
			getSelectionBroker().removeSelectionChangeListener( fSelectionChangeListener );
		}
		
		fHostingFrame = null;
		fDashboardsMainPanel = null;		
		
		fDashboardMenu.tearDownExtendedJMenu();
		fConsoleMenu.tearDownExtendedJMenu();
		fHelpMenu.tearDownExtendedJMenu();
		fPropertiesMenu.tearDownExtendedJMenu();
		fViewerMenu.tearDownExtendedJMenu();
		
		fJHotDrawMenuBuilder.teardown();
		fFigureLinksMenuBuilder.teardown();
		// Null when no logged-in user was available during init.
		if( fFavoritesMenuBuilder != null )
		{
			fFavoritesMenuBuilder.teardown();
		}
        
        // Action teardown comes after the menus and builders that use these actions are torn down.
        fNewDashboardAction.IExtendedAction_tearDown();
        
        fEditDashboardAction.IExtendedAction_tearDown();
		
		fSetLensAction.IExtendedAction_tearDown();

        fClearLensAction.IExtendedAction_tearDown();
	}   
	
	/**
	 * The lens wrappers are replaced only while they still hold a placeholder, so the viewer's
	 * lens actions are installed on the first change and kept afterwards. The edit action is torn
	 * down and rebuilt on every change.
	 */
	private void dashboardChanged( ThornhillDashboard newDashboard )
	{
        if( fSetLensAction.getExtendedAction() instanceof NullExtendedAction )
        {
            fSetLensAction.tearDownWrappedExtendedAction();
            fSetLensAction.setExtendedAction(
                fDashboardsMainPanel.getDashboardsViewerPanel().getDisplayLensDialogAndSetLensAction() );
        }
		
        if( fClearLensAction.getExtendedAction() instanceof NullExtendedAction )
        {
            fClearLensAction.tearDownWrappedExtendedAction();
            fClearLensAction.setExtendedAction(
                fDashboardsMainPanel.getDashboardsViewerPanel().getClearLensAction() );
        }
		
		// The old edit action is torn down before any branch, so a dashboard switch never leaves a
		// stale edit action wrapped.
		fEditDashboardAction.tearDownWrappedExtendedAction();

		// For example, a valid dashboard with a domain gets a compound edit action and lens
		// entries that follow the current lens, while a null or invalid dashboard gets a null
		// wrapped action and both lens entries turned off.
		if( newDashboard != null && newDashboard.isValid() )
		{
			//the edit action checks the edit permission before opening the editor
			try
			{
				CompoundExtendedAction cea =
					new CompoundExtendedAction( 
						getStringLocalizer().IStringLocalizer_getLocalizedString("Edit_Dashboard_Action_Name") );
						
				Activity editDashboardActivity =
					new Activity( Activity.kEditDashboard, this );
					
                // The messages name the dashboard, or its domain, that fails the check.
                Assertion.wilyAssert(newDashboard.getThornhillDomain() != null,
                                      Messages.getString("DashboardsViewerMenuBar.InvalidDashboardError_Log",
                                                         newDashboard.getName()) );

                Assertion.wilyAssert(newDashboard.getThornhillDomain().getDomain() != null,
                                      Messages.getString("DashboardsViewerMenuBar.InvalidDomainError_Log",
                                                         newDashboard.getThornhillDomain().getName()) );

				EnforcePermissionsAction epa =
					new EnforcePermissionsAction(
						newDashboard.getThornhillDomain().getDomain(), 
						editDashboardActivity,
						fThornhillUI.getAllManagersHandle().getNexusManager() );
						
				cea.addExtendedAction( epa );
				
				cea.addExtendedAction( 
					getThornhillWindowBroker().createShowNewExistingDashboardEditorAction(
						getStringLocalizer().IStringLocalizer_getLocalizedString("Edit_Dashboard_Action_Name"),
						newDashboard ) );	
	
				fEditDashboardAction.setExtendedAction( cea );
                
                // With a lens set, the check box is shown ticked and clear is enabled; with no
                // lens, both reflect its absence.
                fSetLensAction.setEnabled( true );
                fSetLensMenuItem.setSelected( fDashboardsMainPanel.getDashboardsViewerPanel().getAgentLens() != null );
                fClearLensAction.setEnabled( fDashboardsMainPanel.getDashboardsViewerPanel().getAgentLens() != null );             
			}
			catch( Exception e )
			{
				// An exception skips the lens updates above, so the lens entries keep their
				// previous enabled and selected state.
				getModuleFeedback().verbose( e );
			}
		}
		else
		{
			fEditDashboardAction.setExtendedAction( null );
            fSetLensAction.setEnabled( false );
            fClearLensAction.setEnabled( false );
		}				
	}	
	
	/**
	 * Only the first selectable of type "ThornhillItemSelectable" counts. An empty selection, or a
	 * dashboard whose domain or inner domain is null, is handled as no dashboard. A selectable
	 * whose user object is not a dashboard, once it passes the assertion, leaves the menu
	 * unchanged.
	 */
	private void noticeSelectionChanged( Selection newSelection )
	{
		AThornhillItemSelectable selectable =
			(AThornhillItemSelectable)
				newSelection.getFirstSelectableByType( 
					"ThornhillItemSelectable" );
					
		if( selectable != null )
		{
			Assertion.wilyAssert( selectable.getUserObject() instanceof ThornhillDashboard );
			
			if( selectable.getUserObject() instanceof ThornhillDashboard )
			{
				ThornhillDashboard dashboard =
					(ThornhillDashboard) selectable.getUserObject();
					
				//only a dashboard with a domain can be edited
				if( dashboard.getThornhillDomain() != null && 
						dashboard.getThornhillDomain().getDomain() != null )
				{
					dashboardChanged( dashboard );
				}
				else
				{
					dashboardChanged( null );
				}
			}		
		}
		else
		{
			dashboardChanged( null );
		}
	}
	
    /**
     * Non-vetoing: it only reacts to changes and passes on the current selection from the event.
     */
    private class SelectionChangeListener extends ANonVetoingSelectionChangeListener
	{
		public void ISelectionChangeListener_selectionChanged( 
			SelectionChangedEvent selectionChangedEvent )
		{
			noticeSelectionChanged( selectionChangedEvent.getCurrentSelection() );
		}
	}	
}
