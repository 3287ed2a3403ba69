package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Metadata about a single column in a <code>JDBCResultSet</code>.
 * 
 */
public class ColumnMetadata implements Externalizable {

	private static final long serialVersionUID = 1;
	
	/**
	 * Type codes for fType. The constructor does not check that a given type is one of them.
	 */
	public static final int TYPE_INTEGER = 0;
	public static final int TYPE_BIGINT = 1;
	public static final int TYPE_CHAR = 2;
	public static final int TYPE_TIMESTAMP = 3;
	public static final int TYPE_LONGVARCHAR = 4;
	
	private String fDescription;
	private int fType;
	private int fSize;
	
	public ColumnMetadata() {
		super();
	}
	
	/**
	 * Constructor
	 * @param description The description of the column.
	 * @param type The type
	 * @param size The size
	 */
	public ColumnMetadata(final String description, final int type, final int size) {
		super();
		this.fDescription = description;
		this.fType = type;
		this.fSize = size;
	}

	/**
	 * Returns the description of the column.
	 * @return String description of the column.
	 */
	public String getDescription() {
		return this.fDescription;
	}

	/**
	 * Returns the size of the column.
	 * @return The size of the column.
	 */
	public int getSize() {
		return this.fSize;
	}

	/**
	 * Returns the type of the column.
	 * @return The type of the column.
	 */
	public int getType() {
		return this.fType;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The description must be non-null for writeUTF. Fields are written in the order
		// readExternal reads them.
		out.writeUTF(this.fDescription);
		out.writeInt(this.fType);
		out.writeInt(this.fSize);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.fDescription = in.readUTF();
		this.fType = in.readInt();
		this.fSize = in.readInt();
	}
}
