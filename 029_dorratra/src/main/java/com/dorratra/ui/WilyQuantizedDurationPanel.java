/*
 * Edits a duration as a non-negative count plus a unit chosen from seconds, minutes and hours.
 * Edits to the count text and picks in the unit box both notify the registered WilyFieldListeners.
 * The panel saves and restores both parts through IStateSaver. Validation first checks the count
 * field, then checks that count times the unit's seconds is a multiple of the quantum and, if
 * required, not zero.
 */
package com.dorratra.ui;

import com.dorratra.util.IStateSaver;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A duration entered as a count of seconds, minutes or hours. The duration must be a whole multiple
 * of a quantum (e.g. the server's clock period), and, unless allowed, not zero.
 */
public class WilyQuantizedDurationPanel
	extends JPanel
	implements IStateSaver, IValidatable
{
	private static final long serialVersionUID = -5436313520776656113L;

	/**
	 * Seconds per unit, indexed by the unit picker's selection and parallel to kUnitKeys.
	 */
	private static final int[] kUnitSeconds = { 1, 60, 3600 };

	private static final String[] kUnitKeys = { "Seconds", "Minutes", "Hours" };

	private static final String kCountStateKey = "Count";

	private static final String kUnitStateKey = "Unit";

	private final int fQuantumInSeconds;

	private final boolean fZeroAllowed;

	private final WilyIntegerTextField fCountField;

	private final JComboBox fUnitPicker;

	private final List<WilyFieldListener> fListeners = new ArrayList<WilyFieldListener>();

	public WilyQuantizedDurationPanel(IGenericServices genericServices, int quantumInSeconds)
	{
		this(genericServices, quantumInSeconds, true);
	}

	/**
	 * @param nonZero whether a zero duration is invalid
	 */
	public WilyQuantizedDurationPanel(IGenericServices genericServices, int quantumInSeconds, boolean nonZero)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// The quantum is clamped to at least 1, which keeps the modulo in validation from dividing
		// by zero.
		fQuantumInSeconds = Math.max(quantumInSeconds, 1);
		fZeroAllowed = !nonZero;
		// The count is limited to 0 through Integer.MAX_VALUE, so negative durations fail the
		// count field's own validation.
		fCountField = new WilyIntegerTextField(genericServices, 5, 0, Integer.MAX_VALUE);
		String[] units = new String[kUnitKeys.length];
		for (int i = 0; i < units.length; i++)
		{
			units[i] = genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(kUnitKeys[i]);
		}
		fUnitPicker = new JComboBox(units);
		add(fCountField);
		add(fUnitPicker);
		// Every document change fires, including each separate insert and remove made by one
		// setText.
		fCountField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				fireFieldChanged();
			}

			public void removeUpdate(DocumentEvent e)
			{
				fireFieldChanged();
			}

			public void changedUpdate(DocumentEvent e)
			{
				fireFieldChanged();
			}
		});
		fUnitPicker.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fireFieldChanged();
			}
		});
	}

	public void addWilyFieldListener(WilyFieldListener listener)
	{
		fListeners.add(listener);
	}

	private void fireFieldChanged()
	{
		// Iterates over a copy, so a listener that adds another listener while being notified does
		// not disturb the loop.
		for (WilyFieldListener listener : new ArrayList<WilyFieldListener>(fListeners))
		{
			listener.fieldChanged();
		}
	}

	public long getDurationInMillis()
	{
		// The cast to long keeps the product from overflowing int; 5 minutes gives 5 * 60 * 1000 =
		// 300000. Text that is not a number counts as 0.
		return (long) fCountField.getIntValue() * kUnitSeconds[fUnitPicker.getSelectedIndex()] * 1000;
	}

	/**
	 * Shows the duration in the largest unit that holds it whole.
	 */
	public void setDurationInSeconds(int seconds)
	{
		int unit = 0;
		// Tries hours, then minutes; the first unit that divides evenly wins. For example, 7200
		// gives 2 hours, 90 gives 90 seconds, and 0 falls back to seconds.
		for (int i = kUnitSeconds.length - 1; i > 0; i--)
		{
			if (seconds != 0 && seconds % kUnitSeconds[i] == 0)
			{
				unit = i;
				break;
			}
		}
		fUnitPicker.setSelectedIndex(unit);
		fCountField.setIntValue(seconds / kUnitSeconds[unit]);
	}

	public void setFieldAccessibleName(String name)
	{
		fCountField.getAccessibleContext().setAccessibleName(name);
		fUnitPicker.getAccessibleContext().setAccessibleName(name);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		fCountField.setEnabled(enabled);
		fUnitPicker.setEnabled(enabled);
	}

	// IStateSaver

	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		stateContainer.put(keyPrefix + kCountStateKey, fCountField.getText());
		stateContainer.put(keyPrefix + kUnitStateKey, Integer.toString(fUnitPicker.getSelectedIndex()));
	}

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		Object unit = stateContainer.get(keyPrefix + kUnitStateKey);
		if (unit instanceof String)
		{
			try
			{
				int index = Integer.parseInt((String) unit);
				// An index outside the unit table is ignored, and the current unit is kept.
				if (index >= 0 && index < kUnitSeconds.length)
				{
					fUnitPicker.setSelectedIndex(index);
				}
			}
			catch (NumberFormatException e)
			{
				// an unreadable unit leaves the current one
			}
		}
		Object count = stateContainer.get(keyPrefix + kCountStateKey);
		// A missing or non-string count leaves the field unchanged.
		if (count instanceof String)
		{
			fCountField.setText((String) count);
		}
	}

	// IValidatable

	public void IValidatable_validate() throws ValidationException
	{
		IValidatable_validate(0);
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
	{
		// The count field's own range check runs first. An empty count passes here unless contents
		// are required, and then it counts as 0 below.
		fCountField.IValidatable_validate(validationConstraintFlags);
		// Computed in long for the same overflow reason as getDurationInMillis. With a quantum of
		// 15, 1 minute (60 s) passes and 7 seconds fails.
		long seconds = (long) fCountField.getIntValue() * kUnitSeconds[fUnitPicker.getSelectedIndex()];
		if ((seconds == 0 && !fZeroAllowed) || seconds % fQuantumInSeconds != 0)
		{
			throw new ValidationException(new FormattedLocalizableMessage("Validation_Duration_Quantum",
				Integer.toString(fQuantumInSeconds)));
		}
	}
}
