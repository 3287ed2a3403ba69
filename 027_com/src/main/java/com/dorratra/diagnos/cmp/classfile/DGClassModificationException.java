/*
 * Reports an invalid change to a class, taking internal and public messages or defaulting both to
 * one fixed text.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGClassModificationException extends DGClassException {
  private static final long serialVersionUID = 3476867733566385395L;

  private static final String kInvalidClassModificationMessage = "Invalid class modification";

  /**
   * The default reuses the internal text as the public message argument.
   */
  public DGClassModificationException() {
    this(kInvalidClassModificationMessage, new SimpleLocalizableMessage(kInvalidClassModificationMessage));
  }

  public DGClassModificationException(String internalMessage, ILocalizableMessage publicMessage) {
    super(internalMessage, publicMessage);
  }
}
