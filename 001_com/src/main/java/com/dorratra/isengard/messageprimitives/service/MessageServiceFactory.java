/*
 * Builds client-side objects for a message service interface, either by looking up the registry
 * path "/service/" plus the interface name (and an optional id), or from an Address the caller
 * already holds. If the address carries a local invocation handler, that object is cast to the
 * interface and returned. Otherwise a MessageServiceClient is built with a timeout or a timeout
 * callback, and its proxy is returned. Registry overloads funnel into internalGetServiceInterface,
 * and address overloads funnel into getService(po, class, Address, long).
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * Looks up Message Services in the registry or by address and returns
 * client proxies for the requested interface.
 */
public final class MessageServiceFactory
{
    /**
     * Prevent creation.
     */
    private MessageServiceFactory() { }
    
    @Deprecated
    public static <T> T getInterface(PostOffice po, Class<T> interfaceClass, MessageServiceInfo msInfo)
        throws ConnectionException,
               IllegalServiceAccessException
    {
        return getService(po, interfaceClass, msInfo);
    }
    
    @Deprecated
    public static <T> T getInterface(PostOffice po, Class<T> interfaceClass)
        throws ConnectionException,
               IllegalServiceAccessException
    {
        // The String cast picks the serviceId overload over the MessageServiceInfo one. A null id
        // means the registry path has no id suffix.
        return getInterface(po, interfaceClass, (String)null);
    }
    @Deprecated 
    public static <T> T getInterface(PostOffice po, Class<T> interfaceClass, String serviceId)
        throws ConnectionException,
               IllegalServiceAccessException
    {
        try {
            // A null callback through the overload at 866 gives duration -1, so the client gets
            // its default reply timeout.
            return internalGetServiceInterface(po, interfaceClass, serviceId, (IMessageReplyTimeout)null);
        } catch (IllegalAccessException iae) {
            // The internal lookup maps access failures to IllegalAccessException, and this
            // converts them back. Any other ServiceException, such as a missing registry entry,
            // surfaces as an unchecked UnexpectedExceptionError.
            throw new IllegalServiceAccessException(Messages.getString("MessageServiceFactory.IllegalServiceAccessException"), iae);
        } catch (ServiceException e) {
        	throw new UnexpectedExceptionError(e);
        }
    }
    
    /**
     * Catches every Exception, checked or runtime, and rethrows it as UnexpectedExceptionError, so
     * callers need no throws clause.
     */
    public static <T> T getServiceSafe(PostOffice po, Class<T> interfaceClass){
    	try
    	{
    		return getService(po,interfaceClass);
    	}
    	catch (Exception e)
    	{
    		throw new UnexpectedExceptionError(e);
    	}
    }

    public static <T> T getServiceSafe(PostOffice po, Class<T> interfaceClass, String serviceId){
    	try
    	{
    		return getService(po,interfaceClass,serviceId);
    	}
    	catch (Exception e)
    	{
    		throw new UnexpectedExceptionError(e);
    	}
    }
    
    public static <T> T getService(PostOffice po, Class<T> interfaceClass)
            throws ConnectionException, ServiceException
    {
        return internalGetServiceInterface(po, interfaceClass, (String)null, (IMessageReplyTimeout)null);
    }

    public static <T> T getService(PostOffice po, Class<T> interfaceClass, IMessageReplyTimeout replyTimeout)
    throws ConnectionException, ServiceException
    {
        return internalGetServiceInterface(po, interfaceClass, (String)null, replyTimeout);
    }
    
    public static <T> T getService(PostOffice po, Class<T> interfaceClass, long replyTimeout)
        throws ConnectionException, ServiceException
    {
    	// Selects the long overload at 858 with no callback. Passing -1 here is indistinguishable
    	// from "no timeout given" and yields the client default.
    	return internalGetServiceInterface(po, interfaceClass, (String)null, replyTimeout);
    }

    public static <T> T getService(PostOffice po, Class<T> interfaceClass, String serviceId, long replyTimeout)
            throws ConnectionException, ServiceException
    {
        return internalGetServiceInterface(po, interfaceClass, serviceId,replyTimeout);
    }

    public static <T> T getService(PostOffice po, Class<T> interfaceClass, String serviceId)
            throws ConnectionException, ServiceException
    {
        return internalGetServiceInterface(po, interfaceClass, serviceId, (IMessageReplyTimeout)null);
    }
    
    /**
     * This method will retrieve a service specified by an Address instance.
     * @param po
     * @param interfaceClass
     * @param serviceAddress
     * @return
     * @throws IllegalServiceAccessException 
     */
    public static <T> T getService(PostOffice po, Class<T> interfaceClass, Address serviceAddress)
            throws IllegalServiceAccessException
    {
        // Uses this class's fixed ten-minute constant through the explicit-timeout constructor. It
        // does not use the client's default, which the wily.MessageReplyTimeOut property can
        // change.
        return getService(po, interfaceClass, serviceAddress, kDefaultTimeoutValue);
    }
    private static final long kDefaultTimeoutValue = 600000;	// ten minutes
    
    public static <T> T getService(PostOffice po, Class<T> interfaceClass, Address serviceAddress, long replyTimeout)
        throws IllegalServiceAccessException
    {    
        // When the address carries a handler, no client or mailbox is created, so no group
        // permission check runs. The cast throws ClassCastException if the handler does not
        // implement the interface.
        if (serviceAddress.getInvocationHandler() != null) {
            return interfaceClass.cast(serviceAddress.getInvocationHandler());
        } else {
            // The constructor checks group access against the address and throws
            // IllegalServiceAccessException when the local hub is not permitted.
            MessageServiceClient<T> ms = 
                new MessageServiceClient<T>(po, interfaceClass, serviceAddress, replyTimeout );
            return ms.proxyInterface();
        }
    }
    
    
    /**
     * This method will retrieve a service that matches the given MessageServiceInfo
     * record.
     * 
     * @param po The postOffice
     * @param interfaceClass The interface class
     * @param msInfo The information about the target service we have
     * @return
     * @throws IllegalServiceAccessException 
     */
    public static <T> T getService(PostOffice po, Class<T> interfaceClass, 
            MessageServiceInfo msInfo)
        throws IllegalServiceAccessException
    {
        // msInfo must be non-null, since its address is read immediately.
        return getService(po, interfaceClass, msInfo.getServiceAddress());
    } 
    
    /**
     * This method will retrieve a service that matches the given MessageServiceInfo
     * record.
     * 
     * @param po The postOffice
     * @param interfaceClass The interface class
     * @param msInfo The information about the target service we have
     * @param replyTimeout how long till we timeout
     * @return
     * @throws IllegalServiceAccessException
     */
    public static <T> T getService(PostOffice po, Class<T> interfaceClass, 
            MessageServiceInfo msInfo,long replyTimeout)
    	throws IllegalServiceAccessException
    {
    	return getService(po,interfaceClass,msInfo.getServiceAddress(),replyTimeout);
    }
    
    private static <T> T internalGetServiceInterface(PostOffice po, Class<T> interfaceClass, String address,
    										long timeout)
    	throws ConnectionException, ServiceException
    {
    	return internalGetServiceInterface(po,interfaceClass,address,timeout,null);
    }


    private static <T> T internalGetServiceInterface(PostOffice po, Class<T> interfaceClass, String address,
    	IMessageReplyTimeout replyCallback)
    	throws ConnectionException, ServiceException
    {
    	// -1L is the sentinel for "no explicit duration" that the choice at 902 tests.
    	return internalGetServiceInterface(po,interfaceClass,address,-1L,replyCallback);
    }

    
    private static <T> T internalGetServiceInterface(PostOffice po, Class<T> interfaceClass, String address,
    												long duration,
    												IMessageReplyTimeout replyTimeoutCallback)
        throws ConnectionException, ServiceException
    {
        
        if (po == null) {
            // A missing post office is reported as a connection failure before any registry work,
            // because the registry is reached through it.
            throw new ConnectionException(Messages.getString("MessageServiceFactory.NoPostOfficeSpecifiedException")); //$NON-NLS-1$
        }
        String serviceName;
        // For example, interface com.x.Foo with address "primary" gives
        // "/service/com.x.Foo/primary", and a null address gives "/service/com.x.Foo".
        if (address != null) {
            serviceName =  MessageService.kDefaultMessageServiceContext 
                + interfaceClass.getName() + "/" + address;
        } else {
            serviceName = MessageService.kDefaultMessageServiceContext 
                + interfaceClass.getName();
        }
        
        
        try {
            IRegistryService regClient =
                po.getRegistry();
            // A malformed path or an absent entry is turned into ServiceNotFoundException by the
            // catches below.
            RegistryEntry entry = regClient.getEntry(new DirectoryPath(serviceName));
            
            Address addr = entry.getAddress();
            // The null check keeps a registry entry without an address from failing on the handler
            // lookup.
            if(addr!=null&&addr.getInvocationHandler() != null)
                return interfaceClass.cast(addr.getInvocationHandler());
            MessageServiceClient<T> result = (MessageServiceClient<T>)null;
            // A callback takes precedence over a duration. The callback constructor keeps the
            // static default timeout but lets the callback supply each wait interval, and any
            // duration other than -1 becomes the fixed wait.
            if(replyTimeoutCallback!=null)
            	result = new MessageServiceClient<T>(po, interfaceClass, addr,replyTimeoutCallback);
            else if(duration!=-1)
            	result = new MessageServiceClient<T>(po, interfaceClass, addr, duration);
            else
            	result = new MessageServiceClient<T>(po, interfaceClass, addr);
            // Method calls on the returned proxy go through the client's invoke, which sends a
            // call message and blocks until the reply arrives, the wait times out, or the client
            // closes.
            return interfaceClass.cast(result.proxyInterface());
        } catch (IllegalServiceAccessException isae) {
            // Someone is trying to cheat us
            throw new IllegalAccessException(Messages.getString("MessageServiceFactory.IllegalServiceAccessException"), isae);
        } catch (InvalidPathException ipe) {
            // The computed path is appended to the message so the failed lookup can be identified.
            throw new ServiceNotFoundException(Messages.getString("MessageServiceFactory.InvalidRegistryPathException") + ": " + serviceName, ipe);
        } catch (EntryNotFoundException enfe) {
            throw new ServiceNotFoundException(Messages.getString("MessageServiceFactory.EntryNotFoundException"), enfe);
        }
    }

    
    /**
     * The registry root path.
     */
    private static final char kRootPath = '/';
}
