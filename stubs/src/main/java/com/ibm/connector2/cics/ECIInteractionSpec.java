/*
 * Stand-in for the CICS resource adapter's ECI interaction spec
 * (com.ibm.connector2.cics.ECIInteractionSpec): which program (function) and transaction a JCA
 * interaction calls, how long its COMMAREA and the reply are, and the interaction verb.
 */
package com.ibm.connector2.cics;

import javax.resource.cci.InteractionSpec;

public class ECIInteractionSpec implements InteractionSpec {

	private static final long serialVersionUID = 1L;

	private String functionName;
	private String tranName;
	private int commareaLength;
	private int replyLength;
	private int interactionVerb = SYNC_SEND_RECEIVE;

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public void setTranName(String tranName) {
		this.tranName = tranName;
	}

	public void setCommareaLength(int commareaLength) {
		this.commareaLength = commareaLength;
	}

	public void setReplyLength(int replyLength) {
		this.replyLength = replyLength;
	}

	public void setInteractionVerb(int interactionVerb) {
		this.interactionVerb = interactionVerb;
	}

	String getFunctionName() {
		return functionName;
	}

	String getTranName() {
		return tranName;
	}

	int getCommareaLength() {
		return commareaLength;
	}

	int getReplyLength() {
		return replyLength;
	}

	int getInteractionVerb() {
		return interactionVerb;
	}
}
