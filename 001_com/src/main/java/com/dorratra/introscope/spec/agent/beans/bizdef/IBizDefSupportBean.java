package com.dorratra.introscope.spec.agent.beans.bizdef;

import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Supplemental bean interface for business definitions that should be supported for Agent
 */
public interface IBizDefSupportBean extends IMessageService {
	/** 
	 * Returns handle to backend business transaction object.
	 * If not present and add flag is on, the method constructs
	 * backend BT and binds it internally via the uri parameter.
	 * If add flag is on, the newly created object is returned.
	 *  
	 * @param uri Identifies the backend business transaction
	 * @param add When false no object will be created, backend may return null
	 * @return Backend business component, can be null
	 */
	IBizTrx getBusinessTransactionComponent(Object uri, boolean add);

	/** 
	 * Causes the referenced first-seen backend servlet not to create
	 * SOA business transactions. The reference can be obtained with
	 * method getBusinessTransactionComponent(). Must be the same
	 * object as used for getBusinessTransactionComponent().
	 *  
	 * @param uri
	 * @return true when operation succeeds, false otherwise
	 */
	boolean addVetoedPostURI(Object uri);

	/** 
	 * Checks whether a returning servlet / component veto is
	 * present. If true, SOA business transactions should not be
	 * created for the referenced component.
	 *  
	 * @param uri
	 * @return true if veto is present, false otherwise
	 */
	boolean isVetoedPostURI(Object uri);

	/** 
	 * Causes the PBD to support a deferred first sighted TBT definition 
	 * pending SOA::BT information latter arrival.
	 * 
	 * @param txName is the TBT name according to the PBD 
	 * @param uri is the opaque correlation id
	 */
	void setFirstFrontendBusinessTransaction(String txName, Object uri);

	/** 
	 * Causes the PBD to support a first sighted TBT definition, 
	 * and obtain a handle on the TBT bean.
	 * 
	 * @param txName is the TBT name according to the PBD 
	 * @return handle on a TBT bean
	 */
	IBizTrx createFirstFrontendBusinessTransaction(String txName, Object uri);


	/**
	 * @return true if business def. is ON 
	 */
	boolean isFeatureOn();
	
	/**
	 * @return true if business Backend metrics creation is ON 
	 */
	boolean isBackendMetricsOn();
}
