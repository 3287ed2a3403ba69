package com.dorratra.introscope.spec.server.event;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.introscope.spec.server.id.ESEAgentID;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This event that describes what has happened to an agent. Events may describe 
 * an available, unavailble or changed state. Data-bearing events also carry
 * the metrics, metric data and quantum number.
 * 
 */
public class ESEAgentEvent extends ESEGizmoEvent {

    /**
     * Changing this value makes streams written with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1161637163424404854L;

    /**
     * These IDs share one int space with the generic IDs in ESEEvent. ESEEvent.getEventIDString
     * maps these six IDs to names, so a new ID needs its own case there to print by name.
     */
    public static final int kAgentAttributeAvailable		= 5008;
    
    public static final int kAgentAttributeUnavailable		= 5009;

    public static final int kAgentMetricIntrinsicsChanged   = 5016;
   
    public static final int kAgentResourceAvailable         = 5017;
  
    public static final int kAgentResourceUnavailable       = 5018;
  
    public static final int kAgentResourceIntrinsicsChanged = 5019;
   
    /**
     * The two deprecated grouping IDs are still the only ones isDataEvent treats as data-bearing,
     * so they still decide the wire format.
     */
    @Deprecated
    public static final int kMetricGroupingAddedMetrics     = 5021;

    @Deprecated
    public static final int kMetricGroupingRemovedMetrics   = 5022;

    
   
    /**
     * A set of all the Intrinsics of an agent, provided as a convenience for consumers who need 
     * the whole set.
     */
    private MetricIntrinsics[] fAllIntrinsics;

    /**
     * Written and read only for data-bearing events. For every other event it stays 0 after
     * deserialization.
     */
    private long fQuantumNumber;

	private MetricData[] fMetricData;
	
	private Metric[] fMetrics;
	
    /**
     * Pending data, sent along with data-bearing events.
     */
    private ATimeslicedValue fPendingData;

    /**
     * A handle to the domain that the event was delivered against. Not serialized.
     */
    private transient IDomain fDomain;
    
    /**
     * The ID of the domain that the event was delivered against.
     */
    private ESEDomainID fDomainID;

	/**
	 * Indicates that the agent should be automatically removed from the agent list after it expires. 
	 * 
	 * Defaults to true, and can be set to false to retain the agent.
	 */
	public boolean fAgentToBeRemoved = true;
    


    /**
     * Module level event constructor.
     * @param aEventID
     */
    public ESEAgentEvent(int aEventID) {
        // Every constructor passes kClassAgentEvent, so callers only choose the event ID.
        super(ESEEvent.kClassAgentEvent, aEventID);
    }

    /**
     * Allows clients to send the current intrinsics for an agent.
     * If the domain is provided the domain ID needs to be provided as well.
     * 
     * @param aEventID
     * @param aAgentID
     * @param aCurrentDescriptor
     */
    public ESEAgentEvent(int aEventID, ESEAgentID aAgentID, ESEAgentIntrinsics aCurrentDescriptor, IDomain aDomain, ESEDomainID aDomainID) {
    	// fDomain is transient and is lost on serialization. fDomainID is what survives, so
    	// callers pass both.
    	super(ESEEvent.kClassAgentEvent, aEventID, aAgentID, aCurrentDescriptor);
    	fDomain = aDomain;
    	fDomainID = aDomainID;
    }

    /**
     * Allows clients to send the whole set of metric intrinsics for an agent.
     * If the domain is provided the domain ID needs to be provided as well.
     * 
     * @param aEventID
     * @param aAgentID
     * @param aAllIntrinsics
     */
    public ESEAgentEvent(int aEventID, ESEAgentID aAgentID, MetricIntrinsics[] aAllIntrinsics, IDomain aDomain, ESEDomainID aDomainID) {
    	// No current or previous state is set on this path. getCurrentState and the typed getters
    	// all return null.
    	super(ESEEvent.kClassAgentEvent, aEventID, aAgentID);
    	fAllIntrinsics = aAllIntrinsics;
    	fDomain = aDomain;
    	fDomainID = aDomainID;
    }
    
    /**
     * This constructor is for use by event types that want to send both the current agent descriptor and
     * the previous agent descriptor. Use for changing states
     * 
     * @param aEventID
     */
    public ESEAgentEvent(int aEventID, ESEAgentID aAgentID, ESEAgentIntrinsics aCurrentESEAgentIntrinsics,
    		ESEAgentIntrinsics aPreviousESEAgentIntrinsics, IDomain aDomain, ESEDomainID aDomainID) {
        super(ESEEvent.kClassAgentEvent, aEventID, aAgentID, aCurrentESEAgentIntrinsics, aPreviousESEAgentIntrinsics);
    	fDomain = aDomain;
    	fDomainID = aDomainID;
    }

    /**
     * This constructor is for use by event types that want to send both the current metric descriptor and
     * the previous metric descriptor, or event types regarding metricGroupings.
     * 
     * @param aEventID
     */
    public ESEAgentEvent(int aEventID, ESEAgentID aAgentID, MetricIntrinsics aNewMetricIntrinsics,
    		MetricIntrinsics aOldMetricIntrinsics, IDomain aDomain, ESEDomainID aDomainID) {
        super(ESEEvent.kClassAgentEvent, aEventID, aAgentID, aNewMetricIntrinsics, aOldMetricIntrinsics);
    	fDomain = aDomain;
    	fDomainID = aDomainID;
    }

    /**
     * This constructor is for use by event types that want to send both the current metric descriptor and
     * the previous metric descriptor, or event types regarding metricGroupings.
     * 
     * @param aEventID
     * @param aToBeRemoved
     */
    public ESEAgentEvent(int aEventID, ESEAgentID aAgentID, MetricIntrinsics aNewMetricIntrinsics,
    		MetricIntrinsics aOldMetricIntrinsics, boolean aToBeRemoved, IDomain aDomain, ESEDomainID aDomainID) {
        // Only this constructor and the matching resource constructor set fAgentToBeRemoved.
        // writeExternal does not write it, so a deserialized event reports true.
        super(ESEEvent.kClassAgentEvent, aEventID, aAgentID, aNewMetricIntrinsics, aOldMetricIntrinsics);
        
        this.fAgentToBeRemoved = aToBeRemoved;
    	
    	fDomain = aDomain;
    	fDomainID = aDomainID;
    }

    /**
     * This constructor is for use by event types that want to send both the current resource descriptor and
     * the previous resource descriptor.
     * 
     * @param aEventID
     */
    public ESEAgentEvent(int aEventID, ESEAgentID aAgentID, ESEResourceIntrinsics aNewResourceIntrinsics,
    		ESEResourceIntrinsics aOldResourceIntrinsics, IDomain aDomain, ESEDomainID aDomainID) {
        super(ESEEvent.kClassAgentEvent, aEventID, aAgentID, aNewResourceIntrinsics, aOldResourceIntrinsics);
    	fDomain = aDomain;
    	fDomainID = aDomainID;
    }

    
    /**
     * This constructor is for use by event types that want to send both the current resource descriptor and
     * the previous resource descriptor.
     * 
     * @param aEventID
     * @param aToBeRemoved
     */
    public ESEAgentEvent(int aEventID, ESEAgentID aAgentID, ESEResourceIntrinsics aNewResourceIntrinsics,
    		ESEResourceIntrinsics aOldResourceIntrinsics, boolean aToBeRemoved, IDomain aDomain, ESEDomainID aDomainID) {
        super(ESEEvent.kClassAgentEvent, aEventID, aAgentID, aNewResourceIntrinsics, aOldResourceIntrinsics);
        this.fAgentToBeRemoved = aToBeRemoved;
    	fDomain = aDomain;
    	fDomainID = aDomainID;
    }

    
        
    /**
     * Convenience copy constructor
     * @param aRightSide the event to copy
     */
    public ESEAgentEvent(ESEAgentEvent aRightSide) {
        // The array clones are shallow: the copy gets its own arrays but shares their
        // MetricIntrinsics, MetricData and Metric elements. The domain handle and domain ID are
        // shared references.
        super(aRightSide);
        
        fQuantumNumber = aRightSide.fQuantumNumber;
        fDomain = aRightSide.fDomain;
        fDomainID = aRightSide.fDomainID;
        
        if (aRightSide.fAllIntrinsics != null) {
        	fAllIntrinsics = (MetricIntrinsics[])aRightSide.fAllIntrinsics.clone();
        }
        
        if (aRightSide.fMetricData != null) {
        	fMetricData = (MetricData[]) aRightSide.fMetricData.clone();
        }
        
        if (aRightSide.fMetrics != null) {
        	fMetrics = (Metric[])aRightSide.fMetrics.clone();
        }
    }
    
    /**
     * Public default constructor for Serialization
     */
    public ESEAgentEvent() {
    }

    /**
     * Returns the agent ID
     * @return aAgentID the remote agent ID
     */
    public ESEAgentID getAgentID() {
        // This cast throws ClassCastException unless the gizmo ID is an ESEAgentID.
        return (ESEAgentID)getGizmoID();
    }

    /**
     * Returns the new descriptor. This is a shortcut to getCurrentState() that returns
     * the descriptor as an ESEAgentIntrinsics.
     * @return the new remote agent descriptor
     */
    public ESEAgentIntrinsics getCurrentESEAgentIntrinsics() {
        // getCurrentState holds whatever descriptor type the chosen constructor received. Only the
        // typed getter that matches that constructor avoids a ClassCastException.
        return (ESEAgentIntrinsics)getCurrentState();
    }
    
    /**
     * Returns the old descriptor. This can be null if the new descriptor provided the
     * inital state information. This is a shortcut to getPreviousState() that returns
     * the descriptor as an ESEAgentIntrinsics.
     * @return the old remote agent descriptor if this is an event describing a change and not the inital state information
     */
    public ESEAgentIntrinsics getPreviousESEAgentIntrinsics() {
        return (ESEAgentIntrinsics)getPreviousState();
    }
    
    /**
     * Provides the whole set of Intrinsics of the agent, as a convenience for 
     * consumers who want the whole set, not just the individual events
     */
    public MetricIntrinsics[] getAllMetricIntrinsics() {
    	return fAllIntrinsics;
    }
    
    public long getQuantumIndex() {
        return fQuantumNumber;
    }

    public Metric[] getMetrics() {
    	return fMetrics;
    }
    
    public MetricData[] getMetricData() {
        return fMetricData;
    }

    /**
     * Sets the metric data.
     * 
     * @param aNewData the new metric data array
     */
    public void setMetricData(MetricData[] aNewData) {
    	fMetricData = aNewData;
    }
    
    /**
     * Get any pending data.
     * @return the pending data object
     */
    public ATimeslicedValue getPendingData() {
    	return fPendingData;
    }
    
    /**
     * Returns the new metric descriptor. This is a shortcut to getCurrentState() that returns
     * the descriptor as a MetricIntrinsics.
     * @return the new remote metric descriptor
     */
    public MetricIntrinsics getNewMetricIntrinsics() {
        return (MetricIntrinsics)getCurrentState();
    }
    
    /**
     * Returns the old metric descriptor. This is a shortcut to getPreviousState() that returns
     * the descriptor as a MetricIntrinsics.
     * @return the old remote metric descriptor
     */
    public MetricIntrinsics getOldMetricIntrinsics() {
        return (MetricIntrinsics)getPreviousState();
    }

    /**
     * Returns the new resource descriptor. This is a shortcut to getCurrentState() that returns
     * the descriptor as an ESEResourceIntrinsics.
     * @return the new remote resource descriptor
     */
    public ESEResourceIntrinsics getNewResourceIntrinsics() {
        return (ESEResourceIntrinsics)getCurrentState();
    }
    
    /**
     * Returns the old resource descriptor. This is a shortcut to getPreviousState() that returns
     * the descriptor as an ESEResourceIntrinsics.
     * @return the old remote resource descriptor
     */
    public ESEResourceIntrinsics getOldResourceIntrinsics() {
        return (ESEResourceIntrinsics)getPreviousState();
    }

    /**
     * Returns the domain handle that the event got delivered to
     */
    public IDomain getDomain() {
    	return fDomain;
    }
    
    /**
     * Returns the domain ID of the domain that the event got delivered to
     * @return the domain ID
     */
    public ESEDomainID getDomainID() {
    	return fDomainID;
    }

	/**
	 * @return the fAgentToBeRemoved
	 */
	public boolean getAgentToBeRemoved() {
		return fAgentToBeRemoved;
	}

	/**
	 * This method is final so a subclass cannot change which events carry data. writeExternal and
	 * readExternal both branch on it and must agree. It returns true only for the two deprecated
	 * grouping IDs.
	 */
	public final boolean isDataEvent() {
		if (this.getEventID() == kMetricGroupingAddedMetrics || this.getEventID() == kMetricGroupingRemovedMetrics) {
			return true;
		}
		return false;
	}
    
    /**
     * Serialization code
     * @param aOutput output stream used to save this object
     * @exception IOException <code>IOException</code> thrown by the output stream
     */
    @Override
	public void writeExternal(ObjectOutput aOutput) throws IOException {
        // The superclass fields go first. readExternal must read the same fields in exactly this
        // order.
        super.writeExternal(aOutput);
        aOutput.writeObject(this.fAllIntrinsics);
        aOutput.writeObject(this.fDomainID);
        
    	/*
    	 * If this is a data-bearing event, we also want to send the metrics, metricData and quantum marker
    	 */
        if (this.isDataEvent()) {
            // The quantum number, metric data, metrics and pending data are written in this order,
            // and only for data events. Other events never send these fields.
            aOutput.writeLong(this.fQuantumNumber);
            aOutput.writeObject(this.fMetricData);
            aOutput.writeObject(this.fMetrics);
            aOutput.writeObject(this.fPendingData);
        }
    }

    /**
     * Serialization code
     * @param aInput input stream used to read this object
     * @exception IOException <code>IOException</code> thrown by the input stream
     * @exception ClassNotFoundException thrown if unable to reconstruct an object serialized
     */
    @Override
	public void readExternal(ObjectInput aInput) throws IOException, ClassNotFoundException {
        // isDataEvent below reads getEventID. The event ID therefore has to be restored here
        // before the branch runs, or reading would diverge from writing.
        super.readExternal(aInput);

        this.fAllIntrinsics = (MetricIntrinsics[]) aInput.readObject();
        this.fDomainID = (ESEDomainID)aInput.readObject();
        
        // This mirrors writeExternal field for field. fDomain stays null because it is transient.
        if (this.isDataEvent()) {
        	this.fQuantumNumber = aInput.readLong();
            this.fMetricData = (MetricData[])aInput.readObject();
            this.fMetrics = (Metric[])aInput.readObject();
            this.fPendingData = (ATimeslicedValue)aInput.readObject();
        }
    }

}
