package com.dorratra.introscope.agent.arf;

import com.dorratra.introscope.agent.arf.gson.ArfMessageGSON;
import com.dorratra.introscope.agent.arf.internal.ArfMessageInternal;

/**
 * Creates ARF messages of the parser-writer chosen in ArfLibTypeSetter.type: an empty message to
 * parse text into, or a message with the given operation to fill and write.
 */
public class ArfMessageFactory {

   private ArfMessageFactory() {
   }

   public static ArfMessage getParserInstance() throws ArfException {
      if (ArfLibTypeSetter.type == null) {
         throw new ArfException("Incorrect Library Type Exception");
      }
      switch (ArfLibTypeSetter.type) {
      case INTERNAL:
         return new ArfMessageInternal();
      case GSON:
         return new ArfMessageGSON();
      default:
         throw new ArfException("Incorrect Library Type Exception");
      }
   }

   public static ArfMessage getWriterInstance(String op) throws ArfException {
      if (ArfLibTypeSetter.type == null) {
         throw new ArfException("Incorrect Library Type Exception");
      }
      switch (ArfLibTypeSetter.type) {
      case INTERNAL:
         return new ArfMessageInternal(op);
      case GSON:
         return new ArfMessageGSON(op);
      default:
         throw new ArfException("Incorrect Library Type Exception");
      }
   }
}
