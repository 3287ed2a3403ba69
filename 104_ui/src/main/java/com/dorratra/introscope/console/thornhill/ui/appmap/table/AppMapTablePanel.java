/*
 * Shows, below an application map, a table of metrics, database alerts or agent resource metrics
 * for whichever graph node, edge or connector is selected. Three table, sorter and model trios are
 * built once in the constructor, and after construction the fields fTable, fTableSorter,
 * fTableModel and fPane point at the trio now on screen, switched by setMetricsTable,
 * setAlertsTable and setResourceMetricsTable. A selection change reaches the inner display action,
 * which clears the table, closes running queries, picks a trio from the selected object's type and
 * attributes, then starts an asynchronous metric query whose results flow into that trio's model.
 * Query result sets are created and closed under one lock. initialize must be called with the
 * owning viewer before selections, the close button or resource queries are used.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.event.TSEAnyChangeCoalescingAdapter;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;
import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.introscope.application.common.BackendTypeMetricSpecifier;
import com.dorratra.introscope.application.common.BusinessTransactionTypeMetricSpecifier;
import com.dorratra.introscope.application.common.FrontendTypeMetricSpecifier;
import com.dorratra.introscope.application.common.frontend.IFrontendApplicationManager;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.DatabaseVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.metricdata.ResourceAlertsDataReceiver;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.AWrappedTSMapObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapConnector;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapEdge;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapNode;
import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapUtil;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.LocMapAlertMetricContextualMenu;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel with a header strip at NORTH (selected object name on the left, jump label and close
 * button on the right) and the current table's scroll pane at CENTER.
 */
public class AppMapTablePanel
  extends JPanel
{
  private static final long serialVersionUID = 8318809862785198037L;

  // UI components
  private JTable             fTable;
  /**
   * Each of these three tables is built once; fTable above only aliases one of them, whichever
   * set*Table call ran last.
   */
  private JTable            fMetricsTable;
  private JTable             fAlertsTable;
  private JTable            fResourceMetricsTable;
  /**
   * Scroll pane of the table now shown; while it is shown, the other two panes are removed from
   * the panel.
   */
  private JScrollPane        fPane;
  private JScrollPane       fAlertsPane;
  private JScrollPane     fMetricsPane;
  private JScrollPane fResourceMetricsPane;
  private JLabel             fSelectedComponentLabel;
  private JButton            fCloseButton;
  
  /**
   * fTableModel aliases the model of the shown table; the three fields below keep their own model
   * for the panel's lifetime.
   */
  private AppMapTableModel            fTableModel;
  private AppMapPhysicalTableModel     fMetricTableModel;
  private AppMapCatalystAlertsTableModel fAlertTableModel;
  private AppMapResourceMetricsTableModel fResourceMetricsTableModel;
  
  /**
   * fTableSorter aliases the shown table's sorter. Sorters sit between model and table, so a view
   * row must be mapped through getSortIndex before a model is asked for that row's data.
   */
  private TableSorter_v2  fTableSorter;
  private TableSorter_v2  fAlertTableSorter;
  private TableSorter_v2   fMetricsTableSorter;
  private TableSorter_v2  fResourceMetricsTableSorter;
  
  /**
   * Returned by getSelectionAction; its selection callbacks switch tables and start queries.
   */
  private AppMapTableDisplayAction       fDisplayAction;
  private TypeViewerHelper fHelper;

  private IModuleFeedbackChannel fFeedback;
  /**
   * Result sets of the running metrics query and the running resource query; both are assigned and
   * closed only while holding fLock.
   */
  private AsyncMetricDataResultSet fResultSet;
  private AsyncMetricDataResultSet fResourceMetricsResultSet;
  /**
   * Range used by every query built here; a live range also enables the metrics table's
   * right-click menu and makes resource receivers live.
   */
  private HistoricalQueryRange      fHistoricalQueryRange;
  private HistoricalQueryRange      fHistoricalQueryAlertRange;
  
  /**
   * Selector values for setupQuery, choosing which type specifier wraps the OR of the given paths.
   */
  private static final int kFrontendType = 0;
  private static final int kBusinessType = 1;
  private static final int kBackendType = 2;

  // Our parent.
  private AAppMapTypeViewer fMap;
  /**
   * Graph object whose data the table last started showing; null after a clear, a null selection
   * or a range change.
   */
  private TSEObject fMapObjectLastDisplayedInTable;
  
  /**
   * Hint label whose text changes with the table shown; typed as JComponent but created as a
   * JLabel, which the casts in the set*Table methods rely on.
   */
  private JComponent fJumpLabel;
  /**
   * addClickHandler replaces both menu fields each time it runs, and the metrics key listener
   * replaces fContextualMenu again on each right-click key.
   */
  private AppMapTableContextualMenu fContextualMenu;
  private LocMapAlertMetricContextualMenu fAlertsTableContextualMenu;
  /**
   * True only while the resource indicator of a node was what got picked; reset at the start of
   * every setContextObject.
   */
  private Boolean fIsResourcesNodeSelected = Boolean.FALSE; 
  /**
   * Guards the two result-set fields between the async query runnables and closeQuery or tearDown.
   */
  private final Object fLock = new Object();
  /**
   * Latest alert status per metric prefix; access is synchronized on the map itself, not on fLock.
   */
  private Map<String, Integer> fResourceAlertStatusCache;
  
  /**
   * Builds all three tables first because setMetricsTable removes and adds their panes and needs
   * each one to exist. The jump label is created before setMetricsTable sets its text. fMap stays
   * null until initialize runs.
   */
  public AppMapTablePanel(TypeViewerHelper helper)
  {
    super();
    setLayout(new BorderLayout());
    // Zero minimum and preferred sizes let an enclosing layout shrink the panel to nothing.
    this.setMinimumSize(new Dimension(0, 0));
    this.setPreferredSize(new Dimension(0, 0));

    fHelper = helper;

    fFeedback = fHelper.getFeedback();
    fResourceAlertStatusCache = new HashMap<String, Integer>();
    // create all the tables
    makeMetricsTable();
    makeCatalystAlertsTable();
    makeResourceMetricsTable();
    fJumpLabel = new JLabel(Messages.getString("AppMapTablePanel.JumpToBrowseTreeLabel"));
    fJumpLabel.setFont(new Font(getFont().getFamily(), Font.ITALIC, 11));
    fJumpLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

    fSelectedComponentLabel = new JLabel();
    AccessibilityUtils.setWilyOnFocusBorder(fSelectedComponentLabel, true);
    fSelectedComponentLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    
    // close button
    
    Icon closeButtonIcon = fHelper.getUserInterfaceServices().getGenericServices().IGenericServices_getImageBroker().getImageIcon("DiagramBannerCloseIcon");  //$NON-NLS-1$
    fCloseButton = new JButton();
    fCloseButton.setToolTipText(Messages.getString("AppMapTablePanel.CloseTableButton"));  //$NON-NLS-1$
    fCloseButton.setAction(new AbstractAction("", closeButtonIcon)  //$NON-NLS-1$
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        // Delegates to the owning viewer, so this action needs initialize to have set fMap first.
        fMap.toggleLocationsTable();
      }
    });
    fCloseButton.getAction().putValue(AbstractAction.SHORT_DESCRIPTION, Messages.getString("AppMapTablePanel.CloseTableButton"));  //$NON-NLS-1$
    fCloseButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    AccessibilityUtils.setWilyOnFocusBorder(fCloseButton, true);
    
    // assemble components
    
    JPanel rightPan = new JPanel();
    rightPan.setLayout(new BorderLayout());
    AccessibilityUtils.setWilyOnFocusBorder(fJumpLabel);
    rightPan.add(fJumpLabel, "Center");  //$NON-NLS-1$
    rightPan.add(fCloseButton, "East");  //$NON-NLS-1$
    
    // Header strip: selected-object label on the west, jump label and close button on the east.
    JPanel pan = new JPanel();
    pan.setLayout(new BorderLayout());
    pan.add(rightPan, "East");  //$NON-NLS-1$
    pan.add(fSelectedComponentLabel, "West");  //$NON-NLS-1$

    add(pan, "North");  //$NON-NLS-1$
    
    fDisplayAction = new AppMapTableDisplayAction();
    // Starts with the metrics trio current, which also puts its pane at the centre of the panel.
    setMetricsTable();
    
     // Both ranges start as a live range from now; setHistoricalRange later replaces only
     // fHistoricalQueryRange.
     fHistoricalQueryRange = HistoricalQueryRange.getNowIntoTheFuture();
     fHistoricalQueryAlertRange = HistoricalQueryRange.getNowIntoTheFuture();
     
    setFocusable(false);
    revalidate();
  }


  /**
   * Must run before any selection reaches the display action, before the close button is clicked,
   * and before isTableAlreadyDisplayedForObject can reach its last test, since all of them
   * dereference fMap.
   */
  public void initialize(AAppMapTypeViewer map)
  {
    fMap = map;
  }
  
  
  /**
   * Compares user objects with equals, not graph objects by identity, so a different node whose
   * user object equals the last one's still counts as displayed. The viewer must also report the
   * table as shown. Returns false after any clear, since fMapObjectLastDisplayedInTable is then
   * null.
   */
  public boolean isTableAlreadyDisplayedForObject(TSEObject graphObject)
  {
    if (graphObject != null
        && (graphObject.getUserObject() != null)
        && (fMapObjectLastDisplayedInTable != null) 
        && (fMapObjectLastDisplayedInTable.getUserObject() != null)
        && (graphObject.getUserObject().equals(fMapObjectLastDisplayedInTable.getUserObject()))
        && (fMap.isLocationsTableDisplayed()))
    {
      // table is already displayed for this object
      return true;
    }
    return false;
  }

  
  public TSEObject getMapObjectLastDisplayedInTable()
  {
    return fMapObjectLastDisplayedInTable;
  }


  /**
   * Routes to the display action, so callers get the same clear, close and query sequence as a map
   * selection.
   */
  public void setContextObject(TSEObject graphObject)
  {
    if ( fDisplayAction != null )
    {
      fDisplayAction.setContextObject(graphObject);
    }
  }

  /**
   * Attaches the mouse handler for one table. The parameters shadow the same-named fields, so the
   * listener stays bound to the table, sorter and model it was built for even after the panel
   * switches its current trio. Both contextual menu fields are replaced on each call.
   */
  private void addClickHandler(final JTable fTable, final TableSorter_v2 fTableSorter, final AppMapTableModel fTableModel)
  {
    fContextualMenu = new AppMapTableContextualMenu(this);
    fAlertsTableContextualMenu = new LocMapAlertMetricContextualMenu(this, fHelper);
    fTable.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // A click below the last row hits no row.
        if (fTable.rowAtPoint(e.getPoint()) < 0)
        {
          return;
        }
         
        // CATALYSTMODEL rows go to the else branch; any other model type is treated as metric
        // rows.
        if (!fTableModel.getModelType().equals(AppMapTableModel.ModelType.CATALYSTMODEL))
        {
          // The right-click menu opens only for a live range; in a historical range a right-click
          // falls through to the double-click check instead.
          if ((e.getButton() == MouseEvent.BUTTON3) && (fHistoricalQueryRange.isLive()) )
          {
            // Get JT cell as target of contextual menu
            int selectedRow = fTable.rowAtPoint(e.getPoint());
            // View row to model row: with a sorter, getSortIndex maps the sorted position back, so
            // screen row 0 may be model row 5 after a re-sort; without a sorter the row is used as
            // is.
            int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(selectedRow) : selectedRow;
            
            // Row data is read from the metrics model field, not from the model parameter.
            MetricPrefix metricPrefix = fMetricTableModel.getDataForRow(unsortedRow).getMetric().getMetricPrefix();
            // Only prefixes accepted by the location map get a menu; the row is selected first so
            // the highlighted row matches the menu's jump target.
            if (LocMapUtil.isValidForLocationMap(metricPrefix))
            {
              fTable.setRowSelectionInterval(selectedRow,selectedRow);
              fContextualMenu.setJumpTarget(metricPrefix);
              JPopupMenu popup = fContextualMenu.getContextualMenup().getPopupMenu();
              popup.show(AppMapTablePanel.this, e.getX(), e.getY());
            }
          }
          else if (e.getClickCount() == 2)
          {
            int selectedRow = fTable.rowAtPoint(e.getPoint());
            int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(selectedRow) : selectedRow;
            
            // A double-click here only checks the row's prefix with HyperlinkHelper and shows a
            // warning dialog when the check fails.
            MetricPrefix metricPrefix = fMetricTableModel.getDataForRow(unsortedRow).getMetric().getMetricPrefix();
            
            boolean isHyperlinkValid = false;
            {
                isHyperlinkValid = HyperlinkHelper.isHyperlinkValid(fHelper, metricPrefix);
            }
            
            if (!isHyperlinkValid)
            {
              // show error message that link is invalid
              
              JOptionPane.showMessageDialog(null,
                                            Messages.getString("AppMapTablePanel.UnmountedAgentDetected"), //$NON-NLS-1$
                                            Messages.getString("AppMapTablePanel.WarningDialogTitle"), //$NON-NLS-1$1
                                            JOptionPane.WARNING_MESSAGE);
            }
          }
        }
        else
        {
          if (e.getButton() == MouseEvent.BUTTON3)
          {
            // Hands the row's alert source and URL to the alerts menu before showing it at the
            // click point.
            int selectedRow = fTable.rowAtPoint(e.getPoint());
            int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(selectedRow) : selectedRow;

            String alertSource = AppMapTablePanel.this.fAlertTableModel.getAlertSource(unsortedRow);
            String url = AppMapTablePanel.this.fAlertTableModel.getAlertUrl(unsortedRow);
            AppMapTablePanel.this.fAlertsTableContextualMenu.setAlertSourceAndUrl(alertSource, url);
            
            JPopupMenu popup = AppMapTablePanel.this.fAlertsTableContextualMenu.getContextualMenu().getPopupMenu();
            popup.show(AppMapTablePanel.this, e.getX(), e.getY());

          }
          else if (e.getClickCount() == 2)
          {
            int selectedRow = fTable.rowAtPoint(e.getPoint());
            int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(selectedRow) : selectedRow;

            String url = AppMapTablePanel.this.fAlertTableModel.getAlertUrl(unsortedRow);
            // A null or empty URL makes the double-click do nothing.
            if (url != null && !url.isEmpty())
            {
              try
              {
                URI uri = URI.create(url);
                // Opens the system browser through java.awt.Desktop; an IOException shows an error
                // dialog and is also reported on the feedback channel.
                Desktop.getDesktop().browse(uri);
              }
              catch (IOException ex)
              {
                JOptionPane.showMessageDialog(
                     null, 
                     Messages.getString("LocMapAlertMetricPanel.CannotLaunchInternetBrowserExplanatoryMessage"), //$NON-NLS-1$
                     Messages.getString("LocMapAlertMetricPanel.CannotLaunchInternetBrowserMessageType"), //$NON-NLS-1$
                     JOptionPane.ERROR_MESSAGE);

                AppMapTablePanel.this.fHelper.getFeedback().error(String.format("Error in launching browser (%s)", ex.getLocalizedMessage())); //$NON-NLS-1$
              }
            }
          }
        }
      }
    });
  }

  /**
   * Installs cell renderers per value class on one table. Each renderer maps the view row to the
   * model row with the given sorter and asks the given model for tooltip text, so tooltips and
   * colours follow the data after a re-sort. A new renderer object is created for each painted
   * cell.
   */
  protected void configureHeaderTableSizings(final JTable fTable, final TableSorter_v2 fTableSorter, 
      final AppMapTableModel fTableModel)
  {
    fTable.setDefaultRenderer(String.class, new TableCellRenderer()
    {
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex)
      {
        final int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(row) : row;
        String val = (String) value;
        TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer();
        JComponent answer = (JComponent) rend.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, columnIndex);
        val = fTableModel.getTooltipAt(unsortedRow, columnIndex);
        // Only a non-empty model tooltip is set on the cell.
        if (!StringUtils.isEmpty(val))
          answer.setToolTipText(val);
        return answer;
      }
    });

    fTable.setDefaultRenderer(Long.class, new TableCellRenderer()
    {
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex)
      {
        final int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(row) : row;
        Long val = (Long) value;
        TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer();
        rend.setHorizontalAlignment(SwingConstants.RIGHT);
        JComponent answer = (JComponent) rend.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, columnIndex);
        String stringVal = fTableModel.getTooltipAt(unsortedRow, columnIndex);
        // Unlike the String renderer, the tooltip is set even when the model returns null or empty
        // text.
        answer.setToolTipText(stringVal);
        // A non-null model colour replaces the cell background; null keeps the renderer's own
        // background.
        Color backgroundColor = fTableModel.getBackgroundColorAt(unsortedRow, columnIndex);
        if (backgroundColor != null)
        {
          rend.setBackground(backgroundColor);
        }
        return answer;
      }
    });

    fTable.setDefaultRenderer(Date.class, new TableCellRenderer()
    {
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex)
      {
        final int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(row) : row;
        Date val = (Date) value;
        TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer()
        {
          private static final long serialVersionUID = -8284073505927681696L;

          // The tooltip is computed when Swing asks for it, from the model row and column captured
          // at render time.
          @Override
          public String getToolTipText()
          {
            return fTableModel.getTooltipAt(unsortedRow, columnIndex);
          }
        };
        rend.setHorizontalAlignment(SwingConstants.RIGHT);
        JComponent answer = (JComponent) rend.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, columnIndex);

        return answer;
      }
    });
    // Locations models get shaded alert cells; every other model type gets icon cells.
    if (fTableModel.getModelType().equals(AppMapTableModel.ModelType.LOCATIONSMODEL))
      fTable.setDefaultRenderer(AlertType.class, new AlertType.AlertTypeTableShadedCellRenderer(fTableModel, fTableSorter));
    else
      fTable.setDefaultRenderer(AlertType.class, new AlertType.AlertTypeTableIconCellRenderer(fTableModel, fTableSorter));

  }

  
  /**
   * Compares by reference, so an equal but different range object still closes running queries and
   * clears the table. Forgetting the last displayed object makes isTableAlreadyDisplayedForObject
   * report false afterwards. No new query starts here; the next selection uses the new range.
   */
  public void setHistoricalRange(HistoricalQueryRange historicalRange)
  {
    if (fHistoricalQueryRange != historicalRange)
    {
      closeQuery();      
      fMapObjectLastDisplayedInTable = null;
    }
    
    fHistoricalQueryRange = historicalRange;
  }
  
  public HistoricalQueryRange getHistoricalRange()
  {
    return fHistoricalQueryRange;
  }
  
  public AppMapTableDisplayAction getSelectionAction()
  {
    return fDisplayAction;
  }
  
  public AAppMapTypeViewer getOwnerTypeviewer()
  {
    return fMap;
  }

  protected TypeViewerHelper getHelper()
  {
    return fHelper;
  }
  
  /**
   * Builds one query for the agents of the named front-end, matching their resource metrics OR
   * their resource alert metrics. A connection failure or a name with no entry leaves the agent
   * array with zero elements and the query is still sent. The receiver feeds the resource metrics
   * model and is told whether the range is live.
   */
  protected void  setupResourcesTableData(String frontendName)
  {
    IFrontendApplicationManager fFrontendManager = fMap.getFrontendApplicationManager();
    AgentName[] agents = new AgentName[0];
    
    HashMap<String, List<AgentName>> frontendToAgentsMap  = new HashMap<String, List<AgentName>>();
    try
    {
      // Replaced only on success; after a ConnectionException the HashMap built above stays in
      // place.
      frontendToAgentsMap = fFrontendManager.getApplicationAgents();
    }
    catch (ConnectionException e)
    {
      fFeedback.error(Messages.getString("AppMapTablePanel.ConnectionExceptionMessage"));
      fFeedback.debug(Messages.getString("AppMapTablePanel.ConnectionExceptionMessage") + e.getMessage()); //$NON-NLS-1$
    }
    
    if (frontendToAgentsMap != null)
    {
      List<AgentName> list = frontendToAgentsMap.get(frontendName);
      if(list != null)
      {
        agents = list.toArray(new AgentName[0]);
      }
    }    
    
    IMetricSpecifier metricsSpecifier =  prepareResourceMetricsSpecifier(agents);
    IMetricSpecifier alertsSpecifier = prepareResourceAlertsSpecifier(agents);    
    // One OR specifier lets a single async result set carry both kinds of rows.
    IMetricSpecifier metricAndAlertsSpecifiers = new BooleanOrMetricSpecifier(new IMetricSpecifier[]{metricsSpecifier, alertsSpecifier});
    
    MetricDataQuery dataQuery = new MetricDataQuery(metricAndAlertsSpecifiers, fHistoricalQueryRange);
    ResourceAlertsDataReceiver dataReceiver = null;
    if(fHistoricalQueryRange.isLive())
    {
        dataReceiver = new ResourceAlertsDataReceiver(fHelper, fResourceMetricsTableModel, true);
    }
    else
    {
        dataReceiver = new ResourceAlertsDataReceiver(fHelper, fResourceMetricsTableModel, false);
    }
    
    executeResourceMetricsAndAlertsQuery(dataQuery, dataReceiver);
  }
  
  /**
   * Creates and registers the result set inside the runnable, under fLock, so closeQuery either
   * finds no set or finds the one this run created. Connection and session failures inside the
   * runnable are reported through feedback.
   */
  private void executeResourceMetricsAndAlertsQuery(final MetricDataQuery mdq, final ResourceAlertsDataReceiver dataReceiver)
  {
    final Runnable queryRunnable = new Runnable()
    {
      public void run()
      {
        try
        {
          synchronized(fLock)
          {
            fResourceMetricsResultSet = new AsyncMetricDataResultSet(fHelper.getMainPostOffice(), dataReceiver);
            fHelper.getMetricDataManager().executeAsyncQuery(fHelper.getSessionToken(), mdq, fResourceMetricsResultSet);
          }
        }
        catch (com.dorratra.isengard.messageprimitives.ConnectionException ce)
        {
          fFeedback.error(Messages.getString("AppMapTablePanel.ConnectionExceptionMessage")); //$NON-NLS-1$
          fFeedback.debug(Messages.getString("AppMapTablePanel.ConnectionExceptionMessage") + ce.getMessage());//$NON-NLS-1$
        }
        catch (IllegalSessionException ise)
        {
          fFeedback.error(Messages.getString("AppMapTablePanel.IllegalSessionExceptionMessage")); //$NON-NLS-1$
          fFeedback.debug(Messages.getString("AppMapTablePanel.IllegalSessionExceptionMessage") + ise.getMessage());//$NON-NLS-1$
        }
      }
    };

    try
    {
      // An interruption while handing the runnable to executeAsync is reported as an error.
      fHelper.executeAsync(queryRunnable);
    }
    catch (InterruptedException e)
    {
      fFeedback.error(Messages.getString("AppMapTablePanel.DebugQueryInterrupted") + e);  //$NON-NLS-1$
    }
  }
  
  /**
   * ORs one metric specifier for each pair of agent alert prefix and name from
   * kResourceAlertMetrics. The prefix set collapses agents that share a process URL without domain
   * into one prefix. Example: 3 distinct prefixes and 4 alert metric names give 12 specifiers. A
   * failing pair is reported and skipped; a failure outside the inner try makes the method return
   * null.
   */
  private IMetricSpecifier prepareResourceAlertsSpecifier(AgentName[] agents)
  {
    IMetricSpecifier specifier = null;
    
    try
    {
      Set<MetricPrefix> metricPrefixSet = new HashSet<MetricPrefix>();
      for (AgentName agentName :agents)
      {
        metricPrefixSet.add(MetricPrefix.getMetricPrefix("SuperDomain|Custom Metric Host (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)|Alerts|Triage Map Configurations|By Agent|" +  //$NON-NLS-1$
            agentName.getProcessURLWithoutDomain()));
      }
      
      Set<MetricSpecifier> metricSpecifiers = new HashSet<MetricSpecifier>();
      for (MetricPrefix metricPrefix :metricPrefixSet)
      {
        for(String resourceAlertMetric : AppMapResourceMetricsTableModel.kResourceAlertMetrics)
        {
          MetricSpecifier spec = null;
          
          try
          {
            // The clear-text metric name is turned into a regular expression before it is used for
            // matching.
            spec = new MetricSpecifier(metricPrefix, RegularExpressionBuilder.convertClearTextToRegExp(resourceAlertMetric));
            metricSpecifiers.add(spec);          
          }
          catch(Exception e)
          {
            fFeedback.error(e.getMessage());
          }
        }
      }
        
      specifier = new BooleanOrMetricSpecifier(metricSpecifiers.toArray(new MetricSpecifier[metricSpecifiers.size()]));
    
    }
    catch (Exception e)
    {
      fFeedback.error(Messages.getString("AppMapTablePanel.DebugQueryInterrupted") + e);  //$NON-NLS-1$
    }
    
    return specifier;
  }
  
  /**
   * Matches every metric directly under Agent Stats|Resources: that clear-text part is converted
   * to a regular expression and the appended ':(.*)' matches any metric name after it. Agents are
   * matched by name in any domain. Returns null if any construction step throws.
   */
  private IMetricSpecifier prepareResourceMetricsSpecifier(AgentName[] agents)
  {
    AgentMetricSpecifier agentMetricSpec = null;
    MetricSpecifier specifier = null;
    try
    {
      agentMetricSpec = 
        new AgentMetricSpecifier(RegularExpressionBuilder.convertClearTextToRegExp("Agent Stats|Resources") + ":(.*)"); //$NON-NLS-1$ //$NON-NLS-2$
      specifier = new MetricSpecifier(new MatchAllDomainSpecifier(), 
                                      BooleanOrAgentNameSpecifierIgnoringDomain.getAgentNameSpecifierIgnoringDomain(agents),
                                               agentMetricSpec);
    }
    catch (Exception e)
    {
      fFeedback.error(Messages.getString("AppMapTablePanel.DebugQueryInterrupted") + e);  //$NON-NLS-1$
    }

    return specifier;
  }
  
  /**
   * Starts the main metric query. Each path becomes an agent metric specifier; they are ORed,
   * wrapped by the type specifier chosen from frontendtype, then matched across every domain and
   * agent name. A non-live range turns on time aggregation of all results.
   */
  protected void setupQuery(String[]paths, int frontendtype)
  {
    try
    {
      IAgentMetricSpecifier[] specs = new IAgentMetricSpecifier[paths.length];
      for (int i = 0; i < paths.length; i++)
      {
        specs[i] = new AgentMetricSpecifier(paths[i]);
        fFeedback.debug(MessageFormat.format(Messages.getString("AppMapTablePanel.DebugAddedPath"), paths[i]));  //$NON-NLS-1$
      }
      IAgentMetricSpecifier typeMetricSpecifier = null;
      
      switch (frontendtype)
      {
        case kFrontendType:
          typeMetricSpecifier = new FrontendTypeMetricSpecifier(new BooleanOrAgentMetricSpecifier(specs));
          break;
          
        case kBusinessType:
          typeMetricSpecifier = new BusinessTransactionTypeMetricSpecifier(new BooleanOrAgentMetricSpecifier(specs));
          break;
          
        case kBackendType:
          typeMetricSpecifier = new BackendTypeMetricSpecifier(new BooleanOrAgentMetricSpecifier(specs));
          break;
      
        // Any value other than the three constants leaves typeMetricSpecifier null.
        default:
          break;
      }

      
      MetricSpecifier specifier = new MetricSpecifier(new MatchAllDomainSpecifier(), new MatchAllAgentNameSpecifierIgnoringDomain(), typeMetricSpecifier);
      final MetricDataQuery query = new MetricDataQuery(specifier, fHistoricalQueryRange);

      // configure data query for aggregated mode.
      if(!fHistoricalQueryRange.isLive())
      {
        query.setTimeAggregateAllResults(true);
      }

      Runnable runnable = new Runnable()
      {
        public void run()
        {
          try
          {
            synchronized (fLock)
            {
              // The metrics model is the receiver here, whichever trio is current when results
              // arrive.
              fResultSet = new AsyncMetricDataResultSet(fHelper.getMainPostOffice(), fMetricTableModel);
              fHelper.getMetricDataManager().executeAsyncQuery(fHelper.getSessionToken(), query, fResultSet);
            }
          }
          catch (com.dorratra.isengard.messageprimitives.ConnectionException ce)
          {
            fFeedback.error(Messages.getString("AppMapTablePanel.ConnectionExceptionMessage")); //$NON-NLS-1$
            fFeedback.debug(Messages.getString("AppMapTablePanel.ConnectionExceptionMessage") + ce.getMessage());//$NON-NLS-1$
          }
          catch (IllegalSessionException ise)
          {
            fFeedback.error(Messages.getString("AppMapTablePanel.IllegalSessionExceptionMessage")); //$NON-NLS-1$
            fFeedback.debug(Messages.getString("AppMapTablePanel.IllegalSessionExceptionMessage") + ise.getMessage());//$NON-NLS-1$
          }
        }
      };
      fHelper.executeAsync(runnable);
    }
    catch (Exception e)
    {
      // A failure while building the query is reported only at debug level.
      fFeedback.debug(Messages.getString("AppMapTablePanel.DebugQueryInterrupted") + e);  //$NON-NLS-1$
    }
  }
  
  /**
   * Closes both running result sets under fLock, then clears the current model outside the lock.
   * setContextObject and setHistoricalRange call it before starting over.
   */
  private void closeQuery()
  {
    synchronized (fLock)
    {
      if ( fResultSet != null )
      {
        fResultSet.close();
        fResultSet = null;
      }
      if ( fResourceMetricsResultSet != null )
      {
        fResourceMetricsResultSet.close();
        fResourceMetricsResultSet = null;
      }
    }
    if (fTableModel != null)
    {
      fTableModel.clear();
    }
  }
   
  
  /**
   * Closes both result sets as closeQuery does, but leaves the table model alone and empties the
   * resource alert status cache instead.
   */
  public void tearDown()
  {
    synchronized (fLock)
    {
      if ( fResultSet != null )
      {
        fResultSet.close();
        fResultSet = null;
      }
      
      if ( fResourceMetricsResultSet != null )
      {
        fResourceMetricsResultSet.close();
        fResourceMetricsResultSet = null;
      }
      
    }
    
    if(fResourceAlertStatusCache != null)
    {
      fResourceAlertStatusCache.clear();
    }
  }
  
  /**
   * Coalescing graph listener that turns selection changes into table updates; its methods work on
   * the outer panel's fields.
   */
  private class AppMapTableDisplayAction extends TSEAnyChangeCoalescingAdapter
  {
    private static final long serialVersionUID = -3524742699231368048L;
    
    public AppMapTableDisplayAction()
    {
      super();
    }

    /**
     * When wasSelected is true and the graph manager has no selected node, connector or edge, the
     * table is cleared with a null context; when wasSelected is true and something is still
     * selected, nothing happens. When wasSelected is false, the event source becomes the context
     * object.
     */
    public void selectionChanged(TSESelectionChangeEventData eventData)
    {
      if ( eventData.wasSelected() )
      {
        if (fMap.getCanvas().getGraphManager().selectedNodes().size() == 0 
            && fMap.getCanvas().getGraphManager().selectedConnectors().size() == 0 
            && fMap.getCanvas().getGraphManager().selectedEdges(true).size() == 0)
        {
          setContextObject(null);
        }
      }
      else
      {
        TSEObject graphObject = (TSEObject)eventData.getSource();
        setContextObject(graphObject);
      }
    }


    /**
     * The old table is cleared and its queries closed before the new trio is chosen, so rows of
     * the previous object are dropped first. A null object disables the table, greys it and tells
     * the viewer nothing is selected.
     */
    public void setContextObject(TSEObject graphObject)
    {
      // --UI changes
      // 1. Clear table
      fTableModel.clear();
      // 2. Clear table panel label
      fSelectedComponentLabel.setText(""); //$NON-NLS-1$
      fIsResourcesNodeSelected = Boolean.FALSE;

      // --Data changes
      // 3. Cancel out of any current query
      closeQuery();
      // Reset before the type checks, so an early return leaves no last displayed object.
      fMapObjectLastDisplayedInTable = null;
  
      if (graphObject == null)
      {
        fJumpLabel.setEnabled(false);
        fTable.setEnabled(false);
        AppMapTablePanel.this.repaint();
        setToDisabledTableColors(fTable);
        AAppMapTypeViewer.setLastSelectedObject(WilyUIUtilities.getOwningFrameForComponent(fMap.getCanvas()), null);
        return;
      }
      
      Object value = null;

      if (graphObject instanceof TSENode)
      {
        // A node whose CEIndicatorSelected attribute is true returns here with the table cleared
        // and its enabled state unchanged.
        value = ((TSENode) graphObject).getAttributeValue("CEIndicatorSelected");  //$NON-NLS-1$
        if(value != null && (Boolean)value == Boolean.TRUE)
        {
          return;
        }
        // Only nodes are checked for the resource indicator; for edges and connectors value stays
        // null, so they use the metrics or alerts trio.
        value = ((TSENode) graphObject).getAttributeValue("ResourceIndicatorSelected"); //$NON-NLS-1$

      }
      
      if(value != null && (Boolean)value == Boolean.TRUE)
      {
        fIsResourcesNodeSelected = Boolean.TRUE;
        setResourceMetricsTable();
      }
      else
      {
        Object vertex = graphObject.getUserObject();
        // DatabaseVertex user objects get the alerts trio; everything else, including edges and
        // connectors, gets the metrics trio.
        if(vertex != null && vertex instanceof DatabaseVertex)
        {
          setAppMapTableModel(true);
        }
        else
        {
          setAppMapTableModel(false);
        }
      }
      
      fJumpLabel.setEnabled(true);
      fTable.setEnabled(true);
      setToEnabledTableColors(fTable);

      if (graphObject instanceof TSENode)
      {
        fMapObjectLastDisplayedInTable = graphObject;
        TSENode node = (TSENode)graphObject;
        populateTable(node);
      }
      else if (graphObject instanceof TSEEdge)
      {
        fMapObjectLastDisplayedInTable = graphObject;
        TSEEdge edge = (TSEEdge)graphObject;
        TSENode sourceNode = (TSENode)edge.getSourceNode();
        ABlamePointVertex sourceVertex = (ABlamePointVertex)sourceNode.getUserObject();
        // An edge whose source vertex is a backend-family vertex shows that source node's data
        // instead of the edge's own.
        if (sourceVertex instanceof IBackendFamilyVertex)
        {
          populateTable(sourceNode);
        }
        else
        {
          populateTable(edge);
        }
      }
      else if (graphObject instanceof TSEConnector)
      {
        fMapObjectLastDisplayedInTable = graphObject;
        TSEConnector connector = (TSEConnector)graphObject;
        populateTable(connector);
      }
    }

    /**
     * Handles only BlamePointEdge user objects. The label is set for any of them, but a query
     * starts only when the tail vertex is an ApplicationVertex, using the edge's metric path with
     * the backend type.
     */
    private void populateTable(TSEEdge edge)
    {
      Object userObj = edge.getUserObject();
      IMetricPath metricPath = null;
      if (userObj instanceof BlamePointEdge)
      {
        BlamePointEdge blamePointEdge = (BlamePointEdge)userObj;
        ABlamePointVertex tailVertex = blamePointEdge.getTailVertex();
        if(tailVertex != null && tailVertex instanceof ApplicationVertex)
        {
          metricPath = blamePointEdge.getMetricPath();
        }
        AWrappedTSMapObject selectedEdge = new WrappedTSMapEdge(fMap, edge);
        fSelectedComponentLabel.setText(MessageFormat.format(Messages.getString("AppMapTablePanel.TableLabel"),selectedEdge.getName())); //$NON-NLS-1$
        if (metricPath != null)
        {
          setupQuery(new String[]{metricPath.getMetricPath()}, kBackendType);
        }
      }
    }
    

    /**
     * Same rules as the edge version, applied to the connector's user object and named through the
     * connector wrapper.
     */
    private void populateTable(TSEConnector connector)
    {
      Object userObj = connector.getUserObject();
      IMetricPath metricPath = null;
      if (userObj instanceof BlamePointEdge)
      {
        BlamePointEdge blamePointEdge = (BlamePointEdge)userObj;
        ABlamePointVertex tailVertex = blamePointEdge.getTailVertex();
        if(tailVertex != null && tailVertex instanceof ApplicationVertex)
        {
          metricPath = blamePointEdge.getMetricPath();
        }
        AWrappedTSMapObject selectedConnector  = new WrappedTSMapConnector(fMap, connector);
        fSelectedComponentLabel.setText(MessageFormat.format(Messages.getString("AppMapTablePanel.TableLabel"),selectedConnector.getName())); //$NON-NLS-1$
        if (metricPath != null)
        {
          setupQuery(new String[]{metricPath.getMetricPath()}, kBackendType);
        }
      }
    }
    

    /**
     * Dispatches on vertex type: database vertices load alerts from the viewer, application
     * vertices query either resources or front-end metrics, business transaction vertices query
     * with the business type, and backend-family vertices query through their single incoming
     * edge.
     */
    private void populateTable(TSENode node)
    {
      Object userObj = node.getUserObject();
      IMetricPath metricPath = null;
      if (userObj != null)
      {
        if (userObj instanceof DatabaseVertex)
        {
          DatabaseVertex dbVertex = (DatabaseVertex)userObj;
          fSelectedComponentLabel.setText(MessageFormat.format(Messages.getString("AppMapTablePanel.AlertsTableLabel"), dbVertex.getLabel())); //$NON-NLS-1$
          updateAlertsTableModel(dbVertex);
        }
        else if (userObj instanceof ApplicationVertex)
        {
          ApplicationVertex vertex = (ApplicationVertex)userObj;
          metricPath = vertex.getMetricPath();
          String pathAmended = metricPath.getMetricPath();
          // replace changes every '(.*)' into ':(.*)'; for example 'A|B(.*)' becomes 'A|B:(.*)'.
          pathAmended = pathAmended.replace("(.*)", ":(.*)"); //$NON-NLS-1$ //$NON-NLS-2$
          
          // The flag was set by setContextObject before this call, so a picked resource indicator
          // runs the resources query instead of the front-end metrics query.
          if(fIsResourcesNodeSelected)
          {            
            fSelectedComponentLabel.setText(MessageFormat.format(Messages.getString("AppMapTablePanel.ResourcesTableLabel"),vertex.getLabel())); //$NON-NLS-1$
            setupResourcesTableData(vertex.getLabel());
          }
          else
          {
            fSelectedComponentLabel.setText(MessageFormat.format(Messages.getString("AppMapTablePanel.TableLabel"),vertex.getLabel())); //$NON-NLS-1$
            setupQuery(new String[]{pathAmended}, kFrontendType);
          }
          
          AccessibilityUtils.setWilyOnFocusBorder(fSelectedComponentLabel, true);  

        }
        else if (userObj instanceof BusinessTransactionVertex)
        {
          BusinessTransactionVertex vertex = (BusinessTransactionVertex)userObj;
          metricPath = vertex.getMetricPath();
          fSelectedComponentLabel.setText(MessageFormat.format(Messages.getString("AppMapTablePanel.TableLabel"),vertex.getLabel())); //$NON-NLS-1$
          setupQuery(new String[]{metricPath.getMetricPath()}, kBusinessType);
        }
        else if (userObj instanceof IBackendFamilyVertex)
        {
          // Backend-family nodes need at least two outgoing edges; the query path is then taken
          // from the BlamePointEdge of the single incoming edge.
          List<TSEEdge> outEdges = node.buildOutEdges(1);
          if (outEdges.size() >= 2)
          {
            String path = ""; //$NON-NLS-1$
            
            List<TSEEdge> inEdges = node.buildInEdges(1);
            if (inEdges.size() == 1) 
            {
              Iterator<TSEEdge> ei = inEdges.iterator();
              while (ei.hasNext())
              {
                TSEEdge edge = ei.next();
                if (edge.getUserObject() instanceof BlamePointEdge)
                {
                  BlamePointEdge blamePointEdge = (BlamePointEdge)edge.getUserObject();
                  if(blamePointEdge != null)
                  {
                    IMetricPath callPath = blamePointEdge.getMetricPath();
                    if (callPath != null)
                    {
                      path = callPath.toString();
                      // Drops the last four characters and appends ':(.*)'; when the path ends in
                      // '(.*)' this swaps it, so 'A|B(.*)' becomes 'A|B:(.*)'.
                      path = path.substring(0,path.length()-4)+":(.*)";  //$NON-NLS-1$
                    }
                  }
                }     
              }
            }
            else 
            {
              // Any incoming edge count other than one is reported with that count, and the path
              // keeps its initial value.
              fFeedback.error(MessageFormat.format(Messages.getString("AppMapTablePanel.ErrorFetchingForkHandle"), inEdges.size())); //$NON-NLS-1$
            }
            
            AWrappedTSMapObject selectedNode = new WrappedTSMapNode(fMap, node);
            fSelectedComponentLabel.setText(MessageFormat.format(Messages.getString("AppMapTablePanel.TableLabel"),selectedNode.getName())); //$NON-NLS-1$
            setupQuery(new String[]{path}, kBackendType);
          }
          else if (outEdges.size() <= 1) 
          {
            // Fewer than two outgoing edges reports the count and starts no query; the label is
            // not set.
            fFeedback.error(MessageFormat.format(Messages.getString("AppMapTablePanel.ErrorFetchingForkTines"), outEdges.size())); //$NON-NLS-1$
          }
        }
      }
    }    
  }

  /**
   * Uses the plain table background as the selection background, so selected rows look unselected,
   * and greys text and header. Button.disabledForeground is used when the look and feel defines
   * it, otherwise Label.disabledForeground.
   */
  private final static void setToDisabledTableColors(JTable table)
  {
    // for the table
    Color colorTableBackground = UIManager.getColor("Table.background"); //$NON-NLS-1$
    
    Color colorButtonDisabledForeground = UIManager.getColor("Button.disabledForeground"); //$NON-NLS-1$
    if ( colorButtonDisabledForeground == null )
    {
      colorButtonDisabledForeground = UIManager.getColor("Label.disabledForeground"); //$NON-NLS-1$
    }
    table.setSelectionBackground(colorTableBackground);
    table.setSelectionForeground(colorButtonDisabledForeground);
    table.setBackground(colorTableBackground);
    table.setForeground(colorButtonDisabledForeground);
    table.getTableHeader().setForeground(colorButtonDisabledForeground);
  }


  /**
   * true switches to the alerts trio, false to the metrics trio; the resources trio is reached
   * only through setResourceMetricsTable.
   */
  public void setAppMapTableModel(boolean isDatabaseVertex)
  {
    if(isDatabaseVertex)
    {
       setAlertsTable();
    }
    else
    {
      setMetricsTable();
    }
  }
  
  /**
   * Points the current-table aliases at the metrics trio and swaps panes. Removing a pane that is
   * not a child does nothing, and add with no constraint places the pane at the BorderLayout
   * centre.
   */
  private void setMetricsTable()
  {
    fTableModel = fMetricTableModel;
    fTableSorter = fMetricsTableSorter;
    fTable = fMetricsTable;
    ((JLabel)fJumpLabel).setText(Messages.getString("AppMapTablePanel.JumpToBrowseTreeLabel")); //$NON-NLS-1$
    this.remove(fAlertsPane);
    this.remove(fResourceMetricsPane);
    fPane = fMetricsPane;
    this.add(fMetricsPane);    
  }
  

  /**
   * Same swap as setMetricsTable for the alerts trio, with the jump label pointing at the external
   * source.
   */
  private void setAlertsTable()
  {
    fTableModel = fAlertTableModel;
    fTableSorter = fAlertTableSorter;
    fTable = fAlertsTable;
    ((JLabel)fJumpLabel).setText(Messages.getString("AppMapTablePanel.JumpToExternalSource")); //$NON-NLS-1$
    this.remove(fMetricsPane);
    this.remove(fResourceMetricsPane);
    fPane = fAlertsPane;
    this.add(fAlertsPane);    
  }
  
  /**
   * Same swap for the resources trio, with the resources jump label text.
   */
  private void setResourceMetricsTable()
  {
    fTableModel = fResourceMetricsTableModel;
    fTableSorter = fResourceMetricsTableSorter;
    fTable = fResourceMetricsTable;
    ((JLabel)fJumpLabel).setText(Messages.getString("AppMapTablePanel.JumpToAgentResourcesLabel")); //$NON-NLS-1$
    this.remove(fMetricsPane);
    this.remove(fAlertsPane);
    fPane = fResourceMetricsPane;
    this.add(fResourceMetricsPane);    
  }
 
  /**
   * Chain is model, then sorter wrapping the model, then table viewing the sorter, and the table
   * uses the sorter's sorted selection model. Comparable columns and AlertType columns get their
   * own comparators, and the table starts sorted by column 0.
   */
  private void makeMetricsTable()
  {
    fMetricTableModel = new AppMapPhysicalTableModel(this, fHelper.getUserInterfaceServices());
    fMetricsTableSorter = new TableSorter_v2(fMetricTableModel);
    fMetricsTable = new TooltipSavyJTable(fMetricsTableSorter);
    fMetricsPane = new JScrollPane(fMetricsTable);
 
    fMetricsTableSorter.setTableHeader(fMetricsTable.getTableHeader());
    fMetricsTableSorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
    fMetricsTableSorter.setColumnComparator(AlertType.class,AlertType.alertTypeComparator);
    fMetricsTableSorter.sortByColumn(0, false);

    fMetricsTable.setSelectionModel(fMetricsTableSorter.getSortedSelectionModel());
    fMetricsTable.setRowHeight(20);
    setToEnabledTableColors(fMetricsTable);
    
    addClickHandler(fMetricsTable, fMetricsTableSorter, fMetricTableModel);
    configureHeaderTableSizings(fMetricsTable, fMetricsTableSorter, fMetricTableModel);

    // A final constant set to true, so the block below always runs.
    final boolean isHyperlinkSupported = true;
    if (isHyperlinkSupported)
    {
      HyperlinkHelper.makeTableHyperlinks(fHelper, fMetricsTable, fMetricTableModel, fMetricsTableSorter, true);
      
      // Gives keyboard users the same jump menu the right mouse button opens.
      AppMapMetricsTableKeyListener tableListener = new AppMapMetricsTableKeyListener();
      fMetricsTable.addKeyListener(tableListener);
    }

    // Reads column 2's preferred width once, before the loop, then gives columns 1 and 2 twice
    // that; a width of 75 becomes 150 for both. Needs at least three columns in the model.
    TableColumn column = fMetricsTable.getColumnModel().getColumn(2); 
    int preferedWidth = column.getPreferredWidth();
    // set columns 1 and 2 to double the preferred width of column 2
    for(int i = 1; i < 3; i++) 
    { 
      column = fMetricsTable.getColumnModel().getColumn(i); //Get the next column and set to double the prefered width 
      column.setPreferredWidth(preferedWidth * 2); 
    } 
  }
  
  /**
   * Same model, sorter and table chain as the metrics table, without hyperlinks or key listener;
   * the first column is narrowed to 35 pixels.
   */
  private void makeCatalystAlertsTable()
  {
    fAlertTableModel = new AppMapCatalystAlertsTableModel(this, fHelper.getUserInterfaceServices());
    fAlertTableSorter = new TableSorter_v2(fAlertTableModel);
    fAlertsTable = new TooltipSavyJTable( fAlertTableSorter);
    fAlertsPane = new JScrollPane(fAlertsTable);
 
    fAlertTableSorter.setTableHeader(fAlertsTable.getTableHeader());
    fAlertTableSorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
    fAlertTableSorter.setColumnComparator(AlertType.class,AlertType.alertTypeComparator);
    fAlertTableSorter.sortByColumn(0, false);

    fAlertsTable.setSelectionModel(fAlertTableSorter.getSortedSelectionModel());
    fAlertsTable.setRowHeight(20);
    setToEnabledTableColors(fAlertsTable);
    
    addClickHandler(fAlertsTable, fAlertTableSorter, fAlertTableModel);
    configureHeaderTableSizings(fAlertsTable, fAlertTableSorter, fAlertTableModel);
   
    TableColumn column = fAlertsTable.getColumnModel().getColumn(0); 
    column.setPreferredWidth(35);
  }
  
  /**
   * Same chain again, but without addClickHandler: one AppMapResourceMetricsTableListener handles
   * both keys and mouse clicks for this table.
   */
  private void makeResourceMetricsTable()
  {
    fResourceMetricsTableModel = new AppMapResourceMetricsTableModel(this, fHelper.getUserInterfaceServices());
    fResourceMetricsTableSorter = new TableSorter_v2(fResourceMetricsTableModel);
    fResourceMetricsTable = new TooltipSavyJTable( fResourceMetricsTableSorter);
    fResourceMetricsPane = new JScrollPane(fResourceMetricsTable);
 
    fResourceMetricsTableSorter.setTableHeader(fResourceMetricsTable.getTableHeader());
    fResourceMetricsTableSorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
    fResourceMetricsTableSorter.setColumnComparator(AlertType.class,AlertType.alertTypeComparator);
    fResourceMetricsTableSorter.sortByColumn(0, false);

    fResourceMetricsTable.setSelectionModel(fResourceMetricsTableSorter.getSortedSelectionModel());
    fResourceMetricsTable.setRowHeight(20);
    setToEnabledTableColors(fResourceMetricsTable);
    
    configureHeaderTableSizings(fResourceMetricsTable, fResourceMetricsTableSorter, fResourceMetricsTableModel);

    final boolean isHyperlinkSupported = true;
    if (isHyperlinkSupported)
    {
      AppMapResourceMetricsTableListener tableListener = new AppMapResourceMetricsTableListener(fHelper, this, fResourceMetricsTable, fResourceMetricsTableSorter, fResourceMetricsTableModel);
      fResourceMetricsTable.addKeyListener(tableListener);
      fResourceMetricsTable.addMouseListener(tableListener);
    }
    
    
    // The custom header renderer is set on the columns present when the table is built.
    for (int i = 0; i < fResourceMetricsTable.getColumnCount(); i++)
    {
      TableColumn column = fResourceMetricsTable.getColumnModel().getColumn(i);
      column.setHeaderRenderer(new AppMapTableHeaderRenderer());
    }
}
  
  /**
   * Looks up alerts through the viewer by the vertex's database URL; a null or empty URL leaves
   * the table as it was.
   */
  public void updateAlertsTableModel(DatabaseVertex dbVertex)
  {
    String dbUrl = dbVertex.getDbUrl();
    if ( dbUrl != null && !dbUrl.isEmpty() )
    {
      List<Alert> alerts = fMap.getCatalystAlertsForDatabase(dbUrl);
      updateAlertsTableModel(alerts);
    }
  }
  
  /**
   * Updates only while the alerts trio is current; alerts passed in after a switch to another trio
   * are dropped.
   */
  public void updateAlertsTableModel(List<Alert> alerts)
  {
    if(fTableModel.getModelType().equals(AppMapTableModel.ModelType.CATALYSTMODEL))
    {
      fAlertTableModel.updateCatalystAlerts(alerts);
    }
  }


  /**
   * Re-enables the table and its header and restores the look and feel's colours, undoing
   * setToDisabledTableColors.
   */
  public final static void setToEnabledTableColors(JTable table)
  {
    table.setEnabled(true);
    
    table.getTableHeader().setEnabled(true);
    table.setRowSelectionAllowed(true);
    // use the current theme's colors
    table.setSelectionBackground(UIManager.getColor("Table.selectionBackground")); //$NON-NLS-1$
    table.setSelectionForeground(UIManager.getColor("Table.selectionForeground")); //$NON-NLS-1$
    table.setBackground(UIManager.getColor("Table.background")); //$NON-NLS-1$
    table.setForeground(UIManager.getColor("Table.foreground")); //$NON-NLS-1$
	table.getTableHeader().setForeground(UIManager.getColor("TableHeader.foreground"));

	
  }
  
  /**
   * A null prefix is ignored and a repeated prefix overwrites the older status.
   */
  public void updateResourceAlertStatusCache(String prefix, int alertStatus)
  {
    synchronized(fResourceAlertStatusCache)
    {
      if(prefix != null && fResourceAlertStatusCache != null)
      {
        try
        {
          fResourceAlertStatusCache.put(prefix, alertStatus);
        }
        catch(Exception e)
        {
        }
      }
    }
  }
  
  /**
   * Returns null when no status has been stored for the prefix.
   */
  public Integer getResourceAlertStatus(String prefix)
  {
    synchronized(fResourceAlertStatusCache)
    {
      return fResourceAlertStatusCache.get(prefix);
    }
  }
  
  /**
   * Returns the map itself, not a copy; code iterating it should synchronize on the map as the two
   * methods above do.
   */
  public Map<String, Integer> getResourceAlertsCache()
  {
    return  fResourceAlertStatusCache;
  }
  
  /**
   * Returns whichever table is current, so the result changes as selections switch trios.
   */
  public JTable getTable()
  {
    return fTable;
  }

  
  /**
   * Clears only when the current model is the alerts model.
   */
  public void clearCatalystAlertsTableModel()
  {
    if(fTableModel != null && fTableModel.getModelType().equals(AppMapTableModel.ModelType.CATALYSTMODEL))
    {
      fTableModel.clear();
    }
  }

  /**
   * Draws each heading with the table header's default renderer so it matches other headers, and
   * gives the two JDBC headings explanatory tooltips; any other heading uses its own text as
   * tooltip. value must be non-null because toString is called on it.
   */
  public class AppMapTableHeaderRenderer extends JLabel
      implements
        TableCellRenderer
  {
    private static final long serialVersionUID = -3851086237866430138L;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex)
    {
      Component heading = null;
      heading = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, columnIndex);
      setText(value.toString());
      String toolTipText = null;
      if (value.equals(Messages.getString("AppMapResourceMetricsTableModel.JDBCUsedLabel"))) //$NON-NLS-1$
      {
        toolTipText = Messages.getString("AppMapResourceMetricsTableModel.JDBCUsedValue"); //$NON-NLS-1$
      }
      else if (value.equals(Messages.getString("AppMapResourceMetricsTableModel.JDBCAvailableLabel"))) //$NON-NLS-1$
      {
        toolTipText = Messages.getString("AppMapResourceMetricsTableModel.JDBCAvailableValue"); //$NON-NLS-1$
      }
      else
      {
        toolTipText = value.toString();
      }
      ((JComponent)heading).setToolTipText(toolTipText);
      return heading;
    }
  }
  
  /**
   * Keyboard support for the metrics table: the right-click key opens the jump menu at the
   * selected cell, and the single-click key is consumed on press and type so the table's own key
   * bindings do not also act on it.
   */
  private class AppMapMetricsTableKeyListener implements KeyListener
  {
    public void keyReleased(KeyEvent e)
    {
      if ( KeyboardAccessDefinitions.isRightClickKey(e) )
      {
        fContextualMenu = new AppMapTableContextualMenu(AppMapTablePanel.this);
        
        int selectedRow = fMetricsTable.getSelectedRow();
        // Maps through the current sorter, which is the metrics sorter while the metrics trio is
        // current.
        int unsortedRow = (fTableSorter != null) ? fTableSorter.getSortIndex(selectedRow) : selectedRow;
        fContextualMenu.setJumpTarget(fMetricTableModel.getJumpTargetPrefix(unsortedRow));
        JPopupMenu popup = fContextualMenu.getContextualMenup().getPopupMenu();

        int selectedColumn = fTable.getSelectedColumn();
        // The popup is shown only when the event comes from a TooltipSavyJTable, at the selected
        // cell's top-left corner.
        if ( e.getSource() instanceof TooltipSavyJTable )
        {
          Rectangle rect = ((TooltipSavyJTable)e.getSource()).getCellRect(selectedRow, selectedColumn, true);
          popup.show(AppMapTablePanel.this, (int)rect.getLocation().getX(), (int)rect.getLocation().getY());
        }
        
        // Consumed so no later listener handles the same key release.
        e.consume();
      }
    }

    public void keyPressed(KeyEvent e)
    {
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
}
