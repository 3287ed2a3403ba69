/*
 * Provides an abstract table panel that lists metric paths and converts between the rows the user
 * sees and the ThornhillMetricPath objects held by the MetricPathTableModel. Reads go from a view
 * row through the optional search filter and then the sorter to a model row. Writes go the same
 * way in reverse, then select the row and scroll to it. The constructor connects the data source
 * manager and starts the alert manager. A pending pre-selection can be stored and applied later on
 * the event thread.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.TriageMapDataSourceManager;
import com.dorratra.introscope.console.thornhill.ui.DataSourceTableModel;
import com.dorratra.introscope.console.thornhill.ui.MetricPathTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public abstract class MetricPathTablePanel extends DataSourceTablePanel {

	private static final long serialVersionUID = 1702114499304425218L;

	protected MetricPathTableModel fMetricPathTableModel;	

	protected TriageMapDataSourceManager	fManager;
	protected TriageMapAlertManager	fAlertManager;

	protected ThornhillMetricPath fPreSelection;
	
	public MetricPathTablePanel(IGenericServices ui, 
    						 ThornhillUserInterface thornhillUI, 
                             boolean allowMultipleSelection,
                             boolean showBusinessService,
                             boolean allowSearch) {
		super(ui, thornhillUI);
		initializeTableModel(allowMultipleSelection, allowSearch, showBusinessService, false, true);
		// The cast holds as long as fTableModel was built by getNewTableModel below, which returns
		// a MetricPathTableModel.
		fMetricPathTableModel = (MetricPathTableModel)fTableModel;
		
		fTable.setDefaultRenderer(MetricPathTableModel.MetricPathWrapper.class,
				MetricPathTableModel.getMetricPathTableCellRenderer());
				
		fManager = thornhillUI.getAllManagersHandle().getTriageMapDataSourceManager();
		fAlertManager = thornhillUI.getAllManagersHandle().getAppMapAlertManager();
		// The alert manager is started as soon as the panel is built, whether or not any rows are
		// ever shown.
		fAlertManager.start();
		
		fPreSelection = null;		
	}

	@Override
	protected DataSourceTableModel getNewTableModel( boolean showAsManaged, boolean showDomain) {
		return new MetricPathTableModel(getGenericServices(), 
										getThornhillUI(), showAsManaged);
	}
	
	public void tearDownMetricPathTablePanel() {
		fMetricPathTableModel.tearDownMetricPathTableModel();
	}
	
	public ThornhillMetricPath[] getAllDataSources() {
		return fMetricPathTableModel.getDataSources();
	}
	
	public ThornhillMetricPath[] getAllDataSources(ThornhillMetricPath[] dataSources) {
		return fMetricPathTableModel.getDataSources(dataSources);
	}
	
	public ThornhillMetricPath[] getSelectedDataSources() {
		int[] selectedRows = getSelectedRows();
		// There is one entry per selected view row, in the order getSelectedRows returns them; an
		// empty selection gives an empty array, never null.
		ThornhillMetricPath[] dataSources = new ThornhillMetricPath[selectedRows.length];		
		for (int i = 0; i < selectedRows.length; ++i) {
			// With search on, each view row is first mapped through the search filter and then
			// through the sorter to a model index. For example, view row 0 may filter to sorted
			// row 3, which the sorter maps to model row 7.
			int sortRow = (fTableSearcher == null)
						? selectedRows[i]
						: fTableSearcher.getModelRow(selectedRows[i]);
			int sortIndex = fTableSorterModel.getSortIndex(sortRow);
			dataSources[i] = fMetricPathTableModel.getDataSource(sortIndex);
		}
		return dataSources;
	}
	
	public ThornhillMetricPath getSelectedDataSource() {
		ThornhillMetricPath[] dataSources = getSelectedDataSources();
		// Only the first selected entry is returned; null means nothing is selected.
		if (dataSources.length == 0) return null;
		return dataSources[0];
	}
	
	public void setSelectedDataSources(ThornhillMetricPath[] dataSources) {
		// The first path replaces the current selection and each later one is added to it, so an
		// empty array leaves the selection unchanged. Paths that are not in the table are skipped.
		for (int i = 0; i < dataSources.length; i++) {
			if (i == 0) {
				setOrAddSelectedDataSource(dataSources[i], false);
			} else {
				setOrAddSelectedDataSource(dataSources[i], true);
			}
		}
	}
	
	private void setOrAddSelectedDataSource(ThornhillMetricPath dataSource, boolean addToSelection) {
		
		int index = fMetricPathTableModel.getDataSourceRowIndex(dataSource);

		//if requested data source is not on the list, ignore it
		if (index == -1) return;

		// Converts the model row to the sorter's view position; -1 means the row has no sorted
		// position.
		int sortIndex = fTableSorterModel.viewIndex(index);
		
		// The search filter offers only a forward lookup, so every visible row is scanned for the
		// one whose underlying sorted row matches. If the path is filtered out, sortIndex stays -1
		// and nothing is selected.
		if (sortIndex != -1 && fTableSearcher != null) {
			int sortRow = sortIndex;
			sortIndex = -1;
			for (int row = 0; row < fTable.getRowCount(); row++) {
				if (fTableSearcher.getModelRow(row) == sortRow) {
					sortIndex = row;
					break;
				}
			}
		}
		
		if (sortIndex == -1) return;
		
		if (addToSelection) {
			fTable.getSelectionModel().addSelectionInterval(sortIndex, sortIndex);
		} else {
			fTable.getSelectionModel().setSelectionInterval(sortIndex, sortIndex);
		}

		// Scrolls column 0 of the chosen row into view so the new selection can be seen.
		Rectangle cellRect = fTable.getCellRect(sortIndex, 0, true);
		if (cellRect != null) {
			fTable.scrollRectToVisible(cellRect);
		}
	}

	public void setPreSelection(ThornhillMetricPath dataSource) {
		fPreSelection = dataSource;
	}
	
	public void setSelectedDataSource(ThornhillMetricPath dataSource) {
		setOrAddSelectedDataSource(dataSource, false);
	}

	public void setAccessibleName(String accessibleName) {
		fTable.getAccessibleContext().setAccessibleName(accessibleName);
	}
	
	public void reset(){
		fMetricPathTableModel.reset();
	}
	
	protected void setPreSelectedDataSourceAsync() {
		// Runs on the event thread after the events already queued there. The pre-selection is
		// applied once and then cleared, so later calls do nothing until setPreSelection is called
		// again.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SwingAssertion.assertSwingSafe();
				if (fPreSelection != null) {
					setSelectedDataSource(fPreSelection);
					fPreSelection = null;
				}
			}
		});
	}	
}
