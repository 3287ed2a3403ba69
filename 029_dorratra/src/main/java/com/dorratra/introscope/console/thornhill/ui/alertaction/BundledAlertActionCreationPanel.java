/*
 * Builds the creation form for a new bundled alert action: the shared name and bundle fields from
 * the superclass, plus a picker for the alert action module. It then turns the filled-in form into
 * creation parameters. The concrete descriptor is produced on demand by whichever module is
 * selected when the parameters are asked for it, so fClassPicker must already have been set by
 * getTitleComponentPairs before that request.
 */
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.BundledConstructCreationPanel;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.util.ArrayUtilities;

public class BundledAlertActionCreationPanel extends BundledConstructCreationPanel {

	private static final long serialVersionUID = 1893710751515276432L;
	
	private AlertActionConcreteClassPicker fClassPicker;
	
	public BundledAlertActionCreationPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, String initialName) {
		// The initial parameters come from a static helper because instance state cannot be used
		// before the superclass constructor runs.
		super(genericServices, thornhillUI, makeInitialCreationParams( thornhillUI, initialName ));
	}

	protected TitleComponentPair[ ] getTitleComponentPairs() {
		TitleComponentPair[] titleComponentPairs = super.getTitleComponentPairs();
		// The picker offers every module the alert action manager returns. It is kept in a field
		// because the parameters built below read it later.
		fClassPicker = new AlertActionConcreteClassPicker(  getThornhillUserInterface().getAllManagersHandle().getAlertActionManager().getModulesArray() );
		String classPickerTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("New_Action_Type_Label");
		TitleComponentPair classPair = new TitleComponentPair(classPickerTitle, fClassPicker);
		
		// The type row is appended after the superclass rows, so it ends up last in the array.
		titleComponentPairs = (TitleComponentPair[]) ArrayUtilities.addElementToObjectArray( titleComponentPairs, classPair, TitleComponentPair.class);
		
		return titleComponentPairs;
	}


	public ABundledConstructCreationParameters getBundledConstructCreationParameters() throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
		final ABundledConstructCreationParameters superParams = super.getBundledConstructCreationParameters();
		// Copies name, activation, flags and bundle from the superclass result, fixes the item
		// type to alert action, and overrides how the concrete descriptor is made.
		return new ABundledConstructCreationParameters(superParams.getName(), 
				superParams.getInitiallyActive(), 
				superParams.getCreationFlags(), 
				superParams.getThornhillBundle(),
				AlertActionItemType.kAlertActionItemType)
				{
					public AESEDescriptor IConstructCreationParameters_getConcreteDescriptor() throws BadlyFormedNameException, ESEDescriptorException {
						// Reads fClassPicker at call time, so the module chosen when the
						// descriptor is requested decides its kind. That module receives the
						// parameters' bootstrap descriptor.
						return fClassPicker.getSelectedModule().createNewActionAlertDescriptor( getESEBootstrapDescriptor() );
					}
				};
		
	}

	private static BundledConstructSimpleCreationParameters makeInitialCreationParams(ThornhillUserInterface thornhillUI, String name) {
		// Starts with the manager's default activation state, creation flags of zero, and null for
		// the bundle and for the last argument.
		return new BundledConstructSimpleCreationParameters(
				name,
				thornhillUI.getAllManagersHandle().getAlertActionManager().getDefaultInitialActivationState(),
				0,
				null,
				AlertActionItemType.kAlertActionItemType, 
				null);
	}
	
}
