/*
 * Status-bar panel whose label shows the current date and time. The label is filled once at
 * construction and then refreshed every second by a behavior registered with the shared interval
 * heartbeat. That behavior does not touch the label itself; it queues an update on the Swing event
 * thread. tearDown closes the registered behavior.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.awt.FlowLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*
 * When this panel is discarded, tearDown() must be called to close fUpdateTimeBehavior.
 */
public class ClockPanel extends JPanel implements KThornhillUserInterfaceConstants {

	private static final long serialVersionUID = 7540658780196362943L;
	
	private IGenericServices fGenericServices;
	private ExtendedJLabel fDateTimeLabel;
	private IRegisteredBehavior fUpdateTimeBehavior;
	private final Runnable fUpdateTimeRunnable;
	
	/**
	 * Static, so every instance shares one format, and each new ClockPanel replaces it with a
	 * medium-date, long-time format.
	 */
	private static DateFormat fDateTimeFormat;
	/**
	 * The heartbeat period in milliseconds, giving one refresh per second.
	 */
	private static final int kUpdateInterval = 1000;
	

	public ClockPanel(IGenericServices genericServices) {
		
		fGenericServices = genericServices;
		
		fDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.LONG);
		setLayout(new FlowLayout(FlowLayout.CENTER,3,0));
		
		// create components
		fDateTimeLabel = new ExtendedJLabel();
		fDateTimeLabel.setFont(kStatusBarFont);
		fDateTimeLabel.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
		fDateTimeLabel.setFocusable(true);
		AccessibilityUtils.setWilyOnFocusBorder(fDateTimeLabel);
		// Filled before the first heartbeat tick, so the label is never blank when the panel first
		// appears.
		updateTime();
		add(fDateTimeLabel);
		
		// A single Runnable is created once and reused for every tick, rather than allocating a
		// new one per second.
		fUpdateTimeRunnable = new Runnable() {
			public void run() {
				updateTime();
			}
		};
		
		fUpdateTimeBehavior = getIntervalHeartbeat().addBehavior(new UpdateTimeBehavior(), 
				com.dorratra.introscope.workstation.properties.Messages.getString("ClockPanel.UpdateTimeTxt"), 
				true, 
				kUpdateInterval, 
				true);		
	}
	
	public IGenericServices getGenericServices() {
		return fGenericServices;
	}
	
	public IntervalHeartbeat getIntervalHeartbeat() {
		return getGenericServices().IGenericServices_getHeartbeat();
	}

    public void tearDown() {
    	// Closes the heartbeat registration; without this call the heartbeat keeps running the
    	// update for a discarded panel.
    	fUpdateTimeBehavior.close();
    }
    
    private void updateTime() {
        // The time comes from ClockManager rather than the system clock; the heartbeat's own
        // timestamp is not used.
        Date now = new Date(ClockManager.currentTimeMillis());
        fDateTimeLabel.setText(fDateTimeFormat.format(now));
    }
    
	private class UpdateTimeBehavior implements ITimestampedRunnable {
    	public void ITimestampedRunnable_execute(long nowInMillis) {
            // Runs on the heartbeat's thread, so the label update is posted to the Swing event
            // thread with invokeLater.
            SwingUtilities.invokeLater(fUpdateTimeRunnable);
        }
	}

}
