package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.workstation.properties.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class is used to aggregate the clamp belongs to various components
 * but has the same clamp Name
 *
 */
public class CompositeClampData extends ClampData
{
	/**
	 * Members share one clamp name but belong to different components.
	 */
	private List<ClampData>fClampData;
	
	public CompositeClampData()
	{
		fClampData = new ArrayList<ClampData>();
	}
	
	/**
	 * This is the other columns which will be shown as Aggregated
	 * This is not applicable when only clampName is valid and 
	 * component name in clampdata list is valid.
	 */
	private final String fCurrentValue = Messages.getString("CompositeClampData.CurrentValue");
	/**
	 * Members carry their own values, so the composite shows fixed localized text.
	 */
	@Override
	public String getCurrentValue()
	{
		return fCurrentValue;
	}
	
	/**
	 * This would add the clampData Object
	 * @param data the ClampData object to be added
	 */
	public void addClampData(ClampData data)
	{
		fClampData.add(data);
	}
	
	/**
	 * Removes the clampData Object from the composite clamp data list
	 * @param data
	 */
	public void removeClampData(ClampData data)
	{
		if(fClampData.contains(data))
			fClampData.remove(data);
	}
	/**
	 * Gets the clamp data List associated with the composite clamp
	 * @return Gets the clamp data list
	 */
	public List<ClampData> getClampDataList()
	{
		// Returns the live list. Changes made by callers change this composite.
		return fClampData;
	}
	/**
	 * Sorts the clampdatalist in reverse order
	 */
	public void sortClampDataEntries()
	{
		// Reversing the natural ClampData order puts the highest entry at index 0, which
		// getLatestClampedTime reads.
		Collections.sort(fClampData);
		Collections.reverse(fClampData);
	}
	/**
	 * This would get the latest clamped time in the entry
	 * Assumption is all the entry must be sorted in the reverse order 
	 * for this to work properly.
	 * @return the latest clamped time.This is aggregate time
	 */
	@Override
	public Date getLatestClampedTime()
	{
		// Valid only after sortClampDataEntries has run since the last add. An empty list throws
		// IndexOutOfBoundsException.
		return fClampData.get(0).getLatestClampedTime();
	}
}
