/*
 * Shows a modal progress dialog only when the work outlasts a wait time. start sets the current
 * value to 0 and notifies listeners. The built-in ProgressMonitorListener then starts a one-shot
 * Swing timer, and when the timer fires it builds a ProgressDialog owned by the parent's root
 * window unless the current value has already reached max. The dialog registers itself for
 * changes, updates its note and bar, and disposes itself once the current value reaches max. In
 * indeterminate mode a SwingWorker cycles the value in the background until done clears fWorking,
 * then sets it to max.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.swing.WilyBorderFactory;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressMonitor {

	private Set<ChangeListener> fListeners;
	private Component fParentComponent;

	/**
	 * A current value of -1 means not started; start, done and setCurrent all check this.
	 */
	private int fMax = -1;
	private int fCurrent = -1;
	private boolean fIndeterminate;
	/**
	 * The constructor replaces this default with its waitTime argument, in milliseconds, before
	 * the timer that delays the dialog is created.
	 */
	private int fWaitTime = 500;
	private String fNote;
	/**
	 * Loop flag for IndeterminateWorker, set at construction in indeterminate mode and cleared by
	 * done.
	 */
	private boolean fWorking;

	public ProgressMonitor(final Component parentComponent, final int max, final boolean indeterminate,
			final int waitTime) {
		fListeners = new HashSet<ChangeListener>();

		fParentComponent = parentComponent;
		fMax = max;
		fIndeterminate = indeterminate;
		if (fIndeterminate) {
			fWorking = true;
		}

		fWaitTime = waitTime;

		final ProgressMonitorListener pml = new ProgressMonitorListener();
		fListeners.add(pml);
	}

	/**
	 * Can run only once per instance, because fCurrent never returns to -1.
	 */
	public void start(final String note) {
		if (fCurrent != -1) {
			throw new IllegalStateException(Messages.getString("ProgressMonitor.ExceptionAlreadyStarted"));
		}

		fCurrent = 0;
		fNote = note;
		if (fIndeterminate) {
			final IndeterminateWorker iw = new IndeterminateWorker();
			iw.execute();
		}
		fireChangeEvent();
	}

	/**
	 * In indeterminate mode this only stops the worker loop; the worker's finally block then sets
	 * the value to max, which closes the dialog.
	 */
	public void done() {
		if (fCurrent == -1) {
			throw new IllegalStateException(Messages.getString("ProgressMonitor.ExceptionNotStarted"));
		}

		fWorking = false;
		if (!fIndeterminate) {
			setCurrent(fNote, fMax);
		}
	}

	/**
	 * Reaching fMax is what closes the dialog and stops the pending timer, and a null note is
	 * shown as an empty string.
	 */
	public void setCurrent(final String note, final int current) {
		if (fCurrent == -1) {
			throw new IllegalStateException(Messages.getString("ProgressMonitor.ExceptionNotStarted"));
		}

		fCurrent = current;
		if (note != null) {
			fNote = note;
		} else {
			fNote = "";
		}
		fireChangeEvent();
	}

	private void addChangeListener(final ChangeListener listener) {
		fListeners.add(listener);
	}

	private void removeChangeListener(final ChangeListener listener) {
		fListeners.remove(listener);
	}

	private void fireChangeEvent() {
		final ChangeEvent event = new ChangeEvent(this);
		for (final ChangeListener listener : fListeners) {
			listener.stateChanged(event);
		}
	}

	/**
	 * Modal dialog that cannot be closed by the user and is disposed only when a change arrives
	 * with the current value at or above max.
	 */
	private class ProgressDialog extends JDialog implements ChangeListener {
		private static final long serialVersionUID = 1L;
		private JLabel fIconLabel;
		private WilyMultiLineLabel fNoteLabel;
		private JProgressBar fProgressBar;

		public ProgressDialog(final Frame owningFrame) {
			super(owningFrame, Messages.getString("ProgressMonitor.ProgressTitle"), true);
			initUI();
		}

		public ProgressDialog(final Dialog owningDialog) {
			super(owningDialog, Messages.getString("ProgressMonitor.ProgressTitle"), true);
			initUI();
		}

		private void initUI() {
			fIconLabel = new JLabel();
			fIconLabel.setHorizontalAlignment(SwingConstants.LEFT);
			final Icon icon = UIManager.getIcon("OptionPane.informationIcon");
			fIconLabel.setIcon(icon);

			fNoteLabel = new WilyFixedWidthMultiLineLabel(fNote, 300);

			fProgressBar = new JProgressBar();
			fProgressBar = new JProgressBar(0, fMax);
			fProgressBar.setValue(fCurrent);

			final JPanel contentPanel = new JPanel(new GridBagLayout());
			contentPanel.setBorder(WilyBorderFactory.createDefaultBorder());

			contentPanel.add(fIconLabel, new GridBagConstraints(0, 0, 2, 2, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

			contentPanel.add(fNoteLabel, new GridBagConstraints(2, 0, 4, 2, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

			contentPanel.add(fProgressBar, new GridBagConstraints(0, 2, 6, 1, 1.0, 1.0, GridBagConstraints.SOUTH,
					GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));
			// With the close button disabled, the dialog ends only through dispose.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			setContentPane(contentPanel);

			contentPanel.getAccessibleContext().setAccessibleName(fNoteLabel.getText());
			contentPanel.setFocusable(true);
			contentPanel.requestFocusInWindow();

			pack();
			final Dimension dialogSize = getPreferredSize();
			final Dimension rootSize = getParent().getSize();
			// Centres on the parent's size, pads the size by 10 pixels, then setLocationRelativeTo
			// sets the final position relative to the parent.
			setBounds((rootSize.width - dialogSize.width) / 2, (rootSize.height - dialogSize.height) / 2,
					dialogSize.width, dialogSize.height);
			setSize(new Dimension(dialogSize.width + 10, dialogSize.height + 10));

			setResizable(false);
			setLocationRelativeTo(getParent());

			// Registering at the end of layout means updates reach the dialog only after its label
			// and bar exist.
			ProgressMonitor.this.addChangeListener(this);
		}

		public void stateChanged(final ChangeEvent event) {
			// setCurrent can be called from the indeterminate worker's background thread, so
			// updates are moved to the event thread before touching components.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						stateChanged();
					}
				});
			} else {
				stateChanged();
			}
		}

		private void stateChanged() {
			if (fCurrent < fMax) {
				fNoteLabel.setText(fNote);
				fProgressBar.setValue(fCurrent);
			} else {
				dispose();
			}
		}
	}

	private class ProgressMonitorListener implements ActionListener, ChangeListener {
		private Timer fTimer;

		/**
		 * Runs once, when the wait time elapses; it unregisters itself so later changes go only to
		 * the dialog. A parent without a Frame or Dialog root gets an unowned dialog.
		 */
		public void actionPerformed(final ActionEvent event) {
			removeChangeListener(this);

			ProgressDialog dialog = null;
			final Window owningWindow = (Window) SwingUtilities.getRoot(fParentComponent);
			if (owningWindow instanceof Frame) {
				dialog = new ProgressDialog((Frame) owningWindow);
			} else if (owningWindow instanceof Dialog) {
				dialog = new ProgressDialog((Dialog) owningWindow);
			} else {
				dialog = new ProgressDialog((Frame) null);
			}

			// If the work finished during the wait, the dialog is built and disposed without ever
			// being shown.
			if (fCurrent < fMax) {
				dialog.setVisible(true);
			} else {
				dialog.dispose();
			}
		}

		/**
		 * The first change below max starts the single non-repeating timer; reaching max while it
		 * is still pending stops it, so the dialog never appears.
		 */
		public void stateChanged(final ChangeEvent event) {
			if (fCurrent != fMax) {
				if (fTimer == null) {
					fTimer = new Timer(fWaitTime, this);
					fTimer.setRepeats(false);
					fTimer.start();
				}
			} else {
				if (fTimer != null && fTimer.isRunning()) {
					fTimer.stop();
				}
			}
		}
	}

	private class IndeterminateWorker extends SwingWorker<Boolean, Void> {

		@Override
		protected Boolean doInBackground() throws Exception {
			int count = 0;
			try {
				// Every 500 ms the value steps as ((count + 1) * 10 - 1) % fMax; with fMax 100
				// that gives 19, 29, ... 99, then 9 at count 10, so it keeps cycling without
				// reaching max.
				while (fWorking) {
					try {
						Thread.sleep(500);
						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					setCurrent(fNote, ((count + 1) * 10 - 1) % fMax);
				}
			} finally {
				// Runs however the loop ends and sets the value to max, which closes or suppresses
				// the dialog.
				setCurrent(fNote, fMax);
			}
			return Boolean.TRUE;
		}

		@Override
		protected void done() {
		}
	}
}
