/*
 * Base adapter for construct notifications. Reset, change and add events all go into one
 * noticeConstructAddedOrChanged hook, and removals go into constructRemoved. Every hook is empty,
 * so subclasses override only what they need.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Collection;

public abstract class AConstructNotification< I extends AESEConstructID, C extends IConstruct > implements IConstructNotification<I, C>
{

	public void rewindComplete() {}

	public void constructReset( C currentConstruct) throws ConnectionException
	{
		noticeConstructAddedOrChanged( currentConstruct);
	}
	
	public void constructChanged( C currentConstruct) throws ConnectionException
	{
		noticeConstructAddedOrChanged( currentConstruct);
	}

	protected void constructAdded( C construct) throws ConnectionException {}
	
	/**
	 * For each construct, constructAdded runs before noticeConstructAddedOrChanged. A
	 * ConnectionException from either ends the loop and leaves later constructs unprocessed. An
	 * empty collection does nothing.
	 */
	public void constructsAdded( Collection<C> constructs) throws ConnectionException
	{
		for ( C construct : constructs)
		{
			constructAdded( construct);
			noticeConstructAddedOrChanged( construct);
		}
	}

	public void constructsRemoved( Collection<I> constructIDs) throws ConnectionException
	{
		for ( I id : constructIDs)
		{
			constructRemoved( id);
		}
	}

	protected void constructRemoved( I constructID) {}

	protected void noticeConstructAddedOrChanged( C construct) {}
	
	public void closing() throws ConnectionException {}

}
