package com.dorratra.ui.swing;

import com.dorratra.ui.ExtendedPrintable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.OverriddenGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A top-level window of the user interface: built with the generic services, with the icon the
 * image broker holds under a key. Closing it from the window manager goes through
 * {@link #doRespondToCloseRequest()}; by default it then closes.
 */
public class ExtendedJFrame
	extends JFrame
{
	private static final long serialVersionUID = -2853330484651744569L;

	private final IGenericServices fGenericServices;

	public ExtendedJFrame(IGenericServices genericServices, String title)
	{
		this(genericServices, title, null);
	}

	public ExtendedJFrame(IGenericServices genericServices, String title, String iconKey)
	{
		super(title);
		// the window's parts share one selection broker and one text edit broker: the ones the services give now
		fGenericServices = (genericServices == null) ? null : new OverriddenGenericServices(genericServices, null,
			genericServices.IGenericServices_getSelectionBroker(), genericServices.IGenericServices_getTextEditActionBroker());
		if (iconKey != null && genericServices != null && genericServices.IGenericServices_getImageBroker() != null)
		{
			Image icon = genericServices.IGenericServices_getImageBroker().getImage(iconKey);
			if (icon != null)
			{
				setIconImage(icon);
			}
		}
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				doRespondToCloseRequest();
			}
		});
	}

	public IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	public IStringLocalizer getStringLocalizer()
	{
		return fGenericServices.IGenericServices_getStringLocalizer();
	}

	public IModuleFeedbackChannel getModuleFeedback()
	{
		return fGenericServices.IGenericServices_getModuleFeedback();
	}

	/**
	 * Called when the user asks to close the window; closes it.
	 */
	protected void doRespondToCloseRequest()
	{
		doStandardClose();
	}

	/**
	 * Closes the window and releases it; subclasses release their own resources first.
	 */
	protected void doStandardClose()
	{
		setVisible(false);
		dispose();
	}

	/**
	 * Asks the window to close as the window manager's close would (it may ask the user first).
	 */
	public void programmaticallyRequestClose()
	{
		doRespondToCloseRequest();
	}

	/**
	 * Closes the window without asking anything (on logout or exit).
	 */
	public void programmaticallyForceClose()
	{
		doStandardClose();
	}

	/**
	 * @return an action that closes the window as the window manager's close would
	 */
	public IExtendedAction getAtomicCloseAction()
	{
		return new CloseAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Close"));
	}

	/**
	 * @param nameKey the key of the action's name
	 */
	public IExtendedAction getAtomicCloseAction(String nameKey)
	{
		return new CloseAction(getStringLocalizer().IStringLocalizer_getLocalizedString(nameKey));
	}

	/**
	 * @return what the Print command prints: by default the window's content, scaled to the page
	 */
	public ExtendedPrintable getExtendedPrintable()
	{
		return new ContentPrintable();
	}

	private class CloseAction
		extends AOneWayExtendedAction<Object, Object>
	{
		private static final long serialVersionUID = -8431592011427637339L;

		CloseAction(String name)
		{
			super(name);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			doRespondToCloseRequest();
		}
	}

	private class ContentPrintable
		implements ExtendedPrintable
	{
		public String getPrintableName()
		{
			return getTitle();
		}

		public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
		{
			if (pageIndex > 0)
			{
				return Printable.NO_SUCH_PAGE;
			}
			Graphics2D g = (Graphics2D) graphics;
			g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			double width = Math.max(1, getContentPane().getWidth());
			double height = Math.max(1, getContentPane().getHeight());
			double scale = Math.min(1.0, Math.min(pageFormat.getImageableWidth() / width, pageFormat.getImageableHeight() / height));
			g.scale(scale, scale);
			getContentPane().printAll(g);
			return Printable.PAGE_EXISTS;
		}
	}
}
