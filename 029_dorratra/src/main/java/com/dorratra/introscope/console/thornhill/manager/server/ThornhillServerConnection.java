package com.dorratra.introscope.console.thornhill.manager.server;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillNexusSession;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructInUseException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UncheckedException;
import com.dorratra.introscope.spec.server.beans.action.IAlertActionService;
import com.dorratra.introscope.spec.server.beans.bundle.IBundleService;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.beans.construct.IConstructService;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.snmp.ISnmpService;
import com.dorratra.introscope.spec.server.beans.snmp.SnmpException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEConstructDescriptorPlusID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;

/**
 * ThornhillServerConnection represents a Console's connection
 * with the Server, including all communitcation with it that it needs
 * to make.
 */
public class ThornhillServerConnection implements KThornhillConsoleStringsKeys
{
	private final ThornhillNexusSession fSession;
	private final Module fModule = new Module("ThornhillServerConnection");         //$NON-NLS-1$
	/**
	 * Starts false and is only ever set to true, by testAndSetIsBroken; nothing in this class
	 * resets it, so a broken connection stays broken.
	 */
	private boolean fIsBroken = false;
	
	private IConsoleService fConsoleService;
	private IConstructService fConstructService;
	private ISnmpService fSnmpService;
	
	
	/**
	 * Failing to look up the console or construct service is fatal and surfaces as
	 * UnexpectedExceptionError. A missing SNMP service is tolerated and replaced by a stub.
	 */
	public ThornhillServerConnection(ThornhillNexusSession nexusSession, PreferencesManager prefs) throws UncheckedException, LoginFailedException, ConnectionException 
	{
		fSession = nexusSession;
		
		try 
		{
			fConsoleService = MessageServiceFactory.getService(getPostOffice(), IConsoleService.class);
			fConstructService = MessageServiceFactory.getService(getPostOffice(), IConstructService.class);
			
			//	OPT: consider whether it's appropriate to have an isSNMPServiceEnabled call here, or
			//	whether it's fine to have a swall method which the snmp service impl can just return instantly from,
			//	if it's disabled...
			try 
			{
				// The stub in the catch below reports itself disabled and ignores publish and
				// notification calls, so isSnmpServiceAvailable returns false and publishMib does
				// nothing.
				fSnmpService = MessageServiceFactory.getService(getPostOffice(), ISnmpService.class);
			}
			catch (ServiceException e)
			{
				//	there is no snmp service, so give it a silly, empty one
				fSnmpService = new ISnmpService() 
							{
								@Override
								public boolean isEnabled() { return false; }

								//	It would be really weird for this and .isEnabled to return something different.
								public boolean isNotificationEnabled() { return false; }

								@Override
								public void publishMib(SessionToken eseToken, Frequency frequency,	Integer mibTypesFlag) { }

								public void sendNotification(String message) { }
						
							};
			}
		
		} catch (ServiceException e) 
		{
			// Only ServiceException is converted here; ConnectionException from the lookups
			// propagates as declared.
			throw new UnexpectedExceptionError(e);
		}		
	}
	
	private PostOffice getPostOffice() 
	{
		return fSession.getPostOffice();
	}
	
	/**
	 * Only writes a trace entry; nothing is sent to the server here.
	 */
	public void remoteKillConnection() 
	{
		getModuleFeedback().trace(fModule,Messages.getString("ThornhillServerConnection.KillConnectionMessage_Log"));    //$NON-NLS-1$
	}
	
	public IModuleFeedbackChannel getModuleFeedback() 
	{
		return fSession.getModuleFeedback();
	}
	
	/**
	 * Method isBroken.
	 * @return boolean
	 */
	private boolean isBroken() 
	{
		// Read without the lock, so it serves only as a quick pre-check. The authoritative
		// check-and-set is testAndSetIsBroken.
		return fIsBroken;
	}
	
	//	todo: rename this, because it is dumb
	/**
	 * Method testAndSetIsBroken.
	 * @return boolean
	 */
	private synchronized boolean testAndSetIsBroken() 
	{
		if (! isBroken()) 
		{
			fIsBroken = true;
			return true;
		} else 
		{
			return false;
		}
	}
	
	/**
	 * Method breakConnection.  Call this method to break connection 
	 * with the server. 
	 */
	public void breakConnection() 
	{
		getModuleFeedback().trace(fModule,Messages.getString("ThornhillServerConnection.BreakConnectionMessage_Log"));    //$NON-NLS-1$
		
		//	the first time anyone calls this method, the fIsBroken condition will be set to true,
		//	and the connection will be destroyed.
		//	todo: what if it fails?
		if (! isBroken()) 
		{	
			if (testAndSetIsBroken())
			{
				remoteKillConnection();
			}
		}
	}
	
	private void handleServerFailure() 
	{
		getModuleFeedback().trace(fModule,Messages.getString("ThornhillServerConnection.ServerRMIFailure_Log"));    //$NON-NLS-1$
		// Breaks the nexus session but leaves fIsBroken unchanged; only breakConnection sets that
		// flag.
		fSession.breakSession();
	}
	
	/**
	 * Never returns normally. It always breaks the session and throws ServerNotAvailableException
	 * wrapping the original throwable as its cause.
	 */
	private void handleServerException(Throwable t) throws ServerNotAvailableException 
	{
		getModuleFeedback().debug(t);
		getModuleFeedback().error(t.toString());
		handleServerFailure();
		throw new ServerNotAvailableException(t);  // preserve the original exception
	}
	
	/**
	 * Rethrows the same instance after logging, so callers still see the original permission
	 * exception.
	 */
	private void handlePermissionException(ESEPermissionException pe) throws ESEPermissionException 
	{
		getModuleFeedback().error(Messages.getString("ThornhillServerConnection.ESEPermissionException_Log", pe));    //$NON-NLS-1$
		getModuleFeedback().verbose(pe);
		throw pe;
	}
	
	public SessionToken getSessionToken() 
	{
		return fSession.getSessionToken();
	}
	
	/**
	 * logout the current credentials
	 */
	public void logout() 
	{
		// Best effort: connection and session errors are ignored. There is no isBroken check, so
		// logout is still attempted after breakConnection.
		try 
		{
			fConsoleService.logout(getSessionToken());
		} catch (ConnectionException e) 
		{
			//	do nothing
		} catch (IllegalSessionException e) 
		{
			//	do nothing
		}
	}
	
	/**
	 * Method createNewConstructOnServer.  Creates a new construct on the server.
	 * @param itemType
	 * @param newDescriptor
	 * @param flags
	 * @return ESEConstructDescriptorPlusID
	 */
	@Deprecated
	public ESEConstructDescriptorPlusID createNewConstructOnServer(ItemType itemType, AESEDescriptor newDescriptor,
			int flags) throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException,
			ConstructNotModifiableException, ESEPermissionException 
	{
		
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.CreateConstructMessage_Log"));
		
		// Every server call fails fast here once the connection is broken, without contacting the
		// server.
		if (isBroken() ) 
		{
			throw new ServerNotAvailableException();
		}

		try 
		{ 
			ESEConstructDescriptorPlusID newConstructStuff = fConstructService
					.createNewConstruct(getSessionToken(), itemType, newDescriptor, flags);
			return newConstructStuff;
		} catch (ConnectionException rme) 
		{
			// Connection and session failures take the same path: log, break the session, throw
			// ServerNotAvailableException. Other declared exceptions pass straight through to the
			// caller.
			handleServerException(rme);
		} catch (IllegalSessionException ise) {
			handleServerException(ise);
		} catch (ESEPermissionException pe) {
			handlePermissionException(pe);
		}
		// Not reached: every catch above ends in a throw from its handler.
		return null;
	}
	
	/**
	 * Method shutDownServer.
	 * @throws ServerNotAvailableException
	 * @throws ESEPermissionException
	 */
	public void shutDownServer() throws ServerNotAvailableException , ESEPermissionException 
	{
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.ShutDownMessage_Log"));
		if (isBroken() ) 
		{
			throw new ServerNotAvailableException();
		}
		try 
		{
			fConsoleService.shutDownEM(getSessionToken());
		} catch (ConnectionException rme) 
		{
			handleServerException(rme);
		} catch (IllegalSessionException ise) 
		{
			handleServerException(ise);
		} catch (ESEPermissionException pe) 
		{
			handlePermissionException(pe);
		}
	}
	
	/**
	 * Method changeConstructDescriptor.
	 * @param existingConstruct
	 * @param oldDescriptor
	 * @param newDescriptor
	 * @throws ServerNotAvailableException
	 * @throws ConstructNotFoundException
	 * @throws ConstructNotModifiableException
	 * @throws NameException
	 * @throws ESEDescriptorException
	 * @throws ESEPermissionException
	 */
	@Deprecated
	public void changeConstructDescriptor(AESEConstructID existingConstruct, AESEDescriptor oldDescriptor,
			AESEDescriptor newDescriptor) throws ServerNotAvailableException, ConstructNotFoundException,
			ConstructNotModifiableException, NameException, ESEDescriptorException, ESEPermissionException 
	{
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.ChangeConstructMessage_Log"));
		if (isBroken() ) 
		{
			throw new ServerNotAvailableException();
		}

		try 
		{
			fConstructService.changeConstructDescriptor(getSessionToken(), existingConstruct, oldDescriptor,
					newDescriptor);
		} catch (ConnectionException rme) 
		{
			handleServerException(rme);
		} catch (ESEPermissionException pe) {
			handlePermissionException(pe);
		} catch (IllegalSessionException ise) 
		{
			handleServerException(ise);
		}
	}
	
	/**
	 * Method destroyConstruct.
	 * @param existingConstruct
	 * @throws ServerNotAvailableException
	 * @throws ConstructNotFoundException
	 * @throws ConstructNotModifiableException
	 * @throws ConstructInUseException
	 * @throws ESEPermissionException
	 */
	@Deprecated
	public void destroyConstruct(AESEConstructID existingConstruct)
			throws ServerNotAvailableException, ConstructNotFoundException, ConstructNotModifiableException,
			ConstructInUseException, ConstructNotFoundException, ESEPermissionException
	{
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.DestroyConstructMessage_Log"));
		if (isBroken() ) 
		{
			throw new ServerNotAvailableException();
		}

		try 
		{
			fConstructService.destroyConstruct(getSessionToken(), existingConstruct);
		} catch (ConnectionException rme) 
		{
			handleServerException(rme);
		} catch (ESEPermissionException pe) 
		{
			handlePermissionException(pe);
		} catch (IllegalSessionException ise) 
		{
			handleServerException(ise);
		}
	}
	
	/**
	 * Method testAlertActionImmediately. Test an alert action.
	 * 
	 * @param remoteAlertAction
	 * @throws ServerNotAvailableException
	 * @throws ConstructNotFoundException
	 * @throws ESEPermissionException
	 */
	@Deprecated
	public void testAlertActionImmediately(ESEAlertActionID remoteAlertAction) throws ServerNotAvailableException,
			ConstructNotFoundException, ESEPermissionException
	{
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.TestAlertActionMessage_Log"));
		if (isBroken() ) 
		{
			throw new ServerNotAvailableException();
		}
		try 
		{
			// The alert action service is looked up on each call, so a ServiceException from that
			// lookup is also treated as a server failure.
			getAlertActionService().testAlertActionImmediately(getSessionToken(), remoteAlertAction);
		} catch (ConnectionException rme) 
		{
			handleServerException(rme);
		} catch (ESEPermissionException pe) 
		{
			handlePermissionException(pe);
		} catch (IllegalSessionException ise) 
		{
			handleServerException(ise);
		} catch (ServiceException e) 
		{
			handleServerException(e);
		}
	}
	
	//OPT: we should probably use our own IllegalArgumentException subclasses here,
	//since we're cutting ourselves off from the snmp (and maybe eventually other?) server implementations..
	//	but right now we can use the ones on snmp (or other?) because it's just us, and just snmp..
	public void publishMib(Frequency frequency,	Integer mibTypesFlag) throws ServerNotAvailableException, IllegalSessionException, IllegalActivityException, SnmpException {
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.PublishMibMessage_Log"));
		if(isBroken()) {
			throw new ServerNotAvailableException();
		}
		try {
			// Only ConnectionException is mapped to a server failure here.
			// IllegalSessionException, IllegalActivityException and SnmpException reach the caller
			// unchanged.
			fSnmpService.publishMib(getSessionToken(), frequency, mibTypesFlag);
		} catch (ConnectionException rme) {
			handleServerException(rme);
		}
	}
	
	public boolean isSnmpServiceAvailable() throws ServerNotAvailableException {
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.SnmpServiceAvailability_Log"));
		if(isBroken()) {
			throw new ServerNotAvailableException();
		}
		try {
			return fSnmpService.isEnabled();
		} catch (ConnectionException rme) {
			handleServerException(rme);
			// Not reached, because handleServerException always throws.
			return false;
		}
	}

	/**
	 * Method cloneModule.  Clone a module bundle on the server.
	 * 
	 * @param remoteSourceModule The module to clone.
	 * @param newBundleDescriptor The descriptor of the new module bundle.
	 * @param flags The creation flags.
	 * @return the remote module id of the newly created module bundle
	 * @throws ESEPermissionException 
	 * @throws NameException 
	 * @throws ServerNotAvailableException 
	 */
	@Deprecated
	public ESEModuleID cloneModule(ESEModuleID remoteSourceModule, ESEBundleDescriptor newBundleDescriptor,
			int flags) throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException, 
			ConstructNotModifiableException, ESEPermissionException {
		
		// A null remoteSourceModule throws NullPointerException here, before the broken check.
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.RemoteSourceModule_Log", remoteSourceModule.toString()));
		if(isBroken()) {
			throw new ServerNotAvailableException();
		}
		
		try {
			return getBundleService().cloneModule(getSessionToken(), remoteSourceModule, newBundleDescriptor, flags);
		} catch (ConnectionException rme) {
			handleServerException(rme);
		} catch (ESEPermissionException pe) {
			handlePermissionException(pe);
		} catch (IllegalSessionException ise) {
			handleServerException(ise);
		} catch (ServiceException e) {
			handleServerException(e);
		}
		// Not reached: every catch above ends in a throw from its handler.
		return null;
	}
	
	/**
	 * Method addBundleResource.  This adds a resource to the specified 
	 * bundle.  
	 * 
	 * @param name The name of the resource to add.
	 * @param bytes The contents of the file to add.
	 * @throws ServerNotAvailableException 
	 * @throws ConstructNotFoundException 
	 * @throws ESEPermissionException 
	 */
	@Deprecated
	public String addBundleResource(ESEModuleID remoteModule, String name, byte[] bytes) 
		throws ServerNotAvailableException , ConstructNotFoundException, ESEPermissionException {
		// The name must not be null; name.toString() would throw before the broken check.
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.AddBundleResourceName_Log", name.toString()));
		if(isBroken()) {
			throw new ServerNotAvailableException();
		}
		try {
			return getBundleService().addBundleResource(getSessionToken(), remoteModule, name, bytes);
		} catch (ConnectionException rme) {
			handleServerException(rme);
		} catch (ESEPermissionException pe) {
			handlePermissionException(pe);
		} catch (IOException ioe) {
			// An IOException while transferring the resource is handled as a server failure, not
			// passed on as I/O.
			handleServerException(ioe);
		} catch (IllegalSessionException ise) {
			handleServerException(ise);
		} catch (ServiceException e) {
			handleServerException(e);
		} 
		// Not reached: every catch above ends in a throw from its handler.
		return null;		
	}
	
	/**
	 * Not cached like the console, construct and SNMP services; each call does a fresh lookup
	 * through the post office.
	 */
	private IAlertActionService getAlertActionService() throws ConnectionException, ServiceException {
		return MessageServiceFactory.getService(getPostOffice(), IAlertActionService.class);
	}
	
	private IBundleService getBundleService() throws ConnectionException, ServiceException {
		return MessageServiceFactory.getService(getPostOffice(), IBundleService.class);
	}

	/**
	 * Method getBundleResource.  This gets a named resource for a bundle
	 * on the server.
	 * 
	 * @param name The name of the resource to get.
	 * @return byte[] The bundle bytes.
	 * @throws ESEPermissionException 
	 * @throws ConstructNotFoundException 
	 * @throws ServerNotAvailableException 
	 */
	@Deprecated
	public byte[] getBundleResource(ESEModuleID remoteModule, String name) throws ServerNotAvailableException, ConstructNotFoundException,
			 ESEPermissionException {
		// The name must not be null; name.toString() would throw before the broken check.
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.GetBundleResourceName_Log", name.toString()));
		if(isBroken()) {
			throw new ServerNotAvailableException();
		}
		try {
			IBundleService bundleService = getBundleService();
			return bundleService.getBundleResource(getSessionToken(), remoteModule, name);
		} catch (ConnectionException rme) {
			handleServerException(rme);
		} catch (ESEPermissionException pe) {
			handlePermissionException(pe);
		} catch (IllegalSessionException ise) {
			handleServerException(ise);
		} catch (ServiceException e) {
			handleServerException(e);
		}
		// Not reached: every catch above ends in a throw from its handler.
		return null;
	}
	
	@Deprecated
	public void removeBundleResource(ESEModuleID remoteModule, String name) throws ServerNotAvailableException, ConstructNotFoundException, ESEPermissionException {
		// The name must not be null; name.toString() would throw before the broken check.
		getModuleFeedback().trace(fModule, Messages.getString("ThornhillServerConnection.RemoveBundleResourceName_Log", name.toString()));
		if(isBroken()) {
			throw new ServerNotAvailableException();
		}
		try {
			// Removal goes through the cached construct service rather than the bundle service, so
			// no lookup ServiceException can occur here.
			fConstructService.removeBundleResource(getSessionToken(), remoteModule, name);
		} catch (ConnectionException rme) {
			handleServerException(rme);
		} catch (ESEPermissionException pe) {
			handlePermissionException(pe);
		} catch (IOException ioe) {
			handleServerException(ioe);
		} catch (IllegalSessionException ise) {
			handleServerException(ise);
		}
	}
}
