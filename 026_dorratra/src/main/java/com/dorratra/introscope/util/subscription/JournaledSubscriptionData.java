/*
 * Keeps a bounded, append-ordered journal of SubscriptionData snapshots for one subscription, each
 * paired with the EventMarker at which it was recorded, so callers can read the subscription's
 * state as it stood at a given marker. The constructor seeds the journal with a shared empty
 * snapshot at the creation marker. addSubscriptionData appends snapshots and drops the oldest once
 * the aging window is full. Every public getter resolves a marker to one snapshot through
 * getSubscriptionDataForEventMarker and delegates to it. Markers older than the oldest retained
 * entry are rejected with InvalidEventMarkerException.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.wilyassert.Assertion;

import java.io.PrintStream;
import java.util.LinkedList;

/**
 * JournaledSubscriptionData is essentially a queue of SubscriptionData objects.
 * There is one SubscriptionData object pushed into the queue for each quantum event on the
 * subscription.  When there are too many quanta to fit in the queue, existing quanta
 * start kicking out at the other end of the queue.
 *
 * @pre fAgingWindowInNumQuantums > 0;
 * @cache fEventMarkerList provides a fast mechanism for searching for event markers; it caches the
 * 				markers from the JournaledSubscriptionData quanta in the underlying queue.
 */
public final class JournaledSubscriptionData
{

	/**
	 * Lower bound for any marker passed to a lookup; the lookup asserts that the caller's marker
	 * is not earlier than this one.
	 */
	private final EventMarker fCreationEventMarker;
	private final long	fAgingWindowInNumQuantums;
	/**
	 * Number of entries held in each list. It is 1 after construction, rises to the aging window
	 * and then stays there, and it bounds the lookup loop.
	 */
	private       int		fCurrentQuantumCount;

	/**
	 * Parallel lists: entry i of the data list was recorded at the marker at index i of the marker
	 * list, and every add and trim touches both lists so this pairing holds.
	 */
	private final LinkedList fJournaledSubscriptionDataList;
	private final LinkedList fEventMarkerList;

	/**
	 * Shared empty snapshot seeded into every journal at its creation marker: zero values, each
	 * minimum bound at positive infinity and each maximum bound at negative infinity.
	 * debug_dumpSubscriptionData recognises it by identity.
	 */
	private static final SubscriptionData kDefaultSubscriptionData =
		new SubscriptionData(null,
							 new ATimeslicedValue[ 0 ],
							 0,    /* values count */
							 0L,   /* latest quantum */
							 0,    /* frequency in quantums */
							 Double.POSITIVE_INFINITY,    /* value minimum */
							 Double.NEGATIVE_INFINITY,    /* value maximum */
							 Double.POSITIVE_INFINITY,    /* min minimum */
							 Double.NEGATIVE_INFINITY,    /* min maximum */
							 Double.POSITIVE_INFINITY,    /* max minimum */
							 Double.NEGATIVE_INFINITY);   /* max maximum */


	public JournaledSubscriptionData( EventMarker creationEventMarker,
		long agingWindowInNumQuantums )
	{
		// With a window of zero, the first add would trim straight away and leave both lists
		// empty, which breaks the lookup's non-empty assertion.
		Assertion.wilyAssert( agingWindowInNumQuantums > 0,
			Messages.getString( "JournaledSubscriptionData.QuantumJournalError_Log" ));
		fCreationEventMarker = creationEventMarker;
		fAgingWindowInNumQuantums = agingWindowInNumQuantums;
		fCurrentQuantumCount = 0;
		fJournaledSubscriptionDataList = new LinkedList();
		fEventMarkerList = new LinkedList();
		// Seeding here makes the count 1, so a lookup at the creation marker itself returns the
		// empty snapshot instead of failing.
		addSubscriptionData( creationEventMarker, kDefaultSubscriptionData );
	}

	/**
	 * Appends under the object's lock and then trims. With a window of 3, the seed makes the count
	 * 1 and two adds raise it to 3. A third add grows both lists to 4 and then removes index 0,
	 * which leaves 3 entries whose oldest marker came from the first add.
	 */
	public synchronized void addSubscriptionData( EventMarker eventMarker,
		SubscriptionData subscriptionData )
	{
		fJournaledSubscriptionDataList.add( subscriptionData );
		fEventMarkerList.add( eventMarker );

		if ( fCurrentQuantumCount < fAgingWindowInNumQuantums )
		{
			fCurrentQuantumCount++;
		}
		else
		{
			// Removing the head of both lists together keeps them paired; once the seed is gone,
			// markers earlier than the new head fail on lookup.
			fJournaledSubscriptionDataList.remove( 0 );
			fEventMarkerList.remove( 0 );
		}
	}

	/**
	 * Each getter below resolves the marker to one snapshot through
	 * getSubscriptionDataForEventMarker and returns that snapshot's answer, so each throws
	 * InvalidEventMarkerException once the marker has aged out of the journal.
	 */
	public SubscriptionKey getSubscription( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getSubscription();
	}

	public Metric getMetric( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getMetric();
	}

	public double[] getAllTimestampsAsDoubles( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getAllTimestampsAsDoubles();
	}

	public double[] getAllValuesAsDoubles( EventMarker eventMarker,
										   final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getAllValuesAsDoubles( noValue );
	}

	public double[] getAllMinsAsDoubles( EventMarker eventMarker,
										 final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getAllMinsAsDoubles( noValue );
	}

	public double[] getAllMaxesAsDoubles( EventMarker eventMarker,
										  final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getAllMaxesAsDoubles( noValue );
	}

	public IMetricDataValue[] getAllValues( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getAllValues();
	}

	public int getValueCount( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getValueCount();
	}

    public int getHoleValueCount( EventMarker eventMarker )
        throws InvalidEventMarkerException
    {
        return getSubscriptionDataForEventMarker( eventMarker ).getHoleValueCount();
    }

	/**
	 * The noValue placeholder is passed unchanged to the selected snapshot.
	 */
	public double getValueMinimumAsDouble( EventMarker eventMarker,
										   final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getValueMinimumAsDouble( noValue );
	}	

	public double getValueMaximumAsDouble( EventMarker eventMarker,
										   final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getValueMaximumAsDouble( noValue );
	}

	public double getMinMinimumAsDouble( EventMarker eventMarker,
										 final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getMinMinimumAsDouble( noValue );
	}

	public double getMinMaximumAsDouble( EventMarker eventMarker,
										 final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getMinMaximumAsDouble( noValue );
	}

	public double getMaxMinimumAsDouble( EventMarker eventMarker,
										 final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getMaxMinimumAsDouble( noValue );
	}

	public double getMaxMaximumAsDouble( EventMarker eventMarker,
										 final double noValue)
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getMaxMaximumAsDouble( noValue );
	}

	public long getLatestQuantum( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getLatestQuantum();
	}

	public long getEarliestQuantum( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getEarliestQuantum();
	}


	public int getFrequencyInQuantums( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getFrequencyInQuantums();
	}

	public int getQuantumInSeconds( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getQuantumInSeconds();
	}


	public long getLatestTimestampInSeconds( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getLatestTimestampInSeconds();
	}

	public long getEarliestTimestampInSeconds( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getEarliestTimestampInSeconds();
	}

	/**
	 * The quantum is searched only within the single snapshot chosen for the marker, not across
	 * the journal's other snapshots.
	 */
	public IMetricDataValue getValueForQuantum( EventMarker eventMarker, long quantum )
		throws InvalidEventMarkerException
	{
		return getSubscriptionDataForEventMarker( eventMarker ).getValueForQuantum( quantum );
	}

	/**
	 * @pre fCurrentQuantumCount != 0  fAgingWindowInNumQuantums > 0
	 * 		eventMarker >= fCreationEventMarker.
	 * @pre fCreationEventMarker.compareTo( eventMarker ) <= 0;
	 * @post ans != null
	 */
	private synchronized SubscriptionData getSubscriptionDataForEventMarker( EventMarker eventMarker )
		throws InvalidEventMarkerException
	{
		// Picks the last entry whose marker compares at or before the given marker, starting from
		// the oldest entry. With retained markers m1<m2<m3, a marker between m2 and m3 yields m2's
		// snapshot, one at or after m3 yields m3's, and one before m1 throws below. The scan
		// visits every entry without stopping early, so it returns the latest applicable snapshot
		// only if markers were appended in ascending order.
		SubscriptionData subscriptionData = null;
		Assertion.wilyAssert( fCurrentQuantumCount != 0 );
		Assertion.wilyAssert( fCreationEventMarker.compareTo( eventMarker ) <= 0 );

		// A marker earlier than the oldest retained entry refers to state that addSubscriptionData
		// has already trimmed away, so there is no snapshot to return.
		if( eventMarker.compareTo( ( EventMarker )fEventMarkerList.get( 0 ) ) < 0 )
		{
			throw new InvalidEventMarkerException( 
					new LocalizedMessage(
						Messages.getString( "JournaledSubscriptionData.EventMarkerError_Log" )));
		}
		subscriptionData = ( SubscriptionData )fJournaledSubscriptionDataList.get( 0 );
		// The head entry is already the candidate after the check above, which is why the loop
		// starts at index 1.
		for ( int i = 1; i < fCurrentQuantumCount; i++ )
		{
			if  ( eventMarker.compareTo( ( EventMarker )fEventMarkerList.get( i ) ) >= 0 )
			{
				subscriptionData = ( SubscriptionData )fJournaledSubscriptionDataList.get( i );
			}
		}
		Assertion.wilyAssert( subscriptionData != null );
		return subscriptionData;
	}

	/**
	 * Prints the subscription data journaled for the given event marker.
   * @param eventMarker event marker to look up
   * @param ps stream to print to
   */
  void debug_dumpSubscriptionData( EventMarker eventMarker, PrintStream ps )
  {
  	try
  	{
      
    	SubscriptionData subscriptionData = this.getSubscriptionDataForEventMarker( eventMarker);
    	// Identity comparison separates the shared seed from any snapshot recorded later.
    	if ( subscriptionData == kDefaultSubscriptionData )
    	{
      	ps.println( "Default empty subscription data" );
    	}
    	else
    	{
        // The lookup runs a second time here, and the snapshot's own string form is printed.
        ps.println( this.getSubscriptionDataForEventMarker( eventMarker ));
      }
    }
    catch( InvalidEventMarkerException ex)
    {
    	// An aged-out marker ends up here and is reported on the stream instead of propagating to
    	// the caller.
    	ps.println( "No subscriptionData for EventMarker: " + eventMarker );
    }
	}
}
