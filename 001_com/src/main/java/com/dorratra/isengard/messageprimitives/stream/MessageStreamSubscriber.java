package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.message.AControlMessage;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.IRawMethodHandler;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

/**
 * Subclass this class if you want to listen for events being broadcast from
 * some message publisher.  Once you have implemented some interface to process
 * the events you're interested in (through the IMessageStream
 * interface), you can attach your publishing management object to this
 * subscriber through the subscribeTo() method.
 * From that point on, all methods called on the interface specified publishers
 * will trigger your specified interface-compliant object to receive callbacks
 * based on the method and its arguments passing through the network.
 * If you, or your sister thread want to generate MethodCallMessages in a
 * generic way (vs. dynamic proxy call) to process, you may instead
 * pass an IRawMethodHandler as your call handler.
 */
public class MessageStreamSubscriber extends Mailbox
      implements IPostOfficeNotification
{
   private static Module sModule = new Module("MessageStreamSubscriber");
   /**
    * Read without locks by unsubscribe, postOfficeRemoved and getPublisherAddress. Null means not
    * subscribed.
    */
   private volatile Address fSubscribedTo;
   private IMessageStream fCallHandler;

   public MessageStreamSubscriber(PostOffice po) {
      super(po);
      receivePostOfficeNotification(this);
   }
   
   /**
    * Designate to this subsriber, what stream source it is to pull from,
    * and the corresponding interface to processes the data in that stream's
    * expected type.
    * This doesn't ever actually throw a ConnectionException because the
    * stream publisher doesn't actually reply to us, so we'll be ok.
    * @param streamAddress
    * @param callHandler
    * @throws ConnectionException
    */
   public void subscribeTo(Address streamAddress, IMessageStream callHandler)
         throws ConnectionException
   {
      // Only one subscription at a time. Call unsubscribe, or wait for the publisher to stop,
      // before subscribing again.
      Assertion.wilyAssert(fSubscribedTo == null);
      IMessageStreamPublisherService request = MessageStreamPublisher.getInterface(getPostOffice(), streamAddress);
      String interfaceName = request.getInterfaceName();
      
      // Make sure this object implements the expected interface.
      try {
         Class dataClass = callHandler.getClass();
         // The published interface is loaded by name through the handler's class loader, so it
         // must be visible there. A missing class surfaces as NoClassDefFoundError.
         Class subscribedToClass = dataClass.getClassLoader().loadClass(interfaceName);
         if (!subscribedToClass.isAssignableFrom(dataClass)) {
            // An IRawMethodHandler is accepted for any published interface.
            if (!(callHandler instanceof IRawMethodHandler)) {
               throw new ClassCastException(new StringBuilder("Stream handler ").append(callHandler.getClass().getName())
                                                               .append(" does not implement published interface ")
                                                               .append(subscribedToClass.getName()).toString());
            }
         }
      }
      catch (ClassNotFoundException cnfe) {
         throw new NoClassDefFoundError(cnfe.getMessage());
      }

      // The handler is set before the subscribe request, so data sent right after the publisher
      // adds this address finds it ready.
      fSubscribedTo = streamAddress;
      fCallHandler = callHandler;
      setInvocationHandler(callHandler);
      // Any state the publisher returns from replyToSubscription is discarded here.
      request.subscribeToStream(getAddress());
   }
   
   public void unsubscribe() {
      Address subscribeTo = fSubscribedTo;
      if (subscribeTo != null) {
         IMessageStreamPublisherService request = MessageStreamPublisher.getInterface(getPostOffice(), subscribeTo);
         try {
            request.unsubscribeToStream(getAddress());
         }
         catch (ConnectionException cxe) {
            // No matter it's too late.
         }
         // Cleared even when the unsubscribe request failed.
         fSubscribedTo = null;
      }
   }
   
   @Override
   public void close() {
      // Unsubscribing first asks the publisher to stop sending to this mailbox before it closes.
      unsubscribe();
      cancelPostOfficeNotification(this);
      super.close();
   }
   
   private void publisherStoppedInternal() {
      fSubscribedTo = null;
      publisherStopped();
   }
   
   public Address getPublisherAddress() {
      return fSubscribedTo;
   }
   
   /**
    * Override this routine if you want to be able to act on the
    * publisher's connection going down while subscribed.
    */
   protected void publisherStopped() {
      // no-op.
   }
   
   @Override
   public final void receiveMessage(AMessage message) {
      // Control messages never reach the call handler. Any other message is cast to
      // MethodCallMessage outside the try, so another type throws ClassCastException.
      if (message instanceof AControlMessage) {
         if (message instanceof StreamCloseMessage) {
            publisherStoppedInternal();
         }
         else {
            // Control message of unknown specificity.
            // We're just a base implementation; so eat it and move on.
         }
      }
      else {
         MethodCallMessage streamData = (MethodCallMessage)message;
         try {
            // Handler failures are logged, not rethrown, so one bad call doesn't stop later stream
            // data.
            MethodCallUtilities.callInterface(fCallHandler, streamData);
         }
         catch (Throwable e) {
            // Don't propogate the interceptor's exception.
            // Log it.
            getFeedbackChannel().error(sModule,
                  "Caught exception while handling stream message.", e);
         }
      }
   }

   @Override
   public void postOfficeAdded(PostOfficeSpecifier postOffice) {
      // No-op.
   }

   @Override
   public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
      // Close up shop if we're subscribed to this post office.
      Address subscribeTo = fSubscribedTo;
      // No unsubscribe request is sent, since the publisher's post office is gone.
      if (subscribeTo != null) {
         if (postOffice.equals(subscribeTo.getPostOffice())) {
            // Just release references immediately (it's gone.)
            publisherStoppedInternal();
         }
      }
   }

}
