/*
 * Each trigger opens a chooser in the remembered directory and, on approval, stores the absolute
 * path, which getProduct returns until the next trigger.
 */
package com.dorratra.ui.action;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Lets the user choose a file and produces its path; closing the chooser without a file cancels
 * the action.
 */
public class ChooseFileAction
	extends AOneWayExtendedAction<Object, String>
{
	private static final long serialVersionUID = -3516658315066347787L;

	private final Component fParentComponent;
	private final FileFilter fFileFilter;
	private File fDirectory;
	private String fChosenPath;

	public ChooseFileAction(Component parentComponent, FileFilter fileFilter, File initialDirectory)
	{
		super();
		fParentComponent = parentComponent;
		fFileFilter = fileFilter;
		fDirectory = initialDirectory;
		// Marked as a producer so that a compound chain hands the path to the next consuming
		// action.
		setIsProducer(true);
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		// Cleared first so that a cancelled choice yields a null product, not the last path.
		fChosenPath = null;
		JFileChooser chooser = new JFileChooser(fDirectory);
		if (fFileFilter != null)
		{
			chooser.setFileFilter(fFileFilter);
		}
		if (chooser.showOpenDialog(fParentComponent) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null)
		{
			fChosenPath = chooser.getSelectedFile().getAbsolutePath();
			// the next choice starts where this one ended
			fDirectory = chooser.getCurrentDirectory();
		}
		else
		{
			// A cancelled trigger is not recorded for undo and stops a compound chain.
			setCancelled(true);
		}
	}

	public String IExtendedAction_getProduct() throws ExtendedActionException
	{
		return fChosenPath;
	}
}
