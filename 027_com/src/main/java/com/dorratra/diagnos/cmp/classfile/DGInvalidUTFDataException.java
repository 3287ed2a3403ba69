/*
 * Signals invalid UTF data in a class file; it takes no arguments and pairs fixed internal text
 * with the invalid-UTF public key.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGInvalidUTFDataException extends DGClassLoadingException {
  private static final long serialVersionUID = -3756919625916572648L;

  private static final String kInvalidUTFDataMessage = "Invalid UTF Data";

  public DGInvalidUTFDataException() {
    super(kInvalidUTFDataMessage, new SimpleLocalizableMessage("Diagnos_Exception_Invalid_UTF_Data"));
  }
}
