package com.dorratra.ui.swing;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * A table model that is changed on the Swing thread; the Async methods can be called from any
 * thread.
 */
public class SynchronizedTableModel
	extends DefaultTableModel
{
	private static final long serialVersionUID = -2911069924218089493L;

	public SynchronizedTableModel()
	{
		super();
	}

	public SynchronizedTableModel(Object[] columnNames, int rowCount)
	{
		super(columnNames, rowCount);
	}

	/**
	 * Replaces the rows, on the Swing thread; the columns stay.
	 */
	public void setDataVectorAsync(final Vector rows)
	{
		Runnable work = new Runnable()
		{
			public void run()
			{
				setDataVector(rows, columnIdentifiers);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			work.run();
		}
		else
		{
			SwingUtilities.invokeLater(work);
		}
	}

	/**
	 * Replaces the rows, on the Swing thread (the caller's); the columns stay.
	 */
	public void setDataVectorSync(Vector rows)
	{
		setDataVector(rows, columnIdentifiers);
	}

	/**
	 * Replaces the rows; the columns stay.
	 */
	public void setDataVector(Vector rows)
	{
		setDataVector(rows, columnIdentifiers);
	}
}
