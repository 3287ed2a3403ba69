/*
 * Edits an alert downtime schedule construct: shared bundled-construct fields at the top, then a
 * schedule picker and an alert picker, each of which reports changes to this panel so the editor
 * is marked dirty. Loading splits the descriptor's AlertDowntimeSchedule between the two pickers.
 * Saving builds a new AlertDowntimeSchedule from the bootstrap descriptor's name, activation and
 * content type, the edited description, and the pickers' models. When the user picks another
 * bundle, the alert picker is updated later on the event thread, and fTornDown stops that update
 * once tearDownEditorPanelSync has run.
 */
package com.dorratra.introscope.console.thornhill.ui.alertdowntime;

import com.dorratra.introscope.console.thornhill.manager.alertdowntime.ThornhillAlertDowntimeSchedule;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.schedule.SchedulePickerPanel;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.console.thornhill.ui.util.AlertPickerPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IThornhillItemSelectionListener;
import com.dorratra.introscope.console.thornhill.ui.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillItemSelectionEvent;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AlertDowntimeScheduleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.DescriptionContentType;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.schema.AAlertDowntimePolicy;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertDowntimeSchedule;
import com.dorratra.introscope.spec.server.descriptor.schema.Schedule;
import com.dorratra.introscope.spec.server.xml.ESEBindingAssistant;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;

import java.text.MessageFormat;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The editor for ThornhillAlertDowntimeSchedule objects.  Makes use of the 
 * SchedulePickerPanel.  The descriptor handled by this panel is the bundled AlertDowntimeScheduleDescriptor.
 * 
 */
public class AlertDowntimeScheduleEditorPanel extends AReversibleBundledConstructEditor<AlertDowntimeScheduleDescriptor> 
							implements ChangeListener, IThornhillItemSelectionListener {

	private static final long serialVersionUID = 1L;

	private SchedulePickerPanel fSchedulePicker;
	private AlertPickerPanel	fAlertPicker;
	/**
	 * Set by tearDownEditorPanelSync and read by the deferred bundle update, which skips its work
	 * once the flag is true.
	 */
	private boolean				fTornDown = false;
	
	public AlertDowntimeScheduleEditorPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
			ThornhillAlertDowntimeSchedule alertDowntime) {
		super(genericServices, thornhillUI, alertDowntime);
		// initUI runs before finishSetup, so the pickers and the bundle listener are in place by
		// then.
		initUI();
		finishSetup();
	}
	
	private void initUI() {
		
		setLayout(new SimpleVerticalLayout( 1 ));
		
		// Creates the shared construct fields, including fConstructEditorPanel, which is used at
		// the end of this method; so this call has to come before the bundle listener is added.
		initBundledConstructEditorSharedUI();
		
		// add schedule picker
		fSchedulePicker = new SchedulePickerPanel(getThornhillUserInterface());
		fSchedulePicker.addChangeListener(this);
		add(fSchedulePicker);

		// add alert picker
		fAlertPicker = new AlertPickerPanel( getGenericServices(), getThornhillUserInterface(), getThornhillBundledConstruct() );
		// The alert picker is given the construct being edited, and both pickers report their
		// changes to stateChanged.
		fAlertPicker.addChangeListener(this);
		add(fAlertPicker);
		
		// add us as a bundle listener
		fConstructEditorPanel.addBundleChooserListener( this );

	}


	protected AlertDowntimeScheduleDescriptor getDescriptorFromStateWithDescription()
		throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
		// No separate handling is needed, because getDescriptorFromState already folds the edited
		// description in.
		return getDescriptorFromState();
	}
	
	protected AlertDowntimeScheduleDescriptor getDescriptorFromState() 
		throws	ConstructNotFoundException, 
				BadlyFormedNameException, 
				ESEDescriptorException {
	
		AlertDowntimeScheduleDescriptor descriptor = null;
		final ESEBootstrapDescriptor bootstrapDescriptor = getESEBootstrapDescriptor();	 
		// The construct's current descriptor supplies the existing description texts that are
		// applied first below.
		AlertDowntimeScheduleDescriptor currentDescriptor = getCurrentDescriptorFromConstruct();
		AlertDowntimeSchedule downtimeSchedule = new AlertDowntimeSchedule();
		
		ESEBindingAssistant.setLocalizedText(downtimeSchedule.getDescription(),
				currentDescriptor.getDescriptions().clone(), bootstrapDescriptor
						.isTranslatable());

		// check for length limit on description
	    String description = getDescriptionText(); 
	    
	    // The limit is read from the message bundle as text and parsed, so a non-numeric value
	    // there throws NumberFormatException.
	    int maxSize = new Integer(Messages.getString("AReversibleConstructEditor.DescriptionMaxLength")).intValue();
	    // Text of maxSize characters or more is cut to maxSize - 1. With a limit of 500, a
	    // 600-character description keeps its first 499 characters, and so does one of exactly
	    // 500. The user is warned with a dialog naming the limit, and saving goes on with the
	    // shortened text.
	    if (description.length() >= maxSize) {
	    	description = description.substring(0,(maxSize-1));
	    	WilyJDialog.showMessageDialog(getGenericServices(), getParent(), 
	      			  MessageFormat.format(Messages.getString("AReversibleConstructEditor.DescriptionWarningMessage"), new Object[] {new Integer(maxSize)}), 
	      			  Messages.getString("AReversibleConstructEditor.DescriptionWarningTitle"), //$NON-NLS-1$
	      			1);	    		
		 }			
	    
		// The possibly shortened text is added as a single string and applied to the schedule's
		// description using the bootstrap descriptor's translatable flag.
		LocalizedStringMap map = new LocalizedStringMap();
	    map.addString(description);

	    ESEBindingAssistant.setLocalizedText(downtimeSchedule.getDescription(),
				map, bootstrapDescriptor.isTranslatable());
				
		// Activation, names and content type come from the bootstrap descriptor, which carries the
		// shared construct fields.
		downtimeSchedule.setIsActive( bootstrapDescriptor.isIndividuallyActive() );
		
		ESEBindingAssistant.setLocalizedText(downtimeSchedule.getName(), 
				bootstrapDescriptor.getNames(),
				bootstrapDescriptor.isTranslatable());

		downtimeSchedule.setDescriptionContentType( bootstrapDescriptor.getDescriptionContentType().getType() );
		
		// fill in the downtime policy
		AAlertDowntimePolicy alertDowntimePolicy = fAlertPicker.getModel();
		// The alert picker supplies the downtime policy and the schedule picker supplies the
		// schedule, so saving reflects whatever the two pickers hold now.
		downtimeSchedule.setAlertDowntimePolicy( alertDowntimePolicy );
			
		// fill in the schedule
		Schedule schedule = fSchedulePicker.getModel();
		downtimeSchedule.setSchedule(schedule);
		
		try {
			// An ESEException from building the descriptor is wrapped in ESEDescriptorException,
			// the type this method declares. The new descriptor is then marked as plain text.
			descriptor = new AlertDowntimeScheduleDescriptor(bootstrapDescriptor.getModuleID(), 
				downtimeSchedule);
			descriptor.setDescriptionContentType( DescriptionContentType.TEXT_PLAIN );
			
		} catch (ESEException e) {
			throw new ESEDescriptorException(e);
		}

		return descriptor;
	}
	
	protected void setEntireStateFromDescriptor(AlertDowntimeScheduleDescriptor descriptor) {
		// The superclass fills the shared fields first, then the pickers are loaded, and then
		// permissions are applied again, in the same order as IStateSaver_restoreState.
		super.setEntireStateFromBundledDescriptor(descriptor);
		AlertDowntimeSchedule downtimeSchedule = (AlertDowntimeSchedule) descriptor.getElementType();
		setSchedule(downtimeSchedule);
		setEnabledStateBasedOnPermissions();
	}

	public void IStateSaver_restoreState(Map stateContainer,
			String keyPrefix) {
		// After the superclass restore, the pickers are reloaded from the construct's current
		// descriptor rather than from stateContainer.
		super.IStateSaver_restoreState(stateContainer, keyPrefix);
		AlertDowntimeScheduleDescriptor descriptor = getThornhillConstruct().getCurrentESEDescriptor();
		setSchedule(descriptor.getElementType());
		setEnabledStateBasedOnPermissions(); // need to reset permissions
												// after re-sync
	}

	/**
	 * called when a contained panel's state is changed
	 */
	public void stateChanged(ChangeEvent e) {
		// if changes anything call changed
		forceDirty();
	}

	private void setSchedule(AlertDowntimeSchedule downtimeSchedule) {
		// Loads the downtime policy into the alert picker and the schedule into the schedule
		// picker.
		AAlertDowntimePolicy alertDowntimePolicy = downtimeSchedule.getAlertDowntimePolicy();
		fAlertPicker.setModel(alertDowntimePolicy);
		Schedule schedule = downtimeSchedule.getSchedule();
		fSchedulePicker.setModel(schedule);
	}

 	public void tearDownEditorPanelSync() {
 		// The flag is raised first, so a bundle update already queued on the event thread finds it
 		// set and does nothing. Listeners are removed before each picker is torn down, and the
 		// superclass teardown runs last.
 		fTornDown = true;
 		fSchedulePicker.removeChangeListener(this);
 		fSchedulePicker.tearDown();
 		fAlertPicker.removeChangeListener(this);
 		fAlertPicker.tearDown();
 		fConstructEditorPanel.removeBundleChooserListener( this );
		super.tearDownEditorPanelSync();
	}

	public void IThornhillItemSelectionListener_valueChanged(ThornhillItemSelectionEvent e) {
		// pass the chosen bundle on to the alert picker later on the event thread,
		// unless the panel has been torn down by then
		SwingUtilities.invokeLater( new Runnable() {
			// The bundle is read when the task runs, not when the event fired, so it reflects the
			// choice current at that moment.
			public void run() {
				if ( !fTornDown ) {
					fAlertPicker.setBundle( fConstructEditorPanel.getThornhillBundle() );
				}
			}
		} );
	}


}
