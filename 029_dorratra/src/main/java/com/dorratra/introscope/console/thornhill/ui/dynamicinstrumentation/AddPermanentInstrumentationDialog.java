/*
 * Modal dialog that collects the settings for permanent instrumentation of one method and turns
 * them into a DynamicInstrumentationCriteria. The constructor stores the method identity and the
 * option lists. initUI then builds the properties, tracer-group, export-label and button panels in
 * that order, so every widget exists before anything reads it. Each group and label choice is a
 * radio pair that switches a CardLayout between a free-text field and a sorted combo box. Radio
 * clicks and edits of the node-name, new-group and new-label fields call resetButtonEnabledState,
 * which enables OK only when all four required values are non-blank. getProduction reads the same
 * widgets, with the same radio logic, to build the result.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.ibm.icu.text.SimpleDateFormat;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedJCheckBox;
import com.dorratra.ui.swing.ExtendedJRadioButton;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Serves as its own validatable: getValidatable returns this object.
 */
public class AddPermanentInstrumentationDialog extends AValidatableProducingModalDialog<DynamicInstrumentationCriteria> implements
    IValidatable
{
    /**
     * Width given to each WilyFixedWidthMultiLineLabel that holds instruction text.
     */
    private static final int kMessageWidth = 400;
    /**
     * These four strings are both radio action commands and CardLayout card names; the add and
     * show calls must use the same constant, or CardLayout finds no card to show.
     */
    private static final String kNewTracerGroup = "New_Tracer_Group";
    private static final String kExistingTracerGroup = "Existing_Tracer_Group";
    private static final String kNewExportLabel = "New_Export_Label";
    private static final String kExistingExportLabel = "Existing_Export_Label";
    /**
     * One instance is shared by every dialog and builds the default new export label. The pattern
     * gives year-month-day, an unpadded 24-hour hour, then minutes, seconds and milliseconds, and
     * contains no whitespace, so NoWhiteSpaceDocument accepts it.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-H:mm:ss:SSS", Locale.getDefault());
    
    /**
     * Identity of the instrumented method and of its caller, fixed at construction; fClassName and
     * fMethodSignature also seed the default node name.
     */
    private String fCallingClassName;
    private String fCallingMethodSignature;
    private String fDeclaringClass;
    private String fClassName;
    private String fMethodSignature;
    private WilyTextField fNodeNameField;
    private WilyTextField fPathField;
    private JComboBox fTracerTypeComboBox;
    private ExtendedJCheckBox fAllCallingMethodsCheckBox;
    private ExtendedJCheckBox fThisClassOnlyCheckBox;
    private ExtendedJRadioButton fNewTracerGroupRadioButton;
    private ExtendedJRadioButton fExistingTracerGroupRadioButton;
    private JPanel fTracerGroupCards;
    private WilyTextField fNewTracerGroupField;
    private JComboBox fExistingTracerGroupComboBox;

    private ExtendedJRadioButton fNewExportLabelRadioButton;
    private ExtendedJRadioButton fExistingExportLabelRadioButton;
    private JPanel fExportLabelCards;
    private WilyTextField fNewExportLabelField;
    private JComboBox fExistingExportLabelComboBox;

    private JButton fOkButton;
    private JButton fCancelButton;
    private JPanel fContentPanel;
    
    /**
     * Option lists kept as the references passed in. fTracers, fGroups and fLabels fill the combo
     * boxes, and fMethods decides whether the this-class-only box is enabled.
     */
    private List<String> fTracers;
    private List<String> fGroups;
    private List<String> fLabels;
    private List<String> fMethods;

    public AddPermanentInstrumentationDialog(IGenericServices genericServices, Component parentComponent,
	    String callingClassName, String callingMethodSignature, String declaringClass, 
	    String className, String methodSignature, List<String> tracers, List<String> groups, List<String> labels, List<String> methods) {
	super(genericServices, parentComponent, Messages.getString("AddPermanentInstrumentationDialog.DialogName"));
	fCallingClassName = callingClassName;
	fCallingMethodSignature = callingMethodSignature;
	fDeclaringClass = declaringClass;
	fClassName = className;
	fMethodSignature = methodSignature;
	fTracers = tracers;
	fGroups = groups;
	fLabels = labels;
	fMethods = methods;

	// Must come after the field assignments above, because building the panels reads all of them.
	initUI();
    }

    private void initUI()
    {
	fContentPanel = new JPanel(new BorderLayout());

	JPanel viewPanel = configureViewPanel();
	// The listener below runs on every resize of the scroll pane.
	JScrollPane fViewScrollPane = new JScrollPane(viewPanel);
	fViewScrollPane.addComponentListener( new ComponentAdapter()
	{
	    @Override
	    public void componentResized(ComponentEvent e)
	    {
		JScrollPane scrollPane = (JScrollPane)e.getComponent();
		JViewport viewport = scrollPane.getViewport();
		Dimension d = viewport.getSize();
		// Sets the view to the viewport's current size, then asks the content panel to show a
		// rectangle of that size whose top is 100 pixels down.
		viewport.getView().setSize( new Dimension( d ) );
		fContentPanel.scrollRectToVisible( new Rectangle( new Point( 0,100 ), new Dimension( d ) ) );
	    }
	});
	fContentPanel.add(fViewScrollPane, BorderLayout.CENTER);
	
	setContentPane(fContentPanel);
	// pack sizes the dialog to its preferred size. The window is then grown by 10 pixels in width
	// and in height and fixed with setResizable(false).
	pack();
	Dimension prefSize = getPreferredSize();
	setSize( new Dimension( prefSize.width + 10,prefSize.height + 10 ) );
	
	setResizable(false);
	
	// Trigger the card show
	fExistingTracerGroupRadioButton.doClick();
    }

    private JPanel configureViewPanel()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	Border border = WilyBorderFactory.createDefaultBorder();
	panel.setBorder(border);

	// Order matters: configureButtonsPanel creates fOkButton, and it runs after the panels whose
	// fields resetButtonEnabledState reads.
	JPanel propertiesPanel = configurePropertiesPanel();
	JPanel tracersGroupPanel = configureTracerGroupPanel();
	JPanel exportLabelPanel = configureExportLabelPanel();
	JPanel buttonsPanel = configureButtonsPanel();
	int propertiesGridHeight = 2;

	// Rows: properties take rows 0–1 (height 2), then a separator at row 2, groups at 3, labels at
	// 4, a second separator at 5 and buttons at 6. The separators get zero vertical weight, so
	// only the panels take extra height.
	panel.add(propertiesPanel, new GridBagConstraints(0, 0, 1, propertiesGridHeight, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.BOTH, new Insets(3, 6, 3, 3), 0, 0));
	panel.add(new JSeparator(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
	
	panel.add(tracersGroupPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.BOTH, new Insets(3, 6, 3, 3), 0, 0));
	panel.add(exportLabelPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.BOTH, new Insets(3, 6, 3, 3), 0, 0));
	panel.add(new JSeparator(), new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
	panel.add(buttonsPanel, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.BOTH, new Insets(3, 6, 3, 3), 0, 0));

	return panel;
    }

    private JPanel configurePropertiesPanel()
    {
	JPanel panel = new JPanel(new GridBagLayout());

	JLabel titleLabel = new JLabel(Messages.getString("AddPermanentInstrumentationDialog.LabelTitleProperties"));
	Font font = titleLabel.getFont().deriveFont(Font.BOLD);
	titleLabel.setFont(font);

	panel.add(titleLabel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
	    new Insets(6, 6, 3, 3), 0, 0));
	WilyFixedWidthMultiLineLabel instructionLabel = new WilyFixedWidthMultiLineLabel(
	    Messages.getString("AddPermanentInstrumentationDialog.LabelInstructionProperties"), kMessageWidth);
	panel.add(instructionLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
	    new Insets(6, 6, 3, 3), 0, 0));

	JPanel propPanel = new JPanel(new GridBagLayout());

	propPanel.add(new JLabel(Messages.getString("AddPermanentInstrumentationDialog.LabelNodeName")), new GridBagConstraints(
	    0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
	fNodeNameField = new WilyTextField(getGenericServices(), 40);
	// The default node name is the part of the class name after the last dot, then '_', then the
	// method name up to '('. Example: "a.b.Foo" and "bar(I)V" give "Foo_bar". A class name with no
	// dot is used whole. fMethodSignature must contain '(', or substring(0, -1) throws
	// StringIndexOutOfBoundsException.
	String className = fClassName;
	int lastIndexOfColon = fClassName.lastIndexOf('.');
	if (lastIndexOfColon != -1)
	{
	    className = fClassName.substring(lastIndexOfColon + 1);
	}
	String nodeName = className + "_" + fMethodSignature.substring(0, fMethodSignature.indexOf('('));
	// The filtering document goes in before setText, so the default text passes the same filter.
	// The listener is added after setText, so setting the default does not call
	// resetButtonEnabledState, which would read widgets that are not yet created.
	fNodeNameField.setDocument(new NoWhiteSpaceDocument());
	fNodeNameField.setText(nodeName);
	fNodeNameField.getDocument().addDocumentListener(new MonitorOkButtonDocumentListener());
	propPanel.add(fNodeNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));

	propPanel.add(new JLabel(Messages.getString("AddPermanentInstrumentationDialog.LabelPath")), new GridBagConstraints(0,
	    1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
	fPathField = new WilyTextField(getGenericServices(), 40);
	propPanel.add(fPathField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
	    new Insets(6, 6, 3, 3), 0, 0));

	propPanel.add(new JLabel(Messages.getString("AddPermanentInstrumentationDialog.LabelTracerType")), new GridBagConstraints(
	    0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
 	// With no tracers the combo keeps its default empty model. Its selected item is then null, and
 	// OK stays disabled.
 	fTracerTypeComboBox = new JComboBox();
	if (fTracers != null && !fTracers.isEmpty())
	{
	    SortedComboBoxModel model = new SortedComboBoxModel(fTracers);
	    fTracerTypeComboBox.setModel(model);
	}
 	// Takes the path field's preferred size, so both entries in this column share a width.
 	fTracerTypeComboBox.setPreferredSize(fPathField.getPreferredSize());
 	propPanel.add(fTracerTypeComboBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));

	propPanel.add(new JLabel(Messages.getString("AddPermanentInstrumentationDialog.CallingMethod")),
	    new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3),
		0, 0));
	// The caller is shown as the part of fCallingClassName after the last occurrence of the
	// separator from the message bundle, followed by '.' and the caller's method name up to '('.
	// Without a calling method signature, only the class part is shown. A calling signature
	// without '(' makes substring throw.
	String callingClassName = fCallingClassName;
	if (fCallingClassName != null)
	{

	    lastIndexOfColon = fCallingClassName.lastIndexOf(Messages.getString("AddPermanentInstrumentationDialog.2"));
	    if (lastIndexOfColon != -1)
	    {
		callingClassName = fCallingClassName.substring(lastIndexOfColon + 1);
	    }
	    if (fCallingMethodSignature != null)
	    {
		callingClassName += "." + fCallingMethodSignature.substring(0, fCallingMethodSignature.indexOf('('));
	    }
	}
	propPanel.add(new WilyMultiLineLabel(callingClassName), new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));

	panel.add(propPanel, new GridBagConstraints(0, 2, 2, 2, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
	    new Insets(6, 6, 3, 3), 0, 0));

	// getProduction maps checked to PERMANENT and unchecked to PERMANENT_CONDITIONAL.
	fAllCallingMethodsCheckBox = new ExtendedJCheckBox(Messages.getString("AddPermanentInstrumentationDialog.InstAppliesToAllCallingMethods"));
	panel.add(fAllCallingMethodsCheckBox, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.BOTH, new Insets(6, 6, 1, 3), 0, 0));

	fThisClassOnlyCheckBox = new ExtendedJCheckBox(Messages.getString("AddPermanentInstrumentationDialog.NarrowInstrumentation"));
	panel.add(fThisClassOnlyCheckBox, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.BOTH, new Insets(1, 6, 3, 3), 0, 0));

	// The box is usable only when the declaring class differs from fClassName (compared ignoring
	// case) and fMethods contains this signature. Because of short-circuiting, fMethods is touched
	// only when fDeclaringClass is non-null and differs. getProduction ignores the box's selection
	// while it is disabled.
	if (fDeclaringClass != null && !fDeclaringClass.equalsIgnoreCase(fClassName) && fMethods.contains(fMethodSignature))
	{
	    fThisClassOnlyCheckBox.setEnabled(true);
	}
	else
	{
	    fThisClassOnlyCheckBox.setEnabled(false);
	}

	
	return panel;
    }

    private JPanel configureTracerGroupPanel()
    {
	JPanel panel = new JPanel(new GridBagLayout());

	JLabel titleLabel = new JLabel(Messages.getString("AddPermanentInstrumentationDialog.LabelTitleGroup"));
	Font font = titleLabel.getFont().deriveFont(Font.BOLD);
	titleLabel.setFont(font);

	panel.add(titleLabel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
	    new Insets(6, 6, 3, 3), 0, 0));

	WilyFixedWidthMultiLineLabel instructionLabel = new WilyFixedWidthMultiLineLabel(
	    Messages.getString("AddPermanentInstrumentationDialog.LabelInstructionGroup"), kMessageWidth);
	panel.add(instructionLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
	    new Insets(6, 6, 1, 3), 0, 0));

	JPanel radioButtonPanel = new JPanel(new GridBagLayout());
	
	fNewTracerGroupRadioButton = new ExtendedJRadioButton(Messages.getString("AddPermanentInstrumentationDialog.LabelNewGroup"));
	fNewTracerGroupRadioButton.setActionCommand(kNewTracerGroup);
	// Both radios switch the card and recheck OK, because the radio decides whether the group name
	// comes from the text field or from the combo.
	fNewTracerGroupRadioButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event)  {
		CardLayout cl = (CardLayout) fTracerGroupCards.getLayout();
		cl.show(fTracerGroupCards, kNewTracerGroup);
		resetButtonEnabledState();
	    }
        });
	fExistingTracerGroupRadioButton = new ExtendedJRadioButton(Messages.getString("AddPermanentInstrumentationDialog.LabelExistingGroup"));
	fExistingTracerGroupRadioButton.setActionCommand(kExistingTracerGroup);
	// This selection does not last. Once both radios are in the ButtonGroup, selecting the
	// new-group radio below clears it, and initUI selects it again by clicking.
	fExistingTracerGroupRadioButton.setSelected(true);
	fExistingTracerGroupRadioButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event)  {
		CardLayout cl = (CardLayout) fTracerGroupCards.getLayout();
		cl.show(fTracerGroupCards, kExistingTracerGroup);
		resetButtonEnabledState();
	    }
	});

	ButtonGroup buttonGroup = new ButtonGroup();
	buttonGroup.add(fNewTracerGroupRadioButton);
	buttonGroup.add(fExistingTracerGroupRadioButton);

	radioButtonPanel.add(fNewTracerGroupRadioButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
	radioButtonPanel.add(fExistingTracerGroupRadioButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));


	JPanel newTracerGroupPanel = new JPanel(new GridBagLayout());
 	// Starts empty, so while the new-group card is chosen OK stays disabled until a name is typed.
 	fNewTracerGroupField = new WilyTextField(getGenericServices(), 40);
	fNewTracerGroupField.setDocument(new NoWhiteSpaceDocument());
	fNewTracerGroupField.getDocument().addDocumentListener(new MonitorOkButtonDocumentListener());
 	newTracerGroupPanel.add(fNewTracerGroupField, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));


	JPanel existingGroupPanel = new JPanel(new GridBagLayout());
 	fExistingTracerGroupComboBox = new JComboBox();
 	fExistingTracerGroupComboBox.setPreferredSize(fNewTracerGroupField.getPreferredSize());
 	existingGroupPanel.add(fExistingTracerGroupComboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
	// Only a non-empty list gets a sorted model. Otherwise the combo stays empty, and choosing an
	// existing group yields a null name.
	if (fGroups != null && !fGroups.isEmpty())
	{
	    SortedComboBoxModel model = new SortedComboBoxModel(fGroups);
	    fExistingTracerGroupComboBox.setModel(model);
	    fExistingTracerGroupRadioButton.setEnabled(true);
	}

	CardLayout cardLayout = new CardLayout();
	fTracerGroupCards = new JPanel(cardLayout);

	fTracerGroupCards.add(newTracerGroupPanel, kNewTracerGroup);
	fTracerGroupCards.add(existingGroupPanel, kExistingTracerGroup);

	// setSelected fires no action event, unlike doClick, so the matching card is shown directly on
	// the next line.
	fNewTracerGroupRadioButton.setSelected(true);
	cardLayout.show(fTracerGroupCards, kNewTracerGroup);

	JPanel tracerGroupPanel = new JPanel(new GridBagLayout());

	tracerGroupPanel.add(radioButtonPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	tracerGroupPanel.add(fTracerGroupCards, new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	panel.add(tracerGroupPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
	    new Insets(1, 6, 3, 3), 0, 0));

	return panel;
    }


    private JPanel configureExportLabelPanel()
    {
	// Same radio-and-card structure as the tracer-group panel, without a bold title.
	JPanel panel = new JPanel(new GridBagLayout());

	WilyFixedWidthMultiLineLabel instructionLabel = new WilyFixedWidthMultiLineLabel(
	    Messages.getString("AddPermanentInstrumentationDialog.LabelInstructionLabel"), kMessageWidth);
	panel.add(instructionLabel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
	    new Insets(6, 6, 1, 3), 0, 0));

	JPanel radioButtonPanel = new JPanel(new GridBagLayout());
	
	fNewExportLabelRadioButton = new ExtendedJRadioButton(Messages.getString("AddPermanentInstrumentationDialog.LabelNewLabel"));
	fNewExportLabelRadioButton.setActionCommand(kNewExportLabel);
	fNewExportLabelRadioButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event)  {
		CardLayout cl = (CardLayout) fExportLabelCards.getLayout();
		cl.show(fExportLabelCards, kNewExportLabel);
		resetButtonEnabledState();
	    }
        });
	fExistingExportLabelRadioButton = new ExtendedJRadioButton(Messages.getString("AddPermanentInstrumentationDialog.LabelExistingLabel"));
	fExistingExportLabelRadioButton.setActionCommand(kExistingExportLabel);
	fExistingExportLabelRadioButton.setSelected(true);
	fExistingExportLabelRadioButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event)  {
		CardLayout cl = (CardLayout) fExportLabelCards.getLayout();
		cl.show(fExportLabelCards, kExistingExportLabel);
		resetButtonEnabledState();
	    }
	});

	ButtonGroup buttonGroup = new ButtonGroup();
	buttonGroup.add(fNewExportLabelRadioButton);
	buttonGroup.add(fExistingExportLabelRadioButton);

	radioButtonPanel.add(fNewExportLabelRadioButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
	radioButtonPanel.add(fExistingExportLabelRadioButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));

	JPanel newExportLabelPanel = new JPanel(new GridBagLayout());
 	fNewExportLabelField = new WilyTextField(getGenericServices(), 40);
	fNewExportLabelField.setDocument(new NoWhiteSpaceDocument());
	// Prefills a new label of "Changed_" plus the current time in formatter's pattern, so the
	// label section is complete from the start.
	String newExportLabelText = "Changed_" + formatter.format(new Date());
	fNewExportLabelField.setText(newExportLabelText);
	fNewExportLabelField.getDocument().addDocumentListener(new MonitorOkButtonDocumentListener());
 	newExportLabelPanel.add(fNewExportLabelField, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));

	JPanel existingGroupPanel = new JPanel(new GridBagLayout());
 	fExistingExportLabelComboBox = new JComboBox();
 	fExistingExportLabelComboBox.setPreferredSize(fNewExportLabelField.getPreferredSize());
 	existingGroupPanel.add(fExistingExportLabelComboBox,  new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
	// Only a non-empty list gets a sorted model; otherwise choosing an existing label yields a
	// null name and disables OK.
	if (fLabels != null && !fLabels.isEmpty())
	{
	    SortedComboBoxModel model = new SortedComboBoxModel(fLabels);
	    fExistingExportLabelComboBox.setModel(model);
	    fExistingExportLabelRadioButton.setEnabled(true);
	}

	CardLayout cardLayout = new CardLayout();
	fExportLabelCards = new JPanel(cardLayout);

	fExportLabelCards.add(newExportLabelPanel, kNewExportLabel);
	fExportLabelCards.add(existingGroupPanel, kExistingExportLabel);

	// initUI clicks only the tracer-group radio, so the dialog opens on this prefilled new-label
	// card.
	fNewExportLabelRadioButton.setSelected(true);
	cardLayout.show(fExportLabelCards, kNewExportLabel);

	JPanel tracerGroupPanel = new JPanel(new GridBagLayout());

	tracerGroupPanel.add(radioButtonPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
	    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	tracerGroupPanel.add(fExportLabelCards, new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	panel.add(tracerGroupPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
	    new Insets(1, 6, 3, 3), 0, 0));
	
	return panel;
    }

    private JPanel configureButtonsPanel()
    {
	JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

	fOkButton = new JButton(Messages.getString("AddPermanentInstrumentationDialog.ButtonOk"));
	fOkButton.setMargin(new Insets(2, 2, 2, 2));
	// OK runs the base class's validate-and-accept action. As the root pane's default button, it
	// can be activated with the Enter key.
	fOkButton.addActionListener(getValidateAndAcceptAction(getTitle(), null));
	getRootPane().setDefaultButton(fOkButton);

	fCancelButton = new JButton(Messages.getString("AddPermanentInstrumentationDialog.ButtonCancel"));
	fCancelButton.setMargin(new Insets(2, 2, 2, 2));
	fCancelButton.addActionListener(getCancelAction());

	// need to set a fixed height/width
	Dimension okSize = fOkButton.getPreferredSize();
	Dimension cancelSize = fCancelButton.getPreferredSize();
	// Both buttons get the larger preferred height and twice the larger preferred width. Example:
	// OK 50x24 and Cancel 70x26 give 140x26 for each.
	int width = (okSize.width > cancelSize.width ? okSize.width : cancelSize.width);
	int height = (okSize.height > cancelSize.height ? okSize.height : cancelSize.height);
	Dimension preferredSize = new Dimension(width * 2, height);
	fOkButton.setPreferredSize(preferredSize);
	fCancelButton.setPreferredSize(preferredSize);

	panel.add(fOkButton);
	panel.add(fCancelButton);

	return panel;
    }
    
    /**
     * OK is enabled only when node name, tracer type, group and label are each non-null and not
     * blank after trim. Group and label come from the combo or the text field according to the
     * selected radio, the same choice getProduction makes, so the two must change together.
     */
    private void resetButtonEnabledState()
    {
        boolean enabled = false;
        String nodeName = fNodeNameField.getText();
        String tracerType = (String) fTracerTypeComboBox.getSelectedItem();
        String groupName = null;
        if (fExistingTracerGroupRadioButton.isSelected())
        {
            groupName = (String) fExistingTracerGroupComboBox.getSelectedItem();
        }
        else
        {
            groupName = fNewTracerGroupField.getText();
        }
        String labelName = null;
        if (fExistingExportLabelRadioButton.isSelected())
        {
            labelName = (String) fExistingExportLabelComboBox.getSelectedItem();
        }
        else
        {
            labelName = fNewExportLabelField.getText();
        }

        if (nodeName != null && !nodeName.trim().isEmpty() && tracerType != null && !tracerType.trim().isEmpty()
            && groupName != null && !groupName.trim().isEmpty() && labelName != null && !labelName.trim().isEmpty())
        {
            enabled = true;
        }

        // Covers any call made before configureButtonsPanel has created the button.
        if (fOkButton != null)
        {
            fOkButton.setEnabled(enabled);
        }
    }

    @Override
    public DynamicInstrumentationCriteria getProduction() {
	// Starts as PERMANENT with the given caller and method; the type and the class name are
	// replaced below from the check boxes.
	DynamicInstrumentationCriteria result = new DynamicInstrumentationCriteria(DynamicInstrumentationCriteria.InstrumentationType.PERMANENT, fCallingClassName, fCallingMethodSignature, fClassName, fMethodSignature, true);

	// Node Name

	String nodeName = fNodeNameField.getText();
	// Taken as typed, with no trim.
	result.setNodeName(nodeName);

	// Path
	String path = fPathField.getText();
	// A path with no non-whitespace text is left unset on the criteria.
	if (path != null & !path.trim().isEmpty())
	{
	    result.setPath(path);
	}
	
	// Tracer Name
	String tracerType = (String) fTracerTypeComboBox.getSelectedItem();
	result.setTracerType(tracerType);

	// Instrumentation type depends on if the "All Calling Methods" check box is checked
	if (fAllCallingMethodsCheckBox.isSelected())
	{
	    result.setInstrumentationType(DynamicInstrumentationCriteria.InstrumentationType.PERMANENT);
	}
	else
	{
	    result.setInstrumentationType(DynamicInstrumentationCriteria.InstrumentationType.PERMANENT_CONDITIONAL);
	}
	// Class Name - different depending on if the "This Class Only" check box is checked
	if (fThisClassOnlyCheckBox.isEnabled() && fThisClassOnlyCheckBox.isSelected())
	{
	    result.setClassName(fClassName);
	}
	else
	{
	    result.setClassName(fDeclaringClass);
	}
	// Tracer Group
	String groupName = null;
	// Same radio rule as resetButtonEnabledState.
	if (fExistingTracerGroupRadioButton.isSelected())
	{
	    groupName = (String) fExistingTracerGroupComboBox.getSelectedItem();
	}
	else
	{
	    groupName = fNewTracerGroupField.getText();
	}
	result.setGroupName(groupName);
	
	// Export Label
	String labelName = null;
	// Same radio rule as for the group; an empty existing-label combo gives null.
	if (fExistingExportLabelRadioButton.isSelected())
	{
	    labelName = (String) fExistingExportLabelComboBox.getSelectedItem();
	}
	else
	{
	    labelName = fNewExportLabelField.getText();
	}
	result.setLabelName(labelName);

	return result;
    }
    
    /**
     * Combo model that keeps its items in a TreeSet, ordered by Collator comparison of their
     * toString values, so entries appear sorted for the default locale whatever the insertion
     * order. Items that compare equal are kept once. A null item would throw from toString inside
     * the comparator.
     */
    private class SortedComboBoxModel extends AbstractListModel implements MutableComboBoxModel
    {
	private static final long serialVersionUID = 1L;

	private SortedSet<Object> fModel = new TreeSet<Object>(new Comparator<Object>()
	{
	    public int compare(Object o1, Object o2)
	    {
		String str1 = o1.toString();
		String str2 = o2.toString();
		// A Collator for the default locale is fetched on every comparison.
		Collator collator = Collator.getInstance();
		return collator.compare(str1, str2);
	    }
	});
	private Object fSelectedObject;

	public SortedComboBoxModel()
	{
	}

	/**
	 * Selects the first sorted element, so a filled combo never starts with a null selection. A
	 * null or empty collection leaves nothing selected.
	 */
	public SortedComboBoxModel(Collection<?> elements)
	{
	    this();
	    if (elements != null)
	    {
		fModel.addAll(elements);
		if (getSize() > 0)
		{
		    fSelectedObject = getElementAt(0);
		}
	    }
	}

	public int getSize()
	{
	    return fModel.size();
	}

	/**
	 * Copies the set to an array on each call, so a lookup costs time proportional to the size.
	 * Out-of-range indexes, including -1, return null.
	 */
	public Object getElementAt(int index)
	{
	    Object obj = null;
	    if (index >= 0 && index < fModel.size())
	    {
		obj = fModel.toArray()[index];
	    }
	    return obj;
	}

	/**
	 * Fires a contents change with -1,-1 only when the selection changes under equals, so
	 * reselecting the same item notifies no one. The item does not have to be in the set.
	 */
	public void setSelectedItem(Object anItem)
	{
	    if ((fSelectedObject != null && !fSelectedObject.equals(anItem))
		|| (fSelectedObject == null && anItem != null))
	    {
		fSelectedObject = anItem;
		fireContentsChanged(this, -1, -1);
	    }
	}

	public Object getSelectedItem()
	{
	    return fSelectedObject;
	}

	/**
	 * The set rejects a duplicate, and then nothing fires. The added-interval event names index
	 * size - 1, whatever sorted position the item takes. The first item added to an empty model
	 * with no selection becomes selected.
	 */
	public void addElement(Object obj)
	{
	    if (fModel.add(obj))
	    {
		fireIntervalAdded(this, fModel.size() - 1, fModel.size() - 1);
		if (fModel.size() == 1 && fSelectedObject == null && obj != null)
		{
		    setSelectedItem(obj);
		}
	    }
	}

	/**
	 * Removes by comparator equality and reports the whole range as changed. The selection is left
	 * as it was, even when it named the removed item.
	 */
	public void removeElement(Object obj)
	{
	    boolean removed = fModel.remove(obj);
	    if (removed)
	    {
		fireContentsChanged(this, 0, getSize());
	    }
	}

	/**
	 * The index is ignored; sorted order decides the position.
	 */
	public void insertElementAt(Object obj, int index)
	{
	    addElement(obj);
	}

	/**
	 * When the removed item is the selection (compared by identity), the selection moves to the
	 * next item if the removed one was first, or to null if it was the only one. Otherwise it
	 * moves to the previous item. Example: with A, B, C and B selected, removing index 1 selects
	 * A.
	 */
	public void removeElementAt(int index)
	{
	    Object obj = getElementAt(index);
	    if (obj == fSelectedObject)
	    {
		if (index == 0)
		{
		    setSelectedItem(getSize() == 1 ? null : getElementAt(index + 1));
		}
		else
		{
		    setSelectedItem(getElementAt(index - 1));
		}
	    }
	    fModel.remove(obj);

	    fireIntervalRemoved(this, index, index);
	}
    }

    protected IValidatable getValidatable()
    {
	return this;
    }

    /**
     * Neither validate overload throws, so no check here rejects input; the enabled state of OK is
     * what holds back incomplete entries.
     */
    public void IValidatable_validate() throws ValidationException
    {

    }
    
    /**
     * Drops any insert that is null or only whitespace, so typing or pasting only spaces does
     * nothing. A string such as "a b" has text outside the space, so it is inserted whole, space
     * included.
     */
    private class NoWhiteSpaceDocument extends PlainDocument
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
        { 
            if (str != null && str.trim().length() > 0)
            {
                super.insertString(offset, str, a); 
            }
        }
    }

    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
    {

    }

    /**
     * Rechecks OK on every document change. It is attached to the node-name, new-group and
     * new-label fields after their default text is set.
     */
    private class MonitorOkButtonDocumentListener implements DocumentListener
    {
        public void changedUpdate(DocumentEvent e)
        {
            resetButtonEnabledState();
        }
    
        public void insertUpdate(DocumentEvent e)
        {
            resetButtonEnabledState();
        }
    
        public void removeUpdate(DocumentEvent e)
        {
            resetButtonEnabledState();
        }
    }
}
