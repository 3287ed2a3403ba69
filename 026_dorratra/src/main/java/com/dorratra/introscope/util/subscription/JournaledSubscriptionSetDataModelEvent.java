package com.dorratra.introscope.util.subscription;

/*
 * This value event captures the various forms of
 * events that might be passed through when a model "operates" against its "sub-adapter" in a passive state.
 */
public class JournaledSubscriptionSetDataModelEvent extends AJournaledSubscriptionSetDataModelEvent
{

	/** the entire set of subscriptions has changed */
	public static final int kEntireSetChanged = 4001;

	/** <p> one subscription has changed </p>
	 */
	public static final int kSubscriptionChanged = 4002;

	/** <p> one subscription inserted </p>
	 *  @see #getSubscriptionIndex
	 */
	public static final int kSubscriptionInserted = 4003;

	/** <p> one subscription removed </p>
	 *  @see #getSubscriptionIndex
	 */
	public static final int kSubscriptionRemoved = 4004;

	/** <p> one subscription moved </p>
	 *  @see #getOldSubscriptionIndex
	 *  @see #getNewSubscriptionIndex
	 */
	public static final int kSubscriptionMoved = 4005;

	/** <p> one or more subscription datasets changed </p>
	 *  @see #getSubscriptionIndex
	 *  @see #getNewSubscriptionIndex
	 */
	public static final int kDataChanged = 4006;

	/** <p> quantum state changed </p>
	 *  @see #getQuantum
	 */
	public static final int kQuantumChanged = 4007;

	/** <p> A whole bunch of changes stacked up and are coming in </p>
	 */
	public static final int kStartBatch = 4008;

	/** <p> The stacked up changes have all come in </p>
	 */
	public static final int kFinishBatch = 4009;

	/** <p> Aging window has overflowed. </p>
	 */
	public static final int kDataModelBehind = 4010;

	/**
	 * Set only by subscription-moved events. Every other kind holds -1.
	 */
	private final int fOldSubscriptionIndex;
	
	/**
	 * Holds the single index for changed, inserted, removed and data-changed events, and the
	 * destination for moved events. It is -1 when no index applies.
	 */
	private final int fNewSubscriptionIndex;

	/** quantum index */
	private final long fQuantum;

	/**	Create a {@link #kEntireSetChanged} event.
   * @return create an EntireSetChanged event.
   */
	public static JournaledSubscriptionSetDataModelEvent getEntireSetChangedEvent()
	{
		return new JournaledSubscriptionSetDataModelEvent( kEntireSetChanged );
	}

	/** Create a {@link #kSubscriptionChanged} event.
   * @param subscriptionIndex changed subscription index.
   * @return create a subscription changed event.
   */
	public static JournaledSubscriptionSetDataModelEvent getSubscriptionChangedEvent( final int subscriptionIndex )
	{
		return new JournaledSubscriptionSetDataModelEvent( kSubscriptionChanged, subscriptionIndex );
	}

	/** Create a {@link #kSubscriptionInserted} event.
   * @param subscriptionIndex inserted subscription index.
   * @return create a subscription inserted event.
   */
	public static JournaledSubscriptionSetDataModelEvent getSubscriptionInsertedEvent( final int subscriptionIndex )
	{
		return new JournaledSubscriptionSetDataModelEvent( kSubscriptionInserted, subscriptionIndex );
	}

	/** Create a {@link #kSubscriptionRemoved} event.
   * @param subscriptionIndex removed subnscription index.
   * @return create a subscription removed event.
   */
	public static JournaledSubscriptionSetDataModelEvent getSubscriptionRemovedEvent( final int subscriptionIndex )
	{
		return new JournaledSubscriptionSetDataModelEvent( kSubscriptionRemoved, subscriptionIndex );
	}

	/** Create a {@link #kSubscriptionMoved} event.
   * @param oldSubscriptionIndex old subscription index.
   * @param newSubscriptionIndex new subscription index.
   * @return create a subscription moved event.
   */
	public static JournaledSubscriptionSetDataModelEvent getSubscriptionMovedEvent( final int oldSubscriptionIndex,
			final int newSubscriptionIndex )
	{
		return new JournaledSubscriptionSetDataModelEvent( kSubscriptionMoved, oldSubscriptionIndex,
				newSubscriptionIndex );
	}

	/** Create a {@link #kDataChanged} event.
   * @param subscriptionIndex subscription index of changed dataset.
   * @return return a data changed event given a subscription index.
   */
	public static JournaledSubscriptionSetDataModelEvent getDataChangedEvent( final int subscriptionIndex )
	{
		return new JournaledSubscriptionSetDataModelEvent( kDataChanged, subscriptionIndex );
	}

	/** Create a {@link #kQuantumChanged} event.
   * @param quantum changed quantum index.
   * @return create a quantum changed event.
   */
	public static JournaledSubscriptionSetDataModelEvent getQuantumChangedEvent( final long quantum )
	{
		return new JournaledSubscriptionSetDataModelEvent( kQuantumChanged, quantum );
	}

	/** Create a {@link #kStartBatch} event.
   * @return create a start batch event.
   */
	public static JournaledSubscriptionSetDataModelEvent getStartBatchEvent()
	{
		return new JournaledSubscriptionSetDataModelEvent( kStartBatch );
	}

	/** Create a {@link #kFinishBatch} event.
   * @return create a finish batch event.
   */
	public static JournaledSubscriptionSetDataModelEvent getFinishBatchEvent()
	{
		return new JournaledSubscriptionSetDataModelEvent( kFinishBatch );
	}

	/** Create a {@link #kDataModelBehind} event.
   * @return create a data model behind event.
   */
	public static JournaledSubscriptionSetDataModelEvent getDataModelBehindEvent()
	{
		return new JournaledSubscriptionSetDataModelEvent( kDataModelBehind );
	}

	/**
	 * Events with no payload: entire set changed, start and finish batch, and data model behind.
	 * Both indices and the quantum are -1.
	 */
	private JournaledSubscriptionSetDataModelEvent( final int eventID )
	{
		this( eventID, -1, -1, -1L );
	}

	private JournaledSubscriptionSetDataModelEvent( final int eventID, final int subscriptionIndex )
	{
		// A single index is stored as the new index, which is what getSubscriptionIndex reads. The
		// old index stays -1.
		this( eventID, -1, subscriptionIndex, -1L );
	}

	private JournaledSubscriptionSetDataModelEvent( final int eventID,
			final int oldSubscriptionIndex,
			final int newSubscriptionIndex )
	{

		this( eventID, oldSubscriptionIndex, newSubscriptionIndex, -1L );

	}


	private JournaledSubscriptionSetDataModelEvent( final int eventID,
			final long quantum )
	{

		// Quantum events carry no subscription, so both indices are -1.
		this( eventID, -1,
			  -1,
			  quantum );

	}

	private JournaledSubscriptionSetDataModelEvent( final int eventID,
			final int oldSubscriptionIndex,
			final int newSubscriptionIndex,
			final long quantum )
	{

		// Every event of this class passes the same first argument to the base class. Only eventID
		// tells the kinds apart.
		super( 3001, eventID );

		fOldSubscriptionIndex = oldSubscriptionIndex;
		fNewSubscriptionIndex = newSubscriptionIndex;
		fQuantum = quantum;

	}

	/**
	 * If there is no known subscription index for this event, -1 is returned.
	 * @return the subscription index of the subscription that changed.
	 */
	public int getSubscriptionIndex()
	{

		// Aliases the new index. For a moved event this returns the destination, not the origin.
		return getNewSubscriptionIndex();

	}


	/**
	 * if there is no known old subscription index for this event, -1 is returned.
	 * @return the old subscription index.
	 */
	public int getOldSubscriptionIndex()
	{
		return fOldSubscriptionIndex;
	}


	/**
	 * If there is no known new subscription index for this event, -1 is returned.
	 * @return the new subscription index.
	 */
	public int getNewSubscriptionIndex()
	{

		return fNewSubscriptionIndex;

	}

	/**
	 * If there is no known quantum for this event, -1 is returned.
	 * @return the quantum.
	 */
	public long getQuantum()
	{
		return fQuantum;
	}

}
