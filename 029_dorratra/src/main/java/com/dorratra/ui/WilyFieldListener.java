package com.dorratra.ui;

public interface WilyFieldListener {
}
