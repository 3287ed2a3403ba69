package com.dorratra.introscope.console.thornhill.ui.dashboard;

import javax.swing.Icon;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A property of dashboard figures that an extension contributes for the figure properties table: the
 * attribute's name, its label, and optionally an icon and the renderer and editor of its cell.
 */
public class PropertyEditor
{
	private final String fName;

	private final String fLabel;

	private final Icon fIcon;

	private final TableCellRenderer fTableCellRenderer;

	private final TableCellEditor fTableCellEditor;

	public PropertyEditor(String name, String label, Icon icon, TableCellRenderer tableCellRenderer, TableCellEditor tableCellEditor)
	{
		fName = name;
		fLabel = label;
		fIcon = icon;
		fTableCellRenderer = tableCellRenderer;
		fTableCellEditor = tableCellEditor;
	}

	/**
	 * @return the name of the figure attribute
	 */
	public String getName()
	{
		return fName;
	}

	public String getLabel()
	{
		return fLabel;
	}

	public Icon getIcon()
	{
		return fIcon;
	}

	/**
	 * @return the renderer of the property's cell, or null for the table's default
	 */
	public TableCellRenderer getTableCellRenderer()
	{
		return fTableCellRenderer;
	}

	/**
	 * @return the editor of the property's cell, or null for the table's default
	 */
	public TableCellEditor getTableCellEditor()
	{
		return fTableCellEditor;
	}
}
