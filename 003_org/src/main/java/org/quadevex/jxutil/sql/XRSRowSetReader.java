package org.quadevex.jxutil.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.RowSetInternal;
import javax.sql.RowSetReader;

import org.quadevex.jxutil.sql.type.ConversionContext;
import org.quadevex.jxutil.sql.type.ProxyType;

/**
 * An <code>XRSRowSetReader</code> object that implements the
 * <code>RowSetReader</code> interface. This class copies the metadata and
 * the rows of a <code>ResultSet</code> into an <code>XCachedRowSet</code>.
 *
 * @see org.quadevex.jxutil.sql.XCachedRowSet
 * @see #readData
 */
public class XRSRowSetReader implements RowSetReader {

	/**
	 * This rowset's <code>ResultSet</code> object.
	 */
	final ResultSet				rs;

	public XRSRowSetReader (ResultSet rs) {
		this.rs = rs;
	}

	public void readData (RowSetInternal caller)
		throws SQLException {

		// The caller must be an XCachedRowSet, since any other RowSetInternal fails this cast with
		// a ClassCastException.
		XCachedRowSet set = (XCachedRowSet)caller;

		ResultSetMetaData meta = rs.getMetaData();
		final int colCount = meta.getColumnCount();
		AbstractResultSetMetaData.NameMetaData [] nameMeta =
			new AbstractResultSetMetaData.NameMetaData [colCount];
		ProxyType [] typeMeta = new ProxyType [colCount];

		// Array slot i holds JDBC column i + 1, because the arrays start at 0 and JDBC columns
		// start at 1.
		for (int i = 0 ; i < colCount ; i++) {
			nameMeta[i] =	// sets names
				new AbstractResultSetMetaData.NameMetaData (meta, i + 1);
			typeMeta[i] =	// sets properties - precision, scale etc
				new ProxyType (meta, i + 1);
		}

		XRowSetMetaData rowMeta =
			new XRowSetMetaData (nameMeta, typeMeta);
			
		ArrayList rows = new ArrayList();
		final ConversionContext context = new ConversionContext (null);

		while (rs.next()) {
		
			Object [] cols = new Object [colCount];
			XCachedRowSet.CachedRow row = new XCachedRowSet.CachedRow (cols);
			// The context is reset for each row and advanced for each column, so it follows the
			// cell being converted; the same context is later passed to setRows.
			context.reset();
			
			for (int i = 0 ; i < colCount ; i++) {
				Object obj = rs.getObject (i + 1);
				typeMeta [i].setObject (cols, obj, context);
				context.next();
			}

			rows.add (row);
		}
		
		// Metadata is set before the rows, and neither is set if reading stops part way with an
		// exception.
		set.setMetaData (rowMeta);
		set.setRows (rows, context, typeMeta);
	}
}
