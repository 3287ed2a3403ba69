/*
 * Table model over one dump's threads array: each row is a thread, and the four columns give ID,
 * name, state and the frame from getTopOfStackBelowObjectWait. The no-argument constructor gives
 * an empty table, and setThreadModel swaps in another dump's threads.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.threaddump.common.WilyThreadDump;
import com.dorratra.introscope.threaddump.common.WilyThreadInfo;

import javax.swing.table.AbstractTableModel;

class ThreadTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by the kColumn constants, so its order must match them: ID is Long and the other
	 * three are String.
	 */
	private static final Class[] kColumnClasses = {Long.class, String.class, String.class, String.class};
	
    public static final int kColumn_ID = 0;
    public static final int kColumn_Name = 1;
    public static final int kColumn_State = 2;
    public static final int kColumn_TopOfStack = 3;
    private static final int kColumnCount = 4;
	
	private WilyThreadInfo[] fThreads;
		
    public ThreadTableModel(WilyThreadDump dump)
    {
        this.fThreads = dump.getThreads();
    } // ctor

    public ThreadTableModel()
    {
        this.fThreads = new WilyThreadInfo[0];
    } // ctor
	
	public int getColumnCount()
	{
		return kColumnCount;
	}

	public int getRowCount()
	{
		return fThreads.length;
	}

    public Object getValueAt(int row, int col)
	{
        WilyThreadInfo thread = getThreadInfoForRow( row );
		switch (col)
		{
		case kColumn_ID:
			return thread.getThreadID();
		case kColumn_Name:
			return thread.getThreadName();
		case kColumn_State:
			return thread.getThreadState();
        case kColumn_TopOfStack:
           StackTraceElement top = thread.getTopOfStackBelowObjectWait(); 
           // A null top frame shows as an empty string.
           if (top != null) 
               return top.toString();
           else 
               return ""; //$NON-NLS-1$
		default:
			return null;
		}
	} //getValueAt()
	
	public Class getColumnClass(int col)
	{
		// A column outside 0 to 3 throws ArrayIndexOutOfBoundsException, unlike getValueAt, which
		// returns null.
		return kColumnClasses[col];
	}
	
    public WilyThreadInfo getThreadInfoForRow( int selectedRow )
    {
        // A row outside the array throws ArrayIndexOutOfBoundsException.
        return( fThreads[ selectedRow ] );
    }
    
    public void setThreadModel( WilyThreadDump fThreadDump )
    {
        this.fThreads = fThreadDump.getThreads();
    }

} // class
