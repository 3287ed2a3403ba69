package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class is a generic implementation of a JDBC result set. Its underlying data store is
 * a two-dimensional array of Objects. Each element of the outer array is an array which
 * contains the data for a given row. The column types of the data are described by
 * <code>length</code> <code>ColumnMetadata</code> objects (one for each column).
 * 
 */
public class GenericJDBCResultSet extends AJDBCResultSet {

	private static final long serialVersionUID = -4894324188166895636L;
	/**
	 * Rows need not have the same length, and each row should have one entry per column in
	 * fColumnMetadata.
	 */
	private Object[][] fDataSet;
	private ColumnMetadata[] fColumnMetadata;

	public GenericJDBCResultSet() {}

	public GenericJDBCResultSet(final ColumnMetadata[] metadata, final Object[][] data) {
		this.fDataSet = data;
		this.fColumnMetadata = metadata;
	}

	/**
	 * Returns the metadata for this result set.
	 * 
	 * @return a <code>ColumnMetadata[]</code> describing the columns in the result set.
	 */

	public ColumnMetadata[] getMetadata() {
		return this.fColumnMetadata;
	}

	/**
	 * Returns the number of rows in this result set.
	 * 
	 * @return the number of rows in this result set
	 */

	public int size() {
		// Throws NullPointerException if no data was given and readExternal has not run.
		return this.fDataSet.length;
	}

	/**
	 * Get a value contained in this result set.
	 * 
	 * @param row the row index of the value
	 * @param column the column index of the value
	 * @return the value at the given row/column location
	 */
	public Object getValue(final int row, final int column) {
		// Throws ArrayIndexOutOfBoundsException for a row or column out of range.
		return this.fDataSet[row][column];
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(this.fColumnMetadata);
		// Metadata is written before data; readExternal depends on this order.
		out.writeObject(this.fDataSet);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.fColumnMetadata = (ColumnMetadata[]) in.readObject();
		this.fDataSet = (Object[][]) in.readObject();
	}
}
