/*
 * A Swing panel that lists transaction trace headers in a sortable table above a viewer in a
 * vertical split pane, and shows the full traces for the selected rows. A selection change or an
 * activation key updates the session actions on the Swing thread. It then queues work on the
 * console's event pump, which reads the selected headers back on the Swing thread, turns them into
 * full traces through a cache or a single event-manager query, and hands them to the view
 * controller with invokeAndWait. Data-model listeners keep the status bar count current and clear
 * the cache when rows are removed. tearDown unregisters these listeners. When the microsecond
 * preference is on, a custom header offers a unit-switching menu for duration columns.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceDataModelListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.datatransfer.ExtendedTableTransferHandler;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.JTableSelectable;
import com.dorratra.ui.swing.WilyMenuAccessibilityHelper;
import com.dorratra.ui.swing.table.DateTableCellRenderer;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.StringUtils;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The table, sorter, split pane and viewer are built by initUI. The status area at SOUTH depends
 * on which constructor was used.
 */
public class VisualizationWindowContent extends JPanel implements KThornhillConsoleStringsKeys
{
	private static final long serialVersionUID = -3713800113827780327L;
	/**
	 * Used three times: as the table's minimum height, as the scroller's minimum height, and as
	 * the split pane's initial and last divider location, so the table starts exactly at its
	 * minimum.
	 */
	private static final int kMinimumTableHeight = 150;
	protected static final int kTimestampColumnWidth = 140;
	protected TooltipSavyJTable fTraceDataTable;
	private TableSorter_v2 fTableSorter;
	private IGenericServices fGenericServices;
	private TransactionTraceDataModel fTransactionTraceDataModel;
	private TransactionTracerUserInterface fTransactionTracerUserInterface;
	/**
	 * Null when built through the protected constructor, which is why changeVisualizerView checks
	 * it before touching any action.
	 */
	private final TransactionTraceSessionActions fActions;
	/**
	 * Only the controller constructor sets this; the other constructors leave it null, and
	 * tearDown checks for that.
	 */
	private ControllerComponents fControllerComponents;
	/**
	 * Only the first constructor creates this panel. The data-model listener writes to it and
	 * exists only in that constructor, so the other paths never use it.
	 */
	protected HistoricalRangeStatusPanel fSimpleStatusBar;
	private JSplitPane fSplitPane;
	private TransactionTraceViewController fViewController;
	private TransactionBodiesList fTransactionBodiesList;
	private TransactionTraceDataModelListener fDataModelListener;
	/**
	 * Set by KeyPressed from the Ctrl modifier of the last key press, and cleared when Ctrl is
	 * released; ListSelected uses it to choose how to react.
	 */
	private boolean fControlKeyPressed;
	/**
	 * Despite the name, KeyPressed sets this false after an Up or Down arrow press and true after
	 * any other key press. Nothing in this class sets it from the mouse.
	 */
	private boolean fMousePressed;
	/**
	 * Set only by the controller constructor, before initUI runs, so the view controller receives
	 * it; otherwise it is null.
	 */
	private TransactionTraceController fController;
	private TimeUnitsHelper fTimeUnits;
	private DateFormat fTimestampFormat;
	
	

	/**
	 * Must run on the Swing thread. initUI must come first because it installs the BorderLayout; a
	 * component added with SOUTH before that would not be placed by the border layout. The
	 * listener is created after the status bar because its callbacks write to it.
	 */
	public VisualizationWindowContent(IGenericServices genericServices, TransactionTracerUserInterface ui, 
			TransactionTraceSessionActions actions,
			TransactionTraceDataModel transactionTraceDataModel, String key)
	{
		SwingAssertion.assertSwingSafe();
		this.fGenericServices = genericServices;
		this.fTransactionTracerUserInterface = ui;
		this.fTransactionTraceDataModel = transactionTraceDataModel;
		this.fTransactionBodiesList = new TransactionBodiesList();
		fActions = actions;
		initUI(key);
		
		fSimpleStatusBar = new HistoricalRangeStatusPanel(fGenericServices);
	    fSimpleStatusBar.setStatusText(" ");
		fDataModelListener = new TransactionTraceDataModelListener(transactionTraceDataModel);
	    add(fSimpleStatusBar, BorderLayout.SOUTH);
	}

	/**
	 * The data model comes from the controller. fController is assigned before initUI so the view
	 * controller is built with it. ControllerComponents comes after initUI because it adds its own
	 * status bar at SOUTH of the layout that initUI sets.
	 */
	public VisualizationWindowContent(IGenericServices genericServices, TransactionTracerUserInterface ui, 
			TransactionTraceSessionActions actions, TransactionTraceControllerActions controllerActions,
			TransactionTraceController controller, String key)
	{
		SwingAssertion.assertSwingSafe();
		this.fGenericServices = genericServices;
		this.fTransactionTracerUserInterface = ui;
		this.fTransactionTraceDataModel = controller.getDataModel();
		this.fTransactionBodiesList = new TransactionBodiesList();
		fActions = actions;
		fController = controller;
		initUI(key);
		fControllerComponents = new ControllerComponents(controller,controllerActions);
	}
	
	/**
	 * Subclass path with no Swing-thread assertion, no session actions, no controller and no
	 * status bar; subclasses may change the table model through makeTableModel.
	 */
	protected VisualizationWindowContent(ThornhillUserInterface ui, 
			TransactionTraceDataModel dataModel, String key)
	{
		this.fGenericServices = ui.getGenericServices();
		this.fTransactionTracerUserInterface = ui.getTransactionTracerUI();
		this.fTransactionTraceDataModel = dataModel;
		this.fTransactionBodiesList = new TransactionBodiesList();
		fActions = null;
		initUI(key);
	}
	
	public HistoricalRangeStatusPanel getSimpleStatusBar()
	{
		return fSimpleStatusBar;
	}

	/**
	 * Builds the table, sorter and split pane in a fixed order. The sorter must wrap the model
	 * before its selection model is installed, and listeners must be added after that so they
	 * attach to the model actually in use.
	 */
	private void initUI(String key)
	{
		fTraceDataTable = new TooltipSavyJTable();

		boolean isMicroSecondEnabled = fTransactionTracerUserInterface.getThornhillConsoleManager().getConsole()
				.getPreferences().isMicroSecondFeatureEnabled();
		// With microseconds enabled the standard header is replaced by one that recognises
		// duration columns and can show a unit menu, and the header is wired into the
		// contextual-menu helper.
		if(isMicroSecondEnabled)
		{
			fTraceDataTable.setTableHeader(new TooltipSavyContextMenuJTableHeader(fTraceDataTable.getColumnModel()));
			ContextualMenuHelper.propogateContextualMenuHelper(fTraceDataTable.getTableHeader());
		}

		fTraceDataTable.addFocusListener(JTableSelectable.getSelectableFocusListener(fGenericServices));
		fTraceDataTable.setMinimumSize(new Dimension(150, kMinimumTableHeight));
		new DefaultListSelectionModel();
		// Whole-row selection only; the getters below map selected rows, never cells, to trace
		// data.
		fTraceDataTable.setCellSelectionEnabled(false);
		fTraceDataTable.setColumnSelectionAllowed(false);
		fTraceDataTable.setRowSelectionAllowed(true);
		fTraceDataTable.setSurrendersFocusOnKeystroke(false);
		
		// The date pattern comes from the localized strings, so each locale controls how Date
		// cells render.
		DateFormat format = new SimpleDateFormat(fGenericServices.IGenericServices_getStringLocalizer()
			   .IStringLocalizer_getLocalizedString("ITTTableCellDateFormat"));
		
		fTraceDataTable.setDefaultRenderer(Date.class, new DateTableCellRenderer(format));		
		fTimestampFormat = DateFormat.getDateTimeInstance(
			   				  DateFormat.MEDIUM, DateFormat.LONG);
		
		// makeTableModel is the subclass hook. Only the stock model gets the specialised sorter;
		// any other model gets the generic one.
		AbstractTableModel tableModel = makeTableModel(fGenericServices, fTransactionTraceDataModel);
		
		if (tableModel instanceof TransactionTraceTableModel)
		{
			fTableSorter = new TransactionTraceTableSorter((TransactionTraceTableModel)tableModel);
		}
		else
		{
			fTableSorter = new TableSorter_v2(tableModel);
		}
		
		// Attaching the sorter to the header lets header clicks sort. The table then shows sorter
		// rows, which getSortIndex maps back to model indexes.
		fTableSorter.setTableHeader(fTraceDataTable.getTableHeader());
		fTraceDataTable.setModel(fTableSorter);
		// The sorter supplies the selection model, so this must precede addListSelectionListener,
		// which registers on whatever model the table holds at that moment.
		fTraceDataTable.setSelectionModel(fTableSorter.getSortedSelectionModel());

		
		addListSelectionListener(new ListSelected());
		fTraceDataTable.addKeyListener(new KeyPressed());
		fTraceDataTable.setTransferHandler(new ExtendedTableTransferHandler());
		JScrollPane tableScroller = 
			new JScrollPane(fTraceDataTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED); 
		tableScroller.setMinimumSize(new Dimension(0, kMinimumTableHeight));

		// fController and fActions may both be null here, depending on the constructor used.
		this.fViewController = new TransactionTraceViewController(
			   fGenericServices, fTransactionTracerUserInterface, fTransactionTraceDataModel,
			   key, fActions, this.fController);
		
		this.fSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroller, fViewController );
		fSplitPane.setOneTouchExpandable(true);
		// Setting both the current and the last divider location to the minimum table height makes
		// the one-touch buttons return to that position.
		fSplitPane.setDividerLocation(kMinimumTableHeight);
		fSplitPane.setLastDividerLocation(kMinimumTableHeight);
		setLayout(new BorderLayout());
		
		add(fSplitPane, BorderLayout.CENTER);
		
		// Runs after setModel because it reads column 0 of the column model that the model
		// creates.
		configureHeaderTableSizings();
		revalidate();
	}

	/**
	 * Fixes the first column's width at 35 and installs a renderer for each value class. Each
	 * renderer wraps a TooltipSavyTableCellRenderer and adds a tooltip, so truncated cells can
	 * still be read. For example, a Long cell holding 1234 is right-aligned with tooltip "1234". A
	 * null JLabel, Date or Long cell returns no component.
	 */
	protected void configureHeaderTableSizings() 
	{
		 int flagColumnWidth = 35;
		
		 TableColumn column = getTraceDataHeaderTable().getColumnModel().getColumn(0);
		 column.setPreferredWidth(flagColumnWidth);

		 getTraceDataHeaderTable().setDefaultRenderer(JLabel.class, new TableCellRenderer()
		 {
			 public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			 {
				// Cells of JLabel class carry their own text and tooltip; only these two are
				// copied onto a fresh renderer component.
				JLabel val = (JLabel)value;
				if (val == null)
				  return null;
				
				 TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer();
			
				 JComponent answer = (JComponent)rend.getTableCellRendererComponent(table, val.getText(), isSelected, hasFocus, row, column);
				 answer.setToolTipText(val.getToolTipText());
			
				 return answer;
			 }
		 });
		 
		 getTraceDataHeaderTable().setDefaultRenderer(String.class, new TableCellRenderer() 
		 {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				String val = (String)value;
				TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer();
				
				JComponent answer = (JComponent)rend.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
							
				// An empty or null string leaves the component's tooltip as the renderer produced
				// it, rather than setting an empty one.
				if(!StringUtils.isEmpty(val))
				{
					answer.setToolTipText(val);
				}
				return answer;			
			}
		 });
		 
		 getTraceDataHeaderTable().setDefaultRenderer(Date.class, new TableCellRenderer() 
		 {
			 public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			 {
				if(value == null)
					return null;
				
				// The cast means any column reported as Date must hold a String that is already
				// formatted.
				String val = (String)value;
				 
				TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer();
	
				JComponent answer = (JComponent)rend.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
	
				answer.setToolTipText(val);
	
			
				 return answer;
			 }
		});
		 
		 getTraceDataHeaderTable().setDefaultRenderer(Long.class, new TableCellRenderer() 
		 {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Long val = (Long)value;
				
				if (val == null)
				  return null;
			 
				TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer();
				// Right alignment so numbers of different lengths line up by their last digit.
				rend.setHorizontalAlignment(SwingConstants.RIGHT);	
				
				JComponent answer = (JComponent)rend.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
				answer.setToolTipText(val.toString());
	
				return answer;				
			}
		});
	}
	
	/**
	 * Overridable factory. The stock model is built from the same UI and data model that the panel
	 * keeps.
	 */
	protected AbstractTableModel makeTableModel(IGenericServices genericServices, TransactionTraceDataModel ttDataModel) {
		return new TransactionTraceTableModel(genericServices, fTransactionTracerUserInterface, ttDataModel);
	}

	public IGenericServices getGenericServices()
	{
		return fGenericServices;
	}
	
	public TooltipSavyJTable getTraceDataHeaderTable()
	{
		return fTraceDataTable;
	}	

	/**
	 * Must run on the Swing thread; changeVisualizerView calls it only through invokeAndWait.
	 */
	private void setViewer(TransactionTraceData[] data)
	{
		fViewController.setTransactionTraceData(data);
	}
	
	/**
	 * Releases in order: child components, controller listeners, the table model, the body cache
	 * and its listener registration, and finally the data-model listener and the view controller.
	 * fTraceDataTable becomes null, which the queued event-pump runnable checks before it does any
	 * work. The table-model cast assumes the stock model from makeTableModel.
	 */
	public void tearDown()
	{
		this.removeAll();

		if(fControllerComponents != null)
		{
			fControllerComponents.teardown();
		}
		
		((TransactionTraceTableModel)fTableSorter.getTableModel()).tearDown();
		this.fTransactionBodiesList.teardown();

		this.fTransactionTraceDataModel = null;
		this.fTraceDataTable = null;
		this.fTableSorter = null;

		if(fDataModelListener != null)
		{
			this.fDataModelListener.teardown();
		}
		
		if(fViewController != null)
		{
			this.fViewController.teardown();
		}
	}
	
	/**
	 * Ignores events while the selection is still adjusting. It reloads the viewer when Ctrl is
	 * not held, or when Ctrl is held and the last key was not an arrow. With Ctrl held after an Up
	 * or Down press, it clears the viewer instead, and only when the viewer reports a selected
	 * index other than -1.
	 */
	private class ListSelected implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			if(!e.getValueIsAdjusting())
			{
				if(fControlKeyPressed && fMousePressed)
				{
					changeVisualizerView();
				}
				else if(!fControlKeyPressed)
				{
					changeVisualizerView();
				}
				else if(fViewController.getSelectedIndex() != -1)
				{
					fViewController.removeAll();
				}
			}
			
		}
		
	}
	
	/**
	 * First, on the calling Swing thread, it enables Export (when exporting is enabled) and Save
	 * As only if a row is selected, and passes the single selected header, or null for several
	 * rows, to the actions. Then it queues the body lookup on the event pump, because that lookup
	 * may query the server and must not block the Swing thread.
	 */
	private void changeVisualizerView()
	{
		if( fActions != null )
		{
		   boolean isRowSelected = fTraceDataTable.getSelectedRow() >= 0;
		
		   if(fActions.isExportEnabled())
		   {
		      fActions.getExportAction().setEnabled(isRowSelected);
		   }
		   fActions.getSaveAsAction().setEnabled(isRowSelected);
		
		   TransactionTraceData selectedHeader = getSingleSelectedTransactionTraceHeaderOrNull();
		   fActions.setRowSelected(isRowSelected, selectedHeader);
		}

		IEventMarkedRunnable runnable = new IEventMarkedRunnable()
		{
			public void IEventMarkedRunnable_run(EventMarker eventMarker) 
			{
				VisualizationWindowContent visContent = VisualizationWindowContent.this;
				
				// By the time the pump runs this, tearDown may have nulled the table; in that case
				// the viewer is left untouched.
				if(fTraceDataTable !=null)
				{
				  // getTransactionTraceDataBodies returns an empty array rather than null on every
				  // failure path, which this assertion relies on.
				  final TransactionTraceData[] selectedTransactions = getTransactionTraceDataBodies();  
				  Assertion.wilyAssert(selectedTransactions != null);
				  
				  try
				   {
					// Blocks the pump thread until the viewer holds the new traces, so a later
					// queued selection cannot overtake this one. Either exception is only logged,
					// and the viewer keeps its previous content.
					SwingUtilities.invokeAndWait(new Runnable(){
										 public void run() 
										 {
																		
											Assertion.wilyAssert(visContent != null);
											visContent.setViewer(selectedTransactions);
										 }
									   });
				   }
			       catch (InterruptedException e)
				   {
			    	getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
				   }
			       catch (InvocationTargetException e)
				   {
			    	getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
				   }
				}
			}
		};
		fTransactionTracerUserInterface.getConsole().getEventPumpManager().getEventPump().invokeLater(runnable);
	}

	/**
	 * Records the key state that ListSelected reads, handles the activation key directly, and
	 * opens the duration-unit menu from the keyboard.
	 */
	private class KeyPressed implements KeyListener
	{
		public void keyPressed(KeyEvent e)
		{
			// Reset before testing so a press without Ctrl clears a stale flag, for example one
			// left after focus moved while Ctrl was held.
			fControlKeyPressed = false;
			if (e.isControlDown())
			{
				fControlKeyPressed = true;
			}
			if ((e.getKeyCode() == KeyEvent.VK_DOWN) || (e.getKeyCode() == KeyEvent.VK_UP))
			{
				fMousePressed = false;
			}
			else
			{
				fMousePressed = true;
			}

			// The activation key is consumed so the table does not act on it too, and the viewer
			// is refreshed at once even though the selection did not change.
			if ( KeyboardAccessDefinitions.isSingleClickKey(e) )
			{
				e.consume();			
				changeVisualizerView();	
			}
			else if(KeyboardAccessDefinitions.isRightClickKey(e))//pop-up-context-menu
			{				
				int column = fTraceDataTable.getSelectedColumn();
				
				JTableHeader aHeader = fTraceDataTable.getTableHeader();
				if(column >= 0 && aHeader instanceof TooltipSavyContextMenuJTableHeader)
				{
					TooltipSavyContextMenuJTableHeader durationHeader = (TooltipSavyContextMenuJTableHeader) aHeader;
					TableColumnModel model = aHeader.getColumnModel();
					TableColumn tableColumn = model.getColumn(column);
						
					String headerValue = (String) tableColumn.getHeaderValue();
					if(durationHeader.isDurationColumn(headerValue)){
						Rectangle headerRect = aHeader.getHeaderRect(column);
						Point p = new Point(headerRect.x + headerRect.width / 2, headerRect.y + headerRect.height / 2);
						
						ExtendedJMenu aMenu = durationHeader.IContextualMenuProvider_getContextualMenu(p);
						
						WilyMenuAccessibilityHelper aHelper = new WilyMenuAccessibilityHelper(aMenu);
						aHelper.showPopup(aHeader, p.x, p.y);
					}
				}								
			}
		}

		public void keyReleased(KeyEvent e)
		{
			// Only releasing Ctrl itself clears the flag; releasing another key while Ctrl is
			// still held keeps it.
			if (e.getKeyCode() == KeyEvent.VK_CONTROL)
			{
				fControlKeyPressed = false;
			}
			// The release and typed events of the activation key are consumed as well, so no part
			// of that keystroke reaches the table's default handling.
			if ( KeyboardAccessDefinitions.isSingleClickKey(e) )
			{
				e.consume();	
			}
		}

		public void keyTyped(KeyEvent e)
		{
			if ( KeyboardAccessDefinitions.isSingleClickKey(e) )
			{
				e.consume();	
			}
		}
	}
	
	/**
	 * Returns null when no row is selected or when more than one row is selected. The view row is
	 * mapped through the sorter, so view row 0 of a sorted table may read model entry 5.
	 */
	public TransactionTraceData getSingleSelectedTransactionTraceHeaderOrNull()
	{
		TransactionTraceData ttd;
		int selectedRow = fTraceDataTable.getSelectedRow();
		if (selectedRow >= 0)
		{
			if (fTraceDataTable.getSelectedRows().length <= 1)
			{
				int selected = fTableSorter.getSortIndex(selectedRow);
				ttd = fTransactionTraceDataModel.getTransactionTraceData(selected);
				
				return ttd;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null, not an empty array, when nothing is selected or the model is empty. Entries
	 * follow the selection's view order, each mapped to its model index.
	 */
	public TransactionTraceData[] getTransactionTraceDataHeaders()
	{
		int[] selectedRows = fTraceDataTable.getSelectedRows();
		
		if(selectedRows.length == 0 || fTransactionTraceDataModel.getTransactionTraceDataCount() == 0)
			return null;

		TransactionTraceData[] ttd = new TransactionTraceData[selectedRows.length];
		
		for(int i = 0; i < selectedRows.length; i++)
		{
			int index = fTableSorter.getSortIndex(selectedRows[i]); 
			ttd[i] = fTransactionTraceDataModel.getTransactionTraceData(index);
		}
		
		return ttd;
	}
	
	/**
	 * Called from the event pump, never from the Swing thread, because
	 * SwingUtilities.invokeAndWait throws there. The header read runs on the Swing thread, the
	 * body lookup runs on the calling thread, and the original cursor is restored in finally on
	 * every path. It returns an empty array when there are no headers and on either failure.
	 */
	public TransactionTraceData[] getTransactionTraceDataBodies()
	{
		Cursor cursor = getCursor();
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			int[] selectedRows = fTraceDataTable.getSelectedRows();
			// Final so the Swing-thread runnable can fill it; invokeAndWait guarantees the filling
			// has finished before the size check below.
			final List headers = new ArrayList();
			if (selectedRows.length > 0)
			{
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							TransactionTraceData[] headerList = getTransactionTraceDataHeaders();
							if (headerList != null)
							{
								headers.addAll(Arrays.asList(headerList));
							}
						}
				    });
				}
				catch (InterruptedException e)
				{
					this.getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
				}
				catch (InvocationTargetException e)
				{
					this.getGenericServices().IGenericServices_getModuleFeedback().verbose(e.getCause());
				}
			}

			if(headers.size() == 0)
				return new TransactionTraceData[0];
			try
			{
				TransactionTraceData[] ttd = fTransactionBodiesList.getTransactionTraceBodies(
						(TransactionTraceData[])headers.toArray(new TransactionTraceData[headers.size()]));
				return ttd;
			}
			catch (ConnectionException e)
			{
				this.getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
				// A lost connection logs the error and shuts the UI down asynchronously, while
				// this call still returns an empty array.
				fTransactionTracerUserInterface.getThornhillUserInterface().exitAsync();
			}
			catch (QueryException e)
			{
				this.getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
				// A query failure, including a per-trace error turned into QueryException by the
				// cache, gives a localized error dialog and an empty array.
				JOptionPane.showMessageDialog(this, fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("ITTTransactionQueryError"));
			}
			return new TransactionTraceData[0]; 
		}
		finally
		{
			setCursor(cursor);
		}
	}

	public boolean isRowSelected()
	{
		return fTraceDataTable.getSelectedRow() >= 0;
	}

	/**
	 * Registers on the sorter's selection model installed by initUI; a listener added to an
	 * earlier model would never fire.
	 */
	public void addListSelectionListener(ListSelectionListener listener)
	{
		fTraceDataTable.getSelectionModel().addListSelectionListener(listener);
	}

	public TransactionTraceDataModel getTransactionTraceDataModel()
	{
		return fTransactionTraceDataModel;
	}
	
	protected TransactionTracerUserInterface getTransactionTracerUserInterface()
	{
		return fTransactionTracerUserInterface;
	}
		
	/**
	 * Registers itself with the model in its constructor. It rewrites the status text with the
	 * model's current total after each insertion or removal; for example, a total of 42 is passed
	 * as "42" into the localized loading message. Clamping notices are ignored.
	 */
	private class TransactionTraceDataModelListener implements ITransactionTraceDataModelListener
	{
		private TransactionTraceDataModel fDataModel;
		    
			public TransactionTraceDataModelListener(TransactionTraceDataModel transactionTraceDataModel)
			{
			   transactionTraceDataModel.addTransactionTraceDataModelListener(this);
			   fDataModel = transactionTraceDataModel;
			}
			
			void teardown()
			{
		      fDataModel.removeTransactionTraceDataModelListener(this);
			}
			
			public void ITransactionTraceDataListener_clampingThresholdExceeded(TransactionTraceDataModel dataModel, int clampingThreshold) 
		    { 
		    }
			
			public void ITransactionTraceDataListener_newDataInserted(TransactionTraceDataModel dataModel, int startIndex, int endIndex)
		    {

			   fSimpleStatusBar.setStatusText(fGenericServices.IGenericServices_getStringLocalizer().
					   				 IStringLocalizer_getFormattedLocalizedString(
					   				 "ITTLoadingStatusBarText", 
					   				 Integer.toString(dataModel.getTransactionTraceDataCount())));
			}
			
			public void ITransactionTraceDataListener_dataRemoved(TransactionTraceDataModel dataModel, int start, int end )
		    {
			  fSimpleStatusBar.setStatusText(fGenericServices.IGenericServices_getStringLocalizer().
						 				 IStringLocalizer_getFormattedLocalizedString(
						 				 "ITTLoadingStatusBarText", 
						 				 Integer.toString(dataModel.getTransactionTraceDataCount())));
			}
	};

	/**
	 * Adds a status bar at SOUTH that listens to both the controller and the data model; teardown
	 * removes both registrations so neither keeps a reference to the bar.
	 */
	private class ControllerComponents 
	{
		private TransactionTraceController fController;
		private StatusBar fStatusBar;
		
		public ControllerComponents(TransactionTraceController controller,TransactionTraceControllerActions controllerActions)
		{
			this.fController = controller;
			fStatusBar = new StatusBar(fGenericServices,fController,controllerActions);
			add(fStatusBar,BorderLayout.SOUTH);

			this.fController.addTransactionTraceControllerListener(fStatusBar);
			fTransactionTraceDataModel.addTransactionTraceDataModelListener(fStatusBar);
		}
		
		public void teardown()
		{
			fTransactionTraceDataModel.removeTransactionTraceDataModelListener(fStatusBar);
			this.fController.removeTransactionTraceControllerListener(fStatusBar);
			fStatusBar = null;
			fController = null;
		}
	}

	TransactionTraceViewController getViewController()
	{
		return fViewController;
	}
	
	/**
	 * Caches full traces by event ID. It registers with the data model in its constructor, so
	 * every constructor assigns fTransactionTraceDataModel before creating it.
	 */
	private class TransactionBodiesList implements ITransactionTraceDataModelListener
	{
	    private final Map fTransactions = new HashMap();
	    
		 public TransactionBodiesList()
		 {
			 fTransactionTraceDataModel.addTransactionTraceDataModelListener(this);
		 }
		 
		 /**
		  * Synchronized with dataRemoved so the cache cannot be cleared halfway through a lookup.
		  * File-loaded models return the headers unchanged. Otherwise cached IDs are filled
		  * directly and the rest are fetched in one getEventData call. For example, with headers
		  * [A, B, C] and A cached, only B and C are requested, and they fill positions 1 and 2.
		  */
		 public synchronized TransactionTraceData[] getTransactionTraceBodies(TransactionTraceData[] headers) 
		 	throws ConnectionException, QueryException
		 {
			 //If we have been loaded from a file, skip the retrieval and simply
			 //return the header information
			 if(fTransactionTraceDataModel.isLoadedFromFile())
			 {
				return headers; 
			 }
			 
			 
			 TransactionTraceData[] bodies = new TransactionTraceData[headers.length];
			 Map tracesToRetrieve = new HashMap();

			 for (int i = 0; i < headers.length; i++)
			 {
				TransactionTraceData traceData = headers[i];
				// A null header leaves a null slot in the result at that position.
				if (traceData != null){
					String traceID = traceData.getEventID();
									
					traceData = (TransactionTraceData) fTransactions.get(traceID);
					if (traceData == null)
					{
						// Maps each missing ID to its position. If an ID appears twice, only its
						// last position is kept, so the earlier slot stays null.
						tracesToRetrieve.put(traceID, new Integer(i));
					}
					else
					{
						bodies[i] = traceData;
					}
				}
			 }
			 
			 // The server returns a map from ID to either a trace or an Exception. Any Exception
			 // aborts the whole call, and bodies fetched before it in this loop stay cached.
			 if (tracesToRetrieve.size() > 0)
			 {
				String[] ids = (String[]) tracesToRetrieve.keySet().toArray(new String[tracesToRetrieve.size()]);
				Map fullTraces = fTransactionTracerUserInterface.getEventManager().getEventData(ids);

				Iterator iter = fullTraces.entrySet().iterator();
				while (iter.hasNext())
				{
				   Map.Entry entry = (Map.Entry)iter.next();
				   String id = entry.getKey().toString();
				   int index = ((Integer)tracesToRetrieve.get(id)).intValue();
				   String eventType = headers[index].getEventType();
				   
				   if(!(entry.getValue() instanceof TransactionTraceData))
				   {
					   Exception e = (Exception)entry.getValue();
					   throw new QueryException(e);
				   }  
				   
				   TransactionTraceData body = (TransactionTraceData) entry.getValue();
				   // Each fetched body gets its header's event type and its ID as root parameters
				   // before it is cached, so cached and fresh bodies look the same.
				   body.getRootComponent().setParameterValue("Trace Type", eventType);
				   body.getRootComponent().setParameterValue("Trace ID", id);
				   fTransactions.put(id, body);
				   bodies[index] = body;
				}
			 }
			 return bodies;
		 }
	 
		 void teardown()
		 {
			 fTransactionTraceDataModel.removeTransactionTraceDataModelListener(this);
			 fTransactions.clear();
		 }
	 
		 public void ITransactionTraceDataListener_clampingThresholdExceeded(
				TransactionTraceDataModel dataModel, int clampingThreshold)
		 {
		
		 }
	
		 public void ITransactionTraceDataListener_newDataInserted(
				TransactionTraceDataModel dataModel, int startIndex, int endIndex)
		 {	
		
		 }
	
		 /**
		  * Clears the whole cache on any removal, whatever the range, so no body outlives its
		  * header.
		  */
		 public synchronized void ITransactionTraceDataListener_dataRemoved(
				TransactionTraceDataModel dataModel, int startIndex, int endIndex)
		{
			fTransactions.clear();
		}   
	}
	
	/**
	 * A table header that treats columns as durations when their header text equals one of three
	 * localized unit labels. For those columns it offers a unit menu and a tooltip.
	 */
	private class TooltipSavyContextMenuJTableHeader extends JTableHeader implements IContextualMenuProvider
	{
		  private static final long serialVersionUID = -5856787601086010845L;
		  private List<String> fDurationHeaders;  //headers that are duration columns
		  private String fDurationMicros; 
		  private String fDurationMillis;
		  private String fDurationSeconds;

		/**
		 * The renderer shares this header's label list, so both recognise the same duration
		 * columns.
		 */
		public TooltipSavyContextMenuJTableHeader(TableColumnModel colModel)
		{
			super(colModel);
			initDurationHeaders();
			this.setDefaultRenderer(new DurationHeaderRenderer(this.fDurationHeaders));
		}
		
		public TooltipSavyContextMenuJTableHeader()
		{
		   initDurationHeaders();	
		}

		private void initDurationHeaders()
		{
			fDurationHeaders = new ArrayList<String>();
			fDurationMicros = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(KThornhillConsoleStringsKeys.durationColmicros);
			fDurationMillis = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(KThornhillConsoleStringsKeys.durationColms);
			fDurationSeconds = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(KThornhillConsoleStringsKeys.durationColseconds);
			
			fDurationHeaders.add(fDurationMicros);
			fDurationHeaders.add(fDurationMillis);
			fDurationHeaders.add(fDurationSeconds);
		}

		/**
		 * Scans the header rectangles from left to right and returns the first one containing the
		 * point, or -1 when none does.
		 */
		private int getColumn(JTableHeader th, Point p)
		{
		  TableColumnModel model = th.getColumnModel();
				
		  for(int col = 0; col < model.getColumnCount(); col++)
		  {	
			if( th.getHeaderRect(col).contains(p) ) 
			{
			  return col;
			}
		  }
		  return -1;
		}
		    
		private boolean isDurationColumn(String headerValue)
		{
			return this.fDurationHeaders.contains(headerValue);		   
		}
		    
		/**
		 * Builds a menu of the three units and ticks the one whose label matches the column's
		 * current header. For example, a header showing the milliseconds label ticks only the
		 * milliseconds item. Each item's action gets the header, column, viewer and table so it
		 * can switch units. Columns that are not durations get null.
		 */
		public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point point)
		{
			final JTableHeader th = this;
				   
			//Find out which column we are on
			int column = getColumn(th, point);
					
			JCheckBoxMenuItem microSecondsItem = null, milliSecondsItem = null, secondsItem = null; 
		
			TableColumnModel model = th.getColumnModel();
			TableColumn tableColumn = model.getColumn(column);
		
			String headerValue = (String) tableColumn.getHeaderValue();
			tableColumn.setHeaderValue(headerValue);
		
			if(isDurationColumn(headerValue))
			{
				
			  ExtendedJMenu linksMenu = new ExtendedJMenu();
		      microSecondsItem =  new JCheckBoxMenuItem(KThornhillConsoleStringsKeys.durationColmicros, headerValue.equals(fDurationMicros));
		      milliSecondsItem =  new JCheckBoxMenuItem(KThornhillConsoleStringsKeys.durationColms,     headerValue.equals(fDurationMillis));
			  secondsItem = 	  new JCheckBoxMenuItem(KThornhillConsoleStringsKeys.durationColseconds,headerValue.equals(fDurationSeconds));
				
			  // The item's text is read before setAction, which can reconfigure the item from the
			  // action.
			  microSecondsItem.setAction(fTransactionTracerUserInterface.getTimeUnitsChangeAction(th, tableColumn, microSecondsItem.getText(), fViewController, fTraceDataTable));
			  milliSecondsItem.setAction(fTransactionTracerUserInterface.getTimeUnitsChangeAction(th, tableColumn, milliSecondsItem.getText(), fViewController, fTraceDataTable));
			  secondsItem.setAction(fTransactionTracerUserInterface.getTimeUnitsChangeAction(th, tableColumn, secondsItem.getText(), fViewController, fTraceDataTable));
		
			  linksMenu.add(microSecondsItem);
			  linksMenu.add(milliSecondsItem);
			  linksMenu.add(secondsItem);
			  return linksMenu;
			}
			else
				return null;
		}
			  
		/**
		 * Gives duration columns a localized tooltip formatted by ToolTipFactory; other columns
		 * return null, which shows no tooltip.
		 */
		public String getToolTipText(MouseEvent event)
		{
			final JTableHeader th = this;
					
			java.awt.Point point = event.getPoint();		
			int column = getColumn(th, point);
					
			TableColumnModel model = th.getColumnModel();
			TableColumn tableColumn = model.getColumn(column);
					
			String headerValue = (String) tableColumn.getHeaderValue();
			String tipTextHtml = null;
		
			if (isDurationColumn(headerValue))
			{
			  String toolTip = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(
		 			  													 "ITTDurationColumnTooltip");
			  tipTextHtml = ToolTipFactory.getFormattedToolTipText("SansSerif", toolTip, "\n");	
			}
			return tipTextHtml;
		}
	}	
		
	/**
	 * Renders every header cell with this one shared component, centred, using the header's
	 * colours and font and the UI's header cell border.
	 */
	class DurationHeaderRenderer extends DefaultTableCellRenderer
	{
	  List <String> fDurationHeaders;
	
	  public DurationHeaderRenderer(List <String> durationHeaders)
	  {
	    super();
		setHorizontalAlignment(SwingConstants.CENTER);
		fDurationHeaders = durationHeaders;
	  }
		    
	  public Component getTableCellRendererComponent(JTable customTable, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	  {
		// Inherit the colors and font from the header component if there is one
		if (customTable != null)
		{
			javax.swing.table.JTableHeader tHeader = customTable.getTableHeader();
				
			if (tHeader != null)
			{
			  setForeground(tHeader.getForeground());
			  setBackground(tHeader.getBackground());
			  setFont(tHeader.getFont());
			}
		}
		    
		if (value == null)
		{
		  this.setText("");
		}
		else
		{
		  setText(value.toString());
		}
				
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	  }
	   
	  /**
	   * Colours the text blue only when it matches a duration label, marking the columns whose
	   * units can be changed.
	   */
	  public void paint(Graphics g)
	  {
		if ((this.getText() != null) && (fDurationHeaders.contains(this.getText())))
		{
		  setForeground(Color.BLUE);
		  super.paint(g);
		}
		else
		{
		  super.paint(g);
		}
	  }
	}
}
