/*
 * A Swing panel for editing the alert settings of each contributing metric of an entity alert,
 * with a list of contributors on the left and a settings area on the right. The list shows the
 * original model's contributors and keeps a live status icon for each one through subscriptions to
 * the triage map alert manager. Edits from the problem-type picker, the disabled check box and the
 * threshold tabs are written to the working model's contributor whose metric name matches
 * fCurrentContributor. Changing the selection first validates the current contributor, then swaps
 * fCurrentContributor and reloads every control, and teardown ends the status subscriptions.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor.MetricCategory;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AAlertModelListener;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertProblemType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertContributorModel;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertContributorsModel;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertEntityType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertMetricCategory;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertModel;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own action listener for the clear button, which is matched by its action command.
 */
public class EntityAlertDefinitionPanel extends AEntityAlertPanel implements KWilyUserInterfaceConstants,
	ActionListener, KThornhillConsoleImagesKeys {

    private static final long serialVersionUID = 3419854593757631431L;

    /**
     * Background of a selected row in the contributor list, drawn with white text.
     */
    private static final Color HIGHLIGHT_COLOR = new Color(10, 36, 106);
    /**
     * The renderer uses the plain font for contributors that have an alert defined and the italic
     * one for those that do not.
     */
    private static final Font kMetricDefinedFont = new Font("Dialog", Font.PLAIN, 11);
    private static final Font kMetricUndefinedFont = new Font("Dialog", Font.ITALIC, 11);

    /**
     * The icons are instance fields because they are loaded in the constructor from the image
     * broker, which is only reachable through the superclass services.
     */
    private final Icon kUndefinedIcon;

    private final Icon kUnknownStatusIcon;
    private final Icon kDowntimeIcon;
    private final Icon kDisabledIcon;
    private final Icon kOkIcon;
    private final Icon kCautionIcon;
    private final Icon kDangerIcon;

    /**
     * Padding around each list cell drawn by ContributingMetricCellRenderer.
     */
    private static final EmptyBorder kBorder = new EmptyBorder(2, 2, 2, 2);
    
    private static final String CLEAR_BUTTON_COMMAND = "clear";
    
    /**
     * Holds the contributors of the original model, so a selected value has to be matched by
     * metric name to find its editable copy in the working model.
     */
    private ContributingAlertList fContributingAlertList;
    private JTabbedPane fMetricCategoryPanel;
    private AlertProblemTypePicker fProblemTypePicker;
    private AlertThresholdsPanel fSummaryThresholdsPanel;
    private AlertThresholdsPanel fLocationsThresholdsPanel;
    private JButton fClearButton;
    private JCheckBox fDisabledCheckBox;
    /**
     * Every lookup into the working model uses this contributor's metric name as the key.
     */
    private EntityAlertContributorModel fCurrentContributor;
    /**
     * Kept in a field so setOriginalDataModel can detach it before replacing the list model and
     * attach a fresh one afterwards.
     */
    private ContributorSelectionListener fContributorSelectionListener;

    public EntityAlertDefinitionPanel(EntityAlertModel workingDataModel, EntityAlertModel originalDataModel,
	    IUserInterfaceServices uiServices, AgentMetricPrefix metricPrefix) {
	super(workingDataModel, originalDataModel, uiServices, metricPrefix);

	// The icons are loaded after super because the broker comes from services the superclass sets
	// up.
	ImageBroker broker = getGenericServices().IGenericServices_getImageBroker();
	kUndefinedIcon = broker.getImageIcon("EntityAlertUndefinedIcon");
	kDowntimeIcon = broker.getImageIcon("EntityAlertDowntimeIcon");
	kDisabledIcon = broker.getImageIcon("EntityAlertDisabledIcon");
	kOkIcon = broker.getImageIcon("EntityAlertGreenIcon");
	kCautionIcon = broker.getImageIcon("EntityAlertYellowIcon");
	kDangerIcon = broker.getImageIcon("EntityAlertRedIcon");
	kUnknownStatusIcon = broker.getImageIcon("EntityAlertGrayIcon");

	initUI();
	
	// Must be assigned before the selection on the next line, because that selection runs through
	// ContributorSelectionModel, which validates fCurrentContributor. The code assumes the list
	// has a first element.
	fCurrentContributor = (EntityAlertContributorModel) fContributingAlertList.getModel().getElementAt(0);
	// Through the selection listener this loads the first contributor into the picker, the check
	// box and the threshold panels.
	fContributingAlertList.setSelectedIndex(0);
	
	// Keep the locations thresholds in step with the summary thresholds while they are equal
	if(workingDataModel.getEntityType() != EntityAlertEntityType.CUSTOMER_EXPERIENCE) {
	    for (int i =0; i< fWorkingDataModel.getContributingAlerts().getSize(); i++) {
		final EntityAlertContributorModel model = (EntityAlertContributorModel)fWorkingDataModel.getContributingAlerts().getElementAt(i);
		model.getSummaryThresholds().addModelListener(new SummaryThresholdsModelListener());
	    }
	}
    }
    
    protected void initUI() {
	setLayout(new BorderLayout(10, 0));
	setBorder(kStandardDialogBorder);

	// Contributing Alerts List
	JPanel metricPanel = new JPanel(new BorderLayout());
	JLabel metricLabel = new JLabel(Messages.getString("EntityAlertDefinitionPanel.MetricLabel"));
	metricPanel.add(metricLabel, BorderLayout.NORTH);
	// The list is built on the original model, while the picker, check box and threshold edits go
	// to the working model.
	fContributingAlertList = new ContributingAlertList(fOriginalDataModel.getContributingAlerts());
	// The custom selection model is installed before setSelectionMode so that the single-selection
	// mode is applied to it rather than to the default model it replaces.
	fContributingAlertList.setSelectionModel(new ContributorSelectionModel());
	fContributingAlertList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	fContributingAlertList.setLayoutOrientation(JList.VERTICAL);
	fContributingAlertList.setVisibleRowCount(-1);
	fContributingAlertList.setCellRenderer(new ContributingMetricCellRenderer());
	fContributorSelectionListener = new ContributorSelectionListener();
	fContributingAlertList.addListSelectionListener(fContributorSelectionListener);
	JScrollPane metricListScroller = new JScrollPane(fContributingAlertList);
	metricPanel.add(metricListScroller, BorderLayout.CENTER);
	JPanel metricButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 5));
	fClearButton = new JButton(Messages.getString("EntityAlertDefinitionPanel.Clear"));
	metricButtonPanel.add(fClearButton);
	fClearButton.setName("clearbtn");
	fClearButton.setActionCommand(CLEAR_BUTTON_COMMAND);
	fClearButton.addActionListener(this);
	// Widens the clear button by 50 pixels and keeps its natural height.
	fClearButton.setPreferredSize(new Dimension(fClearButton.getPreferredSize().width + 50, fClearButton
		.getPreferredSize().height));
	metricPanel.add(metricButtonPanel, BorderLayout.SOUTH);
	add(metricPanel, BorderLayout.CENTER);

	JPanel thresholdPanel = new JPanel(new BorderLayout());
	JLabel settingsLabel = new JLabel(Messages.getString("EntityAlertDefinitionPanel.SettingsLabel"));
	thresholdPanel.add(settingsLabel, BorderLayout.NORTH);
	JPanel etchedPanel = new JPanel();
	etchedPanel.setBorder(new EtchedBorder());
	JPanel settingsPanel = new JPanel(new GridBagLayout());
	settingsPanel.setBorder(kStandardDialogBorder);
	// Current GridBag row, advanced by gridY++ on the last cell placed in each row.
	int gridY = 0;
	String problemLabel = Messages.getString("EntityAlertDefinitionPanel.ProblemLabel");
	settingsPanel.add(new JLabel(problemLabel), new GridBagConstraints(0, gridY, 1, 1, 0.5, 0.5,
		GridBagConstraints.LINE_START, GridBagConstraints.NONE, kEmptyInsets, 0, 0));
	fProblemTypePicker = new AlertProblemTypePicker();
	AccessibilityUtils.setFormFieldAccessibleTitle(problemLabel, fProblemTypePicker);
	// Writes the picked problem type into the working copy of the current contributor, and does
	// nothing when the working model has no contributor with that metric name.
	fProblemTypePicker.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		EntityAlertContributorsModel alertContributors = fWorkingDataModel.getContributingAlerts();
		EntityAlertContributorModel contributingAlert = alertContributors
			.getContributingAlert(fCurrentContributor.getMetricName());
		if (contributingAlert == null) {
		    return;
		}

		contributingAlert.setProblemType(getProblemType());
	    }
	});
	settingsPanel.add(fProblemTypePicker, new GridBagConstraints(1, gridY, 1, 1, 0.8, 0.5,
		GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
	fDisabledCheckBox = new JCheckBox(Messages.getString("EntityAlertDefinitionPanel.Disabled"));
	// Mirrors the check box into the working contributor's disabled flag. A ChangeListener fires
	// on any change to the button model, so the same value may be written more than once.
	fDisabledCheckBox.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent changeEvent) {
		EntityAlertContributorsModel alertContributors = fWorkingDataModel.getContributingAlerts();
		EntityAlertContributorModel contributingAlert = alertContributors
			.getContributingAlert(fCurrentContributor.getMetricName());
		if (contributingAlert == null) {
		    return;
		}

		contributingAlert.setDisabled(isDisabled());
	    }
	});
	// The check box ends row 0, so the thresholds label goes on row 1.
	settingsPanel.add(fDisabledCheckBox, new GridBagConstraints(2, gridY++, 1, 1, 0.5, 0.5,
		GridBagConstraints.LINE_END, GridBagConstraints.NONE, kEmptyInsets, 0, 0));
	settingsPanel.add(new JLabel(Messages.getString("EntityAlertDefinitionPanel.ThresholdsLabel")),
		new GridBagConstraints(0, gridY, 1, 1, 0.5, 0.5, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
			new Insets(10, 0, 0, 0), 0, 0));
	
	// For non-customer-experience alerts the instructions take row 1 and the tabbed pane moves to
	// row 2. Otherwise the tabbed pane sits on row 1 beside the thresholds label.
	if(fWorkingDataModel.getEntityType() != EntityAlertEntityType.CUSTOMER_EXPERIENCE) {
	    settingsPanel.add(new JLabel(Messages.getString("EntityAlertDefinitionPanel.LocationsIntructions")),
		    new GridBagConstraints(1, gridY++, 2, 1, 0.8, 0.5, GridBagConstraints.LINE_START,
			    GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
	}
	fMetricCategoryPanel = new JTabbedPane();
	fSummaryThresholdsPanel = new AlertThresholdsPanel(getGenericServices(), AlertProblemType.GREATER_THAN);
	fSummaryThresholdsPanel.setName("Summary");
	// The Summary tab is always index 0 and has no title text. Its label is a tab component that
	// appends a bold red asterisk.
	fMetricCategoryPanel.addTab(null, fSummaryThresholdsPanel);
	fMetricCategoryPanel.setTabComponentAt(0, new JLabel("<html>" + EntityAlertMetricCategory.SUMMARY.toString()
		+ " " + "<font size=4 color=#990000><b>*</b></font></html>"));
	if(fWorkingDataModel.getEntityType() != EntityAlertEntityType.CUSTOMER_EXPERIENCE) {
	    fLocationsThresholdsPanel = new AlertThresholdsPanel(getGenericServices(), AlertProblemType.GREATER_THAN);
	    fLocationsThresholdsPanel.setName("Locations");
	    // When it exists, Locations is tab index 1. selectMetricCategory relies on this order,
	    // because it selects tabs by enum ordinal.
	    fMetricCategoryPanel.addTab(EntityAlertMetricCategory.LOCATIONS.toString(), fLocationsThresholdsPanel);
	}
	settingsPanel.add(fMetricCategoryPanel, new GridBagConstraints(1, gridY++, 2, 1, 0.8, 1, GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
	etchedPanel.add(settingsPanel, BorderLayout.NORTH);
	thresholdPanel.add(etchedPanel, BorderLayout.CENTER);
	add(thresholdPanel, BorderLayout.EAST);
	
	// Subscribes status updates for the initial list model here, while later model swaps
	// resubscribe through ContributingAlertList.setModel.
	fContributingAlertList.subscribeAlertStatus();
    }

    /**
     * Pushes the current contributor's working settings into the controls: the check box, the
     * picker, and the alert interval, problem type and metric name of each threshold panel. The
     * clear button is enabled only when the contributor has an alert defined. The disabled check
     * box is greyed out while the whole alert is disabled.
     */
    public void refreshUI() {
	EntityAlertContributorsModel alertContributors = fWorkingDataModel.getContributingAlerts();
	EntityAlertContributorModel contributingAlert = alertContributors
		.getContributingAlert(fCurrentContributor.getMetricName());
	setDisabled(contributingAlert.isDisabled());
	setProblemType(contributingAlert.getProblemType());

	if (fSummaryThresholdsPanel != null) {
	    fSummaryThresholdsPanel.setAlertInterval(fWorkingDataModel.getAlertInterval());
	    fSummaryThresholdsPanel.setProblemType(contributingAlert.getProblemType());
	    fSummaryThresholdsPanel.setMetricName(fCurrentContributor.getMetricName());
	    fSummaryThresholdsPanel.refreshUI();
	}
	if(fLocationsThresholdsPanel != null) {
	    fLocationsThresholdsPanel.setAlertInterval(fWorkingDataModel.getAlertInterval());
	    fLocationsThresholdsPanel.setProblemType(contributingAlert.getProblemType());
	    fLocationsThresholdsPanel.setMetricName(fCurrentContributor.getMetricName());
	    fLocationsThresholdsPanel.refreshUI();
	}
	fClearButton.setEnabled(fCurrentContributor.isAlertDefined());
	fDisabledCheckBox.setEnabled(!fWorkingDataModel.isDisabled());
    }

    /**
     * Binds each threshold panel to the working contributor's own summary or locations threshold
     * model before loading it, so later panel edits change that contributor. Returns early when
     * the metric name has no working copy.
     */
    protected void loadDataModel() {
	EntityAlertContributorsModel alertContributors = fWorkingDataModel.getContributingAlerts();
	EntityAlertContributorModel contributingAlert = alertContributors
		.getContributingAlert(fCurrentContributor.getMetricName());
	if (contributingAlert == null) {
	    return;
	}
	setProblemType(contributingAlert.getProblemType());
	setDisabled(contributingAlert.isDisabled());
	if (fSummaryThresholdsPanel != null) {
	    fSummaryThresholdsPanel.setDataModel(contributingAlert.getSummaryThresholds());
	    fSummaryThresholdsPanel.loadDataModel();
	}
	if(fLocationsThresholdsPanel != null) {
	    fLocationsThresholdsPanel.setDataModel(contributingAlert.getLocationsThresholds());
	    fLocationsThresholdsPanel.loadDataModel();
	}
    }
    
    /**
     * Matches by metric name and selects the first hit, which still goes through validation in the
     * selection model. An unknown name leaves the selection unchanged.
     */
    public void selectContributor(String metricName) {
        for(int i = 0; i < fContributingAlertList.getModel().getSize(); i++) {
            EntityAlertContributorModel contributor = (EntityAlertContributorModel) fContributingAlertList.getModel().getElementAt(i);
            if(contributor.getMetricName().equals(metricName)) {
                fContributingAlertList.setSelectedIndex(i);
                return;
            }
        }
    }
    
    /**
     * Maps the category's ordinal straight to a tab index, so Summary goes to 0 and Locations to
     * 1. With only one tab for customer experience, any higher ordinal would be out of range.
     */
    public void selectMetricCategory(MetricCategory metricCat) {
        fMetricCategoryPanel.setSelectedIndex(metricCat.ordinal());
    }

    protected AlertProblemType getProblemType() {
	return (AlertProblemType) fProblemTypePicker.getSelectedItem();
    }

    protected void setProblemType(AlertProblemType problemType) {
	fProblemTypePicker.setSelectedItem(problemType);
    }

    protected boolean isDisabled() {
	return fDisabledCheckBox.isSelected();
    }

    protected void setDisabled(boolean disabled) {
	fDisabledCheckBox.setSelected(disabled);
    }
    
    /**
     * Remembers the selected metric name, replaces the models, and reselects the contributor with
     * that name in the new list, scrolling to it. The selection listener is detached while the
     * list model is replaced and a new one is attached afterwards.
     */
    public void setOriginalDataModel(EntityAlertModel dataModel) {
        String selectedMetric = fCurrentContributor.getMetricName();
	super.setOriginalDataModel(dataModel);
	fContributingAlertList.removeListSelectionListener(fContributorSelectionListener);
	fContributingAlertList.setModel(fOriginalDataModel.getContributingAlerts());
	fContributorSelectionListener = new ContributorSelectionListener();
	fContributingAlertList.addListSelectionListener(fContributorSelectionListener);
	
	fContributingAlertList.setSelectedValue(fOriginalDataModel.getContributingAlerts().getContributingAlert(selectedMetric), true);
    }

    /**
     * Works in two phases around each change to a summary threshold model. Before the change it
     * records whether summary and locations are equal, and after the change it copies summary into
     * locations only if they were. For example, if both hold the same values and the user edits
     * summary, locations receives the new values. If the user had already made locations differ,
     * locations is left alone. The contributor comes from fCurrentContributor, not from the model
     * that fired.
     */
    private class SummaryThresholdsModelListener extends AAlertModelListener {

	/**
	 * Set in noticeModelPreChange and cleared once the copy is done, so each sync covers exactly
	 * one change.
	 */
	private boolean syncModels = false;

	public SummaryThresholdsModelListener() {
	}

	protected void noticeModelPreChange() {
	    EntityAlertContributorsModel alertContributors = fWorkingDataModel.getContributingAlerts();
	    EntityAlertContributorModel contributingAlert = alertContributors
		    .getContributingAlert(fCurrentContributor.getMetricName());
	    if (contributingAlert.getSummaryThresholds().equals(contributingAlert.getLocationsThresholds())) {
		syncModels = true;
	    }
	}

	protected void noticeModelChanged() {
	    if (!syncModels) {
		return;
	    }

	    EntityAlertContributorsModel alertContributors = fWorkingDataModel.getContributingAlerts();
	    EntityAlertContributorModel contributingAlert = alertContributors
		    .getContributingAlert(fCurrentContributor.getMetricName());
	    contributingAlert.getLocationsThresholds().copy(contributingAlert.getSummaryThresholds());
	    // The Locations panel is reloaded and its problem text refreshed so the copied values show
	    // immediately.
	    fLocationsThresholdsPanel.loadDataModel();
	    fLocationsThresholdsPanel.refreshProblemText();
	    syncModels = false;
	}
    }

    /**
     * A single JLabel is reused to paint every cell, so each call resets the font, text, icon and
     * colours.
     */
    private class ContributingMetricCellRenderer extends JLabel implements ListCellRenderer {

	private static final long serialVersionUID = 1252593467177288498L;

	public ContributingMetricCellRenderer() {
	    setOpaque(true);
	    setBorder(kBorder);
	    setIconTextGap(4);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
		boolean cellHasFocus) {
	    Color background = Color.WHITE;
	    Color foreground = Color.BLACK;
	    if (isSelected) {
		background = HIGHLIGHT_COLOR;
		foreground = Color.WHITE;
	    }

	    EntityAlertContributorModel model = (EntityAlertContributorModel) value;
	    // Undefined contributors are drawn in italics with angle brackets around their text and
	    // the undefined icon. Defined ones get a status icon.
	    if (model.isAlertDefined()) {
		setFont(kMetricDefinedFont);
		setText(model.toString());
		// Disabled wins over any status, and its text is grey except in a selected row.
		if (model.isDisabled()) {
		    setIcon(kDisabledIcon);
		    if (!isSelected) {
			foreground = Color.GRAY;
		    }
		} else if (model.getAlertStatus() == null) {
		    setIcon(kUnknownStatusIcon);
		} else {
		    // Status 1, 2 and 3 map to the ok, caution and danger icons. Any negative value such
		    // as -1 shows downtime, while 0 or a value above 3 such as 4 shows unknown.
		    switch (model.getAlertStatus()) {
		    case 1:
			setIcon(kOkIcon);
			break;
		    case 2:
			setIcon(kCautionIcon);
			break;
		    case 3:
			setIcon(kDangerIcon);
			break;
		    default:
			if (model.getAlertStatus().compareTo(0) < 0) {
			    setIcon(kDowntimeIcon);
			} else {
			    setIcon(kUnknownStatusIcon);
			}
		    }
		}
	    } else {
		setFont(kMetricUndefinedFont);
		setText(new StringBuilder("<").append(model.toString()).append(">").toString());
		setIcon(kUndefinedIcon);
	    }

	    setBackground(background);
	    setForeground(foreground);
	    return this;
	}
    }

    /**
     * Loading comes before refreshing, so the threshold panels are bound to the current
     * contributor's models before they are redrawn.
     */
    public void reloadCurrentContributor() {
	loadDataModel();
	refreshUI();
    }

    /**
     * Clears each selected contributor in the working model, passing the whole alert's disabled
     * flag, then reloads the current contributor. Single selection limits this to at most one
     * contributor. Events from anything other than a JButton are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
	if (!(e.getSource() instanceof JButton))
	    return;
	JButton button = (JButton) e.getSource();

	if (button.getActionCommand().equals(CLEAR_BUTTON_COMMAND)) {
	    for (Object selection : fContributingAlertList.getSelectedValues()) {
		EntityAlertContributorModel contributor = (EntityAlertContributorModel) selection;
		fWorkingDataModel.getContributingAlerts().clearAlert(contributor.getMetricName(), fWorkingDataModel.isDisabled());
	    }
	    reloadCurrentContributor();
	}
    }

    /**
     * Ends the status subscriptions of the current list model.
     */
    protected void teardown() {
	fContributingAlertList.unsubscribeAlertStatus();
    }

    /**
     * Keeps alert status subscriptions in step with whichever contributors model the list shows.
     */
    private class ContributingAlertList extends JList {

	private static final long serialVersionUID = 7030951551361722743L;

	public ContributingAlertList(EntityAlertContributorsModel contributingAlerts) {
	    super(contributingAlerts);
	}

	/**
	 * Drops the old model's subscriptions before the swap and subscribes the new model's
	 * contributors afterwards.
	 */
	public void setModel(ListModel contributingAlerts) {
	    unsubscribeAlertStatus();
	    super.setModel(contributingAlerts);
	    subscribeAlertStatus();
	}

	/**
	 * Uses the same defined-and-enabled test as subscribeAlertStatus.
	 */
	private void unsubscribeAlertStatus() {
	    TriageMapAlertManager alertManager = getUserInterfaceServices().getAllManagersHandle()
	    	.getAppMapAlertManager();
	    int size = getModel().getSize();
	    for (int i = 0; i < size; i++) {
		EntityAlertContributorModel contributor = (EntityAlertContributorModel) getModel().getElementAt(i);
		if (contributor.isAlertDefined() && !contributor.isDisabled()) {
		    contributor.unsubscribeAlertStatus();
		}
	    }
	}

	/**
	 * Only contributors with a defined, enabled alert are subscribed, so the others never receive
	 * a status.
	 */
	private void subscribeAlertStatus() {
	    int size = getModel().getSize();
	    for (int i = 0; i < size; i++) {
		EntityAlertContributorModel contributor = (EntityAlertContributorModel) getModel().getElementAt(i);
		if (contributor.isAlertDefined() && !contributor.isDisabled()) {
		    subscribeAlertStatus(contributor);
		}
	    }
	}

	/**
	 * A contributor that already holds a listener is skipped, which prevents duplicate
	 * subscriptions. The listener is stored on the contributor only after the manager accepts it.
	 * A badly formed name is reported through module feedback and leaves the contributor
	 * unsubscribed, so its status stays null and the unknown icon is shown.
	 */
	private void subscribeAlertStatus(EntityAlertContributorModel contributor) {
	    if (contributor.getAlertStateListener() != null) {
		return;
	    }
	    ContributingAlertStateListener alertStateListener = new ContributingAlertStateListener();
	    TriageMapAlertManager mgr = getUserInterfaceServices().getAllManagersHandle()
		    .getAppMapAlertManager();
	    try {
		mgr.subscribeTriageMapAlert(fMetricPrefix, MetricCategory.Summary, contributor
			.getMetricName(), HistoricalQueryRange.getIntoTheFutureWithLastHistory(), alertStateListener);
		contributor.setAlertStateListener(alertStateListener);
	    } catch (BadlyFormedNameException e) {
		getModuleFeedback().error(
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Triage_Map_Contrib_Subscription_Error", fMetricPrefix.toString(),
				contributor.getMetricName(), MetricCategory.Summary.toString()));
	    }
	}

	/**
	 * Returns null, meaning no tooltip, for undefined contributors. Otherwise it builds the status
	 * text with the same case order as the renderer: disabled, unknown for null, then 1, 2, 3,
	 * negative, and anything else.
	 */
	public String getToolTipText(MouseEvent evt) {
	    int index = locationToIndex(evt.getPoint());
	    EntityAlertContributorModel contributor = (EntityAlertContributorModel) getModel().getElementAt(index);
	    if (!contributor.isAlertDefined()) {
		return null;
	    }

	    String status = "";
	    if (contributor.isDisabled()) {
		status = Messages.getString("EntityAlertDefinitionPanel.StatusDisabled");
	    } else if (contributor.getAlertStatus() == null) {
		status = Messages.getString("EntityAlertDefinitionPanel.StatusUnknown");
	    } else {
		switch (contributor.getAlertStatus()) {

		case 1:
		    status = Messages.getString("EntityAlertDefinitionPanel.StatusOK");
		    break;
		case 2:
		    status = Messages.getString("EntityAlertDefinitionPanel.StatusCaution");
		    break;
		case 3:
		    status = Messages.getString("EntityAlertDefinitionPanel.StatusDanger");
		    break;
		default:
		    if (contributor.getAlertStatus().compareTo(0) < 0) {
			status = Messages.getString("EntityAlertDefinitionPane.StatusDowntime");
		    } else {
			status = Messages.getString("EntityAlertDefinitionPanel.StatusUnknown");
		    }
		}
	    }
	    
	    return Messages.getString("EntityAlertDefinitionPanel.ContributorToolip", contributor.getMetricName(), status);
	}

	/**
	 * Linear search by metric name that returns null when nothing matches.
	 */
	private EntityAlertContributorModel getContributor(String metricName) {
	    for (int i = 0; i < getModel().getSize(); i++) {
		EntityAlertContributorModel contributor = (EntityAlertContributorModel) getModel().getElementAt(i);
		if (contributor.getMetricName().equals(metricName)) {
		    return contributor;
		}
	    }
	    return null;
	}
    }

    private class ContributingAlertStateListener extends ATriageMapAlertStateListener {
	/**
	 * Each entry of the map is matched by metric name to a list contributor, whose status is
	 * updated and the list repainted. Names not in the list are ignored.
	 */
	public void alertStateChanged(Map<MapEntityAlertTimeRange, Integer> alertState) {
	    for (MapEntityAlertTimeRange entityRange : alertState.keySet()) {
		EntityAlertContributorModel contributor = fContributingAlertList.getContributor(entityRange
			.getMetricName());
		if (contributor != null) {
		    contributor.setAlertStatus(alertState.get(entityRange));
		    fContributingAlertList.repaint();
		}
	    }
	}
    }

    private class ContributorSelectionListener implements ListSelectionListener {
	public void valueChanged(ListSelectionEvent e) {
	    // Skips intermediate events and empty selections, for example while a list model is being
	    // replaced.
	    if (e.getValueIsAdjusting()) {
		return;
	    }
	    if (fContributingAlertList.getSelectedValue() == null) {
		return;
	    }
	    EntityAlertContributorsModel alertContributors = fWorkingDataModel.getContributingAlerts();
	    EntityAlertContributorModel contributingAlert = alertContributors
		    .getContributingAlert(fCurrentContributor.getMetricName());
	    // Before switching, an outgoing contributor without a defined alert is cleared in the
	    // working model using the whole alert's disabled flag.
	    if (!contributingAlert.isAlertDefined()) {
		contributingAlert.clearAlert(fWorkingDataModel.isDisabled());
	    }
	    fCurrentContributor = (EntityAlertContributorModel) fContributingAlertList.getSelectedValue();
	    reloadCurrentContributor();
	    // Every switch returns the user to the Summary tab.
	    fMetricCategoryPanel.setSelectedComponent(fSummaryThresholdsPanel);
	}
    }

    private class ContributorSelectionModel extends DefaultListSelectionModel {

	private static final long serialVersionUID = 1051532305344165732L;

	/**
	 * Blocks the selection change while the current contributor fails validation, so the user
	 * stays on it after seeing the error dialog.
	 */
	public void setSelectionInterval(int index0, int index1) {
	    if (validateCurrentContributor()) {
		super.setSelectionInterval(index0, index1);
	    }
	}
    }
    
    /**
     * Validates the working copy of the current contributor, collecting the reason in the error
     * object. On failure it shows an error dialog whose title names the metric and returns false.
     */
    public boolean validateCurrentContributor() {
	EntityAlertContributorModel contribModel = fWorkingDataModel.getContributingAlerts()
	    .getContributingAlert(fCurrentContributor.getMetricName());
	EntityAlertThresholdError error = new EntityAlertThresholdError();
	if (!contribModel.validate(error)) {
	    JOptionPane.showMessageDialog(this, Messages.getString("EntityAlertDialog.InvalidThresholdMessage")
		    + "\n" + error.getErrorMessage(), Messages.getString("EntityAlertDialog.InvalidThresholdTitle",
		    contribModel.getMetricName()), JOptionPane.ERROR_MESSAGE);
	    return false;
	}
	return true;
    }
    
    /**
     * The same manager that ContributingAlertList subscribes status listeners with.
     */
    public TriageMapAlertManager getAlertStatusManager() {
	return getUserInterfaceServices().getAllManagersHandle().getAppMapAlertManager();
    }
}
