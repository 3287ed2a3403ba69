package com.dorratra.ui.datatransfer;

public interface IClipboardListener {
}
