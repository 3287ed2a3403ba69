/*
 * Table model base that turns the direct Column children of an element into column specs and
 * answers column count, class and name from them. Subclasses supply createColumn and the row data.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.util.xml.XMLAssistant;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

abstract class ADataDrivenTableModel extends AbstractTableModel implements IDataDrivenTableModel {
	private AColumnSpec[] fColumns;

	private TypeViewerHelper fHelper;

	protected ADataDrivenTableModel(TypeViewerHelper helper) {
		fHelper = helper;
	}

	protected void init(Element element) throws BadDocumentException {
		List columns = XMLAssistant.getDirectDescendentElementsByTagName(element, "Column");
		fColumns = new AColumnSpec[columns.size()];
		// Specs keep document order, so column index i is the i-th Column child; init must run
		// before any column method reads fColumns.
		for (int i = 0; i < fColumns.length; ++i) {
			fColumns[i] = createColumn((Element) columns.get(i));
		}
	}

	abstract protected AColumnSpec createColumn(Element columnElement) throws BadDocumentException;

	public int getColumnCount() {
		return fColumns.length;
	}

	public Class getColumnClass(int columnIndex) {
		return fColumns[columnIndex].getClassForColumn();
	}

	public String getColumnName(int column) {
		return fColumns[column].getTitle();
	}

	public AColumnSpec getColumnSpec(int columnIndex) {
		return fColumns[columnIndex];
	}


}
