/*
 * Checked exception with an optional detail message, so callers must catch it or declare it.
 */
package com.dorratra.introscope.console.thornhill.manager.alertaction;

public class ConcreteAlertActionEditorCreationException extends Exception {

    private static final long serialVersionUID = -4704971983226856477L;
    public ConcreteAlertActionEditorCreationException() {
        super();
    }
    public ConcreteAlertActionEditorCreationException(String string) {
        super(string);
    }
}
