package com.dorratra.introscope.console.thornhill.ui.about;

import com.dorratra.images.properties.KWilyImagesKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.logo.WilyLogoPanel;
import com.dorratra.ui.swing.AGenericModalDialog;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ThornhillConsoleAboutBox extends AGenericModalDialog implements KWilyImagesKeys
{
	
	/**
	 * The panel that displays the logo
	 */
	private WilyLogoPanel fLogo;
	
	/**
	 * <p>Create the modal about dialog on the parent component.</p>
	 * 
	 * @param genericServices
	 * @param thornhillUI
	 * @param parentComponent
	 */
	public ThornhillConsoleAboutBox(IGenericServices genericServices, ThornhillUserInterface thornhillUI, Component parentComponent)
	{
		// The dialog title is the console's full name, a single space, and the localized release
		// and build string, so it carries the same version text as the third fine-print line.
		super(genericServices, parentComponent, thornhillUI.getConsole().getFullName() + " " +
			thornhillUI.getVersion().IVersion_getReleaseAndBuildString(genericServices.IGenericServices_getStringLocalizer()), 2);
		// The 5-pixel BorderLayout gaps separate the logo from the text column, and the empty
		// border below adds a 5-pixel margin around the whole dialog.
		JPanel contentPane = new JPanel(new BorderLayout(5,5));
		setContentPane(contentPane);

		contentPane.setBorder(new EmptyBorder(5,5,5,5));

		//setup the internal components
		JPanel center = new JPanel(new BorderLayout());
		fLogo = new WilyLogoPanel(genericServices);
		fLogo.setBorder(BorderFactory.createLoweredBevelBorder());
		
		// The panel named center is placed East, so the logo takes the left side and the text and
		// button column takes the right side.
		contentPane.add("West",fLogo);
		contentPane.add("East",center);

		JPanel bottom = new JPanel();
		// Because bottom sits at the South of center, the fine print and the button stay at the
		// bottom of the right column.
		center.add("South",bottom);
		FinePrintPanel finePrint = new FinePrintPanel();
		IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();
		finePrint.addLabel(local.IStringLocalizer_getLocalizedString("Introscope_Full_Product_Name_Graphical"));
		finePrint.addLabel(local.IStringLocalizer_getLocalizedString("Long_Copyright"));
		finePrint.addLabel(thornhillUI.getVersion().IVersion_getReleaseAndBuildString(local));
		finePrint.addLabel(local.IStringLocalizer_getLocalizedString("IntroscopeProductWebsiteString"));
		// RIGHT_ALIGNMENT only takes effect once bottom switches to the vertical BoxLayout a few
		// lines down; that layout also positions children added before it was set.
		finePrint.setAlignmentX(Component.RIGHT_ALIGNMENT);
		bottom.add(finePrint);
		
		bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
		JButton closeButton = new JButton(new GoAwayAction(local.IStringLocalizer_getLocalizedString("Close")));
		closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		// A fixed 5x5 gap keeps the Close button off the last fine-print line.
		bottom.add(Box.createRigidArea(new Dimension(5,5)));
		bottom.add(closeButton);
		
		
		// Making Close the default button lets the Enter key dismiss the dialog.
		getRootPane().setDefaultButton(closeButton);
		setResizable(false);
	}

	/**
	 * This small inner class implements a little wrapper around a lot of small JLabels,
	 * laying out the fine print in the about box.
	 */
	private class FinePrintPanel extends JPanel
	{
		/**
		 * Stacks labels that all share one font and colour in a single column.
		 */
		private static final long serialVersionUID = -630132315231572093L;
		private Font fFont;
		private int fLabelCount = 0;
		private Color fColor;

		public FinePrintPanel()
		{
			// Every label gets this dark grey and a 10-point plain Dialog font, which gives the
			// fine print its muted look.
			fColor = new Color(90,90,90);
			fFont = new Font("Dialog", Font.PLAIN, 10);
		}

		public ExtendedJLabel addLabel(String title)
		{
			ExtendedJLabel label = new ExtendedJLabel(title, SwingConstants.RIGHT);
			label.setFont(fFont);
			label.setForeground(fColor);
			// The grid is rebuilt on each call with one more row, and the pre-increment counts the
			// label being added, so after the fourth call the layout is 4 rows by 1 column of
			// equal height.
			setLayout(new GridLayout(++fLabelCount, 1));
			add(label);
			return label;
		}
	}
	
	/**
	 * Closes the window and disposes of it.
	 */
	private void goAway()
	{
		// The dialog is hidden before dispose releases its native resources.
		setVisible(false);
		dispose();
	}
		
	private class GoAwayAction extends AbstractAction
	{
		private static final long serialVersionUID = 1698407562852689999L;
		
		public GoAwayAction(String name)
		{
			super(name);
		}
		
		public void actionPerformed(ActionEvent actionEvent)
		{
			// Both the Close button and the Enter key (through the default button) end up here.
			goAway();
		}
	}
	
	
	
}
