package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

/**
 * Interface implemented by data-driven tables 
 */
public interface IDataDrivenTableModel {
    /**
     * Returns the number of columns defined in the model.
     * 
     * @return  the number of columns in the model
     */
    public int getColumnCount();
    
    /**
     * Returns the most specific superclass for all the cell values
     * in the column.
     *
     * @param columnIndex  the index of the column
     * @return the common ancestor class of the object values in the model.
     */
    public Class getColumnClass(int columnIndex);
    
    /**
     * Returns the name of the column appearing in the view.
     * 
     * @param columnIndex  the index of the column 
     * @return the name of the column
     */
    public String getColumnName(int columnIndex);
    
    /**
     * Returns an {@link AColumnSpec} defining the column
     * 
     * @param columnIndex  the index of the column
     * @return an {@link AColumnSpec} for the index
     */
    public AColumnSpec getColumnSpec(int columnIndex);
}
