package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A dialog of the user interface: it is built with the generic services and owned by the window
 * of its parent component. Closing it from the window manager goes through
 * {@link #doRespondToCloseRequest()}, which closes it unless a subclass decides otherwise. The
 * static methods show the standard option panes over the parent's window.
 */
public class WilyJDialog
	extends JDialog
{
	private static final long serialVersionUID = 1734823401561186155L;

	private final IGenericServices fGenericServices;

	private final Component fParentComponent;

	private boolean fAllowCloseRequest = true;

	public WilyJDialog(IGenericServices genericServices, Component parentComponent, boolean modal)
	{
		this(genericServices, parentComponent, null, modal);
	}

	public WilyJDialog(IGenericServices genericServices, Component parentComponent, String title)
	{
		this(genericServices, parentComponent, title, false);
	}

	public WilyJDialog(IGenericServices genericServices, Component parentComponent, String title, boolean modal)
	{
		this(genericServices, parentComponent, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
	}

	/**
	 * @param defaultCloseOperation what the window manager's close does when close requests are not
	 *            allowed, as in {@link WindowConstants}
	 */
	public WilyJDialog(IGenericServices genericServices, Component parentComponent, String title, boolean modal,
		int defaultCloseOperation)
	{
		this(genericServices, parentComponent, title, modal);
		setDefaultCloseOperation(defaultCloseOperation);
	}

	public WilyJDialog(IGenericServices genericServices, Component parentComponent, String title,
		Dialog.ModalityType modalityType)
	{
		super(getOwningWindow(parentComponent), title, modalityType);
		fGenericServices = genericServices;
		fParentComponent = parentComponent;
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				if (fAllowCloseRequest)
				{
					doRespondToCloseRequest();
				}
			}
		});
	}

	private static Window getOwningWindow(Component component)
	{
		if (component == null)
		{
			return null;
		}
		if (component instanceof Window)
		{
			return (Window) component;
		}
		return SwingUtilities.getWindowAncestor(component);
	}

	protected IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	protected IStringLocalizer getStringLocalizer()
	{
		return fGenericServices.IGenericServices_getStringLocalizer();
	}

	protected IModuleFeedbackChannel getModuleFeedback()
	{
		return fGenericServices.IGenericServices_getModuleFeedback();
	}

	protected Component getParentComponent()
	{
		return fParentComponent;
	}

	/**
	 * Whether the window manager's close button closes the dialog.
	 */
	public void setAllowCloseRequest(boolean allowCloseRequest)
	{
		fAllowCloseRequest = allowCloseRequest;
	}

	public void setDefaultButton(JButton button)
	{
		getRootPane().setDefaultButton(button);
	}

	/**
	 * Called when the user asks to close the dialog; closes it.
	 */
	protected void doRespondToCloseRequest()
	{
		doStandardClose();
	}

	/**
	 * Closes the dialog and releases it; subclasses release their own resources first.
	 */
	protected void doStandardClose()
	{
		setVisible(false);
		dispose();
	}

	private static final String kEscapeCloseActionKey = "WilyJDialog.EscapeClose";

	/**
	 * Lets the Escape key close the dialog as the window manager's close would.
	 */
	public void registerEscapeKeyToCloseDialog()
	{
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			kEscapeCloseActionKey);
		getRootPane().getActionMap().put(kEscapeCloseActionKey, new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent event)
			{
				if (fAllowCloseRequest)
				{
					doRespondToCloseRequest();
				}
			}
		});
	}

	public void unregisterEscapeKeyToCloseDialog()
	{
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		getRootPane().getActionMap().remove(kEscapeCloseActionKey);
	}

	/**
	 * Closes the dialog without asking anything.
	 */
	public void programmaticallyForceClose()
	{
		doStandardClose();
	}

	/**
	 * @return an action that closes the dialog as the window manager's close would
	 */
	public IExtendedAction getAtomicCloseAction()
	{
		return new CloseAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Close"));
	}

	public void packAndShow()
	{
		pack();
		setLocationRelativeTo(getOwner() != null ? getOwner() : fParentComponent);
		setVisible(true);
	}

	private class CloseAction
		extends AOneWayExtendedAction<Object, Object>
	{
		private static final long serialVersionUID = 3855040096264245025L;

		CloseAction(String name)
		{
			super(name);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			doRespondToCloseRequest();
		}
	}

	// the standard option panes

	public static void showMessageDialog(IGenericServices genericServices, Component parentComponent, Object message,
		String title, int messageType)
	{
		JOptionPane.showMessageDialog(getDialogParent(parentComponent), message, title, messageType);
	}

	public static void showMessageDialog(IGenericServices genericServices, Component parentComponent, Object message,
		String title, int messageType, Icon icon)
	{
		JOptionPane.showMessageDialog(getDialogParent(parentComponent), message, title, messageType, icon);
	}

	/**
	 * @return the index of the option chosen, or JOptionPane.CLOSED_OPTION
	 */
	public static int showOptionDialog(IGenericServices genericServices, Component parentComponent, Object message,
		String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue)
	{
		return JOptionPane.showOptionDialog(getDialogParent(parentComponent), message, title, optionType, messageType, icon,
			options, initialValue);
	}

	/**
	 * @param modalityType the ordinal of the option pane dialog's Dialog.ModalityType
	 * @return the index of the option chosen, or JOptionPane.CLOSED_OPTION
	 */
	public static int showOptionDialog(IGenericServices genericServices, Component parentComponent, Object message,
		String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, int modalityType)
	{
		JOptionPane pane = new JOptionPane(message, messageType, optionType, icon, options, initialValue);
		JDialog dialog = pane.createDialog(getDialogParent(parentComponent), title);
		dialog.setModalityType(Dialog.ModalityType.values()[modalityType]);
		dialog.setVisible(true);
		dialog.dispose();
		Object value = pane.getValue();
		if (value == null)
		{
			return JOptionPane.CLOSED_OPTION;
		}
		if (options == null)
		{
			return value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
		}
		for (int i = 0; i < options.length; i++)
		{
			if (options[i].equals(value))
			{
				return i;
			}
		}
		return JOptionPane.CLOSED_OPTION;
	}

	/**
	 * @return the text entered, null when the user cancelled
	 */
	public static String showInputDialog(IGenericServices genericServices, Component parentComponent, Object message)
	{
		return JOptionPane.showInputDialog(getDialogParent(parentComponent), message);
	}

	/**
	 * Option panes go over the component's window; a component not shown has none to go over.
	 */
	private static Component getDialogParent(Component parentComponent)
	{
		if (parentComponent == null || parentComponent instanceof Frame || parentComponent instanceof Dialog)
		{
			return parentComponent;
		}
		Window window = SwingUtilities.getWindowAncestor(parentComponent);
		return window != null && parentComponent.isShowing() ? parentComponent : window;
	}
}
