/*
 * Backs a two-column Swing table of alert status and name for location map entities, kept in name
 * order by locale collation. addDetails adds entities whose name is not yet present, recording
 * each row both in the ordered list and in a name map, then re-sorts and notifies listeners; clear
 * empties both together. getValueAt asks the controller's alert manager for a fresh status on each
 * read and stores it in the row, so the status column tracks current alerts rather than the value
 * captured at insertion. The flag given at construction picks the column titles and whether a
 * frontend shows its group status or its own.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

// Builds the Frontend or Component table in the bottom part of the Location Map Content Panel 
public class DetailTableModel extends AbstractTableModel {
	
	 private static final long serialVersionUID = -6612923862205995333L;
	 
	// Compare two DetailRowType objects, using the "name" of their model entities 
	private static class DetailRowNameComparator implements Comparator<DetailRowType> {
	  /**
	   * Collator.getInstance() uses the default locale, so names are ordered by that locale's
	   * rules rather than by raw character values.
	   */
	  private static Collator col = Collator.getInstance();
      
	  public int compare(DetailRowType o1, DetailRowType o2) {
        String s1 = o1.getName();
        String s2 = o2.getName();
	    return col.compare(s1, s2);
	  }
    }
    
    /**
     * The same comparator both sorts fData in addDetails and drives the binarySearch in
     * findIndexOf, and the search is only meaningful because both use this one ordering.
     */
    private static DetailRowNameComparator sDetailRowNameComparator = new DetailRowNameComparator();

    // Names of the table columns for a Frontend Group panel and for a Component panel
  	private static String[] frontendColumnNames = {Messages.getString("LocMapContentPanel.DetailTableModel.StatusColumnTitle"), //$NON-NLS-1$
      											   Messages.getString("LocMapContentPanel.DetailTableModel.FrontendGroupColumnTitle"), //$NON-NLS-1$
      											   };
   
 	private static String[] componentColumnNames = {Messages.getString("LocMapContentPanel.DetailTableModel.StatusColumnTitle"), //$NON-NLS-1$
												   Messages.getString("LocMapContentPanel.DetailTableModel.ComponentsColumnTitle"), //$NON-NLS-1$
												   };

 	// Classes of the table columns for a Frontend Group panel and for a Component panel
  	private static Class<?>[] columnClasses = {AlertType.class, String.class};

  	/**
  	 * fData is the display order and fIndex maps each name to the same row object; fIndex is how
  	 * duplicates are skipped and rows are found by name.
  	 */
  	private final ArrayList<DetailRowType> fData = new ArrayList<DetailRowType>();  	  
  	private final HashMap<String, DetailRowType> fIndex = new HashMap<String, DetailRowType>();
  		
 	private final IModuleFeedbackChannel fLog;
      	  	
  	private final String[] columnNames;
  	
  	private LocMapController fController;  	
  	private boolean fIsFrontendGroupView;
  	
  	public DetailTableModel(boolean frontend, IModuleFeedbackChannel log, LocMapController controller) {
  		fIsFrontendGroupView = frontend;
  		// Only the second column title differs between the two views; the choice is fixed for the
  		// life of the model.
  		this.columnNames = frontend ? frontendColumnNames : componentColumnNames;
  		fLog = log;
  		fController = controller;
  	}
  	
  	public String getColumnName( int column ) {
  		return columnNames[column];
  	}

  	public Class<?> getColumnClass(int columnIndex) {	
		return columnClasses[columnIndex];
  	}

  	public int getRowCount() {
  		return fData.size();
  	}

  	public int getColumnCount() {
  		// Both title arrays have two entries, so the frontend array's length serves for either
  		// view.
  		return frontendColumnNames.length;
  	}

  	/**
  	 * The alert value is recomputed and written into the row before the column is read, so any
  	 * repaint shows the current status; entities that are neither Frontend nor Backend keep the
  	 * status set in addDetails.
  	 */
  	public Object getValueAt(int rowIndex, int columnIndex) {
  		final DetailRowType r = fData.get(rowIndex);
  		
  		// calculate the color of the row in component panel view
  		// or calculate the group status
  		ILocationMapModelEntity entity = r.getEntity();
  		
  		if (entity instanceof Frontend) {  		
  			Frontend frontend = (Frontend)entity;
  			
  			// In the group view a frontend shows its group status; in the component view it shows
  			// its own status, and column 1 is returned as a localized message built with the row's
  			// name as its argument instead of the bare name.
  			if (fIsFrontendGroupView) {
  				Integer frontendGroupAlertStatus = fController.getLocationAlertManager().getFrontendGroupAlertStatus(frontend);
  				r.setAlertValue(frontendGroupAlertStatus);
  			} else {  				
  				Integer frontendGroupAlertStatus = fController.getLocationAlertManager().getAlertStatus(frontend);
  				r.setAlertValue(frontendGroupAlertStatus);

  				if (columnIndex == 1) {
  					final String healthyTitle = Messages.getString("LocMapContentPanel.AgentContentPanel.ComponentHealthMetricName", r.getColumn(columnIndex)); //$NON-NLS-1$
  					return healthyTitle;
  				}
  			}
  		}
  		else if (entity instanceof Backend) {
  			Backend backend = (Backend)entity;
  			
  			Integer frontendGroupAlertStatus = fController.getLocationAlertManager().getAlertStatus(backend);
  			r.setAlertValue(frontendGroupAlertStatus);
  		}
  		
        return r.getColumn(columnIndex);
  	}
  	
  	/**
  	 * An entity whose name is already indexed is skipped, so overlapping calls add each name once
  	 * and the first entity seen for a name keeps the row.
  	 */
  	public void addDetails(ILocationMapModelEntity[] entities) {
  		if (fLog.isDebugEnabled() ) {
  			fLog.debug("addDetails()"); //$NON-NLS-1$
  		}
  		
  		for( ILocationMapModelEntity entity : entities) {
  			if (!fIndex.containsKey(entity.getName())) {
  				
  				// default alert status for entities that are neither Frontend nor Backend
  				Integer alertStatus = Integer.MAX_VALUE;
  				
  				if (entity instanceof Frontend) {
  					Frontend frontend = (Frontend)entity;
  					alertStatus = fController.getLocationAlertManager().getFrontendGroupAlertStatus(frontend);
  					
  				} else if (entity instanceof Backend) {  					
  					Backend backend = (Backend)entity;
  					alertStatus = fController.getLocationAlertManager().getAlertStatus(backend);
  				}
  				
  				final DetailRowType r = new DetailRowType(alertStatus, entity);
  				fData.add(r);
  				fIndex.put(entity.getName(), r);

  			}
  		}

  		// Sorting after every batch keeps fData in name order, which findIndexOf's binary search
  		// requires; listeners are then told the whole table changed.
  		Collections.sort(fData, sDetailRowNameComparator);  
  		fireTableDataChanged();  		
  	}
  	
  	public void clear() {
  		if (fLog.isDebugEnabled() ) {
  			fLog.debug("clear()"); //$NON-NLS-1$
  		}
  		
  		// Clearing the list and the map together lets later addDetails calls add the same names
  		// again.
  		fData.clear();
  		fIndex.clear();
  		
  		fireTableDataChanged();
  	} 
  		
	public DetailRowType getRow(int index) {
		return fData.get(index);
	}
  	
  	/**
  	 * Gives -1 when the name was never added; otherwise the map supplies the row object and
  	 * binarySearch finds its position in the sorted list, which can change after each addDetails.
  	 */
  	public int findIndexOf(String name) {
  		if (fLog.isDebugEnabled() ) {
  			fLog.debug(String.format("findIndexOf: %s", name)); //$NON-NLS-1$
  		}
  		final DetailRowType row = fIndex.get(name); 
  		int res = -1;
  		
  		if (row != null) {
  			res = Collections.binarySearch(fData, row, sDetailRowNameComparator);
  		}
  		
  		return res;
  	}
  	
}
