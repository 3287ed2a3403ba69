package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.SynchronizedTableModel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Provides the abstract superclass from which table models for data sources should be derived. This gives model implementors a mechanism to pass the object once sent into
 * the constructor and retrieve it later when needed.
 *
 */
public abstract class DataSourceTableModel extends SynchronizedTableModel implements KCoreCommonStringsKeys, KThornhillConsoleStringsKeys
{
	private static final long serialVersionUID = 862528791526825332L;

    /**
     * The generic services used to get access to other services.
     */
    protected IGenericServices fGenericServices;

    /**
     * An array of column names keys used when displaying this table.
     */
    protected static String[] kColumnNamesKeys = null;

    /**
     * The index of the column that will contain the attribute name.
     */
    public static final int kNameColumnIndex = 0;
	
	/**
	 * Contains the Data displayed by the JTable that uses this model.
	 */
	protected Vector<Vector<Object>> fTableData;
	
	/**
	 * Contains the a count of model changes in order to give thread safety to the asychronous functionality of this class.
	 * For example setDataVectorAsync().
	 */
	protected volatile int fChangeCount = 0;

    /**
     * Creates a DataSourceTableModel for the passed in GenericServices.
     *
     * @param genericServices -
     *          The GenericServices object through which to get access to other services.
     */
    public DataSourceTableModel(IGenericServices genericServices)
    {
        super();

        fGenericServices = genericServices;
        fTableData = new Vector<Vector<Object>>();
    }
    
    /**
     * Returns the GenericServices object through which to get access to other services.
     *
     * @return the GenericServices object through which to get access to other services.
     */
    protected IGenericServices getGenericServices()
    {
        return fGenericServices;
    }
    
    /**
     * Returns the StringLocalizer object through which to get localized string.
     *
     * @return the StringLocalizer object through which to get localized string.
     */
    protected IStringLocalizer getStringLocalizer()
    {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }
    
    /**
     * @inheritDoc
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // No cell is ever editable, whatever the row or column.
        return false;
    }
    
    /**
     * Returns true if the model has at least one item. 
     *  
     * @return true if the model has at least one item.
     * 
     */
    public boolean hasItems()
    {   
        if(getRowCount() > 0)
        {
            return true;
        }
    
        return false;
    }
    
    /**
     * Returns a copy of the fTableData vector.  This is used to make the data at the instant of call in a thread safe way.
     *
     * @return A copy of the fTableData vector.
     * 
     */
    private Vector<Vector<Object>> getTableDataClone()
    {
    	// Vector.clone is shallow: the row Vectors are shared with fTableData, only the outer list
    	// is new.
    	return (Vector<Vector<Object>>) fTableData.clone();
    }
    
    /**
     * Provides a asynchronous way to setting the Data Vector of this model while cancelling out any prior requests.
     * Note that this is the model is designed to run on the EDT and this method will invoke the cloning and setting of
     * the DataVector on the EDT and should only be invoked from the EDT.
     * 
     */
    protected void setDataVectorAsync()
    {
		// Each call takes a new number. Only the last request queued before the EDT runs is
		// applied. For example, three calls give counts 1, 2 and 3, and only the task holding 3
		// sets data. This relies on every call coming from the EDT.
		++fChangeCount;
		
		final int changeCount = fChangeCount;
	    
		Runnable changeDataVector = new Runnable()
        {
            public void run()
        	{
            	// A later call has changed fChangeCount, so this stale request does nothing.
            	if(changeCount == fChangeCount)
            	{
        			// The clone is taken when the task runs, so it holds the data as of the latest
        			// call.
        			DataSourceTableModel.this.setDataVectorSync(DataSourceTableModel.this.getTableDataClone());
            	}
        	}
        };
    	
        // Posted even when called on the EDT, so the data vector is set only after the current
        // event finishes.
        SwingUtilities.invokeLater(changeDataVector);
    }
}
