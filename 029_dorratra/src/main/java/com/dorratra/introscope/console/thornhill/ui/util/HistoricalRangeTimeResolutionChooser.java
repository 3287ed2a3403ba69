/*
 * Lets the user pick or type a sampling frequency in an editable combo box. The list holds the
 * default frequencies from HistoricalQueryRange, each shown as a count and a localized unit.
 * getSelectedFrequency returns the chosen entry's Frequency, or parses typed text into one. As a
 * range listener, setHistoricalRange selects the range's frequency and decides whether the box is
 * enabled, taking the lock and live-only flags into account. As an IStateSaver, it stores the
 * selected Frequency under a key prefix and restores it later.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.IStateSaver;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class HistoricalRangeTimeResolutionChooser
    extends JComboBox
    implements IStateSaver,
               IHistoricalRangeListener
{
    private static final long serialVersionUID = 5893272669007302310L;
    private IGenericServices fGenericServices;
    private static final String kHistoricalRangeTimeResolutionChooserContentsStatePrefixKey =
        "kHistoricalRangeTimeResolutionChooser_Contents";

    /**
     * These static sets are shared by all instances; each constructor adds the localized unit
     * words to them. parseFrequency looks up the matched unit in them to choose its millisecond
     * factor.
     */
    public static Set<String> secondsLabels = new HashSet<String>();
    public static Set<String> minutesLabels = new HashSet<String>();
    public static Set<String> hoursLabels = new HashSet<String>();
    public static Set<String> daysLabels = new HashSet<String>();

    /**
     * While true, the box stays disabled whatever range arrives; setFrequencyLocked sets it and
     * setHistoricalRange checks it again.
     */
    private boolean fIsFrequencyLocked;
    
    // when set, the chooser is disabled while the range is live
    private boolean fShouldSupportOnly8MinsLive;
    
    public HistoricalRangeTimeResolutionChooser(IGenericServices genericServices)
    {
        // Defaults the initial selection to 15 seconds.
        this(genericServices, Frequency.getFrequencyInSeconds(15));
    }

    public HistoricalRangeTimeResolutionChooser(
        IGenericServices genericServices,
        Frequency initialFrequency)
    {
        super();
        fGenericServices = genericServices;

        // Entries are added in the order the collection iterates, and that order is the order of
        // the list.
        Collection frequencies = HistoricalQueryRange.getDefaultFrequencies();
        for (Iterator it = frequencies.iterator(); it.hasNext();)
        {
            Frequency frequency = (Frequency) it.next();
            addItem(new TimeResolution(frequency));
        }

        // save all possible string descriptions of frequency units; this is a concession to I18n
        secondsLabels.add(getLocalizedString("HistoricalMetricControllerFrequencySecondLabel"));
        secondsLabels.add(getLocalizedString("HistoricalMetricControllerFrequencySecondsLabel"));
        minutesLabels.add(getLocalizedString("HistoricalMetricControllerFrequencyMinuteLabel"));
        minutesLabels.add(getLocalizedString("HistoricalMetricControllerFrequencyMinutesLabel"));
        hoursLabels.add(getLocalizedString("HistoricalMetricControllerFrequencyHourLabel"));
        hoursLabels.add(getLocalizedString("HistoricalMetricControllerFrequencyHoursLabel"));
        daysLabels.add(getLocalizedString("HistoricalMetricControllerFrequencyDayLabel"));
        daysLabels.add(getLocalizedString("HistoricalMetricControllerFrequencyDaysLabel"));

        // initUI measures the entries already added, so it must run after the loop, and
        // setFrequency needs the list filled to find a matching entry.
        initUI();
        setFrequency(initialFrequency);
    }

    private void initUI()
    {
        setEditable(true);
        // Shows every entry in the popup without a scrollbar.
        int maxVisibleRows = getModel().getSize();
        setMaximumRowCount(maxVisibleRows);

        putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);

        // based on all possible entries, calculate ideal preferred width of combo box
        Font defaultFont =  this.getFont();
        FontMetrics fm = getFontMetrics(defaultFont);
        int width = 0;
        int height = this.getPreferredSize().height;
        for (int i = 0; i < getModel().getSize(); i++)
        {
            String labelString = ((TimeResolution) getModel().getElementAt(i)).toString();
            int stringWidth = fm.stringWidth(labelString);
            width = Math.max(width, stringWidth);
        }
        // Width is the widest label plus 40 pixels for the arrow button and insets; for example, a
        // widest label of 60 pixels gives 100. The height keeps the default preferred height.
        Dimension preferredSize = new Dimension(width + 40, height);

        this.setPreferredSize(preferredSize);
        // Using the same size as the maximum stops layouts from stretching the box.
        this.setMaximumSize(preferredSize);
    }

    public void setSelectFrequency(Frequency frequency)
    {
        // JComboBox compares this wrapper against the entries with equals, so an entry with the
        // same frequency is selected in its place.
        setSelectedItem(new TimeResolution(frequency));
    }

    public Frequency getSelectedFrequency()
    {
        Object selectedFrequency = getSelectedItem();
        if (selectedFrequency instanceof TimeResolution)
        {
            return (((TimeResolution) getSelectedItem()).getFrequency());
        }

        Frequency frequency = null;
        // if the user typed in a frequency, that running value will be a string
        // rather than a TimeResolution object
        frequency = parseFrequency(selectedFrequency.toString());
        return frequency;
    }

    private Frequency parseFrequency(String frequencyString)
    {
        Frequency frequency = null;
        // Accepts digits, optional whitespace, then one of the eight localized unit words.
        String formatRegex =
            "(\\d+)\\s*(" +
                getLocalizedString("HistoricalMetricControllerFrequencySecondLabel") +
                "|" +
                getLocalizedString("HistoricalMetricControllerFrequencySecondsLabel") +
                "|" +
                getLocalizedString("HistoricalMetricControllerFrequencyMinuteLabel") +
                "|" +
                getLocalizedString("HistoricalMetricControllerFrequencyMinutesLabel") +
                "|" +
                getLocalizedString("HistoricalMetricControllerFrequencyHourLabel") +
                "|" +
                getLocalizedString("HistoricalMetricControllerFrequencyHoursLabel") +
                "|" +
                getLocalizedString("HistoricalMetricControllerFrequencyDayLabel") +
                "|" +
                getLocalizedString("HistoricalMetricControllerFrequencyDaysLabel") + ")";

        Pattern p = Pattern.compile(formatRegex);
        Matcher m = p.matcher(frequencyString);
        // matches() requires the whole string to fit, so trailing text sends the input to the
        // fallback branch.
        if (m.matches())
        {
            String resolutionValue = m.group(1);
            String resolutionUnit = m.group(2);
            // default to seconds
            int resolutionFactor = 1000;
            if (secondsLabels.contains(resolutionUnit))
            {
                resolutionFactor = 1000;
            } 
            else if (minutesLabels.contains(resolutionUnit))
            {
                resolutionFactor = 60 * 1000;
            } 
            else if (hoursLabels.contains(resolutionUnit))
            {
                resolutionFactor = 60 * 60 * 1000;
            } 
            else if (daysLabels.contains(resolutionUnit))
            {
                resolutionFactor = 24 * 60 * 60 * 1000;
            } 

            // A digit string beyond int range makes parseInt throw NumberFormatException.
            int frequencyValue = Integer.parseInt(resolutionValue);
            // The widening to long comes before the multiply: 30 days is 30 × 86400000 =
            // 2592000000 ms, which exceeds int range.
            frequency =
                Frequency.getFrequencyInMillis(((long) frequencyValue) * resolutionFactor);
            return frequency;
        } 
        // unparseable input falls back to the default system frequency
        else {
            // Besides returning the default, this also resets the visible selection, so
            // unparseable text is replaced in the box.
            setSelectedItem(new TimeResolution(Frequency.kDefaultSystemFrequency));
            return Frequency.kDefaultSystemFrequency;
        }
    }

    private String getLocalizedString(String key)
    {
        return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
    }

    public void setHistoricalRange(HistoricalQueryRange historicalQueryRange)
    {
        setFrequency(historicalQueryRange.getFrequency());
        // The box is enabled only when it is unlocked and either the range is historical or the
        // live-only flag is off. For example, an unlocked box with the flag set and a live range
        // is disabled.
        this.setEnabled(!isFrequencyLocked() && (!historicalQueryRange.isLive() || !fShouldSupportOnly8MinsLive));
    }

    public void setFrequency(Frequency frequency)
    {
        // Maps the frequency to its matching standard entry; null means it is not a standard
        // entry, so it is kept as given.
        Frequency defaultFrequency = HistoricalQueryRange.lookupDefaultFrequency(frequency);
        if (defaultFrequency == null)
        {
            // the frequency is not one of the standard ones,
            // so the user must have typed it in, so accept it 
            defaultFrequency = frequency;
        }
        TimeResolution resolution = new TimeResolution(defaultFrequency);
        // getIndexOf finds the entry through TimeResolution.equals, comparing frequencies.
        int index = ((DefaultComboBoxModel) getModel()).getIndexOf(resolution);
        if (index >= 0)
        {
            // Skips re-selecting an index that is already selected.
            if (index != this.getSelectedIndex())
            {
                setSelectedIndex(index);
            }
        } 
        else
        {
            // A non-standard frequency becomes the edited value and is not added to the list.
            setSelectedItem(resolution);
        }
    }

    public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
    {
        // Stores a Frequency object, so typed values are saved after they are parsed.
        stateContainer
            .put(keyPrefix + kHistoricalRangeTimeResolutionChooserContentsStatePrefixKey,
                 getSelectedFrequency());
    }

    public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
    {
        setFrequency((Frequency) stateContainer
            .get(keyPrefix + kHistoricalRangeTimeResolutionChooserContentsStatePrefixKey));
    }

    /**
     * Wraps a Frequency for display: toString renders a count and a localized unit, and equals
     * accepts either another TimeResolution or a bare Frequency with the same value.
     */
    private class TimeResolution
    {
        private Frequency frequency;
        /**
         * Unit sizes are in seconds and are compared against getPeriodInSeconds.
         */
        private int day = 60 * 60 * 24;
        private int hour = 60 * 60;
        private int minute = 60;

        public TimeResolution(Frequency f)
        {
            frequency = f;
        }

        public boolean equals(Object obj)
        {
            // A null argument is equal only when the wrapped frequency is also null.
            if (obj == null)
            {
                if (frequency == null)
                {
                    return true;
                } 
                else
                {
                    return false;
                }
            } 
            else if (obj instanceof Frequency)
            {
                return (((Frequency) obj).equals(frequency));
            } 
            else if (obj instanceof TimeResolution)
            {
                return (((TimeResolution) obj).getFrequency().equals(frequency));
            } 
            else
            {
                return false;
            }
        }

        /**
         * Picks the largest unit that divides the period exactly: 7200 s gives 2 hours, while 90 s
         * is not a whole number of minutes and stays as 90 seconds.
         */
        private int getResolutionValue(Frequency frequency)
        {
            int frequencyValue = frequency.getPeriodInSeconds();
            int resolutionValue;
            if ((frequencyValue % day) == 0)
            {
                resolutionValue = (frequencyValue / day);
            } 
            else if ((frequencyValue % hour) == 0)
            {
                resolutionValue = (frequencyValue / hour);
            } 
            else if ((frequencyValue % minute) == 0)
            {
                resolutionValue = (frequencyValue / minute);
            } 
            else
            {
                resolutionValue = frequencyValue;
            }

            return resolutionValue;
        }

        /**
         * Uses the same unit choice as getResolutionValue and the singular key when the count is
         * 1; for example, 3600 s selects the Hour key and 120 s the Minutes key.
         */
        private String getResolutionLabelKey(Frequency frequency)
        {
            int frequencyValue = frequency.getPeriodInSeconds();
            String labelKey;
            if ((frequencyValue % day) == 0)
            {
                labelKey =
                    ((frequencyValue / day == 1)
                         ? "HistoricalMetricControllerFrequencyDayLabel"
                         : "HistoricalMetricControllerFrequencyDaysLabel");
            } 
            else if ((frequencyValue % hour) == 0)
            {
                labelKey =
                    ((frequencyValue / hour == 1)
                         ? "HistoricalMetricControllerFrequencyHourLabel"
                         : "HistoricalMetricControllerFrequencyHoursLabel");
            } 
            else if ((frequencyValue % minute) == 0)
            {
                labelKey =
                    ((frequencyValue / minute == 1)
                         ? "HistoricalMetricControllerFrequencyMinuteLabel"
                         : "HistoricalMetricControllerFrequencyMinutesLabel");
            } 
            else
            {
                labelKey = ((frequencyValue == 1)
                                ? "HistoricalMetricControllerFrequencySecondLabel"
                                : "HistoricalMetricControllerFrequencySecondsLabel");
            }
            return labelKey;
        }

        public String toString()
        {
            String labelKey = getResolutionLabelKey(frequency);
            int value = getResolutionValue(frequency);
            // For example, 900 s renders as "15", a space and the localized minutes word.
            String displayValue =
                value + " " + getLocalizedString(labelKey);
            return displayValue;
        }

        public Frequency getFrequency()
        {
            return frequency;
        }
    }

    public boolean isFrequencyLocked()
    {
        return fIsFrequencyLocked;
    }

    public void setFrequencyLocked(boolean isFrequencyLocked)
    {
        fIsFrequencyLocked = isFrequencyLocked;
        // Unlocking enables the box at once, whatever the live state, until the next
        // setHistoricalRange recomputes it.
        this.setEnabled(!isFrequencyLocked);
    }
    
    public void setShouldSupportOnly8MinsLive(boolean shouldSupportOnly8MinsLive) {
        // Only stored here; it takes effect on the next setHistoricalRange call.
        fShouldSupportOnly8MinsLive = shouldSupportOnly8MinsLive;
    }
}
