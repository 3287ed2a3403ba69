package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * A extension to <code>MessageStreamSubscriber</code>
 * which allows you to subscribe directly to
 * a service posted by a <code>RegisteredMessageStreamPublisher</code>.
 * When you subscribe, pass in the service name you published under.
 * This class will then automatically handle generating the correct stream
 * name for you.
 */
public class RegisteredMessageStreamSubscriber
                  extends MessageStreamSubscriber {

   public RegisteredMessageStreamSubscriber(PostOffice po) {
      super(po);
   }
   
   public void subscribeTo(String serviceName, IMessageStream callHandler)
         throws EntryNotFoundException, ConnectionException
   {
      // The name maps to the same registry path the publisher registers under.
      Address streamAddress = getAddress(serviceName);
      subscribeTo(streamAddress, callHandler);
   }
   
   private Address getAddress(String serviceName)
            throws EntryNotFoundException, ConnectionException {
      IRegistryService client = getPostOffice().getRegistry();
      RegistryEntry entry;
      try {
         // "quotes" and "/quotes" both look up "/stream/quotes". An empty serviceName throws
         // StringIndexOutOfBoundsException.
         if (serviceName.charAt(0) != '/') {
            entry = client.getEntry(new DirectoryPath(new StringBuilder("/stream/")
                                                         .append(serviceName).toString()));
         }
         else {
            entry = client.getEntry(new DirectoryPath(new StringBuilder("/stream")
                                                         .append(serviceName).toString()));
         }
      }
      catch (InvalidPathException ipe) {
         // A malformed path is reported as a missing entry.
         throw new EntryNotFoundException(ipe.getPath());
      }
      return entry.getAddress();
   }

}
