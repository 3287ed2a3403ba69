/*
 * A String value tagged with a group, with one shared grouped comparator that starts ascending.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

public class GroupedString extends GroupedType<String>
{
	public static final GroupedComparator<GroupedString, String> sComparator = new GroupedComparator<GroupedString, String>(true);

	public GroupedString(int group, String value)
	{
		super(group,value);
	}
}
