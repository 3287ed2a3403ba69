/*
 * Edits a weekly or monthly Schedule together with a start time and a duration that both kinds
 * share. A pair of radio buttons switches a CardLayout between a weekly editor and a monthly
 * editor, while a TimeChooser and a number spinner above them hold the shared fields. getModel
 * takes the schedule from the editor behind the selected button and then writes the time and
 * duration onto it. setModel does the reverse: it selects the button from the schedule's type and
 * loads the time and duration only for recognised types. Button clicks and monthly-editor changes
 * are re-fired as ChangeEvents with this panel as the source.
 */
package com.dorratra.introscope.console.thornhill.ui.schedule;

import com.dorratra.introscope.console.thornhill.ui.util.IEditorPanel;
import com.dorratra.introscope.spec.server.descriptor.schema.Schedule;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyButtonGroup;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * UI component for editing a weekly or monthly Schedule with a start time and duration.
 */

public class SimpleScheduleEditorPanel extends JPanel implements IEditorPanel<Schedule>, ChangeListener, ActionListener {
  
    private static final long serialVersionUID = 1L;
    private static final String kWeeklySchedule = "Weekly_Schedule"; //$NON-NLS-1$
    private static final String kMonthlySchedule = "Monthly_Schedule"; //$NON-NLS-1$
    
    /**
     * These subclass-visible fields are created by the configure methods that initUI runs during
     * construction.
     */
    protected JRadioButton fWeeklyRadioButton;
    protected JRadioButton fMonthlyRadioButton;
    protected TimeChooser fStartTimeChooser;
    protected JSpinner fDurationSpinner;
    /**
     * Kept alongside the spinner so that getModel and setModel can read and write the duration as
     * a number without going through the editor text.
     */
    protected SpinnerNumberModel fDurationSpinnerModel;
    
    protected JPanel fSchedulePanel;
       
    protected WeeklyScheduleEditorPanel fWeeklyPanel;
    protected MonthlyScheduleEditorPanel fMonthlyPanel;
    
    /**
     * Creates a Schedule chooser component
     */
    public SimpleScheduleEditorPanel() {
        super();
        initUI();
    }

    /**
     * Create the UI components 
     */
    protected void initUI() {
        setLayout(new GridBagLayout());
        setBorder(WilyBorderFactory.createDefaultBorder());
      
        // The option panel must be built before configureSchedulePanel, which selects the weekly
        // button that the option panel creates.
        JPanel timePanel = configureTimePanel();
      
        JPanel radioButtonPanel = configureOptionPanel();
        
        configureSchedulePanel();
                 
        // Layout: the time row spans six columns on row 0 and a horizontal separator sits on row
        // 1; the buttons, a vertical separator and the card area share rows 2 to 5, and only the
        // card area grows in both directions.
        add(timePanel, new GridBagConstraints(0, 0, 6, 1, 1d, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
        
        JSeparator horzSep = new JSeparator();
        add(horzSep,new GridBagConstraints(0, 1, 6, 1, 1d, 0d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));
        
        add(radioButtonPanel, new GridBagConstraints(0, 2, 1, 4, 0d, 1d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.VERTICAL, new Insets(6, 6, 3, 3), 0, 0));
        
        JSeparator vertSep = new JSeparator(JSeparator.VERTICAL);
        add(vertSep,new GridBagConstraints(1, 2, 1, 4, 0d, 1d, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(6, 6, 3, 3), 0, 0));  
     
        add(fSchedulePanel,new GridBagConstraints(2, 2, 4, 4, 1d, 1d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    protected JPanel configureOptionPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        
        fWeeklyRadioButton = new JRadioButton(Messages.getString("SimpleScheduleEditorPanel.Weekly")); //$NON-NLS-1$
        fWeeklyRadioButton.setActionCommand(kWeeklySchedule);
        // Both buttons are marked selected while they are built; configureSchedulePanel later
        // selects weekly again and shows its card.
        fWeeklyRadioButton.setSelected(true);
        // Shows the weekly card on click; it is kept apart from this panel's own listener so
        // setModel can silence change events and still switch cards.
        fWeeklyRadioButton.addActionListener( new ActionListener() {
            
            public void actionPerformed(ActionEvent aE) {
                CardLayout cl = (CardLayout) fSchedulePanel.getLayout();
                cl.show(fSchedulePanel, kWeeklySchedule);
                
            }
                        
        });
        fWeeklyRadioButton.addActionListener(this); 
        
        fMonthlyRadioButton = new JRadioButton(Messages.getString("SimpleScheduleEditorPanel.Monthly")); //$NON-NLS-1$
        fMonthlyRadioButton.setActionCommand(kMonthlySchedule);
        fMonthlyRadioButton.setSelected(true);
        fMonthlyRadioButton.addActionListener( new ActionListener() {
            
            public void actionPerformed(ActionEvent aE) {
                CardLayout cl = (CardLayout) fSchedulePanel.getLayout();
                cl.show(fSchedulePanel, kMonthlySchedule);
                
            }
            
        });
        fMonthlyRadioButton.addActionListener(this); 
        
        WilyButtonGroup buttonGroup = new WilyButtonGroup();
        buttonGroup.add(fWeeklyRadioButton);
        buttonGroup.add(fMonthlyRadioButton);

        panel.add(fWeeklyRadioButton, new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
        
        panel.add(fMonthlyRadioButton, new GridBagConstraints(0, 1, 1, 1, 1d, 1d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
        
        return panel;
    }

    protected JPanel configureTimePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        
        panel.add(
                new JLabel(Messages.getString("SimpleScheduleEditorPanel.StartTime")), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, //$NON-NLS-1$
                        new Insets(6, 6, 3, 3), 0, 0));
        
        fStartTimeChooser = new TimeChooser();
        panel.add(fStartTimeChooser, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));        
        
        panel.add(
                new JLabel(Messages.getString("SimpleScheduleEditorPanel.Duration")), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, //$NON-NLS-1$
                        new Insets(6, 6, 3, 3), 0, 0));
        
        // The duration starts at 5, has a minimum of 0, and each arrow step adds or removes 5, so
        // one up step turns 5 into 10; the values are Integers.
        fDurationSpinnerModel = new SpinnerNumberModel(5,0,Integer.MAX_VALUE,5);
        fDurationSpinner = new JSpinner(fDurationSpinnerModel);
        
        // A NumberEditor is created here so that the key filter below can be attached to its text
        // field before it is installed.
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(fDurationSpinner);
        
        // only allow numeric input, no characters
        editor.getTextField().addKeyListener(new KeyListener() {

            // Drops any typed character that is not a digit, so typing 'a' or '-' inserts nothing.
            public void keyTyped(KeyEvent aEvent) {
                if (!Character.isDigit(aEvent.getKeyChar())) {
                    aEvent.consume();
                }
            }

            public void keyPressed(KeyEvent aEvent) {
                // Every pressed key other than the up and down arrows is consumed, so its key
                // binding is not reached, while the arrows still step the spinner.
                if((aEvent.getKeyCode() != KeyEvent.VK_UP) && (aEvent.getKeyCode() != KeyEvent.VK_DOWN)) {
                    aEvent.consume(); 
                }                
            }

            public void keyReleased(KeyEvent aEvent) {
                //Not used            
            }
          
        });
        fDurationSpinner.setEditor(editor);

        panel.add(fDurationSpinner, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 6, 3, 3), 0, 0));
        
        return panel;
    }
    
    protected void configureSchedulePanel() {
        CardLayout cardLayout = new CardLayout();
        // Card container; the radio buttons' anonymous listeners read its layout back as a
        // CardLayout.
        fSchedulePanel = new JPanel(cardLayout);
        
        // setup Weekly panel
        fWeeklyPanel = new WeeklyScheduleEditorPanel();
       
        // setup Monthly panel
        fMonthlyPanel = new MonthlyScheduleEditorPanel();
        fMonthlyPanel.addChangeListener(this);
        
        fSchedulePanel.add(fWeeklyPanel, kWeeklySchedule);
        fSchedulePanel.add(fMonthlyPanel, kMonthlySchedule);
        
        // setSelected does not fire action listeners, so the weekly card is shown explicitly to
        // match the button.
        fWeeklyRadioButton.setSelected(true);
        cardLayout.show(fSchedulePanel, kWeeklySchedule);
    }
    
    /**
     * Returns the current state of the ScheduleModel
     */
    public Schedule getModel() {
        // This object is kept only when neither button is selected; otherwise it is replaced by
        // the sub-editor's object, which then receives the shared fields.
        Schedule aSchedule = new Schedule();
        
        if (fWeeklyRadioButton.isSelected()) {
            aSchedule = fWeeklyPanel.getModel();
        } else if (fMonthlyRadioButton.isSelected()) {
            aSchedule = fMonthlyPanel.getModel();
        }
        
        // Time fields are stored as unpadded decimal strings taken from the 24-hour clock, so
        // 2:05:09 PM gives hours "14", minutes "5" and seconds "9".
        aSchedule.setSeconds(Integer.toString(fStartTimeChooser.getSecond()));
        aSchedule.setMinutes(Integer.toString(fStartTimeChooser.getMinute()));
        aSchedule.setHours(Integer.toString(fStartTimeChooser.getHour()));
        // The spinner's Integer value is copied as a long.
        aSchedule.setDuration((fDurationSpinnerModel.getNumber()).longValue());
        
        return aSchedule;
    }
    
    /**
     * Sets the state of the Schedule model.  If the Schedule is null or has no type, the weekly
     * option is selected.
     */
    public void setModel(Schedule aSchedule) {
        // Remove the panels' action listeners so the programmatic clicks below
        // do not fire change events
        fWeeklyRadioButton.removeActionListener(this);
        fMonthlyRadioButton.removeActionListener(this);
      
        // Both editors receive the schedule first, even when it is null or has no type, and again
        // inside the matching branch below.
        fWeeklyPanel.setModel(aSchedule);
        fMonthlyPanel.setModel(aSchedule);
        
        // default is WEEKLY
        fWeeklyRadioButton.setSelected(true);
        fWeeklyRadioButton.doClick();
            
        if (aSchedule != null && aSchedule.getType() != null) {
            if (aSchedule.getType() == Schedule.ScheduleType.WEEKLY) {
                fWeeklyRadioButton.setSelected(true);
                fWeeklyRadioButton.doClick();
                fWeeklyPanel.setModel(aSchedule);
                fMonthlyPanel.setModel(aSchedule);  
                
                // Hours, minutes and seconds must be strings holding decimal integers; otherwise
                // Integer.parseInt throws NumberFormatException.
                fStartTimeChooser.setTime((Integer.parseInt(aSchedule.getHours())), (Integer.parseInt(aSchedule.getMinutes())), 
                        (Integer.parseInt(aSchedule.getSeconds())));
                // The long duration is narrowed to int because the spinner model holds Integers.
                fDurationSpinnerModel.setValue(Integer.valueOf((int) aSchedule.getDuration()));
            } else if (
                    aSchedule.getType() == Schedule.ScheduleType.MONTHLY_DAY_OF_MONTH || aSchedule.getType() == Schedule.ScheduleType.MONTHLY_DAY_OF_WEEK) {
                fMonthlyRadioButton.setSelected(true);
                fMonthlyRadioButton.doClick();
                fMonthlyPanel.setModel(aSchedule);
                fWeeklyPanel.setModel(aSchedule); 
                
                fStartTimeChooser.setTime((Integer.parseInt(aSchedule.getHours())), (Integer.parseInt(aSchedule.getMinutes())), 
                        (Integer.parseInt(aSchedule.getSeconds())));
                fDurationSpinnerModel.setValue(Integer.valueOf((int) aSchedule.getDuration()));
            }
        } 
        // Re-add action listeners
        fWeeklyRadioButton.addActionListener(this);
        fMonthlyRadioButton.addActionListener(this);          
    }
   
    /**
     * Clean up
     */
    public void tearDown() {
        // Undoes the monthly-editor and button registrations made during construction; the
        // anonymous card listeners and the duration key filter stay attached.
        fMonthlyPanel.removeChangeListener(this);
        fMonthlyPanel.tearDown();
        
        fWeeklyRadioButton.removeActionListener(this);
        fMonthlyRadioButton.removeActionListener(this);
    }
    
    /**
     * Adds the specified change listener to receive change events from the editor.
     * @param aListener the listener to register.
     */
    public void addChangeListener(ChangeListener aListener) {
        listenerList.add(ChangeListener.class, aListener);
    }

    /**
     * Removes the specified change listener so that it no longer receives change events from the editor.
     * @param aListener the listener to remove.
     */
    public void removeChangeListener(ChangeListener aListener) {
        listenerList.remove(ChangeListener.class, aListener);
    }

    /**
     * Invoked when the state of the monthly schedule editor has been modified.
     * 
     * @param aEvent
     *            the event.
     */
    public void stateChanged(ChangeEvent aEvent) {
        // Re-fires the monthly editor's event with this panel as the source.
        fireStateChanged();
    }
    
    /**
     * Implementation of ActionListener
     * 
     * @param aActionEvent
     */
    public void actionPerformed(ActionEvent aActionEvent) {
        // Reached on every click of the weekly or monthly button while this panel's listener is
        // registered.
        fireStateChanged();        
    }
    
    private void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        // Walks the class/listener pairs from the end in steps of two, so the most recently added
        // listener is notified first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ChangeEvent changeEvent = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }
}
