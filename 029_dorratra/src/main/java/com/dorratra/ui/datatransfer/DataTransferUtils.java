package com.dorratra.ui.datatransfer;

public class DataTransferUtils {
}
