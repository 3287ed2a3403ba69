/*
 * Confirmation dialog for removing a single instrumentation point, identified by class, method,
 * method descriptor, resource, tracer type and group. The constructor stores these values and then
 * builds a message panel and an OK/Cancel button row. OK goes through the base class's
 * validate-and-accept path with this dialog as its own validatable. After the dialog closes
 * accepted, RemoveInstrumentationUtil.executeQuery calls getProduction to turn the stored values
 * into a DynamicInstrumentationCriteria for the removal request.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * 
 * Dialog which asks for confirmation before removing instrumentation.
 * 
 */
public class RemoveInstrumentationDialog extends AValidatableProducingModalDialog<DynamicInstrumentationCriteria> implements KThornhillUserInterfaceConstants, IValidatable
{

    /**
     * Pixel width at which both message labels in the properties panel wrap their text.
     */
    private static final int kMessageWidth = 400;

    private JButton fOkButton;
    private JButton fCancelButton;

    /**
     * These values are copied unchanged into the criteria by getProduction. Only fMethod is shown
     * in the message, while fMethod followed by fMethodDescriptor forms the stored method
     * signature.
     */
    private String  fClassName;
    private String  fMethod;
    private String  fMethodDescriptor;
    private String  fResourceName;
    private String  fTracerType;
    private String  fGroupName;

    /**
     * 
     * Constructs a RemoveInstrumentationDialog object.
     * @param genericServices
     *            IGenericServices
     * @param parentComponent
     *            Component
     * @param className
     *            String
     * @param method
     *            String
     * @param methodDescriptor
     *            String
     * @param resourceName
     *            String
     * @param tracerType
     *            String
     * @param groupName
     *            String
     */
    protected RemoveInstrumentationDialog(IGenericServices genericServices, Component parentComponent, String className, String method, String methodDescriptor,
            String resourceName, String tracerType, String groupName)
    {
        super(genericServices, parentComponent, Messages.getString("RemoveInstrumentationDialog.DialogName"));

        fClassName 			= className;
        fMethod 			= method;
        fMethodDescriptor 	= methodDescriptor;
        fResourceName 		= resourceName;
        fTracerType   		= tracerType;
        fGroupName    		= groupName;
        
        // Must run after the fields are assigned, because configurePropertiesPanel formats the
        // message from fTracerType, fClassName and fMethod.
        initUI();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dorratra.ui.swing.AValidatableProducingModalDialog#getValidatable()
     */
    protected IValidatable getValidatable()
    {
        // The dialog acts as its own validatable. Both validate methods below are empty, so this
        // dialog itself never raises a ValidationException when OK is pressed.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.util.validate.IValidatable#IValidatable_validate()
     */
    @Override
    public void IValidatable_validate() throws ValidationException
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dorratra.util.validate.IValidatable#IValidatable_validate(int)
     */
    @Override
    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.ui.swing.AValidatableProducingModalDialog#getProduction()
     */
    @Override
    public DynamicInstrumentationCriteria getProduction()
    {
        // A new criteria object is built on each call from the constructor arguments; no user
        // input is read. For example, method "run" with descriptor "()V" gives the signature
        // "run()V".
        DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();

        criteria.setClassName(fClassName);
        criteria.setMethodSignature(fMethod + fMethodDescriptor);
        criteria.setResourceName(fResourceName);
        criteria.setTracerType(fTracerType);
        criteria.setGroupName(fGroupName);

        return criteria;
    }

    /*
     * Initializes components of <code>RemoveInstrumentationDialog</code>
     */
    private void initUI()
    {
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBorder(WilyBorderFactory.createDefaultBorder());

        JPanel propertiesPanel = configurePropertiesPanel();
        JPanel buttonsPanel = configureButtonsPanel();

        // Three stacked rows: message at 0, a horizontal separator at 1 (weighty 0, so it does not
        // grow), and buttons at 2.
        contentPanel.add(propertiesPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
        contentPanel.add(new JSeparator(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));
        contentPanel.add(buttonsPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

        setContentPane(contentPanel);
        pack();

        // After pack, the dialog is sized explicitly to the preferred size that pack computed.
        Dimension dialogSize = getPreferredSize();
        setSize(dialogSize);
    }

    /*
     * configures and returns the properties panel
     */
    private JPanel configurePropertiesPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        // The tracer type, class name and method name fill indices 0, 1 and 2 of the bundled
        // pattern, in that order.
        String labelText = MessageFormat.format(Messages.getString("RemoveInstrumentationDialog.LabelInfo"), new Object[] { fTracerType, fClassName, fMethod });

        WilyFixedWidthMultiLineLabel label = new WilyFixedWidthMultiLineLabel(labelText, kMessageWidth);
        panel.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

        labelText = Messages.getString("RemoveInstrumentationDialog.LabelWarning");
        label = new WilyFixedWidthMultiLineLabel(labelText, kMessageWidth);

        panel.add(label, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

        return panel;
    }

    /*
     * configures and returns the buttons panel
     */
    private JPanel configureButtonsPanel()
    {

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        fOkButton = new JButton(Messages.getString("RemoveInstrumentationDialog.ButtonOk"));
        fOkButton.setMargin(new Insets(2, 2, 2, 2));
        // OK is wired to the base class's validate-and-accept action with the dialog title as its
        // argument. Making it the root pane's default button lets Enter trigger it.
        fOkButton.addActionListener(getValidateAndAcceptAction(this.getTitle(), null));
        getRootPane().setDefaultButton(fOkButton);

        fCancelButton = new JButton(Messages.getString("RemoveInstrumentationDialog.ButtonCancel"));
        fCancelButton.setMargin(new Insets(2, 2, 2, 2));
        fCancelButton.addActionListener(getCancelAction());

        Dimension okButtonDimensions = fOkButton.getPreferredSize();
        Dimension cancelButtonDimensions = fCancelButton.getPreferredSize();

        // Both buttons get the larger width doubled and the larger height. For example, OK at
        // 60×24 and Cancel at 75×22 both become 150×24.
        int maxWidth = (okButtonDimensions.width > cancelButtonDimensions.width) ? okButtonDimensions.width : cancelButtonDimensions.width;
        int maxHeight = (okButtonDimensions.height > cancelButtonDimensions.height) ? okButtonDimensions.height : cancelButtonDimensions.height;

        Dimension maxSize = new Dimension(maxWidth * 2, maxHeight);

        fOkButton.setPreferredSize(maxSize);
        fCancelButton.setPreferredSize(maxSize);

        panel.add(fOkButton);
        panel.add(fCancelButton);

        return panel;
    }

}
