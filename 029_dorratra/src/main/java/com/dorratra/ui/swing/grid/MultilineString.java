package com.dorratra.ui.swing.grid;

public class MultilineString {
}
