package com.dorratra.apm.spec.tess.beans.bizdefinition;

/**
 * A component of a business transaction: the part of the business transaction that one request
 * matching its identifying parameters stands for.
 */
public class TransactionComponent extends ABizObject {

	public String getBusinessProcessName() {
		return (String) fields.get("businessProcessName");
	}

	public void setBusinessProcessName(String businessProcessName) {
		fields.put("businessProcessName", businessProcessName);
	}

	public String getBusinessTransactionName() {
		return (String) fields.get("businessTransactionName");
	}

	public void setBusinessTransactionName(String businessTransactionName) {
		fields.put("businessTransactionName", businessTransactionName);
	}

	public String getTransactionComponentName() {
		return (String) fields.get("transactionComponentName");
	}

	public void setTransactionComponentName(String transactionComponentName) {
		fields.put("transactionComponentName", transactionComponentName);
	}

	/**
	 * True if the component identifies its business transaction.
	 */
	public Boolean getIsIdentifying() {
		return (Boolean) fields.get("isIdentifying");
	}

	public void setIsIdentifying(Boolean isIdentifying) {
		fields.put("isIdentifying", isIdentifying);
	}

	/**
	 * True if the component is matched on the response rather than the request.
	 */
	public Boolean getIsResponseBased() {
		return (Boolean) fields.get("isResponseBased");
	}

	public void setIsResponseBased(Boolean isResponseBased) {
		fields.put("isResponseBased", isResponseBased);
	}
}
