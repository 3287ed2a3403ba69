/*
 * Builds a transaction tracer session from one trace through JAXBUtilities. It then overwrites
 * that trace's start date with an XML calendar carrying a +14:00 offset and reads the session back
 * into trace data. The check is that the root component's start time is the same epoch instant,
 * not the same wall-clock reading.
 */
package com.dorratra.introscope.util.transactiontrace;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.TransactionTrace;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.TransactionTracerSession;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import java.time.Instant;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;

/**
 * The console's reading of a saved transaction trace session.
 */
public class JAXBUtilitiesTest {

    @Test
    public void aStartDateWrittenInAnotherZoneKeepsItsInstant() throws Exception {
        // The session holds one binding trace, so index 0 below is the one built here.
        TransactionTracerSession session = new JAXBUtilities().getTransactionTracerSession(new TransactionTraceData[] {
            new TransactionTraceData(AgentName.getAgentName("SuperDomain|host|process|agent"), new TransactionComponentData("Servlets|Shop", 0, 5)) });
        ((TransactionTrace) session.getTransactionTrace().get(0)).setStartDate(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-07-01T10:00:00.000+14:00"));
        // Ten o'clock at +14:00 is 20:00 UTC on the previous day. Reading the calendar as local
        // time would give a different millisecond value.
        assertEquals(Instant.parse("2026-06-30T20:00:00Z").toEpochMilli(), JAXBUtilities.getTransactionTraceData(session)[0].getRootComponent().getStartTime());
    }
}
