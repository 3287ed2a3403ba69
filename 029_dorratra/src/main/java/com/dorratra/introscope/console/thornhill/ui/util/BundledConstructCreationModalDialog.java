/*
 * Hosts a BundledConstructCreationPanel in a modal dialog above OK/Cancel, and produces the
 * panel's ABundledConstructCreationParameters when the user accepts. Three constructors create or
 * receive the panel and build the UI at once. The fourth builds nothing, so setConsumable must
 * supply parameters before the dialog is used. Static factories wrap each constructor in an
 * IObjectFactory, so a new dialog is made on each instantiate() call. OK stays enabled only while
 * the bundle chooser has a selection; a listener updates it on the Swing event thread and stops
 * once dispose sets fTornDown.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BundledConstructCreationModalDialog extends AValidatableProducingModalDialog implements
	KThornhillConsoleStringsKeys, KCoreCommonStringsKeys {

    private ThornhillUserInterface fThornhillUI;

    private BundledConstructCreationPanel fCreationPanel;

    /**
     * True only after the no-parameter constructor, meaning the panel is still to come through
     * setConsumable. setConsumable asserts it is true.
     */
    private boolean fABundledConstructCreationParametersConsumed;

    /**
     * Set by dispose so that selection updates already queued with invokeLater return without
     * touching the torn-down dialog.
     */
    private boolean fTornDown = false;

    public BundledConstructCreationModalDialog(IGenericServices genericServices,
	    ThornhillUserInterface thornhillUI, Component parentComponent, String localizedTitle,
	    boolean initiallyActive, ItemType itemType, IBundledDescriptorFactory descriptorFactory) {
	super(genericServices, parentComponent, localizedTitle);
	
	fThornhillUI = thornhillUI;
	
	// Default parameters are built from the title, active flag, item type and descriptor factory,
	// with 0 and null passed for the remaining arguments.
	BundledConstructSimpleCreationParameters initialCreationParams = new BundledConstructSimpleCreationParameters(
		localizedTitle, initiallyActive, 0, null, itemType,
		descriptorFactory);
	/* this class must declare a private member to hold this panel */
	fCreationPanel = new BundledConstructCreationPanel(getGenericServices(), thornhillUI, initialCreationParams);
	
	fABundledConstructCreationParametersConsumed = false;
	
	buildUI();
    }

    public BundledConstructCreationModalDialog(IGenericServices genericServices,
	    ThornhillUserInterface thornhillUI, Component parentComponent, String localizedTitle,
	    ABundledConstructCreationParameters initialCreationParams) {
	super(genericServices, parentComponent, localizedTitle);
	
	fThornhillUI = thornhillUI;
	
	/* this class must declare a private member to hold this panel */
	fCreationPanel = new BundledConstructCreationPanel(getGenericServices(), thornhillUI, initialCreationParams);
	
	fABundledConstructCreationParametersConsumed = false;
	
	buildUI();
    }

    /**
     * The dialog does not create this panel itself. The caller supplies it, and buildUI sets its
     * chooser to maximum width and attaches a listener.
     */
    public BundledConstructCreationModalDialog(IGenericServices genericServices,
	    ThornhillUserInterface thornhillUI, Component parentComponent, String localizedTitle,
	    BundledConstructCreationPanel creationPanel) {
	super(genericServices, parentComponent, localizedTitle);
	
	fThornhillUI = thornhillUI;
	
	/* this class must declare a private member to hold this panel */
	fCreationPanel = creationPanel;
	
	fABundledConstructCreationParametersConsumed = false;
	
	buildUI();
    }

    /**
     * No panel, buttons or layout are created here. The content pane stays empty until
     * setConsumable builds them.
     */
    public BundledConstructCreationModalDialog(IGenericServices genericServices,
	    ThornhillUserInterface thornhillUI, Component parentComponent, String localizedTitle) {
	super(genericServices, parentComponent, localizedTitle);
	
	fThornhillUI = thornhillUI;
	
	fABundledConstructCreationParametersConsumed = true;
	
	/*
	 * Actual creation parameters provided via call to setConsumable().
	 */
    }

    public static IObjectFactory getBundledConstructCreationModalDialogInstantiator(
	    final IGenericServices genericServices, final ThornhillUserInterface thornhillUI,
	    final Component parentComponent, final String localizedTitle) {

	return new IObjectFactory() {
	    
	    public Object instantiate() throws NoSuchMethodException, InvocationTargetException,
		    IllegalAccessException, InstantiationException {
		return new BundledConstructCreationModalDialog(genericServices, thornhillUI,
			parentComponent, localizedTitle);
	    }
	};
    }

    public static IObjectFactory getBundledConstructCreationModalDialogInstantiator(
	    final IGenericServices genericServices, final ThornhillUserInterface thornhillUI,
	    final Component parentComponent, final String localizedTitle,
	    final ABundledConstructCreationParameters initialCreationParams) {

	return new IObjectFactory() {
	    
	    public Object instantiate() throws NoSuchMethodException, InvocationTargetException,
		    IllegalAccessException, InstantiationException {
		return new BundledConstructCreationModalDialog(genericServices, thornhillUI,
			parentComponent, localizedTitle, initialCreationParams);
	    }
	};
    }

    /**
     * Every dialog this factory creates receives the same panel instance.
     */
    public static IObjectFactory getBundledConstructCreationModalDialogInstantiator(
	    final IGenericServices genericServices, final ThornhillUserInterface thornhillUI,
	    final Component parentComponent, final String localizedTitle,
	    final BundledConstructCreationPanel creationPanel) {

	return new IObjectFactory() {
	    
	    public Object instantiate() throws NoSuchMethodException, InvocationTargetException,
		    IllegalAccessException, InstantiationException {
		return new BundledConstructCreationModalDialog(genericServices, thornhillUI,
			parentComponent, localizedTitle, creationPanel);
	    }
	};
    }

    /**
     * Asserts that the dialog came from the no-parameter constructor and that the argument is
     * ABundledConstructCreationParameters, then creates the panel and builds the UI.
     */
    public void setConsumable(Object consumable) {
	Assertion.wilyAssert(fABundledConstructCreationParametersConsumed);
	Assertion.wilyAssert(consumable instanceof ABundledConstructCreationParameters);
	
	fCreationPanel = new BundledConstructCreationPanel(getGenericServices(), fThornhillUI, (ABundledConstructCreationParameters)consumable);
	buildUI();

    }

    private void buildUI() {
	// Every constructor path that reaches here must already have set fCreationPanel. The fourth
	// constructor reaches it only through setConsumable.
	Assertion.wilyAssert(fCreationPanel != null);
	fCreationPanel.setBundleChooserUseMaximumWidth(true);
	setResizable(false);

	Container contentPane = getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

	/* this class must declare a private member to hold this panel */
	contentPane.add(fCreationPanel);

	JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
	WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);

	JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
	
	// The cast assumes the base class returns a CompoundExtendedAction. The action is final so the
	// listener below can toggle it.
	final CompoundExtendedAction acceptAction = (CompoundExtendedAction)getValidateAndAcceptAction(getTitle(), new SimpleLocalizableMessage("Creation_Cant_Proceed_Validation_Error_Prefix"));
	
	WilyUIUtilities.setActionForButton(acceptAction, acceptButton);

	getRootPane().setDefaultButton(acceptButton);
	
	// Sets the initial OK state. A ConstructNotFoundException counts as no selection, so OK starts
	// disabled, as it also does when the panel returns null.
	IThornhillItem selection = null;
	try {
	    selection = fCreationPanel.getThornhillBundle();
	} catch (ConstructNotFoundException e) {
	    ; // nothing
	}
	
	acceptAction.setEnabled(selection != null);

	JPanel buttonsBar = new JPanel(new FlowLayout(FlowLayout.LEFT));

	buttonsBar.add(acceptButton);
	buttonsBar.add(cancelButton);

	JPanel buttonsPanel = new JPanel();
	buttonsPanel.setLayout(new BorderLayout());
	buttonsPanel.add(buttonsBar, BorderLayout.EAST);

	// Each chooser change is posted with invokeLater, so enabling OK happens on the event dispatch
	// thread. The update enables OK when the first selected item is non-null.
	fCreationPanel.addBundleChooserListener(new IThornhillItemSelectionListener() {
	    public void IThornhillItemSelectionListener_valueChanged(final ThornhillItemSelectionEvent e) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			if (fTornDown)
			    return;

			IThornhillItem[] selectedItems = e.getSelectedItems();
		    	
		    	IThornhillItem selection = selectedItems[0];
		    	
		    	acceptAction.setEnabled(selection != null);}});
	    }
	});
	
	contentPane.add(buttonsPanel);

    }

    
    
    
    /**
     * fTornDown is set before the panel is torn down and the window disposed, so runnables still
     * queued from the listener return early.
     */
    public void dispose() {
	fTornDown = true;
	fCreationPanel.tearDownBundledConstructCreationPanel();
	super.dispose();
    }

    protected IValidatable getValidatable() {
	return fCreationPanel;
    }

    /**
     * Throws ESEDescriptorException unless the dialog was accepted. After acceptance the panel's
     * lookup exceptions can also propagate.
     */
    public ABundledConstructCreationParameters getBundledConstructCreationParameters()
	    throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
	if (accepted()) {
	    return fCreationPanel.getBundledConstructCreationParameters();
	}
	throw new ESEDescriptorException();
    }
    
    /**
     * Returns null on cancel and whenever reading the panel throws, because every Throwable is
     * caught and ignored here.
     */
    public Object  getProduction() {
	Object result = null;
	
	try {
	    result = getBundledConstructCreationParameters();
	} catch(Throwable e) {
	    ;
	}
	
	return result;
    }

}
