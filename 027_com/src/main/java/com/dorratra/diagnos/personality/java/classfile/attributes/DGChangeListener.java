package com.dorratra.diagnos.personality.java.classfile.attributes;

/**
 * A listener for change on the attribute.
 *
 */
public interface DGChangeListener {

    /**
     * Notifies the listener that the state has changed.
     */
    public void stateChanged();

}
