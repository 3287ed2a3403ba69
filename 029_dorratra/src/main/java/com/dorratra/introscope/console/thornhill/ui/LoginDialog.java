/*
 * Builds a modal dialog with four labelled fields for the proxy host, port, user name and
 * password, plus OK and Cancel buttons. OK, Cancel and closing the window all dispose the dialog,
 * but only OK sets the success flag. A caller shows the dialog, and once it returns reads
 * isSucceeded and then the getters. The getters trim the text and turn an empty host or port into
 * null.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.ui.IGenericServices;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the HTTP proxy that the connection to the server goes through: its host and port, and the
 * user name and password it wants. Modal; after it closes, isSucceeded tells whether the user
 * confirmed.
 */
public class LoginDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JTextField fProxyHostField = new JTextField(20);

	private final JTextField fProxyPortField = new JTextField(6);

	private final JTextField fUsernameField = new JTextField(20);

	private final JPasswordField fPasswordField = new JPasswordField(20);

	/**
	 * Stays false unless OK is pressed. Cancel and the window's close button both leave it false.
	 */
	private boolean fSucceeded;

	public LoginDialog(IGenericServices genericServices, Frame owner, String title)
	{
		// The true makes the dialog modal, so showing it blocks the caller until one of the
		// buttons or the close button disposes it.
		super(owner, title, true);
		IStringLocalizer localizer = genericServices.IGenericServices_getStringLocalizer();

		JPanel fields = new JPanel(new GridBagLayout());
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		addRow(fields, 0, localizer.IStringLocalizer_getLocalizedString("Proxy_Host_Label"), fProxyHostField);
		addRow(fields, 1, localizer.IStringLocalizer_getLocalizedString("Proxy_Port_Label"), fProxyPortField);
		addRow(fields, 2, localizer.IStringLocalizer_getLocalizedString("Proxy_User_Name_Label"), fUsernameField);
		addRow(fields, 3, localizer.IStringLocalizer_getLocalizedString("Proxy_Password_Label"), fPasswordField);

		JButton ok = new JButton(localizer.IStringLocalizer_getLocalizedString("OK"));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fSucceeded = true;
				dispose();
			}
		});
		JButton cancel = new JButton(localizer.IStringLocalizer_getLocalizedString("Cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fSucceeded = false;
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in any field fires OK, which sets the success flag.
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// pack sizes the dialog from the fields' column widths before it is centred on the owner.
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Puts the label in column 0 and the field in column 1 of the given row, reusing one
	 * constraints object. fill and weightx are set only after the label is added, so only the
	 * field stretches when the dialog widens.
	 */
	private static void addRow(JPanel panel, int row, String label, JTextField field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(field, c);
	}

	/**
	 * @return whether the user confirmed the dialog
	 */
	public boolean isSucceeded()
	{
		return fSucceeded;
	}

	/**
	 * @return the proxy host, or null when none was given
	 */
	public String getProxyHost()
	{
		return emptyToNull(fProxyHostField.getText());
	}

	/**
	 * @return the proxy port, or null when none was given
	 */
	public String getProxyPort()
	{
		return emptyToNull(fProxyPortField.getText());
	}

	public String getUsername()
	{
		// An empty entry gives an empty string here, not null as it does for the host and port.
		return fUsernameField.getText().trim();
	}

	public String getPassword()
	{
		// The password comes back exactly as typed, with no trimming, unlike the other fields.
		return new String(fPasswordField.getPassword());
	}

	private static String emptyToNull(String text)
	{
		text = text.trim();
		// Example: text of only blanks becomes null, and text with blanks around a host name
		// becomes that name.
		return text.length() == 0 ? null : text;
	}
}
