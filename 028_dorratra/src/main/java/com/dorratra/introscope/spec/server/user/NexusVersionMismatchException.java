package com.dorratra.introscope.spec.server.user;

/**
 * If a client tries to connect to a server with an incompatible version
 * this exception can be thrown.
 */
public class NexusVersionMismatchException extends LoginFailedException
{


    private static final long serialVersionUID = -3088869982051922050L;


    public NexusVersionMismatchException()
    {
        super("");
    }


    public NexusVersionMismatchException(String message)
    {
        super(message);
    }

}
