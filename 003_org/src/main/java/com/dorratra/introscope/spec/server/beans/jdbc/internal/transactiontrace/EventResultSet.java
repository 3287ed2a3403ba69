/*
 * Serves transaction trace events as a table with one row per EventXmlRow. It exposes six columns:
 * the four agent identity strings, a timestamp, and the trace XML. The whole row array is written
 * and read as a single object, and each row externalizes itself.
 */
package com.dorratra.introscope.spec.server.beans.jdbc.internal.transactiontrace;

import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;
import com.dorratra.introscope.spec.server.beans.jdbc.ColumnMetadata;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EventResultSet extends AJDBCResultSet{

    private static final long serialVersionUID = -58207209478603509L;

    /**
     * Column order must match the case numbers in getValue, which index this array.
     */
    private static final ColumnMetadata[] fMetadata = {
        new ColumnMetadata("Domain",    2, 256),
        new ColumnMetadata("Host",      2, 256),
        new ColumnMetadata("Process",   2, 256),
        new ColumnMetadata("AgentName", 2, 256),
        new ColumnMetadata("Timestamp", 3, -1),
        new ColumnMetadata("Trace",     4, -1)
    };

    private EventXmlRow[] fEventRows;

    public EventResultSet() {
        super();
    }
    
    public EventResultSet(EventXmlRow[] eventData) {
        fEventRows = eventData;
    }

    /** Publicly visible.  Returns the columns of the resultset */
    @Override
    public ColumnMetadata[] getMetadata() {
        return fMetadata;
    }

    @Override
    public Object getValue(int row, int column) {
        // Row and column are checked before use; the default branch still throws for a column past
        // the switch.
        Assertion.wilyAssert(row < fEventRows.length);
        Assertion.wilyAssert(column < fMetadata.length);
        switch (column) {
            case 0:
                return fEventRows[row].getDomain();
            case 1:
                return fEventRows[row].getHost();
            case 2:
                return fEventRows[row].getProcess();
            case 3:
                return fEventRows[row].getAgentName();
            case 4:
                // A timestamp cell is a two-element array of millis and nanos, with nanos always
                // 0.
                return new Object[] {new Long(fEventRows[row].getTimestamp()), new Integer(0 /* nanos */)};
            case 5:
                return fEventRows[row].getXml();
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public int size() {
        return fEventRows.length;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The array is written as one object, so each element goes through
        // EventXmlRow.writeExternal.
        out.writeObject(fEventRows);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        fEventRows = (EventXmlRow[]) in.readObject();
    }

}
