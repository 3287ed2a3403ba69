package com.dorratra.ui.swing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A dialog that says work is going on while a task runs on an executor; it closes when the task
 * ends or is marked done.
 */
public class WorkingDialog
	extends JDialog
{
	private static final long serialVersionUID = -1294585633339520470L;

	private volatile boolean fDone;

	/**
	 * @param modal whether the owner is blocked while the work runs
	 */
	public WorkingDialog(Frame owner, String title, String message, boolean modal)
	{
		super(owner, title, modal);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JLabel label = new JLabel(message);
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		getContentPane().setLayout(new BorderLayout(10, 10));
		((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(label, BorderLayout.NORTH);
		getContentPane().add(progress, BorderLayout.CENTER);
		pack();
	}

	/**
	 * Runs the task on the executor and shows the dialog until it ends.
	 */
	public void execute(Executor executor, final Runnable task)
	{
		fDone = false;
		executor.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				finally
				{
					setDone(true);
				}
			}
		});
		if (!fDone)
		{
			setVisible(true);
		}
	}

	/**
	 * Marks the work done: the dialog closes.
	 */
	public void setDone(boolean done)
	{
		fDone = done;
		if (done)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setVisible(false);
					dispose();
				}
			});
		}
	}
}
