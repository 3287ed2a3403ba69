/*
 * Registers a stream publisher in the post office registry and blocks its constructor until
 * SubscriptionsFinished is called. The constructor sets group access, adds a registry entry with
 * this publisher's address and properties, then waits on a semaphore that SubscriptionsFinished
 * releases after setting the completion flag and running the subscriptionsFinished hook.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * A helper class for registering a stream publisher and managing
 * the registry name space for such streams for you.
 */
public class RegisteredMessageStreamPublisher<T> extends MessageStreamPublisher<T> {
   
   private final String fServiceName;
   private volatile boolean fSubscriptionsComplete;
   /**
    * Starts with no permits, so the constructor blocks until SubscriptionsFinished releases one.
    */
   private Semaphore fWaitForSubscriptions;
   
   public RegisteredMessageStreamPublisher(PostOffice po,
         String streamName, Class<T> interfaceName, Map properties,
         String[] securityGroup)
         throws EntryAlreadyExistsException, InvalidIsengardInterface,
                  ConnectionException
   {
      super(po, interfaceName);
      
      fWaitForSubscriptions = new Semaphore(0);

      synchronized(this) {
   
         // Both "/prices" and "prices" give the path "/stream/prices"; streamName must be
         // non-empty or charAt(0) throws.
         if (streamName.charAt(0) == '/') {
            fServiceName = new StringBuilder("/stream").append(streamName).toString();
         } else {
            fServiceName = new StringBuilder("/stream/").append(streamName).toString();
         }
   
         fSubscriptionsComplete = false;
      }
      
      // A null group array opens access to all groups instead of restricting it.
      if (securityGroup == null) {
         allowAllGroupsToAccess();
      }
      else {
         setGroupAccess(securityGroup);
      }
      
      registerStream(properties);
      // Blocks the constructing thread, so construction only returns once SubscriptionsFinished
      // has run.
      waitForSubscriptions();
   }
   
   public RegisteredMessageStreamPublisher(PostOffice po,
         String serviceName, Class<T> interfaceName,
         String[] securityGroup)
         throws EntryAlreadyExistsException, InvalidIsengardInterface,
                  ConnectionException
   {
      // Same as the full constructor, with an empty properties map.
      this(po, serviceName, interfaceName, new HashMap(), securityGroup);
   }

   @Override
   public void close() {
      // Deletes the registry entry before the base close sends StreamCloseMessage to any
      // subscribers.
      unregisterStream();
      super.close();
   }
   
   private void registerStream(Map properties) throws EntryAlreadyExistsException, ConnectionException {
      IRegistryService client = getPostOffice().getRegistry();
      RegistryEntry entry = new RegistryEntry();
      entry.setAddress(getAddress());
      entry.setProperties(properties);
      client.addEntry(getPostOffice().getSpecifier(), new DirectoryPath(fServiceName), entry);
   }
   
   private void unregisterStream() {
      try {
         IRegistryService client = getPostOffice().getRegistry();
         // Failures here are ignored, so close still goes on to the base close.
         client.deleteEntry(new DirectoryPath(fServiceName));
      }
      catch (InvalidPathException | ConnectionException e) {
         // eat it.
      }
   }
   
   /**
    * Hook run by SubscriptionsFinished while it holds this object's lock, before the waiting
    * constructor is released.
    */
   protected void subscriptionsFinished() {
      // no-op
   }
   
   private final void waitForSubscriptions() {
      // The flag, not the permit alone, ends the wait; an interrupt is rethrown as an unchecked
      // error.
      while (!fSubscriptionsComplete) {
         try {
            fWaitForSubscriptions.acquire();
         } catch (InterruptedException e) {
            throw new UnexpectedExceptionError(e);
         }
      }
   }
   
   @Override
   public synchronized void SubscriptionsFinished() {
      fSubscriptionsComplete = true;
      subscriptionsFinished();
      fWaitForSubscriptions.release();
   }
}
