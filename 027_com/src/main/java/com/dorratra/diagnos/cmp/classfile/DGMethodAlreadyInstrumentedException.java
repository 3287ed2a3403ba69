/*
 * Signals a method that is already instrumented, with fixed internal text and the public message
 * inherited from DGAlreadyInstrumentedException.
 */
package com.dorratra.diagnos.cmp.classfile;

public class DGMethodAlreadyInstrumentedException extends DGAlreadyInstrumentedException {
  private static final long serialVersionUID = -484117045456023460L;
  private static final String kAlreadyInstrumentedMessage = "The Method has already been instrumented";

  public DGMethodAlreadyInstrumentedException() {
    super(kAlreadyInstrumentedMessage);
  }
}
