/*
 * Data connection that checks message sequence numbers before forwarding every message to the
 * listener. One current sequence is kept for the connection and seeded from the handshake's seq,
 * while a map holds the last sequence for each non-empty tid.
 */
package com.dorratra.introscope.agent.arf;

import com.dorratra.introscope.agent.IAgent;

import java.util.HashMap;

public abstract class ArfDataConnection extends AArfConnection {
   private long fCurrentSequence = 0;
   private HashMap<String,Long> fTidSeqMap = null;
   
   public ArfDataConnection(IAgent agent, String connectMessage) throws Exception {
      super(agent, connectMessage);
      ArfMessage m = ArfMessageFactory.getParserInstance().parseMessage(connectMessage);
      
      if (m.isInstIdSet()) {
         fInstanceId = m.getInstId();
      }
      if (m.isProgramSet())
          fProgram = m.getProgram();
      if (m.isProbeSet())
         fProbe = m.getProbe();
      if (m.isPidSet())
         fPid = m.getPid();
      if (m.isTidSet())
         fTid = m.getTid();
         
      if (m.isSeqSet())
         fCurrentSequence = m.getSeq(); 
   }

   public ArfDataConnection(IAgent agent) {
      super(agent);
   }
   
   /**
    * Clears the per-tid sequences on close.
    */
   @Override
   protected void closeConnection() {
      if (fTidSeqMap != null) {
         fTidSeqMap.clear();
      }
   }
   
   /**
    * A gap calls resetConnection, but the message is still forwarded. Example: after 5, seq 7
    * resets and seq 6 does not, and a 0 on either side skips the check. A tid already in the map
    * is compared against its stored value; a new tid is compared against the current value left by
    * earlier messages. Non-zero seqs with a tid go into the map, and all others replace the
    * current value.
    */
   protected ArfMessageStatus processMessage(ArfMessage m) {
      if (m.isSeqSet()) {
         boolean tidSet = false;
         String tid = null;
         long seq = m.getSeq();
         if (m.isTidSet()) {
             tid = m.getTid();
             if (tid!=null && tid.length()>0) {
                 tidSet = true;
                 if (fTidSeqMap==null) {
                     fTidSeqMap = new HashMap<String,Long>();
                 } else if (fTidSeqMap.containsKey(tid)) {
                     fCurrentSequence = fTidSeqMap.get(tid);
                 }
             }
         }
         
         if (fCurrentSequence!=0 && seq!=0 && seq != (fCurrentSequence+1) && (fListener != null))
            fListener.resetConnection(this);
         if (tidSet && seq!=0) {
            fTidSeqMap.put(tid, seq);   
         } else {
            fCurrentSequence = seq;
         }
      }

      if (fListener != null) 
         return fListener.processMessage(this, m); 
      else
         return ArfMessageStatus.MSG_FAILED;
   }
   
   public String toString() {
      return "ArfDataConnection " + (isClient()?"Client":"Server");
   }
}
