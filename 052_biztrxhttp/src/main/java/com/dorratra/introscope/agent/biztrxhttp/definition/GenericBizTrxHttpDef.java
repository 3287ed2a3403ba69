package com.dorratra.introscope.agent.biztrxhttp.definition;

import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;

/**
 * Fallback definition for http requests that match no business definition. It holds no per-request
 * state, so any instance can stand in for another.
 */
public class GenericBizTrxHttpDef implements IBizTrx {

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#getId()
	 */
	public long getId() {
		// Every generic definition reports the same id, 0.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#getBizFullName()
	 */
	public String getBizFullName() {
		//the full name is always built from the fixed component name
		if (fBizTrxComponentName != null) {
			// This yields "Business
			// Segment|BusinessTransactionComponent|BusinessTransactionComponent", with the
			// component name used for both the segment and the transaction part.
			return "Business Segment|" + fBizTrxComponentName + "|" + fBizTrxComponentName;
		}
		return null;
	}
	
	private final String fBizTrxComponentName = "BusinessTransactionComponent";
	
	//always returns "BusinessTransactionComponent"
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#getBizTrxComponentName()
	 */
	public String getBizTrxComponentName() {
		
		return fBizTrxComponentName;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#setBizTrxComponentName(java.lang.String)
	 */
	public void setBizTrxComponentName(String trxComponentName) {
		//the component name is fixed, so the value is ignored
	}
	
	// the "getBiz..." get calls always return null and the set calls ignore their values

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#getBizProcessName()
	 */
	public String getBizProcessName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#setBizProcessName(java.lang.String)
	 */
	public void setBizProcessName(String processName) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#getBizSegmentName()
	 */
	public String getBizSegmentName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#setBizSegmentName(java.lang.String)
	 */
	public void setBizSegmentName(String segmentName) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#getBizTrxName()
	 */
	public String getBizTrxName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#setBizTrxName(java.lang.String)
	 */
	public void setBizTrxName(String trxName) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#containsPostParams()
	 */
	public boolean containsPostParams() {
		
		// The generic definition reports no post parameters and is neither identifying nor
		// response based.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#isIdentifying()
	 */
	public boolean isIdentifying(){
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.agent.bizdef.IBizTrx#isResponseBased()
	 */
	public boolean isResponseBased() {
		return false;
	}

	/**
	 * The generic definition is never one handed on from an upstream agent.
	 */
	public boolean isDownstream() {
		return false;
	}

	public String getBizDownStreamMetricName() {
		return getBizFullName();
	}

}
