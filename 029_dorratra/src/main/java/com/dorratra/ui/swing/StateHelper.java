package com.dorratra.ui.swing;

public class StateHelper {
}
