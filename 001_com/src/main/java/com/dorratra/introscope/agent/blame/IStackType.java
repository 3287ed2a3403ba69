package com.dorratra.introscope.agent.blame;

/**
 * Identifies a kind of map stack; the map calls of a blame stack act only for the types it
 * keeps. Compared by identity.
 */
public interface IStackType {
}
