package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgentEventAdapter;

import javax.swing.SwingUtilities;

/**
 * Re-dispatches gizmo and construct events onto the Swing event dispatch thread.
 * Subclasses override the matching "...Sync()" methods to handle them there.
 */
public class AgentEventSwingAdapter extends ThornhillAgentEventAdapter
{

	/**
	 * These listener methods are final and only queue work, so a subclass cannot handle a gizmo or
	 * construct event off the Swing event dispatch thread.
	 */
	@Override
	final public void IGizmoEventListener_gizmoDescriptorChanged(final ThornhillGizmoEvent event)
	{
		// invokeLater returns at once, so the listener never waits for the handler and events
		// reach the Sync methods later, in the order they were queued.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				gizmoDescriptorChangedSync(event);	
			}
		});		
	}

	/**
	 * Called on the Swing event dispatch thread after a descriptor change event.
	 */
	protected void gizmoDescriptorChangedSync(ThornhillGizmoEvent event)
	{ // subclasses may override
	}

	@Override
	final public void IGizmoEventListener_gizmoRewindComplete(final ThornhillGizmoEvent event)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				gizmoRewindCompleteSync(event);	
			}
		});				
	}

	/** See notes about gizmoDescriptorChangedSync() */
	protected void gizmoRewindCompleteSync(ThornhillGizmoEvent event)
	{ // subclasses may override
	}

	@Override
	final public void IGizmoEventListener_gizmoReset(final ThornhillGizmoEvent event)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				gizmoResetSync(event);	
			}
		});						
	}

	/** See notes about gizmoDescriptorChangedSync() */
	protected void gizmoResetSync(ThornhillGizmoEvent event)
	{ // subclasses may override
	}

	public final void IConstructEventListener_constructEffectiveActivationChanged(final ThornhillConstructEvent event)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				constructEffectiveActivationChangedSync(event);	
			}
		});						
		
	}

	/** See notes about gizmoDescriptorChangedSync() */
	protected void constructEffectiveActivationChangedSync(ThornhillConstructEvent event)
	{ // subclasses may override
	}

	public final void IConstructEventListener_constructEditableStateChanged(final ThornhillConstructEvent event)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				constructEditableStateChangedSync(event);	
			}
		});						
	}

	/** See notes about gizmoDescriptorChangedSync() */
	protected void constructEditableStateChangedSync(ThornhillConstructEvent event)
	{ // subclasses may override
	}
}
