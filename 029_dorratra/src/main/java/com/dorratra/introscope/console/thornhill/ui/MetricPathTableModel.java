package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.grid.GridTableCellRenderer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 * A table of metric paths. fDataSourceList holds the paths in the same order as the rows of
 * fTableData, so index i in one matches row i in the other. Every add, remove, modify and reset
 * below updates both.
 */
public class MetricPathTableModel extends DataSourceTableModel implements KCoreCommonStringsKeys,
		KThornhillConsoleStringsKeys {

	private static final long serialVersionUID = 7519260215807669464L;

	private boolean fShowBusinessService;

	// column indices, might get shifted.
	static public int kBusinessServiceColumnIndex = 1;

	private List<ThornhillMetricPath> fDataSourceList;

	public MetricPathTableModel(final IGenericServices genericServices, final ThornhillUserInterface thornhillUI,
			final boolean showBusinessService) {
		super(genericServices);

		fShowBusinessService = showBusinessService;
		initializeColumns();
		// This is a synchronized list, but getDataSourceRowIndex iterates it without holding its
		// lock.
		fDataSourceList = Collections.synchronizedList(new LinkedList<ThornhillMetricPath>());
	}

	private void initializeColumns() {
		final Vector<String> columnNameKeys = new Vector<String>();

		addColumn(getStringLocalizer().IStringLocalizer_getLocalizedString("Business_Service_Table_Name_Column_Name"));// add
		// another
		// column
		// to
		// the
		// table
		// model
		columnNameKeys.add("Business_Service_Table_Name_Column_Name");

		// Numbering starts at 1 because column 0 is taken by the name column added above.
		int curColNum = 1;
		if (fShowBusinessService) {
			addColumn(getStringLocalizer().IStringLocalizer_getLocalizedString(
					"Business_Service_Table_Service_Column_Name"));// add
			// another
			// column to
			// the table
			// model
			columnNameKeys.add("Business_Service_Table_Service_Column_Name");
			kBusinessServiceColumnIndex = curColNum++;

		}

		final int numColumns = columnNameKeys.size();
		// Keys are stored in column order. With the business service shown this gives [name key,
		// service key]; otherwise it gives [name key].
		kColumnNamesKeys = new String[numColumns];
		for (int i = 0; i < numColumns; i++) {
			kColumnNamesKeys[i] = columnNameKeys.get(i);
		}

	}

	/**
	 * Column 0 holds MetricPathWrapper objects, which MetricPathTableCellRenderer recognises to
	 * add the icon.
	 */
	public Class getColumnClass(final int column) {
		if (column == kBusinessServiceColumnIndex) {
			return String.class;
		}
		if (column == 0) {
			return MetricPathWrapper.class;
		}
		return Object.class;
	}

	/**
	 * Get the data source in the specified row.
	 * 
	 * @param row
	 *            the row
	 * @return ThornhillMetricPath for the specified row, or null if it could
	 *         not be fetched.
	 */
	public ThornhillMetricPath getDataSource(final int row) {
		// ensure in the EDT. If not, you'll be
		// making your client sad.
		if (SwingUtilities.isEventDispatchThread()) {
			// get it on now.
			return doGetDataSource(row);
		} else {
			// teleport us to the EDT (EDT = Event Dispatch Thread)
			final InvokeAndWaitRunnable runObj = new InvokeAndWaitRunnable();
			runObj.setRow(row);

			try {
				// Blocks the calling thread until the EDT has run the lookup. An interrupt or an
				// exception thrown on the EDT returns null to the caller.
				SwingUtilities.invokeAndWait(runObj);
			} catch (final InterruptedException e) {
				return null;
			} catch (final InvocationTargetException e) {
				return null;
			}

			return runObj.getResult();
		}
	}

	/**
	 * Does the actual getting of data source, unsynchronized.
	 */
	private ThornhillMetricPath doGetDataSource(final int row) {
		// Reads the superclass's dataVector, not fDataSourceList. A row out of range throws from
		// Vector.get.
		final Vector rowVector = dataVector.get(row);
		final MetricPathWrapper wrapper = (MetricPathWrapper) rowVector.get(0);

		if (wrapper == null) {
			return null;
		} else {
			return wrapper.getDataSource();
		}
	}

	/**
	 * Only ever run through invokeAndWait, never started as a thread. getResult is read after
	 * invokeAndWait returns, so run has already finished.
	 */
	private class InvokeAndWaitRunnable extends Thread {

		int fRow;
		ThornhillMetricPath fResult;

		public void run() {
			fResult = doGetDataSource(fRow);
		}

		void setRow(final int r) {
			fRow = r;
		}

		ThornhillMetricPath getResult() {
			return fResult;
		}
	}

	/**
	 * Get the data source row index for a given data source. This runs off our
	 * own internal model, not the super's model.
	 * 
	 * @param dataSource
	 *            the data source to find the row for. Must already exist in
	 *            this model.
	 * @return the index, or -1 if not found.
	 */
	public int getDataSourceRowIndex(final ThornhillMetricPath dataSource) {
		SwingAssertion.assertSwingSafe();
		int i = -1;
		int row = -1;
		// Rows are matched by equals, and the first match wins.
		for (final ThornhillMetricPath rowDS : fDataSourceList) {
			i++;
			if (rowDS.equals(dataSource)) {
				row = i;
				break;
			}
		}

		// The row found is checked with equals against the path stored in the superclass's
		// row vector.
		if (row >= 0) {
			// Assert that the data source and the object we just found are
			// equal. Keep on eye on this.
			final ThornhillMetricPath theDataSource = doGetDataSource(row);
			Assertion.wilyAssert(dataSource.equals(theDataSource));
		} else {
			// couldn't find the data source. Needs investigating.
			getGenericServices().IGenericServices_getModuleFeedback().debug(
					MessageFormat.format(Messages.getString("MetricPathTableModel.UnavailableIndex_Log"),
							dataSource.toString()));
		}

		return row;
	}

	/**
	 * Get all the data sources currently in this model.
	 * 
	 * @return the data sources.
	 */
	public ThornhillMetricPath[] getDataSources() {
		// Passing a zero-length array lets toArray allocate an array of the exact size.
		return getDataSources(new ThornhillMetricPath[0]);
	}

	public ThornhillMetricPath[] getDataSources(final ThornhillMetricPath[] dataSources) {
		SwingAssertion.assertSwingSafe();

		return fDataSourceList.toArray(dataSources);
	}

	/**
	 * Row layout: the wrapper goes in column 0. A service name goes in column 1 only when that
	 * column is shown, and paths that are not business transactions get the localized "None".
	 */
	private Vector<Object> getRowDataForDataSource(final ThornhillMetricPath dataSource) {
		final Vector<Object> rowData = new Vector<Object>();
		rowData.add(new MetricPathWrapper(dataSource));

		if (fShowBusinessService) {
			String serviceName = null;
			if (dataSource instanceof ThornhillBusinessTransaction) {
				serviceName = ((ThornhillBusinessTransaction) dataSource).getBusinessProcessName();
			} else {
				serviceName = getStringLocalizer().IStringLocalizer_getLocalizedString("None");
			}

			rowData.add(serviceName);
		}
		return rowData;
	}

	/**
	 * Adds the data source to the table model
	 * 
	 * @param dataSource
	 *            the data source to add
	 */
	public void addDataSourceToTableModel(final ThornhillMetricPath dataSource) {
		addDataSourceToTableModel(dataSource, true);
	}

	/**
	 * Add multiple data sources to the table.
	 * 
	 * @param dataSources
	 *            the data sources to add.
	 * 
	 * /This method is not Swing safe.
	 */
	public void addDataSourcesToTableModel(final Collection<ThornhillMetricPath> dataSources) {
		// All rows are built first, then appended with one addAll and one refresh. An empty
		// collection does not trigger a refresh.
		final Collection<Vector<Object>> rows = new ArrayList<Vector<Object>>();
		for (final ThornhillMetricPath dataSource : dataSources) {
			final Vector<Object> rowData = getRowDataForDataSource(dataSource);
			rows.add(rowData);
			fDataSourceList.add(dataSource);
		}

		if (rows.size() > 0) {
			fTableData.addAll(rows);
			setDataVectorAsync();
		}
	}

	public void tearDownMetricPathTableModel() {
		// not needed in this implementation.
	}

	public static TableCellRenderer getMetricPathTableCellRenderer() {
		return new MetricPathTableCellRenderer();
	}

	/**
	 * Passing false for setDataVector lets a caller add several rows before one refresh. The only
	 * caller shown passes true.
	 */
	private void addDataSourceToTableModel(final ThornhillMetricPath dataSource, final boolean setDataVector) {

		final Vector<Object> rowData = getRowDataForDataSource(dataSource);

		fTableData.add(rowData);
		fDataSourceList.add(dataSource);

		if (setDataVector) {
			setDataVectorAsync();
		}
	}

	/**
	 * Remove a collection of data sources from the table.
	 * 
	 * @param dataSources
	 *            the data sources to remove.
	 * 
	 * 
	 * /This method is not Swing safe.
	 */
	public void removeDataSourcesFromTableModel(final Collection<ThornhillMetricPath> dataSources) {

		for (final ThornhillMetricPath dataSource : dataSources) {
			removeDataSourceFromTableModel(dataSource);
		}
	}

	public void removeDataSourceFromTableModel(final ThornhillMetricPath dataSource) {

		// indexOf matches by equals, as getDataSourceRowIndex does.
		final int rowIndex = fDataSourceList.indexOf(dataSource);
		if (rowIndex != -1) {
			// The row is removed at the same index from both lists, so they stay aligned.
			fTableData.remove(rowIndex);
			fDataSourceList.remove(dataSource);
			setDataVectorAsync();
		}
	}

	/**
	 * Indicates that the specified data sources have been modified. Data
	 * sources not in the table model are ignored.
	 * 
	 * @param dataSources
	 *            the modified data sources.
	 */
	public void modifyDataSources(final Collection<ThornhillMetricPath> dataSources) {
		for (final ThornhillMetricPath dataSource : dataSources) {
			modifyDataSource(dataSource);
		}
	}

	public void modifyDataSource(final ThornhillMetricPath dataSource) {
		final int rowIndex = fDataSourceList.indexOf(dataSource);
		if (rowIndex != -1) {
			final Vector<Object> rowData = getRowDataForDataSource(dataSource);
			// The row is replaced in place, so it keeps its position in the table.
			fTableData.remove(rowIndex);
			fTableData.add(rowIndex, rowData);
			setDataVectorAsync();
		}
	}

	public void reset() {
		// Both lists are replaced with new empty ones rather than cleared.
		fTableData = new Vector<Vector<Object>>();
		fDataSourceList = Collections.synchronizedList(new LinkedList<ThornhillMetricPath>());
		setDataVectorAsync();

	}

	// /////////////INNER CLASSES /////////////////////////////////////

	/**
	 * A little class that is the renderer for the metric path table cell.
	 */
	private static class MetricPathTableCellRenderer extends GridTableCellRenderer {

		private static final long serialVersionUID = 1L;

		public MetricPathTableCellRenderer() {
			super(GridTableCellRenderer.Style.BLUE);
		}

		public Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {

			final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);

			// Only wrapper cells get an icon. The service name column is drawn with the plain base
			// renderer.
			if (value instanceof MetricPathWrapper) {

				label.setIcon(((MetricPathWrapper) value).getIcon());
			}

			return label;
		}

	}

	/**
	 * Wraps a metric path so the table shows its simple name and icon.
	 */
	public class MetricPathWrapper {

		private final ThornhillMetricPath fDataSource;

		public MetricPathWrapper(final ThornhillMetricPath ds) {
			fDataSource = ds;
		}

		public String toString() {
			return fDataSource.getSimpleName();
		}

		public ThornhillMetricPath getDataSource() {
			return fDataSource;
		}

		public Icon getIcon() {
			return fGenericServices.IGenericServices_getImageBroker().getImageIcon(fDataSource.getImageKey());
		}

	}

}
