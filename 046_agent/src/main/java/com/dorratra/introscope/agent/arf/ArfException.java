package com.dorratra.introscope.agent.arf;

import com.dorratra.util.exception.AChainingException;

/**
 * Exception thrown when the ARF objects encounter an unrecoverable error.
 */
public class ArfException extends AChainingException {
   private static final long serialVersionUID = 2177971717756813484L;
   
   public ArfException(){
      super();
   }
   
   public ArfException(String message) {
      super(message);
   }
    
   /**
    * Keeps ex as the cause, so the original failure is reported along with this message.
    */
   public ArfException(String message, Exception ex) {
      super(message, ex);
    }
}
