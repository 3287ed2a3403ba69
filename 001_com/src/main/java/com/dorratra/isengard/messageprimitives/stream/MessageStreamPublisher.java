package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * This class is used to provide the helper methods required to set up a
 * message publisher.
 * The methods in the interface published by this object will be broadcast by
 * this class to all of its subscribers.  @see MessageStreamSubscriber.
 * The simplest way to broadcast data is to get a publisher object for the
 * interface you intend to publish using getPublisher() (passing the returned
 * object into whatever object requires it, so data coming in that object's
 * interface will be published to your subscribers).  If, however, you have a single
 * object which is both the subscriber and the publisher (shame on you for
 * introducing unnecessary coupling), then the alternative method of publishing
 * would be to call the sendData() routine from within your interface methods.
 * You may also get a raw publisher object through getRawPublisher(), whose
 * calls are broadcast to subscribers the same way.  However, any object
 * published must be serializable if it is to be delivered to a remote Subscriber.
 */
public class MessageStreamPublisher<T> extends MessageService<IMessageStreamPublisherService>
      implements IMessageStreamPublisherService, InvocationHandler,
                  IPostOfficeNotification
{
   /**
    * Copy-on-write list. Subscribe and unsubscribe build a new list and swap the reference, so a
    * reader that takes the field once keeps one list that no subscribe or unsubscribe adds to or
    * removes from.
    */
   private volatile ArrayList<Address> fSubscribers;
   private Class<T> fInterface;
   private int fInterfaceVersion;
   private T fPublisher;

   public MessageStreamPublisher(PostOffice po, Class<T> publishInterface)
         throws InvalidIsengardInterface
   {
      super(po);
      
      fSubscribers = new ArrayList<>();
      initialize(IMessageStreamPublisherService.class, this);
      fInterface = publishInterface;
      // This version is stamped onto every MethodCallMessage built in sendData.
      fInterfaceVersion = InterfaceUtilities.getInterfaceVersion(publishInterface);
      // Now, generate a dynamic proxy each message being delivered to the proxy
      // will be turned into a message and delivered to subscribers.
      fPublisher = fInterface.cast(Proxy.newProxyInstance(publishInterface.getClassLoader(),
            new Class[] {publishInterface}, this));
      // Registered so postOfficeRemoved can drop subscribers that lived on a vanished post office;
      // close cancels it.
      receivePostOfficeNotification(this);
   }
   
   public T getPublisher() {
      return fPublisher;
   }

   /**
    * Returns a raw publisher object, whose published methods must contain only
    * serializable arguments if the receipients of those methods are to be remote
    * subscribers.
    */
   public IRawStreamPublisher getRawPublisher() {
      // Each call makes a new proxy. Every proxy routes to invoke on this publisher, so its calls
      // reach the same subscriber list as getPublisher's.
      return (IRawStreamPublisher)Proxy.newProxyInstance(
            IRawStreamPublisher.class.getClassLoader(), new Class<?>[] {IRawStreamPublisher.class},
            MessageStreamPublisher.this);
   }

   
   @Override
   public void close() {
      // Subscribers get the close message before the notification is cancelled and the service is
      // closed. With no subscribers, nothing is sent.
      if (!fSubscribers.isEmpty()) {
         sendMessage(new StreamCloseMessage());
      }
      cancelPostOfficeNotification(this);
      super.close();
   }

   public String getInterfaceName() {
      return fInterface.getName();
   }

   // Every call made on a publisher proxy, other than hashCode, equals and toString, is
   // wrapped, together with its arguments, into a MethodCallMessage and sent to all subscribers.
   public Object invoke(Object proxy,Method method, Object []args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
         switch (method.getName()) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: return fInterface.getName() + " publisher";
         }
      }
      sendData(method, args);
      // Every proxy call returns null, so published methods should return void. A primitive return
      // type makes the proxy call throw NullPointerException.
      return null;
   }
   
   /**
    * Synchronized so two concurrent subscribes can't each copy the old list and lose one address.
    * startPublishing runs only on the step from 0 to 1 subscriber. An address added twice receives
    * every message twice.
    */
   private synchronized void subscribeToStreamInternal(Address address)
         throws ConnectionException
   {
      ArrayList<Address> newSubscribers = new ArrayList<>(fSubscribers);
      newSubscribers.add(address);
      fSubscribers = newSubscribers;
      if (fSubscribers.size() == 1) {
         startPublishing();
      }
   }
   
   /**
    * Doesn't throw exceptions.
    * Be wary of undeliverables.
    * @param address
    */
   private synchronized void unsubscribeToStreamInternal(Address address)
   {
      // remove drops only the first matching address. stopPublishing also runs when the list was
      // already empty, for example when an unknown address is removed from an empty list.
      ArrayList<Address> newSubscribers = new ArrayList<>(fSubscribers);
      newSubscribers.remove(address);
      fSubscribers = newSubscribers;
      if (fSubscribers.isEmpty()) {
         stopPublishing();
      }
   }
   
   private void sendMessage(AMessage message) {
      // The volatile field is read once, so the whole loop walks one list even if subscriptions
      // change meanwhile.
      ArrayList<Address> subscribers = fSubscribers;
      if (!subscribers.isEmpty()) {
         for (int i = 0; i < subscribers.size(); i++) {
            Address destination = subscribers.get(i);
            try {
               sendMessage(message, destination);
            }
            catch (MessageUndeliverableException e) {
               // If this dies, just don't subscribe future data to it.
               unsubscribeToStreamInternal(destination);
            }
         }
      }
   }
   
   protected void sendData(Method method, Object[] params) {
      MethodCallMessage message = new MethodCallMessage(method, fInterfaceVersion, params);
      sendMessage(message);
   }
   
   /**
    * This routine can be overriden by subclasses who need to exclusively
    * lock some mutable variables in order to safely conduct publishing
    * actions (like publishing an accumulated statefull update).
    */
   public void SubscriptionsFinished() {
      // no-op.
   }
   
   /**
    * This conditional can be overridden by subclasses who wish to spare
    * themseles the cpu cycles to prepare data for sending in cases when
    * that data would go nowhere.
    * You should be prepared to handle events contingent with lots of calls
    * to shouldPublish too.
    */
   public boolean shouldPublish() {
      // Lock-free read, cheap enough to call before preparing every piece of data.
      return !fSubscribers.isEmpty();
   }
   
   /**
    * Gives subclasses a chance to issue state information to callers
    * who initiated a successful subscription.
    * Here you can safely lock mutable data to provide an instantanius
    * slice of state the caller has recently missed.
    * Remember while this is going on other callers are also trying to
    * subscribe and unsubscribe.
    */
   protected Object replyToSubscription() {
      return null;
   }

   /**
    * This does not ever actually throw a ConnectionException because there
    * is no one waiting from a remote end to reply to this.  The requestor
    * can live through any local failure.
    */
   public Object subscribeToStream(Address address)
         throws ConnectionException
   {
      // The address is added, and startPublishing may run, before replyToSubscription. So the
      // state slice in the reply is taken when this subscriber already receives new data.
      subscribeToStreamInternal(address);
      return replyToSubscription();
   }

   public void unsubscribeToStream(Address address) {
      unsubscribeToStreamInternal(address);
   }
   
   /**
    * A subclass may override this to perform active threaded activity.
    * It must only execute while another thread is not locking all the mutbale
    * variables important to acessing by this class.
    */
   protected void startPublishing() {
      // no-op.
   }
   
   /**
    * A subclass may override this to perform active threaded activity.
    * It must only execute while another thread is not locking all the mutbale
    * variables important to acessing by this class.
    */
   protected void stopPublishing() {
      // no-op.
   }
   
   /**
    * Generate a client interface to this object remotely over its post office.
    * @param mailboxAddress - mailbox address of remote publisher.
    */
   public static IMessageStreamPublisherService getInterface(PostOffice po, Address mailboxAddress) {
      return MessageServiceFactory.getService(po, IMessageStreamPublisherService.class, mailboxAddress);
   }

   @Override
   public void postOfficeAdded(PostOfficeSpecifier postOffice) {
      // No-op
   }

   @Override
   public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
      // If the post office has died, we don't want to have undeliverables.
      // Clear all subscriptions to it now.
      Address[] subscribers;
      synchronized (fSubscribers) {
         // See the context in which we unsubscribe as we iterate.
         // Copy the array for this.
         subscribers = fSubscribers.toArray(new Address[fSubscribers.size()]);
      }
      // Each match is unsubscribed on its own, so stopPublishing runs once the last subscriber
      // goes.
      for (Address subscriber : subscribers) {
         if (subscriber.getPostOffice().equals(postOffice)) {
            unsubscribeToStreamInternal(subscriber);
         }
      }
   }
}
