package com.dorratra.ui.datatransfer;

public class TransferableSetDataFlavor extends java.awt.datatransfer.DataFlavor {
}
