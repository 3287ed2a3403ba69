package com.dorratra.ui;

public class WilyQuantizedDurationPanel extends javax.swing.JPanel implements com.dorratra.util.IStateSaver, com.dorratra.util.validate.IValidatable {
}
