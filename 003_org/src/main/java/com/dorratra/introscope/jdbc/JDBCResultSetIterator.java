package com.dorratra.introscope.jdbc;

import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Implementation of the list iterator that iterates
 * over the rows of a JDBC result set.
 *
 */
public final class JDBCResultSetIterator implements ListIterator {

    /** Result set.*/
    private AJDBCResultSet fResultSet;

    /** Index into result set. */
    private int fIndex;
	boolean initialized = false;       

    /**
     * Constructs an iterator over the specified result set.
     */
    public JDBCResultSetIterator(AJDBCResultSet result) {
    	fResultSet = result;
    	// -1 means before the first row. next() increments first, so its first call reads row 0.
    	fIndex = -1;        
    } //JDBCResultSetIterator(AJDBCResultSet)

    public int nextIndex() {
        return fIndex + 1;
    } // nextIndex():int

    public int previousIndex() {
        return fIndex - 1;
    } // previousIndex():int

    public void remove() {
        throw new UnsupportedOperationException();
    } // remove()

    public boolean hasNext() {
        // With size 3 this is true at indexes -1, 0 and 1 and false at 2. An empty set is never
        // true.
        if (fIndex < fResultSet.size() - 1) {
            return true;
        }
        return false;

    } // hasNext():boolean

    public boolean hasPrevious() {
        throw new UnsupportedOperationException();
    } // hasPrevious():boolean

    /**
     * Does not check hasNext, so calling past the end passes an out-of-range row index to
     * getValue.
     */
    public Object next() {
    	fIndex++;

    	int columnCount = fResultSet.getMetadata().length;    	
        ArrayList array = new ArrayList(columnCount);
        for(int count=0;count<columnCount;count++) {
        	array.add(fResultSet.getValue(fIndex, count));
        }
        
        // One value per column, with the column count taken from the metadata length.
        return (Object)array.toArray();
    } // next():Object

    public Object previous() {
        throw new UnsupportedOperationException();
    } // previous():Object

    public void add(Object o) {
        throw new UnsupportedOperationException();
    } // add(Object)

    public void set(Object o) {
        throw new UnsupportedOperationException();
    } // set(Object)

} //JDBCResultSetIterator
