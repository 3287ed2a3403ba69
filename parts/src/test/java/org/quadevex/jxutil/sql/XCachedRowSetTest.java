/*
 * Fills an XCachedRowSet from a one-row query on an in-memory Derby database. previous() from the
 * first row must return false and leave no current row, so getString must throw SQLException. If
 * getString returned a value instead, fail would report that value.
 */
package org.quadevex.jxutil.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class XCachedRowSetTest {

    @Test
    public void previousPastTheFirstRowLeavesNoCurrentRow() throws Exception {
        XCachedRowSet rows = new XCachedRowSet();
        // "VALUES 'A'" yields one row with one column. create=true makes Derby create the
        // in-memory database named rows.
        rows.populate(DriverManager.getConnection("jdbc:derby:memory:rows;create=true").createStatement().executeQuery("VALUES 'A'"));
        assertTrue(rows.next());
        assertFalse(rows.previous());
        try {
            fail(rows.getString(1));
        } catch (SQLException e) {
            // no current row
        }
    }
}
