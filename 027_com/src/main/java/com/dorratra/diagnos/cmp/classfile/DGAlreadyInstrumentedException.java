/*
 * Abstract base for already-instrumented errors: subclasses supply the internal text, while the
 * public message always uses the one already-instrumented key.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.SimpleLocalizableMessage;

public abstract class DGAlreadyInstrumentedException extends DGClassModificationException {
  private static final long serialVersionUID = -6605808157540253798L;

  public DGAlreadyInstrumentedException(String aMessage) {
    super(aMessage, new SimpleLocalizableMessage("Diagnos_Exception_Already_Instrumented"));
  }
}
