package com.dorratra.ui.swing;

public abstract class AValidatableProducingModalDialog<P> extends AValidatableModalDialog {
}
