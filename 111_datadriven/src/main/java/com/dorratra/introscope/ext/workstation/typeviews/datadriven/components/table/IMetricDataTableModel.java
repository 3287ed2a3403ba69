package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

/**
 * Table model with MetricDataColumn columns and MetricDataTableModel.Row rows. setupQuery must
 * close earlier results before it starts a new query.
 */
interface IMetricDataTableModel 
extends IDataDrivenTableModel {

    /**
    * Returns a {@link MetricDataColumn} defining the column
    * 
    * @param columnIndex  the index of the column
    * @return a {@link MetricDataColumn} for the index
    */
   public MetricDataColumn getColumn(int columnIndex);

   /**
    * Returns the number of rows in the model.
    * 
    * @return  the number of rows in the model
    */
   public int getRowCount();

   /**
    * Returns the row at the given index.
    * 
    * @param rowIndex  the index of the row
    * @return the row for the index
    */
   public MetricDataTableModel.Row getRow(int rowIndex);

   /**
    * Returns the current row key of this table.
    * 
    * @return the row key
    */
   public int getRowKey();

   /**
    * Runs a query on the data.
    * 
    * Implementations that override this method are responsible
    * for closing any previous results.
    */
   public void setupQuery();

}
