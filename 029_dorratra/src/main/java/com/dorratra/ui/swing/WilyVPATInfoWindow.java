package com.dorratra.ui.swing;

public class WilyVPATInfoWindow extends javax.swing.JWindow {
}
