package com.dorratra.introscope.console.thornhill.ui.schedule;

import com.dorratra.introscope.console.thornhill.ui.util.IEditorPanel;
import com.dorratra.introscope.spec.server.descriptor.schema.Schedule;
import com.dorratra.ui.swing.WilyButtonGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * User interface that displays a monthly schedule editor for
 * a schedule. It only allows you to specify the day of the month,
 * or the nth weekday of the month, on which the schedule should run.
 */
public class MonthlyScheduleEditorPanel extends JPanel implements IEditorPanel<Schedule>, ActionListener {
    private static final long serialVersionUID = 1L;

    // formatting constants/symbols
    private static DateFormatSymbols sDateFormatSymbols = new DateFormatSymbols();
    /**
     * getWeekdays returns eight entries. Index 0 is empty and 1..7 run Sunday to Saturday in the
     * default locale read when the class loads.
     */
    private static String[] sDaysOfWeek = sDateFormatSymbols.getWeekdays();

    private JRadioButton fMonthDayRadioButton;
    private JRadioButton fWeekDayRadioButton;
    private JComboBox fDaysOfMonthComboBox;
    private String[] fDaysOfMonthModel;
    private JComboBox fNthDayOfWeekComboBox;
    private String[] fNthDayOfWeekModel;
    private JComboBox fDaysOfWeekComboBox; 
    private String[] fDaysOfWeekModel;
    private WilyButtonGroup fButtonGroup;

    /**
     * Ctor.
     */
    public MonthlyScheduleEditorPanel() {
        // init UI
        initUI();
    }

    /**
     * Initializes the UI.
     */
    private void initUI() {
        // Set up the overall look and feel of the panel
        setLayout(new GridBagLayout());

        // Build up the month-day and week-day panels
        JPanel monthDayPanel = configureMonthDayPanel();
        JPanel weekDayPanel = configureWeekDayPanel();

        // Construct and configure button group
        fButtonGroup = new WilyButtonGroup();
        // The group keeps exactly one mode selected, and getModel reads only fMonthDayRadioButton
        // to decide the type.
        fButtonGroup.add(fMonthDayRadioButton);
        fButtonGroup.add(fWeekDayRadioButton);
        // Day-of-month mode is the default until setModel says otherwise.
        fMonthDayRadioButton.setSelected(true);

        add(monthDayPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        add(weekDayPanel, 
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
    }

    /**
     * Macro method to configure month day panel with its label/UI elements
     * and to hook up its event listeners.
     *
     * @return {@link JPanel} that represents the panel. Used when constructing
     *         radio button groups.
     */
    private JPanel configureMonthDayPanel() {
        // Bring in subpanel
        JPanel panel = new JPanel(new GridBagLayout());

        // Couple the radio button with label and combobox
        fMonthDayRadioButton = new JRadioButton(Messages.getString("MonthlyScheduleEditorPanel.Day"));  //$NON-NLS-1$
        fMonthDayRadioButton.addActionListener(this);
        panel.add(fMonthDayRadioButton,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        // Holds "1" to "31", so an entry's index is always its day minus one.
        fDaysOfMonthModel = new String[31];
        for(int i = 0; i < fDaysOfMonthModel.length; i++) {
            fDaysOfMonthModel[i] = Integer.toString(i + 1);
        }
        fDaysOfMonthComboBox = new JComboBox(fDaysOfMonthModel);
        fDaysOfMonthComboBox.setSelectedIndex(0); // default selection is the 1st of the month
        panel.add(fDaysOfMonthComboBox,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        panel.add(new JLabel(Messages.getString("MonthlyScheduleEditorPanel.OfEveryMonth1")), //$NON-NLS-1$
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        
        return panel;
    }

    /**
     * Macro method to configure week day panel with its label/UI elements
     * and to hook up its event listeners.
     *
     * @return {@link JPanel} that represents the panel. Used when constructing
     *         radio button groups.
     */
    private JPanel configureWeekDayPanel() {
        // Bring in subpanel
        JPanel panel = new JPanel(new GridBagLayout());

        // Couple radio button with combobox and label
        fWeekDayRadioButton = new JRadioButton(Messages.getString("MonthlyScheduleEditorPanel.The")); //$NON-NLS-1$
        fWeekDayRadioButton.addActionListener(this);
        panel.add(fWeekDayRadioButton,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        // The order matters. Indices 0..3 become "#1".."#4" and index 4 becomes 'L' in getModel,
        // so reordering breaks both directions of the mapping.
        fNthDayOfWeekModel = new String[5];
        fNthDayOfWeekModel[0] = Messages.getString("MonthlyScheduleEditorPanel.First"); //$NON-NLS-1$
        fNthDayOfWeekModel[1] = Messages.getString("MonthlyScheduleEditorPanel.Second"); //$NON-NLS-1$
        fNthDayOfWeekModel[2] = Messages.getString("MonthlyScheduleEditorPanel.Third"); //$NON-NLS-1$
        fNthDayOfWeekModel[3] = Messages.getString("MonthlyScheduleEditorPanel.Fourth"); //$NON-NLS-1$
        fNthDayOfWeekModel[4] = Messages.getString("MonthlyScheduleEditorPanel.Last"); //$NON-NLS-1$        
        fNthDayOfWeekComboBox = new JComboBox(fNthDayOfWeekModel);
        fNthDayOfWeekComboBox.setSelectedIndex(0); // default selection is "first"
        panel.add(fNthDayOfWeekComboBox,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        // skip sDaysOfWeek[0] because it will be empty
        fDaysOfWeekModel = new String[7];
        // Each model index is the Calendar weekday minus one, which getModel and setModel both
        // depend on.
        fDaysOfWeekModel[0] = sDaysOfWeek[1];
        fDaysOfWeekModel[1] = sDaysOfWeek[2];
        fDaysOfWeekModel[2] = sDaysOfWeek[3];
        fDaysOfWeekModel[3] = sDaysOfWeek[4];
        fDaysOfWeekModel[4] = sDaysOfWeek[5];
        fDaysOfWeekModel[5] = sDaysOfWeek[6];
        fDaysOfWeekModel[6] = sDaysOfWeek[7];
        fDaysOfWeekComboBox = new JComboBox(fDaysOfWeekModel);
        fDaysOfWeekComboBox.setSelectedIndex(0); // default is the first week day
        panel.add(fDaysOfWeekComboBox,
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        panel.add(new JLabel(Messages.getString("MonthlyScheduleEditorPanel.OfEveryMonth2")), //$NON-NLS-1$
            new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));

        return panel;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Schedule getModel() {
        Schedule model = null;

        // create appropriate type of monthly schedule
        if(fMonthDayRadioButton.isSelected()) {
            model = new Schedule(Schedule.ScheduleType.MONTHLY_DAY_OF_MONTH);
            // The day string is the combo index plus one. For example, index 14 gives "15".
            model.setDayOfMonth(Integer.toString(fDaysOfMonthComboBox.getSelectedIndex() + 1));
            model.setMonth("*"); //$NON-NLS-1$
            model.setDayOfWeek("?"); //$NON-NLS-1$            
        }
        else {
            // create day of week schedule in expression form...
            model = new Schedule(Schedule.ScheduleType.MONTHLY_DAY_OF_WEEK);
            // The day comes from the weekday expression alone, so day of month stays unspecified
            // as "?".
            model.setDayOfMonth("?"); //$NON-NLS-1$
            model.setMonth("*"); //$NON-NLS-1$
            // The combo index plus one equals the Calendar weekday constant (Sunday = 1, Saturday
            // = 7). For example, Tuesday at index 2 with "third" gives "3#3", and Friday with
            // "last" gives "6L".
            String dayOfWeek = Integer.toString(fDaysOfWeekComboBox.getSelectedIndex() + 1);
            switch(fNthDayOfWeekComboBox.getSelectedIndex()) {
                case 0: // "first"
                    dayOfWeek += "#" + "1"; //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                case 1: // "second"
                    dayOfWeek += "#" + "2"; //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                case 2: // "third"
                    dayOfWeek += "#" + "3"; //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                case 3: // "fourth"
                    dayOfWeek += "#" + "4"; //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                // Index 4 is "last" and becomes the 'L' suffix. Any other index that is not 0..3
                // also lands here.
                default: // "last"
                    dayOfWeek += "L"; //$NON-NLS-1$
                    break;
            }
            model.setDayOfWeek(dayOfWeek);
        }

        // Return model to caller
        return model;
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    public void setModel(Schedule model) {
        // Remove listeners temporarily
        fMonthDayRadioButton.removeActionListener(this);
        fWeekDayRadioButton.removeActionListener(this);

        // Reset combobox indices to "first" by default.
        fDaysOfMonthComboBox.setSelectedIndex(0);
        fDaysOfWeekComboBox.setSelectedIndex(0);
        fNthDayOfWeekComboBox.setSelectedIndex(0);

        // Force the model into "month day" view as it determines which panel you're
        // going to start from.
        fMonthDayRadioButton.setSelected(true);
        // This resets the view to month-day mode before the model's type is known.
        fMonthDayRadioButton.doClick();

        // Determine the type of schedule passed in
        if(model != null && model.getType() != null) {
            // Any non-null type other than MONTHLY_DAY_OF_MONTH is parsed as a day-of-week
            // expression, and the panel switches to weekday mode.
            if(model.getType() == Schedule.ScheduleType.MONTHLY_DAY_OF_MONTH) {
                // From model, figure out the day of month selected
                fDaysOfMonthComboBox.setSelectedIndex(0);
                // parseInt throws NumberFormatException on non-numeric or null text. A number
                // outside 1..31 keeps day 1 selected.
                int dayOfMonth = Integer.parseInt(model.getDayOfMonth());
                if(dayOfMonth >= 1 && dayOfMonth <= 31) {
                    fDaysOfMonthComboBox.setSelectedIndex(dayOfMonth - 1);
                }

                // Make sure we're in month day mode
                fMonthDayRadioButton.setSelected(true);
                fMonthDayRadioButton.doClick();
            }
            else {
                // The model is day of week based. So, parse the schedule and select the
                // appropriate day of the month and week and make sure that we're in the
                // selected panel
                int daysOfWeekIndex = 0;
                int nthDayOfWeekIndex = 0;
                int value = 0;
                String dayOfWeek = model.getDayOfWeek();
                // An empty day-of-week string makes charAt throw StringIndexOutOfBoundsException,
                // and a null one throws NullPointerException. Neither is caught here, so the
                // listeners removed above stay removed.
                char currentChar = dayOfWeek.charAt(0);

                // Parse the expression in the form of:
                // dayOfWeek#[1..4] or dayOfWeekL
                if(currentChar >= '1' && currentChar <= '7') {
                    // Set the first element (should be the day of week)
                    value = Integer.parseInt(dayOfWeek.substring(0, 1));
                    if(value >= 1 && value <= 7) {
                        daysOfWeekIndex = value - 1;
                    }

                    // The second element selects which occurrence of the weekday
                    if(dayOfWeek.length() > 1) {
                        currentChar = dayOfWeek.charAt(1);
                        if(currentChar == '#') {
                            // Everything after '#' must be an integer or parseInt throws
                            // NumberFormatException. Values outside 1..4, such as "2#5", keep
                            // "first".
                            value = Integer.parseInt(dayOfWeek.substring(2));
                            if(value >= 1 && value <= 4) {
                                nthDayOfWeekIndex = value - 1;
                            }
                        }
                        else if(currentChar == 'L') {
                            // 'L' right after the weekday digit maps to index 4, the "last" entry.
                            // For example "6L" selects the sixth weekday entry and "last".
                            nthDayOfWeekIndex = 4;
                        }
                    }
                }

                // Set the selection in the daysOfWeek and nth/Day of week controls
                fDaysOfWeekComboBox.setSelectedIndex(daysOfWeekIndex);
                fNthDayOfWeekComboBox.setSelectedIndex(nthDayOfWeekIndex);
                fWeekDayRadioButton.setSelected(true);
                fWeekDayRadioButton.doClick();
            }            
        }
        
        // Re-add the listeners
        fMonthDayRadioButton.addActionListener(this);
        fWeekDayRadioButton.addActionListener(this);
    }

    /**
     * Tears down the user interface
     */
    public void tearDown() {
        // Remove action listeners
        fMonthDayRadioButton.removeActionListener(this);
        fWeekDayRadioButton.removeActionListener(this);
    }

    /**
     * Adds the specified change listeners to this view.
     *
     * @param listener ChangeListener to be added
     * @see #removeChangeListener
     */
    public void addChangeListener(ChangeListener listener) {
        // Uses the component's shared listener list, keyed by ChangeListener.class.
        listenerList.add(ChangeListener.class, listener);
    }

    /**
     * Removes a ChangeListener from this view.
     *
     * @param listener the ChangeListener to remove
     * @see #addChangeListener
     */
    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    /**
     * Propagates the given state change to registered listeners.
     *
     * @param event the state change event
     */
    public void stateChanged(ChangeEvent event) {
        // Propagate up state change event.
        fireStateChanged();
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    public void actionPerformed(ActionEvent event) {
        // radio button selection has changed, so propagate state change event
        fireStateChanged();
    }

    /**
     * Propagates state change to registered listeners.
     */
    private void fireStateChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first: listeners
        // always in pairs (Class,listenerInstance)
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] == ChangeListener.class) {
                // Every listener gets a fresh event whose source is this panel.
                ChangeEvent event = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
            }
        }
    }
}
