/*
 * Mutable holder for a merge outcome: an integer status, a message and the merge output text.
 * toString returns only the output, so printing a fresh result shows null.
 */
package com.dorratra.introscope.agent.upgrade.merge;

public class MergeResult {

	private int fStatus;
	private String fMessage;
	private String fMergeOutput;

	public int getStatus() {
		return this.fStatus;
	}

	public void setStatus(int status) {
		this.fStatus = status;
	}

	public String getMessage() {
		return this.fMessage;
	}

	public void setMessage(String message) {
		this.fMessage = message;
	}

	public String getMergeOutput() {
		return this.fMergeOutput;
	}

	public void setMergeOutput(String mergeOutput) {
		this.fMergeOutput = mergeOutput;
	}

	@Override
	public String toString() {
		return this.fMergeOutput;
	}
}
