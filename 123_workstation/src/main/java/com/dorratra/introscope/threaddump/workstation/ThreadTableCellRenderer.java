/*
 * Colors each thread table cell by the state of the thread in its row; selected rows use the
 * table's selection color instead.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.threaddump.common.WilyThreadInfo;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ThreadTableCellRenderer extends DefaultTableCellRenderer
{
    private ThreadDumpTypeViewer fThreadDumpView;

    public ThreadTableCellRenderer( ThreadDumpTypeViewer tdv )
    {
        super();
        fThreadDumpView = tdv;
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
    { 
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column); 

        // Asks the viewer for the thread, passing the renderer's row index unchanged.
        WilyThreadInfo thread = fThreadDumpView.getThreadInfoForRow( row );

        // The branches are checked in order, so selection hides the state color, and deadlocked
        // wins over blocked.
        if ( isSelected )
        {
            c.setForeground(table.getSelectionForeground());
        }
        else if( thread.isDeadlocked() )
        { 
            c.setForeground( ThreadStateColors.kDeadlocked ); 
        }
        else if( thread.isBlocked() )
        { 
            c.setForeground( ThreadStateColors.kBlocked ); 
        }
        else if( thread.isRunning() )
        { 
            c.setForeground( ThreadStateColors.kRunning ); 
        } 
        else 
        { 
            // The reset is needed because the superclass reuses one component for every cell,
            // which would otherwise keep the previous row's color.
            c.setForeground( table.getForeground() ); 
        } 

        return c; 
    }
    
} // class ThreadTableCellRenderer
