package com.dorratra.introscope.spec.agent.bizdef;

/**
 * Exposes the naming levels of a business transaction (segment, process, transaction and
 * component), each with a getter and a setter.
 */
public interface IBizTrx {

	/**
	 * The id has no setter here, unlike the four names.
	 */
	public abstract long getId();

	/**
	 * Get the Business Segment name.
	 */
	public abstract String getBizSegmentName();

	/**
	 * Set the Business Segment name.
	 * @param name
	 */
	public abstract void setBizSegmentName(String name);

	/**
	 * Pairs with setBizProcessName for the process level of the naming.
	 */
	public abstract String getBizProcessName();

	/**
	 * Set the business process name.
	 * @param bizProcessName
	 */
	public abstract void setBizProcessName(String bizProcessName);

	/**
	 * Pairs with setBizTrxName for the transaction level.
	 */
	public abstract String getBizTrxName();

	/**
	 * Set method for business transaction name.
	 * @param bizTrxName
	 */
	public abstract void setBizTrxName(String bizTrxName);
	
	/**
	 * Get method for business transaction component name.
	 */
	public abstract String getBizTrxComponentName();

	/**
	 * Set method for business transaction component name. 
	 * @param instn
	 */
	public abstract void setBizTrxComponentName(String instn);
	
	/**
	 * Get the full name of the business transaction.
	 */
	public abstract String getBizFullName();
	
	/**
	 * Get the downstream metric name of the business transaction.
	 */
	public abstract String getBizDownStreamMetricName();

	/**
	 * Return true if there are any HTTP post parameters associated with this
	 * business transaction.
	 * @return true if any associated parameters, else false
	 */
	public abstract boolean containsPostParams();
	
	public abstract boolean isIdentifying();
	
	public abstract boolean isResponseBased();
	
	public abstract boolean isDownstream();

}
