/*
 * Drives a table of metric rows, with an optional graph below it in a split pane. It creates the
 * typed table model, then configures renderers: Long cells reuse the Double renderer, alert cells
 * use an alert renderer, and columns with alignment or thresholds get renderers of their own. A
 * double click or the keyboard single-click key opens a hyperlink for the lead row's MetricPrefix
 * or Metric key. When updateBottomComponent runs, it graphs the metrics that match both the first
 * sorted numerical column and any selected row, and tears the graph down when either of these is
 * absent.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingViewGraph;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TitledGraph;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanAndMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.ui.alert.AlertState;
import com.dorratra.introscope.ui.alert.AlertTableCellRenderer;
import com.dorratra.ui.swing.grid.GridTableCellRenderer;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Element;

public class MetricDataTableController extends ATableController
{
    protected TitledGraph fTitledGraph;
    /**
     * The same object that createTableModel returns, kept with its metric-specific type.
     */
    protected IMetricDataTableModel fMetricDataTableModel;
    protected TypeViewerBuilder fTypeViewerBuilder;
    

    public MetricDataTableController(TypeViewerBuilder typeViewBuilder, ATableBuilder builder, Element element) 
		throws BadDocumentException
    {
	super(builder, element);
	fTypeViewerBuilder = typeViewBuilder;
    }

    @Override
    protected ADataDrivenTableModel createTableModel(Element element)
	    throws BadDocumentException
    {
	fMetricDataTableModel = new MetricDataTableModel(element, fBuilder);
	return (ADataDrivenTableModel) fMetricDataTableModel;
    }

    @Override
    protected boolean hasBottomContent(Element tableElement)
    {
	// DOM getAttribute returns "" for an absent attribute, so only the literal "false" hides the
	// graph.
	String showBottomGraph = tableElement.getAttribute("show-bottom-graph");
	// Assumption below: if we don't know the string, that implies default value (true)
	if(showBottomGraph.equals(""+false))
	    return false;
	else
	    return true;
    }

    @Override
    protected JComponent getBottomComponent(ListSelectionModel lsm, boolean redraw)
    {
	// An existing graph is reused unless redraw is requested; a replacement is built after the old
	// one is torn down and is registered with the viewer builder under this element.
	if (fTitledGraph == null || redraw)
	    {
	    teardownBottomComponent();
	    fTitledGraph = new TitledGraph(getHistoricalRange(),
		    getHelper(),
		    null);
            fTypeViewerBuilder.addTrackedGraphViewer(fElement, fTitledGraph.getGraphDrawingView());
	    }
	getGraphDrawingView().resetSelection();
	return fTitledGraph;
    }
    
    public ThornhillPreviewDrawingViewGraph getGraphDrawingView()
    {
      // Returns null when the attribute disables the graph or no graph has been built yet, so
      // callers must check for null.
      return hasBottomContent(fElement) && (fTitledGraph != null) ? fTitledGraph.getGraphDrawingView() :
      null;
    }

    /**
     * Specifier of the sorted numerical column, recomputed on every update.
     */
    IMetricSpecifier currentColumnSorting = null;
    
    @Override
    public boolean updateBottomComponent()
    {
	// Reads table selection and changes Swing components, so it must run on the event thread.
	SwingAssertion.assertSwingSafe();
	currentColumnSorting = null;
	
	// Find a currently sorted column that has numerical data.
	for(int i = 0; i < fMetricDataTableModel.getColumnCount(); i++)
	{
	    if(fSortedTableModel.getSortingStatus(i) != 0)
	    {
		MetricDataColumn column = fMetricDataTableModel.getColumn(i);
		if (column.dataTypeIsNumerical())
		{
		    currentColumnSorting = column.getSpecifier();
		    break;
		}
	    }
	}
	if(currentColumnSorting == null)
	{
	    teardownBottomComponent();
	    return false;
	}
	    
	List selectedRowKeys = new ArrayList();
	getKeysForSelectedRows(selectedRowKeys);
	
	if(selectedRowKeys.size() == 0)
	{
	    teardownBottomComponent();
	    return false;
	}
	
	// Build a specifier for each selected row (prefix or metric key).

	IMetricSpecifier[] rowSpecifiers = new IMetricSpecifier[selectedRowKeys.size()];
	for(int i = 0; i < selectedRowKeys.size(); i++)
	{
	    try
	    {
		// Row key 0 means rows are keyed by MetricPrefix and match every metric under it through
		// ":.*"; key 1 means rows are Metric objects matched exactly. A badly formed name is
		// reported and the loop goes on to the next row.
		if(fMetricDataTableModel.getRowKey() == 0)
		{
		    MetricPrefix prefix = (MetricPrefix) selectedRowKeys.get(i);
		    rowSpecifiers[i] = new MetricSpecifier(prefix, ":.*");
		}
		else if(fMetricDataTableModel.getRowKey() == 1)
		{
		    Metric metric = (Metric) selectedRowKeys.get(i); 
		    rowSpecifiers[i] = new MatchExactMetricSpecifier(metric);
		}
	    }
	    catch(BadlyFormedNameException e)
	    {
		getHelper().getFeedback().error(e);
	    }
	}
	// With a sorted column for one metric and two selected prefixes, the graph shows that metric
	// only under those two prefixes.
	IMetricSpecifier allSelectedRowsSpecifier = new BooleanOrMetricSpecifier(rowSpecifiers);
	IMetricSpecifier graphSpecifier = new BooleanAndMetricSpecifier(
			new IMetricSpecifier[]
			{
				currentColumnSorting, allSelectedRowsSpecifier 
			});

	fBuilder.getSelectedItem();
	// Agent items of a business-application metric agent get the specifier converted by
	// AppMetricSpecifierFactory, except in the application-agent controller subclass.
	if((fBuilder.getSelectedItem() instanceof IAgentItem) && (this instanceof ApplicationAgentMetricDataTableController == false)
          && ((IAgentItem)fBuilder.getSelectedItem()).getOwningThornhillAgent().isBusinessApplicationMetricAgent())
	{
	  graphSpecifier = AppMetricSpecifierFactory.forMetricSpecifier(graphSpecifier);
	}

	// Teardown removes the graph from the split pane, so it is reattached here with a 70/30
	// divider.
	if (fTitledGraph != null)
	{
		fTitledGraph.setDataSource(new MetricDataSource(graphSpecifier));
		if (fSplitPane.getRightComponent() == null)
		{
			fSplitPane.setRightComponent(fTitledGraph);
			fSplitPane.setDividerLocation(0.7);
		}
	}
	ThornhillPreviewDrawingViewGraph graphView = getGraphDrawingView();
	if (graphView != null)
	{
	    graphView.resetSelection();
	}
	return true;
    }

    public void setupQuery()
    {
	fMetricDataTableModel.setupQuery();
    }
    
	@Override
	public void setupTable()
	{
		super.setupTable();
		
	    // Long columns borrow the table's Double renderer, so they are formatted as numbers.
	    fTable.setDefaultRenderer(Long.class, fTable.getDefaultRenderer(Double.class));
		fTable.setDefaultRenderer(AlertState.class, new AlertTableCellRenderer());
	
		// Double clicks and the keyboard binding below both end in executeTableRowAction.
		fTable.addMouseListener(new TableClickHandler());
		fTable.getActionMap().put(TableRowAction.kActionKey,
			new TableRowAction());
			    
		

		// For keyboard operation.
		fTable.getInputMap(
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyboardAccessDefinitions.kSingleClickKey,
			TableRowAction.kActionKey);
	
			
		// Set up column renderers
		TableColumnModel tableColumnModel = fTable.getColumnModel();
		// A column's renderer is replaced only when the column specifies an alignment or
		// thresholds; all other columns keep the type defaults.
		if (tableColumnModel != null)
		{
		    int columnCnt = fMetricDataTableModel.getColumnCount();
		    for (int columnIndex = 0; columnIndex < columnCnt; columnIndex++)
		    {
			// starting with null renderer indicates we use
			// default
			DefaultTableCellRenderer alignmentRenderer = null;
			TableCellRenderer tableCellRenderer = null;
			MetricDataColumn metricDataColumn = fMetricDataTableModel.getColumn(columnIndex);
	
			if (metricDataColumn != null)
			{
			    // Column horizontal alignment
			    Integer alignment = metricDataColumn.getHorizontalAlignment();
			    Boolean thresholdSet = metricDataColumn.isThreshholdSet();
			    // Set renderers that override default alignment
			    if ((alignment != null)||thresholdSet)
			    {
				
				Class columnValueClass = metricDataColumn
					.getClassForColumn();
				if (columnValueClass == null)
				{
				    continue;
				}
				
				// For Long columns, the start is the shared default renderer. An alignment
				// replaces it with a new blue grid renderer, and thresholds wrap whichever
				// renderer results.
				if (columnValueClass.equals(Long.class))
				{
				    // Override the default renderer for Long
				    // values with a blue version of the default
				    // renderer with row data left justified or
				    // right justified
				    alignmentRenderer = (DefaultTableCellRenderer) fTable
					    .getDefaultRenderer(Long.class);
				    if (alignment != null)
				    {
					alignmentRenderer = new GridTableCellRenderer(
					GridTableCellRenderer.Style.BLUE);
					alignmentRenderer.setHorizontalAlignment(alignment);
				    }
				    if (thresholdSet)
				    {
					// The default renderer is shared with the other Long columns, so a threshold
					// column colours a renderer of its own.
					if (alignment == null)
					{
					    alignmentRenderer = (DefaultTableCellRenderer) new JTable()
						    .getDefaultRenderer(Double.class);
					}
					tableCellRenderer = new ThresholdColoringTableColumnRenderer(
						alignmentRenderer, metricDataColumn);
				    }
				    else
				    {
					tableCellRenderer = alignmentRenderer;
				    }
				}
				else if (columnValueClass.equals(String.class))
				{
				     // Thresholds are rejected for non-numeric columns when the column is
				     // constructed, so reaching this branch means an alignment was given.
				     alignmentRenderer = new GridTableCellRenderer(
						GridTableCellRenderer.Style.BLUE);
                                     alignmentRenderer.setHorizontalAlignment(alignment);
				    tableCellRenderer = alignmentRenderer;
				}
			    }
			    // Set the column's renderer if we have any
			    if (tableCellRenderer != null)
			    {
				// The renderer is installed on the table column with the same index as the model
				// column.
				TableColumn tableColumn = tableColumnModel.getColumn(columnIndex);
				if (tableColumn != null)
				{
				    tableColumn.setCellRenderer(tableCellRenderer);
				}
			    }
			}
		    }
		}
	
	}
	
    private class TableClickHandler extends MouseAdapter
    {
	@Override
	public void mouseClicked(MouseEvent e)
	{
	    // Single clicks only change selection; a double click opens the row.
	    if (e.getClickCount() == 2)
	    {
		executeTableRowAction();
	    }
	}
    }

    /**
     * Thresholds are copied when the renderer is built. The background is only set when a
     * threshold is exceeded, so the delegate's background is reset on each call.
     */
    private class ThresholdColoringTableColumnRenderer implements
	    TableCellRenderer
    {

	// Colors the cell background yellow above the caution threshold
	// and red above the danger threshold; unset thresholds are ignored.

	private static final int kNoThreshold = -1;
	/**
	 * Snapshots of the column's thresholds taken when the renderer is built.
	 */
	private long fdangerThreshold;
	private long fcautionThreshold;
	private TableCellRenderer fDelegate;

	public ThresholdColoringTableColumnRenderer(
		TableCellRenderer delegate, MetricDataColumn metricDataColumn)
	{
	    fDelegate = delegate;
	    fdangerThreshold = metricDataColumn.getfDangerThreshold();
	    fcautionThreshold = metricDataColumn.getfCautionThreshold();
	}

	@Override
	public Component getTableCellRendererComponent(JTable jTable,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column)
	{
	    if (fDelegate instanceof DefaultTableCellRenderer)
	    {
		((DefaultTableCellRenderer) fDelegate).setBackground(null);
	    }
	    Component tableCell = fDelegate.getTableCellRendererComponent(
		    jTable, value, isSelected, hasFocus, row, column);

	    if (value != null)
	    {
		// compare this value to each of our thresholds
		long currentValue = (Long) value;
		// Same rule as MetricDataColumn.adjustColorForThreshold: danger is checked first and
		// comparisons are strict, e.g. with danger 100 a value of 100 is not red.
		if ((currentValue > fdangerThreshold)
			&& (fdangerThreshold != kNoThreshold))
		{
		    tableCell
			    .setBackground(Color.RED);
		}
		else if ((currentValue > fcautionThreshold)
			&& (fcautionThreshold != kNoThreshold))
		{
		    tableCell
			    .setBackground(Color.YELLOW);
		}
	    }
	    return tableCell;
	}
    }


    /**
     * Selected indices from the sorted model are passed straight to the metric model's getRow, and
     * each key is a MetricPrefix or a Metric depending on the row key type.
     */
    void getKeysForSelectedRows(Collection selectedRowSet)
    {
	int[] selectedRows = fSortedTableModel.getSelectedRows();
	for(int i = 0; i < selectedRows.length; i++)
	{
	    Object key = fMetricDataTableModel.getRow(selectedRows[i]).getKey();
	    selectedRowSet.add(key);
	}
    }

    @Override
    protected void teardownBottomComponent()
    {
	// The graph is torn down and detached, but the field still refers to it, so a later
	// getBottomComponent without redraw returns that same object.
	if (fTitledGraph != null)
	{
	    fTitledGraph.tearDown();
	    fSplitPane.setRightComponent(null);
	}
    }
	
	private void executeTableRowAction()
	{
		try
		{
			// Only the lead selected row is opened; keys of other types are ignored, and any
			// exception goes to the feedback channel.
			int unsortedRow = fSortedTableModel.getLeadSelectionIndex();
			MetricDataTableModel.Row row = fMetricDataTableModel.getRow(unsortedRow);
			Object key = row.getKey();
			if (key instanceof MetricPrefix)
			{
				HyperlinkHelper.jumpToHyperlink(getHelper(),
						(MetricPrefix) key);
			}
			else if (key instanceof Metric)
			{
				HyperlinkHelper.jumpToHyperlink(getHelper(), (Metric) key);
			}

		}
		catch (Exception e)
		{
			getHelper().getFeedback().error(e);
		}
	}
	private class TableRowAction extends AbstractAction
	{
		private static final long serialVersionUID = 348470787882495003L; //$NON-NLS-1$
		/**
		 * Key that ties the action map entry to the input map binding for the keyboard
		 * single-click key.
		 */
		private static final String kActionKey = "rowExecutionJob"; //$NON-NLS-1$

		@Override
		public void actionPerformed(ActionEvent e)
		{
		    MetricDataTableController.this.executeTableRowAction();
		}
	}

    
}
