/*
 * Root of the class-file exceptions, passing an internal message and a separate localizable public
 * message straight to ALocalizableException.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

public class DGClassException extends ALocalizableException {
  private static final long serialVersionUID = 4125924988095572381L;

  public DGClassException(String aInternalMessage, ILocalizableMessage aPublicMessage) {
    super(aInternalMessage, aPublicMessage);
  }
}
