/*
 * Mouse handler for the alert table: a right-click selects the row under the pointer and opens the
 * contextual menu's popup there, and any other double-click asks the contextual menu to edit the
 * alert definition.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class AlertDetailMouseListener extends MouseAdapter {
	private final JTable fTable;
	private final AlertDetailContextualMenu fContextualMenu;
	
	public AlertDetailMouseListener(JTable table, AlertDetailContextualMenu contextualMenu) {
		fTable = table;
		fContextualMenu = contextualMenu;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);

		// The right-button test comes first, so a double right-click shows the popup and never
		// edits.
		if (e.getButton() == MouseEvent.BUTTON3) { // right-click:
			// Select the table element under the right-click:
			int selectedRow = fTable.rowAtPoint(e.getPoint());
			fTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
			
			// Show the popup menu.
			JPopupMenu popup = fContextualMenu.getContextualMenu().getPopupMenu();
			popup.show(fTable, e.getX(), e.getY());
		} else if (e.getClickCount() == 2) { // double-click:
			fContextualMenu.editAlertDefinition();
		}
	}
}
