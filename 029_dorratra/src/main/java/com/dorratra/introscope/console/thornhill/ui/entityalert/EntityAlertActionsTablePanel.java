package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.DataSourceTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertActionsTableModel;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructTablePanel;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.grid.GridTableCellRenderer;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

/**
 * Table panel for showing included alert actions 
 */
public class EntityAlertActionsTablePanel extends ConstructTablePanel
{
	/** Serial version ID */
	private static final long serialVersionUID = 5718439630741917712L;
	
	/**
	 * Create a new EntityAlertActionsTablePanel
	 * @param genericServices generic user interface services
	 * @param thornhillUI thornhill ui object
	 * @param constructFilter filter for which constructs to include in table
	 * @param selectedActionsListener listener for changes to the table model
	 * @param rowDataCallback callback adding the Danger and Caution values to each row
	 */
	public EntityAlertActionsTablePanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, IConstructFilter constructFilter, TableModelListener selectedActionsListener, EntityAlertActionsTableModel.IRowDataCallback rowDataCallback)
	{
		super(genericServices, thornhillUI, constructFilter, AlertActionItemType.kAlertActionItemType, true, false, false, false, true);
		
		// set row data callback up to add Caution and Danger columns
		((EntityAlertActionsTableModel)fTableModel).setRowDataCallback(rowDataCallback);
		
		// increase size of construct name column
		fTable.getColumnModel().getColumn(0).setPreferredWidth(450);
		
		// Use boolean renderers for Caution and Danger columns
		EntityAlertActionsTableModel model = (EntityAlertActionsTableModel)fTableModel;
		TableColumnModel cols = fTable.getColumnModel();
		// Renderers are placed by the model's own column indices, so reordering the model's
		// columns does not misplace them.
		cols.getColumn(model.kDangerColumn).setCellRenderer(new GridTableCellRenderer.BooleanRenderer());
		cols.getColumn(model.kCautionColumn).setCellRenderer(new GridTableCellRenderer.BooleanRenderer());
		     
		// add any other listeners
		fTable.getModel().addTableModelListener(selectedActionsListener);
	}
	
	//=================================================
	// Class implementation -- ConstructTablePanel
	@Override
	protected DataSourceTableModel getNewTableModel(boolean showBundle, boolean showDomain)
	{
		// The showBundle and showDomain arguments are ignored here.
		return new EntityAlertActionsTableModel(getGenericServices(),
				getThornhillUI().getAllManagersHandle().getAlertActionManager(), getConstructFilter(), true);
	}
	
	/**
	 * Check if a column is an Alert Level column.
	 * @param col column index
	 * @return true if the column is an Alert Level column.
	 */
	public boolean isAlertLevelColumn(int col)
	{
		// A column is an alert level column exactly when the model maps it to a level.
		if (((EntityAlertActionsTableModel)fTableModel).getAlertLevel(col) != null) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Get the alert level for a column
	 * @param col column index
	 * @return alert level of column
	 */
	public AlertLevelType getAlertLevel(int col)
	{
		// Returns null for columns that are not alert level columns.
		return ((EntityAlertActionsTableModel)fTableModel).getAlertLevel(col);
	}
}
