package com.dorratra.diagnos.personality.java.classfile.attributes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Version 2 of the com.wilytech.WilyAttribute.
 *
 */
public class DGWilyAttributeVersion2 {

    //
    // Instance variables
    //

    /**
     * List of listener's interested in state changes.
     */
    private final Vector fChangeListeners;

    /**
     * Compiler version
     */
    private int fCompilerVersion;

    /**
     * String set via public API.
     */
    private String fIdentificationInfo;


    /**
     * Constructs a new DGWilyAttributeVersion2.
     */
    public DGWilyAttributeVersion2(String identificationInfo) {
        fChangeListeners = new Vector();
        fCompilerVersion = 2;
        fIdentificationInfo = identificationInfo;
    }


    /**
     * Loads the data into the attribute.
     *
     * @param input The data input stream
     * @throws IOException If there is an IOException.
     */
    public void loadData(DataInputStream input) throws IOException {
        // Read order must mirror write: int compiler version, then a modified UTF-8 string.
        fCompilerVersion = input.readInt();
        fIdentificationInfo = input.readUTF();
        // When DGWilyAttribute is registered, this marks it dirty.
        notifyChangeListeners();
    }


    /**
     * Loads the data into the attribute using the old version 1
     * data stream.
     *
     * @param input The data input stream
     * @throws IOException If there is an IOException.
     */
    public void loadDataFromVersion1Stream(DataInputStream input) throws IOException {
        // Expects the stream positioned just after the version tag, on the version 1 layout of
        // int, long, long, UTF string. The two dates are consumed and dropped.
        fCompilerVersion = input.readInt();
        // This information isn't used anymore.
        input.readLong();
        // This information isn't used anymore.
        input.readLong();
        fIdentificationInfo = input.readUTF();
        notifyChangeListeners();
    }


    /**
     * Writes the attribute data to the output stream.
     *
     * @param out The data output stream.
     * @throws IOException If there is an IOException.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(fCompilerVersion);

        // writeUTF throws NullPointerException for a null identification info and
        // UTFDataFormatException if its encoding exceeds 65535 bytes.
        out.writeUTF(fIdentificationInfo);
    }


    /**
     * Adds a change listener to the attribute.
     *
     * @param listener The listener to add.
     */
    public void addChangeListener(DGChangeListener listener) {
        fChangeListeners.addElement(listener);
    }


    /**
     * Removes a change listener from the attribute.
     *
     * @param listener The listener to remove.
     */
    public void removeChangeListener(DGChangeListener listener) {
        // Removes one registration; a listener added twice stays registered once and is still
        // notified once per change.
        fChangeListeners.removeElement(listener);
    }


    /**
     * Notifies the listeners that the state has changed.
     */
    public void notifyChangeListeners() {
        Enumeration enumeration = fChangeListeners.elements();
        while (enumeration.hasMoreElements()) {
            DGChangeListener listener = (DGChangeListener) enumeration.nextElement();
            listener.stateChanged();
        }
    }
}
