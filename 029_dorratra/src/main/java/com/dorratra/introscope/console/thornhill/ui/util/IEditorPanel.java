package com.dorratra.introscope.console.thornhill.ui.util;

/**
 * An interface for editing a value through a Swing GUI. The values backing the
 * editor in the GUI is accessed from the <code>getModel</code> method, and
 * changes made in the <code>setModel</code> method.
 * 
 * 
 * @param <M>
 *            the value being edited.
 */
public interface IEditorPanel<M>
{
    /**
     * Returns the model being edited. Can return null.
     * 
     * @return the model being edited.
     */
    M getModel();

    /**
     * Indicates that the GUI editing a model (perhaps through direct user
     * interaction) has modified the model through a setter.
     * 
     * @param model
     *            the model that has been changed. This parameter may be null.
     */
    void setModel(M model);
}
