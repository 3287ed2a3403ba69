package com.dorratra.introscope.spec.server.event;

import com.dorratra.util.event.AExternalizableListenerEvent;

/**
 * This is the base class for events in the EventService.
 * <P>
 * ESEEvents describe changes to resource & metric objects including: their 
 * creation, deletion, activation & de-activation, alteration of their state, 
 * and the availability of data.  It is the Client's responsibility to decide 
 * how to use each event.
 *
 */
public class ESEEvent extends AExternalizableListenerEvent {

    private static final long serialVersionUID = 6162090896132963948L;

    /**
     * Base definition for ESE Events related to MetricGroupings. 
     */
    public static final int kClassMetricGroupingEvent	= 1001;
    	
    /**
     * Base definition for ESE Events that notify that Alerts have been triggered, or  
     * other ESE specific notification.
     */
    public static final int kClassNotificationEvent   = 1002;
    
    /**
     * Base definition for ESE Events that relate to the Dashboard state.
     */
    public static final int kClassDashboardEvent      = 1003;
    	
    /**
     * Base definition for ESE Events that relate to module or server state.
     */
    public static final int kClassServerEvent		  = 1005;

    /**
     * Base definition for ESE Events that relate to the calculators.
     */
    public static final int kClassCalculatorEvent	  = 1006;

    /**
     * Base definition for ESE Events related to acting on alerts, actions & alarms
     */
    public static final int kClassAlertActionEvent    = 1008;
    
    /**
     * Base definition for ESE Events that relate to agent objects moving 
     * though a state change.
     */
    public static final int kClassAgentEvent 			= 1010;

    /**
     * Base definition for ESE Events that relate to treeBundle 
     * objects moving though a state change.
     */
    public static final int kClassBundleEvent			= 1011;

    /**
     * Base definition for ESE Events that relate to 
     * privilegedFeature objects moving though a state change.
     */
    public static final int kClassFeatureEvent          = 1012;

    /**
     * Base definition for ESE Events that relate to alert objects moving 
     * though a state change.
     */
    public static final int kClassAlertEvent		  = 1013;

    /**
     * Base definition for ESE Events related to state information about the historical collections.
     */
    public static final int kClassCollectionEvent	  = 1014;
    
    /**
     * Base definition for ESE Events related to commands that tell the CollectionManager to perform 
     * its persistence functions.
     */
    public static final int kClassCollectionGeneratorEvent    = 1015;

    /**
	 * Base definitions for ESE events related to historical datastash configuration changes
	 */
	public static final int kClassDataStashEvent      = 1016;

    /**
     * Base definition for ESE Events related SNMP to Metric virtualization
     */
	public static final int kClassSnmpCollectionEvent = 1017;


    /**
     * Base definition for ESE Events related to transactionTracers.
     */
	public static final int kClassTransactionTraceEvent = 1018;

    /**
     * Base definition for ESE Events related to imaging.
     */
	public static final int kClassImageEvent 		  = 1019;

    /**
     * Base definition for ESE Events related to domains
     */
	public static final int kClassDomainEvent 		  = 1020;

    /**
     * Base definition for ESE Events related to timeslice processing.
     */
	public static final int kClassTimesliceProcessingEvent  = 1021;

    /**
     * Base definition for ESE Events related to the report template changed notification.
     */
	public static final int kClassReportTemplateEvent  = 1022;

    /**
     * Dummy object for use with the server event flat list
     */
	public static final int kClassDummyEvent  = 1023;

    /**
     * Base definition for ESE events related to alert downtime
     */
	public static final int kClassAlertDowntimeEvent  = 1024;

    /**
     * Base definition for ESE events related to triage map data source.
     */
	public static final int kClassTriageMapDataSourceEvent  = 1025;

	/** 
     * Tells modules that the module has been reset.
     */
	public static final int kModuleReset = 1001;
	

	/**
	 * This counter is shared by every ESEEvent subclass and starts at 1. Updates are guarded by
	 * the synchronized getNextSerialNumber. Being an int, it wraps to negative after 2,147,483,647
	 * events.
	 */
	private static int sNextSerialNumber = 1;
		
	    
    /**
     * Public constructor for derived events
     * @param aClassID the classID 
     * @param aEventID the eventID 
     */
    public ESEEvent(int aClassID, int aEventID) {
        // Every new event draws a fresh serial number.
        super(getNextSerialNumber(), aClassID, aEventID);
    }
    
    /**
     * Convenience copy constructor
     * @param aRightSide the event to copy
     */
    protected ESEEvent(ESEEvent aRightSide) {
        // The copy gets a new serial number, not the one from aRightSide. Only the class and event
        // IDs are taken here; subclasses copy their own fields.
        this(aRightSide.getClassID(), aRightSide.getEventID());
    }
    
    /**
     * Public default constructor for Serialization
     */
    public ESEEvent() {
        // The serialization constructor also consumes a serial number, so every deserialized event
        // advances the counter.
        super(getNextSerialNumber());
    }


    /**
     * @param aClassID the classID to convert to a code
     * @return the code as a string
     */
    static public String getClassIDString(int aClassID) {
        // Any class ID without a case falls through to the bracketed marker text instead of
        // throwing.
        switch (aClassID) {
        case kClassMetricGroupingEvent:
            return "kClassMetricGroupingEvent";
        case kClassDashboardEvent:
            return "kClassDashboardEvent";
        case kClassServerEvent:
            return "kClassServerEvent";
        case kClassCalculatorEvent:
            return "kClassCalculatorEvent";
        case kClassAlertActionEvent:
            return "kClassAlarmEvent";
        case kClassAgentEvent:
            return "kClassAgentEvent";
        case kClassBundleEvent:
            return "kClassBundleEvent";
        case kClassFeatureEvent:
            return "kClassFeatureEvent";
        case kClassAlertEvent:
            return "kClassAlertEvent";
        case kClassCollectionEvent:
        	return "kClassCollectionEvent";
        case kClassCollectionGeneratorEvent:
        	return "kClassCollectionGeneratorEvent";
        case kClassDataStashEvent:
        	return "kClassDataStashEvent";
        case kClassSnmpCollectionEvent:
        	return "kClassSnmpCollectionEvent";
        case kClassTransactionTraceEvent:
        	return "kClassTransactionTraceEvent";
        case kClassImageEvent:
        	return "kClassImageEvent";
        case kClassDomainEvent:
        	return "kClassDomainEvent";
        case kClassTimesliceProcessingEvent:
        	return "kClassTimesliceProcessingEvent";
        case kClassReportTemplateEvent:
        	return "kClassReportTemplateEvent";
        case kClassAlertDowntimeEvent:
        	return "kClassSchedulerEvent";
        }
        return "!!Unexpected event classID (" + aClassID + ")!!";
    }

    /**
     * @param aEventID the eventID to convert to a code
     * @return the code as a string
     */
    static public String getEventIDString(int aEventID) {
        // One event ID maps to one name regardless of class ID. kModuleReset has the same value,
        // 1001, as kClassMetricGroupingEvent, but the two are matched in separate switches.
        // Unknown IDs print as the plain number.
        switch(aEventID) {
        case kModuleReset:
            return "kModuleReset";
        case 1002:
            return "kContainerRewindComplete";
        case 1003:
            return "kGizmoAvailable";
        case 1004:
            return "kGizmoDisappeared";
        case 1005:
            return "kGizmoStateChanged";
        case 1006:
            return "kGizmoReset";
        case 1007:
            return "kGizmoRewindComplete";
        case 1008:
            return "kServerGone";
        case ESEAgentEvent.kAgentAttributeAvailable: 
            return "kAgentAttributeAvailable";
        case ESEAgentEvent.kAgentAttributeUnavailable: 
            return "kAgentAttributeUnavailable";
        case ESEAgentEvent.kAgentMetricIntrinsicsChanged:
            return "kAgentMetricIntrinsicsChanged";
        case ESEAgentEvent.kAgentResourceAvailable:
            return "kAgentResourceAvailable";
        case ESEAgentEvent.kAgentResourceUnavailable:
            return "kAgentResourceUnavailable";
        case ESEAgentEvent.kAgentResourceIntrinsicsChanged:
            return "kAgentResourceIntrinsicsChanged";
        case 8100:
        	return "kNewTransactionTraceData";
        }
        return Integer.toString(aEventID);
    }
    
   
    @Override
    public String toString() {
        // Example output: "serial: 7 classID: 1010 (kClassAgentEvent) eventID: 5008
        // (kAgentAttributeAvailable)".
        StringBuffer resultBuffer = new StringBuffer();
        
        resultBuffer.append("serial: ");
        resultBuffer.append(Integer.toString(getSerialNumber()));
        resultBuffer.append(" classID: ");
        resultBuffer.append(Integer.toString(getClassID()));
        resultBuffer.append(" (");
        resultBuffer.append(getClassIDString(getClassID()));
        resultBuffer.append(")");
        resultBuffer.append(" eventID: ");
        resultBuffer.append(Integer.toString(getEventID()));
        resultBuffer.append(" (");
        // getEventIDString is static, so this call always binds to ESEEvent's version even when a
        // subclass declares its own.
        resultBuffer.append(getEventIDString(getEventID()));
        resultBuffer.append(")");

        return resultBuffer.toString();
    }
    
    /**
     * @return the next serial number to use
     */
    synchronized private static int getNextSerialNumber() {
        // The post-increment returns the current value and then advances it, so the first caller
        // gets 1. Because the method is synchronized, concurrent constructors get distinct
        // numbers.
        return sNextSerialNumber++;
    }
}
