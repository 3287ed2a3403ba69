package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.dashboard.PropertyEditor;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Tab that shows the attributes of the original figure as a two-column table: a read-only label
 * and an editable value.
 */
public class GeneralPropertiesPanel extends ADataViewingWidgetPropertyPanel
{


	/**
	 * Constant for the serial version unique ID cache.
	 */

	private static final long serialVersionUID = 7976157544745650923L;

	
	/**
	 * The user interface services used to look up the property editors
	 */

	private final IUserInterfaceServices fUserInterfaceServices;

	private PropertyTableModel fTableModel;

	private JTable fTable;


	public GeneralPropertiesPanel(IUserInterfaceServices uiServices, Component	parentComponent, Figure originalFigure,
							ThornhillDomain thornhillDomain)
	{
		super(uiServices.getGenericServices(), parentComponent, originalFigure);
		// Must be set before buildUI, because getPropertyMap reads it.
		fUserInterfaceServices = uiServices;
		buildUI();
	}

	private void buildUI() {
		this.fTableModel = new PropertyTableModel(getPropertyMap());
		this.fTable = new GeneralPropertiesTable(fTableModel);
		this.setLayout (new BorderLayout());
		this.add (new JScrollPane(fTable), BorderLayout.CENTER);
	}


	/**
	 * Builds a vector with a row for every property editor whose
	 * attribute is supported by the original figure.
	 * 
	 * @return vector containing property names mapped to their values
	 */
	private Vector<PropertyRow> getPropertyMap ()
	{
		Vector<PropertyRow> data = new Vector<PropertyRow>();
		Collection<PropertyEditor> propertyEditors = fUserInterfaceServices.getThornhillUserInterface().getDashboardUI().getPropertyEditors();
		// Rows follow the order of the property editors. Editors for attributes the figure does
		// not support are skipped, and values are read once, when the panel is built.
		for (PropertyEditor editor : propertyEditors) {
			if (getOriginalFigure().isAttributeSupported(editor.getName())) {
				Object value = getOriginalFigure().getAttribute(editor.getName());
				data.add(new PropertyRow(editor.getName(), editor.getLabel(), value, editor.getTableCellRenderer(), editor.getTableCellEditor()));
			}
		}
		return data;
	}
	

	public void IValidatable_validate (int validationConstraintFlags) throws ValidationException
	{
		// Commits a cell edit still in progress so getProperties sees the typed value. This check
		// never throws a ValidationException itself.
		if (fTable.isEditing()) { 
			fTable.getCellEditor().stopCellEditing();
		} 
	}


	/**
	 *
	 * @param property	name used to register/retrieve cell editors
	 *
	 * @return	whether the named property is editable
	 */

	public boolean
	canEditProperty (String	property)
    {
        return getOriginalFigure().isAttributeSupported(property);
    }


	/**
	 * Returns the localized title
	 */
	public String
	getLocalizedTitle()
	{
		return getStringLocalizer().IStringLocalizer_getLocalizedString("WidgetPropertiesDialogGeneralTabName");
	}


	/**
	 * Returns the KeyValuePairs which correspond to the properties of the figure
	 */
	public KeyValuePair[]
	getProperties()
	{
		List<KeyValuePair> pairs = new ArrayList<KeyValuePair>();
		// Returns every row, changed or not, keyed by attribute name rather than by the displayed
		// label.
		for (PropertyRow prop : fTableModel.fProperties) {
			String name = prop.fName;
			Object value = prop.fValue;
			pairs.add(new KeyValuePair(name, value)); 
		}
		return pairs.toArray(new KeyValuePair[0]);
	}

	private class PropertyRow {

		private String fName;
		private String fLabel;
		private Object fValue;
		private TableCellEditor fEditor;
		protected TableCellRenderer fCellRenderer;

		public PropertyRow(String name, String label, Object value, TableCellRenderer cellRenderer, TableCellEditor editor) {
			this.fName = name;
			this.fLabel = label;
			this.fValue = value;
			this.fEditor = editor;
			this.fCellRenderer = cellRenderer;
		}

		@Override
		public String toString() {
			return fLabel;
		}

	}
	
	private class PropertyTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 2125514241527939940L;

		/**
		 * The list of properties
		 */
		private final Vector<PropertyRow> fProperties;

		/**
		 * The column names
		 */
		private final String[] fColumns;

		/**
		 * Builds a model from the property rows given as a parameter
		 */
		public PropertyTableModel(Vector<PropertyRow> props) {
			this.fColumns = new String[]{getStringLocalizer().IStringLocalizer_getLocalizedString("WidgetPropertiesDialogTablePropertyColumnName"), getStringLocalizer().IStringLocalizer_getLocalizedString("WidgetPropertiesDialogTableValueColumnName")};
			this.fProperties = props;
		}

		public int getColumnCount()
		{
			return fColumns.length;
		}


		public int getRowCount()
		{
			return fProperties.size();
		}


		/**
		 * Only the value column is editable
		 */
		public boolean 
		isCellEditable (
			int			rowIndex, 
			int			columnIndex)
		{
			if(columnIndex == 1)
				return true;
			else
				return false;
		}


		public String getColumnName(int col)
		{
			return fColumns[col];
		}


		public void setValueAt(Object val, int row, int col)
		{
			PropertyRow property = fProperties.get(row);
			
			// Only column 1 is editable, so the column is not checked and any call replaces the
			// row's value.
			property.fValue = val;
		}


		public Object getValueAt(int row, int column)
		{
			PropertyRow property = fProperties.get(row);
			
			switch (column)
			{
				case 0 :
					return property.fLabel;
					
				case 1 :
					return property.fValue;
					
				default :
					return null;
			}
		}

		
	}


	private final class GeneralPropertiesTable extends JTable {



		private GeneralPropertiesTable(TableModel tableModel) {
			super(tableModel);
		}


		private static final long serialVersionUID = 6879847599030865329L;


		/**
		 * Returns the appropriate cell renderer for the given cell. For properties
		 * with custom renderers the renderer attached to the property is returned,
		 * instead of the default renderer
		 */
		public TableCellRenderer
		getCellRenderer (
			int			row,
			int			column)
		{
			if(column == 0) {
				return super.getCellRenderer (row, column);
			}
			
			// A row without its own renderer falls back to the table default for the column class.
			TableCellRenderer renderer = fTableModel.fProperties.get(row).fCellRenderer;
			
			if (renderer == null)  {
				renderer = super.getCellRenderer (row, column);
			}
			return renderer;
		}


		/**
		 * Returns the appropriate cell editor for the given cell. For properties
		 * with custom editors the editor attached to the property is returned,
		 * instead of the default editor
		 */
		public TableCellEditor
		getCellEditor (
			int			row,
			int			column)
		{
			if (column == 0)  {
				// Column 0 is never edited because isCellEditable rejects it, so no editor is
				// needed.
				return null;
			}
			TableCellEditor editor = fTableModel.fProperties.get(row).fEditor;
			
			if (editor == null)  {
				editor = super.getCellEditor (row, column);
			}
			return editor;
		}
		
		
		/**
		 * Forces the name class so that the general string/field editors/renderers are
		 * not used for this column
		 */
		public Class<?>
		getColumnClass (
			int			column)
		{
			if (column == 0)  {
				// Fixing the type of column 0 keeps labels on the plain string renderer, whatever
				// the value column holds.
				return String.class;
			}
			else  {
				return super.getColumnClass (column);
			}
		} 

		
	}	

}
