package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ColumnMetadata implements Externalizable {

    private static final long serialVersionUID = 1; // Note: If externalized
    // requires change then
    // ** UPDATE ME **

    public static final int TYPE_INTEGER = 0;
    public static final int TYPE_BIGINT = 1;
    public static final int TYPE_CHAR = 2;
    public static final int TYPE_TIMESTAMP = 3;
    public static final int TYPE_LONGVARCHAR = 4;

    private String fDescription;
    private int fType;
    private int fSize;

    /**
     * Default constructor so externalizable can work.
     */
    public ColumnMetadata() {
        // nothing to do
    }

    /**
     * This class represents the metadata structure of the columns in a JDBC
     * result that is returned via the wire.
     * 
     * @param description
     *         name of column
     * @param type
     *         one of the TYPE values
     * @param size
     *         maximum size of the column
     */
    public ColumnMetadata(String description, int type, int size) {
        fDescription = description;
        fType = type;
        fSize = size;
    }

    /**
     * The description is the unformatted name of a column.
     * 
     * @return
     *         name of column
     */
    public String getDescription() {
        return fDescription;
    }

    /**
     * This indicates known maximum size that this column can contain
     */
    public int getSize() {
        return fSize;
    }

    /**
     * This should be one of the TYPE values, for example TYPE_INTEGER or
     * TYPE_BIGINT. The meaning of the value cannot change after the class is
     * first available.
     */
    public int getType() {
        return fType;
    }

    // Externalizable stuff.

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(fDescription);
        out.writeInt(fType);
        out.writeInt(fSize);
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        fDescription = in.readUTF();
        fType = in.readInt();
        fSize = in.readInt();
    }
}
