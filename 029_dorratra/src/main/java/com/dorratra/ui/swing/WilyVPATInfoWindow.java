/*
 * Builds a dialog whose upper part is a vertical panel that callers fill through addContent and
 * whose lower part holds a single Close button. Callers add all their components first and then
 * call showWindow, which packs and shows the window. The Close button, which is also the default
 * button, and the Escape key both run the same doStandardClose path.
 */
package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.vpat.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A small window that shows, for keyboard and screen reader users, the details that the mouse
 * would show in a tooltip. Escape or its button closes it.
 */
public class WilyVPATInfoWindow
	extends WilyJDialog
{
	private static final long serialVersionUID = -2744637733437106913L;

	/**
	 * Added components go into this inner box, with its 10-pixel empty border, rather than into
	 * the content pane, so they always stay above the button row.
	 */
	private final JPanel fContent = new JPanel();

	public WilyVPATInfoWindow(IGenericServices genericServices, Component parentComponent, String title)
	{
		super(genericServices, parentComponent, title, true);
		fContent.setLayout(new BoxLayout(fContent, BoxLayout.Y_AXIS));
		fContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(fContent);
		JButton closeButton = new JButton(Messages.getString("VPATInfoWindow.Close"));
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doStandardClose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(closeButton);
		contentPane.add(buttons);
		setContentPane(contentPane);
		setDefaultButton(closeButton);
		// WHEN_IN_FOCUSED_WINDOW makes Escape close the window whichever child component has the
		// focus, not only the root pane.
		getRootPane().registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doStandardClose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void addContent(JComponent content)
	{
		// A Y_AXIS BoxLayout lines children up by their alignmentX, so giving each child the same
		// left value keeps them from shifting against one another.
		content.setAlignmentX(LEFT_ALIGNMENT);
		fContent.add(content);
	}

	public void showWindow()
	{
		packAndShow();
	}
}
