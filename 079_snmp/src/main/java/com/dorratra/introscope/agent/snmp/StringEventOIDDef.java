/*
 * Records each polled SNMP value as a string event. The recorder comes from DataRecorderFactory as
 * a string-event recorder, and each variable is passed on as its toString() text.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.StringEventDataRecorder;

import org.snmp4j.smi.Variable;

public class StringEventOIDDef extends MetricOIDDef {
    StringEventDataRecorder dataRecorder;

    public StringEventOIDDef(SNMPProcessor processor, String oid, String metricName) {
        super(processor, oid, metricName);
    }
    
    protected DataRecorder getDataRecorder(String metricName) throws IllegalMetricNameException {
        return DataRecorderFactory.createStringEventDataRecorder(metricName);
    }
    
    public String getType() {
        return "StringEvent";
    }

    /**
     * The cast needs the entry's recorder to be a StringEventDataRecorder, the kind
     * getDataRecorder creates; any other recorder type throws ClassCastException.
     */
    public void processVariable(DataRecorderEntry dre, Variable var) {
        ((StringEventDataRecorder)dre.recorder).recordDataPoint(var.toString());
    }
}
