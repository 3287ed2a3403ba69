package com.dorratra.diagnos.personality.java.classfile.attributes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Contains the attribute's current data.
 *
 */
public class DGWilyAttributeCurrent {

    //
    // Instance variables
    //

    /**
     * First version of the com.wilytech.WilyAttribute
     */
    private final DGWilyAttributeVersion1 fVersion1;

    /**
     * Current version of the com.wilytech.WilyAttribute
     */
    private final DGWilyAttributeVersion2 fCurrentVersion;
    

    /**
     * Constructs a new DGWilyAttributeCurrent.
     */
    public DGWilyAttributeCurrent(String identificationInfo) {
        // Both versions start from the same info, but only fCurrentVersion is written and carries
        // listeners.
        fVersion1 = new DGWilyAttributeVersion1(identificationInfo);
        fCurrentVersion = new DGWilyAttributeVersion2(identificationInfo);
    }


    /**
     * Loads the data into the attribute.
     *
     * @param input The data input stream
     * @throws IOException If there is an IOException.
     * @throws DGInvalidAttributeVersionException If the version is an
     *      invalid version of the attribute.
     */
    public void loadData(DataInputStream input)
        throws DGInvalidAttributeVersionException, IOException
    {
        // A leading int tags the layout: 1 means compiler version, two longs, then a UTF string; 2
        // means compiler version then a UTF string. Any other value aborts loading.
        int version = input.readInt();
        switch (version) {
            case 1:
                fCurrentVersion.loadDataFromVersion1Stream(input);
                break;
            case 2:
                fCurrentVersion.loadData(input);
                break;
            default:
                throw new DGInvalidAttributeVersionException(version);
        }
    }


    /**
     * Writes the attribute data to the output stream.
     *
     * @param out The data output stream.
     * @throws IOException If there is an IOException.
     */
    public void write(DataOutputStream out) throws IOException {
        // Always writes tag 2 from the current version, whatever tag was read.
        out.writeInt(2);
        fCurrentVersion.write(out);
    }


    /**
     * Adds a change listener to the attribute.
     *
     * @param listener The listener to add.
     */
    public void addChangeListener(DGChangeListener listener) {
        fCurrentVersion.addChangeListener(listener);
    }


    /**
     * Removes a change listener from the attribute.
     *
     * @param listener The listener to remove.
     */
    public void removeChangeListener(DGChangeListener listener) {
        fCurrentVersion.removeChangeListener(listener);
    }
}
