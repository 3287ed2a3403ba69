package com.dorratra.introscope.console.thornhill.ui.util;

import CH.ifa.draw.figures.RoundRectangleFigure;
import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.HistoricalQueryRangeDialog;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.KeyValuePair;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * This provides a component to choose a historical range.
 * Has a combo box where one can enter an ad-hoc range
 * 
 *
 */
public class HistoricalRangeChooser extends JPanel implements KThornhillConsoleStringsKeys, ActionListener
{
	private static final long				serialVersionUID	= -7517940603410449757L;
	
	private IGenericServices				fGenericServices;
	private JComboBox						fRangeComboBox;
	private AbstractAction					fCustomRangeAction;
	private int								fCustomRangeIndex;
	private JLabel							fTimeRangeLabel;
	private HistoricalQueryRange			fHistoricalQueryRange;
	private HistoricalQueryRange				fHistoricalQueryRangeSelection;
	
	private String							fDefaultSelectionKey;
	private EventListenerList				fHistoricalRangeListeners			= new EventListenerList();
	private ResetTimeRangeAction			fResetTimeRangeAction;
	private boolean							fShouldCreateLiveQuery;
	// Durations in seconds
	private static int						DAY_DURATION_SECONDS				= 86400;
	private static int						HOUR_DURATION_SECONDS				= 3600;
	private static int						MINUTE_DURATION_SECONDS				= 60;

	/**
	 * Constructor that takes in settings that determines what's shown within comboBox
	 * 
	 * @param genericServices
	 * @param historicalQueryRange - Initial range to be set
	 */
	public HistoricalRangeChooser(IGenericServices genericServices, String defaultSelectionKey, HistoricalQueryRange historicalQueryRange)
	{
		this(genericServices, defaultSelectionKey, true, historicalQueryRange);
	}

	/**
	 * Constructor that takes in settings that determines what's shown within comboBox
	 * 
	 * @param genericServices
	 * @param showCustomRangeSelection - Shows Custom Range Selection in comboBox
	 */
	public HistoricalRangeChooser(IGenericServices genericServices, String defaultSelectionKey, boolean showCustomRangeSelection)
	{
		this(genericServices, defaultSelectionKey, showCustomRangeSelection, null);
	}
	
	/**
	 * Constructor that takes in settings that determines what's shown within comboBox
	 * 
	 * @param genericServices
	 * @param showCustomRangeSelection - Shows Custom Range Selection in comboBox
	 * @param historicalQueryRange - Initial range to be set
	 */
	@SuppressWarnings("boxing")
	public HistoricalRangeChooser(IGenericServices genericServices, String defaultSelectionKey, boolean showCustomRangeSelection, HistoricalQueryRange historicalQueryRange)
	{
		this.fGenericServices = genericServices;
		this.fDefaultSelectionKey = defaultSelectionKey;
		this.fRangeComboBox  = new JComboBox();
		this.fCustomRangeAction = new CustomHistoricalQueryRangeAction();
		
		// The into-the-future entry goes first, at index 0. It is added only when a default key is
		// given and that key is not the live key. Cancelling the custom dialog while live selects
		// index 0.
		if (defaultSelectionKey != null && !defaultSelectionKey.equals("HistoricalMetricControllerLiveMenuItemName"))
		{
			fRangeComboBox.addItem(new CustomHistoricalQuery(HistoricalQueryRange.getIntoTheFutureWithLastHistory()));
		}
		
		List ranges = HistoricalQueryRange.getDefaultRanges();
		Iterator it = ranges.listIterator();
		while (it.hasNext())
		{
			// Extended range is not listed in the combo box
			HistoricalQueryRange range = (HistoricalQueryRange) it.next();
			if (!"HistoricalMetricControllerExtendedRangeString".equals(range.getNameKey()))
			{
				fRangeComboBox.addItem(new CustomHistoricalQuery(range));
			}
		}
		
		// -1 means there is no custom range entry. convertToRangeSelection checks for this before
		// indexing.
		fCustomRangeIndex = -1; 	// Initialization for purpose of mapping it to combo box
		
		// Add "custom range" to the list of available ranges
		if (showCustomRangeSelection)
		{
			// The custom range entry is always appended last, so its index is the item count
			// before adding.
			fCustomRangeIndex = fRangeComboBox.getItemCount();
			fRangeComboBox.addItem(new CustomHistoricalQuery(HistoricalQueryRange.getCustom8Minutes()));
		}
	
		initUI(defaultSelectionKey, showCustomRangeSelection);
		this.fResetTimeRangeAction = new ResetTimeRangeAction();
		normalizeHistoricalQueryRange(historicalQueryRange);
		if (historicalQueryRange != null)
		{
			// so that the item gets selected in comboBox
			setSelectionFromHistoricalQueryRange(this.fHistoricalQueryRange);
		}
		
		// Selection when range is not set
		this.fHistoricalQueryRangeSelection = ((CustomHistoricalQuery)this.fRangeComboBox.getSelectedItem()).getQuery();
		
		setHistoricalQueryRange(fHistoricalQueryRange);
	}
	
	private HistoricalQueryRange normalizeHistoricalQueryRange(HistoricalQueryRange historicalQueryRange)
	{
		HistoricalQueryRange normalizedRange = historicalQueryRange;
		if (historicalQueryRange == null)
		{
			normalizedRange = HistoricalQueryRange.getIntoTheFutureWithLastHistory();
		}
		else
		{
			// The lock flag is copied onto the clone explicitly, so the stored range keeps the
			// caller's lock state.
			normalizedRange = (HistoricalQueryRange)historicalQueryRange.clone();
			normalizedRange.setFrequencyLocked(historicalQueryRange.isFrequencyLocked());
		}
		// If range is not live, make sure it's absolute, not relative
		if (!((normalizedRange == null) || normalizedRange.isLive()) && !normalizedRange.isAbsolute())
		{
			normalizedRange = HistoricalQueryRange.convertRelativeQueryRangeToAbsolute(normalizedRange, ClockManager.currentTimeMillis());
		}
		else if (normalizedRange == null)
		{
			normalizedRange = HistoricalQueryRange.getIntoTheFutureWithLastHistory();
		}
		this.fHistoricalQueryRange = normalizedRange;
			
		if (historicalQueryRange != null)
		{
			// This runs after fHistoricalQueryRange is assigned because setFrequencyLocked reads
			// that field. When the flag differs, it replaces the field through
			// setHistoricalQueryRange.
			setFrequencyLocked(historicalQueryRange.isFrequencyLocked());
		}
		
		return normalizedRange;
	}

	public void setCustomRangeAction(AbstractAction customRangeAction)
	{
		this.fCustomRangeAction = customRangeAction;
	}
	
	@SuppressWarnings("boxing")
	private void initUI(String defaultSelectionKey, boolean showCustomRangeSelection)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder());
		
		// Add label for combo box
		fTimeRangeLabel = new JLabel(this.fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerTimeDurationLabel") + ":");
		add(fTimeRangeLabel);
		
		// combo box
		this.fRangeComboBox.setEditable(true);
		int maxVisibleRows = this.fRangeComboBox.getModel().getSize();
		// Showing as many rows as entries avoids a scrollbar in the popup.
		this.fRangeComboBox.setMaximumRowCount(maxVisibleRows);
		this.fRangeComboBox.setRenderer(new CellRenderer());
		
		this.fRangeComboBox.addActionListener(this);
		
		// With this client property, the Basic look and feel does not commit a selection while the
		// user arrows through the popup. Ranges are then not applied on every keystroke.
		this.fRangeComboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE); //$NON-NLS-1$
		this.fRangeComboBox.getAccessibleContext().setAccessibleName(this.fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerTimeDurationLabel"));

		// calculate the width/height of the combo box depending on the font and add some space to make it easier to press the button
		Font defaultFont = getFont();
		FontMetrics fm   = getFontMetrics(defaultFont);
		int width  = 0;
		int height = fRangeComboBox.getPreferredSize().height;
		for (int i = 0; i < fRangeComboBox.getModel().getSize(); i++)
		{
			String labelKey = ((CustomHistoricalQuery)fRangeComboBox.getModel().getElementAt(i)).getQuery().getNameKey();
			String labelString = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(labelKey);
			int stringWidth = fm.stringWidth(labelString);
			width = Math.max(width, stringWidth);
		}
		// The width is the widest localized entry name plus 40 pixels for the arrow button. It is
		// measured once, so entries added later are not taken into account.
		Dimension preferredSize = new Dimension(width + 40, height);
		this.fRangeComboBox.setPreferredSize(preferredSize);
		this.fRangeComboBox.setMaximumSize(preferredSize);
		add(fRangeComboBox);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Only the label and combo box are switched. isEnabled reports the combo box state, not
		// the panel's own.
		fRangeComboBox.setEnabled(enabled);
		fTimeRangeLabel.setEnabled(enabled);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#isEnabled()
	 */
	public boolean isEnabled()
	{
		return this.fRangeComboBox.isEnabled();
	}
	
	public void setSelectedItem(Object anObject)
	{
		this.fRangeComboBox.setSelectedItem(anObject);
	}
	
	/**
	 * Returns the HistoricalQueryRange of the selected combo box item.
	 * @return selected time range
	 */
	public Object getSelectedItem()
	{		
		Object selectedItem = this.fRangeComboBox.getSelectedItem();
		if (selectedItem instanceof CustomHistoricalQuery)
		{
			return ((CustomHistoricalQuery)selectedItem).getQuery();
		}
		return this.fHistoricalQueryRangeSelection;
	}
	
	public void setSelectedIndex(int anIndex)
	{
		this.fRangeComboBox.setSelectedIndex(anIndex);
	}
	
	public int getSelectedIndex()
	{
		return this.fRangeComboBox.getSelectedIndex();
	}
	
	public JComboBox getComboBox()
	{
		return this.fRangeComboBox;
	}
	
	/**
	 * Check if selected range correlates to a custom range.
	 * Use this method to avoid using "Custom Range..." string directly
	 * 
	 * @param range
	 * @return true - if range is a custom range
	 */
	private boolean isCustomRange(HistoricalQueryRange range)
	{
		return (range.getNameKey().equalsIgnoreCase("HistoricalMetricControllerCustomRangeNoDotsMenuItemName"));
	}

	
	/**
	 * Used to listen to its own combo box. 
	 * Objects in combo box can be either Strings (ad hoc time ranges) or CustomHistoricalQuery wrappers
	 */
	@SuppressWarnings("boxing")
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() != this.fRangeComboBox)
		{
			return;
		}
		
		// An editable combo box fires "comboBoxEdited" and then "comboBoxChanged" for one Enter.
		// Only the second is handled, so typed text is parsed and any error dialog is shown once.
		if (e.getActionCommand().equals("comboBoxEdited"))
		{
			return;
		}
		
		Object selectedRangeObj = ((JComboBox) e.getSource()).getSelectedItem(); //customQuery or String
		selectedRangeObj = convertToRangeSelection(selectedRangeObj);//we need the selected range
		if (selectedRangeObj instanceof String)
		{
			//ad-hoc
			HistoricalQueryRange historicalQueryRange = parseQueryString((String)selectedRangeObj);
			if (historicalQueryRange == null)
			{
				// Invalid input, the error has already been shown
				return;
			}
			setHistoricalQueryRangeFromSelection(historicalQueryRange.getNameKey(), historicalQueryRange);
			fHistoricalQueryRangeSelection = historicalQueryRange;
		}
		else if (selectedRangeObj instanceof CustomHistoricalQuery)
		{//custom query or list query
			HistoricalQueryRange selectedRange = ((CustomHistoricalQuery)selectedRangeObj).getQuery();
			if (!selectedRange.isCustomRange())
			{//list query
				// This is an identity comparison. Reselecting the current list entry does nothing
				// and fires no event.
				if (selectedRange == fHistoricalQueryRangeSelection)
				{//its same as the previously selected query
					return;
				}
				setHistoricalQueryRangeFromSelection(selectedRange.getNameKey(), selectedRange);
				fHistoricalQueryRangeSelection = selectedRange;
			}
			else
			{
				// Run later to allow combo box to finish its current processing
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						fCustomRangeAction.actionPerformed(e);
					}
				});
			}
		}
	}

	/**
	 * Convert the selection from comboBox to the proper range object
	 */	
	private Object convertToRangeSelection(Object selectedRangeObj) 
	{
		// Text typed into the editor that equals the custom entry's display name, ignoring case,
		// is mapped to that entry. That way typing "Custom Range..." opens the dialog instead of
		// being parsed as a duration.
		if (!(selectedRangeObj instanceof String) || fCustomRangeIndex < 0)
			return selectedRangeObj; //something else besides "Custom Range..."
		String customRangeName = this.fRangeComboBox.getItemAt(fCustomRangeIndex).toString();
		if (!((String)selectedRangeObj).equalsIgnoreCase(customRangeName))
			return selectedRangeObj; //something other than "Custom Range..."
		return this.fRangeComboBox.getItemAt(fCustomRangeIndex);
	}

	/**
	 * Parse query string, display error dialog and return null if it is malformed
	 * @param queryString
	 * @return historicalQueryRange
	 */
	@SuppressWarnings("boxing")
	private HistoricalQueryRange parseQueryString(String queryString)
	{
		HistoricalQueryRange historicalQueryRange = null;

		// user can enter a number followed by a time unit (second, minute, hour or day, singular or plural)
		// The unit names are taken from the localized strings
		String formatRegex = "(\\d+)\\s*(" + 
							 fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerFrequencySecondLabel") + "|" +
							 fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerFrequencySecondsLabel") + "|" +
							 fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerFrequencyMinuteLabel") + "|" + 
							 fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerFrequencyMinutesLabel") + "|" +                        
							 fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerFrequencyHourLabel") + "|" +                        
							 fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerFrequencyHoursLabel") + "|" +     
							 fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerFrequencyDayLabel") + "|" +
							 fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerFrequencyDaysLabel") + ")";

		Pattern p      = Pattern.compile(formatRegex);
		// The input is lowercased before matching, so only lowercase localized unit labels can
		// match. matches() needs the whole string to fit, so leading or trailing text is rejected.
		Matcher m      = p.matcher(queryString.toLowerCase());
		
		if (m.matches())
		{
			String resolutionValue = m.group(1);
			String resolutionUnit  = m.group(2);
			// If the matched unit is in none of the label sets below, the factor stays at seconds.
			int resolutionFactor = 1000; // Assume seconds
			
			// Determine based on unit the sample resolution 
			if (HistoricalRangeTimeResolutionChooser.secondsLabels.contains(resolutionUnit))
			{
				resolutionFactor = 1000;
			}
			else if (HistoricalRangeTimeResolutionChooser.minutesLabels.contains(resolutionUnit))
			{
				resolutionFactor = 60000;
			}
			else if (HistoricalRangeTimeResolutionChooser.hoursLabels.contains(resolutionUnit))
			{
				resolutionFactor = 3600000;
			}
			else if (HistoricalRangeTimeResolutionChooser.daysLabels.contains(resolutionUnit))
			{
				resolutionFactor = 86400000;
			}

			// Rounding the duration to minutes
			int timeRangeDuration = Integer.parseInt(resolutionValue);
			// The cast to long comes before the multiply so "30 days" (30 * 86400000) does not
			// overflow int. Integer division truncates to whole minutes: "90 seconds" gives 90 *
			// 1000 / 60000 = 1, "30 seconds" gives 0, and "2 days" gives 2880.
			long timeDurationInMins = (long)timeRangeDuration * resolutionFactor / 60000L;
			
			// Inputs shorter than one minute are not rejected. They fall back to the
			// last-8-minutes range.
			if (timeDurationInMins == 0)
			{
				return HistoricalQueryRange.getLast8Minutes();
			}
			else if (!fHistoricalQueryRange.isLive() && (timeDurationInMins > 43200L))
			{
				// If the query is live, there is no max duration limit imposed
				// If the query is not live, it cannot be more than 30 days
				JOptionPane.showMessageDialog(fRangeComboBox.getParent(), Messages.getString("TimeRangeValidationErrorPrefix") + " " + queryString, Messages.getString("typeviewer.error.Title"), JOptionPane.ERROR_MESSAGE);
				return null;				
			}

			String menuKey = getDisplayForExtendedRange(timeDurationInMins);
			historicalQueryRange = HistoricalQueryRange.getLastNMinutesWithDefaultFrequency(timeDurationInMins, menuKey);
		}
		else
		{
			JOptionPane.showMessageDialog(fRangeComboBox.getParent(), Messages.getString("TimeRangeValidationErrorPrefix") + " " + queryString, Messages.getString("typeviewer.error.Title"), JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return historicalQueryRange;
	}

	protected void setHistoricalQueryRangeFromSelection(String rangeName, HistoricalQueryRange selectedRange)
	{
		// fDefaultSelectionKey may be null here. For the "all time" chooser, live and custom
		// selections are stored as they are, without absolute conversion.
		if ("ITTLimitToAllTimeText".equals(fDefaultSelectionKey) 
			&& (selectedRange.isLive() || selectedRange.isCustomRange()))
		{
			setHistoricalQueryRange(selectedRange);
			return;
		}
		
		HistoricalQueryRange newRange = selectedRange;
		HistoricalQueryRange oldRange = getHistoricalQueryRange();
		if (!fShouldCreateLiveQuery)
		{
			// When no live query is wanted, the selection becomes an absolute range ending at the
			// current clock time. A locked frequency keeps the previous range's frequency.
			newRange = HistoricalQueryRange.computeNewAbsoluteRange(rangeName, selectedRange, oldRange, ClockManager.currentTimeMillis(), selectedRange.getFrequency());
			if (isFrequencyLocked())
			{
				newRange = new HistoricalQueryRange(newRange.getStartCookie(), newRange.getStartTime(), newRange.getEndCookie(), newRange.getEndTime(), newRange.getNameKey(),false,oldRange.getFrequency());
			}
			newRange.setFrequencyLocked(isFrequencyLocked());
		}
		else
		{
			long duration = selectedRange.getDurationMinutes();
			duration = (duration != 0) ? duration : 8L;
			// With fewer than 2 data points at the current frequency, use a period of
			// half the duration so that the range yields 2 data points
			int noOfDataPoints = (int)(duration*60)/fHistoricalQueryRange.getFrequency().getPeriodInSeconds(); 
			if (noOfDataPoints < 2)
			{
				selectedRange = HistoricalQueryRange.getLastNMinutesWithFrequency((int)selectedRange.getDurationMinutes(),Frequency.getFrequencyInSeconds(duration*30));
			}
			newRange = HistoricalRangeTimeControl.createExtendedLiveQuery(selectedRange);
			if (isFrequencyLocked())
			{
				// A locked frequency keeps the old period only when it still yields at least 2
				// points. Otherwise it uses the half-duration period computed above.
				newRange = new HistoricalQueryRange(newRange.getStartCookie(), newRange.getStartTime(), newRange.getEndCookie(), newRange.getEndTime(), newRange.getNameKey(),false,noOfDataPoints>=2?oldRange.getFrequency():Frequency.getFrequencyInSeconds(duration*30));
			}
			newRange.setFrequencyLocked(isFrequencyLocked());
		}
		setHistoricalQueryRange(newRange);
	}

	public void setSelectionFromHistoricalQueryRange(HistoricalQueryRange historicalQueryRange)
	{
		if (historicalQueryRange != this.fHistoricalQueryRangeSelection)
		{
			HistoricalQueryRange selectedRange = historicalQueryRange;
			//update the combo box
			
			if (historicalQueryRange.isCustomRange())
			{
				// The listener is detached while a custom range is selected programmatically.
				// Otherwise the selection change would reach actionPerformed and open the custom
				// range dialog again.
				fRangeComboBox.removeActionListener(this);
			}
			fRangeComboBox.setSelectedItem(new CustomHistoricalQuery(selectedRange));
			if (selectedRange.getFrequency() != historicalQueryRange.getFrequency())
			{
				setFrequency(historicalQueryRange.getFrequency());
			}
			if (historicalQueryRange.isCustomRange())
			{
				fRangeComboBox.addActionListener(this);
			}
			//update the selected range obj
			this.fHistoricalQueryRangeSelection = ((CustomHistoricalQuery)this.fRangeComboBox.getSelectedItem()).getQuery();
		}
	}
	
	public void resetHistoricalQueryRange()
	{	
		HistoricalQueryRange range = this.fHistoricalQueryRange;
		// Only non-live, non-custom ranges are reset. The range is rebuilt with the same duration
		// and default frequency, pinned to the current clock, and unlocked.
		if (!range.isLive() && !range.isCustomRange())
		{
			String menuKey = getDisplayForExtendedRange(fHistoricalQueryRange);
			long durationInMins = range.getDurationMinutes();
			
			if (durationInMins == HistoricalQueryRange.getLast8Minutes().getDurationMinutes())
			{
				// A last-8-minutes duration is rebuilt from these fixed values and the default
				// system frequency, rather than through getLastNMinutesWithDefaultFrequency.
				range = new HistoricalQueryRange(32,-495000L,31,0L,HistoricalQueryRange.getLast8Minutes().getNameKey(),false,Frequency.kDefaultSystemFrequency);
			}
			else
			{
				range = HistoricalQueryRange.getLastNMinutesWithDefaultFrequency(range.getDurationMinutes(), menuKey);
			}
			this.fHistoricalQueryRange = HistoricalQueryRange.convertRelativeQueryRangeToAbsolute(range, ClockManager.currentTimeMillis(), range.getFrequency());
			setFrequencyLocked(false);
			// setFrequencyLocked(false) above may already have fired an event through
			// setHistoricalQueryRange, so listeners can be notified twice.
			fireHistoricalRangeEvent();
		}		
	}
	
	/**
	 * Executed with "Custom Range..." option is selected.
	 * Displays the "Custom Historical Query Range" dialog.
	 */	
    private class CustomHistoricalQueryRangeAction extends AbstractAction
    {
        private static final long serialVersionUID = 7164343233819177895L;
        
        @SuppressWarnings("boxing")
        public void actionPerformed(ActionEvent e)
        {
            HistoricalQueryRange queryRange = fHistoricalQueryRange;
            Object selectedRangeObj = ((JComboBox) e.getSource()).getSelectedItem(); //custom query object
            selectedRangeObj = convertToRangeSelection(selectedRangeObj);//we need the range
            HistoricalQueryRange selectedRange = ((CustomHistoricalQuery)selectedRangeObj).getQuery();
            
            // A null or live current range cannot seed the dialog. It is replaced by the last 8
            // minutes pinned to absolute times at the current clock.
            if (queryRange == null || queryRange.isLive())
			{
				selectedRange = HistoricalQueryRange.getLast8Minutes();
				queryRange = HistoricalQueryRange.convertRelativeQueryRangeToAbsolute(selectedRange, ClockManager.currentTimeMillis());
			}

            // The dialog reads the initial range from an attribute of a placeholder figure
            Figure fakeFigure = new RoundRectangleFigure();
            fakeFigure.setAttribute("HistoricalQueryRange", queryRange);
            HistoricalQueryRangeDialog dialog = new HistoricalQueryRangeDialog(fGenericServices, HistoricalRangeChooser.this, 
            		fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(
                    "HistoricalMetricControllerCustomRangeNoDotsMenuItemName"), fakeFigure);
                        
            dialog.display();
            
            
			// On cancel, a previous non-custom, non-live selection is restored. If the current
			// range is live, the first entry is selected instead.
			if(!dialog.accepted())
			{
				if(!isCustomRange(fHistoricalQueryRangeSelection) && !fHistoricalQueryRange.isLive())
				{
					fRangeComboBox.setSelectedItem(new CustomHistoricalQuery(fHistoricalQueryRangeSelection));
				}
				else if(fHistoricalQueryRange.isLive())
				{
					fRangeComboBox.setSelectedItem(fRangeComboBox.getItemAt(0));
				}
                return;
			}
			
			KeyValuePair[] pairs = (KeyValuePair[])dialog.getProduction();
			// selectedRange now holds the range shown before the dialog. With a locked frequency,
			// the accepted range keeps that range's frequency.
			selectedRange = queryRange;
			queryRange = (HistoricalQueryRange) pairs[0].getValue();
			// Marks the selection as custom, so a later cancel does not try to restore a list
			// entry.
			fHistoricalQueryRangeSelection = HistoricalQueryRange.getCustom8Minutes();
			if (isFrequencyLocked()) {
				queryRange = new HistoricalQueryRange(queryRange.getStartCookie(), queryRange.getStartTime(), queryRange.getEndCookie(), queryRange.getEndTime(), queryRange.getNameKey(),false,selectedRange.getFrequency());
			}
			queryRange.setFrequencyLocked(isFrequencyLocked());
			setHistoricalQueryRange(queryRange);
			//the selected item should already be the "Custom Range..."
			fRangeComboBox.requestFocusInWindow();
        }
    }
	
    public class ResetTimeRangeAction extends AbstractAction
    {
    	private static final long serialVersionUID = -4023102389157645715L;

    	public ResetTimeRangeAction()
	    {
	    	super(""); //$NON-NLS-1$
			Icon icon = fGenericServices.IGenericServices_getImageBroker().getImageIcon("ResetIcon"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.SHORT_DESCRIPTION,  fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerResetLabel"));
			// Computed once, from the selection at construction time. The combo box must already
			// be filled, so this action is created after initUI.
			setEnabled(!((HistoricalQueryRange)HistoricalRangeChooser.this.getSelectedItem()).isCustomRange() &&
					   !((HistoricalQueryRange)HistoricalRangeChooser.this.getSelectedItem()).isLive());
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
		    resetHistoricalQueryRange();
		}
	}

	public void addActionListener(ActionListener l)
	{
		fRangeComboBox.addActionListener(l);
	}	

	public void addHistoricalRangeListener(IHistoricalRangeListener l)
	{
		this.fHistoricalRangeListeners.add(IHistoricalRangeListener.class, l);
	}
	
	public void removeHistoricalRangeListener(IHistoricalRangeListener l)
	{
		this.fHistoricalRangeListeners.remove(IHistoricalRangeListener.class, l);
	}

	protected void fireHistoricalRangeEvent()
	{
		// Guaranteed to return a non-null array
		Object[] listeners = this.fHistoricalRangeListeners.getListenerList();
		// EventListenerList stores pairs of class and listener. Walking backwards by 2 notifies
		// the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) 
		{
			if (listeners[i] != IHistoricalRangeListener.class) 
			{
				continue;
			}
			IHistoricalRangeListener listener = (IHistoricalRangeListener)listeners[i+1];
			listener.setHistoricalRange(this.fHistoricalQueryRange);
		}
	}
	
	public HistoricalQueryRange getHistoricalQueryRange()
	{
		return fHistoricalQueryRange;
	}

	public void setHistoricalQueryRange(HistoricalQueryRange historicalQueryRange)
	{
		// A null argument is always normalized, to the into-the-future range. A range equal to the
		// current one is ignored and fires no event.
		if (historicalQueryRange == null || !historicalQueryRange.equals(fHistoricalQueryRange))
		{
			normalizeHistoricalQueryRange(historicalQueryRange);
			
			setSelectionFromHistoricalQueryRange(this.fHistoricalQueryRange);
			
			fireHistoricalRangeEvent();
		}
	}
	
	@SuppressWarnings("boxing")
	public void setFrequency(Frequency frequency)
	{
		// This is an identity comparison of Frequency objects. Only fHistoricalQueryRange changes;
		// the combo box selection is left as it is.
		if (frequency != fHistoricalQueryRange.getFrequency())
		{			
			HistoricalQueryRange historicalQueryRange = new HistoricalQueryRange(fHistoricalQueryRange.getStartCookie(),fHistoricalQueryRange.getStartTime(),fHistoricalQueryRange.getEndCookie(),fHistoricalQueryRange.getEndTime(),fHistoricalQueryRange.getNameKey(),false,frequency);
			fHistoricalQueryRange = historicalQueryRange;
			fireHistoricalRangeEvent();
		}
	}
	
	private class CellRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = -5361095608614276457L;
		
		public CellRenderer()
		{
		}

		@SuppressWarnings("boxing")
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);			
			CustomHistoricalQuery range = (CustomHistoricalQuery) value;
			
			//message can be from localized key defined from properties or local
			String displayValue;
			
			// The entry is matched by identity, so only the instance returned by
			// getIntoTheFutureWithLastHistory is shown with the default selection label.
			if (range.getQuery() == HistoricalQueryRange.getIntoTheFutureWithLastHistory())
			{
				displayValue = HistoricalRangeChooser.this.fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(HistoricalRangeChooser.this.fDefaultSelectionKey);          
			}
			else
			{
				//metric/group/attribute query name can be a non-localized string
				//the other default queries are localized
				displayValue = HistoricalRangeChooser.this.fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(((CustomHistoricalQuery)value).getQuery().getNameKey());
			}
			setText(displayValue);		        	
			return this;
		}
	}

	public ResetTimeRangeAction getResetTimeRangeAction()
	{
		return fResetTimeRangeAction;
	}

	/**
	 * Returns whether the frequency across the historical query range is locked or not.
	 * If frequency is locked other components like the metric table are not allowed to
	 * change the frequency and the chart display.
	 * 			
	 * @return If the frequency is locked
	 */
	public boolean isFrequencyLocked() 
	{
		return fHistoricalQueryRange.isFrequencyLocked();
	}

	/**
	 * Sets the historical query range frequency to be locked or unlocked.
	 * 
	 * @param isFrequencyLocked Whether frequency is locked or not.
	 */
	public void setFrequencyLocked(boolean isFrequencyLocked)
	{
		if (fHistoricalQueryRange.isFrequencyLocked() != isFrequencyLocked)
		{
			HistoricalQueryRange newRange = (HistoricalQueryRange)fHistoricalQueryRange.clone();
			newRange.setFrequencyLocked(isFrequencyLocked);
			setHistoricalQueryRange(newRange);
		}
	}

	/**
	 * Set the flag which determines whether a live query should be 
	 * generated for a selected range or not.
	 * 
	 * @param shouldCreateLiveQuery Whether live query should or should not be generated.
	 * 
	 */
	public void setShouldCreateLiveQuery(boolean shouldCreateLiveQuery)
	{
		this.fShouldCreateLiveQuery = shouldCreateLiveQuery;
			
		if (shouldCreateLiveQuery)
		{
			this.fRangeComboBox.removeItem(new CustomHistoricalQuery(HistoricalQueryRange.getCustom8Minutes()));
			fCustomRangeIndex = -1;
		}
		else
		{
			fCustomRangeIndex = this.fRangeComboBox.getItemCount();
			this.fRangeComboBox.addItem(new CustomHistoricalQuery(HistoricalQueryRange.getCustom8Minutes()));
		}
	}
	
	/**
	 * Returns display value for a given timeDuration
	 * @param timeDurationInMins
	 * @return
	 */
	public static long getDisplayValue(long timeDurationInMins)
	{
		long timeRangeValue = timeDurationInMins * 60L; //in seconds
		long resolutionValue;
		
		// Picks the largest unit that divides evenly. 90 minutes is 5400 s, which gives 90
		// (minutes); 120 gives 2 (hours); 2880 gives 2 (days). The input is whole minutes, so the
		// seconds branch is never reached.
		if ((timeRangeValue % DAY_DURATION_SECONDS) == 0)
		{ 
			//represented in days
			resolutionValue = timeRangeValue / DAY_DURATION_SECONDS; 
		}
		else if ((timeRangeValue % HOUR_DURATION_SECONDS) == 0)
		{ 
			//represented in hours
			resolutionValue = timeRangeValue / HOUR_DURATION_SECONDS; 
		}
		else if ((timeRangeValue % MINUTE_DURATION_SECONDS) == 0)
		{ 
			//represented in minutes
			resolutionValue = timeRangeValue / MINUTE_DURATION_SECONDS; 
		}
		else
		{
			resolutionValue = timeRangeValue;
		}
		return resolutionValue;
	}
	
	/**
	 * Returns display key for a given timeDuration
	 * @param timeDurationInMins
	 * @return
	 */
	@SuppressWarnings("boxing")	
	public static String getDisplayLabelKey(long timeDurationInMins)
	{
		long timerRangeValue = timeDurationInMins * 60L; //in seconds
		String labelKey;

		// Must stay in step with getDisplayValue. The singular key is used only when the count is
		// exactly 1.
		if ((timerRangeValue % DAY_DURATION_SECONDS) == 0)
		{ 
			//represented in days
			labelKey = ((timerRangeValue/DAY_DURATION_SECONDS) == 1L) ? "HistoricalMetricControllerFrequencyDayLabel" : "HistoricalMetricControllerFrequencyDaysLabel";
		}
		else if ((timerRangeValue % HOUR_DURATION_SECONDS) == 0)
		{ 
			//represented in hours
			labelKey = ((timerRangeValue/HOUR_DURATION_SECONDS) == 1L) ? "HistoricalMetricControllerFrequencyHourLabel" : "HistoricalMetricControllerFrequencyHoursLabel";
		}
		else if ((timerRangeValue % MINUTE_DURATION_SECONDS) == 0)
		{ 
			//represented in minutes
			labelKey = ((timerRangeValue/MINUTE_DURATION_SECONDS) == 1L) ? "HistoricalMetricControllerFrequencyMinuteLabel" : "HistoricalMetricControllerFrequencyMinutesLabel";
		}
		else
		{
			labelKey = (timerRangeValue == 1L) ? "HistoricalMetricControllerFrequencySecondLabel" : "HistoricalMetricControllerFrequencySecondsLabel";
		}
		return labelKey;
	}
	
	/**
	 * Get the localized string for extended historical range
	 * Using this, it is easier to handle internationalized resolution values
	 * @param historicalQueryRange
	 * @return
	 */
	@SuppressWarnings("boxing")
	private String getDisplayForExtendedRange(HistoricalQueryRange historicalQueryRange)
	{
		return getDisplayForExtendedRange(historicalQueryRange.getDurationMinutes());
	}

	@SuppressWarnings("boxing")
	private String getDisplayForExtendedRange(long timeRange)
	{
		String labelKey = getDisplayLabelKey(timeRange);
		int value = (int) getDisplayValue(timeRange);
		String timeUnit = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(labelKey);
		StringBuffer buffer = new StringBuffer();
		// First letter is capitalized
		buffer.append(Character.toUpperCase(timeUnit.charAt(0))).append(timeUnit.toCharArray(), 1, timeUnit.length()-1);
		// resolution value and unit are appended to generate query name
		return value + " " + buffer.toString();
	}
	/**	
	 * Wrapper class for HistoricalQueryRange. 
	 * It is created to handle customRanges differently than actionable ranges. Customs ranges are
	 * "displayed" in this context as "Custom Range..." in the combo box, while actionable ranges are
	 * displayed based on respect to their values in a different language.
	 * Hence, few of the wrapper functions such as toString, equals and hashCode are overriden.
	 *  
	 */
	private class CustomHistoricalQuery
	{
		private HistoricalQueryRange historicalQueryRange;
		
		public CustomHistoricalQuery(HistoricalQueryRange historicalQueryRange)
		{
			this.historicalQueryRange = historicalQueryRange;			
		}
		
		@Override
		public int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			// Equality includes the owning chooser and the wrapped range. removeItem in
			// setShouldCreateLiveQuery finds the custom entry through this, not by identity.
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((historicalQueryRange == null) ? 0 : historicalQueryRange.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) 
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CustomHistoricalQuery other = (CustomHistoricalQuery) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (historicalQueryRange == null) {
				if (other.historicalQueryRange != null)
					return false;
			} else if (!historicalQueryRange.equals(other.historicalQueryRange))
				return false;
			return true;
		}

		private HistoricalRangeChooser getOuterType()
		{
			return HistoricalRangeChooser.this;
		}

		/**
		 * Return the display name of range. 
		 * Execute logic based on actionable ranges and custom ranges.
		 * 1. Lookup for extended range and return based on formatting using timeChooser logic
		 * 2. For custom ranges return customRange string
		 * 3. For actionable ranges (last minute etc) use locale resource bundle
		 */
		@SuppressWarnings("boxing")
		@Override
		public String toString()
		{
			// This text is what the editable combo box shows and what convertToRangeSelection
			// compares typed text against. A null range, the into-the-future range or a zero
			// duration falls back to the default label.
			String str = null;
			if (this.historicalQueryRange != null 
					&& (this.historicalQueryRange != HistoricalQueryRange.getIntoTheFutureWithLastHistory())
					&& this.historicalQueryRange.getDurationMinutes() != 0)
			{
				if ("HistoricalMetricControllerExtendedRangeString".equals(this.historicalQueryRange.getNameKey()))
				{
					//extended range
					str = HistoricalRangeChooser.this.getDisplayForExtendedRange(historicalQueryRange);
				}
				//Custom and intoFutureHistory should not be considered here
				else if (this.historicalQueryRange.isCustomRange())
				{
					str = HistoricalRangeChooser.this.fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(this.historicalQueryRange.getNameKey());
				}
				else
				{
					str =HistoricalRangeChooser.this.getDisplayForExtendedRange(this.historicalQueryRange);
				}
			}
			else
			{
				if (HistoricalRangeChooser.this.fDefaultSelectionKey.equals("ITTLimitToAllTimeText"))
				{
					str = HistoricalRangeChooser.this.fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(HistoricalRangeChooser.this.fDefaultSelectionKey);
				}
				else
				{
					str = HistoricalRangeChooser.this.fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(HistoricalQueryRange.getLast8Minutes().getNameKey());
				}
			}
			return str;
		}
		
		public HistoricalQueryRange getQuery()
		{
			return this.historicalQueryRange;
		}
	}
}
