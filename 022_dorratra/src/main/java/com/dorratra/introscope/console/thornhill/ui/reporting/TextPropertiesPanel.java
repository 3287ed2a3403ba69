/*
 * Edits the title, description and, for report defaults, the logo image of whichever report
 * element is passed to setElementRec, using a grid-bag form that initGUI builds once.
 * setElementRec decides which widgets are shown. A ReportDefaultsElement gets the cover title
 * field, the logo chooser and the report-title labels, and every other element gets the radio pair
 * and the plain title field. Typed text reaches the element in stopEditing, which runs when a
 * field loses focus. The radio listener and the logo chooser callback write to the element
 * straight away, and the metric-group selection listener writes only to the title field. The
 * metric-group name comes from the receiver set through setMGReceiver.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.ui.util.IThornhillItemSelectionListener;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillItemSelectionEvent;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.reporting.common.ReportDefaultsElement;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.reporting.common.elements.MetricDataElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class TextPropertiesPanel extends ElementPanel {

    private static final long              serialVersionUID = 1L;

    // text field where user types in the title of the report
    private JTextField                     titleField;

    // text field where user types in the description of the report
    private JTextArea                      descriptionField;

    // field for selecting logo image
    private ImageChooser                   fLogoPicker;

    // labels
    private JLabel                         fTitleLabel;

    private JLabel                         fDescriptionLabel;

    private JLabel                         fLogoLabel;

    /**
     * Selected when the title should follow the chosen metric group; it shares grid cell (0,0)
     * with fTitleLabel, and setElementRec keeps only one of the two visible.
     */
    private JRadioButton                   fDefaultTitle;

    /**
     * Selected when the user types the title; picking it fires DESELECTED on fDefaultTitle through
     * the button group, which re-enables titleField.
     */
    private JRadioButton                   fCustomTitle;

    // report title text field for Cover Page property
    private JTextField                     coverTitleField;

    // listener for determining which MG is selected in Metric Configuration
    // panel
    private IThornhillItemSelectionListener fMGnameAsTitleListener;

    /**
     * Null until setMGReceiver is called; while it is null, choosing the metric-group option
     * disables titleField but leaves the title unchanged.
     */
    private IMGSelectionChangeReceiver mgReceiver;
    

    /**
     * {@link TextPropertiesPanel} constructor
     * 
     * @param parent smartReportGUI
     * @param moduleFeedback
     */
    public TextPropertiesPanel(SmartReportGUI parent, IModuleFeedbackChannel moduleFeedback) {
        super(parent, moduleFeedback);

        // The widgets must exist before setElementRec below, which enables, hides and fills them.
        initGUI();

        // If the user selected use Metric Group as Title then set
        // MG name
        fMGnameAsTitleListener = new IThornhillItemSelectionListener() {
            // Changes only the text of titleField, not the element title; while the metric-group
            // option is selected, stopEditing keeps the element's own title.
            public void IThornhillItemSelectionListener_valueChanged(ThornhillItemSelectionEvent e) {

                // Acts only while the metric-group option is both shown and chosen, which
                // setElementRec allows only for an element that is not the report defaults
                // element.
                if (e.getSelectedItems() != null && titleField != null && fDefaultTitle.isVisible()
                        && fDefaultTitle.isSelected()) {

                    // Uses the toString of the first selected item; when that slot is null and the
                    // element is a MetricDataElement, its default element name is shown instead.
                    if (e.getSelectedItems()[0] != null)
                        titleField.setText(e.getSelectedItems()[0].toString());
                    else if (element instanceof MetricDataElement)
                        titleField.setText(((MetricDataElement) element).getDefaultElementName());
                }

            }

        };

        // Starts with no element, so both title fields, the description area and the two radio
        // buttons are disabled until an element is set.
        setElementRec(null);
    }

    /**
     * GUI initialization of {@link TextPropertiesPanel}
     */
    @Override
    public void initGUI() {
        fDefaultTitle = new JRadioButton(Messages.getString("TextPropertiesPanel.MetricGroupasTitle"));
        fCustomTitle = new JRadioButton(Messages.getString("TextPropertiesPanel.EnterTitle"));
        // The group makes the two buttons exclusive, so the single ItemListener on fDefaultTitle
        // sees both choices: SELECTED for the metric-group option and DESELECTED when the custom
        // option is picked.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(fDefaultTitle);
        buttonGroup.add(fCustomTitle);
        fDefaultTitle.setSelected(true);
        fCustomTitle.setSelected(false);
        titleField = new JTextField();
        coverTitleField = new JTextField();
        descriptionField = new JTextArea();

        descriptionField.setWrapStyleWord(true);
        // Keeps the text area's current style and size and only switches the font family to
        // Dialog.
        descriptionField.setFont(new Font("Dialog", descriptionField.getFont().getStyle(), descriptionField
                .getFont().getSize()));
        descriptionField.setMinimumSize(new Dimension(100, 20));
        descriptionField.setCaretPosition(0);
        descriptionField.setLineWrap(true);

        JScrollPane descriptionScrollPane = new JScrollPane(descriptionField);
        // With line wrapping on and no horizontal scroll bar, long descriptions wrap to the panel
        // width and scroll vertically.
        descriptionScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        fDescriptionLabel = new JLabel();
        fDescriptionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        fDescriptionLabel.setText(Messages.getString("SmartReportGUI.DescriptionLabel")
                + getLocalizedString("TitleComponentPairTitleSeparatorString"));
        // register listener

        ItemListener itemListener = new ItemListener() {
            // Runs on every state change of the metric-group radio, including changes made by
            // setSelected in setElementRec, so those also call enableApplyAction.
            public void itemStateChanged(ItemEvent e) {
                enableApplyAction();

                if (e.getStateChange() == ItemEvent.SELECTED) {
                    titleField.setEnabled(false);
                    if (element instanceof MetricDataElement)
                        ((MetricDataElement) element).setUseDefaultTitle(true);
                    // The name is copied into both the visible field and the element, and the
                    // element list is refreshed so that it shows the new title.
                    if (mgReceiver != null) {
                        titleField.setText(mgReceiver.getSelectedMGName());
                        element.setTitle(mgReceiver.getSelectedMGName());
                        fSmartReportGUI.refreshElementList();
                    }
                }
                else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    // The field is re-enabled but keeps the metric-group name until the user types
                    // over it.
                    titleField.setEnabled(true);
                    if (element instanceof MetricDataElement)
                        ((MetricDataElement) element).setUseDefaultTitle(false);
                }

            }
        };

        fDefaultTitle.addItemListener(itemListener);

        // GUI layout
        setLayout(new GridBagLayout());
        // One constraints object is reused for every add, so each field set below carries over to
        // later components unless reset; for example, gridwidth stays REMAINDER from
        // coverTitleField through titleField until the logo row sets it to 1.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(4, 2, 4, 2);
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        fTitleLabel = new JLabel(Messages.getString("SmartReportGUI.TitleLabel")
                + getLocalizedString("TitleComponentPairTitleSeparatorString"));
        // set cover page logo title
        fLogoLabel = new JLabel(getLocalizedString("Report_Template_Logo_Title")
                + getLocalizedString("TitleComponentPairTitleSeparatorString"));

        // set alignment of title labels
        fTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        fLogoLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        // Row 0, column 0 holds both fDefaultTitle and fTitleLabel, and setElementRec keeps
        // exactly one of them visible.
        c.insets.top = 8;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 0;
        add(fDefaultTitle, c);
        c.insets.top = 8;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 0;
        add(fTitleLabel, c);
        c.insets.top = 8;
        c.weightx = 1;
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The cover title field sits beside the label in row 0 and is shown only for a
        // ReportDefaultsElement.
        add(coverTitleField, c);

        c.insets.top = 0;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        // Row 1 holds the custom-title radio, and titleField then spans all of row 2.
        add(fCustomTitle, c);

        c.insets.top = 0;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(titleField, c);

        c.insets.top = 0;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        // Row 3 holds the logo label in column 0, with the chooser or a notice to its right.
        add(fLogoLabel, c);

        JPanel logoSelector = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // The chooser needs the template manager's user interface; without it fLogoPicker stays
        // null, which is why later code checks it before use.
        if (fSmartReportGUI.getReportTemplateManagerUI() != null) {
            // create image chooser
            fLogoPicker = new ImageChooser(fSmartReportGUI.getGenericServices(), fSmartReportGUI
                    .getReportTemplateManagerUI().getThornhillUserInterface());
            ESEModuleID moduleID = fSmartReportGUI.getModuleID();
            if (moduleID != null)
                fLogoPicker.setModuleID(moduleID);

            // register for selection changed events
            fLogoPicker.addImageSelectionListener(new IImageSelectionListener() {

                public void selectionChanged(ImageReference imageRef) {
                    // Each new choice, or a cleared one arriving as null, is written to the
                    // element at once rather than waiting for stopEditing.
                    updateImageID(imageRef);

                }

            });

            // Fixes the width at 250 pixels and keeps the chooser's own preferred height.
            fLogoPicker.setSize(250, fLogoPicker.getPreferredSize().height);

            // add the image chooser
            logoSelector.add(fLogoPicker);
        }
        else {
            logoSelector.add(new JLabel(Messages.getString("TextPropertiesPanel.NoLogoPickerMessage")));
        }

        c.weightx = 1;
        c.gridx++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        add(logoSelector, c);

        // add a horizontal line
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets.top = 4;
        c.insets.bottom = 4;
        add(new JSeparator(SwingConstants.HORIZONTAL), c);

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(fDescriptionLabel, c);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        // Only the description area gets vertical weight, so it takes up any extra height, and
        // gridheight REMAINDER makes it the last row.
        c.weighty = 1;
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        add(descriptionScrollPane, c);

        // register event listeners
        FocusListener doneEditingHandler = new FocusAdapter() {
            // Leaving any of the three text fields commits the panel's text through stopEditing.
            public void focusLost(FocusEvent e) {
                stopEditing();
            }
        };

        titleField.addFocusListener(doneEditingHandler);
        titleField.addKeyListener(fKeyListener);

        coverTitleField.addKeyListener(fKeyListener);
        coverTitleField.addFocusListener(doneEditingHandler);

        descriptionField.addFocusListener(doneEditingHandler);
        descriptionField.addKeyListener(fKeyListener);

        if (fLogoPicker != null) {
            // The choose and clear buttons share the inherited action listener, and the logo label
            // becomes the chooser's accessible label.
            fLogoPicker.setChooseButtonActionListener(fActionListener);
            fLogoPicker.setClearButtonActionListener(fActionListener);
            fLogoPicker.setAccessibleLabel(fLogoLabel);
        }

        super.initGUI();
    }

    /**
     * Set text properties to the Element
     * 
     * @param rec Element
     */
    public void setElementRec(AElement rec) {
        super.setElementRec(rec);
        // A null rec disables the inputs but leaves their earlier text in place, because the text
        // setters below run only for a non-null rec.
        titleField.setEnabled(rec != null);
        coverTitleField.setEnabled(rec != null);
        descriptionField.setEnabled(rec != null);
        fCustomTitle.setEnabled(rec != null);
        fDefaultTitle.setEnabled(rec != null);
        if (rec != null)
            descriptionField.setText(rec.getDescription());

        // False for null, so a null rec takes the non-defaults branch and shows the plain title
        // field and the radio buttons.
        boolean isDefaultsElement = rec instanceof ReportDefaultsElement;

        if (isDefaultsElement) {
            fTitleLabel.setText(Messages.getString("TextPropertiesPanel.ReportTitle")
                    + getLocalizedString("TitleComponentPairTitleSeparatorString"));
            fDescriptionLabel.setText(Messages.getString("TextPropertiesPanel.Introduction")
                    + getLocalizedString("TitleComponentPairTitleSeparatorString"));

            // A logo ID that cannot be found is reported to the user, and the rest of the panel
            // still updates.
            try {
                if (fLogoPicker != null)
                    fLogoPicker.setImageID(((ReportDefaultsElement) rec).getLogoImageID());
            }
            catch (ConstructNotFoundException e) {
                GUIUtils.errorMsg(fGenericServices, Messages.getString("TextPropertiesPanel.LogoErrorMessage") //$NON-NLS-1$
                        + e.getMessage(), this);
            }
            // The defaults element edits its title through coverTitleField, and stopEditing reads
            // whichever title field is visible.
            titleField.setVisible(false);
            coverTitleField.setVisible(true);
            if (rec != null)
                coverTitleField.setText(rec.getTitle());
        }
        else {
            fDescriptionLabel.setText(Messages.getString("SmartReportGUI.DescriptionLabel")
                    + getLocalizedString("TitleComponentPairTitleSeparatorString"));
            fTitleLabel.setText(Messages.getString("SmartReportGUI.TitleLabel")
                    + getLocalizedString("TitleComponentPairTitleSeparatorString"));
            titleField.setVisible(true);
            coverTitleField.setVisible(false);
            if (rec != null)
                titleField.setText(rec.getTitle());
        }

        // The logo widgets appear only for the report defaults element, and the radio pair appears
        // only for other elements.
        if (fLogoPicker != null)
            fLogoPicker.setVisible(isDefaultsElement);

        fLogoLabel.setVisible(isDefaultsElement);

        if (fDefaultTitle != null)
            fDefaultTitle.setVisible(!isDefaultsElement);
        if (fCustomTitle != null)
            fCustomTitle.setVisible(!isDefaultsElement);

        // fTitleLabel shares its grid cell with fDefaultTitle, so it is hidden whenever the radio
        // is shown.
        if (fTitleLabel != null)
            fTitleLabel.setVisible(isDefaultsElement);

        // A MetricDataElement restores its stored choice; titleField is disabled only in the
        // metric-group case because it was enabled above for any non-null rec.
        if (rec instanceof MetricDataElement) {

            // if title is set to metric group
            if (rec != null && ((MetricDataElement) rec).isUseDefaultTitle()) {
                titleField.setEnabled(false);
                fDefaultTitle.setSelected(true);
                fCustomTitle.setSelected(false);
            }
            else if (rec != null && !((MetricDataElement) rec).isUseDefaultTitle()) {
                fDefaultTitle.setSelected(false);
                fCustomTitle.setSelected(true);
            }

        }
        else if (rec != null) {
            // Any other non-null element gets a custom title; if fDefaultTitle was selected, the
            // resulting DESELECTED event re-enables titleField.
            fDefaultTitle.setSelected(false);
            fCustomTitle.setSelected(true);
        }

        // Screen readers hear the label followed by the description, joined by one space, for
        // example the label text and then "Weekly load".
        if (rec != null)
            descriptionField.getAccessibleContext().setAccessibleName(
                    fDescriptionLabel.getText() + " " + rec.getDescription());

        // The visibility changes above alter the grid layout, so the panel is laid out again.
        revalidate();
    }

    /**
     * This method is called if user hit enter or select another entity in the report
     * template
     * 
     * @return true if editing are stopped, otherwise false.
     */
    public boolean stopEditing() {
        String newText = null;

        // With no element set there is nothing to save, and callers still see success.
        if (element == null)
            return true;

        // the title is set through the setTitle method of the element
        if (titleField.isVisible()) {
            // With the metric-group option chosen, the element's current title is kept, so the
            // comparison below finds no change.
            if (fCustomTitle.isSelected())
                newText = titleField.getText();
            else
                newText = element.getTitle();

        }
        else if (coverTitleField.isVisible()) {
            // For a ReportDefaultsElement only the cover title field is visible.
            newText = coverTitleField.getText();
        }

        // Only a real change updates the element, refreshes the element list and enables actions;
        // identical text does nothing.
        if (!newText.equals(element.getTitle())) {
            element.setTitle(newText);
            fSmartReportGUI.refreshElementList();
            fSmartReportGUI.enableActions();
        }

        // this change is reflected into model immediately
        newText = descriptionField.getText();
        // The description is compared the same way, but a change does not refresh the element
        // list.
        if (!newText.equals(element.getDescription())) {
            element.setDescription(descriptionField.getText());
            fSmartReportGUI.enableActions();
        }

        // Always reports success, because nothing in this method marks editing as failed.
        return true;
    }

    /**
     * Update imageID
     * 
     * @param imageReference {@link ImageReference}
     */
    private void updateImageID(ImageReference imageReference) {
        try {
            // Logos apply only to the report defaults element, and other elements ignore the
            // choice.
            if (element instanceof ReportDefaultsElement) {
                // A null reference clears the logo; otherwise a new ESEImageID is built from the
                // serial number of the chosen image's ID.
                if (imageReference == null) {
                    ((ReportDefaultsElement) element).setLogoImageID(null);
                }
                else {
                    ((ReportDefaultsElement) element).setLogoImageID(new ESEImageID(imageReference.getImageID()
                            .getSerialNumber()));
                }
            }
        }
        catch (ImageReference.ImageCreationException e) {
            // log it
            getModuleFeedback().verbose(e);

            // inform user of error
            GUIUtils.errorMsg(fGenericServices, Messages.getString("TextPropertiesPanel.LogoSetError") //$NON-NLS-1$
                    + e, getParent());
        }

    }

    /**
     * return the listener for the 'Use metric group as title' option in
     * metric configuration
     * 
     * @return listener
     * @see IThornhillItemSelectionListener#IThornhillItemSelectionListener_valueChanged(ThornhillItemSelectionEvent)
     */
    IThornhillItemSelectionListener getMGnameAsTitleListener() {
        // This is the same instance for the panel's whole lifetime, created in the constructor.
        return fMGnameAsTitleListener;
    }

    /**
     * Sets the mg receiver that will listen to change in MG name
     * 
     * @param listener
     */
    void setMGReceiver(IMGSelectionChangeReceiver listener) {
        // Supplies the name used when the metric-group option is selected; with null, selecting
        // that option no longer copies a name.
        this.mgReceiver = listener;
    }

}
