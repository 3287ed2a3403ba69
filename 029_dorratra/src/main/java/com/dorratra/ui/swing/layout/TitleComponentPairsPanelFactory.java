package com.dorratra.ui.swing.layout;

public class TitleComponentPairsPanelFactory {
}
