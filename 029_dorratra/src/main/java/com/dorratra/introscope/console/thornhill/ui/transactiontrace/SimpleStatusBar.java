/*
 * One-line status bar panel: a single bevel-bordered label whose text callers replace through
 * setStatusText.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJLabel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SimpleStatusBar extends JPanel
{
	private static final long serialVersionUID = 1644986934937937343L;
	private ExtendedJLabel		fStatusLabel;
	
	public SimpleStatusBar( IGenericServices genericServices )
	{
		initUI();
	}

	public void initUI()
	{
		setLayout(new BorderLayout());

		fStatusLabel = new ExtendedJLabel();
		fStatusLabel.setFont(KThornhillUserInterfaceConstants.kStatusBarFont);
		fStatusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		// A single space rather than empty text keeps the label at its full text height while
		// there is no status to show.
		fStatusLabel.setText(" "); //$NON-NLS-1$
		add(fStatusLabel);
	}

	public void tearDown()
	{
	}

	public void setStatusText(String text)
	{
		// Replaces the whole status text; nothing is queued or appended.
		fStatusLabel.setText(text);
	}
}
