/*
 * Extends the jxdbcon prepared statement with four parameter slots: two 256-character VARCHARs
 * followed by two TIMESTAMPs. It executes by splicing each parameter's string value, wrapped in
 * single quotes, into the SQL text in place of each unescaped '?'. Plain SQL execution is
 * delegated to a new IntroscopeStatement, whose result set is kept for getResultSet and
 * getMetaData.
 */
package com.dorratra.introscope.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.quadevex.jxdbcon.AbstractConnection;
import org.quadevex.jxdbcon.AbstractPreparedStatement;
import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;
import org.quadevex.jxutil.sql.type.DefaultTIMESTAMP;
import org.quadevex.jxutil.sql.type.DefaultVARCHAR;

/**
 * If implemented, this class provides access to prepared statements.
 *
 */
public class IntroscopePreparedStatement extends AbstractPreparedStatement {

    private final String sql;
    private IntroscopeResultSet resultSet;

    public IntroscopePreparedStatement(AbstractConnection conn, ConversionContext paramContext, String sql) throws SQLException {
        // 1003, 1007 and 2 are the values of ResultSet.TYPE_FORWARD_ONLY, CONCUR_READ_ONLY and
        // CLOSE_CURSORS_AT_COMMIT.
        super(conn, 1003, 1007, 2);

        this.sql = sql;

        // set up the parameter type definitions
        this.paramTypes = new AbstractType[] { new DefaultVARCHAR(256), new DefaultVARCHAR(256), DefaultTIMESTAMP.instance, DefaultTIMESTAMP.instance };
        this.paramBuf = new Object[paramTypes.length];
        this.paramContext = paramContext;

        // The SQL text itself is passed as the cursor name.
        setCursorName(sql);

        // for now, don't support prepared statements on the server
        throw new UnsupportedOperationException("Prepared Statements not supported yet");
    }


    public ResultSet getResultSet() throws SQLException {
        return resultSet;
    }

    public int getUpdateCount() throws SQLException {
        return 0;
    }

    /**
     * Relies on a prior execute having stored resultSet; before that, getResultSet returns null.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return getResultSet().getMetaData();
    }

    public boolean execute(String sql) throws SQLException {
        IntroscopeStatement stmt = new IntroscopeStatement(
                conn, 1000, 1007, 2);

        if (stmt.execute(sql)) {
            resultSet = (IntroscopeResultSet) stmt.getResultSet();
            return true;
        } else {
            return false;
        }
    }

    public boolean execute() throws SQLException {
        super.execute();

        // build the arguments into the SQL statement and execute them
        StringBuffer sbuf = new StringBuffer();
        // wasEscape marks that the previous character was a backslash. The backslash is copied,
        // and the character after it is skipped without being copied or tested, so it never counts
        // as a placeholder.
        boolean wasEscape = false;
        int pidx = 0;
        Object[] params = (Object[]) paramBuf;

        for (int i = 0; i < sql.length(); ++i) {
            if (wasEscape) wasEscape = false;
            else {				
                if (sql.charAt(i) == '\\') wasEscape = true;					
                // Each placeholder consumes the next slot in paramTypes in order; for "a=? and
                // b=?" the first two types are used.
                if (sql.charAt(i) == '?') {
                    sbuf.append(new StringBuffer("'").append(paramTypes[pidx].
                            getString(paramBuf, paramContext)).append("'").toString());
                    ++pidx;
                } else {
                    sbuf.append(sql.charAt(i));
                }				
            }	
        }

        resultSet = (IntroscopeResultSet) executeQuery(sbuf.toString());
        return true;
    }
} //IntroscopePreparedStatement
