package com.dorratra.introscope.console.thornhill.ui.schedule;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.IEditorPanel;
import com.dorratra.introscope.spec.server.descriptor.schema.Schedule;
import com.dorratra.introscope.util.CronExpressionHelper;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Editor panel for cron-based schedules. If a schedule that is not a cron
 * schedule is passed to this panel, the fields are reset to their defaults.
 */
public class CronScheduleEditorPanel extends JPanel implements IEditorPanel<Schedule> {
    private static final long serialVersionUID = 1L;

    private ThornhillUserInterface fThornhillUI;

    private JSpinner fDurationSpinner;
    private SpinnerNumberModel fDurationSpinnerModel;

    private CronTextField fMinutesField;
    private CronTextField fHoursField;
    private CronTextField fDayOfMonthField;
    private CronTextField fMonthField;
    private CronTextField fDayOfWeekField;
    /**
     * Declared as JTextField but assigned a CronTextField, so the year text is still validated
     * like the other fields.
     */
    private JTextField fYearField;

    /**
     * Ctor.
     *
     * @param thornhillUI {@link ThornhillUserInterface} backpointer.
     */
    public CronScheduleEditorPanel(ThornhillUserInterface thornhillUI) {
        fThornhillUI = thornhillUI;
        initUI();
    }

    /**
     * Initializes the UI.
     */
    private void initUI() {
        // Set up overall panel layout
        setLayout(new GridBagLayout());
        setBorder(WilyBorderFactory.createDefaultBorder());

        // Set up time panel
        JPanel timePanel = configureTimePanel();

        // Set up cron fields panel
        JPanel cronFieldsPanel = configureCronFieldsPanel();

        // Set up overall layout
        add(timePanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
        JSeparator horzSep = new JSeparator();
        // The separator fills horizontally to span the panel's width. The other rows keep their
        // preferred size.
        add(horzSep,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));
        // Only this row has vertical weight, so extra height collects here and the content stays
        // at the top left.
        add(cronFieldsPanel,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
    }

    /**
     * Macro method to configure the cron fields panel. This is a panel with label/field
     * pairs in the style of:
     *
     * <pre>
     *     Minutes: [ ] Hours : [ ] Day of Month: [ ]
     *     Month  : [ ] Day of Week : [ ] Year : [ ]
     * </pre>
     *
     * @return {@link JPanel} configured to the fields descriptions above.
     */
    private JPanel configureCronFieldsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        // Bring in minutes label/field pair. Minutes defaults to zero.
        panel.add(new JLabel(Messages.getString("CronScheduleEditorPanel.Minutes")), //$NON-NLS-1$
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        // Together with the defaults below this gives minute 0, hour 0, any month, every Monday,
        // with no year. Keep these values in step with the reset branch of setModel.
        fMinutesField = new CronTextField(fThornhillUI.getGenericServices(), CronExpressionHelper.CronFieldType.MINUTES, 10);
        fMinutesField.setText("0"); //$NON-NLS-1$
        panel.add(fMinutesField,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));

        // Bring in hours label/field pair. Hours defaults to zero.
        panel.add(new JLabel(Messages.getString("CronScheduleEditorPanel.Hours")), //$NON-NLS-1$
            new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        fHoursField = new CronTextField(fThornhillUI.getGenericServices(), CronExpressionHelper.CronFieldType.HOURS, 10);
        fHoursField.setText("0"); //$NON-NLS-1$
        panel.add(fHoursField,
            new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));

        // Bring in day-of-month label/field pair. This defaults to "?".
        panel.add(new JLabel(Messages.getString("CronScheduleEditorPanel.DayOfMonth")), //$NON-NLS-1$
            new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        fDayOfMonthField = new CronTextField(fThornhillUI.getGenericServices(), CronExpressionHelper.CronFieldType.DAY_OF_MONTH, 10);
        // Day of month is "?" because day of week carries the day, so one of the two stays
        // unspecified.
        fDayOfMonthField.setText("?"); //$NON-NLS-1$
        panel.add(fDayOfMonthField,
            new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));

        // Bring in month label/field pair. Months default to "*".
        panel.add(new JLabel(Messages.getString("CronScheduleEditorPanel.Month")), //$NON-NLS-1$
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        fMonthField = new CronTextField(fThornhillUI.getGenericServices(), CronExpressionHelper.CronFieldType.MONTH, 10);
        fMonthField.setText("*"); //$NON-NLS-1$
        panel.add(fMonthField,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));

        // Bring in day-of-week label/field pair. This defaults to "MON".
        panel.add(new JLabel(Messages.getString("CronScheduleEditorPanel.DayOfWeek")), //$NON-NLS-1$
            new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        fDayOfWeekField = new CronTextField(fThornhillUI.getGenericServices(), CronExpressionHelper.CronFieldType.DAY_OF_WEEK, 10);
        fDayOfWeekField.setText("MON"); //$NON-NLS-1$
        panel.add(fDayOfWeekField,
            new GridBagConstraints(3, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));

        // Bring in year label/field pair. The year field is left empty.
        panel.add(new JLabel(Messages.getString("CronScheduleEditorPanel.Year")), //$NON-NLS-1$
            new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        // No text is set, so the year starts empty and getModel stores an empty string.
        fYearField = new CronTextField(fThornhillUI.getGenericServices(), CronExpressionHelper.CronFieldType.YEAR, 10);
        panel.add(fYearField,
            new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));

        // return result
        return panel;
    }

    /**
     * Configures the "time" panel. This is a panel which contains these fields:
     *
     * <pre>
     *    Duration
     * </pre>
     *
     * @return {@link JPanel} configured as described above.
     */
    private JPanel configureTimePanel() {
        final JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        // Duration spinner
        panel.add(new JLabel(Messages.getString("CronScheduleEditorPanel.Duration")), //$NON-NLS-1$
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        // The duration starts at 5, cannot go below 0 and steps by 5. For example, two clicks up
        // from the default give 15.
        fDurationSpinnerModel = new SpinnerNumberModel(5, 0, Integer.MAX_VALUE, 5);
        fDurationSpinner = new JSpinner(fDurationSpinnerModel);
        final JSpinner.NumberEditor editor = new JSpinner.NumberEditor(fDurationSpinner);
        editor.getTextField().addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent event) {
                // Only digits are kept when typing, so no sign or separator reaches the field.
                if (!Character.isDigit(event.getKeyChar())) {
                    event.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent event) {
                // Do nothing
            }

            @Override
            public void keyPressed(KeyEvent event) {
                // Every key press except up and down is consumed before the field's key bindings
                // see it. Up and down still step the spinner.
                if (event.getKeyCode() != KeyEvent.VK_UP && event.getKeyCode() != KeyEvent.VK_DOWN) {
                    event.consume();
                }
            }
        });
        // The filtered editor replaces the default one. The key filtering lives only on this
        // editor's text field.
        fDurationSpinner.setEditor(editor);

        // Return the result
        panel.add(fDurationSpinner,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Schedule getModel() {
        // Always builds a CRON schedule from the raw field text. Nothing is checked here, so
        // invalid text is copied as is.
        Schedule model = new Schedule(Schedule.ScheduleType.CRON);
        model.setMinutes(fMinutesField.getText());
        model.setHours(fHoursField.getText());
        model.setDayOfMonth(fDayOfMonthField.getText());
        model.setMonth(fMonthField.getText());
        model.setDayOfWeek(fDayOfWeekField.getText());
        model.setYear(fYearField.getText());
        // The spinner's Number is widened to long for the model.
        model.setDuration(fDurationSpinnerModel.getNumber().longValue());
        return model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setModel(Schedule model) {
        // A null or non-cron schedule gets the same defaults as a freshly built panel, including a
        // duration of 5.
        if (model == null || model.getType() != Schedule.ScheduleType.CRON) {
            fMinutesField.setText("0"); //$NON-NLS-1$
            fHoursField.setText("0"); //$NON-NLS-1$
            fDayOfMonthField.setText("?"); //$NON-NLS-1$
            fMonthField.setText("*"); //$NON-NLS-1$
            fDayOfWeekField.setText("MON"); //$NON-NLS-1$
            fYearField.setText(""); //$NON-NLS-1$
            fDurationSpinnerModel.setValue(5);
        }
        else {
            fMinutesField.setText(model.getMinutes());
            fHoursField.setText(model.getHours());
            fDayOfMonthField.setText(model.getDayOfMonth());
            fMonthField.setText(model.getMonth());
            fDayOfWeekField.setText(model.getDayOfWeek());
            fYearField.setText(model.getYear());
            fDurationSpinnerModel.setValue(Integer.valueOf(Long.valueOf(model.getDuration()).intValue()));
        }
    }

    /**
     * {@link CronTextField} is a text field for a given
     * {@link CronExpressionHelper.CronFieldType}, checking to make sure the field
     * contains a reasonable cron-style expression.
     */
    private class CronTextField extends WilyTextField {
        private static final long serialVersionUID = 1L;

        private CronExpressionHelper.CronFieldType fType;

        public CronTextField(IGenericServices services, CronExpressionHelper.CronFieldType type, int columns) {
            super(services, columns);
            this.fType = type;
        }

        /**
         * {@inheritDoc}
         */
        public void IValidatable_validate(int validationConstraints) throws ValidationException {
            // Hidden fields always pass, so the cron rules apply only while this panel is on
            // screen.
            if (isShowing()) {
                try {
                    CronExpressionHelper.validateField(getText(), fType);
                }
                catch (ParseException e) {
                    // The parser's message is wrapped unchanged, with no lookup in the message
                    // bundle.
                    throw new ValidationException(new SimpleLocalizableMessage(e.getMessage()));
                }
            }
        }
    }
}
