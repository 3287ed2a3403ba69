/*
 * Shows a time of day in a spinner formatted as hours, minutes, seconds and AM/PM, and steps
 * whichever field the caret sits in. Mouse presses and the left and right arrow keys move a
 * tracked caret position. change() then selects the field under that position and sets the model's
 * calendar field, so the up and down arrows step that field. Typing is blocked, and a caret
 * listener keeps pulling the caret back to the tracked position. Spinner changes are re-fired with
 * the chooser as the source, and the getters and setTime read and write the time-of-day part of
 * the model's Date.
 */
package com.dorratra.introscope.console.thornhill.ui.schedule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Caret;

public class TimeChooser extends JPanel {

    private static final long serialVersionUID = 1L;

    private JSpinner fSpinner;

    /**
     * A default SpinnerDateModel starts at the current date and time; only its time-of-day fields
     * are read or changed here.
     */
    private SpinnerDateModel fSpinnerModel = new SpinnerDateModel();

    private JSpinner.DateEditor fDateEditor;

    /**
     * Caret offset kept between events; the caret listener restores the caret to it, and change()
     * uses it to pick the field.
     */
    private int fCaretPosition;

    public TimeChooser() {
        super();
        // Until the user clicks or moves the caret, the arrows step the hour.
        fSpinnerModel.setCalendarField(Calendar.HOUR_OF_DAY);
        fSpinner = new JSpinner(fSpinnerModel);
        fCaretPosition = 0;

        // Because "hh" is always two digits, this pattern places the fields at fixed offsets
        // (hours 0-1, minutes 3-4, seconds 6-7, the marker from 9), and the thresholds in change()
        // rely on those offsets.
        fDateEditor = new JSpinner.DateEditor(fSpinner, "hh:mm:ss a"); //$NON-NLS-1$
        fDateEditor.getTextField().setSelectionColor(Color.white);
        fDateEditor.getTextField().addMouseListener(new TimeChooserMouseListener());
        fDateEditor.getTextField().addKeyListener(new TimeChooserKeyListener());
        fDateEditor.getTextField().addCaretListener(new TimeChooserCaretListener());
        fSpinner.setEditor(fDateEditor);
        
        fSpinner.addChangeListener(new TimeChooserChangeListener());
        
        setLayout(new FlowLayout());

        add(fSpinner);
    }

    public int getHour() {
        return getField(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return getField(Calendar.MINUTE);
    }

    public int getSecond() {
        return getField(Calendar.SECOND);
    }

    private int getField(int aField) {
        // Uses the default Calendar instance, so fields follow the default time zone; HOUR_OF_DAY
        // runs from 0 to 23, so 2 PM reads as 14.
        Calendar c = Calendar.getInstance();
        c.setTime(fSpinnerModel.getDate());
        return c.get(aField);
    }

    public void setTime(int aHour, int aMinute, int aSecond) {
        Calendar c = Calendar.getInstance();
        // Starting from the model's current date keeps its day and changes only the hour, minute
        // and second; milliseconds stay as they were.
        c.setTime(fSpinnerModel.getDate());
        c.set(Calendar.HOUR_OF_DAY, aHour);
        c.set(Calendar.MINUTE, aMinute);
        c.set(Calendar.SECOND, aSecond);
        fSpinnerModel.setValue(c.getTime());
    }

    /**
     * Selects the time field under the caret and makes it the field the spinner steps.
     */
    private void change() {
        Caret caret = fDateEditor.getTextField().getCaret();
        // Example: a click at offset 4 falls in the minutes range, so the selection runs from 3 to
        // 5 and the arrows step minutes; offsets 9 and 10 pick the AM/PM field, and offsets of 11
        // or more change nothing.
        fCaretPosition = caret.getDot();

        if (fCaretPosition < 3) {
            caret.setDot(0);
            caret.moveDot(2);
            fSpinnerModel.setCalendarField(Calendar.HOUR_OF_DAY);
        } else if (fCaretPosition < 6) {
            caret.setDot(3);
            caret.moveDot(5);
            fSpinnerModel.setCalendarField(Calendar.MINUTE);
        } else if (fCaretPosition < 9) {
            caret.setDot(6);
            caret.moveDot(8);
            fSpinnerModel.setCalendarField(Calendar.SECOND);
        } else if (fCaretPosition < 11) {
            caret.setDot(10);
            caret.moveDot(11);
            fSpinnerModel.setCalendarField(Calendar.AM_PM);
        }
    }

    /**
     * Adds the specified change listener to receive change events from the TimeChooser.
     * 
     * @param aListener
     *            the listener to register.
     */
    public void addChangeListener(ChangeListener aListener) {
        listenerList.add(ChangeListener.class, aListener);
    }

    /**
     * Removes the specified change listener so that it no longer receives change events from the TimeChooser.
     * 
     * @param aListener
     *            the listener to remove.
     */
    public void removeChangeListener(ChangeListener aListener) {
        listenerList.remove(ChangeListener.class, aListener);
    }

    /**
     * Fires a state changed notification to all registered listeners.
     */
    private void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        // Walks the class/listener pairs from the end in steps of two, notifying the most recently
        // added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ChangeEvent changeEvent = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }
    
    /**
     * Mouse Listener that registers which part of the TimeChooser that the mouse was pressed on
     *
     */
    private class TimeChooserMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent aEvent) {
            // Uses the caret position the press has just set to choose which field gets selected
            // and stepped.
            change();

        }
           
    }
    
    /**
     * Class to handle keypresses within the TimeChooser
     *
     */
    private class TimeChooserKeyListener extends KeyAdapter {

        /**
         * Allow arrows (left, right, up, and down) keypresses.  Consume all other keypresses.
         */
        @Override
        public void keyPressed(KeyEvent aEvent) {
            Caret caret = fDateEditor.getTextField().getCaret();
            fCaretPosition = caret.getDot();

            // Left and right shift the tracked offset by one before change() re-selects the field,
            // so pressing right from 2 gives 3 and selects minutes; up and down pass through to
            // step the spinner, and other keys are consumed.
            if (aEvent.getKeyCode() == KeyEvent.VK_LEFT) {
                fCaretPosition--;
            } else if (aEvent.getKeyCode() == KeyEvent.VK_RIGHT) {
                fCaretPosition++;
            } else if (aEvent.getKeyCode() != KeyEvent.VK_UP && aEvent.getKeyCode() != KeyEvent.VK_DOWN) {
                aEvent.consume();
            }

            caret.setDot(fCaretPosition);
            change();

        }
        
        @Override
        public void keyTyped(KeyEvent aEvent) {
            // Every typed character is discarded, so the time changes only by stepping.
            aEvent.consume();
        }
    }
    
    private class TimeChooserChangeListener implements ChangeListener {

        public void stateChanged(ChangeEvent aEvent) {
            Object source = aEvent.getSource();
            // Only events from the spinner itself are passed on, with this chooser as the new
            // source.
            if (source == fSpinner) {
                fireStateChanged();
            }            
        }  
    }

    /**
     * Prevent the user from changing the caret position
     *
     */
    private class TimeChooserCaretListener implements CaretListener {
        /**
         * Re-entry guard: the setDot call inside caretUpdate can raise a nested caret update, and
         * the cleared flag makes that nested call do nothing.
         */
        private boolean check = true;

        public void caretUpdate(CaretEvent aEvent) {
            if (check) {
                check = false;
                fDateEditor.getTextField().getCaret().setDot(fCaretPosition);
                check = true;
            }
        }
    }

    /**
     * Opens a frame with a chooser set to 8:00:00 and prints its second, minute and hour, which
     * read 0, 0 and 8.
     */
    public static void main(String[] args) {
        JPanel panel = new JPanel(new FlowLayout());
        TimeChooser t = new TimeChooser();
        t.setTime(8, 0, 0);
        panel.add(t);
        JFrame frame = new JFrame(Messages.getString("TimeChooser.TimeSpinnerFrame")); //$NON-NLS-1$
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
        System.err.println("second: " + t.getSecond()); //$NON-NLS-1$
        System.err.println("minute: " + t.getMinute()); //$NON-NLS-1$
        System.err.println("hour: " + t.getHour()); //$NON-NLS-1$
    }
}
