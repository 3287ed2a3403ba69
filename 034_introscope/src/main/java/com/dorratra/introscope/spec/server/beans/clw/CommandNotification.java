package com.dorratra.introscope.spec.server.beans.clw;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <code>CommandNotification</code> extends the isengard
 * <code>Callback</code> abstraction to support the CLW-specific
 * <code>ICommandNotification</code> interface.  In particular, it stores
 * the <code>MessageServiceInfo</code> descriptor of the
 * <code>ACommandLineClientService</code> to which the notifications belong.
 */
public class CommandNotification
   extends Callback
{

   private static final long serialVersionUID = -6427879351712004692L;

   /** Stores the info descriptor of the ACommandLineClientService bound to this notification */
   private MessageServiceInfo fServiceInfo;

   /** Caches the class object for the command notification interface */
   static Class commandNotificationClass;

   /**
    * Creates a new <code>CommandNotification</code> object.
    */
   public CommandNotification() {
      // Externalizable needs a public no-arg constructor; fServiceInfo stays null until
      // readExternal fills it.
      super();
   }

   /**
    * Creates a new <code>CommandNotification</code> object for a given
    * <code>ICommandNotification</code> implementation and a reference to the
    * <code>ACommandLineClientService</code> object that spawned the corresponding
    * CLW command request.
    * @param po the post office on which the notification callback is to be made.
    * @param commandNotification the notification callback.
    * @param clientService the command line client service associated with the
    *    command being executed.
    * @throws ClassNotFoundException if the <code>ICommandNotification</code>
    *    interface class cannot be found.
    */
   public CommandNotification(PostOffice po,
                              ICommandNotification commandNotification,
                              ACommandLineClientService clientService)
      throws ClassNotFoundException {

      // The callback is bound to the ICommandNotification interface class, which is loaded once
      // and cached.
      super(po, loadCommandNotificationClass(), commandNotification);
      // Only the descriptor is kept, and it is what writeExternal sends with the notification.
      fServiceInfo = clientService.getServiceInfo();
   }

   /**
    * Helper function for the constructor that finds the class object for the
    * notification interface.
    * @return the class representing the <code>ICommandNotification</code>
    *    interface.
    * @throws ClassNotFoundException
    */
   private static Class loadCommandNotificationClass()
      throws ClassNotFoundException {

      // Reads the static cache once into a local. Two first callers may both load the class; both
      // get the same Class object.
      Class notificationClass = commandNotificationClass;
      if (notificationClass == null) {
         try {
            notificationClass = Class.forName("com.dorratra.introscope.spec.server.beans.clw.ICommandNotification");
         } catch (ClassNotFoundException e) {
            // A missing interface surfaces as NoClassDefFoundError, so the declared
            // ClassNotFoundException never leaves this method.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
         }
         commandNotificationClass = notificationClass;
      }
      return notificationClass;
   }

   /**
    * Returns the <code>MessageServiceInfo</code> descriptor of the command line
    * client service for which this notification is intended.
    * @return the descriptor.
    */
   public MessageServiceInfo getCommandLineClientServiceInfo() {
      return this.fServiceInfo;
   }

   /**
    * Implements java.io.Externalizable.readExternal.  Calls super() (to parse
    * the superclass information) and then reads the serialized
    * <code>MessageServiceInfo</code> descriptor.
    */
   public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
      // Order must match writeExternal: superclass state first, then the descriptor.
      super.readExternal(in);
      fServiceInfo = (MessageServiceInfo) in.readObject();
   }

    /**
     * Implements java.io.Externalizable.writeExternal.  Calls super() (to write
     * the superclass information) and then writes out the serialized
     * <code>MessageServiceInfo</code> descriptor.
     */
    public synchronized void writeExternal(ObjectOutput out)
        throws IOException {
        // readExternal reads in this same order; change both together.
        super.writeExternal(out);
        out.writeObject(fServiceInfo);
    }
}
