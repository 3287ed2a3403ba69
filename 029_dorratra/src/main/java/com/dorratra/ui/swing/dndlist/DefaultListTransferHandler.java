package com.dorratra.ui.swing.dndlist;

public class DefaultListTransferHandler extends javax.swing.TransferHandler {
}
