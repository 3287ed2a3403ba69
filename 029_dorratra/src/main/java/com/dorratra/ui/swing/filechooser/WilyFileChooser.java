package com.dorratra.ui.swing.filechooser;

public class WilyFileChooser extends javax.swing.JFileChooser {
}
