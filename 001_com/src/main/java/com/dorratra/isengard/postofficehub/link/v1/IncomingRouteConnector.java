package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.concurrent.CountDownLatch;

/**
 * Class to handle incoming messages to the hub.
 */
public class IncomingRouteConnector extends ARouteConnector
{
  private static Module sModule = new Module("IncomingRouteConnector");

  private IKeyedClassLoader fKeyedClassLoader;

  private CountDownLatch fVersionLatch;

  private int fInputStreamVersion;

  /**
   * @param transport
   *          used as a source and for routing messages.
   * @param keyedClassLoader
   *          used for deserialization.
   */
  public IncomingRouteConnector(ABaseTransport transport, IKeyedClassLoader keyedClassLoader)
  {
    super (transport);

    fKeyedClassLoader = keyedClassLoader;
    fVersionLatch = new CountDownLatch(1);
    if (transport.getInputStream() == null)
      throw new IllegalStateException("There is no input stream for receiving messages.");
    if (transport.getSerializationHandler() == null)
      throw new IllegalStateException("There is no serialization handler.");
  }

  /**
   * waits until the input stream has been opened or opening it has failed.
   * 
   * @return the stream version required to communicate with this peer.
   */
  public int getInputStreamVersion()
  {

    try
    {
      fVersionLatch.await();
    }
    catch (InterruptedException e)
    {
      throw new UnexpectedExceptionError(e);
    }

    return fInputStreamVersion;
  }

  /**
   * Opens stream and then sits in a loop reading from a stream and passing the
   * message along. Also checks on the status.
   */
  @Override
  protected void doTask()
  {
    IsengardObjectInputStream objectInput = null;

    try
    {
      objectInput = getObjectInputStream(fKeyedClassLoader);

      fInputStreamVersion = objectInput.getStreamVersion();

      fVersionLatch.countDown();

      if (objectInput != null)
        receiveIncomingMessages(objectInput);
    }
    catch (Throwable t)
    {
      fVersionLatch.countDown();
      // we've experienced an unrecoverable transport exception - log and
      // exit the run method cleanly
      getFeedbackChannel().error(
          sModule,
          "Closing incoming route connector due to unrecoverable error.", t);
    }
    finally
    {
      // clear the interrupted state of the thread
      Thread.interrupted();
      getTransport().notifyTransportDown();
      closeObjectInputStream(objectInput);
    }
  }

  /**
   * used to create an object input stream for reading messages from the remote
   * end.
   * 
   * @param keyedClassLoader
   *          used for deserialization.
   * 
   * @return an input stream for receiving messages.
   * 
   * @exception IOException
   *              is thrown when there is a problem establishing the stream
   */
  private IsengardObjectInputStream getObjectInputStream(IKeyedClassLoader keyedClassLoader)
      throws IOException
  {
    boolean errorOccurred = true;
    IsengardObjectInputStream objectInput = null;
    try
    {
      objectInput = new IsengardObjectInputStream(
          keyedClassLoader,
          getTransport().getInputStream(),
          getTransport().getSerializationHandler(),
          getFeedbackChannel());

      errorOccurred = false;
    }
    catch (IOException e)
    {
      if (! getTransport().isClosed())
        getFeedbackChannel().debug(sModule, "Unable to create object input stream.", e);
      throw e;

    }
    finally
    {
      notifyThreadBlockedOnRouteEstablishment(errorOccurred);
    }

    return objectInput;
  }

  /**
   * closes the input stream in a safe manner.
   */
  private void closeObjectInputStream(ObjectInput objectInput)
  {
    try
    {
      if (objectInput != null)
        objectInput.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * loops waiting for incoming messages.
   * 
   * @param objectInput
   *          for reading messages from the remote end.
   */
  private void receiveIncomingMessages(IsengardObjectInputStream objectInput)
  {
    AMessageDeliveryTask deliveryTask = new IncomingMessageDeliveryTask(
        objectInput,
        getTransport());

    while (isExecuting() && deliveryTask.shouldContinueDelivery())
    {
      deliveryTask.deliverNextMessage(true);
    }
  }

}
