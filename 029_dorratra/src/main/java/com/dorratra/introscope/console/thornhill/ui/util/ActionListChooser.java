/*
 * Lists alert-action constructs and adds a test button, placed first in the button panel. Pressing
 * it runs testImmediately on each construct the chooser returns. The button stays enabled only
 * while at least one list item is selected, and is disabled whenever items are removed from the
 * list model. The test action is wrapped so that its run is monitored and its failures are
 * reported to the user as extended-action exceptions.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.util.IStateSaver;

import java.awt.event.ActionEvent;
import java.lang.reflect.Array;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ActionListChooser extends ConstructListChooser implements
		IStateSaver {

	private static final long serialVersionUID = 1851986464589994181L;
	private JButton fTestButton;
	private Action fTestActionsAction;

	public ActionListChooser(IGenericServices genericServices,
			ThornhillUserInterface thornhillUI,
			IConstructFilter constructFilter, boolean initDragAndDrop) {
		super(genericServices, thornhillUI, constructFilter,
				AlertActionItemType.kAlertActionItemType, initDragAndDrop);
	}

	protected void initUI(boolean initDragAndDrop) {
		super.initUI(initDragAndDrop);
		fTestActionsAction = WilyUIUtilities.makeMonitoredReportingAction(
				new TestActionsAction(), getGenericServices(),
				this);
		fTestButton = new JButton(getStringLocalizer()
				.IStringLocalizer_getLocalizedString(
						"Action_Chooser_List_Test_Button"));
		WilyUIUtilities.setActionForButton(fTestActionsAction, fTestButton);
		// Starts disabled because nothing is selected yet. The selection listener below then
		// switches the button on or off.
		fTestActionsAction.setEnabled(false);

		this.getList().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Array.getLength on the int[] of selected indices gives the number of selected
				// items, for example 2 for {0, 3}.
				int numSelected = Array
						.getLength(ActionListChooser.this.getList()
								.getSelectedIndices());
				ActionListChooser.this.fTestButton.setEnabled(numSelected > 0);
			}

		});
		this.getListModel().addListDataListener(new ListDataListener() {

			public void intervalRemoved(ListDataEvent e) {
				// Removed items may include the selected ones, so the button is switched off until
				// the next selection event.
				ActionListChooser.this.fTestButton.setEnabled(false);
			}

			public void intervalAdded(ListDataEvent e) {
			}

			public void contentsChanged(ListDataEvent e) {
			}

		});
		// Index 0 puts the test button ahead of the buttons the superclass already added.
		this.getButtonPanel().add(this.fTestButton, 0);
	}

	public void testSelectedActions() throws ServerNotAvailableException,
			ConstructNotFoundException, ESEPermissionException {
		Object[] constructs = this.getConstructs();
		// Every element is cast to ThornhillAlertAction. If one test throws, the loop stops there,
		// and actions earlier in the array have already been tested.
		for (int i = 0; i < constructs.length; i++) {
			ThornhillAlertAction alertAction = (ThornhillAlertAction) constructs[i];
			alertAction.testImmediately();
		}
	}

	private class TestActionsAction extends AOneWayExtendedAction {
		public TestActionsAction() {
			super(ActionListChooser.this.getStringLocalizer()
					.IStringLocalizer_getLocalizedString(
							"Action_Chooser_List_Test_Button"));
		}

		private static final long serialVersionUID = -1456158930940665269L;

		/**
		 * Each of the three checked server exceptions becomes a localized ExtendedActionException,
		 * the only checked exception this method may throw.
		 */
		public void doTriggerAction(ActionEvent actionEvent)
				throws ExtendedActionException {
			try {
				ActionListChooser.this.testSelectedActions();
			} catch (ServerNotAvailableException snae) {
				throwExtendedActionExceptionFromGenericException(
						ActionListChooser.this.getStringLocalizer(), snae);
			} catch (ConstructNotFoundException cnfe) {
				throwExtendedActionExceptionFromGenericException(
						ActionListChooser.this.getStringLocalizer(), cnfe);
			} catch (ESEPermissionException pe) {
				throwExtendedActionExceptionFromGenericException(
						ActionListChooser.this.getStringLocalizer(), pe);
			}
		}
	}
}
