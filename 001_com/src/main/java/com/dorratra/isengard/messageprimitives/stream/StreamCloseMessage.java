/*
 * A control message that the publisher sends to each subscriber on close, after which the
 * subscriber clears its publisher address.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.message.AControlMessage;

/**
 * Signals the remote publisher has shut off.
 */
public class StreamCloseMessage
      extends AControlMessage {

   private static final long serialVersionUID = 3993523667761528105L;

   @Override
   public String toString() {
      return new StringBuilder().append(super.toString()).append("StreamCloseMessage").toString();
   }
}
