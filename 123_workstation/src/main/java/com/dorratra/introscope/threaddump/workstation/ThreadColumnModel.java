/*
 * Fixed four-column layout for the thread table: ID, name, state and top of stack, each with a
 * localized header. Each TableColumn takes its model index from the ThreadTableModel constants and
 * a preferred width in pixels.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.threaddump.workstation.properties.Messages;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ThreadColumnModel extends DefaultTableColumnModel
{

	private static final long	serialVersionUID	= -4338010446718039136L;

	public ThreadColumnModel()
	{
		setColumns();
	}

	private void setColumns()
	{
		TableColumn tc;
		
		tc = new TableColumn(ThreadTableModel.kColumn_ID, 70);
		tc.setHeaderValue(Messages.getString("ThreadDumpTypeViewer.kThreadTableIDcolLabel"));
		addColumn(tc);
		
        tc = new TableColumn(ThreadTableModel.kColumn_Name, 290);
		tc.setHeaderValue(Messages.getString("ThreadDumpTypeViewer.kThreadTableNamecolLabel"));
		addColumn(tc);
		
        tc = new TableColumn(ThreadTableModel.kColumn_State, 110);
		tc.setHeaderValue(Messages.getString("ThreadDumpTypeViewer.kThreadTableStatecolLabel"));
		addColumn(tc);
		
        // The four widths add up to 960 pixels, and top of stack is the widest at 490.
        tc = new TableColumn(ThreadTableModel.kColumn_TopOfStack, 490);
		tc.setHeaderValue(Messages.getString("ThreadDumpTypeViewer.kThreadTableStackTopcolLabel"));
		addColumn(tc);		
	}

}
