package com.dorratra.ui;

public interface KWilyUserInterfaceConstants {
}
