/*
 * Listener interface through which a changed int clamp value is reported.
 */
package com.dorratra.introscope.util.subscription;

import java.util.EventListener;

public interface IClampListener extends EventListener
{
    public void clampValueChanged(int newValue);
}
