/*
 * Manual Swing harness for ProgressMonitor. The constructor shows a frame with one button. The
 * button's action disables itself and opens a monitor through startProgressMonitor, which also
 * sets fWorking. The Worker background task drives a monitor in a loop while fWorking stays true,
 * then sets it to 100 after a two-second pause and re-enables the action. main builds the frame,
 * waits 120 seconds on its own thread, then calls done, which finishes any open monitor and
 * re-enables the button.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.test;

import com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.ProgressMonitor;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

public class TestProgressMonitor {
	private JFrame fFrame = new JFrame("Test Progress Monitor");
	private ProgressMonitor fProgressMonitor;
	private AbstractAction fAction;
	/**
	 * Raised by startProgressMonitor; the Worker loop keeps running only while it stays true.
	 */
	private boolean fWorking;
	private JButton fButton;

	private class Worker extends SwingWorker<Boolean, Void> {
		@Override
		protected Boolean doInBackground() throws Exception {
			try {
				// This must run before the loop, because it is what sets fWorking to true; without
				// it the loop would exit at once.
				startProgressMonitor("Add temporary instrumentation in progress...");
	    		int count = 0;
	    		while (fWorking) {
	    			try {
	    				Thread.sleep(1000);
	    				count++;
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	                // The percentage wraps modulo 100. After the first tick, count is 1, so the
	                // label is Fetching 2 and the value is 19. At count 9 the value is 99, and at
	                // count 10 it drops back to 9.
	                fProgressMonitor.setCurrent("Fetching " + (count + 1), (((count + 1) * 10) - 1) % 100);
	    		}
			} finally {
				// Being in the finally block, the monitor is closed and the action re-enabled even
				// when the loop ends with an exception.
				closeProgressMonitor("done");
                fAction.setEnabled(true);
			}
    	    return Boolean.TRUE;
    	}
    	
    	@Override
    		protected void done() {
    	}
    }

	public TestProgressMonitor() {
    	fFrame.getContentPane().setLayout(new FlowLayout());
    	
    	fAction = new AbstractAction("Press") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setEnabled(false);
				startProgressMonitor("Add temporary instrumentation in progress...");				
			}
    	};
    	
    	fButton = new JButton(fAction);
    	
    	fFrame.getContentPane().add(fButton);
    	fFrame.setSize(300, 200);
    	fFrame.setLocationRelativeTo(null);
    	fFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	fFrame.setVisible(true);
	}

	public void done() {
		// The null check covers the case where the button was never pressed, so no monitor was
		// ever created.
		if (fProgressMonitor != null)
			fProgressMonitor.done();
		fButton.setEnabled(true);
	}

	private void startProgressMonitor(String message) {
		// A fresh monitor replaces any earlier one on each call; the old reference is simply
		// dropped.
		fProgressMonitor = new ProgressMonitor(fFrame, 110, true, 10);
		fProgressMonitor.start(message);
    	fWorking = true;				
	}

	private void closeProgressMonitor(String message) {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// After the pause, the monitor is pushed to its final value 100 with the given message.
		fProgressMonitor.setCurrent(message, 100);
	}
	
	public static void main(String[] args) {
		TestProgressMonitor monitor = new TestProgressMonitor();
		
		try {
			Thread.sleep(120000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		monitor.done();
	}
}
