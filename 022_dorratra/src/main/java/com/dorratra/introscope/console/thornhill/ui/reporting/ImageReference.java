/*
 * ImageReference stands for one image, given either as a local file path or as an existing server
 * image id, and gives its display name and server id. A file reference keeps the path and module
 * and uploads nothing until getImageID. The first upload reads the bytes, creates the image on the
 * server through ImageManager and caches the new id. It also registers a listener that waits for
 * the manager to report that id, then stores the image, renames the reference and removes itself.
 * Any upload failure surfaces as ImageCreationException with a localized message.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.image.ImageManager;
import com.dorratra.introscope.console.thornhill.manager.image.ImageManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.image.ThornhillImage;
import com.dorratra.introscope.console.thornhill.manager.image.ThornhillImageEvent;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESEImageDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageReference {
	private final ImageManager fImageManager;
	private final IStringLocalizer fLocalizer;
	private final ESEModuleID fModuleID;
	private String fImageFileName;
	private ESEImageID fImageID;
	private ThornhillImage fImage;
	private String fName;

	/**
	 * Matches broadcasts against fImageID, so it ignores events for other images and, after one
	 * match, unregisters itself.
	 */
	public class ImageCreationAdapter extends ImageManagerEventAdapter {

		public void IGizmoManagerEventListener_gizmoAvailable(
				ThornhillImageEvent event) {
			ThornhillImageEvent imageEvent = castThornhillEventToThornhillImageEvent(event);
			if (imageEvent.getConstructID().equals(fImageID)) {
				fImage = imageEvent.getThornhillImage();
				setName(getNameFromThornhillImage());
				fImageManager.removeBroadcastListener(this);
			}
		}
	}

	public class ImageCreationException extends ALocalizableException {

		private static final long serialVersionUID = 3686053119399396228L;

		protected ImageCreationException(Throwable cause,
				ILocalizableMessage userMessage) {
			super(cause, userMessage);
		}

	}

	public ImageReference(ImageManager imageManager, String imageFileName,
			ESEModuleID moduleID) {
		this(imageManager, moduleID);
		fImageFileName = imageFileName;
		fImageID = null;
		// The name is the last path element, e.g. "/tmp/logo.png" gives "logo.png", until the
		// upload's listener replaces it with the server name.
		setName(new File(imageFileName).getName());
	}

	public ImageReference(ImageManager imageManager, ESEImageID imageID)
			throws ConstructNotFoundException {
		// The owning module comes from the server image itself; an unknown id throws
		// ConstructNotFoundException out of this constructor.
		this(imageManager, imageManager.findImage(imageID).getOwningModuleID());
		fImageID = imageID;
		fImage = imageManager.findImage(imageID);
		setName(getNameFromThornhillImage());
	}

	private ImageReference(ImageManager imageManager, ESEModuleID moduleID) {
		fImageManager = imageManager;
		// Taken from the manager so all messages use the manager's localizer.
		fLocalizer = imageManager.getStringLocalizer();
		fModuleID = moduleID;
	}

	public void teardown() {
	}

	/**
	 * fImageID is set by the id constructor or by the first successful upload; until then each
	 * call uploads from the file.
	 */
	public ESEImageID getImageID() throws ImageCreationException {
		ESEImageID id = null;
		if (fImageID != null) {
			id = fImageID;
		} else {

			try {
				// On any exception fImageID stays null, so the next call tries the upload again
				// from the file.
				id = dealWithImage(fImageFileName, fModuleID);
				fImageID = id;
			} catch (Exception e) {
				throw new ImageCreationException(e,
						new SimpleLocalizableMessage(
								Messages.getString("ImageReference.ImageSaveError")));
			}
		}
		return id;
	}

	public String getName() {
		return fName;
	}

	private void setName(String name) {
		fName = name;
	}

	private ESEImageID dealWithImage(String imageFileName,
			ESEModuleID owningModuleID) throws ServerNotAvailableException,
			NameException, ESEDescriptorException,
			ConstructNotFoundException, ConstructNotModifiableException,
			ESEPermissionException, IOException {
		// The file is read before the assertions, so a missing or unreadable file fails with
		// IOException before the module id is checked.
		byte[] imageBytes = getImageBytesFromFileName(imageFileName);
		Assertion.wilyAssert(owningModuleID != null, "moduleID null");
		Assertion.wilyAssert(imageFileName != null, "imageFilename null");
		Assertion.wilyAssert(fImageManager != null, "fImageManager null");
		Assertion.wilyAssert(imageBytes != null, "imageBytes null");
		ESEImageDescriptor desc = new ESEImageDescriptor(
				new LocalizedStringMap(new File(imageFileName).getName()),
				true, owningModuleID, imageBytes);
		// The returned construct id becomes this reference's cached image id.
		AESEConstructID id = fImageManager.createRemoteConstructOnServer(desc,
				1).getConstructID();
		// Only checked when Java assertions are enabled; otherwise a wrong type fails at the cast
		// with ClassCastException.
		assert id instanceof ESEImageID;
		// The adapter compares events with fImageID, so it is assigned before the listener is
		// registered.
		fImageID = (ESEImageID) id;
		fImageManager.addBroadcastListenerWithRewind(new ImageCreationAdapter());
		return (ESEImageID) id;
	}

	private String getNameFromThornhillImage() {
		String name = fImage.getSimpleName();
		// lastIndexOf gives -1 when the character is absent, and the name is then returned whole.
		int poundIdx = name.lastIndexOf((char) 35);
		if (poundIdx > 0) {
			// Only when the character comes after position 0 is the name cut to a prefix ending
			// before it.
			name = name.substring(0, poundIdx - 1);
		}
		return name;
	}

	private byte[] getImageBytesFromFileName(String imageFileName)
			throws IOException {
		byte[] imageBytes = null;
		File imageFile = new File(imageFileName);
		FileInputStream in = new FileInputStream(imageFile);
		try {
			// Sized from File.length() cast to int; an empty file yields a zero-length array.
			imageBytes = new byte[(int) imageFile.length()];
			in.read(imageBytes);
		} finally {
			// Runs even if read throws, so the stream is closed on both paths.
			in.close();
		}
		return imageBytes;
	}

}
