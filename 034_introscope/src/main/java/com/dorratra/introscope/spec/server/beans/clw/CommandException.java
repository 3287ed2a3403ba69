package com.dorratra.introscope.spec.server.beans.clw;

import com.dorratra.isengard.IsengardException;
import com.dorratra.util.text.CompoundLocalizableMessage;
import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;

/**
 * <code>CommandException</code> indicates that a CLW session bean was unable to
 * execute a command because some unexpected condition prevented the command from
 * being issued, or the command could not be parsed for some reason.  Note that
 * this is an exception produced by the ACTUAL synchronous interaction, as opposed
 * to an error reported asynchronously through some command-specific notification
 * mechanism.
 */
public class CommandException
   extends IsengardException
   implements ILocalizableException
{

   private static final long serialVersionUID = -2234511675158769164L;

   /**
    * Creates a new <code>CommandException</code> object.
    */
   public CommandException() {
      super();
   }

   /**
    * Creates a new <code>CommandException</code> object.
    * @param message the message describing the problem that has occurred.
    */
   public CommandException(String message) {
      super(message);
   }

   /**
    * Creates a new <code>CommandException</code> object.
    * @param message the message describing the problem that has occurred.
    * @param t the underlying cause of the problem.
    */
   public CommandException(String message, Throwable t) {
      super(message, t);
   }

   /* (non-Javadoc)
    * @see com.dorratra.util.text.ILocalizableException#ILocalizableException_getLocalizableMessage()
    */
   public ILocalizableMessage ILocalizableException_getLocalizableMessage() {
      ILocalizableMessage commandMessage = new LocalizedMessage(getMessage());
      ILocalizableMessage result = null;
      // With no cause, only this exception's own message is returned.
      if (getCause() != null) {
         // A localizable cause supplies its own message, so nested localizable exceptions chain
         // their text through here.
         if (getCause() instanceof ILocalizableException) {
            result = ((ILocalizableException) getCause()).ILocalizableException_getLocalizableMessage();
         } else {
            result = new LocalizedMessage(getCause().getMessage());
         }
      }
      // result is still null if a localizable cause returned null; the cause is then left out.
      if (result == null) {
         return commandMessage;
      } else {
         // The compound message holds this command's text first, then the cause's.
         return new CompoundLocalizableMessage(commandMessage, result);
      }
   }
}
