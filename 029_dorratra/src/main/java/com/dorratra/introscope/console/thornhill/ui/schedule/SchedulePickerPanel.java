/*
 * Lets the user choose between a simple schedule editor and a cron schedule editor, and reads or
 * writes a Schedule through the editor that matches. Each of the two radio buttons carries two
 * listeners. An anonymous one flips the CardLayout to the matching card, and the panel itself
 * turns the click into a ChangeEvent for its own listeners. getModel delegates to the editor
 * behind the selected button, and setModel picks the button from the schedule's type and passes
 * the schedule to both editors. Change events from the simple editor and from button clicks are
 * re-fired with this panel as the source, and tearDown undoes those registrations.
 */
package com.dorratra.introscope.console.thornhill.ui.schedule;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.IEditorPanel;
import com.dorratra.introscope.spec.server.descriptor.schema.Schedule;
import com.dorratra.ui.swing.ExtendedJRadioButton;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyButtonGroup;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * UI Component that displays the ways to specify a Schedule.  The user can specify the types
 * of schedule they are interested in by selecting radiobuttons representing the supported schedule types.
 */
public class SchedulePickerPanel extends JPanel implements IEditorPanel<Schedule>, ChangeListener, ActionListener {
    private static final long serialVersionUID = 1L;

    private static final String kSimpleSchedule = "Simple_Schedule"; //$NON-NLS-1$
   
    private static final String kCronSchedule = "Cron_Schedule"; //$NON-NLS-1$
    
    /**
     * Passed straight to the cron editor when it is constructed and not read anywhere else here.
     */
    private ThornhillUserInterface fThornhillUI;
    
    private ExtendedJRadioButton fSimpleScheduleRadioButton;
    private ExtendedJRadioButton fCronScheduleRadioButton;
    
    /**
     * Card container that holds both editors under the kSimpleSchedule and kCronSchedule keys; the
     * radio buttons' anonymous listeners cast its layout back to CardLayout to switch the visible
     * card.
     */
    private JPanel fScheduleCards;
      
    private SimpleScheduleEditorPanel fSimpleSchedulePanel;
    private CronScheduleEditorPanel fCronSchedulePanel;

    /**
     * Creates a Schedule chooser component
     */
    public SchedulePickerPanel(ThornhillUserInterface aThornhillUI) {
        super();
        fThornhillUI = aThornhillUI;
        initUI();
    }

    private void initUI() {
        setBorder(WilyBorderFactory.createDefaultBorder());
        setLayout(new GridBagLayout());
      
        // Must run before the card setup below, because it creates the radio buttons that are
        // selected further down; its anonymous listeners read fScheduleCards only when clicked, so
        // that field may still be null at this point.
        JPanel radioButtonPanel = configureOptionPanel();
        add(radioButtonPanel, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
        
        CardLayout cardLayout = new CardLayout();
        fScheduleCards = new JPanel(cardLayout);
        
        // setup Simple panel
        fSimpleSchedulePanel = new SimpleScheduleEditorPanel();
        // Only the simple editor is registered for change events; edits made in the cron editor
        // are not forwarded by this panel.
        fSimpleSchedulePanel.addChangeListener(this);       
        
        // setup Cron panel
        fCronSchedulePanel = new CronScheduleEditorPanel(fThornhillUI);
        
        fScheduleCards.add(fSimpleSchedulePanel, kSimpleSchedule);
        fScheduleCards.add(fCronSchedulePanel, kCronSchedule);
        
        // setSelected does not fire action listeners, so the simple card is shown explicitly to
        // keep the button and the visible card in step at start; this overrides the cron selection
        // made while the buttons were built.
        fSimpleScheduleRadioButton.setSelected(true);
        cardLayout.show(fScheduleCards, kSimpleSchedule);
        
        // The card area spans four grid rows below the buttons and takes all extra space in both
        // directions, while the button row keeps its preferred size.
        add(fScheduleCards,new GridBagConstraints(0, 1, 1, 4, 1d, 1d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
    }
    
    
    private JPanel configureOptionPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        
        // Simple Schedule Radio
        fSimpleScheduleRadioButton = new ExtendedJRadioButton(Messages.getString("SchedulePickerPanel.SimpleSchedule")); //$NON-NLS-1$
        fSimpleScheduleRadioButton.setActionCommand(kSimpleSchedule);
        // The card switch is kept separate from this panel's own listener, so setModel can remove
        // only the panel listener and programmatic clicks still change the card.
        fSimpleScheduleRadioButton.addActionListener( new ActionListener() {
            
            public void actionPerformed(ActionEvent aE) {
                CardLayout cl = (CardLayout) fScheduleCards.getLayout();
                cl.show(fScheduleCards, kSimpleSchedule);
                
            }
            
        });
        fSimpleScheduleRadioButton.addActionListener(this);
        
        // Cron Schedule Radio
        fCronScheduleRadioButton = new ExtendedJRadioButton(Messages.getString("SchedulePickerPanel.CronSchedule")); //$NON-NLS-1$
        fCronScheduleRadioButton.setActionCommand(kCronSchedule);
        fCronScheduleRadioButton.setSelected(true);
        fCronScheduleRadioButton.addActionListener( new ActionListener() {
            
            public void actionPerformed(ActionEvent aE) {
                CardLayout cl = (CardLayout) fScheduleCards.getLayout();
                cl.show(fScheduleCards, kCronSchedule);
                
            }
                     
        });
        fCronScheduleRadioButton.addActionListener(this);
        
        WilyButtonGroup buttonGroup = new WilyButtonGroup();
        buttonGroup.add(fSimpleScheduleRadioButton);
        buttonGroup.add(fCronScheduleRadioButton);
        
        panel.add(fSimpleScheduleRadioButton, new GridBagConstraints(0, 0, 1, 1, 0d, 1d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
        panel.add(fCronScheduleRadioButton, new GridBagConstraints(1, 0, 1, 1, 0d, 1d, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
        
        return panel;
    }
    
    public Schedule getModel() {
        // Both branches below replace this object, so the caller receives exactly the object
        // returned by the chosen editor.
        Schedule aSchedule = new Schedule();
        
        // Any state other than cron selected, including neither button being selected, falls
        // through to the simple editor.
        if (fCronScheduleRadioButton.isSelected()) {
            aSchedule = fCronSchedulePanel.getModel();
        }
        else {
            aSchedule = fSimpleSchedulePanel.getModel();
        }
  
        return aSchedule;
    }
    
    
    public void setModel(Schedule aSchedule) {
        // Remove the panel's action listeners so the programmatic clicks below
        // do not fire change events
        fCronScheduleRadioButton.removeActionListener(this);
        fSimpleScheduleRadioButton.removeActionListener(this);
        
        // A null schedule, or one without a type, changes nothing: the current button, the visible
        // card and the contents of both editors stay as they were.
        if (aSchedule != null && aSchedule.getType() != null) {
            // Only CRON selects the cron card; every other type goes to the simple card. In both
            // branches both editors receive the same schedule.
            if (aSchedule.getType() == Schedule.ScheduleType.CRON) {
                fCronScheduleRadioButton.setSelected(true);
                // doClick runs the anonymous card-switching listener, so the cron card appears,
                // but this panel's own listener was removed above, so no change event fires.
                fCronScheduleRadioButton.doClick();
                fCronSchedulePanel.setModel(aSchedule);
                fSimpleSchedulePanel.setModel(aSchedule);
            } else { 
                fSimpleScheduleRadioButton.setSelected(true);
                fSimpleScheduleRadioButton.doClick();
                fSimpleSchedulePanel.setModel(aSchedule);
                fCronSchedulePanel.setModel(aSchedule);
            }
        } 
        // Re-add action listeners
        fCronScheduleRadioButton.addActionListener(this);
        fSimpleScheduleRadioButton.addActionListener(this);
    }
    
    public void tearDown() {
        // Reverses the change and action registrations made during construction; the anonymous
        // card listeners stay attached.
        fSimpleSchedulePanel.removeChangeListener(this);
        fSimpleSchedulePanel.tearDown();   
        
        fCronScheduleRadioButton.removeActionListener(this);
        fSimpleScheduleRadioButton.removeActionListener(this);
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
     * Invoked when the state of the simple schedule editor has been modified.
     * 
     * @param aEvent
     *            the event.
     */
    public void stateChanged(ChangeEvent aEvent) {
        // Re-fires the simple editor's event so that outer listeners get this panel as the event
        // source.
        fireStateChanged();
    }
    
    /**
     * Invoked when a schedule type radio button is clicked.
     * 
     * @param aActionEvent the ActionEvent
     */
    public void actionPerformed(ActionEvent aActionEvent) {
        // Turns a click on either schedule-type button into a change notification while this
        // panel's listener is registered.
        fireStateChanged();        
    }
    
    /**
     * Fires a state changed notification to all registered listeners.
     */
    private void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        // The listener list stores class/listener pairs, so the loop steps by two from the last
        // pair down and notifies the most recently added listener first; for example, with two
        // listeners the array has four entries and i visits 2, then 0.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                // A fresh event is built for each matching listener rather than once per call.
                ChangeEvent changeEvent = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

}
