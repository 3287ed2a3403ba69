/*
 * Presents a server AJDBCResultSet as a JDBC ResultSet through jxdbcon's row-based result set.
 * Column types and descriptions come from the server column metadata via JDBCResultSetUtils, and
 * rows are produced on demand by a JDBCResultSetIterator over the same server result.
 */
package com.dorratra.introscope.jdbc;

import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ListIterator;
import java.util.Map;

import org.quadevex.jxdbcon.AbstractRowsResultSet;
import org.quadevex.jxdbcon.DefaultResultSetMetaData;
import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * This class serves as a wrapper for the <code>ResultSet</code>
 * interface.
 *
 */
public class JDBCResultSet extends AbstractRowsResultSet implements IntroscopeResultSet {

    private final DefaultResultSetMetaData META_DATA;
	private final IntroscopeStatement statement;
	private boolean fClosed = false;
	private AJDBCResultSet fResult;
	private AbstractType[] fTypes;
	 
     public void close() {
        super.close();
        
        if (fClosed) {
            return;
        }
        
        fClosed = true;
     }	

	/**
     * Constructs a new JDBC result set.
     */
     public JDBCResultSet(final AJDBCResultSet rs, final ConversionContext resContext, final Map typeMap, final IntroscopeStatement statement)
            throws IOException {
        // The types are computed a second time for fTypes because fields cannot be set before the
        // super call. The two arrays are separate, and a column with an unrecognised type code has
        // a null entry in both.
        super(resContext, JDBCResultSetUtils.getDataTypes(rs.getMetadata()));
    	fResult = rs;
        fTypes = JDBCResultSetUtils.getDataTypes(rs.getMetadata());
        this.statement = statement;

        // set up the metadata
        this.META_DATA = new DefaultResultSetMetaData("", JDBCResultSetUtils.getColumnDescriptions(rs.getMetadata()), typeMap, fTypes);
    } //()


    /**
     * Make iterator
     */
    protected ListIterator makeIterator() {
		// Each call starts a new iterator positioned before the first row.
		return new JDBCResultSetIterator(fResult);
	} //makeIterator()

    /**
     * This is the SQL text, since IntroscopeStatement.execute passes it as the cursor name.
     */
    public String getCursorName() throws SQLException {
        return statement.getCursorName();
    } //getCursorName()

    public Statement getStatement() throws SQLException {
        return statement;
    } //getStatement()

    public ResultSetMetaData getMetaData() throws SQLException {
        return META_DATA;
    } //getMetaData()

} //JDBCResultSet
