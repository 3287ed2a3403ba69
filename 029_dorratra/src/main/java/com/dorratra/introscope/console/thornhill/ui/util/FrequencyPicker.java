package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.properties.KCoreErrorMessagesKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyFieldListener;
import com.dorratra.ui.WilyQuantizedDurationPanel;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;

import java.util.EventListener;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Provides a means through which a Frequency can be retrieved from 
 * the user. The WilyQuantizedDurationPanel that serves as the internal
 * UI component to the FrequencyPicker is built in the constructor,
 * so that if <code>setESEFrequency</code> is called then the fields will
 * be correctly set.
 */
public class FrequencyPicker extends JPanel implements com.dorratra.util.IStateSaver, KThornhillConsoleStringsKeys, KValidationConstants, KCoreErrorMessagesKeys, KCoreCommonStringsKeys, IValidatable
{
    /**
     * Serializable ID.
     */
    private static final long serialVersionUID = 6228313924257214974L;
    
    /**
     * Services.
     */
    private IGenericServices fGenericServices;
    
    /**
     * Panel which contains fields into which to type duration.
     */
    private WilyQuantizedDurationPanel fFrequencyPeriodPanel;
    
    /**
     * Quantum.
     */
    private int fQuantum;
    
    /**
     * Prefix for this field in state.
     */
    private static final String fFrequencyPickerStatePrefix = "FrequencyPickerStatePrefix_";
    
    /**
     * Prefix for the <code>fFrequencyPeriodPanel</code> in
     * state.
     */
    private static final String fPeriodStatePrefix = "PeriodPrefix_";
    
    /**
     * This constructor builds a FrequencyPicker with no frequency set.
     */
    public FrequencyPicker(IGenericServices ps, int quantum)
    {
        this(ps, null, quantum);
    }
    
    /**
     * Create a new FrequencyPicker which is pre-populated with the
     * passed-in frequency. If the passed-in frequency is null, the
     * duration is set to zero.
     */
    public FrequencyPicker(IGenericServices ps, Frequency frequency, int quantum)
    {
        super();
        fGenericServices = ps;
        fQuantum = quantum;
        // initUI must run before setESEFrequency, because it creates fFrequencyPeriodPanel, which
        // setESEFrequency dereferences.
        initUI();
        setESEFrequency(frequency);
    }
    
    /**
     * Add a WilyFieldListener
     */
    public void addWilyFieldListener(WilyFieldListener l)
    {
        // Listeners are kept in the JComponent listenerList under the WilyFieldListener class key,
        // so they do not mix with other listener types stored there.
        listenerList.add(WilyFieldListener.class, l);
    }
    
    /**
     * Remove a WilyFieldListener
     */
    public void removeWilyFieldListener(WilyFieldListener l)
    {
        listenerList.remove(WilyFieldListener.class, l);
    }
    
    /**
     * Fire a fieldChanged event.
     */
    protected void fireFieldChanged()
    {
        // getListeners returns only the WilyFieldListener entries, so every element can be cast
        // without a type check.
        EventListener[] listeners = listenerList.getListeners(WilyFieldListener.class);
        for (int i = 0; i < listeners.length; i++)
        {
            WilyFieldListener listener = (WilyFieldListener)listeners[i];
            listener.fieldChanged();
        }
    }
    
    /**
     * Get quantum.
     */
    private int getQuantum()
    {
        return fQuantum;
    }
    
    /**
     * Get services.
     */
    private IGenericServices getGenericServices()
    {
        return fGenericServices;
    }
            
    /**
     * Used internally to build the UI panel.
     */
    private void initUI()
    {
        setLayout(new com.dorratra.ui.swing.layout.SimpleVerticalLayout());
        
        fFrequencyPeriodPanel = new WilyQuantizedDurationPanel(getGenericServices(), getQuantum());
        // Relays each field change in the inner panel to this picker's own listeners, so callers
        // register on the picker rather than on the inner panel.
        fFrequencyPeriodPanel.addWilyFieldListener(new WilyFieldListener() { public void fieldChanged() { fireFieldChanged(); } });
        add(fFrequencyPeriodPanel);
    }
    
    /**
     * Set the specified Frequency in the FrequencyPicker. A null
     * Frequency sets the duration to zero.
     */
    public void setESEFrequency(Frequency frequency)
    {
        if (frequency == null)
        {
            // A null frequency maps to a zero-second duration rather than leaving the previous
            // value in the fields.
            fFrequencyPeriodPanel.setDurationInSeconds(0);
        }
        else
        {
            fFrequencyPeriodPanel.setDurationInSeconds(frequency.getPeriodInSeconds());
        }

    }
    
    /**
     * Set the duration panel as enabled or not; this container
     * itself is always left disabled.
     */
    public void setEnabled(boolean enabled)
    {
        fFrequencyPeriodPanel.setEnabled(enabled);
        super.setEnabled(false);
    }

    /**
     * Get the Frequency object.
     */
    public Frequency getESEFrequency()
    {
        // The setter writes seconds but this reads milliseconds; Frequency.getFrequencyInMillis is
        // given the millisecond value.
        long value = fFrequencyPeriodPanel.getDurationInMillis();
        return Frequency.getFrequencyInMillis(value);
    }
    
    /**
     * Save state into the passed-in map. The passed-in
     * prefix is optional.
     *
     * @param stateContainer The Map to save the frequency period field state into.
     * @param keyPrefix the optional prefix for the saved state.
     */
    public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
    {
        // The saved key prefix is composed from three parts; for keyPrefix "A_" it is
        // "A_FrequencyPickerStatePrefix_PeriodPrefix_". A null keyPrefix is concatenated as the
        // text "null".
        fFrequencyPeriodPanel.IStateSaver_saveState(stateContainer, keyPrefix + fFrequencyPickerStatePrefix + fPeriodStatePrefix);
    }
    
    /**
     * Restore state from the passed-in Map. The keyPrefix is
     * optional.
     *
     * @param stateContainer the Map to restore the fields from.
     * @param keyPrefix the optional prefix for the frequency time field's state.
     */
    public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
    {
        // Must compose the prefix exactly as IStateSaver_saveState does, or the saved keys are not
        // found.
        fFrequencyPeriodPanel.IStateSaver_restoreState(stateContainer, keyPrefix + fFrequencyPickerStatePrefix + fPeriodStatePrefix);
    }
    
    //
    // IValidatable
    //
    
    public void IValidatable_validate() throws ValidationException
    {
        // Zero passes no validation constraint flags.
        IValidatable_validate(0);
    }
    
    public void IValidatable_validate(int validationConstraints) throws ValidationException
    {
        // Validation is delegated entirely to the inner duration panel.
        fFrequencyPeriodPanel.IValidatable_validate(validationConstraints);
    }
    
}
