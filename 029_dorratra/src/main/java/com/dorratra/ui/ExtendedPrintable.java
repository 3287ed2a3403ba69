package com.dorratra.ui;

public interface ExtendedPrintable extends java.awt.print.Printable {
}
