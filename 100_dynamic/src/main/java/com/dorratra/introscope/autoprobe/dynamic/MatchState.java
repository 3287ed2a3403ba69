package com.dorratra.introscope.autoprobe.dynamic;

/* Match state flags: whether something matches the previous settings,
the current settings, both or neither. */
public interface MatchState {
  public final static int MATCHES_NONE     = 0;
  public final static int MATCHES_PREVIOUS = 1;
  /**
   * These are bit flags, so MATCHES_BOTH is 1 | 2 = 3.
   */
  public final static int MATCHES_CURRENT  = 1 << 1;	
	
  public final static int MATCHES_BOTH = MATCHES_PREVIOUS | MATCHES_CURRENT;  
}
