/*
 * Shows a popup menu for the graph object under a right click on a graph canvas. A press first
 * tears down any menu still held, and then press and release each test for a popup trigger. A
 * trigger hit-tests the canvas, asks the provider for a menu and shows it at the click point when
 * it has items. The built menu is kept in fCurrentContextualMenu and reused by every show until
 * cleanupContextualMenuSync clears it, so a non-null menu is fetched once between cleanups.
 */
package com.dorratra.introscope.ui.tomsawyer.interactive;

import com.tomsawyer.canvas.swing.TSEInnerCanvas;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.interactive.swing.TSEHitTesting;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.tool.TSEWindowInputTool;
import com.tomsawyer.interactive.swing.tool.TSToolPreferenceTailor;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

/**
 * 
 * A {@link java.awt.event.MouseAdapter MouseAdapter} that shows the contextual menu supplied by an
 * {@link ITSContextualMenuProvider} for the graph object under the mouse on a TSEInnerCanvas of a TSSwingCanvas.
 * 
 */
public class TSContextualMenuHelper extends MouseAdapter
{
    private Point fMousePressedPoint;
    /**
     * Menu from the last provider call, kept until cleanup; an empty menu is kept too, which stops
     * further provider calls until the next cleanup.
     */
    private ExtendedJMenu fCurrentContextualMenu;

    private ITSContextualMenuProvider fTSMenuProvider;

    public TSContextualMenuHelper(ITSContextualMenuProvider tsMenuProvider)
    {
        super();
        fTSMenuProvider = tsMenuProvider;
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        cleanupContextualMenuSync();

        // Record the point at which the mouse was pressed.
        fMousePressedPoint = e.getPoint();

        checkMouseEventForPopup(e, fMousePressedPoint);
    }

    /**
     * Release checks again because isPopupTrigger is reported on press on some platforms and on
     * release on others. When both fire for one click, the release re-shows the menu held since
     * the press rather than building a new one.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        if (fMousePressedPoint == null)
        {
            fMousePressedPoint = e.getPoint();
        }

        checkMouseEventForPopup(e, fMousePressedPoint);
    }

    private void checkMouseEventForPopup(MouseEvent e, Point pressedPoint)
    {
        // Button 3 is accepted directly, and hidden components are skipped, since JPopupMenu.show
        // needs a component that is on screen.
        if (e.isPopupTrigger() || (e.getButton() == MouseEvent.BUTTON3))
        {
            Component component = (Component) e.getSource();

            if (component.isShowing())
            {
                // View popUp menu
                showContextMenuIfNecessarySync(e);
            }
        }
    }

    /**
     * Returns null unless the event comes from a TSEInnerCanvas of a TSSwingCanvas and something
     * lies under the point. The active tool converts the event position to world coordinates, and
     * the hit test follows the canvas's nested-graph interaction preference.
     */
    protected TSEObject findGraphObejctAt( MouseEvent e )
    {
        Component component = e.getComponent();
        TSEObject graphObject = null;

        if ( ( component != null ) && ( component instanceof TSEInnerCanvas ) )
        {
            TSEInnerCanvas ic = ( (TSEInnerCanvas) component );

            if ( ic.getCanvas() instanceof TSSwingCanvas )
            {
                TSSwingCanvas c = ( (TSSwingCanvas) ic.getCanvas() );
                TSEWindowInputTool tool = (TSEWindowInputTool) ( c.getToolManager()
                        .getActiveTool() );

                TSConstPoint p1 = tool.getWorldPoint( e );
                TSEHitTesting hitTest = tool.getHitTesting();

                TSToolPreferenceTailor preferenceTailor = new TSToolPreferenceTailor(
                        c.getPreferenceData() );

                boolean nestedGraphInteractionEnabled = preferenceTailor.isNestedGraphInteractionEnabled();

                graphObject = hitTest.getGraphObjectAt( p1, c.getGraph(),
                        nestedGraphInteractionEnabled );
            }
        }
        return graphObject;
    }

    private ExtendedJMenu getContextualMenu( TSEObject graphObject)
    {
        return( fTSMenuProvider.ITSContextualMenuProvider_getContextualMenu( graphObject ));
    }


    private void showContextMenuIfNecessarySync( MouseEvent e )
    {
        SwingAssertion.assertSwingSafe();

        // The object may be null; it is passed to the provider as is.
        TSEObject graphObject = findGraphObejctAt( e );

        // Only ask the provider for a menu when none is currently held.
        if ( fCurrentContextualMenu == null )
        {
            fCurrentContextualMenu = getContextualMenu( graphObject );
        }
        
        if ( fCurrentContextualMenu != null && fCurrentContextualMenu.getItemCount() > 0)
        {
            JPopupMenu currentContextualMenu = fCurrentContextualMenu.getPopupMenu();
            // Clears any open menu selection so that menu is dismissed before the new popup
            // appears.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            currentContextualMenu.show( e.getComponent(), e.getX(), e.getY() );
        }
    }

    /**
     * Variant for a caller that already knows the object and the component coordinates. It shares
     * the held menu, so it shows whatever menu is held, built for whichever object, until a
     * cleanup runs.
     */
    public void showContextMenuIfNecessarySync(TSEObject graphObject, Component component, int x, int y)
    {
        SwingAssertion.assertSwingSafe();

        if ( fCurrentContextualMenu == null )
        {
            fCurrentContextualMenu = getContextualMenu( graphObject );
        }

        if ( fCurrentContextualMenu != null && fCurrentContextualMenu.getItemCount() > 0)
        {
            JPopupMenu currentContextualMenu = fCurrentContextualMenu.getPopupMenu();
            MenuSelectionManager.defaultManager().clearSelectedPath();
            currentContextualMenu.show( component, x, y);
        }
    }
    
    /**
     * Tears down and drops the held menu so the next show asks the provider again; does nothing
     * when no menu is held.
     */
    public void cleanupContextualMenuSync()
    {
        SwingAssertion.assertSwingSafe();

        if ( fCurrentContextualMenu != null )
        {
            fCurrentContextualMenu.tearDownExtendedJMenu(true);
            fCurrentContextualMenu = null;
        }
    }

}
