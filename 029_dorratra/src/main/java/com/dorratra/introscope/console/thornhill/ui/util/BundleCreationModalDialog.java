/*
 * Shows a modal dialog that puts a BundleCreationPanel above a right-aligned OK/Cancel bar and,
 * once the user accepts, yields the panel's bundle creation parameters as its production. The
 * constructor builds the whole UI at once. OK runs the base dialog's validate-and-accept action,
 * and getValidatable hands that dialog the panel. The parameters can be read only after accepted()
 * reports true; before that the getter throws and getProduction returns null.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.BundleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class BundleCreationModalDialog extends AValidatableProducingModalDialog implements
	KThornhillConsoleStringsKeys, KCoreCommonStringsKeys {
    
    private BundleCreationPanel fCreationPanel;
    
    public BundleCreationModalDialog(IGenericServices genericServices, Component parentComponent, String localizedTitle,
	    BundleCreationParameters initialCreationParameters, NexusManager nexusManager, DomainManager domainManager) {
	super(genericServices, parentComponent, localizedTitle);
	buildUI(initialCreationParameters, nexusManager, domainManager);
    }
    
    protected void cancel() {
        super.cancel();
    }

    protected void accept() {
        super.accept();
    }
    
    private void buildUI(BundleCreationParameters initialCreationParams, NexusManager nexusManager,
	    DomainManager domainManager) {
	setResizable(false);

	Container contentPane = getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

	/* this class must declare a private member to hold this panel */
	fCreationPanel = new BundleCreationPanel(getGenericServices(), initialCreationParams, nexusManager,
		domainManager);
	// The panel is added before the button bar, so the vertical BoxLayout stacks the form on top
	// and the buttons below it.
	contentPane.add(fCreationPanel);

	JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
	WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);

	JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
	// OK is bound to the base class's validate-and-accept action, built from the dialog title and
	// a message key used as the prefix for validation errors.
	WilyUIUtilities.setActionForButton(
		getValidateAndAcceptAction(getTitle(), new SimpleLocalizableMessage(
			"Creation_Cant_Proceed_Validation_Error_Prefix")), acceptButton);

	// Making OK the root pane's default button lets Enter trigger the same validate-and-accept
	// action.
	getRootPane().setDefaultButton(acceptButton);

	JPanel buttonsBar = new JPanel(new FlowLayout(FlowLayout.LEFT));

	buttonsBar.add(acceptButton);
	buttonsBar.add(cancelButton);

	JPanel buttonsPanel = new JPanel();
	buttonsPanel.setLayout(new BorderLayout());
	// Placing the left-flowing bar in the EAST slot pushes the pair to the right edge while
	// keeping OK before Cancel.
	buttonsPanel.add(buttonsBar, BorderLayout.EAST);

	contentPane.add(buttonsPanel);

    }
    
    protected IValidatable getValidatable() {
	return fCreationPanel;
    }
    
    /**
     * Before acceptance this throws ESEDescriptorException instead of returning whatever the panel
     * currently holds.
     */
    public BundleCreationParameters getBundleCreationParameters() throws ESEDescriptorException {
	if (accepted()) {
	    return fCreationPanel.getBundleCreationParameters();
	}
	throw new ESEDescriptorException();
    }
    
    /**
     * Returns null on cancel. If reading the parameters throws, the throwable is logged verbosely
     * and passed to Assertion.unimplemented with a localized prefix, and the result stays null if
     * that call returns.
     */
    public Object getProduction() {
	Object result = null;
	if (!accepted()) {
	    return result;
	}

	try {
	    result = getBundleCreationParameters();
	} catch (Throwable t) {
	    getModuleFeedback().verbose(t);
	    Assertion.unimplemented(Messages.getString("BundleCreationModalDialog.UnExpectedException_Log") + t);
	}

	return result;
    }
}
