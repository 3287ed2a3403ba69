/*
 * Pairs a comparable value with an integer group. Its comparator ranks by group first and only
 * then by value, so items of one group stay together. equals and hashCode use both the group and
 * the value.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

import java.util.Comparator;

public class GroupedType<T extends Comparable<T>>
{
	public static class GroupedComparator<X extends GroupedType<Y>, Y extends Comparable<Y>> implements Comparator<X>
	{
		/**
		 * Affects only the order between groups; values within a group are compared the same way
		 * in either direction.
		 */
		private boolean fAscending = true;

		public GroupedComparator(boolean ascending)
		{
			fAscending = ascending;
		}

		public void setAscending(boolean ascending)
		{
			this.fAscending = ascending;
		}

		@Override
		public int compare(X obj1, X obj2)
		{
			int res = 0;

			if (((GroupedType<Y>) obj1).fGroup < ((GroupedType<Y>) obj2).fGroup)
			{
				res = -1;
			}
			else if (((GroupedType<Y>) obj1).fGroup > ((GroupedType<Y>) obj2).fGroup)
			{
				res = 1;
			}
			
			// Example: group 1 against group 2 gives -1 while ascending and 1 when not. Two items
			// in one group with values 3 and 5 give a negative result either way.
			if (res == 0)
			{
				// groups are the same
				if ((((GroupedType<Y>) obj1).fValue != null) && (((GroupedType<Y>) obj2).fValue != null))
				{
					res = ((GroupedType<Y>) obj1).fValue.compareTo(((GroupedType<Y>) obj2).fValue);
				}
				else
				{
					// Assume the values are equal if either is NULL
					res = 0;
				}
			}
			else
			{
				// Groups are different
				if (!fAscending)
				{
					res = -res;
				}
			}

			return res;
		}
	};

	private final int fGroup;
	private T fValue;

	public GroupedType(int group, T value)
	{
		fGroup = group;
		fValue = value;
	}

	public T getValue()
	{
		return fValue;
	}

	/**
	 * Changing the value changes hashCode and equals, so an instance must not be changed while it
	 * sits in a hashed collection.
	 */
	public void setValue(T value)
	{
		this.fValue = value;
	}

	public int getGroup()
	{
		return fGroup;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + fGroup;
		result = prime * result + ((fValue == null) ? 0 : fValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		@SuppressWarnings("unchecked")
		GroupedType<T> other = (GroupedType<T>) obj;
		if (fGroup != other.fGroup)
		{
			return false;
		}
		if (fValue == null)
		{
			if (other.fValue != null)
			{
				return false;
			}
		}
		else if (!fValue.equals(other.fValue))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("[").append(fGroup).append(", ").append(fValue).append("]").toString();
	}
}
