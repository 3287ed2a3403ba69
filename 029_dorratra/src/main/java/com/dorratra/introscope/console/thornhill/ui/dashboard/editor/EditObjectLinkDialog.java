package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.xml.bind.JAXBException;

/**
 * Modal dialog wrapping an object link panel. It is reached only through the static prompt
 * methods, since the constructor is private.
 */
final class EditObjectLinkDialog extends AValidatableProducingModalDialog
{
	private EditObjectLinkPanel fEditObjectLinkPanel;
	private ThornhillUserInterface fThornhillUserInterface;
	private ThornhillDashboard fParentDashboard;
	private ThornhillDomain fThornhillDomain;

	/**
	 * Constructs a dialog that edits the details and action associated with an object link.
	 * @param genericServices
	 * @param parentComponent
	 * @param localizedTitle The title for our dialog
	 * @param parentDashboard The parent dashboard which this link is associated with
	 * @param link Existing link, or null if we should make a new link
	 */
	private EditObjectLinkDialog(
		IGenericServices genericServices,
		Component parentComponent,
		String localizedTitle,
		ThornhillUserInterface thornhillUserInterface,
		ThornhillDomain thornhillDomain,
		ThornhillDashboard parentDashboard,
		Object link) throws ServerNotAvailableException
	{
		super(genericServices, parentComponent, localizedTitle);
		
		fThornhillDomain = thornhillDomain;
		fParentDashboard = parentDashboard;
		fThornhillUserInterface = thornhillUserInterface;

		// Runs after the fields are assigned, because the panel is built from the user interface,
		// domain and dashboard.
		initUI(link);
	}
	
	/**
	 * Prompts the user for an object link.
	 * @param genericServices
	 * @param parentComponent
	 * @param localizedTitle The title for our dialog
	 * @param parentDashboard The parent dashboard which this link is associated with
	 * @return link User-defined link, or null if user cancelled
	 * @throws ConstructNotFoundException 
	 * @throws JAXBException 
	 */
	public static Object promptUserForLink(
		IGenericServices genericServices,
		Component parentComponent,
		String localizedTitle,
		ThornhillUserInterface thornhillUserInterface,
		ThornhillDomain thornhillDomain,
		ThornhillDashboard parentDashboard) throws ServerNotAvailableException, ConstructNotFoundException, JAXBException
	{
		EditObjectLinkDialog dialog = new EditObjectLinkDialog(
			genericServices,
			parentComponent,
			localizedTitle,
			thornhillUserInterface,
			thornhillDomain,
			parentDashboard,
			null);
		// The dialog is modal, so this returns only once it closes, and accepted reflects whether
		// the user pressed OK.
		dialog.display();
		// Null stands for a cancelled dialog. Errors from building the link propagate to the
		// caller here.
		return dialog.accepted() ? dialog.getLink() : null;
	}

	/**
	 * Prompts the user to edit an existing object link.
	 * @param genericServices
	 * @param parentComponent
	 * @param localizedTitle The title for our dialog
	 * @param parentDashboard The parent dashboard which this link is associated with
	 * @param link Existing link to edit
	 * @return Edited link, or null if user cancelled
	 * @throws ConstructNotFoundException 
	 * @throws JAXBException 
	 */
	public static Object promptUserToEditLink(
		IGenericServices genericServices,
		Component parentComponent,
		String localizedTitle,
		ThornhillUserInterface thornhillUserInterface,
		ThornhillDomain thornhillDomain,
		ThornhillDashboard parentDashboard,
		Object link) throws ServerNotAvailableException, ConstructNotFoundException, JAXBException
	{
		EditObjectLinkDialog dialog = new EditObjectLinkDialog(
			genericServices,
			parentComponent,
			localizedTitle,
			thornhillUserInterface,
			thornhillDomain,
			parentDashboard,
			link);
		dialog.display();
		// A cancelled edit returns null, not the original link, so callers must keep their own
		// reference to it.
		return dialog.accepted() ? dialog.getLink() : null;
	}

	private void initUI(Object link) throws ServerNotAvailableException
	{
		getContentPane().setLayout(new BorderLayout());
		fEditObjectLinkPanel = new EditObjectLinkPanel(
			getGenericServices(),
			getParentComponent(),
			fThornhillUserInterface,
			fThornhillDomain,
			fParentDashboard,
			link);
		// A small inset keeps the panel off the dialog edges.
		fEditObjectLinkPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		getContentPane().add(fEditObjectLinkPanel, BorderLayout.NORTH);
		JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
		WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);
		JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
		WilyUIUtilities.setActionForButton(
			getValidateAndAcceptAction(
				getStringLocalizer().IStringLocalizer_getLocalizedString("OK"),
				new SimpleLocalizableMessage("DataOptionsValidationErrorPrefix")), acceptButton);
		getRootPane().setDefaultButton(acceptButton);
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolBar.add(acceptButton);
		toolBar.add(cancelButton);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setLayout(new BorderLayout());
		// Placing the toolbar in EAST right-aligns the buttons inside the padded bottom strip.
		buttonPanel.add(toolBar, BorderLayout.EAST);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}
	
	private void teardown()
	{
		fEditObjectLinkPanel.teardown();
	}
	
	private Object getLink() throws ConstructNotFoundException, JAXBException
	{
		return fEditObjectLinkPanel.getLink();
	}
	
	/**
	 * Unlike getLink, this logs the two link-building exceptions at debug level and returns null
	 * instead of throwing.
	 */
	public Object getProduction() 
	{
		try {
			return fEditObjectLinkPanel.getLink();
        } catch (ConstructNotFoundException e)
        {
        	fThornhillUserInterface.getNotifyUI().getModuleFeedback().debug(e);
        }
        catch (JAXBException e)
        {
        	fThornhillUserInterface.getNotifyUI().getModuleFeedback().debug(e);
        }
		return null;
	}

	private void display()
	{
		pack();
		Dimension preferredSize = getPreferredSize();
		// Adds 100 pixels to the packed width and keeps the packed height.
		preferredSize.setSize(preferredSize.width + 100, preferredSize.height);
		setSize(preferredSize);
		this.show();
	}
	
	protected void doStandardClose()
	{
		// Here the panel is torn down after the base close, the reverse of the order used in the
		// other dialogs.
		super.doStandardClose();
		teardown();
	}

	/**
	 * Validation is delegated to the panel's own validatable.
	 */
	protected IValidatable getValidatable() {
		return fEditObjectLinkPanel.getValidatable();
	}
}
