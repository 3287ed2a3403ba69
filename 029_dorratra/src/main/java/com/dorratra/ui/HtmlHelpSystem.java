package com.dorratra.ui;

public class HtmlHelpSystem {
}
