/*
 * A Swing panel lets the user pick one image: a read-only text field shows its name, a Choose
 * button opens a file dialog and a Clear button drops the selection. The current pick is held as a
 * single ImageReference, either built from a chosen file path or from an existing server image id
 * via setImageID. Each Choose or Clear that changes the reference notifies the registered
 * selection listeners. getImageID hands the call to the reference, which uploads the file then if
 * needed. The field text and reference can be stored in, and read back from, a caller's map under
 * a key prefix.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.image.ImageManager;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.filechooser.PNGAndImageFileFilter;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This is the panel that allows selection of image files and
 * their uploading to the server.
 */
class ImageChooser extends JPanel implements IStateSaver
{
	private static final long serialVersionUID = -3697870200775886515L;
	/**
	 * Null means no image is selected. Choose, Clear, setImageID(ESEImageID) and restoreState
	 * replace it.
	 */
	private ImageReference fImageRef;
	/**
	 * Copied into each ImageReference built from a file, so setModuleID must come before Choose
	 * for that upload to get a module id; a later call does not change a reference that already
	 * exists.
	 */
	private ESEModuleID fModuleID;
	private JTextField fFileField;
	private final IGenericServices fGenericServices;
	private final IUserInterfaceServices fUserInterfaceServices;
	private static final String kImageChooserFileLabelStatePrefix = "ImageChooserFileLabelStatePrefix_";
	private static final String kImageChooserImageRefStatePrefix = "ImageChooserImageRefStatePrefix_";
	/**
	 * A synchronized Vector; it allows duplicates, so a listener added twice is notified twice.
	 */
	private final List fImageSelectionListeners;
	private JButton fChooseButton;
	private JButton fClearButton;

	public ImageChooser(IGenericServices genericServices, IUserInterfaceServices uiServices)
	{
		fUserInterfaceServices = uiServices;
		fGenericServices = genericServices;
		fImageSelectionListeners = new Vector();
		buildUI();	
	}
	
	public void addImageSelectionListener(IImageSelectionListener selectionListener)
	{
		fImageSelectionListeners.add(selectionListener);
	}

	public void setModuleID(ESEModuleID moduleID)
	{
		fModuleID = moduleID;
	}

	/**
	 * Resolves the id through the image manager and shows the server image's name. A null id only
	 * resets the text, leaving fImageRef and listeners as they were. An unknown id throws
	 * ConstructNotFoundException before any field changes.
	 */
	public void setImageID(ESEImageID imageID) throws ConstructNotFoundException
	{
		String name = getDefaultFileLabelText();
		if (imageID != null)
		{
			fImageRef = new ImageReference(getImageManager(), imageID);
			name = fImageRef.getName();
		}
		fFileField.setText(name);
		fFileField.repaint();
	}
	
	private ImageManager getImageManager(){
		return fUserInterfaceServices.getAllManagersHandle().getImageManager();
	}

	/**
	 * Only the displayed text is reset; fImageRef and the listeners are not touched.
	 */
	public void setImageID()
	{
		fFileField.setText(getDefaultFileLabelText());		
	}
	
	public IStringLocalizer getStringLocalizer()
	{
		return fGenericServices.IGenericServices_getStringLocalizer();
	}
	
	/**
	 * JPanel.setEnabled does not pass the state to child components, so the buttons and field are
	 * set one by one.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		fChooseButton.setEnabled(enabled);
		fClearButton.setEnabled(enabled);
		fFileField.setEnabled(enabled);		
	}
	
	public String getDefaultFileLabelText()
	{
		return getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("No_Named_Item_Chosen",
																		  "Image_Noun",
																		  true);
	}
	
	public void setAccessibleLabel(JLabel label)
	{
		label.setLabelFor(fFileField);		
	}
	/**
	 * May start an upload of the chosen file, so it can throw ImageCreationException even when a
	 * reference exists.
	 */
	public ESEImageID getImageID() throws ImageReference.ImageCreationException
	{
		return fImageRef == null ? null : fImageRef.getImageID();
	}
	
	private void buildUI()
	{
		setLayout(new BorderLayout(4, 0));

		fFileField = new JTextField(getDefaultFileLabelText(), 30);
		// Not editable, so the text changes only through Choose, Clear, setImageID and
		// restoreState.
		fFileField.setEditable(false);
		add(fFileField, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new GridLayout(1, -1));

		fChooseButton = getChooseFileButton();
		buttons.add(fChooseButton);
		fClearButton = getClearButton();
		buttons.add(fClearButton);

		add(buttons, BorderLayout.EAST);
	}

	private JButton getClearButton()
	{
		JButton button = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Clear"));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// With no selection a click does nothing and listeners are not told; otherwise
				// they receive a null reference.
				if (fImageRef != null)
				{
					fImageRef.teardown();
					fImageRef = null;
					fFileField.setText(getDefaultFileLabelText());
					fireNoticeSelection();
				}
			}
		});
		return button;
	}

	private void fireNoticeSelection()
	{
		Iterator iter = fImageSelectionListeners.iterator();
		while (iter.hasNext())
		{
			IImageSelectionListener listener = (IImageSelectionListener) iter.next();
			// Listeners get the reference itself, or null after a Clear.
			listener.selectionChanged(fImageRef);
		}		
	}

	private JButton getChooseFileButton()
	{
		JButton button = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Choose"));
		button.addActionListener(new ImageChooserListener());
		return button;
	}

	private class ImageChooserListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			JFileChooser fileChooser = new JFileChooser(fUserInterfaceServices.getAllManagersHandle().getPreferencesManager().getInstallation().getInstallationSubDirectory(21));
			fileChooser.setFileFilter(new PNGAndImageFileFilter(getStringLocalizer()));
			// The dialog is parented to the panel's top-level window; Cancel or closing leaves
			// imageFile null and nothing changes.
			int result = fileChooser.showOpenDialog(SwingUtilities.getRoot(ImageChooser.this));
			String imageFile = null;
			if (result == JFileChooser.APPROVE_OPTION)
			{
				imageFile = fileChooser.getSelectedFile().getPath();
			}
			if (imageFile != null)
			{
				if (fImageRef != null)
					fImageRef.teardown();
				// No upload happens here; the file is read and sent only when getImageID is first
				// called on this reference.
				fImageRef = new ImageReference(getImageManager(), imageFile, fModuleID);
				fFileField.setText(fImageRef.getName());
				fireNoticeSelection();
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.dorratra.util.IStateSaver#IStateSaver_saveState(java.util.Map, java.lang.String)
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		// the file text
		stateContainer.put(new StringBuilder(String.valueOf(keyPrefix)).append(kImageChooserFileLabelStatePrefix).toString(), fFileField.getText());
		// the image ref
		if (fImageRef != null)
		{
			// Skipped when nothing is chosen, so restoreState then gets null for this key from
			// Map.get and clears the selection. A prefix of "r1." gives the key
			// "r1.ImageChooserImageRefStatePrefix_"; a null prefix becomes "null".
			stateContainer.put(new StringBuilder(String.valueOf(keyPrefix)).append(kImageChooserImageRefStatePrefix).toString(), fImageRef);			
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.IStateSaver#IStateSaver_restoreState(java.util.Map, java.lang.String)
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		// If no text was saved under this key, fileName is null and the field is set to null. The
		// restored reference replaces fImageRef without teardown and without notifying listeners.
		String fileName = (String) stateContainer.get( new StringBuilder(String.valueOf(keyPrefix)).append(kImageChooserFileLabelStatePrefix).toString());
		fFileField.setText(fileName);
		fImageRef = (ImageReference) stateContainer.get( new StringBuilder(String.valueOf(keyPrefix)).append(kImageChooserImageRefStatePrefix).toString());
	}
	
	/**
	 * Adds to the built-in listener rather than replacing it, so both run on each click.
	 */
	void setChooseButtonActionListener(ActionListener actionListener)
	{
		if (fChooseButton != null)
			fChooseButton.addActionListener(actionListener);
	}
	void setClearButtonActionListener(ActionListener actionListener)
	{
		if (fClearButton != null)
			fClearButton.addActionListener(actionListener);
	}
}
