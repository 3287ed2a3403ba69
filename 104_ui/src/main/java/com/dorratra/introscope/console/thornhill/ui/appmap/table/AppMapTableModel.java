/*
 * Abstract base for the app map table models. It holds the UI services, the feedback channel taken
 * from them, and the owning panel, all in public fields that subclasses use. Subclasses supply
 * clearing, per-cell tooltips, per-cell background colours and their ModelType.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.appmap.KAppMapUserInterfaceConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

public abstract class AppMapTableModel extends AbstractTableModel
{
	// The alert status represents the background color for the cell at which it is set.
	public enum AlertStatus
	{
		YELLOW (KAppMapUserInterfaceConstants.kTableCellYellowColor),
		RED (KAppMapUserInterfaceConstants.kTableCellRedColor);
		
		/**
		 * Package-visible colour taken from a constants class, returned unchanged by
		 * getAlertColor.
		 */
		Color fStatus;
		private AlertStatus(Color alertStatus)
		{
			fStatus = alertStatus;
		}
		
		public Color getAlertColor() { return fStatus; }
	}
	
	public enum ModelType
	{
		LOCATIONSMODEL,
		CATALYSTMODEL,
		RESOURCESMODEL
	}

	
	public IUserInterfaceServices fUIServices;
	public IModuleFeedbackChannel fFeedback;
	public AppMapTablePanel fTablePanel;
	
	public AppMapTableModel(IUserInterfaceServices uiServices, AppMapTablePanel panel)
	{
		fUIServices = uiServices;
		// Dereferences uiServices right away, so the constructor throws NullPointerException if it
		// is null.
		fFeedback = fUIServices.getGenericServices().IGenericServices_getModuleFeedback();
		fTablePanel = panel;
	}
	
	public abstract void clear();
	
	public abstract String getTooltipAt(int row, int col);

	/**
	 * The colours a subclass returns here are expected to come from AlertStatus.getAlertColor, or
	 * it may return another colour.
	 */
	public abstract Color getBackgroundColorAt(int mRow, int mCol);

	public abstract ModelType getModelType();
}
