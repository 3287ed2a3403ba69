/*
 * Exposes an array of EventXmlRow objects as a six-column table: four agent identity strings, a
 * timestamp and the trace XML. getValue picks the field for each column by position. writeExternal
 * and readExternal move the whole array as one object, so each row's own serialization handles its
 * fields.
 */
package com.dorratra.introscope.spec.server.beans.jdbc.internal.transactiontrace;

import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;
import com.dorratra.introscope.spec.server.beans.jdbc.ColumnMetadata;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EventResultSet
    extends
        AJDBCResultSet
{    
    private static final long serialVersionUID = -58207209478603509L;
    
    private static final ColumnMetadata[] fMetadata = {
        new ColumnMetadata("Domain", 2, 256),
        new ColumnMetadata("Host", 2, 256),
        new ColumnMetadata("Process", 2, 256),
        new ColumnMetadata("AgentName", 2, 256),
        new ColumnMetadata("Timestamp", 3, -1),
        new ColumnMetadata("Trace", 4, -1),
    };
    /**
     * Null after the no-argument constructor until readExternal fills it; size and getValue need
     * it set.
     */
    private EventXmlRow[] fEventRows;
    public EventResultSet()
    {/*bean user*/}
    
    public EventResultSet(EventXmlRow[] eventData)
    {
        fEventRows = eventData;
    }

    public ColumnMetadata[] getMetadata()
    {
        return fMetadata;
    }

    public Object getValue(int row, int column) {
        Assertion.wilyAssert(row < fEventRows.length);
        Assertion.wilyAssert(column < fMetadata.length);
        switch(column){
            case 0:
                return fEventRows[row].getDomain();
            case 1:
                return fEventRows[row].getHost();
            case 2:
                return fEventRows[row].getProcess();
            case 3:
                return fEventRows[row].getAgentName();
            case 4:
                // Returned as a two-element array of the milliseconds as a Long and an Integer 0,
                // the same shape as the timestamp columns of metric data results.
                return new Object[] {new Long(fEventRows[row].getTimestamp()), new Integer(0)};
            case 5:
                return fEventRows[row].getXml();
            default:
                // Negative columns reach here, since they pass the assertion above.
                throw new IndexOutOfBoundsException();
        }
    }

    public int size()
    {
        return fEventRows.length;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(fEventRows);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
        fEventRows = (EventXmlRow[]) in.readObject();
    }
}
