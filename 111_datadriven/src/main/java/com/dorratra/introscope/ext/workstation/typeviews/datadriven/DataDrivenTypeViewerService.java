/*
 * Keeps the workstation's data-driven type viewers in step with the server connection. On
 * construction it publishes itself as an OSGi local service and listens for connection events.
 * Each new session pulls viewer XML from the server repository, appends XML files contributed
 * through an Eclipse extension point, and parses every document into type viewer factories that
 * are added to the UI. On disconnect every factory it added is removed and the shared element map
 * is emptied, so the next session starts from nothing.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory;
import com.dorratra.introscope.ext.common.typeviews.datadriven.IDataDrivenRepositoryService;
import com.dorratra.introscope.ext.common.typeviews.datadriven.XMLCarrier;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.internal.Activator;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ICloseable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.xml.sax.SAXException;

public class DataDrivenTypeViewerService implements IDataDrivenTypeViewerLocalService, ICloseable{
	private final static String kExtensionPointId="com.dorratra.introscope.ddtv.workstation.configfiles";
	private final static String kExtensionXMLFileAttr = "path";
	private final ThornhillUserInterface fThornhillUI;
	private final GlobalXMLElementMap fElementMap = new GlobalXMLElementMap();
	/**
	 * Every factory this service has added to the UI, by either registration path, so that
	 * onDisconnecting can remove exactly these.
	 */
	private final List<ITypeViewerFactory> fTypeViewers = new ArrayList<ITypeViewerFactory>();
	private ServiceRegistration fRegisterService;
	
	public DataDrivenTypeViewerService(ThornhillUserInterface userInterface) throws Exception {
		BundleContext context = Activator.getDefault().getBundleContext();
		// The service is published before the connection listener is attached; close undoes only
		// this registration.
		this.fRegisterService = context.registerService(IDataDrivenTypeViewerLocalService.class.getName(), this,new Hashtable());
		this.fThornhillUI = userInterface;
		ServiceReference reference = context.getServiceReference(IConnectionManager.class.getName());
        IConnectionManager iConnectionManager = (IConnectionManager) context.getService(reference);
        iConnectionManager.addConnectionListener(new AConnectionListener(){
    		@Override
    		public void disconnecting() {
    			DataDrivenTypeViewerService.this.onDisconnecting();
    		}
    		@Override
    		public void sessionCreated(PostOffice postOffice, SessionToken sessionToken) {
    			DataDrivenTypeViewerService.this.onSessionCreated();
    		}
        });
	}

	@Override
	public void close() {
		fRegisterService.unregister();
	}
	
	private void onDisconnecting(){
		// Factories are taken out of the UI first, then the bookkeeping lists are emptied, so
		// nothing stays shown after its record is gone.
		for (ITypeViewerFactory typeViewer : fTypeViewers) {
			fThornhillUI.removeTypeViewerFactory(typeViewer);
		}
		fTypeViewers.clear();
		fElementMap.clear();
	}
	
	private void onSessionCreated(){
		try {
			// The repository is a message service reached through the main post office of the
			// session that was just created.
			IDataDrivenRepositoryService repository = MessageServiceFactory.getService(fThornhillUI.getMainPO(),IDataDrivenRepositoryService.class);
			List<XMLCarrier> carrierList = new ArrayList<XMLCarrier>();
			// Server documents go into the list first and extension files are appended after them,
			// so server viewers are registered before local ones.
			carrierList.addAll(Arrays.asList(repository.getTypeViewerXML()));
			
			loadTypeviewersExtensions(carrierList, fThornhillUI.getMainPO().getFeedbackChannel());
			
			// A document that fails to parse throws out of this loop, so the remaining documents
			// are not registered; those registered before it stay, and the error is reported once
			// below.
			for (XMLCarrier carrier : carrierList) {
				// The one-argument overload is used, so these documents are parsed without
				// validation.
				ByteArrayInputStream xmlStream = new ByteArrayInputStream(carrier.getXMLBytes());
				registerDataDrivenTypeViewer(xmlStream);
			}
		} catch (Exception e) {
			fThornhillUI.getMainPO().getFeedbackChannel().error(Messages.getString("DataDrivenTypeViewerService.ErrorRegisteringXML"),e);
		}
	}
	/**
	 * Registers the desired Data Driven Type Viewer
	 * @param iStream
	 * @param validate
	 * @return Array of the type viewer factories that were created. These can be used by
	 * client code to show the view to the user.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws BadDocumentException
	 */
	@Override
	public ITypeViewerFactory[] registerDataDrivenTypeViewer(InputStream iStream, boolean validate)throws ParserConfigurationException, SAXException, IOException, BadDocumentException {
		// A fresh TypeViewerSet is built per document but all share fElementMap, so elements
		// stored while parsing one document can be found by later documents in the same session.
		TypeViewerSet typeViewerSet = new TypeViewerSet(fThornhillUI,fElementMap,validate);
		ITypeViewerFactory[] createdTypeViewers = typeViewerSet.getTypeViewersFromXMLDocument(iStream);
		// Factories are recorded before they are added to the UI, so a later disconnect can remove
		// them.
		fTypeViewers.addAll(Arrays.asList(createdTypeViewers));		
		for (int i=0; i<createdTypeViewers.length; i++) {
			fThornhillUI.addTypeViewerFactory(createdTypeViewers[i]);
		}
		return createdTypeViewers;
	}
	/**
	 * Registers the desired Data Driven Type Viewer
	 * @param iStream
	 * @return Array of the type viewer factories that were created. These can be used by
	 * client code to show the view to the user.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws BadDocumentException
	 */
	@Override
	public ITypeViewerFactory[] registerDataDrivenTypeViewer(InputStream iStream)throws ParserConfigurationException, SAXException,IOException, BadDocumentException {
		// Delegates with validate set to false.
		return registerDataDrivenTypeViewer(iStream,false);
	}

	
	private void loadTypeviewersExtensions(List<XMLCarrier> carrierList, IModuleFeedbackChannel channel)
	{
		IExtensionPoint pointExt = Platform.getExtensionRegistry().getExtensionPoint(kExtensionPointId);
		for (IExtension ext : pointExt.getExtensions()){
			for (IConfigurationElement configFileElement : ext.getConfigurationElements()){
				// The path attribute is resolved with this class's class loader, not the
				// contributing bundle's.
				String relFileName = configFileElement.getAttribute(kExtensionXMLFileAttr);
				InputStream fIn = this.getClass().getClassLoader().getResourceAsStream(relFileName);
				try{
					// A missing resource is turned into an IOException so it is reported the same
					// way as a read failure; only that file is skipped and the loop goes on with
					// the rest.
					if (fIn == null)
						throw new IOException(MessageFormat.format(Messages.getString("DataDrivenTypeViewerService.ErrorNoResourceFound"), relFileName)); //$NON-NLS-1$
					XMLCarrier xmlCarrier = new XMLCarrier(relFileName, IOUtils.toByteArray(fIn));
					fIn.close();
	
					carrierList.add(xmlCarrier);
				}catch(IOException e){
					// The message carries the file name and the exception text; the full exception
					// is logged only when debug output is enabled.
					channel.error(MessageFormat.format(Messages.getString("DataDrivenTypeViewerService.ErrorReadingResource"), relFileName) + ": " + e );//$NON-NLS-1$ //$NON-NLS-2$
					if(channel.isDebugEnabled()){
						channel.error(e);
					}
				}
			}
		}
	}
}
