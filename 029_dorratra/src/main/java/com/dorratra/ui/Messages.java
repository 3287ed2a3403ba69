package com.dorratra.ui;

public class Messages {
}
