/*
 * Stand-in for Tom Sawyer Visualization's TSEInspectorWindow (com.tomsawyer, not served by any registry): the window of an inspector.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.application.swing.inspector;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

public class TSEInspectorWindow extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final TSEInspector inspector;

	public TSEInspectorWindow(Frame owner, String title, TSEInspector inspector)
	{
		super(owner, title, false);
		this.inspector = inspector;
		getContentPane().add(new JScrollPane(inspector.getTable()));
	}

	public TSEInspector getInspector()
	{
		return inspector;
	}
}
