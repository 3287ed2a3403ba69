package com.dorratra.ui.datatransfer;

public class Clipboard {
}
