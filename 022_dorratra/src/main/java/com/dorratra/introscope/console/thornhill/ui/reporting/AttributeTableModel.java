/*
 * Table model that lists the attribute records of one report element in two columns: the attribute
 * name followed by a colon, and the element's current record for that attribute. setElement
 * rebinds the rows and fires a full change. Edits in the value column are written back to the
 * element as display strings, the element validates them, and a rejected value is reported in an
 * error dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.reporting.common.AttributeValidationException;
import com.dorratra.reporting.common.attrs.AttributeRec;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.ui.IGenericServices;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model bound to an element attribute rec list.
 */
class AttributeTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 8447745183691516423L;

    /**
     * Null until setElement is called; getRowCount treats null as no rows.
     */
    private List attributeRecs = null;

    private AElement element = null;

    String[] columnNames = { Messages.getString("AttributeTableModel.AttributeNameLabel"),
            Messages.getString("AttributeTableModel.AttributeValueLabel") };

    /**
     * Declaring AttributeRec as the class of column 1 makes JTable use the renderer registered for
     * that class.
     */
    Class[] columnClass = { String.class, AttributeRec.class };

    private Component parent;
    private final IGenericServices fGenericServices;

    public AttributeTableModel(Component parent, IGenericServices genericServices) {
        super();
        this.parent = parent;
        this.fGenericServices = genericServices; 
    }

    public List getAttributes() {
        return (attributeRecs);
    }

    /**
     * The collection is copied, so later changes to it are not seen; a null element gives an empty
     * immutable list and the attributes are ignored.
     */
    public void setElement(AElement elem, Collection attributes) {
        element = elem;
        if (element != null) {
            attributeRecs = new ArrayList(attributes);
        } else {
            attributeRecs = Collections.EMPTY_LIST;
        }
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return (columnNames.length);
    }

    public int getRowCount() {
        return ((attributeRecs != null) ? attributeRecs.size()
                                       : 0);
    }

    public String getColumnName(int col) {
        return (columnNames[col]);
    }

    public Class getColumnClass(int col) {
        return (columnClass[col]);
    }

    public Object getValueAt(int row, int col) {
        if (attributeRecs != null) {
            AttributeRec attr = (AttributeRec) attributeRecs.get(row);
            switch (col) {
                case 0:
                    return (attr.getDisplayName() + ":");
                case 1:
                    // Looks up the element's effective record by id rather than using the listed
                    // record, so resets and edits on the element show at once.
                    return (element.getEffectiveAttribute(attr.getId()));
                default:
                    break;
            }
        }
        return (null);
    }

    public boolean isCellEditable(int row, int col) {
        if (col == 1) {
            return (true);
        }
        return (false);
    }

    /**
     * Strings come from the text and combo box editors, and a record contributes its display
     * value; values of any other type are ignored.
     */
    public void setValueAt(Object value, int row, int col) {
        final AttributeRec attr = (AttributeRec) attributeRecs.get(row);
        try {
            if (value instanceof String) {
                element.setAttributeDisplayValue(attr.getId(), (String) value);
            } else if (value instanceof AttributeRec) {
                element.setAttributeDisplayValue(attr.getId(),
                                                 ((AttributeRec) value).getDisplayValue());
            }
        } catch (AttributeValidationException e) {
            // The message names the attribute and the rejected value.
            GUIUtils.errorMsg(fGenericServices, Messages.getString("AttributeTableModel.ValidationError",
                                                         new Object[] { attr.getDisplayName(), value }), parent);
        }
        // Fired even after a validation failure, so the cell is always redrawn from the element.
        fireTableCellUpdated(row, col);
    }

    public AElement getElement() {
        return (element);
    }
}
