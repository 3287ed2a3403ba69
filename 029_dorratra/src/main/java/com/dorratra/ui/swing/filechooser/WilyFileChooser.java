package com.dorratra.ui.swing.filechooser;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * The file chooser of the user interface.
 */
public class WilyFileChooser
	extends JFileChooser
{
	private static final long serialVersionUID = -5102040563233402062L;

	public WilyFileChooser()
	{
		super();
	}

	/**
	 * Asks the user for a file to open.
	 *
	 * @return the file chosen, null when the user cancelled
	 */
	public File getFileChooserResult(Component parent)
	{
		return showOpenDialog(parent) == APPROVE_OPTION ? getSelectedFile() : null;
	}
}
