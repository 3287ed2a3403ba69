package com.dorratra.introscope.server.beans.authentication;

import com.dorratra.isengard.IsengardException;

/** Signals that a secure operation is requested with an invalid token.
 */

public class InvalidSecurityTokenException extends IsengardException
{
  /** Serial uid */
  private static final long serialVersionUID = 4315299521519556165L;

  
}
