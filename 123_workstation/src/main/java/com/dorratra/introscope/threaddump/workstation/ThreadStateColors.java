/*
 * Shared foreground colors, one per thread state, used by the thread dump views.
 */
package com.dorratra.introscope.threaddump.workstation;

import java.awt.Color;

interface ThreadStateColors
{
    // common colors used throughout the thread dump viewer
    public static final Color kDeadlocked = new Color(0xcc, 0x00, 0x00);
    public static final Color kBlocked = new Color(0xff, 0x66, 0x00);
    public static final Color kRunning = new Color(0x33, 0xcc, 0x00);
    public static final Color kWaiting = new Color(0xff, 0xcc, 0x33);
}
