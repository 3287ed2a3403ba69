package com.dorratra.ui.swing.tomsawyer;

public class TSESaveAsImageDialog extends javax.swing.JDialog {
}
