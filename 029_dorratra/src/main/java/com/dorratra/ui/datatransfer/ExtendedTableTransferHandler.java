package com.dorratra.ui.datatransfer;

public class ExtendedTableTransferHandler extends javax.swing.TransferHandler {
}
