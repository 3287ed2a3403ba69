/*
 * Signals a class that is already instrumented, with fixed internal text and the public message
 * inherited from DGAlreadyInstrumentedException.
 */
package com.dorratra.diagnos.cmp.classfile;

public class DGClassAlreadyInstrumentedException extends DGAlreadyInstrumentedException {
  private static final long serialVersionUID = 239546534473811811L;
  private static final String kAlreadyInstrumentedMessage = "The class has already been instrumented";

  public DGClassAlreadyInstrumentedException() {
    super(kAlreadyInstrumentedMessage);
  }
}
