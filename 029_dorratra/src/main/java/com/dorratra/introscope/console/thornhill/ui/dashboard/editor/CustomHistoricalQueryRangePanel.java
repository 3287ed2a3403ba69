/*
 * Edits the "HistoricalQueryRange" attribute of a dashboard figure as a custom start and end pair,
 * each chosen with a month calendar and a short-format time field. The outer panel wraps a
 * CustomDateRangePanel that keeps the range in fStartDate and fEndDate. editQueryRange loads those
 * dates from a range, updateCustomRangeGUI pushes them into the widgets, and saveSelected pulls
 * the widget values back. IValidatable_validate calls saveSelected before checking the range, and
 * getProperties turns the stored dates into a new HistoricalQueryRange, so widget edits reach the
 * returned property once saveSelected has run. Swing actions and enable/disable calls switch
 * whether the inner panel accepts input.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.standbysoft.component.date.event.DateSelectionAdapter;
import com.standbysoft.component.date.event.DateSelectionEvent;
import com.standbysoft.component.date.swing.JDateComponent;
import com.standbysoft.component.date.swing.JDateField;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.properties.KCoreErrorMessagesKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.datepicker.WilyMonthView;
import com.dorratra.ui.swing.datepicker.WilyMonthViewUI;
import com.dorratra.ui.swing.datepicker.WilyMonthYearUI;
import com.dorratra.ui.vpat.Messages;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class CustomHistoricalQueryRangePanel extends ADataViewingWidgetPropertyPanel {
    

    /**
     * Holds the editable range; property reads, validation and the enable/disable actions are all
     * delegated to it.
     */
    private CustomDateRangePanel fCustomPanel;
    
    /**
     * Order matters: buildUI creates the inner panel with editing disabled, and editQueryRange
     * then re-enables it and loads the figure's range. The attribute must be a
     * HistoricalQueryRange, because its cookies are read directly.
     */
    public CustomHistoricalQueryRangePanel(IGenericServices genericServices, Component parentComponent, Figure originalFigure) {
        super(genericServices, parentComponent, originalFigure);

        
        buildUI();
        
        editQueryRange((HistoricalQueryRange) originalFigure.getAttribute("HistoricalQueryRange"));
        
    }

    
    private void buildUI() {
    
        setLayout(new BorderLayout());
        
        // The inner panel is seeded from the same attribute, but its constructor shows a default
        // one-day range; the real values arrive when the outer constructor calls editQueryRange
        // afterwards.
        fCustomPanel = new CustomDateRangePanel((HistoricalQueryRange)getOriginalFigure().getAttribute("HistoricalQueryRange"));
        fCustomPanel.disableCustomDateRangeEditing();
        
        add(fCustomPanel, BorderLayout.EAST);
        setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
    }

    
    @Override
    public String getLocalizedTitle() {
        return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogHistoricalRangeTabName");
    }
    

    /**
     * Returns a single pair keyed "HistoricalQueryRange", whose value is built from the inner
     * panel's stored dates rather than read live from the widgets.
     */
    @Override
    public KeyValuePair[] getProperties() {
        KeyValuePair pair = new KeyValuePair("HistoricalQueryRange", buildQueryRangeFromSelection());
        return new KeyValuePair[] {pair};
    }
    
    @Override
    public boolean canEditProperty(String property) {
        // Only that one key is editable here; a null property throws NullPointerException from
        // equals.
        return property.equals("HistoricalQueryRange");
    }

    private HistoricalQueryRange buildQueryRangeFromSelection() {
        HistoricalQueryRange answer = null;
        answer = fCustomPanel.buildQueryRangeFromSelection();
        return answer;
    }

    /**
     * Re-enables the inner panel (no effect if it is already enabled), then loads hq into its
     * stored dates and widgets.
     */
    private void editQueryRange(HistoricalQueryRange hq) {
        fCustomPanel.enableCustomDateRangeEditing();
        fCustomPanel.editQueryRange(hq);
    }

    /**
     * Swing action whose label is localized from nameKey; firing it turns off editing in the inner
     * panel.
     */
    public class DisableCustomRangePanelAction extends AbstractAction {
        
        public DisableCustomRangePanelAction(String nameKey){
            super(getStringLocalizer().IStringLocalizer_getLocalizedString(nameKey));
        }
        
        
        @Override
        public void actionPerformed(ActionEvent ev) {
            fCustomPanel.disableCustomDateRangeEditing();
        }
    }
    
    /**
     * Counterpart of DisableCustomRangePanelAction; firing it turns inner-panel editing back on.
     */
    public class EnableCustomRangePanelAction extends AbstractAction {
        
        public EnableCustomRangePanelAction(String nameKey){
            super(getStringLocalizer().IStringLocalizer_getLocalizedString(nameKey));
        }
        
        
        @Override
        public void actionPerformed(ActionEvent ev) {
            fCustomPanel.enableCustomDateRangeEditing();
        }
    }
    
    /**
     * Owns the range state in fStartDate and fEndDate and the two calendar/time pairs that display
     * it.
     */
    public class CustomDateRangePanel extends JPanel
    implements
    KCoreCommonStringsKeys,
    KThornhillUserInterfaceConstants,
    KCoreErrorMessagesKeys

    {
        private static final String kTitleKey            = "Date_Range_Dialog_Title"                ;
        private static final String kDurationTitleKey    = "Date_Range_Dialog_Duration"             ;
        private static final String kSetTitleKey         = "Date_Range_Dialog_Set"                  ;
        private static final String kStartingDateTitleKey = "Date_Range_Dialog_Starting_Date"          ;
        private static final String kEndingDateTitleKey  = "Date_Range_Dialog_Ending_Date"           ;
        private static final String kSetToPresentLabelKey = "Date_Range_Dialog_Set_To_Present"        ;
        private static final String kErrorTitleKey = "Date_Range_Dialog_Error_Title"; 
        private static final String kInvalidRangeErrorKey = "Date_Range_Dialog_Invalid_Range_Error"; 
        private static final String kDateInFutureErrorKey = "Date_Range_Dialog_Date_In_Future_Error"; 
        private static final String kDatePreEpochErrorKey = "Date_Range_Dialog_Date_Pre_Epoch_Error"; 
        
        
        
        /**
         * Stored range ends: updateCustomRangeGUI copies them into the widgets, and saveSelected
         * copies the widget values back into them.
         */
        private Date fStartDate;
        private Date fEndDate;
        /**
         * Date(0) is the lower bound checked in IValidatable_validate.
         */
        private final Date fEpochDate = new Date( 0 );
        private WilyMonthView startCalendar;
        private WilyMonthView endCalendar;
        /**
         * Mirrors the last enable/disable request so that repeated calls do nothing; it starts
         * true, so the first disable takes effect.
         */
        private boolean fIsEnabled;
        private JDateField startTimeChooser;
        private JDateField endTimeChooser;        
        /**
         * Set when the matching calendar gains focus and cleared when the time field then gains
         * it; a time field gaining focus while its flag is false hands focus back to the previous
         * component. Both flags start false.
         */
        private boolean trackStartTimeFieldFocus;
        private boolean trackEndTimeFieldFocus = false;
        
        public CustomDateRangePanel(HistoricalQueryRange historicalQueryRange) {
            super();
            fIsEnabled = true;
            
            // The default range is the day before the current clock time: with the clock at 10:00,
            // end is 10:00 today and start is 10:00 yesterday, because Calendar.add with
            // DAY_OF_MONTH -1 also rolls back across month boundaries.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ClockManager.currentTimeMillis());
            fEndDate = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            fStartDate = calendar.getTime();
            // The widgets must exist before updateCustomRangeGUI writes the dates into them; it
            // shows these default dates, not those of historicalQueryRange.
            buildCustomRangeGUI();
            updateCustomRangeGUI(historicalQueryRange);
            
            
        }
        
        
        private void buildCustomRangeGUI() {
            
            JLabel startLabel = new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString(kStartingDateTitleKey));
            JLabel endLabel  = new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString(kEndingDateTitleKey));
            setLayout(new BorderLayout());
        
            // One row with as many columns as components added, so the start and end halves sit
            // side by side at equal width.
            JPanel configPanel = new JPanel(new GridLayout(1,0));
            
            // These delegate class names are registered in UIManager before the month views below
            // are constructed, and they stay registered for later lookups as well.
            UIManager.put( "MonthViewUI", WilyMonthViewUI.class.getName() );
            UIManager.put( "MonthUI",     WilyMonthYearUI.class.getName() );
            
            // create a date/time selection field containing the date/time chosen for the start of the
            // date range
            startTimeChooser = new JDateField();
            startTimeChooser.setDateFormat(DateFormat.getTimeInstance(DateFormat.SHORT));

            // also create a date/time selection field containing the date/time chosen for the end of the
            // date range
            endTimeChooser = new JDateField();
            endTimeChooser.setDateFormat(DateFormat.getTimeInstance(DateFormat.SHORT));

            // Each month view is given its own time field along with the clock manager, pairing
            // the calendar with the field shown below it.
            startCalendar  = new WilyMonthView( ClockManager.getDefault(), startTimeChooser );
            endCalendar    = new WilyMonthView( ClockManager.getDefault(), endTimeChooser );
                        
            JPanel startRangePanel = new JPanel(new BorderLayout());
            startRangePanel.add(startLabel, BorderLayout.NORTH);
            startRangePanel.add(getDateTimeSelectionPanel(startCalendar, startTimeChooser, startLabel.getText()), BorderLayout.CENTER);
            
            // tracks focus coming from the calendar so the time field can tell whether to pass focus back
            startCalendar.addFocusListener(new FocusAdapter() {
              @Override
              public void focusGained(FocusEvent e) {
                  trackStartTimeFieldFocus = true;
              }
            });
            
            startTimeChooser.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // getAccessibleContext here resolves to the CustomDateRangePanel's context;
                    // the name is cleared and then set to the localized title built from the
                    // field's current text.
                    getAccessibleContext().setAccessibleName("");
                    getAccessibleContext().setAccessibleName(Messages.getString("CustomRange.Time.Title", ((JDateField)e.getSource()).getText()));
                    // A focus gain right after the calendar (flag true) keeps focus here and
                    // clears the flag. Any other gain, such as one arriving from a later
                    // component, moves focus back one step and sets the flag, so the next arrival
                    // stays.
                    if(trackStartTimeFieldFocus)
                      trackStartTimeFieldFocus = false;
                    else {
                      FocusManager.getCurrentManager().focusPreviousComponent();
                      trackStartTimeFieldFocus = true;
                    }
                }
              });
            
            JPanel endRangePanel = new JPanel(new BorderLayout());
            endRangePanel.add(endLabel, BorderLayout.NORTH);
            endRangePanel.add(getDateTimeSelectionPanel(endCalendar, endTimeChooser, endLabel.getText()), BorderLayout.CENTER);
            
            // tracks focus coming from the calendar so the time field can tell whether to pass focus back
            endCalendar.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    trackEndTimeFieldFocus = true;
                }
              });
              
            // Same focus and accessible-name handling as the start field, using
            // trackEndTimeFieldFocus.
            endTimeChooser.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
              getAccessibleContext().setAccessibleName("");
              getAccessibleContext().setAccessibleName(Messages.getString("CustomRange.Time.Title", ((JDateField)e.getSource()).getText()));
              if(trackEndTimeFieldFocus)
                trackEndTimeFieldFocus = false;
              else {
                FocusManager.getCurrentManager().focusPreviousComponent();
                trackEndTimeFieldFocus = true;
              }
            }
          });
            
            // Inner edges get 12 pixels and outer edges 6, which leaves a 24-pixel gap between the
            // two halves.
            startRangePanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 12));
            endRangePanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 6));

            configPanel.add(startRangePanel);
            configPanel.add(endRangePanel);
            
            add(configPanel, BorderLayout.CENTER);

        }
        
        /**
         * Stacks the calendar over the time field and names the wrapper with the label text for
         * accessibility. It also updates the panel's accessible name whenever the time selection
         * changes.
         */
        private Component getDateTimeSelectionPanel(JDateComponent calendar, JDateComponent time, String text) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.getAccessibleContext().setAccessibleName(text);
            panel.add(calendar, BorderLayout.CENTER);
            panel.add(time, BorderLayout.SOUTH);
            time.setFocusable(true);
            // e.getSource() is cast to JDateField, so time must be a JDateField, which both
            // callers pass.
            time.addDateSelectionListener(new DateSelectionAdapter() {
              @Override
              public void dateSelectionChanged(DateSelectionEvent e) {
                getAccessibleContext().setAccessibleName(Messages.getString("CustomRange.Time.Title", ((JDateField)e.getSource()).getText()));
              }
            });
            return panel;
        }
        
        /**
         * Writes fStartDate into the start calendar and time field, and fEndDate into the end
         * pair; the argument is not read, so callers set the fields first.
         */
        private void updateCustomRangeGUI(HistoricalQueryRange historicalQueryRange) {
            
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fStartDate);
            startCalendar.setSelectedDate(calendar.getTime());
            startTimeChooser.setSelectedDate(calendar.getTime());
            
            calendar = Calendar.getInstance();
            calendar.setTime(fEndDate);
            endCalendar.setSelectedDate(calendar.getTime());
            endTimeChooser.setSelectedDate(calendar.getTime());

        }
        
        /**
         * Merges each calendar's day with its time field's clock: a calendar Date at 00:00:00 plus
         * a time field reading 14:30:00 yields that day at 14:30:00. Milliseconds come from the
         * calendar's Date, since only HOUR_OF_DAY, MINUTE and SECOND are copied.
         */
        private void saveSelected() {
          fStartDate = startCalendar.getSelectedDate();
          Calendar tc = Calendar.getInstance();
          tc.setTime(fStartDate);
          Calendar timec = Calendar.getInstance();
          timec.setTime(startTimeChooser.getSelectedDate());
          tc.set(Calendar.HOUR_OF_DAY, timec.get(Calendar.HOUR_OF_DAY));
          tc.set(Calendar.MINUTE, timec.get(Calendar.MINUTE));
          tc.set(Calendar.SECOND, timec.get(Calendar.SECOND));
          fStartDate = tc.getTime();
          
          fEndDate = endCalendar.getSelectedDate();
          tc = Calendar.getInstance();
          tc.setTime(fEndDate);
          timec = Calendar.getInstance();
          timec.setTime(endTimeChooser.getSelectedDate());
          tc.set(Calendar.HOUR_OF_DAY, timec.get(Calendar.HOUR_OF_DAY));
          tc.set(Calendar.MINUTE, timec.get(Calendar.MINUTE));
          tc.set(Calendar.SECOND, timec.get(Calendar.SECOND));
          fEndDate = tc.getTime();
        }
        
        /**
         * saveSelected runs first so the checks see the widget values rather than stale fields; it
         * overwrites both stored dates even when a check then fails. The checks run in order
         * (ordering, then future, then epoch), and the first failure is thrown.
         */
        public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
            // the start time must be before the end time
            saveSelected();
            // before is strict, so a start equal to the end (both 09:00, say) fails as an invalid
            // range.
            if ( !fStartDate.before( fEndDate ) ) {
                throw new ValidationException(new SimpleLocalizableMessage(kInvalidRangeErrorKey));
            }
  
            // neither time may be in the future
            if ( fStartDate.getTime() > ClockManager.currentTimeMillis() || fEndDate.getTime() > ClockManager.currentTimeMillis() ) {
                throw new ValidationException(new SimpleLocalizableMessage(kDateInFutureErrorKey));
            }
            
            // both dates must not be before the unix epoch (midnight GMT on 1/1/1970)
            if ( fStartDate.before( fEpochDate ) || fEndDate.before( fEpochDate ) ) {
                // Reached only after the ordering and future checks pass; a start one second
                // before Date(0) has getTime -1000 and fails here.
                throw new ValidationException(new SimpleLocalizableMessage(kDatePreEpochErrorKey));
            }
        }
        
        /**
         * Both cookies are 33, the value editQueryRange treats as holding stored times, so a range
         * built here reloads with its exact start and end millis. The menu-item key and false are
         * fixed arguments.
         */
        public HistoricalQueryRange buildQueryRangeFromSelection() {
            return new HistoricalQueryRange(
                    33,
                    fStartDate.getTime(),
                    33,
                    fEndDate.getTime(),
                    "HistoricalMetricControllerCustomRangeNoDotsMenuItemName",
                    false);
            
        }
        
        /**
         * Each end uses its stored time when its cookie is 33; otherwise the range computes that
         * end from the current clock time.
         */
        public void editQueryRange(HistoricalQueryRange range) {
            
            // -1 marks the clock as not yet read; it is read at most once, so when both ends are
            // computed they share one instant.
            long now = -1;
            long startMillis;
            if (range.getStartCookie() == 33) {
                startMillis = range.getStartTime();
            } else {
                if (now == -1) {
                    now = ClockManager.currentTimeMillis();
                }
                startMillis = range.computeActualStartTime(now);
            }

            long endMillis;
            if (range.getEndCookie() == 33) {
                endMillis = range.getEndTime();
            } else {
                if (now == -1) {
                    now = ClockManager.currentTimeMillis();
                }
                endMillis = range.computeActualEndTime(now);
            }
            fEndDate = new Date(endMillis);
            fStartDate = new Date(startMillis);
            
            updateCustomRangeGUI(range);
        }
        
        

        /**
         * saveSelected runs first so the end pair keeps its widget values; then only the start
         * moves to the current clock time before the widgets are redrawn.
         */
        private void handleResetStartCommand() {
            saveSelected();
            fStartDate = new Date(ClockManager.currentTimeMillis());
            updateCustomRangeGUI(buildQueryRangeFromSelection());
        }
        
        /**
         * Mirror of handleResetStartCommand: the start keeps its widget values and only the end
         * moves to the current clock time.
         */
        private void handleResetEndCommand() {
            saveSelected();
            fEndDate = new Date(ClockManager.currentTimeMillis());
            updateCustomRangeGUI(buildQueryRangeFromSelection());
        }
        
        /**
         * Guarded by fIsEnabled, so a second enable does not walk the component tree again.
         */
        public void enableCustomDateRangeEditing() {
            if (!fIsEnabled) {
                fIsEnabled = true;
                WilyUIUtilities.setEnabledForComponentAndAllChildren(this, true);
                

            }
        }
        
        /**
         * Guarded the same way, so repeated disables, including the one in buildUI, run the tree
         * walk only once.
         */
        public void disableCustomDateRangeEditing() {
            if (fIsEnabled) {
                fIsEnabled = false;
                WilyUIUtilities.setEnabledForComponentAndAllChildren(this, false);
            }
        }
    }

    

    @Override
    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
        // Checks the inner panel's Swing enabled state, not fIsEnabled, and returns without
        // validating when it reports disabled, so a disabled range always passes.
        if (fCustomPanel.isEnabled()) {
            fCustomPanel.IValidatable_validate(validationConstraintFlags);
        }
    }

    

    
    
}
