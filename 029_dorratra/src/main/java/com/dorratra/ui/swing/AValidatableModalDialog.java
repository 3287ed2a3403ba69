package com.dorratra.ui.swing;

public abstract class AValidatableModalDialog extends AGenericModalDialog implements com.dorratra.util.validate.IValidatable {
}
