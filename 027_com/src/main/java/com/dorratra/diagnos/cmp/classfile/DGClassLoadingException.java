/*
 * Groups class-file loading failures; it adds nothing beyond passing both messages up to
 * DGClassException.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ILocalizableMessage;

public class DGClassLoadingException extends DGClassException {
  private static final long serialVersionUID = -739067077704444135L;

  public DGClassLoadingException(String aInternalMessage, ILocalizableMessage aPublicMessage) {
    super(aInternalMessage, aPublicMessage);
  }
}
