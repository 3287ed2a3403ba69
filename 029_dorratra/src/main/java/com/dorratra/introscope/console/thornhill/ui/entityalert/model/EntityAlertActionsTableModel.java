/*
 * Extends the construct table with two Boolean columns, one per alert level, and appends their
 * message keys after the inherited column keys. Only those two columns are editable, and
 * getAlertLevel maps a column index back to DANGER or CAUTION. Values for the new cells come from
 * an optional IRowDataCallback, which receives each construct together with the row its parent
 * built.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AlertActionManager;
import com.dorratra.introscope.console.thornhill.ui.ListeningConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.ui.IGenericServices;

import java.util.Vector;

public class EntityAlertActionsTableModel extends ListeningConstructTableModel 
{
	private static final long serialVersionUID = 3847335273892298303L;

	/**
	 * Set once in initializeColumns to the positions right after the inherited columns.
	 */
	public int kDangerColumn;
	public int kCautionColumn;
	
	private static final String kDangerColumnNameKey = "EntityAlertActionsPanel.SelectedActionsDanger";
	private static final String kCautionColumnNameKey = "EntityAlertActionsPanel.SelectedActionsCaution";

	private IRowDataCallback fRowDataCallback = null;
	
	public EntityAlertActionsTableModel(IGenericServices pGenericServices, AlertActionManager pMgr, IConstructFilter pFilter, boolean pDelay)
	{
		super(pGenericServices, pMgr, pFilter, false, false);
		initializeColumns();
	}
	
	public void setRowDataCallback(IRowDataCallback pCallback)
	{
		fRowDataCallback = pCallback;
	}
	
	private void initializeColumns()
	{
		Vector<String> columnNameKeys = new Vector<String>();
		
		int nCurColNum;
		
		nCurColNum = getColumnCount();
		
		// Indices follow the columns already present, e.g. with 3 inherited columns danger gets 3
		// and caution 4.
		kDangerColumn = nCurColNum++;
		addColumn(Messages.getString(kDangerColumnNameKey));
		columnNameKeys.add(kDangerColumnNameKey);
		
		kCautionColumn = nCurColNum++;
		addColumn(Messages.getString(kCautionColumnNameKey));
		columnNameKeys.add(kCautionColumnNameKey);
		
		// kColumnNamesKeys is replaced by a longer array with the new keys placed after the
		// inherited ones, e.g. 3 inherited keys plus these 2 give 5 entries in column order.
		String[] newColumnNamesKeys =  new String[kColumnNamesKeys.length + columnNameKeys.size()];
		int nIndex;
		for (nIndex=0; nIndex<kColumnNamesKeys.length; nIndex++)
		{
			newColumnNamesKeys[nIndex] = kColumnNamesKeys[nIndex];
		}
		
		for (String strKey: columnNameKeys)
		{
			newColumnNamesKeys[nIndex++] = strKey;
		}
		
		kColumnNamesKeys = newColumnNamesKeys;
	}
	
	public boolean isCellEditable(int row, int column) 
	{
		return (column == kDangerColumn) || (column == kCautionColumn);
	}
	
	public Class getColumnClass(int columnIndex) 
	{
		// Columns before danger keep the parent's class; danger, caution and any later index
		// report Boolean, which Swing tables render as check boxes.
		if (columnIndex < kDangerColumn)
		{
			return super.getColumnClass(columnIndex);
		}

		return Boolean.class;
	}

	protected Vector<Object> getRowDataForConstruct(AThornhillConstruct pConstruct)
	{
		Vector<Object> pRowData = super.getRowDataForConstruct(pConstruct);
		// Without a callback the row holds only what the parent built.
		if(fRowDataCallback == null)
			return pRowData;
		
		return fRowDataCallback.addRowDataForConstruct(pConstruct, pRowData);
	}

	public AlertLevelType getAlertLevel(int columnIndex)
	{
		if (columnIndex == kDangerColumn)
		{
			return AlertLevelType.DANGER;
		}
		else if (columnIndex == kCautionColumn)
		{
			return AlertLevelType.CAUTION;
		}
		
		// Any other column, including the inherited ones, has no alert level.
		return null;
	}
	
	public interface IRowDataCallback
	{
		Vector<Object> addRowDataForConstruct(AThornhillConstruct pConstruct, Vector<Object> pRowData);
	}
}
