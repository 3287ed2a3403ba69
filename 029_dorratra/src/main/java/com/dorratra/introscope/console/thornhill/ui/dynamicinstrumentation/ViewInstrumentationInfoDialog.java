package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyVPATInfoWindow;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnSpecification;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 *  This class implements the user interface for viewing dynamic instrumentation info.
 *  This provides details regarding dynamic instrumentations as a table.
 *  There are 4 columns in this table, (instrumentation type, resource name, tracer type, group name)
 *
 */
public class ViewInstrumentationInfoDialog extends AValidatableProducingModalDialog<DynamicInstrumentationCriteria>
                                                   implements KThornhillUserInterfaceConstants,
                                                              IValidatable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the card name of the placeholder shown while no row is selected.
     */
    private static final String kDummyDetailedInfo = "Dummy_Detailed_Info";
    
    /**
     * This is the card name of the panel that holds the selected row's details.
     */
    private static final String kDetailedInfo = "Detailed_Info";
    
    /**
     * This width is shared by both cards and the wrapping value labels, so they line up.
     */
    private static final int kMessageWidth = 300; // Set a reasonable, fixed width for the messages...
    
    private static final Color kDetailPanelTextColor = new Color(10,36,106);

    private DynamicInstrumentationUserInterface fUserInterface;
    
    private Component fParentComponent;
    
    private AgentName fAgentName;

    private String fClassName;

    private String fMethodSignature;
    
    private String fMethod;
    
    private String fMethodDescriptor;
    
    private List<DynamicInstrumentationCriteria> fCriterias;
    
    private Grid<DynamicInstrumentationCriteria> fInfoGrid;
    
    private JPanel fDummyDetailedPanel;
    
    private JPanel fDetailedPanel;
    
    private JPanel fDetailedInfoCards;

    private WilyMultiLineLabel fClassMethodLabel;

    private WilyMultiLineLabel fInheritedLabel;

    private WilyMultiLineLabel fSavedInstrLabel;

    private JButton fCloseButton;

    private JPanel fContentPanel;
    
    /**
    *
    * @param      userInterface - main user interface object for dynamic instrumentation feature
    * @param      parentComponent - component that will call this dialog.
    * @param      agentName - name of the agent where dynamic instrumentation will be removed.
    * @param      className - name of the class currently selected.
    * @param      methodSignature - signature field of the method currently selected.
    * @param      criterias - the dynamic instrumentations shown in the table.
    *
    */
    public ViewInstrumentationInfoDialog(DynamicInstrumentationUserInterface  userInterface,
                                         Component parentComponent, 
                                         AgentName agentName,
                                         String className, 
                                         String methodSignature, 
                                         List<DynamicInstrumentationCriteria> criterias) {
        // The dialog's title is taken from the localized messages.
        super(userInterface.getGenericServices(), parentComponent, Messages.getString("ViewInstrumentationInfoDialog.Title")); //$NON-NLS-1$
        // Assign instance variables
        fUserInterface = userInterface;
        fParentComponent = parentComponent;
        fAgentName = agentName;
        fClassName = className;
        fMethodSignature = methodSignature;
        // A non-blank signature must contain '(', because it is split at the first '('. For
        // example, "run(I)V" gives the method "run" and the descriptor "(I)V". A null or blank
        // signature leaves both fields null.
        if (fMethodSignature != null && !fMethodSignature.trim().isEmpty()) {
        	// Extract method name and descriptor
        	int index = fMethodSignature.indexOf('(');
        	fMethod = fMethodSignature.substring(0, index);
        	fMethodDescriptor  = fMethodSignature.substring(index, fMethodSignature.length());
        }
        fCriterias = criterias;

        // Now initialize the UI...
        initUI();
    }
    
    /**
     *  Initializes the dialog's components.  
     */
    private void initUI() {
        // Create the backing panel...
        fContentPanel = new JPanel(new BorderLayout());

        // Now create the panel that holds the detailed dynamic instrumentation
        // properties.
        JPanel viewPanel = configureViewPanel();
        fContentPanel.add(viewPanel, BorderLayout.CENTER);

        // The listener is registered before the rows are added, so any selection change during
        // loading already updates the detail card.
        ListSelectionListener listSelectionListener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateDetailedPanel();
                }
            };
            
         fInfoGrid.addListSelectionListener(listSelectionListener);
         // The rows are added after the selection listener is in place.
         fInfoGrid.addData(fCriterias);

         // Assign to the dialog
         setContentPane(fContentPanel);
         // Finally, configure the dialog and pack it...
         // Set an appropriate image!
         Image image = fUserInterface.getGenericServices().IGenericServices_getImageBroker().getImage("Permanent_Dynamic_Instrumentation_Icon"); //$NON-NLS-1$
         // The dialog's icon is looked up by name through the image broker.
         setImage(image);
         
         // Packing first computes the preferred size. The dialog is then enlarged by 50 pixels in
         // each direction, so a preferred size of 640x420 becomes 690x470, and the dialog is fixed
         // at that size.
         pack();
        
         // Now add padding around the default size (ensuring we get a reasonable dialog...)
         Dimension prefSize = getPreferredSize();
         setSize(new Dimension(prefSize.width + 50, prefSize.height + 50));
    
         // Now that the dialog is all configured and ready for display,
         // set its resizable capability to "off"
         setResizable(false);
    }

    
    /*
     * This method configures and returns a panel displaying all the information related to dynamic instrumentation 
     * for a given class name and method signature as shown in the dialog.
     * 
     * Panel has the "Class Name and Method Name" section, the table for dynamic instrumentation,
     * the detailed information section and the button section.
     * 
     */
    private JPanel configureViewPanel() {
    	JPanel panel = new JPanel(new GridBagLayout());
    	
    	// Give it a border...
        panel.setBorder(WilyBorderFactory.createDefaultBorder());
    	
        // The localized text is wrapped in HTML as a bold heading with a trailing colon, for
        // example "Name" becomes "<html><b>Name:</b></html>".
        String titleText = MessageFormat.format("<html><b>{0}:</b></html>", Messages.getString("ViewInstrumentationInfoDialog.TitleLabel")); //$NON-NLS-1$
        JLabel titleLabel = new JLabel(titleText);
        
        panel.add(titleLabel, 
                    new GridBagConstraints(0,    // gridx,
                                           0,    // gridy,
                                           1,    // gridwidth,
                                           1,    // gridheight,
                                           1.0,  // weightx,  
                                           1.0,  // weighty,
                                           GridBagConstraints.NORTHWEST, // anchor,
		                                   GridBagConstraints.BOTH, // fill, 
		                                   new Insets(3,6,3,3), // insets,
		                                   0,              // ipadx, ipady
		                                   0));    
        // This shows the selected class and method joined with a dot, for example "Foo" and
        // "run(I)V" give "Foo.run(I)V".
        WilyMultiLineLabel callingMethodLabel = new WilyMultiLineLabel(fClassName  + "." + fMethodSignature);   //$NON-NLS-1$
        
        panel.add(callingMethodLabel, 
                    new GridBagConstraints(0,    // gridx,
                                           1,    // gridy,
                                           1,    // gridwidth,
                                           1,    // gridheight,
                                           1.0,  // weightx,  
                                           1.0,  // weighty,
                                           GridBagConstraints.NORTHWEST, // anchor,
		                                   GridBagConstraints.BOTH, // fill, 
		                                   new Insets(3,6,3,3), // insets,
		                                   0,              // ipadx, ipady
		                                   0));
        
        // This heading uses the same bold-with-colon format as the title heading above.
        String infoText = MessageFormat.format("<html><b>{0}:</b></html>", Messages.getString("ViewInstrumentationInfoDialog.TableLabel")); //$NON-NLS-1$
        JLabel infoLabel = new JLabel(infoText);
        
        panel.add(infoLabel, 
                    new GridBagConstraints(0,    // gridx,
                                           2,    // gridy,
                                           1,    // gridwidth,
                                           1,    // gridheight,
                                           1.0,  // weightx,  
                                           1.0,  // weighty,
                                           GridBagConstraints.NORTHWEST, // anchor,
		                                   GridBagConstraints.BOTH, // fill, 
		                                   new Insets(3,6,3,3), // insets,
		                                   0,              // ipadx, ipady
		                                   0));
        
        // The second argument of each spec is a getter name of DynamicInstrumentationCriteria.
        // getResourceName, getTracerType and getGroupName are also called directly below, so these
        // strings must follow any rename of those getters.
        GridColumnSpecification colSpecs[] = {
        		new GridColumnSpecification(Messages.getString("ViewInstrumentationInfoDialog.TypeColumnHeader"), //$NON-NLS-1$
                		  					    "getInstrumentationIcon", //$NON-NLS-1$
				                                false,
				                                null,
				                                GridColumnSpecification.HorizontalAlignment.CENTER,              
				                                140),
				    new GridColumnSpecification(Messages.getString("ViewInstrumentationInfoDialog.ResourceColumnHeader"), //$NON-NLS-1$
				                                "getResourceName", //$NON-NLS-1$                                                   
				                                false, 
				                                null,                                            
				                                GridColumnSpecification.HorizontalAlignment.LEFT,          
				                                360),
				    new GridColumnSpecification(Messages.getString("ViewInstrumentationInfoDialog.TracerColumnHeader"), //$NON-NLS-1$
				                                "getTracerType", //$NON-NLS-1$                                                 
				                                false, 
				                                null,                                         
				                                GridColumnSpecification.HorizontalAlignment.LEFT,           
				                                360),
				    new GridColumnSpecification(Messages.getString("ViewInstrumentationInfoDialog.GroupColumnHeader"), //$NON-NLS-1$
				                                "getGroupName", //$NON-NLS-1$                                                 
				                                false, 
				                                null,                                        
				                                GridColumnSpecification.HorizontalAlignment.LEFT,            
				                                360),
        };
        
        fInfoGrid = new Grid<DynamicInstrumentationCriteria>("", colSpecs, true); //$NON-NLS-1$
        // Only the last column absorbs width changes. The earlier columns keep their widths.
        fInfoGrid.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        fInfoGrid.setPreferredSize(new Dimension(600,150));
        // Single selection is required, because the detail card, the popup and getProduction all
        // work on one selected item.
        fInfoGrid.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fInfoGrid.addMouseListener(new GridMouseAdapter());
        fInfoGrid.addKeyListener(new GridKeyAdapter());
        
        // The grid spans rows 3 and 4, so the separator goes in row 5, the detail cards in rows 6
        // and 7, and the buttons in row 8. Changing a span means shifting every later gridy.
        panel.add(fInfoGrid, 
                    new GridBagConstraints(0,    // gridx,
			                               3,    // gridy,
			                               1,    // gridwidth,
			                               2,    // gridheight,
			                               1.0,  // weightx,
			                               1.0,  // weighty,
			                               GridBagConstraints.NORTHWEST, // anchor,
			                               GridBagConstraints.BOTH, // fill,
			                               new Insets(3,6,3,3),  // insets,
			                               0,              // ipadx, ipady
			                               0));

        // The separator has no vertical weight, so spare height goes to the table and the cards.
        JSeparator horzSep = new JSeparator();
        panel.add(horzSep,
                    new GridBagConstraints(0,    // gridx,
	                                       5,    // gridy,
	                                       1,    // gridwidth,
	                                       1,    // gridheight,
	                                       1.0,  // weightx,
	                                       0.0,  // weighty,
	                                       GridBagConstraints.NORTHWEST, // anchor,
	                                       GridBagConstraints.HORIZONTAL, // fill,
	                                       new Insets(6,6,3,3), // insets,
	                                       0,              // ipadx, ipady
	                                       0));  
        
        configureDetailedInfoPanel();
        // The cards fill only horizontally, so they keep their preferred height of 120 and do not
        // stretch with the table.
        panel.add(fDetailedInfoCards,
                    new GridBagConstraints(0,    // gridx,
	                                       6,    // gridy,
	                                       1,    // gridwidth,
	                                       2,    // gridheight,
	                                       1.0,  // weightx,
	                                       1.0,  // weighty,
	                                       GridBagConstraints.NORTHWEST, // anchor,
	                                       GridBagConstraints.HORIZONTAL, // fill,
	                                       new Insets(6,6,3,3), // insets,
	                                       0,              // ipadx, ipady
	                                       0));
        
        JPanel buttonPanel = configureButtonsPanel();
        // The button row is anchored to the bottom left and fills horizontally, so the
        // right-aligned Close button sits at the dialog's right edge.
        panel.add(buttonPanel, 
	                new GridBagConstraints(0,    // gridx,
	                                       8,    // gridy,
	                                       1,    // gridwidth,
	                                       1,    // gridheight,
	                                       1.0,  // weightx,
	                                       1.0,  // weighty,
	                                       GridBagConstraints.SOUTHWEST, // anchor,
	                                       GridBagConstraints.HORIZONTAL, // fill,
	                                       new Insets(6,6,3,3), // insets,
	                                       0,              // ipadx, ipady
	                                       0));
        
        return panel;
    }
    
    /*
     * Returns a panel with Close Button aligned to the right that closes the dialog when user clicks on the Close Button
     * 
     */
    private JPanel configureButtonsPanel() {
    	
    	// A right-aligned FlowLayout keeps Close at the right edge of the dialog.
    	JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));	
    	// Set up a border to the left/right of these buttons...
    	panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
      

    	this.fCloseButton = new JButton(Messages.getString("ViewInstrumentationInfoDialog.CloseButton")); //$NON-NLS-1$
    	this.fCloseButton.setMargin(new Insets(2, 2, 2, 2));
    	// Close uses the dialog's cancel action, so closing follows the same path as cancelling
    	// the modal dialog.
    	this.fCloseButton.addActionListener(getCancelAction());
       
        // We will double the "closeButton" width...
        Dimension cancelSize = fCloseButton.getPreferredSize();
        // The preferred width is doubled, so a button 60 pixels wide becomes 120, and the height
        // is kept.
        this.fCloseButton.setPreferredSize(new Dimension(cancelSize.width * 2, cancelSize.height));
        
        // Add that button to the panel
        panel.add(this.fCloseButton);
        
    	return panel;   	
    }

    /*
     *  Sets up the detailed information "card" panel, with a placeholder card
     *  shown while nothing is selected and a card with the details of the selection.
     */
    private void configureDetailedInfoPanel() {
       
       // Both cards get the same preferred size, kMessageWidth x 120. CardLayout sizes itself to
       // the largest card, so switching cards never changes the dialog layout.
       fDummyDetailedPanel = new JPanel(new GridBagLayout());
       fDummyDetailedPanel.setPreferredSize(new Dimension(kMessageWidth, 120));
       fDummyDetailedPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("ViewInstrumentationInfoDialog.AdditionalDetailsTitle"))); //$NON-NLS-1$
 
       JLabel label = new JLabel(Messages.getString("ViewInstrumentationInfoDialog.SelectInstrumentation"), SwingConstants.CENTER); //$NON-NLS-1$
      
       fDummyDetailedPanel.add(label,
               new GridBagConstraints(0,    // gridx,
                                      0,    // gridy,
                                      1,    // gridwidth,
                                      1,    // gridheight,
                                      1.0,  // weightx,
                                      1.0,  // weighty,
                                      GridBagConstraints.NORTHWEST, // anchor,
                                      GridBagConstraints.BOTH, // fill,
                                      new Insets(6,6,3,3), // insets,
                                      0,              // ipadx, ipady
                                      0));
      
       // The empty labels fill rows 1 and 2, giving the placeholder card three weighted rows like
       // the detail card. The prompt then stays in the top row.
       fDummyDetailedPanel.add(new JLabel(""), 
               new GridBagConstraints(0,    // gridx,
                                      1,    // gridy,
                                      1,    // gridwidth,
                                      1,    // gridheight,
                                      1.0,  // weightx,
                                      1.0,  // weighty,
                                      GridBagConstraints.NORTHWEST, // anchor,
                                      GridBagConstraints.BOTH, // fill,
                                      new Insets(6,6,3,3), // insets,
                                      0,              // ipadx, ipady
                                      0));
      
       fDummyDetailedPanel.add(new JLabel(""), 
               new GridBagConstraints(0,    // gridx,
                                      2,    // gridy,
                                      1,    // gridwidth,
                                      1,    // gridheight,
                                      1.0,  // weightx,
                                      1.0,  // weighty,
                                      GridBagConstraints.NORTHWEST, // anchor,
                                      GridBagConstraints.BOTH, // fill,
                                      new Insets(6,6,3,3), // insets,
                                      0,              // ipadx, ipady
                                      0));
      
       fDetailedPanel = new JPanel(new GridBagLayout());
       fDetailedPanel.setPreferredSize(new Dimension(kMessageWidth, 120));
       fDetailedPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("ViewInstrumentationInfoDialog.AdditionalDetailsTitle"))); //$NON-NLS-1$

       // These captions title the three value labels of the detail card, one row each.
       JLabel callingclassLabel = new JLabel(Messages.getString("ViewInstrumentationInfoDialog.CallingClassLabel")); //$NON-NLS-1$
       JLabel inheritedInfoLabel = new JLabel(Messages.getString("ViewInstrumentationInfoDialog.InheritedInstrumentation"));  //$NON-NLS-1$

       JLabel savedInstLabel = new JLabel(Messages.getString("ViewInstrumentationInfoDialog.SavedInstrumentationLabel"));  //$NON-NLS-1$

       // The value labels wrap at kMessageWidth, the same width used for the cards, so long class
       // or method text grows downward instead of widening the dialog.
       this.fClassMethodLabel = new WilyFixedWidthMultiLineLabel("", kMessageWidth);  //$NON-NLS-1$
       // The value text is drawn in kDetailPanelTextColor instead of the default disabled color.
       this.fClassMethodLabel.setDisabledTextColor(kDetailPanelTextColor);
       fDetailedPanel.add(callingclassLabel, 
                new GridBagConstraints(0,    // gridx,
                                       0,    // gridy,
                                       1,    // gridwidth,
                                       1,    // gridheight,
                                       0.0,  // weightx,
                                       1.0,  // weighty,
                                       GridBagConstraints.NORTHWEST, // anchor,
                                       GridBagConstraints.BOTH, // fill,
                                       new Insets(6,6,3,3), // insets,
                                       0,              // ipadx, ipady
                                       0));

       fDetailedPanel.add(this.fClassMethodLabel, 
               new GridBagConstraints(1,    // gridx,
                                      0,    // gridy,
                                      1,    // gridwidth,
                                      1,    // gridheight,
                                      1.0,  // weightx,
                                      1.0,  // weighty,
                                      GridBagConstraints.NORTHWEST, // anchor,
                                      GridBagConstraints.BOTH, // fill,
                                      new Insets(6,6,3,3), // insets,
                                      0,              // ipadx, ipady
                                      0));

       this.fInheritedLabel = new WilyFixedWidthMultiLineLabel("", kMessageWidth); //$NON-NLS-1$
       this.fInheritedLabel.setDisabledTextColor(kDetailPanelTextColor);
       fDetailedPanel.add(inheritedInfoLabel, 
                new GridBagConstraints(0,    // gridx,
                                       1,    // gridy,
                                       1,    // gridwidth,
                                       1,    // gridheight,
                                       0.0,  // weightx,
                                       1.0,  // weighty,
                                       GridBagConstraints.NORTHWEST, // anchor,
                                       GridBagConstraints.BOTH, // fill,
                                       new Insets(6,6,3,3), // insets,
                                       0,              // ipadx, ipady
                                       0));

       fDetailedPanel.add(this.fInheritedLabel, 
               new GridBagConstraints(1,    // gridx,
                                      1,    // gridy,
                                      1,    // gridwidth,
                                      1,    // gridheight,
                                      1.0,  // weightx,
                                      1.0,  // weighty,
                                      GridBagConstraints.NORTHWEST, // anchor,
                                      GridBagConstraints.BOTH, // fill,
                                      new Insets(6,6,3,3), // insets,
                                      0,              // ipadx, ipady
                                      0));

       this.fSavedInstrLabel = new WilyFixedWidthMultiLineLabel("", kMessageWidth); //$NON-NLS-1$
       this.fSavedInstrLabel.setDisabledTextColor(kDetailPanelTextColor);
       fDetailedPanel.add(savedInstLabel, 
                new GridBagConstraints(0,    // gridx,
                                       2,    // gridy,
                                       1,    // gridwidth,
                                       1,    // gridheight,
                                       0.0,  // weightx,
                                       1.0,  // weighty,
                                       GridBagConstraints.NORTHWEST, // anchor,
                                       GridBagConstraints.BOTH, // fill,
                                       new Insets(6,6,3,3), // insets,
                                       0,              // ipadx, ipady
                                       0));

       fDetailedPanel.add(this.fSavedInstrLabel, 
               new GridBagConstraints(1,    // gridx,
                                      2,    // gridy,
                                      1,    // gridwidth,
                                      1,    // gridheight,
                                      1.0,  // weightx,
                                      1.0,  // weighty,
                                      GridBagConstraints.NORTHWEST, // anchor,
                                      GridBagConstraints.BOTH, // fill,
                                      new Insets(6,6,3,3), // insets,
                                      0,              // ipadx, ipady
                                      0));
       
       // Set up the detailed info "card" panel...
       CardLayout cardLayout = new CardLayout();
       fDetailedInfoCards = new JPanel(cardLayout);
       // The card names used here must match the names passed to show() in updateDetailedPanel.
       fDetailedInfoCards.add(fDummyDetailedPanel, kDummyDetailedInfo);
       fDetailedInfoCards.add(fDetailedPanel, kDetailedInfo);
       
       // The placeholder is shown first because nothing is selected when the dialog opens.
       cardLayout.show(fDetailedInfoCards, kDummyDetailedInfo);
    }  

    
    /**
    *   Update the detailed information panel.  This panel is already sitting
    *   beneath the table, and already contains the labels "fClassMethodLabel",
    *   "fInheritedLabel", "fSavedInstrLabel" that are appropriately updated
    *   to display the currently selected instrumentation.
    */
    private void updateDetailedPanel() {
        CardLayout cardLayout = (CardLayout)fDetailedInfoCards.getLayout();
        
        DynamicInstrumentationCriteria selectedCriteria = fInfoGrid.getSelectedItem();

        // The detail card is shown only when a row is selected. Otherwise the labels are cleared
        // and the placeholder card is shown, so stale values never stay behind a hidden card.
        if(selectedCriteria != null) {
           setLabelValues(fClassMethodLabel, fInheritedLabel, fSavedInstrLabel, null);
           cardLayout.show(fDetailedInfoCards, kDetailedInfo);
        } else {
           resetLabelValues();
           cardLayout.show(fDetailedInfoCards, kDummyDetailedInfo);
        }
    }

    /*
     * Updates class label, inherited label, saved instrumentation label and the type of instrumentation.
     * NOTE: If the instrumentation type label is not needed, then the parameter can be null.
     *
     */  
    private void setLabelValues(WilyMultiLineLabel classMethodLabel, WilyMultiLineLabel inheritedLabel, WilyMultiLineLabel savedInstrLabel, WilyMultiLineLabel instrumentationTypeLabel) {
    	 // The selection is read again here rather than passed in. Callers must ensure a row is
    	 // selected, because the criteria is used without a null check.
    	 DynamicInstrumentationCriteria selectedCriteria = fInfoGrid.getSelectedItem();
         // Update class/method
         String className = selectedCriteria.getCallingClassName();
         // A null calling class name shows the generic "calling classes" message instead of
         // "class.method".
         if(className != null) {
        	classMethodLabel.setText(className  + "." + selectedCriteria.getCallingMethodSignature());   //$NON-NLS-1$
         } else {
        	classMethodLabel.setText(Messages.getString("ViewInstrumentationInfoDialog.callingclasses"));   //$NON-NLS-1$
         }
         
         // Update inherited flag...
         String inheritedInfo = null;
         // The boolean is shown as a localized true or false string, not with Boolean.toString.
         if(selectedCriteria.isInherited()) {
        	 inheritedInfo = Messages.getString("ViewInstrumentationInfoDialog.true");   //$NON-NLS-1$
         } else {
        	 inheritedInfo = Messages.getString("ViewInstrumentationInfoDialog.false"); //$NON-NLS-1$
         }
         inheritedLabel.setText(inheritedInfo);

         // Update saved dynamic instrumentation...
         savedInstrLabel.setText(selectedCriteria.getLabelName());
         
         // Update instrumentation type...
         if(instrumentationTypeLabel != null) {
        	 // The type text is the accessible description of the instrumentation icon, the same
        	 // icon that the Type column shows.
        	 instrumentationTypeLabel.setText(selectedCriteria.getInstrumentationIconAccessibleDescription());
         }
    
    }
    
    /*
     * Resets all the texts in the labels to nothing.
     * 
     */
    private void resetLabelValues() {
       fClassMethodLabel.setText("");  //$NON-NLS-1$
       fInheritedLabel.setText("");  //$NON-NLS-1$
       fSavedInstrLabel.setText("");  //$NON-NLS-1$
    }
    
    /*
     * Refreshes criteria table to reflect the changes after removing selected dynamic instrumentation
     * without closing the dialog
     * 
     * @param DynamicInstrumentationCriteria    Selected dynamic instrumentation
     * 
     */
    private void refreshCriterias(DynamicInstrumentationCriteria selectedCriteria) {
    	// fCriterias is the same list that was passed to the constructor, so the removal is also
    	// visible to that list's owner. The row is matched with equals(), and the whole grid is
    	// then reloaded from the shortened list.
    	this.fCriterias.remove(selectedCriteria);
    	this.fInfoGrid.setData(this.fCriterias);    	
    	// Once the last row is gone the grid has nothing to select, so keyboard focus moves to
    	// Close.
    	if (fInfoGrid.getRowCount() == 0) {
    		// if there are no criterias then the focus is set to the "Close" button    		
    		this.fCloseButton.requestFocusInWindow();
    	}
    }
   
    /*
     * Display small popup menu with Remove Instrumentation option for the selected point.
     * 
     * @param  Point  selected point (x,y)
     * 
     */
    private void showPopup(Point point) {   
        // We locate the row based on the point...
        int row = fInfoGrid.rowAtPoint(point);
        // rowAtPoint returns -1 for a point below the last row, so that case shows no menu.
        if((row >= 0) && (row < fInfoGrid.getRowCount())) {
            // The row index is checked against the row count above before the item is read.
            DynamicInstrumentationCriteria criteria = fInfoGrid.getItemAtRow(row);
            
            // The row may be from a permanent or temporary instrumentation.
            // If the instrumentation cannot be removed then
            // we do not display a popup.
            if(criteria.isRemovable()) {
                JPopupMenu contextMenu = new JPopupMenu();
                
                // Create the "Remove instrumentation" menu...
                String method = ""; //$NON-NLS-1$
                String methodDescriptor = ""; //$NON-NLS-1$
                String methodSignature = criteria.getMethodSignature();
                // This uses the same split as the constructor, at the first '(' of a non-blank
                // signature. A null or blank signature passes empty strings to
                // RemoveInstrumentationUtil rather than nulls.
                if (methodSignature != null && !methodSignature.trim().isEmpty()) {                 	                 
                	 method = methodSignature.substring(0, methodSignature.indexOf('('));
                	 methodDescriptor = methodSignature.substring(methodSignature.indexOf('('), methodSignature.length());
                }
                RemoveInstrumentationUtil util = new RemoveInstrumentationUtil(this.fUserInterface, 
                                                    this.fParentComponent, 
                                                    fAgentName, 
                                                    criteria.getClassName(),
                                                    method, 
                                                    methodDescriptor, 
                                                    criteria.getResourceName(),
                                                    criteria.getTracerType(),
                                                    criteria.getGroupName());

                // Add a status listener which refreshes the table once instrumentation is removed successfully without closing the dialog                
                StatusListener listener = new StatusListener(util, criteria);
                util.addStatusListener(listener);

                IExtendedAction action = (IExtendedAction) util.getAction();
                contextMenu.add(action);
                
                // While the context menu is open, Escape is unregistered so that it dismisses only
                // the menu and not the whole dialog. It is registered again when the menu becomes
                // invisible, which also happens when the menu is cancelled, so popupMenuCanceled
                // needs no code of its own.
                contextMenu.addPopupMenuListener(new PopupMenuListener() {                                        
                    
                    public void popupMenuCanceled(PopupMenuEvent e) {                                            
                     }

                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {                                                
                        registerEscapeKeyToCloseDialog();
                     }

                    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {                        
                        unregisterEscapeKeyToCloseDialog();

                     }
                });

                // The menu opens at the clicked point, in grid coordinates.
                contextMenu.show(fInfoGrid, point.x, point.y);

            } // Only show the context menu if the instrumentation is marked removable
            
        } // Only show popup if the point is on a row.

    }

       
    /**
     *  This method returns the currently selected item
     *  from the dialog.
     *
     *  @return  The selected dynamic instrumentation criteria, or null
     *           if nothing is selected.
     */
    public DynamicInstrumentationCriteria getProduction() {
         // This returns the single selected row, or null when nothing is selected.
         return fInfoGrid.getSelectedItem();
    }

   // ############################################################################
   //         IValidatable Methods and Methods Forced by Superclass Implementation
   // ############################################################################

   /**
    * Implements Superclass's "getValidatable()" method.
    * This method returns a generic validatable facade
    * suitable for generic validation.
    *
    * @return           IValidatable -- The validatable facade
    */
   protected IValidatable getValidatable() {
      // The dialog is its own validatable. Both validate methods are empty, so validation always
      // passes.
      return this;
   }

   /**
   * Implements IValidatable's "validate()" method.
   * Nothing needs validating in this dialog.
   *
   * @exception        ValidationException -- thrown if the object does not validate correctly
   */
   public void IValidatable_validate()
         throws ValidationException {
   }

   /**
   * Implements IValidatable's interface-specific "validate" method.
   * Nothing needs validating in this dialog.
   *
   * @param validationConstraintFlags the constraint flags representing the
   *                                  validation rule set
   *                                  to utilize during validation
   */
   public void IValidatable_validate(int validationConstraintFlags)
          throws ValidationException {
   }

    /**
    *   This private inner class implements the MouseListener
    *   for the grid.
    */
    private class GridMouseAdapter extends  MouseAdapter {
        /**
         * The popup trigger is checked on both press and release, because platforms differ on
         * which of the two events reports it.
         */
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            // Only the platform's popup trigger opens the menu. Ordinary clicks just change the
            // selection.
            if (e.isPopupTrigger()) {
                Point point = new Point(e.getX(), e.getY());
                ViewInstrumentationInfoDialog.this.showPopup(point);
            }
        }

    } 
    
    /**
    *   This private inner class implements the KeyListener
    *   for the grid. Be able to display popup menu and
    *   VPAT.
    */
    private class GridKeyAdapter extends KeyAdapter {
        /**  This method invokes the showPopUp or Vpat depending upon the user input.
         * 
         * @param e              KeyEvent, the user keyed event
         */
        public void keyPressed(KeyEvent e) {
            // Right click handling
            if (KeyboardAccessDefinitions.isRightClickKey(e)) {
                // The keyboard "right click" opens the menu at the centre of the selected cell.
                // With no selection there is no point and no menu.
                Point cellCenterPoint = fInfoGrid.getSelectedCellPoint();
                if (cellCenterPoint != null)
                    showPopup(cellCenterPoint);
            }
            // VPAT handling
            else if (KeyboardAccessDefinitions.isVpatInfoKey(e)) {
                // The VPAT key shows the same details as the detail card in a separate window,
                // with the instrumentation type added. It uses new labels so the dialog's own
                // labels are not touched.
                Point cellCenterPoint = fInfoGrid.getSelectedCellPoint();
                if (cellCenterPoint != null) {
                    
                    JLabel callingclassTitleLabel = new JLabel(Messages.getString("ViewInstrumentationInfoDialog.CallingClassLabel")); //$NON-NLS-1$
                    JLabel inheritedInfoTitleLabel = new JLabel(Messages.getString("ViewInstrumentationInfoDialog.InheritedInstrumentation")); //$NON-NLS-1$
                    JLabel savedInstTitleLabel = new JLabel(Messages.getString("ViewInstrumentationInfoDialog.SavedInstrumentationLabel")); //$NON-NLS-1$
                    JLabel instTypeTitleLabel = new JLabel(com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Type.Header")); //$NON-NLS-1$
                    WilyMultiLineLabel callingclassLabel = new WilyMultiLineLabel();
                    WilyMultiLineLabel inheritedInfoLabel = new WilyMultiLineLabel();
                    WilyMultiLineLabel savedInstLabel = new WilyMultiLineLabel();
                    WilyMultiLineLabel instTypeLabel = new WilyMultiLineLabel();
                    // Only this call passes a type label. The detail card passes null and shows no
                    // type.
                    setLabelValues(callingclassLabel, inheritedInfoLabel, savedInstLabel, instTypeLabel);
                    
                    // Panel for Class info
                    JPanel aPanel1 = new JPanel();
                    aPanel1.add(callingclassTitleLabel);
                    aPanel1.add(callingclassLabel);
                    
                    // Panel for Inherited info
                    JPanel aPanel2 = new JPanel();
                    aPanel2.add(inheritedInfoTitleLabel);
                    aPanel2.add(inheritedInfoLabel);
                    
                    // Panel for Saved instrumentation info
                    JPanel aPanel3 = new JPanel();
                    aPanel3.add(savedInstTitleLabel);
                    aPanel3.add(savedInstLabel);
                    
                    // Panel for type
                    JPanel aPanel4 = new JPanel();
                    aPanel4.add(instTypeTitleLabel);
                    aPanel4.add(instTypeLabel);
                    
                    WilyVPATInfoWindow aWindow = new WilyVPATInfoWindow(fUserInterface.getGenericServices(), 
                                                    getParentComponent(), 
                                                    getTitle());
                    // The type row is added first, ahead of the class, inherited and saved rows.
                    aWindow.addContent(aPanel4);
                    aWindow.addContent(aPanel1);
                    aWindow.addContent(aPanel2);                    
                    aWindow.addContent(aPanel3);
                    
                    // The window is placed at the selected cell's centre in screen coordinates.
                    // The grid must be showing on screen for getLocationOnScreen, which it is
                    // while it receives key events.
                    Point p = fInfoGrid.getLocationOnScreen();
                    aWindow.setLocation(p.x + cellCenterPoint.x, p.y + cellCenterPoint.y);
                    aWindow.showWindow();
                }
            }
        }
    }
    
    /*
     * Status Listener class so that after removing dynamic instrumentation, the criteria table is refreshed without closing the dialog
     * 
     */
    private class StatusListener implements IDynamicInstrumentationStatusListener {
    	private RemoveInstrumentationUtil fUtil;
		private DynamicInstrumentationCriteria fCriteria;
    	
		public StatusListener(RemoveInstrumentationUtil util, DynamicInstrumentationCriteria criteria) {
    		this.fUtil = util;
    		this.fCriteria = criteria;
    	}
    	
    	/**
    	 * Each listener handles one status update only. It detaches first, so a later event cannot
    	 * remove the same criteria from the table a second time.
    	 */
    	public void statusUpdate(boolean success, String message, List<DynamicInstrumentationCriteria> criterias) {    	
    		// Prevent further events.            
    		fUtil.removeStatusListener(this);

    		// The table refresh is posted to the Swing event thread so the grid is always changed
    		// on that thread. A failed removal leaves the table as it was.
    		SwingUtilities.invokeLater(new Runnable() {
    		     public void run() {    		      
    		    	 if (success) {
    		    		 refreshCriterias(fCriteria);
    		    	 }
    		     }
    		});
    	}
	}

}
