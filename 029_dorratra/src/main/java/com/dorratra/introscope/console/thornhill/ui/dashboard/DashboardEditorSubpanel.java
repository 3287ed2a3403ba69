/*
 * Builds the dashboard editing panel: a menu bar across the top, a drawing-tool toolbar on the
 * left and a drawing view on the right, all working on one shared drawing. Construction loads the
 * dashboard's current descriptor into the view's pixel size, grid and figures. getDescriptor turns
 * the figures and view state back into a new descriptor, and setDescriptor replaces the grid and
 * figures. The Edit menu's dashboard-properties item chains three actions: a snapshot of the
 * current size, grid and clear-agent flag (a producer), a dialog action, and an action that
 * consumes a DashboardState and applies it with undo and redo. teardown releases every part, and
 * the panel must not be used afterwards.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import CH.ifa.draw.framework.PointConstrainer;
import CH.ifa.draw.standard.FigureEnumerator;
import CH.ifa.draw.standard.GridConstrainer;
import CH.ifa.draw.standard.StandardDrawing;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.DashboardPropertiesDialog;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.JHotDrawMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillEditorDrawingView;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillFullDrawingEditor;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillFullDrawingEditorToolBar;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslator;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslatorException;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.spec.server.DashboardState;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.KESEUIConstants;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.OverriddenGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.ExtendedStandardDrawing;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.KSwingPropertyNames;
import com.dorratra.ui.swing.OneChildJPanel;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * This class represents the subpanel with the buttons, toolbar and the editor area in it in the dashboard editor
 */
public class DashboardEditorSubpanel
    extends JPanel
    implements KThornhillConsoleStringsKeys, KCoreCommonStringsKeys, KSwingPropertyNames, KFigureAttributeConstants, KESEUIConstants
{
    private static final long serialVersionUID = 1L;

    /**
     * Services wrapper that keeps the caller's string localizer, selection broker and text-edit
     * broker but has an ExtendedActionMonitor of its own, so the Undo and Redo items in this
     * panel's Edit menu work on this editor's actions.
     */
    private IGenericServices fGenericServices;

    private ThornhillUserInterface fThornhillUI;
    private ThornhillDashboard fDashboard;
    
    private ThornhillFullDrawingEditor fThornhillFullDrawingEditor;
    private ThornhillFullDrawingEditorToolBar fThornhillFullDrawingEditorToolBar;
    private ThornhillEditorDrawingView fThornhillDrawingView; 
    private StandardDrawing fStandardDrawing;
    
    /**
     * Kept here rather than in the view: read from the starting descriptor, copied into every
     * descriptor and DashboardState built by this class, and changed only by
     * ChangeDashboardPropertiesAction.
     */
    private boolean fClearAgentSpecifier;

    // Menu items
    private JMenuBar fMenuBar;
    private ExtendedJMenu fEditMenu;
    private ExtendedJMenu fPropertiesMenu;

    
    private JHotDrawMenuBuilder fJHotDrawMenuBuilder;
    private FigureLinksMenuBuilder fFigureLinksMenuBuilder;

    public DashboardEditorSubpanel( IGenericServices genericServices, ThornhillUserInterface thornhillUI, ThornhillDashboard dashboard )
    {
        fGenericServices = new OverriddenGenericServices( genericServices, 
            new ExtendedActionMonitor( genericServices.IGenericServices_getStringLocalizer() ),
            genericServices.IGenericServices_getSelectionBroker(),
            genericServices.IGenericServices_getTextEditActionBroker() );

        fThornhillUI = thornhillUI;
        fDashboard = dashboard;
        
        // initUI reads fThornhillUI and fDashboard, so both must be assigned before this call.
        initUI();
    }
    
    /**
     * Makes a new ESEDashboardDescriptor out of the current status of the editor and returns it.
     *  
     * @return ESEDashboardDescriptor which has the latest information from the editor.
     * 
     * @throws ESEDescriptorException 
     */
    public ESEDashboardDescriptor getDescriptor() throws ESEDescriptorException
    {
        ESEDashboardDescriptor descriptor = null;
        
        try
        {
            Point grid = getGrid();
            // Every figure in the drawing is translated, tagged with the module ID of the
            // dashboard's current descriptor.
            ESEWidget[] widgetList = WidgetTranslator.figuresToWidgets( fThornhillUI, fStandardDrawing.figures(), fDashboard.getCurrentESEDashboardDescriptor().getModuleID() );
            
            // The new descriptor starts from the current one, then takes the widgets, the view's
            // constrained height and then width (in that order), the flag and the grid steps; a
            // 10x20 grid gives grid.x=10 and grid.y=20, and no constrainer gives 1 and 1.
            descriptor = new ESEDashboardDescriptor( fDashboard.getCurrentESEDashboardDescriptor(), widgetList,
                fThornhillDrawingView.getConstrainedSize().height, fThornhillDrawingView.getConstrainedSize().width,
                fClearAgentSpecifier, grid.x, grid.y );
        }
        catch (WidgetTranslatorException e)
        {
            // A translation failure is rethrown as a descriptor exception with a fixed localized
            // message and without the original cause.
            throw new ESEDescriptorException( Messages.getString("DashboardEditorSubpanel.ESEDescriptorException_Log" ) );
        }
     
        return descriptor;
    }

    /**
     * Sets the current dashboard descriptor version.  All the Figures in the dashboard editor are replaced
     * and the dashboard grid is set from the descriptor.
     * 
     * @param descriptor where the information is coming from
     */
    public void setDescriptor( ESEDashboardDescriptor descriptor )
    {
        // A null descriptor is ignored and leaves the editor unchanged.
        if ( descriptor != null )
        {
            // The grid is applied before the figures are translated, so it stays in effect even
            // when translation fails and the old figures are kept.
            fThornhillDrawingView.setConstrainer( new GridConstrainer( descriptor.getGridWidth(), descriptor.getGridHeight() ) );

            
            try
            {
                // All figures are removed before adding so the descriptor's widgets replace the old
                // ones rather than adding to them. If widgetsToFigures throws, the old figures stay.
                FigureEnumerator newFigures = new FigureEnumerator( WidgetTranslator.widgetsToFigures( 
                    fThornhillUI, descriptor.getWidgetList(), fThornhillDrawingView ) );
                fStandardDrawing.removeAll();
                fStandardDrawing.addAll( newFigures );
            }
            catch (WidgetTranslatorException e)
            {
                // Shield
            }
        }
    }

    private void initUI()
    {
        setBorder( WilyBorderFactory.createDefaultBorder() );
        setLayout(new GridBagLayout());
        
        // With no descriptor the code below falls back to an 800x600 view, the flag off, no grid
        // constrainer and the default background color.
        ESEDashboardDescriptor startingDescriptor = (fDashboard==null) ? null : fDashboard.getCurrentESEDashboardDescriptor();
        
        // Create the editing components, and wire them together
        fThornhillFullDrawingEditor = new ThornhillFullDrawingEditor( fThornhillUI, fGenericServices );
        // The toolbar is bound to the editor, so the editor has to exist first.
        fThornhillFullDrawingEditorToolBar = new ThornhillFullDrawingEditorToolBar( fThornhillUI, fThornhillFullDrawingEditor );
        fStandardDrawing = new ExtendedStandardDrawing();
        
        fThornhillDrawingView = new ThornhillEditorDrawingView( fGenericServices, fThornhillUI,
            fDashboard.getThornhillDomain(), fDashboard, fThornhillFullDrawingEditor,
            fThornhillUI.getAllManagersHandle().getImageManager(), 
            ( startingDescriptor==null ? 800 : startingDescriptor.getPixelWidth() ),
            ( startingDescriptor==null ? 600 : startingDescriptor.getPixelHeight() ) );

        // The view needs the drawing, and the editor needs the view, so these two calls must stay
        // in this order.
        fThornhillDrawingView.setDrawing( fStandardDrawing );
        
        fThornhillFullDrawingEditor.setView( fThornhillDrawingView );
        
        fClearAgentSpecifier = (startingDescriptor==null) ? false : startingDescriptor.isClearAgentSpecifier();
        
        if ( startingDescriptor!=null )
        {
            // Steps in the starting descriptor, e.g. 10 and 10, snap figure positions to a
            // 10-pixel grid.
            fThornhillDrawingView.setConstrainer(new GridConstrainer( startingDescriptor.getGridWidth(), startingDescriptor.getGridHeight() ) );
            
            try
            {
                // A translation failure here leaves the starting drawing empty rather than failing
                // construction, and the user is told.
                fStandardDrawing.addAll( new FigureEnumerator( 
                    WidgetTranslator.widgetsToFigures(fThornhillUI, startingDescriptor.getWidgetList(), fThornhillDrawingView ) ) );
            }
            catch (WidgetTranslatorException e1)
            {
                fThornhillUI.reportError( fGenericServices, this, e1.ILocalizableException_getLocalizableMessage() );
            }
        }
        
        
        // The view sits inside its own panel, which carries the dashboard's background color,
        // while this panel shows light gray around it.
        JPanel drawingViewColorWrapper = new OneChildJPanel();
        drawingViewColorWrapper.add( fThornhillDrawingView );
        drawingViewColorWrapper.setBackground( (startingDescriptor==null) ? ESEDashboardDescriptor.kDefaultBackgroundColor : startingDescriptor.getBackground() );
        
        setBackground( Color.lightGray );
        
        // Menu building needs the drawing view, so it has to run after the view is created.
        configureMenuBar();
        
        // Row 0 holds the menu bar across five columns; the toolbar fills column 0 of rows 1 to 4
        // vertically, and the view wrapper takes columns 1 to 4 of the same rows at its preferred
        // size. Every weight is 0, so GridBagLayout gives no extra space to any cell and centres
        // the grid in the panel.
        add(
            fMenuBar,
            new GridBagConstraints( 0, 0, 5, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0 ) );
        
        add(
            fThornhillFullDrawingEditorToolBar,
            new GridBagConstraints( 0, 1, 1, 4, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0 ) );
        
        add(
            drawingViewColorWrapper,
            new GridBagConstraints( 1, 1, 4, 4, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0 ) );
        
        
        // Ctrl+B moves the keyboard focus to the toolbar
        registerKeyboardAction( 
            new AbstractAction(){
                // Registered WHEN_IN_FOCUSED_WINDOW, so this keystroke works while any component
                // in the panel's window has focus, not only this panel.
                public void actionPerformed(ActionEvent e) {
                    fThornhillFullDrawingEditorToolBar.requestFocusInWindow();
                }
            },
            "", KeyStroke.getKeyStroke( KeyEvent.VK_B, KeyEvent.CTRL_MASK ), JComponent.WHEN_IN_FOCUSED_WINDOW );
        
        // Ctrl+E moves the keyboard focus to the viewer
        registerKeyboardAction( 
            new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    fThornhillFullDrawingEditor.setFocusOnViewer();
                }
            },
            "", KeyStroke.getKeyStroke( KeyEvent.VK_E, KeyEvent.CTRL_MASK ), JComponent.WHEN_IN_FOCUSED_WINDOW );
    }
    
    /**
     * Builds the Edit menu, then the Properties menu, and adds them in that order; both menu
     * builders share the drawing view and are torn down in teardown.
     */
    private void configureMenuBar()
    {
        fMenuBar = new JMenuBar();
        
        fFigureLinksMenuBuilder = FigureLinksMenuBuilder.getDashboardFigureLinksMenuBuilder( fGenericServices, fThornhillUI, fThornhillDrawingView );
        fJHotDrawMenuBuilder = new JHotDrawMenuBuilder( fGenericServices, fThornhillUI, fDashboard.getThornhillDomain(), fMenuBar, fThornhillDrawingView, fFigureLinksMenuBuilder );

        configureEditMenu();
        fMenuBar.add( fEditMenu );
        
        configurePropertiesMenu();
        fMenuBar.add( fPropertiesMenu );

        // These mnemonics are fixed key codes and are not read from the localizer.
        fEditMenu.setMnemonic(KeyEvent.VK_D);
        fPropertiesMenu.setMnemonic(KeyEvent.VK_R);
    }
    
    /**
     * Fills the Edit menu in this order: Undo, Redo, the editor's own edit actions, then the
     * dashboard-properties item.
     */
    private void configureEditMenu()
    {
        IStringLocalizer strLocalizer = fGenericServices.IGenericServices_getStringLocalizer();
        fEditMenu = new ExtendedJMenu( strLocalizer.IStringLocalizer_getLocalizedString( "Edit_Menu_Name" ) , false );
        
        fEditMenu.add( fGenericServices.IGenericServices_getExtendedActionMonitor().getUndoAction() );
        
        // getMenuComponentCount()-1 picks the item that was just added, so each mnemonic and
        // accelerator call must come right after its add and before the next one.
        WilyUIUtilities.setLocalizedMnemonic( (JMenuItem) fEditMenu.getMenuComponent( fEditMenu.getMenuComponentCount()-1 ), "Undo_Mnemonic", strLocalizer );
        WilyUIUtilities.setLocalizedAccelerator( (JMenuItem) fEditMenu.getMenuComponent( fEditMenu.getMenuComponentCount()-1 ), "Undo_Accelerator", strLocalizer );
        
        fEditMenu.add( fGenericServices.IGenericServices_getExtendedActionMonitor().getRedoAction() );
        
        WilyUIUtilities.setLocalizedMnemonic( (JMenuItem) fEditMenu.getMenuComponent( fEditMenu.getMenuComponentCount()-1 ), "Redo_Mnemonic", strLocalizer );
        WilyUIUtilities.setLocalizedAccelerator( (JMenuItem) fEditMenu.getMenuComponent( fEditMenu.getMenuComponentCount()-1 ), "Redo_Accelerator", strLocalizer );
        
        fJHotDrawMenuBuilder.addEditMenuActions( fEditMenu, true );
        
        String localizedChangeDashboardSizeString = strLocalizer.IStringLocalizer_getLocalizedString("ChangeDashboardPropertiesMenuItemName");
        // The compound action holds the three steps below, in the order they are added.
        CompoundExtendedAction changeDashboardSizeAction = new CompoundExtendedAction( localizedChangeDashboardSizeString );
        
        // This producer snapshots the view's current size, grid and flag.
        changeDashboardSizeAction.addExtendedAction( new ProduceCurrentDashboardPropertiesAction() );
        // The dialog action is built with this panel, a localized title and a localized prompt.
        changeDashboardSizeAction.addExtendedAction(DashboardPropertiesDialog.getSetDashboardPropertiesAction( fGenericServices, 
            this, 
            strLocalizer.IStringLocalizer_getLocalizedString("DashboardPropertiesDialogTitle"), 
            strLocalizer.IStringLocalizer_getLocalizedString("DashboardSizeDialogPrompt") ) );
        // The consumer marks the end of the chain; it takes a DashboardState and applies it to the
        // view.
        changeDashboardSizeAction.addExtendedAction( new ChangeDashboardPropertiesAction() );
                
        // The compound action is wrapped with the services (including this panel's action monitor)
        // and this panel before it goes into the menu.
        IExtendedAction fFullChangeDashboardPropertiesAction = WilyUIUtilities.makeMonitoredReportingAction( changeDashboardSizeAction, fGenericServices, this );
        fEditMenu.add( fFullChangeDashboardPropertiesAction );
    }
    
    private void configurePropertiesMenu()
    {
        IStringLocalizer strLocalizer = fGenericServices.IGenericServices_getStringLocalizer();
        fPropertiesMenu = new ExtendedJMenu( strLocalizer.IStringLocalizer_getLocalizedString( "Properties_Menu_Name" ) , false );
        fJHotDrawMenuBuilder.addEditorPropertiesMenuActions( fPropertiesMenu, true );
    }
    
    /**
     * Returns the view's grid step sizes, or 1 by 1 when the view has no point constrainer.
     */
    private Point getGrid()
    {
        PointConstrainer constrainer = fThornhillDrawingView.getConstrainer();
        
        return (constrainer!=null) ? new Point( constrainer.getStepX(), constrainer.getStepY() ) : new Point( 1, 1 );
    }
    
    /**
     * Tears down the editor, toolbar, view, drawing and both menu builders, and drops references
     * to the rest; setEnabled, getDescriptor and setDescriptor dereference fields set to null
     * here, so none of them may be called afterwards.
     */
    public void teardown()
    {
        fDashboard = null;
        fThornhillUI = null;
        
        fThornhillFullDrawingEditor.teardown();
        fThornhillFullDrawingEditor = null;
        
        fThornhillFullDrawingEditorToolBar.teardown();
        fThornhillFullDrawingEditorToolBar = null;
        
        fThornhillDrawingView.teardown();
        fThornhillDrawingView = null;
        
        fStandardDrawing.release();
        fStandardDrawing = null;
        
        fEditMenu = null;
        fPropertiesMenu = null;
        
        fJHotDrawMenuBuilder.teardown();
        fJHotDrawMenuBuilder = null;
        fFigureLinksMenuBuilder.teardown();
        fFigureLinksMenuBuilder = null;

        fMenuBar = null;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        // The drawing view is enabled or disabled together with the panel.
        fThornhillDrawingView.setEnabled(b);
    }

    /**
     * Producer step of the properties chain; it must be triggered before its product is read,
     * because the product comes from the snapshot taken by the last trigger.
     */
    private class ProduceCurrentDashboardPropertiesAction
        extends AOneWayExtendedAction
    {
        public ProduceCurrentDashboardPropertiesAction()
        {
            setIsProducer( true );
        }

        /* (non-Javadoc)
         * @see com.dorratra.ui.action.IExtendedAction#IExtendedAction_getProduct()
         */
        public Object IExtendedAction_getProduct()
        {
            // A clone is returned, so a later step that changes the product does not change the
            // stored snapshot.
            return fCurrentState.clone();
        }

        public void doTriggerAction( ActionEvent actionEvent )
        {
            // The snapshot takes null as its first argument, then the view's constrained width,
            // its height, the grid steps from getGrid and the flag.
            fCurrentState = new DashboardState( null, fThornhillDrawingView.getConstrainedSize().width, 
                fThornhillDrawingView.getConstrainedSize().height, getGrid(), fClearAgentSpecifier );
        }

        private DashboardState fCurrentState;

        private static final long serialVersionUID = 6211483151274217033L;
    }
    
    /**
     * Consumer step of the properties chain; it applies a DashboardState and remembers the old
     * state so the change can be undone and redone.
     */
    private class ChangeDashboardPropertiesAction
        extends ATwoWayExtendedAction
    {
        public ChangeDashboardPropertiesAction()
        {
            setIsConsumer( true );
            setIsProducer( false );
        }

        /**
         * Receives the new {@link DashboardState} to apply to the editor.
         */
        public void IExtendedAction_setConsumable( Object consumable )
        {
            // The consumable is cast without a check, so anything other than a DashboardState
            // fails here with a ClassCastException.
            fNewState = (DashboardState)consumable;
        }

        public void doTriggerAction( ActionEvent e )
        {
            // The old state is recorded on every trigger, before any change, and doUndoAction
            // restores it.
            fOldState = new DashboardState( null, fThornhillDrawingView.getConstrainedSize().width, 
                fThornhillDrawingView.getConstrainedSize().height, getGrid(), fClearAgentSpecifier );
                    
            // If the requested state equals the current one, nothing changes; undo then sets the
            // same values again.
            if ( !fOldState.equals( fNewState ) )
            {
                fThornhillDrawingView.constrainSize( new Dimension( fNewState.getWidth(), fNewState.getHeight() ) );
                fClearAgentSpecifier = fNewState.isClearAgentSpecifier();
                
                // A new state with no grid leaves the current constrainer in place, while the size
                // and flag are still applied.
                if ( fNewState.getGrid() != null )
                {
                    fThornhillDrawingView.setConstrainer( new GridConstrainer( fNewState.getGrid().x, fNewState.getGrid().y ) );
                }
            }
        }

        public void doUndoAction()
        {
            // The old state's grid comes from getGrid and is never null; a view that had no
            // constrainer gets a 1-by-1 grid constrainer on undo.
            fThornhillDrawingView.constrainSize( new Dimension( fOldState.getWidth(), fOldState.getHeight() ) );
            fClearAgentSpecifier = fOldState.isClearAgentSpecifier();
            fThornhillDrawingView.setConstrainer( new GridConstrainer( fOldState.getGrid().x, fOldState.getGrid().y ) );
        }

        public void doRedoAction()
        {
            // Redo applies the new state again in the same way as the first trigger, but without
            // comparing it with the current state.
            fThornhillDrawingView.constrainSize( new Dimension( fNewState.getWidth(), fNewState.getHeight() ) );
            fClearAgentSpecifier = fNewState.isClearAgentSpecifier();
            if ( fNewState.getGrid() != null )
            {
                fThornhillDrawingView.setConstrainer( new GridConstrainer( fNewState.getGrid().x, fNewState.getGrid().y ) );
            }
        }

        private DashboardState fOldState;
        private DashboardState fNewState;
        
        private static final long serialVersionUID = -564425786889226313L;
    }
    
}
