/*
 * Listener adapter for calculator events that moves each gizmo and construct callback onto the
 * Swing event thread with SwingUtilities.invokeLater and then calls the matching Sync hook there.
 * The public callbacks are final, so a subclass changes behavior only by overriding the empty Sync
 * hooks. The callback returns at once, and the hooks run later, in the order the events were
 * posted.
 */
package com.dorratra.introscope.console.thornhill.ui.calculator;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.calculator.ThornhillCalculatorEventAdapter;

import javax.swing.SwingUtilities;

public class CalculatorEventSwingAdapter extends ThornhillCalculatorEventAdapter
{
    /**
     * Final so that the hop to the event thread cannot be skipped; the event is captured as a
     * final parameter for the runnable.
     */
    final public void IGizmoEventListener_gizmoDescriptorChanged( final ThornhillGizmoEvent event )
    {
        SwingUtilities.invokeLater( new Runnable()
            {
                public void run( )
                {
                    gizmoDescriptorChangedSync( event );
                }
            }
        );
    }
    
    /**
     * Empty by default; an override runs on the event dispatch thread and may touch Swing
     * components directly.
     */
    protected void gizmoDescriptorChangedSync( ThornhillGizmoEvent event )
    {
        
    }
    
    /**
     * Same hand-off as above, for a completed rewind.
     */
    final public void IGizmoEventListener_gizmoRewindComplete( final ThornhillGizmoEvent event )
    {
        SwingUtilities.invokeLater( new Runnable()
            {
                public void run( )
                {
                    gizmoRewindCompleteSync( event );
                }
            }
        );
    }
    
    protected void gizmoRewindCompleteSync( ThornhillGizmoEvent event )
    {
        
    }
    
    /**
     * Same hand-off, for a reset.
     */
    final public void IGizmoEventListener_gizmoReset( final ThornhillGizmoEvent event )
    {
        SwingUtilities.invokeLater( new Runnable()
            {
                public void run( )
                {
                    gizmoResetSync( event );
                }
            }
        );
    }
    
    protected void gizmoResetSync( ThornhillGizmoEvent event )
    {
        
    }
    
    /**
     * Same hand-off, for a change in effective activation.
     */
    final public void IConstructEventListener_constructEffectiveActivationChanged( final ThornhillConstructEvent event )
    {
        SwingUtilities.invokeLater( new Runnable()
            {
                public void run( )
                {
                    constructEffectiveActivationChangedSync( event );
                }
            }
        );
    }
    
    protected void constructEffectiveActivationChangedSync( ThornhillConstructEvent event )
    {
        
    }
    
    /**
     * Same hand-off, for a change in editable state.
     */
    final public void IConstructEventListener_constructEditableStateChanged( final ThornhillConstructEvent event )
    {
        SwingUtilities.invokeLater( new Runnable()
            {
                public void run( )
                {
                    constructEditableStateChangedSync( event );
                }
            }
        );
    }
    
    /**
     * Empty default; an override runs on the event thread after the callback that queued it has
     * already returned.
     */
    protected void constructEditableStateChangedSync( ThornhillConstructEvent event )
    {
        
    }

}
