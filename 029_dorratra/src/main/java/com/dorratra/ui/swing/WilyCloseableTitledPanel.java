package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel with a title bar that holds its title and a close button; the close button calls
 * {@link #close()}. Subclasses put their content in the center.
 */
public class WilyCloseableTitledPanel
	extends JPanel
{
	private static final long serialVersionUID = -4066946542659373398L;

	private final IGenericServices fGenericServices;

	private final JLabel fTitleLabel = new JLabel();

	private final JButton fCloseButton = new JButton("\u00d7");

	public WilyCloseableTitledPanel(IGenericServices genericServices)
	{
		super(new BorderLayout());
		fGenericServices = genericServices;
		fTitleLabel.setFont(fTitleLabel.getFont().deriveFont(Font.BOLD));
		fCloseButton.setMargin(new Insets(0, 4, 0, 4));
		fCloseButton.setFocusable(true);
		fCloseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		JPanel titleBar = new JPanel(new BorderLayout());
		titleBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
		titleBar.add(fTitleLabel, BorderLayout.CENTER);
		titleBar.add(fCloseButton, BorderLayout.EAST);
		add(titleBar, BorderLayout.NORTH);
	}

	protected IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	public void setPanelTitle(String title)
	{
		fTitleLabel.setText(title);
	}

	public void setCloseTooltip(String tooltip)
	{
		fCloseButton.setToolTipText(tooltip);
		fCloseButton.getAccessibleContext().setAccessibleName(tooltip);
	}

	/**
	 * Called by the close button; hides the panel.
	 */
	public void close()
	{
		setVisible(false);
	}
}
