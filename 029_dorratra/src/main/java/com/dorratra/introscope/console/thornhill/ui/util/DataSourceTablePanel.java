/*
 * Wraps a data source table model, supplied by a subclass, in a sortable and optionally searchable
 * Swing table inside a scroll pane. Subclasses call initializeTableModel after construction to
 * stack the layers: base model, sorter, optional searcher, then the table. The other table methods
 * use fTable, so they need that call first. Every change the sorter reports clears the table
 * selection.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.ui.DataSourceTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.org.apache.lucene.swing.models.TableSearcher;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.grid.GridTableCellRenderer;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public abstract class DataSourceTablePanel extends JPanel {

    private static final long serialVersionUID = 5216330641915972095L;
    private IGenericServices fGenericServices;
    private ThornhillUserInterface fThornhillUI;
    protected TooltipSavyJTable fTable;
    protected TableSorter_v2 fTableSorterModel;
    protected TableSearcher fTableSearcher;
    protected DataSourceTableModel fTableModel;

    public DataSourceTablePanel(IGenericServices genericServices,
            ThornhillUserInterface thornhillUI) {
        super();
        fGenericServices = genericServices;
        fThornhillUI = thornhillUI;
    }

    /**
     * The table shows the outermost layer: the searcher when search is allowed, which wraps the
     * sorter, which wraps the base model from getNewTableModel.
     */
    protected void initializeTableModel(boolean allowMultipleSelection,
      boolean allowSearch, boolean showBundle, boolean showDomain, boolean showHeader) {
	    fTableModel = getNewTableModel(showBundle, showDomain);
        fTableSorterModel = new TableSorter_v2(fTableModel);
        if (allowSearch) {
            fTableSearcher = new TableSearcher(fTableSorterModel,
                    fGenericServices.IGenericServices_getModuleFeedback());
        }
        // Rows start sorted by the first column.
        fTableSorterModel.sortByColumn(0);
        fTable = new TooltipSavyJTable();
	    fTable.setDefaultRenderer(Object.class, new GridTableCellRenderer(GridTableCellRenderer.Style.BLUE));
        fTable.setModel(allowSearch ? fTableSearcher: fTableSorterModel);
        fTable.setCellSelectionEnabled(false);
        fTable.setColumnSelectionAllowed(false);
        fTable.setRowSelectionAllowed(true);
        // With no header, getTableHeader returns null, so the sorter is given a null header below.
        if (!showHeader) {
        	fTable.setTableHeader(null);
        }
        fTableSorterModel.setTableHeader(fTable.getTableHeader());
        // The selection model comes from the sorter so selection follows sorted rows. The
        // selection mode is set further down, so it applies to this model.
        fTable.setSelectionModel(fTableSorterModel.getSortedSelectionModel());
        fTableSorterModel.addTableModelListener(new TableChangeListener());
        JScrollPane tableScroller = new JScrollPane(fTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScroller.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
        fTable.setSelectionMode(allowMultipleSelection ?
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(tableScroller);
    }

    /**
     * Subclasses build the base model; they receive the showBundle and showDomain flags.
     */
    protected abstract DataSourceTableModel getNewTableModel(boolean showBundle, boolean showDomain);

    /**
     * Null when the panel was initialized without search.
     */
    public TableSearcher getTableSearcher() {
        return fTableSearcher;
    }

    protected ThornhillUserInterface getThornhillUI() {
        return fThornhillUI;
    }

    protected IGenericServices getGenericServices() {
        return fGenericServices;
    }

    protected IModuleFeedbackChannel getModuleFeedback() {
        return fGenericServices.IGenericServices_getModuleFeedback();
    }

    protected IStringLocalizer getStringLocalizer() {
        return fGenericServices.IGenericServices_getStringLocalizer();
    }
    
    /**
     * Forwards to the table, so listeners get events from the rows rather than from the panel
     * itself.
     */
    public void addMouseListener(MouseListener l) {
    	fTable.addMouseListener(l);
    }
    
    public void addKeyListener(KeyListener l) {
        fTable.addKeyListener(l);
    }

    /**
     * Attaches to the sorted selection model installed in initializeTableModel.
     */
    public void addListSelectionListener(ListSelectionListener listener) {
        fTable.getSelectionModel().addListSelectionListener(listener);
    }

    /**
     * Attaches to the outermost model: the searcher when search is on, otherwise the sorter.
     */
    public void addTableModelListener(TableModelListener listener) {
        fTable.getModel().addTableModelListener(listener);
    }

    /**
     * Counts the rows the table currently shows, after sorting and any search.
     */
    public int getNumItems() {
        return fTable.getRowCount();
    }

    /**
     * True when at least one row is selected; isItemSelected below gives the same answer by
     * counting selected rows.
     */
    public boolean hasSelectedItems() {
        if (fTable.getSelectedRows().length > 0) {
            return true;
        }
        return false;
    }

    public int[] getSelectedRows() {
        return fTable.getSelectedRows();
    }

    public boolean isItemSelected() {
        if (fTable.getSelectedRowCount() > 0) {
            return true;
        }
        return false;
    }

    public void setAccessibleName(String accessibleName) {
        fTable.getAccessibleContext().setAccessibleName(accessibleName);
    }

    /**
     * A content change can reorder or remove rows, so the old selection is cleared rather than
     * left on rows that may have moved.
     */
    private class TableChangeListener implements TableModelListener {
        public TableChangeListener() {}

        public void tableChanged(TableModelEvent event) {
        	fTable.getSelectionModel().clearSelection();
        }
    }
}
