/*
 * Row of a two-column alert table holding a status and a name, with getData mapping column indexes
 * to values.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

public class UnusedAlertTableRow
{
	public static final int kStatusColumn = 0;
	public static final int kNameColumn = 1;
	
	private String fName = "";
	private UnusedAlertStatusType fStatus;
	
	public UnusedAlertTableRow(UnusedAlertStatusType status, String name)
	{
		fName = name;
		fStatus = status;
	}
	
	public String getName()
	{
		return fName;
	}
	public UnusedAlertStatusType getStatus()
	{
		return fStatus;
	}
	
	/**
	 * Index 0 gives the status object, 1 the name, and any other index null.
	 */
	public Object getData( int columnIndex )
	{
		switch (columnIndex)
		{
			case kStatusColumn:
				return fStatus;

			case kNameColumn:
				return getName();

			default:
				return null;
		}
	}
}
