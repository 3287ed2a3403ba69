/*
 * Names IDynamicInstrumentationNotification as its characterizing interface and leaves
 * receiveResult to subclasses, which therefore see results of every type.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

public abstract class ADynamicInstrumentationNotification extends ABaseDINotification
    implements
      IDynamicInstrumentationNotification {
	
  public Class getCharacterizingClass() {
    return IDynamicInstrumentationNotification.class;
  }
}
