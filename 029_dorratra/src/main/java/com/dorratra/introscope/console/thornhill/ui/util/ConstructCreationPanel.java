package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * This panel allows the creation of a single construct, and the choice of its name.
 */
public class ConstructCreationPanel extends JPanel implements KThornhillConsoleStringsKeys {

	private static final long serialVersionUID = 6995456723270745153L;
	private IGenericServices fGenericServices;
	private JCheckBox fForceUniqueness;
	private WilyTextField fManualNameTextField;
	protected AConstructCreationParameters fInitialConstructCreationParameters;


	/**
	 * This constructor allows the calling class to choose whether or not to immediately
	 * call buildUI.  The reason for this is that the buildUI() method in this class
	 * calls the getTitleComponentPairs() method, which may be overridden by subclasses.
	 * Thus, the subclasses cannot possibly initialize the instance variables required
	 * by getTitleComponentPairs() until the corresponding constructor of the superclass
	 * (this class) has returned.
	 * 
	 * So, for example, the sequence for construction of a subclass is:
	 *  1) subclass's constructor is called (presumably passing false for the aBuildUIFlag param)
	 *  2) this constructor is called with aBuildUIFlag == false
	 *  3) this constructor returns
	 *  4) the subclass's instance variables are initialized.
	 *  5) buildUI() is called on the subclass instance.
	 * 
	 * @param aGenericServices
	 * @param aInitialConstructCreationParameters
	 * @param aBuildUIFlag flag indicating whether buildUI() should be called by this constructor or not
	 */
	protected ConstructCreationPanel(IGenericServices aGenericServices, AConstructCreationParameters aInitialConstructCreationParameters, boolean aBuildUIFlag) {
		super();
		fGenericServices = aGenericServices;
		fInitialConstructCreationParameters = aInitialConstructCreationParameters;
		// Passing false defers buildUI(), so the caller must call it afterwards; until then the
		// fields it creates are null and getConstructCreationParameters() cannot be used.
		if (aBuildUIFlag) {
			buildUI();
		}
	}


	/**
	 * This constructor simply calls the 3-arg version of this constructor, with the
	 * boolean param true.
	 * @param aGenericServices
	 * @param aInitialConstructCreationParameters
	 */
	public ConstructCreationPanel(IGenericServices aGenericServices, AConstructCreationParameters aInitialConstructCreationParameters) {
		this(aGenericServices, aInitialConstructCreationParameters, true);
	}
	
	
	/**
	 * Build this ConstructCreationPanel's user interface.
	 */
	protected void buildUI() {
		this.setLayout(new SimpleVerticalLayout());
		TitleComponentPair[] titleComponentPairs = this.getTitleComponentPairs();
		Component titleComponentPairsPanel = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(titleComponentPairs, this.getStringLocalizer());
		this.add(titleComponentPairsPanel);
	}
	
	
	/**
	 * Answer the TitleComponentPair array for this ConstructCreationPanel.
	 */
	protected TitleComponentPair[] getTitleComponentPairs() {
		TitleComponentPair[] answer = new TitleComponentPair[2];
		
		// Create text field for construct name.
		String initialName = fInitialConstructCreationParameters.getName();

		// A fresh text field and checkbox are created on each call, so buildUI() is meant to run
		// once per panel; a second run would orphan the first set of widgets.
		fManualNameTextField = new WilyTextField(this.getGenericServices(),30);
		fManualNameTextField.setText(initialName);
		// Preselecting the initial name lets the first keystroke replace it outright.
		fManualNameTextField.selectAll();
		answer[0] = new TitleComponentPair (this.getStringLocalizer().IStringLocalizer_getLocalizedString("Construct_Name_Label"),
											fManualNameTextField);
		
		// Create checkbox to force a unique name.
		boolean initialGenerateNameFlag = (fInitialConstructCreationParameters.IConstructCreationParameters_getCreationFlags() == 1);
		fForceUniqueness = new JCheckBox(this.getStringLocalizer().IStringLocalizer_getLocalizedString("Force_Uniqueness_Option_Label"), initialGenerateNameFlag);		
		// The checkbox carries its own label, so its pair has no title.
		answer[1] = new TitleComponentPair(null, fForceUniqueness);

		return answer;
	}
	
	
	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}
	

	protected IStringLocalizer getStringLocalizer() {
		return this.getGenericServices().IGenericServices_getStringLocalizer();
	}


	/**
	 * Compute the appropriate answer as a function of the receiver's state.
	 */
	public AConstructCreationParameters getConstructCreationParameters() {
		// Works on a clone so the initial parameters stay untouched and each call returns a new
		// object; fields other than name and flags come from the initial parameters.
		AConstructCreationParameters constructCreationParameters = (AConstructCreationParameters)fInitialConstructCreationParameters.clone();
		
		// Always writes 0 or 1, so any other initial flag value is replaced.
		int flags = 0;
		if (fForceUniqueness.isSelected()) {
			flags = 1;
		}

		// The name is stored exactly as typed, untrimmed and possibly empty.
		constructCreationParameters.setName(fManualNameTextField.getText());
		constructCreationParameters.setCreationFlags(flags);

		return constructCreationParameters;
	}

}
