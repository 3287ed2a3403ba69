package com.dorratra.introscope.spec.server.beans.clw;

import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Properties;

/**
 * This interface defines the operations for any service that has the ability
 * to process Command Line Interface commands.
 */
public interface ICommandLineWorkstationService extends IMessageService {

   /**
    * Execute a client command asynchronously.  If a client-local error occurs
    * (usually a command-argument parsing error), it will be reported
    * synchronously, as a CommandException.
    *
    * @param token the client's session token.
    * @param arguments the list of command arguments (including the command
    *    executable's name).
    * @param commandNotification a <code>CommandNotification</code> instance for
    *    use in notifying callback recipients of the command's result.
    * @param continuationInstructions information to carry over from a previous invocation.
    *
    * @throws ConnectionException if the connection fails.
    * @throws IllegalSessionException if the given session token is invalid.
    * @throws CommandException if the parsing of the command fails.
    */
    
    public void executeAsyncCommand(
        SessionToken token,
        String[] arguments,
        CommandNotification commandNotification,
        Properties continuationInstructions)
        throws ConnectionException,
                 IllegalSessionException,
                 CommandException;
                 
}
