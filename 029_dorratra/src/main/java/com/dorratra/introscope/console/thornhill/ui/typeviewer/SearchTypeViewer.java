/*
 * Gives the user a metric search panel. The search text, a regex flag and the item currently shown
 * in the tree become a metric specifier, which runs as an asynchronous metric data query. Its rows
 * fill a column-filtered, sortable table, and selecting rows draws a preview graph under the table
 * in a split pane. displayItem is the main entry point: it records the item and range, re-lays out
 * the columns when the item type changes, closes the previous query, resets the graph and reruns
 * doSearch. fResultSet holds at most one live result set, and every new search or closeQuery
 * closes the one before it. Sorting by some value columns reruns the query on the server with a
 * top-N filter instead of sorting locally.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.application.IThornhillApplicationItem;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplications;
import com.dorratra.introscope.console.thornhill.manager.business.IThornhillBusinessItem;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcesses;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.manager.calculator.ThornhillCalculator;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.ui.IHyperlinkTableModel;
import com.dorratra.introscope.console.thornhill.ui.IMetricDataTableModelListener;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.MetricDataTableModel;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingView;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.GraphHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusPanel;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.alert.IAlertService;
import com.dorratra.introscope.spec.server.beans.application.AppMetricSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.AnyNumericalAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanAndAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanAndMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAgentMetricPrefixChildrenMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchNoneMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESESummaryAlertID;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.jhotdraw.FigureInteractionDrawingEditor;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ExtendedJSplitPane;
import com.dorratra.ui.swing.table.ColumnFilteringTableModel;
import com.dorratra.ui.swing.table.ITableSorter;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.util.exception.AChainingException;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The SearchTypeViewer allows the user to search for Metrics. It creates and updates a 
 * MetricDataQuery under the hood to perform the searches.
 */
public class SearchTypeViewer extends ATypeViewer implements IHistoricalRangeStatusBar, IMetricDataTableModelListener {
    /**
     * The split pane's relative size stays at 1.0 while no graph is shown. This value is applied
     * when a graph first appears and no divider location has been saved yet.
     */
    private static final double kSplitPanelRelativeSizeForGraph = 0.60d;
    private static final long serialVersionUID = 5382015288132065803L;

    /**
     * These keys are registered in initializeSupportedStateTypes and read and written by
     * getStateMap, getStateProperty and setStateProperty. Their values travel as strings or
     * Booleans, and parseBoolean accepts both.
     */
    static final String kSearchTextPropertyKey = "SearchTextProperty";
    static final String kShowMinMaxProperty = "ShowMinMaxProperty";
    static final String kUseRegexProperty = "UseRegexProperty";
    
    /**
     * Preference key for the results clamp size.
     */
    private static final String kMetricQueryClampSizePropertyKey = "search.typeviewer.clamp.size";
    /**
     * Set the configurable property to apply a top/bottom N filter to limit the result size to the
     * clamp size value for unsorted queries
     */
    private static final String kAlwaysApplyTopNFilterPropertyKey = "search.typeviewer.always.apply.filter";
    
    /**
     * Supplies preferences, localized strings, feedback, the post office, the session token and
     * the async executor. It must exist before the preference initializers and before any
     * getLocalizedString call in the constructor.
     */
    private final TypeViewerHelper fHelper;
    /**
     * Read once at construction from persistent preferences, with 500 passed as the default.
     * doSearch uses it either as the size of a top-N filter or as the query's maximum metric
     * matches.
     */
    private final int fMaximumMetricMatches;
    /**
     * Read once at construction, with false passed as the default. When true, every query gets a
     * top-N filter, even when no value column is being sorted.
     */
    private final boolean fApplyTopNFilterForUnSortedQuery;
    
    /**
     * Prefix for localized Messages - use with the {@link #getLocalizedString} method 
     */
    private static final String kStringLocalizerPrefix = "typeviewer.search.";
    
    private JTextField fSearchField;
    private TableColumnModel fTableColumnModel;
    private final HistoricalRangeStatusPanel fStatusBar;
    private JCheckBox fShowMinMaxCheckBox;
    /**
     * Mirrors the regex checkbox. getQuerySpecifier reads this field, so the checkbox listener and
     * setUseRegex must keep both in step.
     */
    private boolean fUseRegex = false;
    /**
     * The item last passed to displayItem. It is null before the first display and after reset,
     * and showColumns returns early while it is null.
     */
    private IThornhillItem fSelectedItem;
    /**
     * Compared by reference in displayItem to skip repeated displays. Its isLive flag decides
     * whether results are time-aggregated.
     */
    private HistoricalQueryRange fHistoricalQueryRange;
    
    /** The last async results. */
    private final AtomicReference<AsyncMetricDataResultSet> fResultSet = new AtomicReference<AsyncMetricDataResultSet>();

    // table layout
    private MetricDataTableModel fMetricDataTableModel;
    /**
     * Wraps fColumnFilter, which wraps fMetricDataTableModel. Row selection is read through this
     * sorter so that view order and model order can differ.
     */
    private TableSorter_v2 fTableSorter;
    private ColumnFilteringTableModel fColumnFilter;
    private ExtendedJSplitPane fSplitPane;
    /**
     * The divider location saved when the graph is hidden. Zero means nothing has been saved yet,
     * so graphMetrics falls back to the fixed relative size.
     */
    private int fSaveSplitLocation = 0;
    
    /**
     * The graph currently in the preview view, or null when none is shown. The selection listener
     * may replace it with a figure the view now holds.
     */
    private AMetricViewerFigure fGraphFigure;
    /**
     * Null when the table is not sorted by a value column. Otherwise it holds the direction that
     * doSearch turns into a top-N filter. Only SearchTableSorter sets it.
     */
    public Boolean fSortByValueAscending;
    public JPanel fPanel;
    private final FigureInteractionDrawingEditor fFigureInteractionDrawingEditor;
    private final ThornhillPreviewDrawingView fThornhillPreviewDrawingView;

    protected volatile boolean fUpdating = false;
    /**
     * The item type the columns were last laid out for. It starts as null, so the first
     * displayItem always runs showColumns.
     */
    private ItemType fCurrentItemType = null;
    
    private JCheckBox fUseRegexCheckBox;
    private JTable fMetricsTable;
    
    /**
     * Builds the search bar with its field, Go button and two checkboxes, then the table, the
     * status bar and the graph preview. The table and preview are stacked in a split pane whose
     * relative size starts at 1.0, so no graph area shows until rows are selected.
     */
    SearchTypeViewer(IUserInterfaceServices userInterface, IGenericServices genericServices) {
        setTabOrder(80.0f);
        // state management - keep first in constructor
        initializeSupportedStateTypes();  

        fPanel = new JPanel();
        // Created before the two preference reads and the first getLocalizedString call, because
        // all of them go through this helper.
        fHelper = new TypeViewerHelper(userInterface, this);
        this.fMaximumMetricMatches = initializeMaxMetricMatches();
        this.fApplyTopNFilterForUnSortedQuery = initializeApplyTopNFilterForAllQueries();
                
        fPanel.setLayout(new BorderLayout());
        fSearchField = new JTextField();
        JButton searchButton = new JButton(getLocalizedString("Go"));
        fShowMinMaxCheckBox = new JCheckBox(getLocalizedString("ShowMinMaxCount"));
        fShowMinMaxCheckBox.setSelected(false);
        fUseRegexCheckBox = new JCheckBox(getLocalizedString("UseRegularExpression"));
        fUseRegexCheckBox.setSelected(fUseRegex);
        JPanel searchBar = new JPanel(new BorderLayout());
        searchBar.setBorder(BorderFactory.createEtchedBorder());
        searchBar.add(new JLabel(getLocalizedString("Search")), BorderLayout.WEST);
        searchBar.add(fSearchField, BorderLayout.CENTER);
        searchBar.add(searchButton, BorderLayout.EAST);
        JPanel searchBarBottom = new JPanel(new BorderLayout());
        searchBarBottom.add(fUseRegexCheckBox, BorderLayout.WEST);
        searchBarBottom.add(fShowMinMaxCheckBox, BorderLayout.EAST);
        searchBar.add(searchBarBottom, BorderLayout.SOUTH);
        fPanel.add(searchBar, BorderLayout.NORTH);
        // Pressing Enter in the field and clicking Go share this action, so both run the same
        // search.
        Action searchAction = new AbstractAction() {
			private static final long serialVersionUID = 2140816987320769087L;

			@Override
            public void actionPerformed(ActionEvent e) {
                doSearch();
            }
        };
        searchButton.addActionListener(searchAction);
        fSearchField.addActionListener(searchAction);
        
        // table
        fMetricsTable = initTable();
        
        // Kept so that showColumns can widen the leading columns after a visibility change.
        fTableColumnModel = fMetricsTable.getColumnModel();
        fMetricsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        fStatusBar = new HistoricalRangeStatusPanel(userInterface.getGenericServices());
        // Shows the prompt until the first search or data update replaces it.
        fStatusBar.setStatusText(getLocalizedString("EnterYourSearchText"));
        fPanel.add(fStatusBar, BorderLayout.SOUTH);
        
        // Toggling min/max only changes which columns are visible; it does not rerun the query.
        fShowMinMaxCheckBox.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = -693194122798315067L;

			@Override
            public void actionPerformed(ActionEvent e) {
                showColumns();
            }
        });
        
        // Only the flag changes here. The new mode takes effect the next time getQuerySpecifier
        // builds a specifier.
        fUseRegexCheckBox.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 5348960682138154458L;

			@Override
            public void actionPerformed(ActionEvent e) {
                fUseRegex = fUseRegexCheckBox.isSelected();
            }
        });
                
        // The editor and the preview view point at each other. setView must run before the tool is
        // reset so that the tool works against this view.
        fFigureInteractionDrawingEditor = new FigureInteractionDrawingEditor(genericServices);
        fThornhillPreviewDrawingView = new ThornhillPreviewDrawingView(genericServices, userInterface.getThornhillUserInterface(), fFigureInteractionDrawingEditor);
        fFigureInteractionDrawingEditor.setView(fThornhillPreviewDrawingView);
        ((FigureInteractionTool)fFigureInteractionDrawingEditor.tool()).reset();
        
        // A broker-wide listener lets this viewer adopt a figure that replaced its graph inside
        // the preview drawing.
        genericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(new SelectionChangeListener());

        JScrollPane tableScroller = new JScrollPane(fMetricsTable);
        fSplitPane = new ExtendedJSplitPane(ExtendedJSplitPane.VERTICAL_SPLIT);
        fSplitPane.setTopComponent(tableScroller);
        fSplitPane.setBottomComponent(fThornhillPreviewDrawingView);
        fSplitPane.setOneTouchExpandable(true);
        // A relative size of 1.0 gives the table the whole pane. refreshGraphFigure and
        // graphMetrics treat this value as "graph hidden".
        fSplitPane.setRelativeSize(1.0);
        fPanel.add(fSplitPane, BorderLayout.CENTER);
    }

    /**
     * Registers the three keys this viewer persists. The constructor calls it before building
     * anything else.
     */
    private void initializeSupportedStateTypes() {
        addSupportedStateProperty(kSearchTextPropertyKey);
        addSupportedStateProperty(kUseRegexProperty);
        addSupportedStateProperty(kShowMinMaxProperty);
    }
    
    /**
     * The search text is included only when it is non-empty, so restoring an empty search leaves
     * the field as it is. Both flags are stored as "true" or "false" strings, which parseBoolean
     * reads back.
     */
    @Override
	public Map<String, Object> getStateMap() {
        Map<String, Object> props = new HashMap<String, Object>();
        String searchText = getSearchText();
        if ((searchText != null) && (searchText.length() > 0)) {
            props.put(kSearchTextPropertyKey, searchText);
        }
        props.put(kShowMinMaxProperty, Boolean.toString(isShowMinMax()));
        props.put(kUseRegexProperty, Boolean.toString(isUseRegex()));
        props.put(kUseRegexProperty, Boolean.toString(isUseRegex()));
        return props;
    }
    
    /**
     * Note - when changing this implementation, keep {#getStateMap()} in sync.
     */
    @Override
    public Object getStateProperty(String name) {
        // Booleans are returned as strings so that they match the form getStateMap stores. Unknown
        // names go to the superclass.
        if (kSearchTextPropertyKey.equals(name)) {
            return getSearchText();
        } else if (kShowMinMaxProperty.equals(name)) {
            return String.valueOf(isShowMinMax());
        } else if (kUseRegexProperty.equals(name)) {
            return String.valueOf(isUseRegex());
        }
        return super.getStateProperty(name);
    }
    
    /**
     * Note - when changing this implementation, keep {#getSupportedStateProperties()} in sync.
     */
    @Override
    public void setStateProperty(String name, Object value) {
        // Restoring the search text only fills the field; nothing is searched until doSearch runs.
        // The regex flag goes through setUseRegex so that the field and the checkbox agree.
        if (kSearchTextPropertyKey.equals(name)) {
            setSearchText(value.toString());
        } else if (kShowMinMaxProperty.equals(name)) {
            setShowMinMax(parseBoolean(value));
        } else if (kUseRegexProperty.equals(name)) {
            setUseRegex(parseBoolean(value));
        } else {
            super.setStateProperty(name, value);
        }
    }

    /**
     * A Boolean is returned as it is. A String goes through Boolean.valueOf, so only a
     * case-insensitive "true" gives true and "yes" gives false. Any other value, null included,
     * gives false.
     */
    private boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        return false;
    }

    String getSearchText() {
        return fSearchField.getText();
    }
    
    void setSearchText(String searchString) {
        fSearchField.setText(searchString);
    }

    boolean isShowMinMax() {
        return fShowMinMaxCheckBox.isSelected();
    }
    
    void setShowMinMax(boolean select) {
        fShowMinMaxCheckBox.setSelected(select);
    }
        
    /**
     * Reads the checkbox, while searches read fUseRegex. setUseRegex and the checkbox listener
     * keep the two equal.
     */
    boolean isUseRegex() {
        return fUseRegexCheckBox.isSelected();
    }
    
    void setUseRegex(boolean select) {
        fUseRegex = select;
        fUseRegexCheckBox.setSelected(select);
    }
    
    /**
     * Reads the clamp size from persistent preferences as a non-negative int, passing 500 as the
     * default together with the helper's feedback and localizer.
     */
    private int initializeMaxMetricMatches()
    {
        final IndexedProperties props = fHelper.getPreferencesManager().getPersistentProperties();
        return props.safeGetNonNegativeIntProperty(kMetricQueryClampSizePropertyKey,
                                                   500,
                                                   fHelper.getFeedback(),
                                                   fHelper.getStringLocalizer());
    }
    
    /**
     * Reads the always-apply-filter flag from persistent preferences, passing false as the
     * default.
     */
    private boolean initializeApplyTopNFilterForAllQueries()
    {
        final IndexedProperties props = fHelper.getPreferencesManager().getPersistentProperties();
        return props.safeGetBooleanProperty(kAlwaysApplyTopNFilterPropertyKey,
                                            false,
                                            fHelper.getFeedback(),
                                            fHelper.getStringLocalizer());
    }

    /**
     * Prefixes the key, so "Go" is looked up as "typeviewer.search.Go".
     */
    private String getLocalizedString(final String key) {
        return fHelper.getStringLocalizer().IStringLocalizer_getLocalizedString(
               new StringBuilder(kStringLocalizerPrefix).append(key).toString());
    }

    /**
     * Chains the models: the metric data model feeds the column filter, the column filter feeds
     * SearchTableSorter, and the sorter is the table's model. This viewer listens to the data
     * model, so metricDataUpdated and metricDataError keep the status bar current.
     */
    private JTable initTable() {
        JTable table = new TooltipSavyJTable();
        fMetricDataTableModel = new MetricDataTableModel(fHelper.getUserInterfaceServices());
        fMetricDataTableModel.addMetricDataTableModelListener(this);
        fColumnFilter = new ColumnFilteringTableModel(fMetricDataTableModel);
        // Underlying columns 5, 7 and 9 are made visible once here. showColumns manages the other
        // optional columns.
        fColumnFilter.setUnderlyingColumnVisibility(5, true);
        fColumnFilter.setUnderlyingColumnVisibility(7, true);
        fColumnFilter.setUnderlyingColumnVisibility(9, true);
        // SearchTableSorter's constructor reads column names from fMetricDataTableModel, so the
        // model must already exist at this point.
        fTableSorter = new SearchTableSorter(fColumnFilter);
        table.setModel(fTableSorter);
        // The table selects through the sorter's sorted selection model, so selected rows stay
        // attached to their data when the order changes.
        table.setSelectionModel(fTableSorter.getSortedSelectionModel());
        fTableSorter.setTableHeader(table.getTableHeader());
        HyperlinkHelper.makeTableHyperlinks(fHelper, table, (IHyperlinkTableModel) fMetricDataTableModel, (ITableSorter) fTableSorter);
        // Any finished change of row selection rebuilds or hides the graph through
        // TableRowSelected.
        fTableSorter.getUnsortedSelectionModel().addListSelectionListener(new TableRowSelected());
        return table;
    }
    
    /**
     * Shows columns to suit the selected item's type. Column 1 shows only for a domain, column 2
     * for a domain or host, and column 3 for a domain, host or process. Columns 11 to 13 follow
     * the min/max checkbox. When any visibility actually changes, sorting is cancelled and the
     * leading columns are widened.
     */
    private void showColumns() {
        if (fSelectedItem == null) {
            return;
        }
        fCurrentItemType = fSelectedItem.getType();
        boolean changed =  false;
        // Captured before any visibility change so that the finally block can re-add the same row
        // indexes afterwards.
        final int[] selectedRows = fMetricsTable.getSelectedRows();
        try {
            // changed collects the boolean each call returns, so it ends up true if any one column
            // changed.
            changed |= fColumnFilter.setUnderlyingColumnVisibility(1, fCurrentItemType instanceof DomainItemType);
            changed |= fColumnFilter.setUnderlyingColumnVisibility(2, fCurrentItemType instanceof DomainItemType|fCurrentItemType instanceof HostItemType);
            changed |= fColumnFilter.setUnderlyingColumnVisibility(3, fCurrentItemType instanceof DomainItemType|fCurrentItemType instanceof HostItemType|fCurrentItemType instanceof ProcessItemType);
            
            int hpaColumnCount = 0;
            // hpaColumnCount is 1 for a domain, host or process and 0 otherwise. With a host, the
            // widening loop runs for columns 0 to 2: column 0 is doubled and columns 1 and 2 are
            // multiplied by four. With an agent, the loop covers columns 0 and 1, each multiplied
            // by four.
            if ((fCurrentItemType instanceof DomainItemType) || (fCurrentItemType instanceof HostItemType) ||(fCurrentItemType instanceof ProcessItemType))
            	hpaColumnCount++;

            boolean showMinMaxCount = fShowMinMaxCheckBox.isSelected();
            changed |= fColumnFilter.setUnderlyingColumnVisibility(11, showMinMaxCount);
            changed |= fColumnFilter.setUnderlyingColumnVisibility(12, showMinMaxCount);
            changed |= fColumnFilter.setUnderlyingColumnVisibility(13, showMinMaxCount);
            if (changed) {
                fTableSorter.cancelSorting();
                // Widening is skipped when the column model is empty, so getColumn is never asked
                // for a column that does not exist.
                if (fTableColumnModel.getColumnCount() > 0) {
                    // The Agent, Metric and Value columns have more text in them.
                    // Guess a rational preferred size to fit all that text.
                    // This doesn't need to be EXACTLY right, since we don't want to always squish
                    // the rest of the columns
                    for (int i = 0; i < hpaColumnCount + 2; i++) {
                        int multiplier = ((i < hpaColumnCount) ? 2 : 4);
                        TableColumn column = fTableColumnModel.getColumn(i);
                        column.setPreferredWidth(column.getPreferredWidth() * multiplier);
                    }
                }
            }
        } finally {
            // Selection is restored only when the columns changed, because otherwise nothing
            // disturbed it.
            if (changed) {
                for (int i = 0; i < selectedRows.length; i++) {
                    fMetricsTable.getSelectionModel().addSelectionInterval(selectedRows[i],selectedRows[i]);
                }
            }
        }
    }

    @Override
    public String getName() {
        return getLocalizedString("Title");
    }
    
    @Override
    public IHistoricalRangeStatusPanel getStatusPanel() {
        return fStatusBar;    
    }
    
    /**
     * The applications and business-processes roots are accepted first, so the rejection of
     * application and business items below cannot override them. Any other item is accepted only
     * when its type is domain, any alert type, host, agent, metric path, process, calculator or
     * metric grouping.
     */
    @Override
    public boolean isSupported(IThornhillItem item) {
        
        // Support the root elements
        if (item instanceof ThornhillApplications|| 
        	(item instanceof ThornhillBusinessProcesses)) {
        	return true;
        }
        
        // Do not support the items under Business Applications
        if ((item instanceof IThornhillApplicationItem)||
            (item instanceof IThornhillBusinessItem)) {
        	return false;
        }
        
        // Every type here except alerts is matched with equals against a singleton. Alerts are
        // matched with instanceof, so both summary and simple alert types pass.
        return  (item.getType().equals(DomainItemType.kDomainItemType) ||
            (item.getType() instanceof AlertItemType)||
            item.getType().equals(HostItemType.kHostItemType) ||
            item.getType().equals(AgentItemType.kAgentItemType) ||
            item.getType().equals(MetricPathItemType.kMetricPathItemType) || 
            item.getType().equals(ProcessItemType.kProcessItemType) || 
            item.getType().equals(CalculatorItemType.kCalculatorItemType) ||
            item.getType().equals(MetricGroupingItemType.kMetricGroupingItemType));
    }

    @Override
    public Component getComponent() {
        return fPanel;
    }

    /**
     * Returns early only when both the item and the range are the very same objects as last time.
     * Otherwise it records them, re-lays out the columns if the type changed, and starts a fresh
     * search.
     */
    @Override
    public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange) throws ConnectionException {
        if ((item == fSelectedItem) && (fHistoricalQueryRange == historicalRange)) {  
            return;
        }
		if (fHistoricalQueryRange != null) {
            historicalRange.equals(fHistoricalQueryRange);
        }
    	// Both fields are set before showColumns and doSearch, which read them.
    	fHistoricalQueryRange = historicalRange;
        fSelectedItem = item;
        if (!fSelectedItem.getType().equals(fCurrentItemType)) {
        	showColumns();
        }
        // Closes the previous item's result set so that its rows cannot reach the table once the
        // new item is shown.
        closeQuery();
        // Dropping the graph and then refreshing it rebuilds it for the still-selected rows under
        // the new range, or collapses the graph pane when no rows are selected.
        teardownGraphFigure();
        refreshGraphFigure();
        doSearch();
        // With empty or blank search text, focus moves to the field so the user can type straight
        // away.
        if (fSearchField.getText().trim().equals(""))
        	fSearchField.requestFocus();
    }

    /**
     * Closes any earlier result set, then runs a search for the current text against the selected
     * item. Blank text clears the table and status instead. A bad expression only sets a status
     * message, and any other failure is reported through feedback and the status bar.
     */
    private void doSearch() {
        final AsyncMetricDataResultSet rs = fResultSet.getAndSet(null);
        if (rs != null) {
            rs.close();
        }
        
        // Whitespace-only text counts as empty, the same test metricDataUpdated uses.
        if (fSearchField.getText().trim().equals("")) {  
            fMetricDataTableModel.clear();
            fStatusBar.setStatusText("");
            return;
        } else {
            // Snapshots the range for the query built below.
            final HistoricalQueryRange timeRange = fHistoricalQueryRange;
            IMetricSpecifier spec = null;
            try {
               // getQuerySpecifier reads fSelectedItem, so an item must have been displayed before
               // any search runs.
               spec = getQuerySpecifier();
            } catch(BadlyFormedNameException e) {
                fStatusBar.setStatusText(getLocalizedString("BadRegularExpression"));
                return;
            }
            try {
                fStatusBar.setStatusText(
                        fHelper.getGenericServices().IGenericServices_getStringLocalizer()
                        .IStringLocalizer_getLocalizedString("typeviewer.Searching"));
                // Set to "Searching" first; metricDataUpdated or metricDataError replaces this
                // text when results or an error arrive.
                final MetricDataQuery query = new MetricDataQuery(spec, timeRange);
                // A top-N filter is used when the preference asks for one or when a value column
                // is sorted. Otherwise only the match count is capped.
                if (fApplyTopNFilterForUnSortedQuery || fSortByValueAscending != null)
                {
                    // A null sort means descending. For example, the preference on with no sort
                    // gives getESETopNFilter(true, true, 500), and an ascending value sort gives
                    // getESETopNFilter(true, false, 500).
                    final boolean ascending = fSortByValueAscending == null ? false : fSortByValueAscending;
                    final TopNFilter filter = TopNFilter.getESETopNFilter(true, !ascending, fMaximumMetricMatches);
                    query.setFilter(filter);
                }
                else
                {
                    query.setMaximumMetricMatches(fMaximumMetricMatches);
                }
                // Live ranges are not time-aggregated; historical ranges are aggregated across the
                // whole range.
                query.setTimeAggregateAllResults(!(this.fHistoricalQueryRange.isLive()));
                // The result set is stored before the runnable is queued, and the runnable
                // delivers into that same set. A later search or closeQuery in between closes it,
                // so its rows never reach a newer set.
                final AsyncMetricDataResultSet resultSet = new AsyncMetricDataResultSet(this.fHelper.getMainPostOffice(), this.fMetricDataTableModel.getNotification());
                this.fResultSet.set(resultSet);
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SearchTypeViewer.this.fHelper.getMetricDataManager().executeAsyncQuery(
                                SearchTypeViewer.this.fHelper.getSessionToken(),
                                query,
                                resultSet);
                        } catch (Exception e) {
                            // This handler runs inside the runnable, so a query failure reports
                            // through the status bar and feedback rather than propagating to the
                            // caller of doSearch.
                            SearchTypeViewer.this.fStatusBar.setStatusText(getLocalizedString("ErrorRunningQuery"));
                            SearchTypeViewer.this.fHelper.getFeedback().error(e);
                        }
                    }
                };
                try {
                    // The helper runs the runnable asynchronously, so doSearch returns before any
                    // results arrive.
                    this.fHelper.executeAsync(runnable);
                } catch (InterruptedException e1) {
                    // An interruption while queueing is logged at debug level only. The stored
                    // result set stays in fResultSet until the next search or closeQuery closes
                    // it.
                    fHelper.getFeedback().debug(e1);
                }
                
            } catch (Exception e) {
                fStatusBar.setStatusText(getLocalizedString("ErrorRunningQuery"));
                fHelper.getFeedback().error(e);
            }
        }
        // Lays the panel out again after the status text or table contents changed.
        fPanel.revalidate();
    }

    /**
     * Builds the final specifier as the scope of the selected item ANDed with a text specifier.
     * Plain text is passed through convertClearTextToRegExp and wrapped in ".*" so that it can
     * match anywhere in a metric name. Regex text is used as written, except that a lone "*"
     * becomes ".*".
     */
    private IMetricSpecifier getQuerySpecifier() throws BadlyFormedNameException {
        String fieldText = fSearchField.getText();
        fieldText = fieldText.trim();
        final String regex;
        if (!fUseRegex) {
            // Convert special characters into matching characters
            fieldText = RegularExpressionBuilder.convertClearTextToRegExp(fieldText);
            // Then match the text anywhere in the metric name
            regex = new StringBuilder(".*").append(fieldText).append(".*").toString();
        } else if (fieldText.equals("*")) {
        	// A lone asterisk matches everything
            regex = ".*";
        } else {
            regex = fieldText;
        }
        
        // The text match ignores case and is ANDed with AnyNumericalAgentMetricSpecifier, so both
        // conditions must hold for a metric to match.
        IAgentMetricSpecifier partialSpec = AgentMetricSpecifier.getAgentMetricSpecifier(regex);
        partialSpec.setCaseSensitive(false);
        partialSpec = new BooleanAndAgentMetricSpecifier(new IAgentMetricSpecifier[] {
                partialSpec,
                new AnyNumericalAgentMetricSpecifier()
        });
        // The text specifier spans all domains and agents; the item scope built below narrows it
        // through the AND at the end.
        final IMetricSpecifier queryTextSpecifier = new MetricSpecifier(new MatchAllDomainSpecifier(), new MatchAllAgentNameSpecifierIgnoringDomain(), partialSpec);
        IMetricSpecifier spec;
        
        // Domain, host, process and agent items are told apart by item type. They scope by visible
        // domain, by the host's agent-name specifier, by host and process name, or by the exact
        // agent name, each with all metrics.
        if (fSelectedItem.getType() instanceof DomainItemType) {
            spec = new MetricSpecifier(
            	DomainSpecifier.getVisibleDomainSpecifier(((ThornhillDomain)fSelectedItem).getDomain()),
            	new MatchAllAgentNameSpecifierIgnoringDomain(), 
            	new MatchAllAgentMetricSpecifier());
        } else if (fSelectedItem.getType() instanceof HostItemType) {
            final ThornhillHost host = (ThornhillHost)fSelectedItem;
            spec = new MetricSpecifier(
                    new MatchAllDomainSpecifier(),host.getNewAgentNameSpecifier(),
                    new MatchAllAgentMetricSpecifier());
        } else if (fSelectedItem.getType() instanceof ProcessItemType) {
            final ThornhillProcess process = (ThornhillProcess)fSelectedItem;
            spec = new MetricSpecifier(
                    new MatchAllDomainSpecifier(),
                    AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(
                        false, process.getOwningHost().getHostName(), process.getProcessName()),
                    new MatchAllAgentMetricSpecifier());
        } else if (fSelectedItem.getType() instanceof AgentItemType) {
            final ThornhillAgent agent = (ThornhillAgent)fSelectedItem;
            spec = new MetricSpecifier(
                    DomainSpecifier.getVisibleDomainSpecifier(agent.getThornhillDomain().getDomain()),
                    new MatchExactAgentNameSpecifier(agent.getAgentName()),
                    new MatchAllAgentMetricSpecifier());
        } else if (fSelectedItem instanceof ThornhillApplications) {
            final ThornhillApplications apps = (ThornhillApplications) fSelectedItem;
            final ThornhillAgent agent = apps.getOwningThornhillAgent();
            spec = new MetricSpecifier(
                    DomainSpecifier.getVisibleDomainSpecifier(agent.getThornhillDomain().getDomain()),
                    new MatchExactAgentNameSpecifier(agent.getAgentName()),
                    new MatchAgentMetricPrefixChildrenMetricSpecifier(
                    	apps.getAgentMetricPrefix(), true)
                );
        
        } else if (fSelectedItem instanceof  ThornhillBusinessTransaction   ||
        	       fSelectedItem instanceof  ThornhillBusinessProcess       ||
        	       fSelectedItem instanceof  ThornhillApplication           ||
        	       fSelectedItem instanceof  ThornhillApplicationMetricPath) 
        {

            final ThornhillMetricPath item = (ThornhillMetricPath) fSelectedItem;
            final ThornhillAgent agent = item.getOwningThornhillAgent();
            spec = new MetricSpecifier(
                    DomainSpecifier.getVisibleDomainSpecifier(agent.getThornhillDomain().getDomain()),
                    new MatchExactAgentNameSpecifier(agent.getAgentName()),
                    new MatchAgentMetricPrefixChildrenMetricSpecifier( item.getAgentMetricPrefix(), true)
                    );
        
        }else if (fSelectedItem instanceof ThornhillBusinessProcesses) {
            final ThornhillBusinessProcesses processes =
                (ThornhillBusinessProcesses) fSelectedItem;
            final ThornhillAgent agent = processes.getOwningThornhillAgent();
            // The business-processes root has its prefix built from its own name rather than read
            // from a stored prefix.
            AgentMetricPrefix agentMetricPrefix = AgentMetricPrefix.getAgentMetricPrefix(processes.getName());
            spec = new MetricSpecifier(
                    DomainSpecifier.getVisibleDomainSpecifier(agent.getThornhillDomain().getDomain()),
                    new MatchExactAgentNameSpecifier(agent.getAgentName()),
                    new MatchAgentMetricPrefixChildrenMetricSpecifier(agentMetricPrefix, true));
        } else if (fSelectedItem.getType() instanceof MetricPathItemType || 
                fSelectedItem instanceof ThornhillMetricPath ) {
            final ThornhillMetricPath path = (ThornhillMetricPath) fSelectedItem;
            final ThornhillAgent agent = path.getOwningThornhillAgent();
            spec = new MetricSpecifier(
                    DomainSpecifier.getVisibleDomainSpecifier(agent.getThornhillDomain().getDomain()),
                    new MatchExactAgentNameSpecifier(agent.getAgentName()),
                    new MatchAgentMetricPrefixChildrenMetricSpecifier( path.getAgentMetricPrefix(), true));
        
        } else if (fSelectedItem.getType() instanceof CalculatorItemType) {
            final ThornhillCalculator calculator =
                (ThornhillCalculator) fSelectedItem;
            final ESEMetricGroupingID metricGroupingID =
                calculator.getCurrentESECalculatorDescriptor()
                .getMetricGroupingID();
            final ThornhillMetricGrouping mg =
                fHelper.getUserInterfaceServices()
                .getAllManagersHandle().getMetricGroupingManager()
                .lookupMetricGrouping(metricGroupingID);
            // A missing grouping is logged verbosely and yields MatchNone, so the search returns
            // no rows instead of failing.
            if( mg == null )
			{
				fHelper.getFeedback().verbose(
					Messages.getString("SearchTypeViewer.LookupMetricGroupingError_Log", calculator.getFullName()));
				spec = new MatchNoneMetricSpecifier();
			}
			else
				spec = mg.getEffectiveMetricSpecifier();
        } else if (fSelectedItem.getType() instanceof SummaryAlertItemType) {
            final ThornhillAlert alert =
                (ThornhillAlert) fSelectedItem;
            ESESummaryAlertID alertID =
                (ESESummaryAlertID) alert.getAlertID();
            IAlertService alertService =
                MessageServiceFactory2.getServiceSafe(
                    fHelper.getMainPostOffice(), IAlertService.class);
            try {
                Metric[] metrics = alertService.getSummaryAlertMetrics(alertID);
                spec = new BooleanOrMetricSpecifier(metrics);
            } catch (AChainingException e) {
                fHelper.getFeedback().verbose(e);
                spec = new MatchNoneMetricSpecifier();
            }
        } else if (fSelectedItem.getType() instanceof SimpleAlertItemType) {
            final ThornhillAlert alert =
                (ThornhillAlert) fSelectedItem;
            final ESEMetricGroupingID metricGroupingID =
                ((ESESimpleAlertDescriptor) alert.getCurrentESEAlertDescriptor())
                .getMetricGroupingID();
            final ThornhillMetricGrouping mg =
                fHelper.getUserInterfaceServices()
                .getAllManagersHandle().getMetricGroupingManager()
                .lookupMetricGrouping(metricGroupingID);
            if( mg == null )
			{
				fHelper.getFeedback().verbose(
					Messages.getString("SearchTypeViewer.LookupMetricGroupingErrorAlert_Log", alert.getFullName()));
				spec = new MatchNoneMetricSpecifier();
			}
			else
				spec = mg.getEffectiveMetricSpecifier();
        } else if (fSelectedItem.getType() instanceof MetricGroupingItemType) {
            final ThornhillMetricGrouping mg =
                (ThornhillMetricGrouping) fSelectedItem;
            spec = mg.getEffectiveMetricSpecifier();
        } else {
			// An unexpected type is reported through Assertion.wilyFail. If that call returns, the
			// scope falls back to matching every metric.
			Assertion.wilyFail(
				Messages.getString(
					"SearchTypeViewer.BadItemTypeMsg_Log",
					fSelectedItem.getType().toString()));
            spec = new MatchAllMetricSpecifier();
        }

        // Combines the scope and the text, so a row must satisfy both.
        spec = new BooleanAndMetricSpecifier(new IMetricSpecifier[] { spec, queryTextSpecifier });
        // For agent items whose owning agent is a business application metric agent, the combined
        // specifier is passed through AppMetricSpecifierFactory.forMetricSpecifier.
        if (fSelectedItem instanceof IAgentItem) {
        	IAgentItem aItem = (IAgentItem) fSelectedItem;
	        if(aItem.getOwningThornhillAgent().isBusinessApplicationMetricAgent())
	        	spec = AppMetricSpecifierFactory.forMetricSpecifier(spec);
        }
        
		// Logs the final specifier at debug level so that the exact query can be inspected.
		fHelper.getFeedback().debug(
			Messages.getString("SearchTypeViewer.SearchString_Log", spec.toString()));
        return spec;
    }

    /**
     * Closes the live query before the preview view and the helper are torn down, because delivery
     * goes through the helper's post office.
     */
    @Override
    public void teardown() {
        closeQuery();        
        fThornhillPreviewDrawingView.teardown();
        fHelper.teardown();
    }

    /**
     * Clears queued async work, closes the query and forgets the item. fCurrentItemType is kept,
     * so the columns change only when the next item has a different type.
     */
    @Override
    public void reset() {
        fStatusBar.setStatusText(getLocalizedString("EnterYourSearchText"));
        fHelper.clearAsyncQueue();
        closeQuery();
        fSelectedItem = null;
    }
    
    /**
     * getAndSet(null) hands each result set to exactly one caller, so doSearch and closeQuery
     * never close the same set twice.
     */
    private void closeQuery() {
        final AsyncMetricDataResultSet rs = fResultSet.getAndSet(null);
        if (rs != null) {
            rs.close();
        }
        // MetricDataTableModel handles listening to results - so we don't need to start listening
        // here.
    }

    /**
     * Releases the figure and clears the field, so graphMetrics will build a fresh figure next
     * time.
     */
    private void teardownGraphFigure() {
        if (fGraphFigure != null) {
            fGraphFigure.release();
            fGraphFigure = null;
        }
    }

    /**
     * With a blank search field the status shows the prompt. When the total and returned counts
     * are equal, it shows the row count. Otherwise it shows both counts: for example, total 1200
     * and returned 500 fill FoundMatchesWithLimit with "1200" and "500".
     */
    @Override
    public void metricDataUpdated(MetricDataTableModel m) {
        String status = "";
        if (fSearchField.getText().trim().equals("")) {
            status = getLocalizedString("EnterYourSearchText");
        } else {
            int totalMatchCount = fMetricDataTableModel.getTotalMatchCount();
            int returnedMatchCount = fMetricDataTableModel.getReturnedMatchCount();
            int rowCount = fMetricDataTableModel.getRowCount();
            // Full "typeviewer.search." keys are passed here because the formatted lookup does not
            // go through getLocalizedString.
            IStringLocalizer local = fHelper.getUserInterfaceServices().getGenericServices().IGenericServices_getStringLocalizer();
            if (totalMatchCount == returnedMatchCount) {
                status = local.IStringLocalizer_getFormattedLocalizedString(
                        "typeviewer.search.FoundMatches",
                        Integer.toString(rowCount));
            } else {
                status = local.IStringLocalizer_getFormattedLocalizedString(
                        "typeviewer.search.FoundMatchesWithLimit",
                        Integer.toString(totalMatchCount),
                        Integer.toString(returnedMatchCount));
            }
        }
        fStatusBar.setStatusText(status);
    }

    /**
     * Ignores intermediate events while a selection is still being dragged, so the graph is
     * rebuilt once per finished selection change.
     */
    private class TableRowSelected implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            refreshGraphFigure();
        }
    }

    /**
     * With no figure, it builds one from the selected metrics and opens the graph pane. A
     * collapsed pane reopens at the fixed relative size the first time, or at the saved divider
     * location after that. With an existing figure, it swaps the data source and then tears the
     * figure down and calls refreshGraphFigure, which re-enters here with no figure and builds a
     * new one.
     */
    private void graphMetrics(Metric[] attributes) {
        final MetricDataSource metricDS = GraphHelper.getMetricDataSourceForMetrics(attributes);   
        if (fGraphFigure == null) {
            try {
            	fGraphFigure = GraphHelper.getFigure(fHelper, metricDS, fHistoricalQueryRange, fThornhillPreviewDrawingView);
                fThornhillPreviewDrawingView.setFigure(fGraphFigure);
                ((FigureInteractionTool)fFigureInteractionDrawingEditor.tool()).reset();
                // Only a collapsed pane (relative size 1.0) is reopened, so a divider the user has
                // placed while a graph is showing is left alone.
                if (fSplitPane.getRelativeSize() == 1.0d) {
                    if (fSaveSplitLocation == 0) {
                        fSplitPane.setRelativeSize(kSplitPanelRelativeSizeForGraph);
                    } else {
                        // The relative size is cleared before the divider is moved, so the saved
                        // pixel location is the one that applies.
                        fSplitPane.clearRelativeSize();
                        fSplitPane.setDividerLocation(fSaveSplitLocation);
                    }
                }
            } catch (Exception ex) {
				// attributes[0] exists here because refreshGraphFigure calls this method only when
				// at least one row is selected.
				fHelper.getFeedback().error(
					Messages.getString("SearchTypeViewer.CreateGraphError_Log", attributes[0]));
				fHelper.getFeedback().verbose(ex);
            }
        } else {
            try {
                GraphHelper.setMetricDataSource(fGraphFigure, metricDS);
            } catch (Exception ex) {
				fHelper.getFeedback().error(
					Messages.getString("SearchTypeViewer.UpdateGraphError_Log", attributes[0]));
				fHelper.getFeedback().verbose(ex);
            }

            // Tear the figure down and recreate it for the current selection.
            teardownGraphFigure();
            refreshGraphFigure();
        }
    }

    /**
     * Maps each index from the sorter's getSelectedRows to its row data and returns the metrics in
     * selection order. With no selection it returns a zero-length array.
     */
    private Metric[] getSelectedMetrics() {
        int[] selectedRows = fTableSorter.getSelectedRows();
        if (selectedRows.length == 0) {
            return new Metric[0];
        } else {
            List<Metric> metrics = new ArrayList<Metric>();
            for (int i = 0; i < selectedRows.length; i++) {
                metrics.add(fMetricDataTableModel.getDataForRow(selectedRows[i]).getMetric());
            }
            Metric[] attributes = new Metric[metrics.size()];
            metrics.toArray(attributes);
            return attributes;
        }
    }
    
    /**
     * Acts only while a graph exists and only for events from the preview view. It adopts the
     * drawing's first figure when it differs from fGraphFigure, so later teardowns release the
     * figure the view actually shows.
     */
    private class SelectionChangeListener extends ANonVetoingSelectionChangeListener {
        @Override
        public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent) {
            if (fGraphFigure != null) {
                if (selectionChangedEvent.getSource() == fThornhillPreviewDrawingView) {
                    if (fThornhillPreviewDrawingView.drawing() != null) {
                        if (fThornhillPreviewDrawingView.drawing().figures().hasMoreElements()) {
                            final AMetricViewerFigure figure = (AMetricViewerFigure)fThornhillPreviewDrawingView.drawing().figures().nextFigure();
                            if (figure != null && figure != fGraphFigure) {
                                fGraphFigure = figure;
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * With no rows selected, it deselects and releases the figure. If the graph was showing
     * (relative size below 1.0), it saves the divider location and collapses the pane. For
     * example, a divider left at 300 is saved, and the next graphMetrics restores it. Any
     * selection graphs the selected metrics instead.
     */
    private void refreshGraphFigure() {
        int[] selectedRows = fTableSorter.getSelectedRows();
        if (selectedRows.length == 0) {
            if (fGraphFigure != null) {
                fThornhillPreviewDrawingView.removeFromSelection(fGraphFigure);
            }
            teardownGraphFigure();
            if (fSplitPane.getRelativeSize() < 1.0d) {
                fSaveSplitLocation = fSplitPane.getDividerLocation();
                fSplitPane.setRelativeSize(1.0d);
            }
        } else {
            graphMetrics(getSelectedMetrics());
        }
    }

    /**
     * Puts the exception's message into the localized error status. The table contents are left as
     * they were.
     */
    @Override
    public void metricDataError(Exception e) {
        IStringLocalizer local = fHelper.getUserInterfaceServices().getGenericServices().IGenericServices_getStringLocalizer();
        String status =
            local.IStringLocalizer_getFormattedLocalizedString(
            	"typeviewer.search.Error", e.getMessage());
        fStatusBar.setStatusText(status);
    }

	/**
	 * This Class extends TableSorter to rerun the query when sorting by a value column.
	 */
	private class SearchTableSorter extends TableSorter_v2 {
		/**
		 * Reruns the search when the user sorts by one of four value columns, so the order covers
		 * the whole result set on the server rather than only the rows already fetched.
		 */
		private static final long serialVersionUID = -8988451365734778033L;
		/**
		 * Names of underlying columns 9, 11, 12 and 14, captured once from the data model when the
		 * sorter is built.
		 */
		private final String[] fColumnNames;
		public SearchTableSorter(ColumnFilteringTableModel columnFilter) {
			super(columnFilter);
            fColumnNames = new String[] {
				fMetricDataTableModel.getColumnName(9),
				fMetricDataTableModel.getColumnName(11),
				fMetricDataTableModel.getColumnName(12),
				fMetricDataTableModel.getColumnName(14)};
   		}
		
		/**
		 * Only status 1 counts as ascending; any other status gives descending. For a value
		 * column, the header status is set without sorting locally and doSearch fetches a fresh
		 * top-N set. Any other column clears fSortByValueAscending and sorts locally, so later
		 * searches go back to a plain match cap unless the always-filter preference is on.
		 */
		@Override
		public void setSortingStatus(int column, int status) {
			// If we're sorting by value, we need to go back and rerun the query as this is a sort across the entire set
			String columnName = getColumnName(column);
			boolean sortByValue = false;
			// The loop stops at the first matching name.
			for (int i = 0; !sortByValue && i < fColumnNames.length; i++) {
				sortByValue |= columnName == fColumnNames[i];
			}
			if (sortByValue) {
				boolean ascending = status == 1;
				fSortByValueAscending = ascending;
				// The direction is stored before doSearch runs, because doSearch reads
				// fSortByValueAscending to build the filter.
				super.setSortingStatusWithoutSorting(column, status);
				doSearch();
			} else {
				fSortByValueAscending = null;
				super.setSortingStatus(column, status);
			}
			
		}
   	}
}
