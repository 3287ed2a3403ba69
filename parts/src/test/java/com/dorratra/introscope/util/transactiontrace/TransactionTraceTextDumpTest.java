/*
 * Writes one trace to an in-memory stream with TransactionTraceTextDump and checks that a
 * TransactionTrace element starts its own line after leading spaces, which means the output is
 * indented.
 */
package com.dorratra.introscope.util.transactiontrace;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The console's "save as XML" of transaction traces.
 */
public class TransactionTraceTextDumpTest {

    @Test
    public void aSavedTraceIsIndented() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransactionTraceTextDump.writeXMLToStream(new SystemOutFeedbackChannel("test"), out, "Admin", new TransactionTraceData[] {
            new TransactionTraceData(AgentName.getAgentName("SuperDomain|host|process|agent"), new TransactionComponentData("Servlets|Shop", 0, 5)) }, null);
        String xml = out.toString("UTF-8");
        // The (?s) flag lets .* span newlines, so the pattern only asks for some line that opens
        // with spaces followed by the element's start tag.
        assertTrue(xml, xml.matches("(?s).*\n +<TransactionTrace .*"));
    }
}
