/*
 * Modal dialog that asks for a new name and produces a renamed copy of a descriptor. The caller
 * hands over the descriptor through setConsumable, which also pre-fills the text field, and later
 * reads getProduction, which builds the copy from the field's text. setConsumable must come first,
 * because getProduction and the panel's getCurrentName both read the stored descriptor. The name
 * field is checked through the inner panel returned by getValidatable. getRenameDescriptorAction
 * wraps creation in a factory, so each instantiation builds a fresh dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedJPanel;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class RenameDescriptorDialog
    extends AValidatableProducingModalDialog
    implements KCoreCommonStringsKeys, KWilyUserInterfaceConstants,
    KValidationConstants
{

    /**
     * Text for the multi-line label above the name field; the constructor assigns it before
     * calling initUI, which reads it.
     */
    private String fPrompt;
    
    private RenameDescriptorPanel fRenameDescriptorPanel;
    
    /**
     * Set by setConsumable; fNewDescriptor holds the result of the last getProduction call, null
     * if the name was rejected.
     */
    private AESEDescriptor fCurrentDescriptor;
    private AESEDescriptor fNewDescriptor;

    public RenameDescriptorDialog(IGenericServices genericServices,
        Component parentComponent, String localizedTitle, String prompt)
    {
        super(genericServices, parentComponent, localizedTitle);
        fPrompt = prompt;

        initUI();
    }

    private void initUI()
    {

        setResizable(false);

        JPanel contentPane = new JPanel();
        setContentPane(contentPane);
        contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.Y_AXIS));
        contentPane.setBorder(kStandardEmptyBorder);

        WilyMultiLineLabel label = new WilyMultiLineLabel(fPrompt);
        contentPane.add(label);

        fRenameDescriptorPanel = new RenameDescriptorPanel(getGenericServices());
        contentPane.add(fRenameDescriptorPanel);

        // Button captions come from the string localizer rather than literal text.
        JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString(
                "Cancel"));
        WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);

        JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString(
                "OK"));
        // The accept button runs the base class's validate-and-accept action, titled with the
        // dialog title and using the given message key as the prefix for validation errors. Making
        // it the root pane's default button lets Enter trigger it.
        WilyUIUtilities.setActionForButton(getValidateAndAcceptAction(getTitle(),
            new SimpleLocalizableMessage("InvalidNameValidationErrorPrefix")),
            acceptButton);
        getRootPane().setDefaultButton(acceptButton);

        // The left-aligned flow of OK then Cancel is placed in the east of a border layout, so the
        // pair sits at the right edge of the dialog.
        JPanel buttonsBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonsBar.add(acceptButton);
        buttonsBar.add(cancelButton);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());

        buttonsPanel.add(buttonsBar, BorderLayout.EAST);

        contentPane.add(buttonsPanel);
    }

    /**
     * Gives the base class the panel whose child components are validated.
     */
    protected IValidatable getValidatable()
    {
        return fRenameDescriptorPanel;
    }

    public Object getProduction()
    {
        String newName = fRenameDescriptorPanel.getNewName();
        
        try
        {
            // The new name is added to a clone of the current name map, and that map is offered to
            // generateSafeClone. If the result is null, the overload taking the single new name is
            // tried instead.
            LocalizedStringMap newNames = fCurrentDescriptor.getNames()
                .clone();
            newNames.addString(newName);
            if ((fNewDescriptor = fCurrentDescriptor.generateSafeClone(newNames))
                == null)
            {
                fNewDescriptor = fCurrentDescriptor.generateSafeClone(newName);
            }
        }
        catch (BadlyFormedNameException ne)
        {
            // A malformed name is printed to the error stream, and the production becomes null.
            ne.printStackTrace();
            fNewDescriptor = null;
        }

        return fNewDescriptor;
    }

    public void setConsumable(Object consumable)
    {
        // The assert only fires when assertions are enabled; otherwise a non-descriptor value
        // fails at the cast with a ClassCastException.
        assert (consumable instanceof AESEDescriptor);
        fCurrentDescriptor = (AESEDescriptor) consumable;

        String currentName = fCurrentDescriptor.getName();
        // Pre-filling with the current name means accepting without edits asks for a clone under
        // the same name.
        fRenameDescriptorPanel.setNewName(currentName);
    }

    private class RenameDescriptorPanel
        extends ExtendedJPanel
        implements IValidatable
    {
        private static final long serialVersionUID = 2349327581038490989L;

        private IGenericServices fGenericServices;

        private WilyTextField fNewNameTextField;

        /**
         * Width of the name field in columns.
         */
        private static final int kTextFieldColumnWidth = 32;

        public RenameDescriptorPanel(IGenericServices genericServices)
        {
            fGenericServices = genericServices;
            initUI();
        }

        public IGenericServices getGenericServices()
        {
            return fGenericServices;
        }

        private void initUI()
        {
            SimpleVerticalLayout layout = new SimpleVerticalLayout(1);

            TitleComponentPair[] pairs = new TitleComponentPair[1];
            String newNameTitle = RenameDescriptorDialog.this.getStringLocalizer().IStringLocalizer_getLocalizedString(
                    "NewName");
            fNewNameTextField = new WilyTextField(getGenericServices(), kTextFieldColumnWidth);
            pairs[0] = new TitleComponentPair(newNameTitle, fNewNameTextField);
            
            add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(
                pairs, 1, RenameDescriptorDialog.this.getStringLocalizer()));
        }

        /**
         * Reads the outer dialog's descriptor, so it can only be used after setConsumable.
         */
        public String getCurrentName()
        {
            return fCurrentDescriptor.getName();
        }

        public String getNewName()
        {
            return fNewNameTextField.getText();
        }

        public void setNewName(String name)
        {
            assert name != null;
            fNewNameTextField.setText(name);
        }

        public void IValidatable_validate() throws ValidationException
        {
            IValidatable_validate(0);
        }

        public void IValidatable_validate(int validationConstraints)
            throws ValidationException
        {
            // The constant 3 is ORed into the caller's constraints, so those bits are always set,
            // even for the no-argument call that passes 0. The child components of this panel,
            // including the name field, are then validated.
            ValidationUIUtilities.validateChildComponents(this,
                validationConstraints | 3,
                true);
        }

    }

    /**
     * Returns an action whose factory builds a new dialog from the captured arguments each time it
     * is instantiated. The parameters are final so the anonymous factory can capture them.
     */
    public static IExtendedAction getRenameDescriptorAction(
        final IGenericServices genericServices,
        final Component parentComponent, final String localizedTitle,
        final String prompt)
    {
        return (IExtendedAction) new ProducingModalDialogAction(
            genericServices.IGenericServices_getStringLocalizer(),
            new IObjectFactory()
            {

                public Object instantiate() throws NoSuchMethodException,
                    InvocationTargetException, IllegalAccessException,
                    InstantiationException
                {
                    return new RenameDescriptorDialog(genericServices,
                        parentComponent, localizedTitle, prompt);
                }

            }, true);
    }
}
