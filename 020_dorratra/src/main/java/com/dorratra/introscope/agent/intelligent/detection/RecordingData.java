/*
 * Per-recording state for boundary detection: a recordings counter, a run selection id and a
 * three-way thread selection status. Subclasses decide how traces are accepted and returned. A new
 * instance starts with count 0, run selection id 0 and status PENDING. reset restores the count
 * and the status but leaves the run selection id unchanged.
 */
package com.dorratra.introscope.agent.intelligent.detection;

public abstract class RecordingData implements RunSelectionId, RecordingCounter, StackTraceProvider, StackTraceConsumer {

	public enum SelectionStatus {
		PICKED, REJECTED, PENDING;
	}

	public static final int RUN_SELECTION_ID_INITIAL_VALUE = 0;

	/**
	 * Volatile makes updates visible across threads, but the ++ in incrementAndGetRecordingsCount
	 * is a separate read and write. It therefore relies on one thread incrementing a given
	 * instance at a time.
	 */
	private volatile int count;
	private volatile int runSelectionId;

	private volatile SelectionStatus threadSelectionStatus;
	
	public RecordingData() {
		count = 0;
		runSelectionId = RUN_SELECTION_ID_INITIAL_VALUE;
		threadSelectionStatus = SelectionStatus.PENDING;
	}

	@Override
	public int getRunSelectionId() {
		return runSelectionId;
	}

	@Override
	public void setRunSelectionId(int id) {
		this.runSelectionId = id;
	}

	@Override
	public int getRecordingsCount() {
		return count;
	}

	@Override
	public int incrementAndGetRecordingsCount() {
		return ++count;
	}

	@Override
	public void resetRecordingsCount() {
		this.count = 0;
	}

	public void reset() {
		resetRecordingsCount();
		resetThreadSelectionStatus();
	}

	@Override
	public abstract boolean acceptTrace(StackTraceElement[] trace);

	@Override
	public abstract StackTraceElement[] getTrace();
	
	public boolean isThreadPicked() {
		return SelectionStatus.PICKED == threadSelectionStatus;
	}
	
	public boolean isThreadRejected() {
		return SelectionStatus.REJECTED == threadSelectionStatus;
	}
	
	public boolean isThreadStatusPending() {
		return SelectionStatus.PENDING == threadSelectionStatus;
		
	}

	/**
	 * Set boolean and internally decides threadSelectionStatus
	 * @param isThreadSelected - whether the thread is picked; otherwise it is rejected
	 */
	public void setThreadSelectionStatus(boolean isThreadSelected) {
		// This overload maps false to REJECTED, so it never sets PENDING; that needs
		// resetThreadSelectionStatus or the enum overload.
		if (isThreadSelected) {
			this.threadSelectionStatus = SelectionStatus.PICKED;
		} else {
			this.threadSelectionStatus = SelectionStatus.REJECTED;
		}
	}
	
	/**
	 * Set status
	 * @param status
	 */
	public void setThreadSelectionStatus(SelectionStatus status) {
		this.threadSelectionStatus = status;
	}
	
	public SelectionStatus getThreadSelectionStatus() {
		return this.threadSelectionStatus;
	}
	
	/**
	 * Set status to PENDING
	 */
	public void resetThreadSelectionStatus() {
		this.threadSelectionStatus = SelectionStatus.PENDING;
	}
}
