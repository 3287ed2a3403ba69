package com.dorratra.ui.swing.filechooser;

public class PNGAndImageFileFilter extends javax.swing.filechooser.FileFilter {
}
