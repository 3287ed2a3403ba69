/*
 * Holds one batch: records are appended in order, and the list size is the count the publisher
 * reports as sent or failed.
 */
package com.ca.apm.agent.apmservices.client.nass.publisher.model;

import java.util.ArrayList;
import java.util.List;

public class IngestRecords {
	private List<IngestRecord> values = new ArrayList<IngestRecord>();

	/**
	 * Returns the backing list itself, so changes to it change the batch.
	 */
	public List<IngestRecord> getValues() {
		return values;
	}

	public void addRecord(IngestRecord recordToAdd) {
		values.add(recordToAdd);
	}

	public int getSize() {
		return values.size();
	}

}
