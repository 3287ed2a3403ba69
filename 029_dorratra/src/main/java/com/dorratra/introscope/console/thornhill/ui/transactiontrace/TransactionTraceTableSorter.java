/*
 * Sorted view over the transaction trace table model. For the total-duration column it replaces
 * the cell value with the model's computed total, converted through the time-units helper, and it
 * clears the selection before rows are removed.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.ui.swing.table.TableSorter_v2;

public class TransactionTraceTableSorter extends TableSorter_v2{
    private TransactionTraceTableModel fTTModel;
    
    public TransactionTraceTableSorter(TransactionTraceTableModel model)
    {
        super(model);
        fTTModel = model;
    }
    
    /**
     * @see com.dorratra.ui.swing.table.TableSorter_v2#getValueAt(int, int)
     */
    
    public Object getValueAt(int aRow, int aColumn) {
        Object value = null;
        int indexedRow = modelIndex(aRow);
        String colName = fTTModel.getColumnName(aColumn);
        // The column is recognised by index 9 or by a header that starts with the localized
        // total-duration name, but only while that column is enabled.
        if ((fTTModel.isTotalDurationColumn(aColumn) || colName.indexOf(fTTModel.getGenericServices().IGenericServices_getStringLocalizer().
                                                             IStringLocalizer_getLocalizedString("ITTTotalDurationColumnName")) == 0) && 
             fTTModel.isShowTotalDuration() ) {
            // The view row is mapped to its model row before the model is asked. The cast assumes
            // the model returns a Long.
            value = fTTModel.getTimeUnitsHelper().getDurationForMicroSecondValues((Long)fTTModel.getCurrentTotalDurationAt(indexedRow));
        } else {
            value = super.getValueAt(aRow, aColumn);
        } 
        return value;
    }
    
     
    /**
     * Clears the selection before the rows are removed.
     * @see com.dorratra.ui.swing.table.TableSorter_v2#remove(int, int)
     */  
    protected void remove(int start, int count)
    {
        // Clearing first means no selection is left on view rows that the removal shifts or
        // deletes.
        if (super.getSortedSelectionModel() != null)
            super.getSortedSelectionModel().clearSelection();
        super.remove(start, count) ;
    }

}
