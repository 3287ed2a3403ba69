/*
 * Renders the text cells of the detail table. Rows whose entity is the controller's primary
 * frontend context are drawn bold, and rows whose entity is aged are drawn gray. The sorter maps
 * the view row back to the model row, so the styling follows the right entity after sorting.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.locmap.KLocMapConstants;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

public class DetailStringTableCellRenderer extends TooltipSavyTableCellRenderer {
    private static final long serialVersionUID = -4569002251730081829L;
    private static final Color kPrimaryContextColor = KLocMapConstants.kPrimaryContextContentColor;
    private static final Color kAgedForegroundColor = Color.GRAY;
            
    private final DetailTableModel fModel;
    private final TableSorter_v2 fSorter;
    private final LocMapController fController; 
    /**
     * Value fSelectedColor held at construction, restored for ordinary rows because one renderer
     * instance serves every cell and each call overwrites that field.
     */
    private final Color fSaveSelectedColor;
    
    public DetailStringTableCellRenderer(LocMapController controller, DetailTableModel model, TableSorter_v2 sorter) {
        super();
        fController = controller;
        fModel = model;
        fSorter = sorter;
        fSaveSelectedColor = fSelectedColor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Converts the displayed row index to the model's index; using the view index directly
        // would style the wrong entity once the table is sorted.
        int unsortedRow = fSorter.getSortIndex(row);
        DetailRowType r = fModel.getRow(unsortedRow);
        if(fController.isFrontendPrimaryContext(r.getEntity())) {
            Font f = getFont();
            setFont(new Font(f.getFamily(), Font.BOLD, f.getSize() ));
            // A selected primary-context row is drawn in white; otherwise the aged colour takes
            // precedence over the primary-context colour.
            if (isSelected) {
                fSelectedColor = kUnSelectedColorWhite;
            } else if(r.getEntity().isAged()) {
                fSelectedColor = kAgedForegroundColor;
            } else
                fSelectedColor = kPrimaryContextColor;
        } else {
            if(r.getEntity().isAged()) {
                fSelectedColor = kAgedForegroundColor;
            } else {
                fSelectedColor = fSaveSelectedColor;
            }
        }
        return this;
    }

}
