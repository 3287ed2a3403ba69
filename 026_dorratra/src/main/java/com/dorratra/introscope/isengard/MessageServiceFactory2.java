/*
 * Static pass-throughs to MessageServiceFactory: each getService or getServiceSafe overload
 * forwards its arguments unchanged and returns that factory's result, so lookup, connection and
 * error behaviour all come from the delegate. The class keeps no state, so calls need no
 * particular order.
 */
package com.dorratra.introscope.isengard;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageReplyTimeout;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Every overload is bound at compile time by its parameter types, so a caller passing a literal
 * null as the third argument must cast it; otherwise the String, IMessageReplyTimeout and
 * MessageServiceInfo variants are ambiguous and the call does not compile.
 */
public class MessageServiceFactory2 {

    public static <T extends IMessageService> T getService(PostOffice postOffice, Class<T> clazz, String relativeLocation)
        throws ConnectionException, ServiceException
    {
        return MessageServiceFactory.getService(postOffice, clazz, relativeLocation);
    }

    public static <T extends IMessageService> T getService(PostOffice postOffice, Class<T> clazz)
        throws ConnectionException, ServiceException
    {
        return MessageServiceFactory.getService(postOffice, clazz);
    }

    /**
     * The timeout here is an IMessageReplyTimeout object, unlike the raw long taken by the
     * five-argument variant below.
     */
    public static <T extends IMessageService> T getService(PostOffice postOffice, Class<T> clazz, IMessageReplyTimeout timeout)
        throws ConnectionException, ServiceException
    {
        return MessageServiceFactory.getService(postOffice, clazz, timeout);
    }

    public static <T extends IMessageService> T getService(PostOffice postOffice, Class<T> clazz, MessageServiceInfo info)
        throws ConnectionException, ServiceException
    {
        return MessageServiceFactory.getService(postOffice, clazz, info);
    }

    /**
     * Both a MessageServiceInfo and a numeric timeout reach the delegate in one call.
     */
    public static <T extends IMessageService> T getService(PostOffice postOffice, Class<T> clazz, MessageServiceInfo info, long timeout)
        throws ConnectionException, ServiceException
    {
        return MessageServiceFactory.getService(postOffice, clazz, info, timeout);
    }
    
    /**
     * These variants declare no checked exceptions, so callers need no try block; any failure
     * reporting is left to the delegate's getServiceSafe.
     */
    public static <T extends IMessageService> T getServiceSafe(PostOffice postOffice, Class<T> clazz)
    {
        return MessageServiceFactory.getServiceSafe(postOffice, clazz);
    }

    public static <T extends IMessageService> T getServiceSafe(PostOffice postOffice, Class<T> clazz, String relativeLocation)
    {
        return MessageServiceFactory.getServiceSafe(postOffice, clazz, relativeLocation);
    }
}
