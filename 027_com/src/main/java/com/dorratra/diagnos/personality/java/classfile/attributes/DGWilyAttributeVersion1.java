package com.dorratra.diagnos.personality.java.classfile.attributes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Version 1 of the com.wilytech.WilyAttribute.
 *
 */
public class DGWilyAttributeVersion1 {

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
     * Date when created
     */
    private long fCreationDate;

    /**
     * Date when last modified
     */
    private long fLastModifiedDate;

    /**
     * String set via public API.
     */
    private String fIdentificationInfo;


    /**
     * Constructs a new DGWilyAttributeVersion1.
     */
    public DGWilyAttributeVersion1(String identificationInfo) {
        fChangeListeners = new Vector();
        // Defaults to 2 until loadData overwrites it.
        fCompilerVersion = 2;
        // Milliseconds since the epoch; the last-modified date starts equal to it.
        fCreationDate = System.currentTimeMillis();
        fLastModifiedDate = fCreationDate;
        fIdentificationInfo = identificationInfo;
    }


    /**
     * Loads the data into the attribute.
     *
     * @param input The data input stream
     * @throws IOException If there is an IOException.
     */
    public void loadData(DataInputStream input) throws IOException {
        // Read order must mirror write: int, long, long, then a modified UTF-8 string.
        fCompilerVersion = input.readInt();
        fCreationDate = input.readLong();
        fLastModifiedDate = input.readLong();
        fIdentificationInfo = input.readUTF();
        // Listeners hear about the change only after every field is set.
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

        // Creation and modification dates.
        out.writeLong(fCreationDate);
        out.writeLong(fLastModifiedDate);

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
