package com.dorratra.introscope.osgi;

/**
 * Thrown by createLocalService when the class, hub and location already have a registration.
 */
public class LocalServiceAlreadyExistsException extends Exception
{
    private static final long serialVersionUID = -5700746036391079069L;

    /**
     * @param message The message to embed in the exception
     */
    public LocalServiceAlreadyExistsException(String message)
    {
        super(message);
    }
}
