/*
 * Lets the user edit a dashboard figure's attributes in a modal dialog that has one tab for each
 * kind of attribute the figure carries. The constructor builds the tabs and installs a selection
 * model that refuses a tab switch while the current tab fails validation. It can also pre-select
 * the tab for one property. On OK, getProduction gathers every tab's key/value pairs and folds any
 * TopNFilter pair into the DataProvider data source. Closing the dialog tears down each tab panel.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class DataViewingWidgetPropertiesDialog 
	extends AValidatableProducingModalDialog<KeyValuePair[]>
	implements KFigureAttributeConstants, IValidatable
{
	/**
	 * This is the final dialog size, set by display after pack, so the packed preferred size is
	 * not kept.
	 */
	private static final int kStartingWidth = 600;
	private static final int kStartingHeight = 400;
	
	private final Figure fOriginalFigure;
	/**
	 * Held in the same order as the tabs in fTabbedPane, so fTabs[i] is the panel at tab index i.
	 * preSelectTabForEditingProperty relies on that match.
	 */
	private ADataViewingWidgetPropertyPanel[] fTabs;
	private JTabbedPane fTabbedPane;
    private ThornhillUserInterface fThornhillUserInterface;
    private ThornhillDomain fThornhillDomain;
	
	/**
	 * Constructs a dialog for setting widget properties
	 * 
	 * @param genericServices
	 * @param parentComponent
	 * @param localizedTitle The title for our dialog
	 * @param originalFigure The original figure that we are editing
	 */
	public DataViewingWidgetPropertiesDialog(
		IGenericServices genericServices, 
		Component parentComponent, 
		String localizedTitle,
		Figure originalFigure, ThornhillUserInterface thornhillUserInterface, ThornhillDomain thornhillDomain)
	{
		super(genericServices, parentComponent, localizedTitle);
		
		fOriginalFigure = originalFigure;
        fThornhillUserInterface = thornhillUserInterface;
        fThornhillDomain = thornhillDomain;
		buildUI();
	}
	
	/**
	 * Constructs a dialog for setting widget properties and opens up a particular panel for setting one of the
	 * contained widget property choices.
	 * 
	 * @param genericServices
	 * @param parentComponent
	 * @param localizedTitle The title for our dialog
	 * @param originalFigure The original figure that we are editing
	 * @param preOpenForEditingProperty property whose editing panel should be opened up
	 * 
	 */
	public DataViewingWidgetPropertiesDialog(
		IGenericServices genericServices, 
		Component parentComponent, 
		String localizedTitle,
        Figure originalFigure, ThornhillUserInterface thornhillUserInterface, ThornhillDomain thornhillDomain,
		String preOpenForEditingProperty)
	{
		this(genericServices, parentComponent, localizedTitle, originalFigure, thornhillUserInterface, thornhillDomain);
		// Runs after buildUI has filled fTabs, which the search walks.
		preSelectTabForEditingProperty(preOpenForEditingProperty);
	}
	
	private void buildUI()
	{
		getContentPane().setLayout(new BorderLayout());
    	fTabbedPane = new JTabbedPane();
    	getContentPane().add(fTabbedPane, BorderLayout.CENTER);
		// Tabs are added while the default selection model is still in place, before the
		// validating model is installed.
		addAppropriateTabs();
		JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
		WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);
		JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
		WilyUIUtilities.setActionForButton(
			getValidateAndAcceptAction(
				getStringLocalizer().IStringLocalizer_getLocalizedString("OK"),
				new SimpleLocalizableMessage("DataOptionsValidationErrorPrefix")), acceptButton);
		getRootPane().setDefaultButton(acceptButton);
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolBar.add(acceptButton);
		toolBar.add(cancelButton);
    	fTabbedPane.setModel(new ValidatingSingleSelectionModel());
    	// The new model starts at index -1, so getSelectedComponent returns null and this first
    	// selection is checked with an empty name and no current panel.
    	fTabbedPane.setSelectedIndex(0);
		getContentPane().add(toolBar, BorderLayout.SOUTH);
	}
	
	private void addAppropriateTabs() 
	{
		Vector<ADataViewingWidgetPropertyPanel> tabs = new Vector<ADataViewingWidgetPropertyPanel>();

		// Each panel is added only when the figure carries its attribute; an absent attribute
		// returns null and leaves that tab out.
		if (fOriginalFigure.getAttribute("DataProvider") != null) {
			tabs.addElement(new DataPickerPanel(
				getGenericServices(), 
				getParentComponent(), fOriginalFigure, fThornhillUserInterface, fThornhillDomain));
		}
		if (fOriginalFigure.getAttribute("Scale") != null) {
			tabs.addElement(new ScalePanel(
				getGenericServices(), 
				getParentComponent(),
				fOriginalFigure));
		}
		if (fOriginalFigure.getAttribute("TopNFilter") != null) {
			tabs.addElement(new SortFilterPanel(
				getGenericServices(), 
				getParentComponent(),
				fOriginalFigure));
		}
        // A range tab appears only for a historical range that is not live. A live range, or no
        // range at all, gives no tab.
        if (fOriginalFigure.getAttribute("HistoricalQueryRange") != null) {
        	if (!((HistoricalQueryRange)fOriginalFigure.getAttribute("HistoricalQueryRange")).isLive()) {
	            tabs.addElement(new CustomHistoricalQueryRangePanel(
	                    getGenericServices(), 
	                    getParentComponent(),
	                    fOriginalFigure));
	        }
        }
		if (fOriginalFigure.getAttribute("TristateViewerType") != null) {
			tabs.addElement(new AlertMiscPanel(
				getGenericServices(),
				getParentComponent(),
				fOriginalFigure));
		}
        // Any one of these three attributes is enough to show the shared miscellaneous tab.
        if (fOriginalFigure.getAttribute("Frequency") != null
                || fOriginalFigure.getAttribute("LabelsVisible") != null
                || fOriginalFigure.getAttribute("ShowMinMax") != null) {
            tabs.addElement(new MiscPanel(
                    getGenericServices(), 
                    getParentComponent(),
                    fOriginalFigure));
        }
		
		fTabs = tabs.toArray(new ADataViewingWidgetPropertyPanel[0]);
		for (int i = 0; i < fTabs.length; i++) {
    		fTabbedPane.addTab(
    			fTabs[i].getLocalizedTitle(),
    			fTabs[i]);
		}
	}
	
	private void preSelectTabForEditingProperty(String property)
	{
		// Defaults to the first tab. The loop keeps overwriting the index, so the last matching
		// tab wins. For example, if tabs 0 and 2 both accept the property, tab 2 is selected; with
		// no match, tab 0 stays.
		int appropriateTabIndex = 0;
		for (int i = 0; i < fTabs.length; i++) {
			if (fTabs[i].canEditProperty(property)) {
				appropriateTabIndex = i;
			}
		}
		
		// This goes through ValidatingSingleSelectionModel, so the switch happens only if the tab
		// selected at that moment passes the check.
		fTabbedPane.setSelectedIndex(appropriateTabIndex);
	}
	
	/**
	 * perform layout and show self to the user
	 */
	public void display()
	{
		pack();
		// The fixed starting size overrides the size pack just computed.
		setSize(new Dimension(kStartingWidth, kStartingHeight));
		show();
	}
	
    public IValidatable getValidatable()
    {
	    	return this;
    }
    
	protected void doStandardClose()
	{
		// The panels release their resources before the base class closes the dialog.
		tearDownDialog();
		super.doStandardClose();
	}
	
	public void tearDownDialog() 
	{
		for (int i = 0; i < fTabs.length; i++) {
			fTabs[i].tearDownPropertyPanel();
		}
	}
	
	/**
	 * Extend the simple model to support validation.
	 *
	 */
	private class ValidatingSingleSelectionModel extends DefaultSingleSelectionModel
	{
		private static final long serialVersionUID = -5670035503538894892L;

		public ValidatingSingleSelectionModel() 
		{
			super();
		}

		public void setSelectedIndex(int index) 
		{
			// Reads the tab being left, not the requested one. Its title names the validate
			// action.
			ADataViewingWidgetPropertyPanel cur = (ADataViewingWidgetPropertyPanel) fTabbedPane.getSelectedComponent();
			String name = "";
			if (cur != null) {
				name  = cur.getLocalizedTitle();
			}
			// When the check fails, the index is left unchanged and the user stays on the tab that
			// did not pass.
			if (checkValid(name)) {
				super.setSelectedIndex(index);
			}
		}
	}
	
	/**
	* Check if all the fields of the panel are entered correctly
	*/
	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0);
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException 
	{
		// Only the selected tab is validated and the flags are ignored. With no tab selected,
		// validation passes.
		ADataViewingWidgetPropertyPanel cur = (ADataViewingWidgetPropertyPanel) fTabbedPane.getSelectedComponent();
		if(cur != null) {
			cur.IValidatable_validate();
		}
	}
	
	public KeyValuePair[] getProduction() 
	{
		// Pairs from all tabs are kept in tab order, except DataProvider and TopNFilter, which are
		// held back. A later tab's value for either replaces an earlier one. For example, tab
		// pairs [DataProvider=d, Scale=s] and [TopNFilter=f] give [Scale=s,
		// DataProvider=applyTopNFilter(d, f)].
		Vector<KeyValuePair> v = new Vector<KeyValuePair>();
		MetricDataSource metricDS = null;
		TopNFilter topNFilter = null;
		for (int i = 0; i < fTabs.length; i++) {
			KeyValuePair [] pairs = fTabs[i].getProperties();
			for (int p = 0; p < pairs.length; p++) {
				if ("DataProvider".equals(pairs[p].getKey())) {
					metricDS = (MetricDataSource)pairs[p].getValue();
				} else if ("TopNFilter".equals(pairs[p].getKey())) {
					topNFilter = (TopNFilter)pairs[p].getValue();
				} else {
				v.addElement(pairs[p]);
				}
			}
		}

		// Without a data source, a held TopNFilter is dropped. With one, the filter is applied (it
		// may be null) and the resulting DataProvider pair goes last.
		if (metricDS != null) {
			metricDS = MetricDataSource.applyTopNFilter(metricDS,topNFilter);
			v.addElement(new KeyValuePair("DataProvider", metricDS));
		}
		return v.toArray(new KeyValuePair[0]);
	}
	
	private boolean checkValid(String componentName)
	{
		IExtendedAction v = getValidateAction(componentName, new SimpleLocalizableMessage("DataOptionsValidationErrorPrefix"));
		try
		{
			// The action is triggered with a null event. Any ExtendedActionException counts as
			// invalid input and blocks the tab switch.
			v.IExtendedAction_triggerAction(null);
			return true;
		}
		catch (ExtendedActionException e)
		{
			return false;
		}
	}

}
