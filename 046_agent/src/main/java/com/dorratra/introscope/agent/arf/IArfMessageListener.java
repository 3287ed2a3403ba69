package com.dorratra.introscope.agent.arf;

/**
 * Receives what arrives on an ARF connection: parsed messages, the connection's reset, and text that
 * could not be parsed; and answers about the function-call sequences it tracks.
 */
public interface IArfMessageListener {

   public ArfMessageStatus processMessage(AArfConnection connection, ArfMessage message);

   public void resetConnection(AArfConnection connection);

   public void processMessageError(AArfConnection connection, String rawMessage, ArfException exception);

   /**
    * Whether a function start with this sequence key is still waiting for its return.
    */
   public boolean isSequenceExists(String sequenceKey);

   /**
    * Drops the sequences started longer ago than the expiry (seconds) and returns how many were dropped.
    */
   public int removeOrphanSequences(int expiry);
}
