/*
 * Turns mouse clicks and key releases on a single-selection resource metrics table into either a
 * context menu or a jump to an agent's Resources view. Both paths turn the view row into a model
 * row through the optional sorter, then ask the table model for that row's metric prefix as the
 * jump target. A jump passes the shared viewer properties built in the constructor; a target that
 * cannot be found is logged as info, and in live mode an invalid hyperlink also raises a warning
 * dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.ui.swing.table.ITableSorter;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/*****************************
 *  File .........  AppMapResourceMetricsTableListener.java
 *  Description ..  Defines Listeners for Resource Metrics Table in AppMap table
 ****************************/
/**
 * Listener for the Resource Metrics Table
 */
public class AppMapResourceMetricsTableListener extends MouseAdapter implements KeyListener {
    private final TypeViewerHelper fHelper;
    private final JTable fTable;
    private final AppMapTablePanel fPanel;
    private AppMapResourceMetricsTableModel fResourceMetricsTableModel;
    private AppMapResourceTableContexualMenu fContextualMenu;
    private final ITableSorter fTableSorter;
    public static final String kTypeViewerID = "DDTVId";
    public static final String kResourcesTypeViewerID = "wily.resources.resources_agent";
    public static final String kResourcesTypeViewerTabName = "Resources";
    public static final String kDataDrivenTypeViewerClassName = "com.dorratra.introscope.ext.workstation.typeviews.datadriven.DataDrivenTypeViewer";
    /**
     * Static and rebuilt by each constructor call, so every listener reads the map from the latest
     * construction; its two entries are constants, so the content is the same each time.
     */
    public static Map<String, Object> fResourcesTypeViewerProperties;

    /**
     * Creates a new AppMapResourceMetricsTableListener.
     *
     * @param helper Utilities for TypeViewerHelper
     * @param panel AppMapTablePanel
     * @param fResourceMetricsTable -  JTable
     * @param fResourceMetricsTableSorter - TableSorterModel for table (optional)
     * @param resourceMetricsTableModel - AppMapResourceMetricsTableModel for table
     */
    public AppMapResourceMetricsTableListener(TypeViewerHelper helper, AppMapTablePanel panel, JTable fResourceMetricsTable, ITableSorter fResourceMetricsTableSorter, AppMapResourceMetricsTableModel resourceMetricsTableModel) {
        fHelper = helper;
        fTable = fResourceMetricsTable;
        fPanel = panel;
        fTableSorter = fResourceMetricsTableSorter;
        fResourceMetricsTableModel = resourceMetricsTableModel;
        fContextualMenu = new AppMapResourceTableContexualMenu(fPanel);
        // Single selection lets getSelectedRow in keyReleased name the one row that keyboard
        // actions apply to.
        fTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The properties name the data-driven viewer class and the resources viewer ID, which
        // jumpToAgent receives along with the Resources tab name.
        fResourcesTypeViewerProperties = new HashMap();
        fResourcesTypeViewerProperties.put("TypeViewerClassName", AppMapResourceMetricsTableListener.kDataDrivenTypeViewerClassName);
        fResourcesTypeViewerProperties.put(AppMapResourceMetricsTableListener.kTypeViewerID, AppMapResourceMetricsTableListener.kResourcesTypeViewerID);  
    }

    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        // A click below the last row hits no row.
        if (fTable.rowAtPoint(e.getPoint()) < 0) {
            // Returning here keeps the -1 from reaching the sorter and the table model.
            return;
        }
        // Check if right mouse button has been pressed
        if (e.getButton() == MouseEvent.BUTTON3) {
            // Find out which row was selected
            int selectedRow = fTable.rowAtPoint(e.getPoint());
            // getSortIndex turns the clicked view row into the model's row index, so the jump
            // target matches what is shown even when the table is sorted; without a sorter the two
            // indexes are equal.
            int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(selectedRow) : selectedRow;
            fContextualMenu.setJumpTarget(fResourceMetricsTableModel.getJumpTargetPrefix(unsortedRow));
            JPopupMenu popup = fContextualMenu.getContextualMenu().getPopupMenu();
            popup.show(fPanel, e.getX(), e.getY());
        } else if (e.getClickCount() == 2) {
            int selectedRow = fTable.rowAtPoint(e.getPoint());
            executeJumpToAgentAction(selectedRow);
        }
    }

    public void keyReleased(KeyEvent e) {
        // Keyboard single-click and double-click keys both jump, matching a mouse double-click.
        if (KeyboardAccessDefinitions.isSingleClickKey(e) || KeyboardAccessDefinitions.isDoubleClickKey(e)) {
            int selectedRow = fTable.getSelectedRow();
            executeJumpToAgentAction(selectedRow);
            e.consume();
        }
        if (KeyboardAccessDefinitions.isRightClickKey(e)) {
            int selectedRow = fTable.getSelectedRow();
            int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(selectedRow) : selectedRow;
            fContextualMenu.setJumpTarget(fResourceMetricsTableModel.getJumpTargetPrefix(unsortedRow));
            JPopupMenu popup = fContextualMenu.getContextualMenu().getPopupMenu();
            int selectedColumn = fTable.getSelectedColumn();
            // The popup is placed at the top-left of the selected cell and shown only when the
            // source is a TooltipSavyJTable; otherwise the menu's target is still updated but
            // nothing appears, and the event is consumed either way.
            if (e.getSource() instanceof TooltipSavyJTable) {
                Rectangle rect = ((TooltipSavyJTable) e.getSource()).getCellRect(selectedRow, selectedColumn, true);
                popup.show(fPanel, (int) rect.getLocation().getX(), (int) rect.getLocation().getY());
            }
            e.consume();
        }
    }

    /**
     * Together with keyTyped, this leaves keyReleased as the only handler that acts on the
     * single-click key.
     */
    public void keyPressed(KeyEvent e) {
        if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
            // consume the key to ensure no default behaviors are executed
            e.consume();
        }
    }

    public void keyTyped(KeyEvent e) {
        if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
            // consume the key to ensure no default behaviors are executed
            e.consume();
        }
    }

    /**
     * Resolves the model row's prefix, tries to open the agent in the Resources view, then checks
     * whether the link is valid, warning in live mode if it is not.
     */
    private void executeJumpToAgentAction(int selectedRow) {
        int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(selectedRow) : selectedRow;
        MetricPrefix fJumpTarget = fResourceMetricsTableModel.getJumpTargetPrefix(unsortedRow);

        try {
            // Try and jump directly to the Agent
            HyperlinkHelper.jumpToAgent(fHelper, fJumpTarget, AppMapResourceMetricsTableListener.fResourcesTypeViewerProperties, AppMapResourceMetricsTableListener.kResourcesTypeViewerTabName);
        } catch (MetricPathNotFoundException e) {
            IModuleFeedbackChannel log = fHelper.getFeedback();
            log.info(Messages.getString("AppMapTableContextualMenu.ViewLocationMapInfoMessage", fJumpTarget.toString())); //$NON-NLS-1$
        } catch (ConstructNotFoundException e) {
            IModuleFeedbackChannel log = fHelper.getFeedback();
            log.info(Messages.getString("AppMapTableContextualMenu.ViewLocationMapInfoMessage", fJumpTarget.toString())); //$NON-NLS-1$

        }

        // The check runs after the jump attempt whether or not it succeeded or threw.
        boolean isHyperlinkValid = false;
        isHyperlinkValid = HyperlinkHelper.isHyperlinkValid(fHelper, fJumpTarget);
        // Historical ranges never show the dialog; only a live range warns about an invalid link.
        if (!isHyperlinkValid && fPanel.getHistoricalRange().isLive()) {
            JOptionPane.showMessageDialog(null, Messages.getString("AppMapTablePanel.UnmountedAgentDetected"), Messages.getString("AppMapTablePanel.WarningDialogTitle"), JOptionPane.WARNING_MESSAGE);
        }
    }

}
