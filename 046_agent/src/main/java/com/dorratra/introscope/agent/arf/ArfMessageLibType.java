package com.dorratra.introscope.agent.arf;

/**
 * The JSON library that reads and writes ARF messages: the collector's own parser-writer or Gson.
 */
public enum ArfMessageLibType {
   INTERNAL,
   GSON
}
