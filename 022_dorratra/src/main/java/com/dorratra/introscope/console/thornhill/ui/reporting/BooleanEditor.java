package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.reporting.common.attrs.BooleanAttribute;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class BooleanEditor extends JPanel implements TableCellEditor {

	private static final long serialVersionUID = 1818435175838773551L;

	private JRadioButton onButton = new JRadioButton(Messages.getString("BooleanEditor.On")); //$NON-NLS-1$

	private JRadioButton offButton = new JRadioButton(Messages.getString("BooleanEditor.Off")); //$NON-NLS-1$

	private BooleanAttribute attr;

	private JPanel fGridPanel;

	private JTable table;

	int row;
	int col;

	public BooleanEditor() {
		this(false);
	}

	public BooleanEditor(boolean initValue) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// One row is fixed, so the column count follows the number of buttons.
		fGridPanel = new JPanel(new GridLayout(1, -1, 2, 0)); // Panel to contain
		// the on and off buttons
		fGridPanel.add(onButton);
		fGridPanel.add(offButton);
		fGridPanel.setBackground(Color.WHITE);

		onButton.setBackground(getBackground());
		offButton.setBackground(getBackground());
		add(fGridPanel);

		ButtonGroup fOnOffGroup = new ButtonGroup();
		fOnOffGroup.add(onButton);
		fOnOffGroup.add(offButton);

		setOn(initValue);

		// Focusable so the panel itself receives the space key, not only the buttons.
		setFocusable(true);
		SwitchSelectionAdapter switchAdapter = new SwitchSelectionAdapter();
		addKeyListener(switchAdapter);
		onButton.addKeyListener(switchAdapter);
		offButton.addKeyListener(switchAdapter);
	}

	public BooleanEditor(BooleanAttribute attribute) {
		
		this(attribute.getBooleanValue());
		attr=attribute;
	}

	/**
	 * Checks the state of the On button
	 * 
	 * @return true if the On button is selected
	 */
	boolean isOn() {
		return onButton.isSelected();
	}

	/**
	 * Sets the state of the On Off checkbox button
	 * 
	 * @param on
	 *            boolean representing what the state of the button should
	 *            be
	 */
	void setOn(boolean on) {
		onButton.setSelected(on);
		offButton.setSelected(!on);
	}

	/**
	 * Only moves focus to the other button; the selection is not changed here.
	 */
	private void switchSelection() {
		if (onButton.isSelected())
			offButton.requestFocusInWindow();
		else
			onButton.requestFocusInWindow();
	}

	public Object getCellEditorValue() {
		
		// The table gets a plain Boolean here, while updateAttr writes the attribute object to the
		// model.
		return new Boolean(isOn());
	}

	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	/**
	 * Sets the component's background/field color to the passed in Color.
	 */
	public void setBackground(final Color c) {
		super.setBackground(c);
		// this method is called during construction, so our buttons may not
		// have been created yet
		if (onButton != null) {
			onButton.setBackground(c);
			offButton.setBackground(c);
			fGridPanel.setBackground(c);
		}
	}

	/**
	 * Just like setBackground - sets the component's foreground to the
	 * passed in Color.
	 */
	public void setForeground(Color c) {
		super.setForeground(c);
		// this method is called during construction, so our buttons may not
		// have been created yet
		if (onButton != null) {
			onButton.setForeground(c);
			offButton.setForeground(c);
			fGridPanel.setForeground(c);
		}
	}

	private boolean updateAttr() {
		Boolean current = new Boolean(isOn());
		// Equal only when the effective value is a Boolean with the same state, so an unchanged
		// choice writes nothing.
		if (current.equals(attr.getEffectiveValue())) {
			return false;
		}
		attr.setBooleanValue(isOn());
		table.getModel().setValueAt(attr,row,col);
		return true;
		
	}

	public boolean stopCellEditing() {
        // Listeners are notified from a snapshot, so one that removes itself in editingStopped
        // does not break the iteration.
        Iterator i = new ArrayList(listeners).iterator();
        while(i.hasNext()) {
            ((CellEditorListener)i.next()).editingStopped(new ChangeEvent(this));
        }
        // Runs after listeners are told editing stopped; the model is written only when the value
        // changed. Needs table and attr from getTableCellEditorComponent.
        updateAttr();
        return true;
		
	}

	public void cancelCellEditing() {
        Iterator i = new ArrayList(listeners).iterator();
        while(i.hasNext()) {
            ((CellEditorListener)i.next()).editingCanceled(new ChangeEvent(this));
        }
	}
	
	Collection listeners = new ArrayList();

	
	public void addCellEditorListener(CellEditorListener l) {
		listeners.add(l);
	}

		
	public void removeCellEditorListener(CellEditorListener l) {
		listeners.remove(l);
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		this.table=table;
		this.row=row;
		col=column;
		// Edits go to the result of copy(), not to the cell value passed in; the model sees a
		// change only when updateAttr passes attr to setValueAt.
		attr=(BooleanAttribute)((BooleanAttribute)value).copy();
		setOn(attr.getBooleanValue());
		return this;
	}

	/**
	 * Adds an item listener to the "on" button
	 * 
	 * @param listener
	 *                item listener
	 */
	public void setOnButtonItemListener(ItemListener listener) {
		onButton.addItemListener(listener);

	}

	/**
	 * Adds an item listener to the "off" button
	 * 
	 * @param listener
	 *                item listener
	 */
	public void setOffButtonItemListener(ItemListener listener) {
		offButton.addItemListener(listener);
	}

	private class SwitchSelectionAdapter extends KeyAdapter {
		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SPACE)
				switchSelection();
		}
	}
}
