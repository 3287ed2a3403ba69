/*
 * Holds an ordered, growable list of IngestRecord entries. getValues returns the live list, so
 * changes made through it show up in getSize.
 */
package com.dorratra.introscope.agent.apmservices.client.nass.publisher.model;

import java.util.ArrayList;
import java.util.List;

public class IngestRecords {
    private List<IngestRecord> values = new ArrayList<>();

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
