/*
 * Shows and edits the attributes of one report element in two columns: names right-aligned in
 * column 0 and values in column 1. CustomTableCellRenderer draws each value, grey while it is left
 * at its default and black once it is set on the element. getCellEditor picks the editor for each
 * row from the attribute type. Editor components are single instances shared by all rows, so the
 * listener setters let an owner watch edits on any row. Whole-table updates from the model make
 * tableChanged re-measure both columns, and attributeClearAction resets the selected rows to their
 * defaults.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.reporting.common.attrs.AttributeRec;
import com.dorratra.reporting.common.attrs.BooleanAttribute;
import com.dorratra.reporting.common.attrs.SelectionAttribute;
import com.dorratra.reporting.common.attrs.TimeAttribute;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.selection.DateTimeSelector;
import com.dorratra.ui.swing.WilyBorderFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

class AttributeJTable extends JTable {
    private static final long serialVersionUID = 1L;
    /**
     * Foreground for values the element has not set, so defaults read as grey.
     */
    private static final Color kDefaultValueColor = new Color(0x666666);
    private AttributeTableModel fTableModel;
    /**
     * Built on first request in getCellEditor, then reused.
     */
    private TableCellEditor fCalendarEditor = null;
    private TableCellEditor fCBAttributeEditor = null;
    private TableCellEditor fTextAttributeEditor = null;
    /**
     * Font.decode takes the family-size form: DialogInput at 11 points.
     */
    private Font fEditingFont = Font.decode("DialogInput-11");

    private JComboBox cbEditor = new JComboBox();
    private JTextField textEditor = new JTextField();
    private DateTimeSelector timeEditor = new DateTimeSelector(ClockManager.getDefault());
    /**
     * The constructor uses this instance to size rows; CustomTableCellRenderer replaces the field
     * with a new instance on each boolean cell it draws.
     */
    private BooleanEditor booleanRenderer = new BooleanEditor();
    private BooleanEditor booleanEditor = new BooleanEditor();
    
    private final IGenericServices fGenericServices;
    
    public AttributeJTable(AttributeTableModel tableModel, IGenericServices genericServices) {
        super(tableModel);
        fTableModel= tableModel;
        fGenericServices = genericServices; 
        getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setDefaultRenderer(AttributeRec.class, new CustomTableCellRenderer());

        DefaultTableCellRenderer rightAlignRenderer = new DefaultTableCellRenderer();
        rightAlignRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        getColumnModel().getColumn(0).setCellRenderer(rightAlignRenderer);
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        // Row height is the boolean editor's preferred height plus 3, so the toggle fits in every
        // row.
        final int s = booleanRenderer.getPreferredSize().height;
        setRowHeight(s + 3);
        // Gives the boolean editor the table background and a text field border so it looks like
        // the text cells.
        booleanEditor.setBackground( getBackground());
        booleanEditor.setBorder(textEditor.getBorder());
        JTableHeader header = getTableHeader();
        
        // Columns are addressed by position (the column 0 renderer, and column 1 in getCellEditor
        // and tableChanged), so the view order must stay fixed.
        if ( header != null )
        	header.setReorderingAllowed(false);
        // Typing in a cell moves focus into the editor component rather than leaving it on the
        // table.
        setSurrendersFocusOnKeystroke(true);
    }
    
    /**
     * Returns true when nothing is being edited; otherwise returns what the editor reports, where
     * false means the edit stays open.
     */
    public boolean stopEditing() {
        TableCellEditor editor = getCellEditor();
        if ( editor != null )
            return editor.stopCellEditing();
        return true;
    }
    
    /**
     * Commits any open edit first so it is not overwritten by the reset; if editing cannot stop,
     * nothing is reset. Selected view row i is taken as attribute i, which holds while the table
     * is unsorted.
     */
    public void attributeClearAction() {
        if ( ! stopEditing() )
            return;
        AElement element = ((AttributeTableModel)getModel()).getElement();
        AttributeTableModel model = ((AttributeTableModel)getModel());
        List attributes = model.getAttributes();
        for(int i=0; i < attributes.size(); i++) {
            if ( getSelectionModel().isSelectedIndex(i)) {
                element.resetToDefaultValue(((AttributeRec)attributes.get(i)).getId());
            }
        }
        // Redraws every row, so the reset values turn grey again.
        model.fireTableDataChanged();
    }
    
    public void tableChanged(TableModelEvent e) {
        // Resizes only for updates that run from row 0 through the last row. fireTableDataChanged
        // reports rows 0 to Integer.MAX_VALUE, which passes; a single-cell update passes only when
        // the table has one row.
        if (   e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == 0 && e.getLastRow() >= getRowCount()-1) {
            TableColumnModel tcm = getColumnModel();
            tcm.setColumnMargin(2);
            for ( int col = 0; col < getColumnCount(); col++ ) {
                int maxWidth = 0;
                int minWidth = 0;
                // Row -1 stands for the header, so the header text also counts towards the width.
                for ( int row = -1; row < getRowCount(); row++) {
                    Component comp;

                    if ( row == -1 ) {
                        // get the column header
                        TableCellRenderer rend = tcm.getColumn(col).getHeaderRenderer();
                        if ( rend == null )
                            rend = getTableHeader().getDefaultRenderer();
                        Object value = tcm.getColumn(col).getHeaderValue();
                        comp = rend.getTableCellRendererComponent(this, value, false, false, row, col);
                    } else {
                        Object value = getValueAt(row, col);
                        if ( col == 1) {
                            // if it is the column 1 get editor and check if its min width is big
                            // enough
                            final TableCellEditor editor = getCellEditor(row, col);
                            // Column 1 is measured with the editor component rather than the
                            // renderer; for a selection attribute, fetching the editor also loads
                            // that row's choices into the shared combo box.
                            comp = editor.getTableCellEditorComponent(this, value, false,  row, col);
                            AttributeRec attr = (AttributeRec)value;
                            // The largest minimum field width among the records becomes the
                            // column's minimum width.
                            minWidth = Math.max(minWidth, attr.getMinFieldWidth());
                        } else { 
                            final TableCellRenderer rend = getCellRenderer(row, col);
                            comp = rend.getTableCellRendererComponent(this, value, false, false, row, col);
                        }
                    }
                    maxWidth = Math.max(maxWidth, comp.getPreferredSize().width);
                }
                // The names column is capped at its widest entry plus 5, so any extra width goes
                // to the values.
                if ( col == 0 )
                    tcm.getColumn(col).setMaxWidth(maxWidth + 5);

                if ( minWidth > 0 )
                    tcm.getColumn(col).setMinWidth(minWidth);
                // The preferred width is the widest component plus 5; a column 0 whose widest
                // entry is 80 gets a preferred and maximum width of 85.
                tcm.getColumn(col).setPreferredWidth(maxWidth + 5);
            }
            resizeAndRepaint();
        }
        // Always called, after any resize, so JTable's normal handling of the event still runs.
        super.tableChanged(e);
    }
    
    /**
     * The attribute is always read from column 1 of the row, whatever column is asked for. Boolean
     * and time editors are shared instances. Combo and text editors are single wrappers around the
     * shared components, so listeners added through the setters below apply to every row.
     */
    public TableCellEditor getCellEditor(int row, int column) {
        AttributeRec attr = (AttributeRec) fTableModel.getValueAt(row, 1);
        if ( attr != null ) {
            if ( attr instanceof BooleanAttribute ) {
                return( booleanEditor );
            } else if ( attr instanceof SelectionAttribute ) {
                SelectionAttribute sAttr = (SelectionAttribute)attr;
           
                // Each call replaces the shared combo box's model with this row's display choices,
                // so the combo holds the choices of whichever row was last asked for.
                cbEditor.setModel(new DefaultComboBoxModel(((SelectionAttribute)attr).getDisplayChoices()));
                // Lenient attributes let the user type a value that is not in the list.
                cbEditor.setEditable(sAttr.isLenient());
                if ( fCBAttributeEditor == null ) {
                    fCBAttributeEditor = new CBAttributeEditor(cbEditor);
                }
                return(fCBAttributeEditor);
            } else if ( attr instanceof TimeAttribute ) {
                if ( fCalendarEditor == null ) {
                    fCalendarEditor = new  TimeAttributeEditor(timeEditor, fGenericServices);
                }
                return(fCalendarEditor);
            } else {
                if ( fTextAttributeEditor == null ) {
                    fTextAttributeEditor = new TextAttributeEditor(textEditor);
                }
                return(fTextAttributeEditor);
            }
        }
        // When the model gives no record for the row, JTable's default String editor is used.
        return(super.getDefaultEditor(String.class));
    }
    
    class CustomTableCellRenderer  implements TableCellRenderer {
        private static final long serialVersionUID = 1L;

        /**
         * Builds new components on every call; isSelected is not used, so selected cells stay
         * white.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if ( value instanceof AttributeRec ) {
                final AttributeRec attr = (AttributeRec)value;

                JTextField textRenderer = new JTextField();
                // Replaces the shared field each time, so the instance made with the table only
                // serves for row sizing.
                booleanRenderer = new BooleanEditor();
                JComponent component;

                if ( attr instanceof BooleanAttribute ) {
                    booleanRenderer.setOn(((BooleanAttribute)attr).getBooleanValue());
                    booleanRenderer.setBorder(textRenderer.getBorder());
                    
                    if ( attr.getTooltip() != null )
                        booleanRenderer.setToolTipText(attr.getTooltip());

                    component =  booleanRenderer;
                } else {
                    component = textRenderer;

                    textRenderer.setText(attr.getDisplayValue());
                    if ( attr.getTooltip() != null )
                        textRenderer.setToolTipText(attr.getTooltip());
                }
                // check if the AElement has been modified by user
                if ( fTableModel.getElement().getAttributeRecForThisElement(attr.getName()).isSet()) {
                    component.setForeground(Color.BLACK);
                } else {
                    component.setForeground(kDefaultValueColor);
                }
                component.setBackground(Color.WHITE);
                component.setFont(fEditingFont != null ? fEditingFont : table.getFont());
                // A disabled table shows disabled cells.
                component.setEnabled(table.isEnabled());

                // Only the focused cell gets the dark border; other cells keep the text field
                // border.
                if (hasFocus) {
                    component.setBorder(WilyBorderFactory.getDefaultDarkSelectionBorder());
                }

                return(component);
            } else {
            	// Values that are not records, such as null, are shown as a right-aligned label.
            	JLabel attributeLabel = new JLabel();
                attributeLabel.setHorizontalAlignment(SwingConstants.RIGHT);

                if ( value != null )
                    attributeLabel.setText(value.toString());
                return(attributeLabel);
            }
        }
    }

    /**
     * Combo box editor whose value reaches the model as the chosen display string or the typed
     * text.
     */
    class CBAttributeEditor extends DefaultCellEditor {

        private static final long serialVersionUID = 4843971810161725250L;
        JComboBox comboBox;
        SelectionAttribute attr;

        public CBAttributeEditor(JComboBox comboBox) {
            super(comboBox);
            this.comboBox = comboBox;
            if ( fEditingFont != null )
                comboBox.setFont(fEditingFont);
            // a dirty trick to copy of DefaultCellEditor.EditorDelegate
            comboBox.removeActionListener(delegate);

            // The replacement delegate is added as an action listener below, after the default one
            // was removed, so combo box actions reach only this delegate.
            delegate = new EditorDelegate() {
                private static final long serialVersionUID = 709951366224978840L;

                // Keeps the record and shows its editable form rather than its display form.
                public void setValue(Object value) {
                    attr = (SelectionAttribute)value;
                    String v = attr.getEditableValue();
                    comboBox.setSelectedItem(v);
                }
                public Object getCellEditorValue() {
                    return(comboBox.getSelectedItem());
                }
                // Any event except a mouse drag selects the cell.
                public boolean shouldSelectCell(EventObject anEvent) {
                    // a mouse drag does not select the cell
                    if ( anEvent instanceof MouseEvent) {
                        MouseEvent e = (MouseEvent)anEvent;
                        if ( e.getID() != MouseEvent.MOUSE_DRAGGED ) {
                            return(true);
                        }
                        return( false );
                    }
                    return( true );
                }
                // For an editable combo box, calling actionPerformed first copies the typed text
                // into the selected item, so getCellEditorValue returns what the user typed.
                public boolean stopCellEditing()   {
                    if ( comboBox.isEditable() ) {
                        comboBox.actionPerformed(new ActionEvent(CBAttributeEditor.this, 0, ""));
                    }
                    return( super.stopCellEditing());
                }
            };
            comboBox.addActionListener(delegate);
        }
    }

    /**
     * Text editor, started by a single click, that edits the record's editable form and returns
     * the raw text.
     */
    class TextAttributeEditor extends DefaultCellEditor {
        private static final long serialVersionUID = 1867417125042808160L;

        public TextAttributeEditor(JTextField textField) {
            super(textField);
            textField.setText("");
            setClickCountToStart(1);
                    
            delegate = new EditorDelegate(){
                private static final long serialVersionUID = -2322805542356540646L;

                public Object getCellEditorValue() {
                    return(textField.getText());
                }

                // The font is applied each time an edit starts; super.setValue keeps the shown
                // string as the delegate's value.
                public void setValue(Object value) {
                    String v = ((AttributeRec)value).getEditableValue();
                    textField.setText(v);
                    if ( fEditingFont != null )
                        textField.setFont(fEditingFont);
                    super.setValue(v);
                }
            };
        }
    }
    
    /**
     * The setters add listeners to the shared components, so each listener hears edits on every
     * row, and calling a setter twice registers the listener twice.
     */
    public void setCBEditorItemListener(ItemListener listener) {
        cbEditor.addItemListener(listener);
    }
    
    /**
     * Expects the combo box's editor component to be a JTextField; the cast throws a
     * ClassCastException otherwise.
     */
    public void setCBEditorKeyListener(KeyListener listener) {
        ((JTextField)cbEditor.getEditor().
                             getEditorComponent()).addKeyListener(listener);
    }
    
    public void setBooleanEditorItemListener(ItemListener itemListener) {
        booleanEditor.setOnButtonItemListener(itemListener);
        
    }
    
    public void setTimeEditorDocumentListener(DocumentListener documentListener) {
        timeEditor.setDateFieldDocumentListener(documentListener);
    }
    
    public void setTimeEditorKeyListener(KeyListener listener) {
        timeEditor.setDateFieldKeyListener(listener);
    }
    
    public void setTimeEditorActionListener(ActionListener actionListener) {
        timeEditor.addActionListener(actionListener);
    }
    
    public void setTextEditorDocumentListener(DocumentListener documentListener) {
        textEditor.getDocument().addDocumentListener(documentListener);
    }
    
    public void setTextEditorKeyListener(KeyListener listenr) {
        textEditor.addKeyListener(listenr);
    }
}
