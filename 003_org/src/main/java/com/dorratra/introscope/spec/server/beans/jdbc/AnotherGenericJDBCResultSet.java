package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AnotherGenericJDBCResultSet extends AJDBCResultSet
{
  private static final long serialVersionUID = 0;
  private Object[] fDataSet;

  private ColumnMetadata[] fColumnMetadata;

  public AnotherGenericJDBCResultSet()
  {
    // default constructor so that object can be created through ISengard
    // protocol.
  }

  /**
   * This class provides a generic way to send JDBC information to client. This
   * wrapper also makes it easier on client side to not have the static nature
   * of modeling this in the same way as a JDBC resultset.
   * 
   * @param columnMetadata
   *          , array of column metadata information (aka field info).
   * @param dataSet
   *          , the records. Note: each element is a row, itself an array
   *          indexed by column.
   */
  public AnotherGenericJDBCResultSet(ColumnMetadata[] columnMetadata, Object[] dataSet)
  {
    fColumnMetadata = columnMetadata;
    fDataSet = dataSet;
  }

  /**
   * This method returns an array of column metadata information. The
   * description is the column name. The type is any Java primitive. The size is
   * the maximum number of characters that the string could have.
   */
  public ColumnMetadata[] getMetadata()
  {
    return fColumnMetadata;
  }

  /**
   * Get the number of rows.
   */
  public int size()
  {
    return fDataSet.length;
  }

  /**
   * This method return the given value.
   * 
   * @param row
   *          , the row (record)
   * @param column
   *          , the column (field)
   */
  public Object getValue(int row, int column)
  {
    return ((Object[])(fDataSet[row]))[column];
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(fColumnMetadata);
    out.writeObject(fDataSet);
  }
  
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException
  {
    fColumnMetadata = (ColumnMetadata[])in.readObject();
    fDataSet = (Object[])in.readObject();
  }
}
