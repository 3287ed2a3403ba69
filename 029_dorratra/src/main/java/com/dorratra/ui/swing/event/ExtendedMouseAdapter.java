package com.dorratra.ui.swing.event;

public class ExtendedMouseAdapter extends java.awt.event.MouseAdapter {
}
