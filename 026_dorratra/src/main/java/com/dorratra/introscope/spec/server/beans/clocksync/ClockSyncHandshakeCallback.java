package com.dorratra.introscope.spec.server.beans.clocksync;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Callback used during clock synchronization to read the current time of the remote side.
 */
public class ClockSyncHandshakeCallback implements IClockSyncHandshakeCallback, Externalizable
{
  /**
   * Only fRemoteMessageServiceInfo crosses the stream. On the receiving side fService, fCallback
   * and fPostOffice are null, so setPostOffice must be called before getCurrentTimeMillis.
   */
  private static final long                 serialVersionUID      = -6630146118227835862L;
  private MessageService                    fService;
  private MessageServiceInfo                fRemoteMessageServiceInfo;
  private IClockSyncHandshakeCallback       fCallback;
  private PostOffice                        fPostOffice;

  /** Constructor for Externalizable. Don't use directly. */
  @Deprecated
  public ClockSyncHandshakeCallback()
  {
  }

  /**
   * Create a ClockSyncHandshakeCallback.
   * @param po the PostOffice to use.
   * @param callback the callback to make use of.
   */
  public ClockSyncHandshakeCallback(PostOffice po, IClockSyncHandshakeCallback callback)
  {
    fPostOffice = po;
    fCallback = callback;
  }

  /**
   * @see Externalizable#readExternal(ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    fRemoteMessageServiceInfo = (MessageServiceInfo) in.readObject();
  }

  /**
   * @see Externalizable#writeExternal(ObjectOutput)
   */
  @Override
  public synchronized void writeExternal(ObjectOutput out) throws IOException
  {
    // The service is created on the first serialization and then reused, so every copy sent points
    // at the same service. This is synchronized with close so the two cannot interleave.
    if (fService == null)
    {
      try
      {
        fService = new MessageService(fPostOffice);
        fService.initialize(IClockSyncHandshakeCallback.class, this);
      }
      catch (InvalidIsengardInterface e)
      {
        // The interface passed to initialize is fixed, so this failure is treated as an error, not
        // a checked condition.
        throw new UnexpectedExceptionError(e);
      }
    }
    out.writeObject(fService.getServiceInfo());
  }

  /**
   * clean up
   * @see #finalize()
   */
  public synchronized void close()
  {
    if (fService != null)
    {
      fService.close();
      // Clearing the field makes close safe to call twice, which finalize relies on. A later
      // writeExternal then starts a fresh service.
      fService = null;
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    // just in case it didn't get closed
    close();
  }

  /**
   * @param po the PostOffice to use.
   */
  public void setPostOffice(final PostOffice po)
  {
    fPostOffice = po;
  }

  /**
   * @see IClockSyncHandshakeCallback#getCurrentTimeMillis()
   */
  @Override
  public long getCurrentTimeMillis() throws ConnectionException
  {
    // On the sending side fCallback is the local callback from the constructor. On the receiving
    // side it is looked up once through fPostOffice and cached.
    if (fCallback == null)
    {
      fCallback = (IClockSyncHandshakeCallback) MessageServiceFactory.getService(fPostOffice, IClockSyncHandshakeCallback.class, fRemoteMessageServiceInfo);
    }
    return fCallback.getCurrentTimeMillis();
  }

}
