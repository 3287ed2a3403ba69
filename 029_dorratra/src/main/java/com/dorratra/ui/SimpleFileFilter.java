package com.dorratra.ui;

public class SimpleFileFilter extends javax.swing.filechooser.FileFilter {
}
