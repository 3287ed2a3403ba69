/*
 * An AlertType value tagged with a group, sharing one grouped comparator whose direction starts
 * ascending and can be changed by any user.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;

public class GroupedAlertType extends GroupedType<AlertType>
{
	public static final GroupedComparator<GroupedAlertType, AlertType> sComparator = new GroupedComparator<GroupedAlertType, AlertType>(true);

	public GroupedAlertType(int group, AlertType value)
	{
		super(group,value);
	}
}
