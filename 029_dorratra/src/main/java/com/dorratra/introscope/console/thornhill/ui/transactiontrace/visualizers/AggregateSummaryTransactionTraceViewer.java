/*
 * Shows a sortable table that sums up, per resource, the call count and the total, minimum,
 * average and maximum durations across the displayed transaction traces, under a HeaderPane
 * describing those traces. noticeInitialized builds the header, the table and its listeners, with
 * a non-editable model wrapped by a TableSorter_v2. displayTransactionTraceData stores new data
 * and calls refreshTransactionTraceData, which aggregates it through TransactionAggregator and
 * hands the rows to the model. Double-click or Enter on a row acts only when exactly one trace is
 * shown, running a compound action built from the agent's metric-path action and a
 * display-in-explorer action. noticeDurationUnitsChange relabels the duration column and the
 * header's units.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksHelper;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.transactiontrace.AggregatedTransactionResource;
import com.dorratra.introscope.util.transactiontrace.TransactionAggregator;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class AggregateSummaryTransactionTraceViewer extends ATransactionTraceViewer
{
	private static final long serialVersionUID = 6962538167114554562L;
	/**
	 * Built once by getAggregateColumns; the model takes both its column names and its column
	 * count from this vector, and noticeDurationUnitsChange overwrites the duration entry in
	 * place.
	 */
	private Vector<String> fTransactionAggregateColumns;
  private JTable fAggregateDataTable;
  private TableSorter_v2 fTableSorter;
  private JScrollPane fScrollPane;
  private HeaderPane fHeaderPane;
  /**
   * Last array shown; stays null until the first non-empty display, and the mouse and key
   * listeners read its length to decide whether a row action is allowed.
   */
  private TransactionTraceData[] fTransactionTraceData = null;
  private SummaryVisualizerNoneditableTableModel fTableModel;
  
  protected void noticeInitialized()
  {
  	setName(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("SummaryView"));
    setMultipleTransactionViewingSupported(true);
    
    setBorder(new EmptyBorder(2,2,2,2));
    setLayout(new BorderLayout());
    
    fHeaderPane = new HeaderPane(fGenericServices.IGenericServices_getStringLocalizer());
    add(fHeaderPane, BorderLayout.NORTH);
    
    AccessibilityUtils.setWilyOnFocusBorder(fHeaderPane);
    
    fScrollPane = new JScrollPane();
    fTransactionAggregateColumns = getAggregateColumns();
    // The table is created from the column names, but its model is replaced right below, first by
    // fTableModel and then by the sorter wrapping it.
    fAggregateDataTable = new TooltipSavyJTable(null, fTransactionAggregateColumns);
    
    fTableModel = new SummaryVisualizerNoneditableTableModel();
    fAggregateDataTable.setModel(fTableModel);
    fAggregateDataTable.setRowSelectionAllowed(true);
    fAggregateDataTable.setColumnSelectionAllowed(false);
    fAggregateDataTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
    // Order matters: the sorter wraps whatever getModel returns, which at this point is
    // fTableModel, and only then becomes the table's model, so table row indices are sorted view
    // indices.
    fTableSorter = new TableSorter_v2(fAggregateDataTable.getModel());
    fTableSorter.setTableHeader(fAggregateDataTable.getTableHeader());
    fAggregateDataTable.setModel(fTableSorter);
    fAggregateDataTable.setSelectionModel(fTableSorter.getSortedSelectionModel());
    
    fAggregateDataTable.addMouseListener(new TableMouseListener());
    fAggregateDataTable.addKeyListener(new TableKeyListener());
    
    fScrollPane.setViewportView(fAggregateDataTable);
    add(fScrollPane, BorderLayout.CENTER);
  }
  
  public void displayTransactionTraceData(TransactionTraceData[] data)
  {
  	// The units helper is refreshed on every call, before the empty and unchanged checks, because
  	// getValueAt formats durations with it.
  	fTimeUnits = getViewController().getTransactionTraceDataModel().getTimeUnitsHelper();
    
  	// An empty array returns early, so the previous rows and header stay on screen.
  	if (data.length > 0)
    {
    	// equals on arrays compares references, so only the very same array instance is skipped; a
    	// new array with equal contents is still redisplayed.
    	if (!data.equals(fTransactionTraceData))
      {
	      fTransactionTraceData = data;
	      
	      fHeaderPane.setData(fTransactionTraceData);
	
	      Component[] componentPairPanels = fHeaderPane.getComponents();
	      // setData rebuilds the header so that its first child is the title panel; that child's
	      // accessible name, when set, is copied to the whole header pane.
	      if (componentPairPanels[0].getAccessibleContext().getAccessibleName() != null)
	      {
	      	// Set the summary tab's accessibility name to the tx name label
	      	AccessibilityUtils.setAccessibleName(fHeaderPane, componentPairPanels[0].getAccessibleContext().getAccessibleName());
	      }
        
        refreshTransactionTraceData();
      }
    }
  }
  
  public void refreshTransactionTraceData()
  {
    if (fTransactionTraceData != null) 
    {    
      // Only the map's values are used, one row per aggregated resource, in whatever order the map
      // yields; the sorter handles ordering in the view.
      Collection<AggregatedTransactionResource> transactionAggregateData = TransactionAggregator.getAggregatedTransactionResources(fTransactionTraceData).values();
      fTableModel.setData(transactionAggregateData); 
      
      // Adjust column widths
    	
    	// We'll give 50% of the view's width to the metric name column, and leave
    	// the count column at a fixed width.
    	// The other columns keep their default widths.
    	int windowWidth = fAggregateDataTable.getWidth();
    	// Width is zero before the table has been laid out, and then the preferred widths are left
    	// as they are; at 800 pixels the resource column gets 400 and the count column 20.
    	if (windowWidth > 0)
    	{
    		fAggregateDataTable.getColumnModel().getColumn(kMetricColumnIndex).setPreferredWidth((int) Math.round(windowWidth * 0.5));
    		fAggregateDataTable.getColumnModel().getColumn(kCountColumnIndex).setPreferredWidth(20);
    	}
    	
      fAggregateDataTable.doLayout();
    }
  }
  
  private Vector<String> getAggregateColumns()
  {
    // The capacity matches the six adds below, whose order must match the k*ColumnIndex constants
    // used by getColumnClass and getValueAt.
    Vector<String> columnNameVector = new Vector<String>(6); // 6 columns
    columnNameVector.add(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("ITTResourceSummaryColumnName"));
    columnNameVector.add(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("ITTCountSummaryColumnName"));
    columnNameVector.add(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("ITTCumDurationSummaryColumnName"));
    columnNameVector.add(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("ITTMinDurationSummaryColumnName"));
    columnNameVector.add(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("ITTAvgDurationSummaryColumnName"));
    columnNameVector.add(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("ITTMaxDurationSummaryColumnName"));
    return columnNameVector;
  }
  
  /**
   * Column positions shared by the column-name vector, getColumnClass, getValueAt and the width
   * and header changes.
   */
  private static final int kMetricColumnIndex = 0;
  private static final int kCountColumnIndex = 1;	
  private static final int kDurationColumnIndex = 2;
  private static final int kDurationMinColumnIndex = 3;
  private static final int kDurationAvgColumnIndex = 4;
  private static final int kDurationMaxColumnIndex = 5;
    
  private class SummaryVisualizerNoneditableTableModel extends AbstractTableModel
  {
		private static final long serialVersionUID = 2296829644576461590L;
		private Vector<AggregatedTransactionResource> fTransactionAggregateData;
    
    public SummaryVisualizerNoneditableTableModel()
    {
      fTransactionAggregateData = new Vector<AggregatedTransactionResource>();
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return false;
    }
    
    public void setData(Collection<AggregatedTransactionResource> transactionAggregateData)
    {
      // The collection is copied into a new Vector, so the rows keep the contents the collection
      // had at this call.
      fTransactionAggregateData = new Vector<AggregatedTransactionResource>(transactionAggregateData);

      // Reported as a structure change rather than only new rows; refreshTransactionTraceData sets
      // the column widths after this call.
      fireTableStructureChanged();
    }
    
    /**
     * Numeric classes let the table render counts and durations as numbers instead of text.
     */
    public Class getColumnClass(int columnIndex)
    {
    	switch (columnIndex)
    	{
    		case kMetricColumnIndex:
    			return String.class;
    		case kCountColumnIndex:
    			return Integer.class;
    		case kDurationColumnIndex:
    			return Long.class;
    		case kDurationMinColumnIndex:
    			return Long.class;
    		case kDurationAvgColumnIndex:
    			return Long.class;
    		case kDurationMaxColumnIndex:
    			return Long.class;
    		default:
    		  Assertion.wilyAssert(false, com.dorratra.introscope.workstation.properties.Messages.getString("AggregateSummaryTransactionTraceViewer.BadColumnIndexError_Log"));
        	return Object.class;
    	}
    }
    
    public String getColumnName(int column) 
    {
      // Read from the shared vector, so the duration label set by noticeDurationUnitsChange is
      // what this returns.
      return fTransactionAggregateColumns.get(column);
    }
    
    public int getColumnCount() 
    { 
      return fTransactionAggregateColumns.size();
    }
    
    public int getRowCount()
    {
      return fTransactionAggregateData.size();
    }
    
    /**
     * Aggregated durations are kept in microseconds and converted with the current fTimeUnits each
     * time a cell is read, so a units change only needs a repaint, not a new aggregation.
     */
    public Object getValueAt(int row, int column) 
    {  
      switch (column)
      {
        case kMetricColumnIndex:
        	return fTransactionAggregateData.get(row).getResource();
        case kCountColumnIndex:
          return fTransactionAggregateData.get(row).getCallCount();
        case kDurationColumnIndex:
        	return fTimeUnits.getDurationForMicroSecondValues(fTransactionAggregateData.get(row).getCumulativeDuration());
        case kDurationMinColumnIndex:
        	return fTimeUnits.getDurationForMicroSecondValues(fTransactionAggregateData.get(row).getMinimumDuration());
        case kDurationAvgColumnIndex:
        	return fTimeUnits.getDurationForMicroSecondValues(fTransactionAggregateData.get(row).getAverageDuration());
        case kDurationMaxColumnIndex:
        	return fTimeUnits.getDurationForMicroSecondValues(fTransactionAggregateData.get(row).getMaximumDuration());
        default:
          Assertion.wilyAssert(false, com.dorratra.introscope.workstation.properties.Messages.getString("AggregateSummaryTransactionTraceViewer.BadColumnIndexError_Log"));
          return "";
      }
    }
  }
  
  /**
   * Drops the table, column and data references; the header pane and table model are left as they
   * are.
   */
  public void teardown()
  {
    fTransactionAggregateColumns = null;
    fAggregateDataTable = null;
    fTransactionTraceData = null;
  }
    
  private class TableMouseListener extends MouseAdapter
  {
  	public void mouseClicked(MouseEvent e) 
  	{
  		// Row actions need a single trace because executeTableRowAction looks up the agent of
  		// fTransactionTraceData[0].
  		if (fTransactionTraceData.length == 1)
  	  {
  	  	if (e.getClickCount() == 2)
  	  	{
			  	// rowAtPoint gives -1 when the click is below the last row, and
			  	// executeTableRowAction then returns without acting.
			  	int selectedRow = fAggregateDataTable.rowAtPoint(e.getPoint());
			  	executeTableRowAction(selectedRow, e);
  	  	}
  	  }
  	}
  }
  
  private class TableKeyListener extends KeyAdapter
  {
  	public void keyPressed(KeyEvent e) 
  	{
  		// Consuming the press stops JTable's own Enter binding from moving the selection to the
  		// next row, so keyReleased still acts on the row the user chose.
  		if (e.getKeyCode() == KeyEvent.VK_ENTER)
  	  {
  			e.consume();
  	  }
  	}
  	
  	public void keyReleased(KeyEvent e) 
  	{
  		if (fTransactionTraceData.length == 1)
  	  {
  	  	if (e.getKeyCode() == KeyEvent.VK_ENTER)
  	  	{
  	  		// In view coordinates, and -1 when nothing is selected; with several rows selected
  	  		// only the first is used.
  	  		int selectedRow = fAggregateDataTable.getSelectedRow();
  	  		executeTableRowAction(selectedRow, e);
  	  		
  	  		e.consume();
  	  	}
  	  }
  	}
  }
  
  private void executeTableRowAction(int selectedRow, InputEvent e)
  {
  	// Assumes that fTransactionTraceData.length == 1
  	
  	// No row under the click or no row selected
  	if (selectedRow < 0)
  	{
  		return;
  	}
  	
  	// Resource name of the selected row
  	String resource = fAggregateDataTable.getValueAt(selectedRow, 0).toString();
  	
  	try
  	{
  		// The resource text is parsed as an agent metric path; if parsing fails,
  		// BadlyFormedNameException skips every step below and is only logged at debug level.
  		AgentMetricPrefix path = AgentMetricPrefix.getAgentMetricPrefix(resource);
  		
  		// Get the transaction's Agent Manager (contains info about all agents)
  		AgentName agentName = fTransactionTraceData[0].getAgent();
  		AgentManager aManager = getTransactionTracerUserInterface().getConsole().getAllManagersHandle().getAgentManager();
  		ThornhillAgent agent = aManager.lookupAgent(agentName);
  		IExtendedAction produceThornhillMetricPathAction = agent.getProduceThornhillMetricPathAction(path, null);
  		
  		// The metric-path action is added first and the display-in-explorer action second, and
  		// both run from the one actionPerformed call below.
  		CompoundExtendedAction displayItemAction = new CompoundExtendedAction();
  		displayItemAction.addExtendedAction(produceThornhillMetricPathAction);
  		displayItemAction.addExtendedAction(FigureLinksHelper.getDisplayThornhillItemInExplorerAction(
  				getTransactionTracerUserInterface().getThornhillUserInterface(), this));
  		
    	// The synthetic event reuses the input event's source and id, with the event's toString as
    	// its command string.
    	displayItemAction.actionPerformed(new ActionEvent(e.getSource(), e.getID(), e.toString()));
		} 
		catch (BadlyFormedNameException ex) 
		{
			fGenericServices.IGenericServices_getModuleFeedback().debug(ex);
		} 
  }
  
  public void noticeDurationUnitsChange(TimeUnitsHelper units)
  {
  	super.noticeDurationUnitsChange(units);
  	
  	String label = null;
  	TableColumn column = fAggregateDataTable.getTableHeader().getColumnModel().getColumn(kDurationColumnIndex);
		// Time-unit codes 0, 1 and 3 select the millisecond, microsecond and second label keys for
		// the cumulative duration column.
		if (units.getTimeUnits() == 0L)
			label = KThornhillConsoleStringsKeys.callTimems; 
		else if (units.getTimeUnits() == 1L)
			label = KThornhillConsoleStringsKeys.callTimemicros;
		else if (units.getTimeUnits() == 3L)
			label = KThornhillConsoleStringsKeys.callTimeseconds;
		column.setHeaderValue(label);
		// Keeping the vector in step means getColumnName returns the new label if the table
		// rebuilds its columns from the model.
		fTransactionAggregateColumns.set(kDurationColumnIndex, label);
		// The header pane rebuilds its panel so its durations use the new units too.
		fHeaderPane.changeHeaderPaneTimeUnits(units.getTimeUnits());
  	
  	revalidate();
  	repaint();
  }
}
