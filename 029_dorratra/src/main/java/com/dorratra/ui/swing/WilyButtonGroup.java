package com.dorratra.ui.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A button group whose buttons the arrow keys move between, choosing the one they reach, as in a
 * group of radio buttons of the platform.
 */
public class WilyButtonGroup
	extends ButtonGroup
{
	private static final long serialVersionUID = -7180553018779111893L;

	public void add(final AbstractButton button)
	{
		super.add(button);
		button.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				int step = 0;
				if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_RIGHT)
				{
					step = 1;
				}
				else if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_LEFT)
				{
					step = -1;
				}
				if (step != 0)
				{
					moveFrom(button, step);
					e.consume();
				}
			}
		});
	}

	private void moveFrom(AbstractButton button, int step)
	{
		int index = buttons.indexOf(button);
		for (int i = 1; i < buttons.size(); i++)
		{
			AbstractButton next = buttons.get(((index + step * i) % buttons.size() + buttons.size()) % buttons.size());
			if (next.isVisible() && next.isEnabled())
			{
				next.requestFocusInWindow();
				next.doClick();
				return;
			}
		}
	}
}
