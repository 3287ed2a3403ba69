package com.dorratra.ui.datatransfer;

public class TransferableSet implements java.awt.datatransfer.Transferable {
}
