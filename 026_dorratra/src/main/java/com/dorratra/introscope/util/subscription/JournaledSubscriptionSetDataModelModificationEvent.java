package com.dorratra.introscope.util.subscription;

/**
 * This class captures the information associated with quantum
 * based events that occur on a JournaledSubscriptionSetDataModel.
 * 
 */
public class JournaledSubscriptionSetDataModelModificationEvent extends AJournaledSubscriptionSetDataModelEvent
{

	/** Reset the set of subscriptions */
	public static final int kResetSubscriptions = 3001;

	/** add a set of subscription */
	public static final int kAddSubscriptions = 3002;

	/** remove a set of subscriptions */
	public static final int kRemoveSubscriptions = 3003;

	/** <p> one or more subscription datasets changed </p>
	 *  @see #getData
	 */
	public static final int kDataChanged = 3004;

	/** <p> quantum state changed </p>
	 *  @see #getQuantum
	 */
	public static final int kQuantumFinished = 3005;


	/**
	 * Set only for reset, add and remove events. It is null for data-changed and quantum-finished
	 * events.
	 */
	private final SubscriptionKey[] fSubscriptions;

	/**
	 * Set only for data-changed and quantum-finished events. It is null for reset, add and remove
	 * events.
	 */
	private final SubscriptionData[] fData;

	/** quantum index */
	private final long fQuantum;

    /** Create a {@link #kResetSubscriptions} event.
   	 * @return create a reset event.
   	 */
    public static JournaledSubscriptionSetDataModelModificationEvent getResetEvent( SubscriptionKey[] subscriptions )
    {
        return new JournaledSubscriptionSetDataModelModificationEvent( kResetSubscriptions, subscriptions );
    }

	/** Create a {@link #kAddSubscriptions} event.
   	 * @return create an add subscription event.
   	 */
	public static JournaledSubscriptionSetDataModelModificationEvent getAddEvent( SubscriptionKey[] subscriptions )
	{
		return new JournaledSubscriptionSetDataModelModificationEvent( kAddSubscriptions, subscriptions );
	}

	/** Create a {@link #kRemoveSubscriptions} event.
   	 * @return create a remove subscription event.
   	 */
	public static JournaledSubscriptionSetDataModelModificationEvent getRemoveEvent( SubscriptionKey[] subscriptions )
	{
		return new JournaledSubscriptionSetDataModelModificationEvent( kRemoveSubscriptions, subscriptions );
	}

	/** Create a {@link #kDataChanged} event.
   	 * @return create a data changed event.
   	 */
	public static JournaledSubscriptionSetDataModelModificationEvent getDataChangedEvent( SubscriptionData[] data )
	{
		return new JournaledSubscriptionSetDataModelModificationEvent( kDataChanged, data );
	}

	/** Create a {@link #kQuantumFinished} event.
   	 * @return create a quantum finished event.
   	 */
	public static JournaledSubscriptionSetDataModelModificationEvent getQuantumFinishedEvent(final long quantum,
		SubscriptionData[] data)
	{
		// Only quantum-finished events carry both per-subscription data and a real quantum.
		return new JournaledSubscriptionSetDataModelModificationEvent(kQuantumFinished, data, quantum );
	}

	private JournaledSubscriptionSetDataModelModificationEvent( final int eventID, SubscriptionKey[] subscriptions )
	{
        // Events without a quantum hold -1 for it.
        this( eventID, subscriptions, null, -1L );
	}

	private JournaledSubscriptionSetDataModelModificationEvent( final int eventID, SubscriptionData[] data )
	{
        this( eventID, null, data, -1L );
	}

	private JournaledSubscriptionSetDataModelModificationEvent( final int eventID, SubscriptionData[] data,
		final long quantum)
	{
        this( eventID, null, data, quantum );
	}

	private JournaledSubscriptionSetDataModelModificationEvent( final int eventID,
        SubscriptionKey[] subscriptions,
        SubscriptionData[] data,
        final long quantum )
	{

		super( JournaledSubscriptionSetDataModelModificationEvent.kAddSubscriptions, eventID );

        // The caller's arrays are stored as given, and the getters return those same arrays. A
        // change made by either side after construction is visible through the event.
        fSubscriptions = subscriptions;
		fData = data;
        fQuantum = quantum;

	}

    public SubscriptionKey[] getSubscriptions()
    {
        return fSubscriptions;
    }

	public SubscriptionData[] getData()
	{
		return fData;
	}

	public long getQuantum()
	{
		return fQuantum;
	}

}
