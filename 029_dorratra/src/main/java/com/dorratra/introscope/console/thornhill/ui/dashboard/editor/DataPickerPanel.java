/*
 * Builds the data tab of a data-viewing widget's options dialog, where the user picks what the
 * figure displays: a metric grouping, an alert, a calculator, a single metric, a business service,
 * a business transaction or a frontend, as the figure's capabilities allow. A list of data types
 * on the left switches a card-layout panel to the matching picker. Each picker reports selection
 * changes back through updateCurrentChoiceLabel, which stores the chosen item in a label shown at
 * the bottom. The constructor builds the UI first and then loads the figure's existing
 * "DataProvider" attribute, selecting the list entry before pre-selecting the item on the card
 * that selection reveals. getProperties turns whatever item the label holds back into a
 * MetricDataSource, adding a type viewer class name for business and application paths, and
 * tearDownPropertyPanel releases every picker and the label.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.AgentTreeModel;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.agent.MetricsTreeModel;
import com.dorratra.introscope.console.thornhill.ui.alert.AlertTypeFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ApplicationTablePanel;
import com.dorratra.introscope.console.thornhill.ui.util.BusinessProcessTablePanel;
import com.dorratra.introscope.console.thornhill.ui.util.BusinessTransactionTablePanel;
import com.dorratra.introscope.console.thornhill.ui.util.CompoundConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructTablePanel;
import com.dorratra.introscope.console.thornhill.ui.util.DomainAwareThornhillCellRenderer;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.MetricPathTablePanel;
import com.dorratra.introscope.console.thornhill.ui.util.PreSelectingConstructTablePanel;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillCellRenderer;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillItemLabel;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.ui.dataviewer.IDataViewingFigure;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeListener;
import java.text.CollationKey;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Property panel that edits exactly one figure property, "DataProvider"; the item held by
 * fCurrentChoiceLabel is the single source the saved value is built from.
 */
public class DataPickerPanel extends ADataViewingWidgetPropertyPanel {

	private static final long serialVersionUID = 3605454151658401829L;
	/**
	 * Single-selection list of data type names; its selection listener decides which picker card
	 * is visible.
	 */
	private JList fDataTypeJList;
	/**
	 * Localized data type names in the order their cards were added, so list index i maps to
	 * fDataTypes[i]; each name is also the CardLayout key of its card.
	 */
	private String[] fDataTypes;
	/**
	 * Container using CardLayout with one picker per data type, keyed by the same localized names
	 * as the list entries.
	 */
	private JPanel fPickerPanel;
	/**
	 * Shows the current choice and holds the IThornhillItem that buildDataProviderFromSelection
	 * converts into the saved data provider.
	 */
	private ThornhillItemLabel fCurrentChoiceLabel;
	private ThornhillUserInterface fThornhillUI;
	private ThornhillDomain fThornhillDomain;
	/**
	 * Made focusable so keyboard users can reach it; its accessible name is rebuilt from the label
	 * text by setCurrentChoiceContext.
	 */
	private JPanel fCurrentChoiceSummaryPanel;;
	
	/**
	 * buildUI must run before editDataProvider, because editDataProvider reads fDataTypeJList, the
	 * picker cards and fCurrentChoiceLabel, which buildUI creates.
	 */
	public DataPickerPanel(IGenericServices genericServices, Component parentComponent, Figure originalFigure, ThornhillUserInterface thornhillUI, ThornhillDomain thornhillDomain) {
	    
	    super(genericServices, parentComponent, originalFigure);
	    fThornhillUI = thornhillUI;
	    fThornhillDomain = thornhillDomain;
	    buildUI();
	    // The figure's "DataProvider" attribute is cast to MetricDataSource and dereferenced in
	    // editDataProvider, so the figure must carry a non-null data source there.
	    editDataProvider((MetricDataSource)originalFigure.getAttribute("DataProvider"));
	}
	
	/**
	 * Creates the summary panel, one picker card per data type the figure supports, the type list,
	 * and the BorderLayout that places them.
	 */
	private void buildUI() {
	    setLayout(new BorderLayout());
	    
	    fPickerPanel = new JPanel();
	    fPickerPanel.setLayout(new CardLayout());
	    // The label and summary panel have to exist before setCurrentChoiceContext runs, since it
	    // reads the label's text and writes the panel's accessible name.
	    fCurrentChoiceLabel = new ThornhillItemLabel(getGenericServices().IGenericServices_getImageBroker(), true, true, false);
	    
	    // summary panel showing the current data selection
	    fCurrentChoiceSummaryPanel = new JPanel();
	    fCurrentChoiceSummaryPanel.setLayout(new BorderLayout());
	    fCurrentChoiceSummaryPanel.setFocusable(true);
	    AccessibilityUtils.setWilyOnFocusBorder(fCurrentChoiceSummaryPanel);
        fCurrentChoiceSummaryPanel.add(new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogCurrentDataSelection")), BorderLayout.WEST);
	    fCurrentChoiceSummaryPanel.add(fCurrentChoiceLabel, BorderLayout.CENTER);
	    setCurrentChoiceContext();
	    
	    // Construct tables are filtered to this domain, so only metric groupings, alerts and
	    // calculators from it are offered.
	    IDomain contextDomain = getContextDomain();
	    
	    Vector dataTypes = new Vector();
	    
        // The capability queries on this figure decide which cards and list entries exist; a
        // figure with no capabilities gets an empty list and no cards.
        IDataViewingFigure figure = (IDataViewingFigure)getOriginalFigure();
        if (figure.IDataViewingFigure_canViewMultipleMetrics()) {
            // Pre-selecting table panels are used so editDataProvider can highlight a stored
            // construct through setPreSelection; each table gets its own CurrentChoiceUpdater to
            // refresh the label when its selection changes.
            ConstructTablePanel mg = new PreSelectingConstructTablePanel(getGenericServices(), fThornhillUI, new SimpleConstructFilter(contextDomain),
                    MetricGroupingItemType.kMetricGroupingItemType, false, shouldShowDomainInUI(), false);
            mg.addListSelectionListener(new CurrentChoiceUpdater());
            // The card name and the list entry come from the same localization key, which keeps
            // CardLayout.show in setDataType able to find the card by the list value.
            fPickerPanel.add(getStringLocalizer().IStringLocalizer_getLocalizedString("MetricGrouping_Noun"), mg);
            dataTypes.add(getStringLocalizer().IStringLocalizer_getLocalizedString("MetricGrouping_Noun"));
        }
        
        if (figure.IDataViewingFigure_canViewAlert()) {
            IConstructFilter alertFilter = null;
            // When alerts must accompany metrics, the domain filter is combined with an
            // AlertTypeFilter so both restrict the alert table; otherwise only the domain filter
            // applies.
            if (figure.IDataViewingFigure_alertMustAccompanyMetrics()) {
                CompoundConstructFilter compoundFilter = new CompoundConstructFilter();
                compoundFilter.addConstructFilter(new SimpleConstructFilter(contextDomain));
                compoundFilter.addConstructFilter(new AlertTypeFilter(268468224));
                alertFilter = compoundFilter;
            } else {
                alertFilter = new SimpleConstructFilter(contextDomain);
            }
            ConstructTablePanel alert = new PreSelectingConstructTablePanel(getGenericServices(), fThornhillUI, alertFilter,
                    AlertItemType.kAlertItemType, false, shouldShowDomainInUI(), false);
            alert.addListSelectionListener(new CurrentChoiceUpdater());
            fPickerPanel.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Noun"), alert);
            dataTypes.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Noun"));
        }
        
        // The calculator card needs both single-metric viewing and numeric metric support; a
        // figure that views only non-numeric single metrics gets the metric tree without
        // calculators.
        if (figure.IDataViewingFigure_canViewSingleMetric() &&
                figure.getViewableMetricTypesSet().contains(KViewableMetricTypes.ViewableMetricType.kNumericMetricType) ) {
            ConstructTablePanel calc = new PreSelectingConstructTablePanel(getGenericServices(), fThornhillUI, new SimpleConstructFilter(contextDomain),
                    CalculatorItemType.kCalculatorItemType, false, shouldShowDomainInUI(), false);
            calc.addListSelectionListener(new CurrentChoiceUpdater());
            fPickerPanel.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Calculator_Noun"), calc);
            dataTypes.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Calculator_Noun"));
        }

        // The metric tree card adds no list selection listener here; its own TreeListener calls
        // updateCurrentChoiceLabel when the tree selection changes.
        if (figure.IDataViewingFigure_canViewSingleMetric()) {
          fPickerPanel.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Metric_Noun"), new DataPickerMetricTreePanel());
          dataTypes.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Metric_Noun"));
        }
        
        // Metric path capability adds three cards at once (business service, business transaction,
        // frontend), each with its own label updater.
        if (figure.IDataViewingFigure_canViewMetricPath()) {
            MetricPathTablePanel businessSvc = new BusinessProcessTablePanel(this, getGenericServices(), fThornhillUI, false, false, false);
            businessSvc.addListSelectionListener(new CurrentChoiceUpdater());
            fPickerPanel.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Business_Service_Noun"), businessSvc);
            dataTypes.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Business_Service_Noun"));
            
            MetricPathTablePanel businessTx = new BusinessTransactionTablePanel(this, getGenericServices(), fThornhillUI, false, true, false);
            businessTx.addListSelectionListener(new CurrentChoiceUpdater());
            fPickerPanel.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Business_Txn_Noun"), businessTx);
            dataTypes.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Business_Txn_Noun"));
            
            MetricPathTablePanel frontend = new ApplicationTablePanel(this, getGenericServices(), fThornhillUI, false, false, false);
            frontend.addListSelectionListener(new CurrentChoiceUpdater());
            fPickerPanel.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Frontend_Noun"), frontend);
            dataTypes.add(getStringLocalizer().IStringLocalizer_getLocalizedString("Frontend_Noun"));
        }
        
        // For example, a figure that can view a single numeric metric and nothing else yields the
        // array {Calculator, Metric} in the user's language, matching the card order.
        fDataTypes = (String[])dataTypes.toArray(new String[0]);
        
        fDataTypeJList = new JList(fDataTypes);
        fDataTypeJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting a list entry shows the card of the same name and refreshes the label;
        // editDataProvider relies on this event to switch cards before pre-selecting an item.
        fDataTypeJList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                setDataType(fDataTypes[fDataTypeJList.getSelectedIndex()]);
            }
        });
        
        JPanel dataTypeListWithLabel = new JPanel();
        dataTypeListWithLabel.setLayout(new BorderLayout());
        dataTypeListWithLabel.add(new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogDataPickerDataType")), BorderLayout.NORTH);
        dataTypeListWithLabel.add(fDataTypeJList, BorderLayout.CENTER);

        JPanel pickerWithLabel = new JPanel();
        pickerWithLabel.setLayout(new BorderLayout());
        pickerWithLabel.add(new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogDataPickerDataSelection")), BorderLayout.NORTH);
        pickerWithLabel.add(fPickerPanel, BorderLayout.CENTER);
                
        // The summary sits at the bottom, the type list on the left and the picker cards fill the
        // center.
        add(fCurrentChoiceSummaryPanel, BorderLayout.SOUTH);
        add(dataTypeListWithLabel, BorderLayout.WEST);
        add(pickerWithLabel, BorderLayout.CENTER);
	}

    private IDomain getContextDomain()
    {
        return fThornhillDomain.getDomain();
    }

    /**
     * Asks the nexus manager whether domains should be shown, which the construct tables use to
     * decide whether to display domain information.
     */
    private boolean shouldShowDomainInUI()
    {
        return fThornhillUI.getAllManagersHandle().getNexusManager().shouldShowDomains();
    }

	/**
	 * Shows the card named dataType and then recomputes the label from that card's selection, so
	 * switching types shows what is selected on the new card, or the no-choice placeholder.
	 */
	private void setDataType(String dataType) {

	    CardLayout cl = (CardLayout)(fPickerPanel.getLayout());
	    cl.show(fPickerPanel, dataType);

	    updateCurrentChoiceLabel();
	}
	
    /**
     * Refreshes only the label's icon and leaves the held item unchanged.
     */
    public void refreshCurrentChoiceLabel() {

        fCurrentChoiceLabel.updateIcon();
    }
	
	/**
	 * Recomputes the current choice from whichever card is visible; called by the table listeners,
	 * the tree listener and setDataType.
	 */
	public void updateCurrentChoiceLabel() {
	    
	    // Resetting to the placeholder first means that a visible picker with no selection leaves
	    // the label showing no choice instead of a stale item from another card.
	    setNoChoice();
	    // Get the picker panel
	    JPanel currentPicker = getCurrentlyShowingPicker();
	    
	    // The first matching branch wins; each branch copies the picker's selection into the label
	    // only when it is non-null.
	    if (currentPicker instanceof ConstructTablePanel) {
	        ConstructTablePanel clt = (ConstructTablePanel)currentPicker;
            AThornhillConstruct construct = clt.getSelectedConstruct();
            if (construct != null) {
                fCurrentChoiceLabel.setThornhillItem(construct);
            }
        } else if (currentPicker instanceof DataPickerMetricTreePanel) {
	        DataPickerMetricTreePanel dpmp = (DataPickerMetricTreePanel)currentPicker;
	        ThornhillMetric metric = dpmp.getChosenThornhillMetric();
	        if (metric != null) {
	            fCurrentChoiceLabel.setThornhillItem(metric);
	        }
        } else if (currentPicker instanceof MetricPathTablePanel) {
            MetricPathTablePanel mptp = (MetricPathTablePanel)currentPicker;
            ThornhillMetricPath metricPath = mptp.getSelectedDataSource();
            if (metricPath != null) {
                fCurrentChoiceLabel.setThornhillItem(metricPath);
            }
	    }
	    // keep the accessible name of the summary panel in sync with the label
	    setCurrentChoiceContext();
	}

	/**
	 * Placeholder item shown in the label when nothing is chosen; it reports itself invalid, takes
	 * its name from the "None" localization key and turns into an empty data provider when saved.
	 */
	private class FakeNoChoiceThornhillItem implements IThornhillItem {

        public ItemType getType()
        {
            return ItemType.kNoTypesItemType;  // HACK HACK HACK
        }

        public int getItemType()
        {
            // Returns the type cookie of the no-types item type.
            return getType().getTypeCookie();
        }

        public int getPrimaryManagerItemType()
        {
            return 0;  // HACK HACK HACK
        }

        public boolean isValid()
        {
            return false;
        }

        public String getSimpleName()
        {
            return getTypeNameSingularLocalizedString(getStringLocalizer());
        }

        public String getFullName()
        {
            return getSimpleName();
        }

        /**
         * Names longer than charLimit are cut and end with the marker; e.g. a 15-character name
         * with charLimit 10 and marker "..." keeps 10-1-3 = 6 characters plus "...", giving 9; if
         * the marker is longer than the limit, the name is cut to charLimit-1 characters with no
         * marker.
         */
        public String getTruncatedName(int charLimit, String truncationMarker)
        {
            String simpleName = getSimpleName();
            if (simpleName.length() > charLimit) {
                if (truncationMarker.length() > charLimit)
                    simpleName = simpleName.substring(0, charLimit-1);
                else
                    simpleName = simpleName.substring(0, charLimit - 1 - truncationMarker.length()) + truncationMarker;
            }

            return simpleName;
        }


        public String getImageKey()
        {
            return "None_Image";
        }

        public String getToolTipText(String fontName)
        {
            return getFullName();
        }

        public CollationKey getSimpleNameCollationKey()
        {
            // Collation keys use the UI's shared collator so this placeholder sorts consistently
            // with real items.
            return fThornhillUI.getCollator().getCollationKey(getSimpleName());
        }

        public CollationKey getFullNameCollationKey()
        {
            return fThornhillUI.getCollator().getCollationKey(getFullName());
        }

        public String getTypeNameSingularLocalizationKey()
        {
            return "None";
        }

        public String getTypeNamePluralLocalizationKey()
        {
            return "None";
        }

        public String getTypeNameSingularLocalizedString(IStringLocalizer local)
        {
            return local.IStringLocalizer_getLocalizedString(getTypeNameSingularLocalizationKey());
        }

        public String getTypeNamePluralLocalizedString(IStringLocalizer local)
        {
            return local.IStringLocalizer_getLocalizedString(getTypeNamePluralLocalizationKey());
        }

        /**
         * Listener registration is ignored because the placeholder never changes.
         */
        public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
        {
        }

        public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
        {
        }
        
        public AESEGizmoID getESEGizmoID()
        {
            return null; // HACK HACK HACK
        }
	}
	
	/**
	 * A new placeholder is created on each call; the focus listener in the metric tree detects the
	 * no-choice state by its type, not by identity.
	 */
	private void setNoChoice() {
	    fCurrentChoiceLabel.setThornhillItem(new FakeNoChoiceThornhillItem());
	}
	
	public String getLocalizedTitle() {
	    return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogDataTabName");
	}

    /**
     * Only the "DataProvider" property is handled by this panel.
     */
    public boolean canEditProperty(String property) {
        return property.equals("DataProvider");
    }

    /**
     * Returns the data provider built from the current label item, plus a type viewer class name
     * for business or application choices.
     */
    public KeyValuePair[] getProperties() {
        return getDataProviderPropertiesFromSelection();
    }
    
	/**
	 * Restores the stored data source into the UI: it picks the list entry first (which switches
	 * the card through the list listener) and then pre-selects the item on that card, because
	 * every setSelectedX method acts on the visible card.
	 */
	private void editDataProvider(MetricDataSource ds) {

	    	// If DataProvider contains metric we set the thornhill metric picker to look at the metric
	        if (ds.containsMetric()) {
	            // setSelectedValue with false selects without scrolling; the resulting selection
	            // event shows the metric card before setSelectedMetric looks for it.
	            fDataTypeJList.setSelectedValue(getStringLocalizer().IStringLocalizer_getLocalizedString("Metric_Noun"), 
	                                                false);
	            setSelectedMetric(ds.getContainedMetric());
	        } else if (ds.containsConstruct()) {
	            // If DataProvider contains a construct we select the appropriate construct type in the list box
	            // to set off switching to the proper panel...
	            AESEConstructID id = ds.getContainedConstruct();
	            // The list entry is found by the localized singular name of the construct's
	            // primary item type, so the switch happens only when that name equals one of the
	            // entries added in buildUI.
	            String type = getStringLocalizer().IStringLocalizer_getLocalizedString(id.getItemType().getPrimaryItemType().getNameSingularLocalizationKey());
                fDataTypeJList.setSelectedValue(type, false);
                
                setSelectedConstruct(id);
            } else if (ds.containsFullMetricSpecifier()) {
                IMetricSpecifier specifier = ds.getContainedFullMetricSpecifier();
                
                // Only MetricSpecifier instances are mapped back to a metric path card; any other
                // specifier resets to the first entry with no choice.
                if (specifier instanceof MetricSpecifier) {
                        MetricSpecifier metricSpecifier = (MetricSpecifier)specifier;
                        ThornhillMetricPath metricPath = getThornhillMetricPath(metricSpecifier);
                        // The specifier is resolved to a business process, transaction or
                        // application, whose class picks the card name.
                        fDataTypeJList.setSelectedValue(getMetricPathPanelName(metricPath), false);
                        setSelectedMetricPath(metricPath);
                } else {
                    fDataTypeJList.setSelectedIndex(0);
                    setNoChoice();
                }
            } else {
	            // The source is expected to be empty here; the first list entry is selected and
	            // the label shows no choice.
	            Assertion.wilyAssert(ds.isEmpty());
	            fDataTypeJList.setSelectedIndex(0);
	            setNoChoice();
            }
    }
	
	/**
	 * Maps a metric path subclass to the card name used in buildUI; the same localization keys
	 * must be used in both places for the list selection to land on the right card.
	 */
	private String getMetricPathPanelName(ThornhillMetricPath metricPath) {

	    if (metricPath instanceof ThornhillBusinessProcess ) {
	        return getStringLocalizer().IStringLocalizer_getLocalizedString("Business_Service_Noun");
	    } else if (metricPath instanceof ThornhillBusinessTransaction) {
	        return getStringLocalizer().IStringLocalizer_getLocalizedString("Business_Txn_Noun");
	    } else if (metricPath instanceof ThornhillApplication) {
	        return getStringLocalizer().IStringLocalizer_getLocalizedString("Frontend_Noun");
	    }
	    
	    // This should only happen if the way the panels are created above changes...
	    return null;
	}
	
	private void setCurrentChoiceLabel(IThornhillItem item) {
	    
	    fCurrentChoiceLabel.setThornhillItem(item);
	}

    /**
     * The accessible name is the localized "current data selection" prefix, a space, and the
     * label's current text.
     */
    private void setCurrentChoiceContext() {
        
        // adding 'current data selection' prefix in accessible name, for accessibility purposes
        fCurrentChoiceSummaryPanel.getAccessibleContext().setAccessibleName(
        		getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogCurrentDataSelection") + " " + fCurrentChoiceLabel.getText());

    }
    
	/**
	 * One instance is attached to each table picker; any selection change there recomputes the
	 * label from the visible card.
	 */
	private class CurrentChoiceUpdater implements ListSelectionListener {

        public CurrentChoiceUpdater() {

        }

        public void valueChanged(ListSelectionEvent e) {

            updateCurrentChoiceLabel();
        }
	    
	}
	
	/**
	 * Resolves the construct ID through the UI's gizmo lookup, shows it in the label and asks the
	 * visible table to select it; nothing happens unless the visible card is a pre-selecting
	 * table.
	 */
	private void setSelectedConstruct(AESEConstructID id) {

	    // Assumption:  Assumes that a new list selection for a new tab has already been set.
	    //              If this is not the case, the user of this method needs to ensure that the list's selection value has
	    //              been changed (if appropriate) before calling this method.
	    JPanel currentPicker = getCurrentlyShowingPicker();
	        
	    if (currentPicker instanceof PreSelectingConstructTablePanel) {
            PreSelectingConstructTablePanel ctp = (PreSelectingConstructTablePanel)currentPicker;
            AThornhillConstruct selection = (AThornhillConstruct) fThornhillUI.lookupThornhillGizmo(id);
            setCurrentChoiceLabel(selection);
            ctp.setPreSelection(selection);
	    }
	}

	/**
	 * If the stored metric cannot be resolved to a live ThornhillMetric, the label shows a
	 * FakeThornhillMetricItem so the stored metric is still displayed and saved unchanged; the
	 * tree is pre-selected only for a resolved metric.
	 */
	private void setSelectedMetric(Metric attribute) {
	    // Assumption:  Assumes that a new list selection for a new tab has already been set.
        //              If this is not the case, the user of this method needs to ensure that the list's selection value has
        //              been changed (if appropriate) before calling this method.
        JPanel currentPicker = getCurrentlyShowingPicker();
        if (currentPicker instanceof DataPickerMetricTreePanel) {
            DataPickerMetricTreePanel dpmp = (DataPickerMetricTreePanel)currentPicker;
            ThornhillMetric metric = getThornhillMetric(attribute);
	        // if the metric can't be found create a FakeThornhillMetricItem (for example, no agents currently available)
	        if (metric == null)
	        {
	            setCurrentChoiceLabel(new FakeThornhillMetricItem(attribute));
	        }
	        else
	        {
	            setCurrentChoiceLabel(metric);
	            dpmp.setPreSelection(metric);
	        }
	    }
	}
	
	/**
	 * Shows the metric path in the label and asks the visible metric path table to select it;
	 * skipped when another card is visible.
	 */
	private void setSelectedMetricPath(ThornhillMetricPath metricPath) {

	    // Assumption:  Assumes that a new list selection for a new tab has already been set.
        //              If this is not the case, the user of this method needs to ensure that the list's selection value has
        //              been changed (if appropriate) before calling this method.
	    JPanel currentPicker = getCurrentlyShowingPicker();
	    if (currentPicker instanceof MetricPathTablePanel) {
	        MetricPathTablePanel mptp = (MetricPathTablePanel)currentPicker;
	        setCurrentChoiceLabel(metricPath);
	        mptp.setPreSelection(metricPath);
	    }
	}
	
	/**
	 * Resolves a metric specifier to a metric path by finding agents named by the specifier
	 * without its domain and asking the first one to map the specifier's agent metric prefix;
	 * returns null when no agent matches.
	 */
	private ThornhillMetricPath getThornhillMetricPath(MetricSpecifier specifier) {
	    
	    AgentManager manager = fThornhillUI.getAllManagersHandle().getAgentManager();
	    ThornhillAgent[] agents = manager.lookupAgent(specifier.getAgentNameSpecifierWithNoDomain());
	    if (agents.length < 1) {
	        return null;
	    }
	    
	    // When several agents match, only the first is consulted.
	    ThornhillAgent agent = agents[0];
	    
	    try {
            // Any exception while parsing the full path URL or looking up the path yields null,
            // which the caller passes on as the metric path.
            MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix(specifier.getFullPathURL());
            return agent.findThornhillMetricPathFromAgentMetricPrefix(metricPrefix.getAgentMetricPrefix());
        } catch (Exception e) {
        }
        return null;
	}
	
	/**
	 * Looks up the metric's agent by name and asks it for the matching ThornhillMetric; a missing
	 * agent or a MetricNotFoundException both yield null.
	 */
	private ThornhillMetric getThornhillMetric(Metric attribute) {
	   
	    AgentManager manager = fThornhillUI.getAllManagersHandle().getAgentManager();
	    ThornhillAgent agent = manager.lookupAgent(attribute.getAgentName());
	    if (agent == null) {
	        return null;
	    }
	    try {
	        return agent.findThornhillMetricFromPartalMetric(attribute.getAgentMetric());
        } catch (MetricNotFoundException e) {
        }
        return null;
	}

	/**
	 * Pairs the built data provider with a type viewer class name chosen from the label item:
	 * business processes and transactions get BusinessMapTypeViewer, applications get
	 * AppMapTypeViewer, and anything else gets no second pair.
	 */
	private KeyValuePair[] getDataProviderPropertiesFromSelection() {
	    KeyValuePair dataProvider = new KeyValuePair("DataProvider", buildDataProviderFromSelection());
	    KeyValuePair typeViewerClass = null;
	    IThornhillItem item = fCurrentChoiceLabel.getThornhillItem();
	    // For example, a ThornhillApplication item yields two pairs, while a ThornhillMetric
	    // yields the single "DataProvider" pair.
	    if (!(item instanceof ThornhillBusinessProcess) && !(item instanceof ThornhillBusinessTransaction)) {
	        if (item instanceof ThornhillApplication) {
	            typeViewerClass = new KeyValuePair("TypeViewerClassName",
	                    "com.dorratra.introscope.console.thornhill.ui.appmap.AppMapTypeViewer");
	        }
	    } else {
	        typeViewerClass = new KeyValuePair("TypeViewerClassName",
	                "com.dorratra.introscope.console.thornhill.ui.appmap.BusinessMapTypeViewer");
	    }
	    if (typeViewerClass == null) {
	        return new KeyValuePair[] { dataProvider };
	    }
	    return new KeyValuePair[] { dataProvider, typeViewerClass };
	}

	/**
	 * Converts the label item into a MetricDataSource by checking its type in order, with the
	 * first match winning: metric, unresolved metric, construct, metric path; anything else,
	 * including the no-choice placeholder, gives an empty provider.
	 */
	private MetricDataSource buildDataProviderFromSelection() {
	    IThornhillItem item = fCurrentChoiceLabel.getThornhillItem();
	    if (item instanceof ThornhillMetric) {
	        ThornhillMetric metric = (ThornhillMetric)item;
	        return new MetricDataSource(metric.getMetric());
	    }
	    // An unresolved metric still saves its original Metric, so a stored choice survives
	    // reopening the dialog while its agent is absent.
	    if (item instanceof FakeThornhillMetricItem) {
	        FakeThornhillMetricItem fakeMetric = (FakeThornhillMetricItem)item;
	        return new MetricDataSource(fakeMetric.getMetric());
	    }
	    if (item instanceof AThornhillConstruct) {
	        AThornhillConstruct construct = (AThornhillConstruct)item;
	        return new MetricDataSource(construct.getConstructID());
	    }
	    if (item instanceof ThornhillMetricPath) {
	        ThornhillMetricPath metricPath = (ThornhillMetricPath)item;
	        try {
	            // A metric path is saved as a MetricSpecifier built from its metric prefix; if
	            // building it throws, an empty provider is returned.
	            return new MetricDataSource(new MetricSpecifier(metricPath.getMetricPrefix(), ""));
	        } catch (Exception e) {
	            return MetricDataSource.createEmptyESEDataProvider();
	        }
	    }
	    return MetricDataSource.createEmptyESEDataProvider();
	}
	
	// <code>IValidatable</code> implementation
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
	}

	/**
	 * CardLayout keeps only the shown card visible, so the first visible JPanel child is the
	 * current picker; null is returned if none is visible.
	 */
	private JPanel getCurrentlyShowingPicker() {
	    Component[] children = fPickerPanel.getComponents();
	    for (int i = 0; i < children.length; i++) {
	        if (children[i].isVisible() &&
	                children[i] instanceof JPanel) {
	            return (JPanel)children[i];
	        }
	    }
	    
	    // This should only happen if the way the panels are created above changes...
	    return null;
	}
	
    /**
     * Releases each card by its type and then the label; the continue statements keep a card from
     * being torn down by more than one branch.
     */
    public void tearDownPropertyPanel()
    {
        Component[] children = fPickerPanel.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component c = children[i];
            if (c instanceof ConstructTablePanel) {
                ConstructTablePanel clt = (ConstructTablePanel)c;
                clt.tearDownConstructTablePanel();
                continue;
            }
            if (c instanceof DataPickerMetricTreePanel) {
                DataPickerMetricTreePanel dpmp = (DataPickerMetricTreePanel)c;
                dpmp.tearDownMetricPanel();
                continue;
            }
            if (c instanceof MetricPathTablePanel) {
                MetricPathTablePanel mptp = (MetricPathTablePanel)c;
                mptp.tearDownMetricPathTablePanel();
                continue;
            }
        }
        fCurrentChoiceLabel.tearDownItemLabel();
	}

	
	/**
	 * Card that presents metrics as a lazily loaded tree of agents, filtered by domain unless the
	 * domain is named "SuperDomain", and reports the chosen leaf metric.
	 */
	private class DataPickerMetricTreePanel extends JPanel {
	    
	    private static final long serialVersionUID = 1175953332687513574L;
	    private JTree fTree;
	    private MetricsTreeModel fModel;
	    private TreeListener fTreeListener;
	    /**
	     * Metric last requested through setPreSelection.
	     */
	    private ThornhillMetric fPreSelection;
	    
	    /**
	     * Drives lazy loading on expand, collapse and selection, and refreshes the dialog label on
	     * each tree selection change.
	     */
	    private class TreeListener implements TreeWillExpandListener, TreeSelectionListener {
	        
	        /**
	         * Asks a lazy-loading node to expand its content, passing false; other nodes are left
	         * alone.
	         */
	        private void maybeRegisterInterest(TreePath path) {
	            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
	            if (node instanceof ILazyLoadingTreeNode) {
	                ((ILazyLoadingTreeNode)node).expand(false);
	            }
	        }
	        public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
	            maybeRegisterInterest(event.getPath());
	        }
	        public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
	            maybeRegisterInterest(event.getPath());
	        }
	        /**
	         * The label is updated after the lazy-loading call so it reflects the new tree
	         * selection.
	         */
	        public void valueChanged(TreeSelectionEvent event) {
                maybeRegisterInterest(event.getPath());
	            updateCurrentChoiceLabel();
            }
	    }
	    
	    public DataPickerMetricTreePanel() {
	        buildUI();
	    }
	    
	    /**
	     * Returns the Metric of the selected tree node, or null when no metric node is selected.
	     */
	    public Metric getChosenFullAttribute() {
	        ThornhillMetric metric = getChosenThornhillMetric();
	        if (metric != null) {
	            return metric.getMetric();
	        }
	        return null;
	    }
	    
	    /**
	     * Returns the selected node's user object when it is a ThornhillMetric; with no selection
	     * or a non-metric node (an agent or folder) the result is null.
	     */
	    public ThornhillMetric getChosenThornhillMetric() {
	        TreePath path = fTree.getSelectionPath();
	        if (path == null) {
	            return null;
	        }
	        DefaultMutableTreeNode n = (DefaultMutableTreeNode)path.getLastPathComponent();
	        Object userObject = n.getUserObject();
	        if (userObject instanceof ThornhillMetric) {
	            return (ThornhillMetric)userObject;
	        }
	        return null;
	    }
	    
	    /**
	     * Selects the metric in the tree now if its node already exists; otherwise a listener
	     * waits for the node to be inserted and selects it then.
	     */
	    private void setPreSelection(ThornhillMetric metric) {

	        fPreSelection = metric;
	        
	        // The listener is registered before the lookup so an insertion triggered while the
	        // model builds the path is not missed.
	        TreeModelListener listener = new ItemSelectingTreeModelListener(fTree, fModel, fPreSelection);
            fModel.addTreeModelListener(listener);

	        DefaultMutableTreeNode node = (DefaultMutableTreeNode)fModel.getTreePathForMetric(metric);
	        if (node != null) {
	            TreePath treePath = new TreePath(node.getPath());	        
	            // Setting the tree selection fires TreeListener.valueChanged, which updates the
	            // dialog label.
	            fTree.setSelectionPath(treePath);
    
	            // The listener is removed here only when the node was found immediately; otherwise
	            // it stays registered until it finds the metric among inserted nodes and removes
	            // itself.
	            fModel.removeTreeModelListener(listener);
	        }
	    }
	    
        /**
         * Builds the tree over a MetricsTreeModel for the agent UI, installs the listeners, a
         * renderer and single selection, and wraps the tree in a scroll pane.
         */
        private void buildUI() {
            fTree = new JTree();
            // Registering with the shared ToolTipManager is needed for the tree to show per-node
            // tooltips.
            ToolTipManager.sharedInstance().registerComponent(fTree);
            // A row height of zero lets the renderer decide each row's height.
            fTree.setRowHeight(0);
            // A null filter domain is passed for the domain named "SuperDomain", so the model is
            // not limited to one domain in that case.
            ThornhillDomain filterDomain = fThornhillDomain.getName().equals("SuperDomain")? null : fThornhillDomain;
            fModel = new MetricsTreeModel(fThornhillUI.getAgentUI(), filterDomain, true);
            fTree.setModel(fModel);
            JScrollPane scrollPane = new JScrollPane(fTree,
                     ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                     ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            fTree.setRootVisible(false);
            fTree.setShowsRootHandles(true);
            fTree.putClientProperty("JTree.lineStyle", "Angled");
            fTreeListener = new TreeListener();
            fTree.addTreeWillExpandListener(fTreeListener);
            fTree.addTreeSelectionListener(fTreeListener);

            ThornhillCellRenderer cellRenderer;
            // For "SuperDomain" the domain-aware renderer is used, so nodes from different domains
            // can be told apart.
            if (fThornhillDomain.getName().equals("SuperDomain"))
            {
                cellRenderer = new DomainAwareThornhillCellRenderer(
                                   getStringLocalizer(),
                                   getGenericServices().IGenericServices_getImageBroker(),
                                   false);
            }
            else
            {
                cellRenderer = new ThornhillCellRenderer(
                                   getStringLocalizer(),
                                   getGenericServices().IGenericServices_getImageBroker(),
                                   false);
            }
            fTree.setCellRenderer(cellRenderer);
            // The renderer is told to treat only leaves as selectable.
            cellRenderer.setLeafOnlySelection(true);
            fTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            fTree.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                    // Gives keyboard users a visible selection. With nothing selected the lead row
                    // is -1, so focusing the tree selects the first row unless the label already
                    // shows a stored choice.
                    if (fTree.getLeadSelectionRow() < 0
                            && fCurrentChoiceLabel.getThornhillItem() instanceof FakeNoChoiceThornhillItem) {
                        fTree.setSelectionRow(0);
                    }
                }
                public void focusLost(FocusEvent e) {
                    // nothing
                }
            });
             
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(scrollPane);
        }

        /**
         * Releases the renderer, the model and the tree listeners; fModel is cleared afterwards,
         * so the panel must not be used again after teardown.
         */
        public void tearDownMetricPanel() {

            ThornhillCellRenderer tcr = (ThornhillCellRenderer)fTree.getCellRenderer();
            tcr.tearDownCellRenderer();
            fModel.tearDown();
            
            fTree.removeTreeWillExpandListener(fTreeListener);
            fTree.removeTreeSelectionListener(fTreeListener);
            
            fModel = null;
        }
        

        /**
         * Selection model that allows at most one selected path and only leaf paths; selecting a
         * non-leaf clears the selection but moves the lead to that row, and every change refreshes
         * the dialog label.
         */
        private class SingleLeafOnlyTreeSelectionModel extends DefaultTreeSelectionModel {

            private static final long serialVersionUID = 6051176805582744199L;

            public SingleLeafOnlyTreeSelectionModel() {
                
                setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            }
            
            /**
             * A path is a leaf when the metrics model reports its last component as a leaf.
             */
            private boolean representsLeaf(TreePath path) {
                Object last = path.getLastPathComponent();
                return fModel.isLeaf(last);
            }

            public void clearSelection() {

                super.clearSelection();
                updateCurrentChoiceLabel();
            }

            public void removeSelectionPath(TreePath path) {

                super.removeSelectionPath(path);
                updateCurrentChoiceLabel();
            }

            public void addSelectionPath(TreePath path) {
            
               // Adding a path replaces the selection, which keeps selection single.
               setSelectionPath(path);
               
            }

            public void addSelectionPaths(TreePath[] paths) {
                
                setSelectionPaths(paths);
                
            }

            /**
             * Only the first of several paths is used; an empty array leaves the selection
             * unchanged.
             */
            public void setSelectionPaths(TreePath[] paths) {
                
                if (paths.length != 0)
                    setSelectionPath(paths[0]);
                
            }

            // Use this method to prevent multiple selection and selection of non-leafs
            public void setSelectionPath(TreePath path) {

                // For example, clicking an agent node clears the selection and leaves the label at
                // no choice, while clicking a metric leaf selects just that leaf.
                if (representsLeaf(path)) {
                    super.setSelectionPaths(new TreePath[] { path });
                } else {
                    clearSelection();
                    // If the user selects a non-leaf make sure it's the active leaf,
                    // so it's visually apparent that something was selected.
                    fTree.setLeadSelectionPath(path);;
                }

                updateCurrentChoiceLabel();
                return;
            }
        }
	}
	
    /**
     * Stands in for a stored metric that no live agent currently reports; it keeps the original
     * Metric so it can be shown in the label and saved back unchanged.
     */
    private class FakeThornhillMetricItem implements IThornhillItem
    {
        private Metric fMetric;

        public FakeThornhillMetricItem(Metric underlyingNonexistentMetric)
        {
            fMetric = underlyingNonexistentMetric;
        }

        public Metric getMetric()
        {
            return fMetric;
        }

        public ItemType getType()
        {
            return MetricItemType.kMetricItemType;
        }

        public int getItemType()
        {
            return getType().getTypeCookie();
        }

        /**
         * Returns the same metric type cookie as getItemType.
         */
        public int getPrimaryManagerItemType()
        {
            return getType().getTypeCookie();
        }

        /**
         * Validity is recomputed on every call by looking the metric up again, so the item becomes
         * valid once its agent reports it and the lookup succeeds.
         */
        public boolean isValid()
        {
            ThornhillMetric thornhillMetric = getThornhillMetric(fMetric);
            if ( (thornhillMetric != null) &&
                 (thornhillMetric.isValid()) )
            {
                return true;
            }
            return false;
        }

        public String getSimpleName()
        {
            // The simple name is the attribute name of the agent metric, and the full name is the
            // whole metric URL.
            return fMetric.getAgentMetric().getAttributeName();
        }

        public String getFullName()
        {
            return fMetric.getMetricUrl();
        }

        /**
         * Truncates the same way as the no-choice placeholder: with charLimit 10 and marker "...",
         * a longer name keeps 6 characters plus the marker.
         */
        public String getTruncatedName(int charLimit, String truncationMarker)
        {
            String simpleName = getSimpleName();
            if (simpleName.length() > charLimit) {
                if (truncationMarker.length() > charLimit)
                    simpleName = simpleName.substring(0, charLimit-1);
                else
                    simpleName = simpleName.substring(0, charLimit-1-truncationMarker.length()) + truncationMarker;
            }
                
            return simpleName;
        }
        
        public String getImageKey()
        {
            return "Not_Reporting_Not_Connected_Not_Recording_Metric_Image";
        }

        public String getToolTipText(String fontName)
        {
            // Builds an indented tooltip from the metric URL, using "|:" as the separator
            // argument.
            return ToolTipFactory.getIndentedFormattedToolTipText(fontName, fMetric.getMetricUrl(), "|:");
        }

        public CollationKey getSimpleNameCollationKey()
        {
            return fThornhillUI.getCollator().getCollationKey(getSimpleName());
        }

        public CollationKey getFullNameCollationKey()
        {
            return fThornhillUI.getCollator().getCollationKey(getFullName());
        }

        public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
        {
            ;
        }

        public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
        {
            ;
        }

        public String getTypeNameSingularLocalizationKey()
        {
            return "Metric_Noun";
        }

        public String getTypeNamePluralLocalizationKey()
        {
            return "Metric_Plural_Noun";
        }

        public String getTypeNameSingularLocalizedString(IStringLocalizer local)
        {
            return local.IStringLocalizer_getLocalizedString(getTypeNameSingularLocalizationKey());
        }
        public String getTypeNamePluralLocalizedString(IStringLocalizer local)
        {
            return local.IStringLocalizer_getLocalizedString(getTypeNamePluralLocalizationKey());
        }

        public AESEGizmoID getESEGizmoID()
        {
            return null;  // HACK HACK HACK
        }
    }
    
	/**
	 * Waits for tree insertions that contain the pre-selected metric's node, then selects it and
	 * scrolls to it; it removes itself from the model once the node is found.
	 */
	private class ItemSelectingTreeModelListener implements TreeModelListener
    {
        private final ThornhillMetric fThornhillItem;
        private final MetricsTreeModel fModel;
        private final JTree fTree;
        /**
         * Marks that the model has already been asked once for the metric's path, so that request
         * is not repeated on later insertions.
         */
        private volatile boolean fInitialized;

        public ItemSelectingTreeModelListener(JTree tree, MetricsTreeModel treeModel, ThornhillMetric item) 
        {

            fThornhillItem = item;
            fModel = treeModel;
            fTree = tree;
            fInitialized = false;
        }


        public void treeNodesChanged(TreeModelEvent e) {;}

        /**
         * On the first insertion after the metric's agent subtree model exists, the model is asked
         * once for the metric's path with the result ignored; then the inserted children are
         * scanned for the metric.
         */
        public void treeNodesInserted(TreeModelEvent e) {
            if (!fInitialized) {
                AgentTreeModel model = fModel.getAgentTreeModel(fThornhillItem.getOwningThornhillAgent());
                if (model != null) {
                    fModel.getTreePathForMetric(fThornhillItem);
                    fInitialized = true;
                }
            }

            // Insertion events without a children array carry nothing to match.
            if (e.getChildren() == null) {
                return;
            }
            for (int i = 0; i < e.getChildren().length; i++) {
                if (!(e.getChildren()[i] instanceof DefaultMutableTreeNode))
                    continue;
                DefaultMutableTreeNode kid = (DefaultMutableTreeNode) e.getChildren()[i];
                // A node matches when its user object equals the pre-selected metric;
                // non-DefaultMutableTreeNode children are skipped.
                if (fThornhillItem.equals(kid.getUserObject()))
                    { 
                        // The listener is removed before selecting so later insertions do not
                        // select the metric again.
                        fModel.removeTreeModelListener(this);

                        final TreePath treePath = new TreePath(kid.getPath());

                        // The selection and scroll are deferred to the event dispatch thread so
                        // they run after the model has finished delivering this insertion event.
                        SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run() {
                                    fTree.setSelectionPath(treePath);
                                    fTree.scrollPathToVisible(treePath);
                                }
                            });
                        return; // the item has been found, stop searching
                    }
            }
        }

        public void treeNodesRemoved(TreeModelEvent e) {;}

        public void treeStructureChanged(TreeModelEvent e) {;}

    }
	
	
}
