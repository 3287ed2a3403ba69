package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * ElementPanel
 * 
 * Super class for panels in the bottom section of the main GUI. Sub panels
 * implement stopEditing to stop editing of their editable components. Also
 * fires "apply" events when something changes.
 */

public abstract class ElementPanel extends JPanel {
	AElement element;
	SmartReportGUI fSmartReportGUI = null;
	private IModuleFeedbackChannel fModuleFeedback;

	protected KeyListener fKeyListener;
	protected ActionListener fActionListener;
	protected ItemListener fItemListener;
	protected final IGenericServices fGenericServices;
	public ElementPanel(SmartReportGUI parent, IModuleFeedbackChannel moduleFeedback) {
		fSmartReportGUI = parent;
		fModuleFeedback = moduleFeedback;
		// parent must not be null; the services are read from it before any subclass initGUI runs,
		// so they are already set when that runs.
		fGenericServices = parent.getGenericServices();
		this.setLayout(new BorderLayout());

		// These three listeners only enable apply and never apply anything themselves; subclasses
		// attach them to their editors.
		fActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableApplyAction();
			}
		};

		fKeyListener = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {

				char typedChar = e.getKeyChar();
				// Keys without a character do not count as an edit.
				if (typedChar != KeyEvent.CHAR_UNDEFINED) {
					enableApplyAction();
				}
			}
		};

		fItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent changeEvent) {
				if (changeEvent.getSource() instanceof JComboBox) {
					// This event gets fired both when current selection
					// loses focus and when a new selection gets focus.
					// We are only interested whenever a new selection is
					// made, so need to check for selected state
					if (changeEvent.getStateChange() == ItemEvent.SELECTED)
						enableApplyAction();
				} else {
					// For sources other than combo boxes, both selecting and deselecting count as
					// an edit.
					enableApplyAction();
				}
			}

		};

	}

	/**
	 * Only sets the border; subclasses call this after building their own components.
	 */
	protected void initGUI() {
		this.setBorder(new EmptyBorder(0, 6, 0, 6));
	}

	/**
	 * rec may be null; subclasses override this to refresh their editors as well.
	 */
	public void setElementRec(AElement rec) {
		element = rec;
	}

	protected IModuleFeedbackChannel getModuleFeedback() {
		return fModuleFeedback;
	}

	/**
	 * stopEditing
	 * 
	 * Stops editing of the panel's editable components.
	 * 
	 * @return the editing status reported by the sub panel
	 */
	abstract boolean stopEditing();

	protected String getLocalizedString(String msgKey) {
		return fSmartReportGUI.getLocalizedString(msgKey);
	}

	/**
	 * enableApplyAction
	 * 
	 * This method signals to the SmartReportGUI that user has made a modification
	 * to the report
	 */
	void enableApplyAction() {
		fSmartReportGUI.enableApplyAction();
	}
}
