/*
 * Checks that once the boolean editor has been handed a cell and the value is left as it is,
 * stopCellEditing returns true, so the table may go on to the next edit.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import static org.junit.Assert.assertTrue;

import com.dorratra.reporting.common.attrs.BooleanAttribute;

import javax.swing.JTable;

import org.junit.Test;

/**
 * The report template editor's on/off cell editor.
 */
public class BooleanEditorTest
{
	@Test
	public void aCellLeftUnchangedLetsTheNextEditStart()
	{
		BooleanEditor editor = new BooleanEditor();
		editor.getTableCellEditorComponent(new JTable(1, 2), new BooleanAttribute("toc", "Table of contents", null, true, true), false, 0, 1);
		assertTrue(editor.stopCellEditing());
	}
}
