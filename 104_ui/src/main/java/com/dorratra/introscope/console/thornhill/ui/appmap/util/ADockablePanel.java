/*
 * Wraps a component in a panel that can show or hide a title header. The component always fills
 * the center. While the panel is docked, a toolbar sits at the top holding a title label, an
 * expanding gap and a button with the "UnlockIcon" image. Switching the floating state adds or
 * removes that toolbar. The panel puts no listener on the button, so callers reach it through
 * getFloatButton and attach its action themselves.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.util;

import com.dorratra.imagebroker.ImageBroker;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public abstract class ADockablePanel extends JPanel
{

	private static final long serialVersionUID = -1646403332587075703L;
	private final JLabel fToolBarLabel;
	private final JButton fFloatButton;

	protected final JComponent fComponent;

	private final JToolBar fToolBar;
	private boolean fIsFloating;

	protected ADockablePanel(JComponent component, String title,
			ImageBroker imageBroker, boolean isFloating)
	{
		this.setLayout(new BorderLayout());
		ImageIcon icon = new ImageIcon(imageBroker.getImage("UnlockIcon"));
		this.fComponent = component;
		this.fIsFloating = isFloating;

		fToolBarLabel = new JLabel(title);
		fToolBar = new JToolBar();
		fFloatButton = new JButton(icon);

		fToolBar.setFloatable(false);
		fToolBar.setBackground(UIManager.getColor("List.selectionBackground"));
		fToolBarLabel.setForeground(UIManager
				.getColor("List.selectionForeground"));
		fToolBar.add(fToolBarLabel);
		// The horizontal glue takes up the free width, which pushes the float button to the right
		// end of the header.
		fToolBar.add(Box.createHorizontalGlue());
		fToolBar.add(fFloatButton);

		add(fComponent, BorderLayout.CENTER);

		// A panel created as floating starts with no header. setFloating adds the header later if
		// the panel docks.
		if (!fIsFloating)
		{
			add(fToolBar, BorderLayout.NORTH);
		}

	}

	public void setFloating(boolean isFloating)
	{
		// Nothing happens when the requested state equals the current one. The toolbar is added or
		// removed only on a real change.
		if (this.fIsFloating != isFloating)
		{
			if (isFloating)
			{
				remove(fToolBar);
			} else
			{
				add(fToolBar, BorderLayout.NORTH);
			}
			this.fIsFloating = isFloating;
		}
	}

	public boolean isFloating()
	{
		return fIsFloating;
	}

	public String getToolBarTitle()
	{
		return fToolBarLabel.getText();
	}

	public void setToolBarTitle(String title)
	{
		fToolBarLabel.setText(title);
	}

	public JButton getFloatButton()
	{
		return fFloatButton;
	}
}
