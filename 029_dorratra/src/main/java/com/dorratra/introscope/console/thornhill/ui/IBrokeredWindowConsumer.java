/*
 * Single-method callback that accepts one ABrokeredWindow.
 */
package com.dorratra.introscope.console.thornhill.ui;

public interface IBrokeredWindowConsumer
{
    public void IBrokeredWindowConsumer_consume (ABrokeredWindow brokeredWindow);
}
