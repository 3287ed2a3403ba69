package com.dorratra.ui.selection;

/**
 * An initiator with nothing to restore when its change is vetoed.
 */
public class StubSelectionChangeInitiator
	implements ISelectionChangeInitiator
{
	private static final StubSelectionChangeInitiator kInstance = new StubSelectionChangeInitiator();

	private StubSelectionChangeInitiator()
	{
	}

	public static StubSelectionChangeInitiator getStubSelectionChangeInitiator()
	{
		return kInstance;
	}

	public void ISelectionChangeInitiator_selectionChangeVetoed()
	{
	}
}
