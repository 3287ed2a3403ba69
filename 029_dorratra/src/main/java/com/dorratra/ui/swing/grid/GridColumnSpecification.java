package com.dorratra.ui.swing.grid;

import java.lang.reflect.Method;

/**
 * A column of a grid: its title, the method of the row objects that gives its values (and the one
 * that gives their tooltips), how the values are formatted and aligned, and its width.
 */
public class GridColumnSpecification
{
	public enum HorizontalAlignment
	{
		LEFT, CENTER, RIGHT
	}

	private final String fTitle;
	private final String fValueMethodName;
	private final String fTooltipMethodName;
	private final boolean fEditable;
	private final Object fFormatter;
	private final HorizontalAlignment fAlignment;
	private final int fWidth;

	/**
	 * @param valueMethodName the no-argument method of the row objects that gives the value
	 * @param editable whether the value can be edited, through the setter of the same name
	 * @param formatter a GridColumnFormatter, or a String.format pattern, or null to show the value
	 * @param width the preferred width of the column, 0 to leave it to the table
	 */
	public GridColumnSpecification(String title, String valueMethodName, boolean editable, Object formatter,
		HorizontalAlignment alignment, int width)
	{
		this(title, valueMethodName, null, editable, formatter, alignment, width);
	}

	/**
	 * @param tooltipMethodName the no-argument method of the row objects that gives the tooltip
	 */
	public GridColumnSpecification(String title, String valueMethodName, String tooltipMethodName, boolean editable,
		Object formatter, HorizontalAlignment alignment, int width)
	{
		fTitle = title;
		fValueMethodName = valueMethodName;
		fTooltipMethodName = tooltipMethodName;
		fEditable = editable;
		fFormatter = formatter;
		fAlignment = alignment == null ? HorizontalAlignment.LEFT : alignment;
		fWidth = width;
	}

	public String getTitle()
	{
		return fTitle;
	}

	public boolean isEditable()
	{
		return fEditable;
	}

	public HorizontalAlignment getAlignment()
	{
		return fAlignment;
	}

	public int getWidth()
	{
		return fWidth;
	}

	/**
	 * @return the value of the column for the row object, formatted
	 */
	public Object getValue(Object rowObject)
	{
		Object value = invoke(rowObject, fValueMethodName);
		if (fFormatter instanceof GridColumnFormatter)
		{
			return ((GridColumnFormatter) fFormatter).format(value);
		}
		if (fFormatter instanceof String && value != null)
		{
			return String.format((String) fFormatter, value);
		}
		return value;
	}

	/**
	 * @return the tooltip of the column for the row object, null when there is none
	 */
	public String getTooltip(Object rowObject)
	{
		if (fTooltipMethodName == null)
		{
			return null;
		}
		Object tooltip = invoke(rowObject, fTooltipMethodName);
		return tooltip == null ? null : tooltip.toString();
	}

	/**
	 * Sets the value through the setter that goes with the value method (getX: setX).
	 */
	public void setValue(Object rowObject, Object value)
	{
		String name = fValueMethodName.startsWith("get") ? "set" + fValueMethodName.substring(3) : fValueMethodName;
		if (fValueMethodName.startsWith("is") && fValueMethodName.length() > 2
			&& Character.isUpperCase(fValueMethodName.charAt(2)))
		{
			name = "set" + fValueMethodName.substring(2);
		}
		for (Method method : rowObject.getClass().getMethods())
		{
			if (method.getName().equals(name) && method.getParameterTypes().length == 1)
			{
				try
				{
					method.invoke(rowObject, value);
				}
				catch (Exception e)
				{
					throw new IllegalStateException("cannot set " + name + " of " + rowObject, e);
				}
				return;
			}
		}
	}

	private static Object invoke(Object rowObject, String methodName)
	{
		if (rowObject == null)
		{
			return null;
		}
		try
		{
			Method method = rowObject.getClass().getMethod(methodName);
			method.setAccessible(true);
			return method.invoke(rowObject);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("cannot call " + methodName + " of " + rowObject, e);
		}
	}
}
