package com.dorratra.introscope.spec.server.beans.clw;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * This interface creates a standalone callback for the notification of command
 * completion events and the output they generate.
 */
public interface ICommandNotification extends ICallback {

   /**
    * Invoked when a command has generated output.
    * @param output the output text.
    */
   public abstract void noticeCommandOutput(char[] output) throws ConnectionException;

   /**
    * Invoked when a command has generated error output.
    * @param error the error text.
    */
   public abstract void noticeErrorOutput(char[] error) throws ConnectionException;

   /**
    * Invoked after the command's execution has been completed.
    */
   public abstract void finished() throws ConnectionException;

}
