/*
 * Event that delivers a TransactionTraceData payload together with the subscription ID it belongs
 * to; both are written as objects after the base event data and read back in the same order.
 */
package com.dorratra.introscope.spec.server.event;

import com.dorratra.introscope.spec.server.id.ESETransactionTraceSubscriptionID;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ESETransactionTraceEvent extends ESEEvent {

	private static final long serialVersionUID = -1799510587659171351L;
	
	public static final int kNewTransactionTraceData=8100;
	
	private TransactionTraceData fTransactionTraceData;
	private ESETransactionTraceSubscriptionID fSubscriptionID;


	/**
	 * Used by Externalizable deserialization; both fields stay null until readExternal runs.
	 */
	public ESETransactionTraceEvent(){
		
	}
	
	public ESETransactionTraceEvent(int eventID, ESETransactionTraceSubscriptionID subscriptionID,
			TransactionTraceData data ){
		super(1018,eventID);
		fTransactionTraceData = data;
		fSubscriptionID = subscriptionID;
	}
	
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

    	super.writeExternal(out);
		out.writeObject(fTransactionTraceData);
		out.writeObject(fSubscriptionID);
	    }
	    
	    @Override
	    public void readExternal(ObjectInput in) throws IOException,
    	ClassNotFoundException {
		// Must read the trace data before the subscription ID to match writeExternal; the casts
		// throw ClassCastException if the stream holds other types.
		super.readExternal(in);
		fTransactionTraceData = (TransactionTraceData) in.readObject();
		fSubscriptionID = (ESETransactionTraceSubscriptionID) in.readObject();
	    }

	public TransactionTraceData getTransactionTraceData(){
		return fTransactionTraceData;
	}
	
	public ESETransactionTraceSubscriptionID getSubscriptionID(){
		return fSubscriptionID;
	}
	
}
