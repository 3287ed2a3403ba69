/*
 * Lets the user edit one dashboard link, either to another dashboard with an optional agent lens,
 * or to a named web URL. The constructor builds the widgets and then loads an existing link if one
 * is given. Two radio buttons pick the link kind, and every selection change goes through
 * initializeFieldsForRadioButtonSelection so only that kind's fields stay enabled. getLink turns
 * the current field values back into a DashboardLink or a WebURLType, and getValidatable checks
 * the fields of the selected kind. teardown releases the dashboard chooser once the panel is
 * discarded.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLensField;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructChooser;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.DashboardLink;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.binding.WebURLType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.WilyButtonGroup;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.xml.bind.JAXBException;


/**
 * The panel width is fixed by getPreferredSize; only the height follows the laid-out rows.
 */
class EditObjectLinkPanel extends JPanel
{

    /**
    * Constant for the serialVersionUID cache.
    */

    private static final long serialVersionUID = 6020509564093420199L;

    /**
    * Connection to the Generic services
    */

    private IGenericServices fGenericServices;

    /**
     * The dashboard that owns the link being edited; the picker's filter rejects it so a dashboard
     * cannot be linked to itself.
     */
    private ThornhillDashboard fParentDashboard;


    /**
     * Added to one button group with the dashboard button in buildUI; its selection decides which
     * fields are enabled and which branch getLink takes.
     */
    private javax.swing.JRadioButton fWebLinkRadioButton;

    private javax.swing.JRadioButton fDashboardLinkRadioButton;
    
    /**
     * Display name of the web link, which must not be blank when the web option is validated.
     */
    private JTextField fWebLinkTextField;
    
    private JTextField fWebLinkURLField;
    
    private JLabel fWebUrlNameLabel;
    
    private JLabel fWebLinkNameLabel;

    private JLabel fDashboardTextboxLabel;
    
    /**
     * Reads the live widget state each time it runs, so this one instance serves for the whole
     * life of the panel.
     */
    private final IValidatable fValidatable = new Validatable();

    /**
	 * The width of the panel
	 */
	private static final int kStartingWidth = 300;

    private ConstructChooser fDashboardPicker;

	private ThornhillUserInterface fThornhillUI;

	private ThornhillDomain fThornhillDomain;

	private JLabel fAgentLensTextboxLabel;

	/**
	 * Holds the agent specifier text; an empty or blank value means getLink builds a dashboard
	 * link with no lens.
	 */
	private AgentLensField fAgentLensField;

    /**
     * A null link leaves the defaults from buildUI: dashboard option selected and all fields
     * empty.
     */
    public EditObjectLinkPanel(IGenericServices genericServices, Component parentComponent,
		ThornhillUserInterface thornhillUserInterface, ThornhillDomain thornhillDomain, 
		ThornhillDashboard parentDashboard, Object link) throws ServerNotAvailableException
    {
    	// These fields are assigned before buildUI because the picker, its filter and the lens
    	// field built there read fThornhillUI, fThornhillDomain and fParentDashboard.
    	fGenericServices = genericServices;
    	fThornhillUI = thornhillUserInterface;
    	fThornhillDomain = thornhillDomain;
    	fParentDashboard = parentDashboard;
		buildUI();
        if (link != null) { 
        	setLink(link); 
        }
    }
    

	/**
	 * Any object that is not a DashboardLink selects the web option; if it is not a WebURLType
	 * either, the web fields keep their current text.
	 */
	private synchronized void setLink(Object link)
    {
        boolean	isDashboardLink = 
        			link instanceof DashboardLink;
        
    	fDashboardLinkRadioButton.setSelected(isDashboardLink);
    	fWebLinkRadioButton.setSelected(!isDashboardLink);
    	
    	if (isDashboardLink) {
    		DashboardLink dashboardLink = (DashboardLink)link;
			setDashboardLink(dashboardLink);
    	} 
    	else if (link instanceof WebURLType) {
    		WebURLType webLink = (WebURLType)link;
    		fWebLinkTextField.setText(webLink.getName());
    		fWebLinkURLField.setText(webLink.getURL());
    	}
    	
    	// Setting a radio button's selection from code fires no action event, so the enabled state
    	// has to be refreshed here explicitly.
    	initializeFieldsForRadioButtonSelection();
    }


	private synchronized void setDashboardLink(DashboardLink dashboardLink) {
		// The stored dashboard ID is resolved through the dashboard manager, and the picker is set
		// to whatever that lookup returns.
		ThornhillDashboard dashboard = getDashboardManager().lookupDashboard(dashboardLink.getDashboardID());
	    fDashboardPicker.setConstruct(dashboard);
	    
		// A link without a process lens leaves the lens field unchanged.
		if (dashboardLink.getProcessLens() != null) {
			fAgentLensField.getAgentLensTextField().setText(dashboardLink.getProcessLens().getProcessSpecifierURL());
		}
	}


	private DashboardManager getDashboardManager() {
		return fThornhillUI.getDashboardUI().getDashboardManager();
	}
	

    private void buildUI()
    {
    	// One GridBagConstraints object is reused for every component; setConstraints stores a
    	// copy, so changing it afterwards does not affect components already placed.
    	GridBagLayout                   gbl         = new GridBagLayout();
        GridBagConstraints              c           = new GridBagConstraints();
        setLayout(gbl);
        
        c.anchor = GridBagConstraints.WEST;
        fDashboardLinkRadioButton = new JRadioButton(getLocalizedString("Edit_Object_Link_Dashboard_Link_Label_Key"));
		ActionListener buttonListener = new RadioButtonActionListener();
        fDashboardLinkRadioButton.addActionListener(buttonListener);
        // REMAINDER ends the row, so each radio button sits alone on its own line.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(fDashboardLinkRadioButton, c);
        add(fDashboardLinkRadioButton);
        
        fDashboardTextboxLabel = new JLabel(getLocalizedString("Edit_Object_Link_Dashboard_Textbox_Label_Key"));
        
        // The label pattern repeats below: a label one cell wide with no weight, aligned right,
        // followed by a field with weightx 1 that fills the rest of the row.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;     
        c.gridwidth = 1;
        c.ipadx = 5;
        c.anchor = GridBagConstraints.EAST;
        gbl.setConstraints(fDashboardTextboxLabel, c);
        add(fDashboardTextboxLabel);
        
        // Rejects only the parent dashboard itself and leaves every other check to the base filter
        // built from the domain.
        IConstructFilter dashboardFilter = 
        	new SimpleConstructFilter(fThornhillDomain.getDomain()) {
        		public boolean IConstructFilter_isValidConstruct(
						AThornhillGizmo targetGizmo) {
        			// We don't want to allow the user to link to the dashboard on which it is currently living
        			if (targetGizmo.equals(fParentDashboard)) {
        				return false;
					}
					return super.IConstructFilter_isValidConstruct(targetGizmo);
				}
        	};
        fDashboardPicker = 
        	new ConstructChooser(
        					fGenericServices,
        					fThornhillUI, 
        					dashboardFilter,
        					DashboardItemType.kDashboardItemType,
        					false, 
        					true			
        	);
        
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(fDashboardPicker, c);
        add(fDashboardPicker);
        
        
        fAgentLensTextboxLabel = new JLabel(getLocalizedString("Edit_Object_Link_Agent_Lens_Textbox_Label_Key"));
        
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;     
        c.gridwidth = 1;
        c.ipadx = 5;
        c.anchor = GridBagConstraints.EAST;
        gbl.setConstraints(fAgentLensTextboxLabel, c);
        add(fAgentLensTextboxLabel);
        
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(fDashboardPicker, c);
        fAgentLensField = new AgentLensField(fThornhillUI, null);
        gbl.setConstraints(fAgentLensField, c);
        add(fAgentLensField);
        
        // Accessibility bit - we need to associate the label text with the textbox
        AccessibilityUtils.setAccessibleName(fAgentLensField.getAgentLensTextField(), fAgentLensTextboxLabel.getText());
        
        fWebLinkRadioButton = new JRadioButton(getLocalizedString("Edit_Object_Link_Web_Link_Label_Key"));
        fWebLinkRadioButton.addActionListener(buttonListener);
        c.weightx = 0;
        // The default insets are saved so they can be restored at the web name row; only the web
        // radio button gets a 5 pixel top gap, which separates the two sections.
        Insets defaultInsets = c.insets;
        c.insets = new Insets(5,0,0,0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(fWebLinkRadioButton, c);
        add(fWebLinkRadioButton);
        
        WilyButtonGroup buttonGroup = new WilyButtonGroup();
        buttonGroup.add(fDashboardLinkRadioButton);
        buttonGroup.add(fWebLinkRadioButton);

        // Web link name.
        fWebLinkNameLabel = new JLabel(getLocalizedString("Edit_Object_Link_Web_Link_Name_Label_Key"));
        
        fWebLinkTextField = new JTextField();
        // The field's accessible name comes from its label's text, since the label is not
        // otherwise tied to the field.
        AccessibilityUtils.setAccessibleName(fWebLinkTextField, fWebLinkNameLabel.getText());

        c.insets = defaultInsets;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;     
        c.ipadx = 5;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        gbl.setConstraints(fWebLinkNameLabel, c);
      
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(fWebLinkTextField, c);
        
        add(fWebLinkNameLabel);
        add(fWebLinkTextField);
        
        // Web link url.
        fWebUrlNameLabel = new JLabel(getLocalizedString("Edit_Object_Link_Web_Link_URL_Label_Key"));
        
        fWebLinkURLField = new JTextField();
        AccessibilityUtils.setAccessibleName(fWebLinkURLField, fWebUrlNameLabel.getText());
        
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;     
        c.ipadx = 5;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        gbl.setConstraints(fWebUrlNameLabel, c);
      
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(fWebLinkURLField, c);
        
        add(fWebUrlNameLabel);
        add(fWebLinkURLField);
    	
    	// Dashboard link is the initial choice, and the call below disables the web fields to
    	// match.
    	fDashboardLinkRadioButton.setSelected(true);

        initializeFieldsForRadioButtonSelection();
    }


    /**
     * The dashboard branch casts the picker's construct and stores only its ID, and the lens text
     * is trimmed first: for example "  " becomes empty and gives a null lens. A lens that fails to
     * parse is logged at debug level, and the link is still built with a null lens.
     */
    public Object getLink() throws JAXBException, ConstructNotFoundException
    {
       	if (fDashboardLinkRadioButton.isSelected()) {
       		
       		
       		ThornhillDashboard dashboard = (ThornhillDashboard)fDashboardPicker.getConstruct();
       		AgentNameSpecifierIgnoringDomain lens = null;
       		String lensText = fAgentLensField.getText().trim();
			if (lensText.length() > 0) {
				try {
					lens = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(lensText);
				} catch (BadlyFormedNameException e) {
					fGenericServices.IGenericServices_getModuleFeedback().debug(e);
				}
      		}
       		return new DashboardLink(dashboard.getDashboardID(), lens);
    	}
        else {
        	// Reached whenever the dashboard option is not selected; name and URL are copied
        	// exactly as typed, without trimming.
        	ObjectFactory objectFactory = new ObjectFactory();
        	WebURLType webUrlType = objectFactory.createWebURLType();
        	webUrlType.setName(fWebLinkTextField.getText());
        	webUrlType.setURL(fWebLinkURLField.getText());
        	return webUrlType;
        }
    }


    
	private IStringLocalizer getStringLocalizer() {
		return fGenericServices.IGenericServices_getStringLocalizer();
	}
    
	/**
	 * Gets a localized String
	 */
	private String getLocalizedString(String key)
	{
    	return getStringLocalizer().IStringLocalizer_getLocalizedString(key);
	}
	
	/**
	 * Each control is enabled exactly when its own option's radio button is selected, so the two
	 * sections are never editable at the same time.
	 */
	private void initializeFieldsForRadioButtonSelection(){
		
		fDashboardPicker.setEnabled(fDashboardLinkRadioButton.isSelected());
		fDashboardTextboxLabel.setEnabled(fDashboardLinkRadioButton.isSelected());
		fAgentLensTextboxLabel.setEnabled(fDashboardLinkRadioButton.isSelected());
		fAgentLensField.setEnabled(fDashboardLinkRadioButton.isSelected());
		fWebLinkTextField.setEnabled(fWebLinkRadioButton.isSelected());
		fWebLinkURLField.setEnabled(fWebLinkRadioButton.isSelected());
		fWebLinkNameLabel.setEnabled(fWebLinkRadioButton.isSelected());
		fWebUrlNameLabel.setEnabled(fWebLinkRadioButton.isSelected());		
	}


	/**
	 * Shared by both radio buttons; any click just re-syncs the enabled state.
	 */
	private class RadioButtonActionListener implements ActionListener
	{
		public void
		actionPerformed(
			ActionEvent		e)
		{
			initializeFieldsForRadioButtonSelection();
		}
		
	}
	


	/**
	 * Releases the dashboard chooser; call it once the panel is no longer in use.
	 */
	public void teardown() {
		fDashboardPicker.tearDownConstructChooser();		
	}
	
	
	public IValidatable getValidatable() {
		return fValidatable;
	}
	
	/**
	 * Checks only the selected kind and reports the first problem it finds through a localized
	 * message key.
	 */
	private class Validatable
		implements IValidatable
	{

		public void IValidatable_validate() throws ValidationException	{
				// The lens is parsed before the dashboard selection is checked, so a bad lens is
				// reported first; the text is not trimmed here, unlike in getLink.
				if (fDashboardLinkRadioButton.isSelected()) {
					try {
						AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(fAgentLensField.getText());
					} catch (BadlyFormedNameException e) {
						throw new ValidationException(new SimpleLocalizableMessage("Edit_Object_Link_Agent_Lens_Error_Key"));
					}
					if (fDashboardPicker.getConstruct() == null) {
						throw new ValidationException(new SimpleLocalizableMessage("Edit_Object_Link_Dashboard_Selection_Error_Key"));
					}					
				}
				else if (fWebLinkRadioButton.isSelected()) {
					// The name is checked before the URL, and whitespace-only text counts as
					// empty.
					if (fWebLinkTextField.getText().trim().length() == 0) {
						throw new ValidationException(new SimpleLocalizableMessage("Edit_Object_Link_Web_Link_Name_Error_Key"));
					}
					else if (fWebLinkURLField.getText().trim().length() == 0) {
						throw new ValidationException(new SimpleLocalizableMessage("Edit_Object_Link_Web_Link_Url_Error_Key"));
					}
				}
				else {
					// Reached only when neither option is selected; the exception carries no
					// message.
					throw new ValidationException();
				}
		}


		/**
		 * The constraint flags are ignored and the full check always runs.
		 */
		public void IValidatable_validate(int validationConstraintFlags)
				throws ValidationException {
			IValidatable_validate();
			
		}
		
	}
	












	/* (non-Javadoc)
	 * @see java.awt.Component#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		// Only the height comes from the layout; the width is always kStartingWidth, 300 pixels.
		Dimension	prefSize = super.getPreferredSize();
    	return new Dimension(EditObjectLinkPanel.kStartingWidth, prefSize.height);
	}


}
