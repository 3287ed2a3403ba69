package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Attribute used to store the compiler version and the
 * instrumented bit.
 *
 */
public class DGWilyAttribute extends DGAttribute implements
    DGChangeListener
{

    //
    // Constants
    //

    /**
     * Name of the attribute.
     */
    public static final String kWilyAttributeName =
        "com.wilytech.WilyAttribute";


    //
    // Instance variables
    //

    /**
     * Whether the data is modified
     */
    private boolean fDirty;

    /**
     * The current data.
     */
    private DGWilyAttributeCurrent fCurrentData;

    /**
     * The constant pool
     */
    private DGConstantPool fConstantPool;

    /**
     * Constructs a new com.wilytech.WilyAttribute.
     *
     * @param constantPool The constant pool.
     * @param nameIndex The index in the constant pool of the name of
     *   the attribute.
     * @param name The name of the attribute.
     * @param data The attribute data.
     *
     * @throws IOException If there is an IOException.
     * @throws DGClassLoadingException If there is a class loading error.
     */
    public DGWilyAttribute(DGConstantPool constantPool, int nameIndex,
        String name, byte[] data) throws DGClassLoadingException,
        IOException
    {
        super(nameIndex, name, data);
        // Starts clean so an unchanged attribute is written back from the bytes it was read from.
        fDirty = false;
        load(constantPool);
    }


    /**
     * Constructs a new com.wilytech.WilyAttribute.
     *
     * @param constantPool The constant pool.
     *
     * @throws DGClassModificationException If the constant pool cannot
     *     be modified to add the name of the attribute.
     * @throws IOException if there is an IOException trying to write a UTF string.
     */
    public DGWilyAttribute(DGConstantPool constantPool, String identificationInfo)
        throws DGClassModificationException, IOException
    {
        // Name index and data are placeholders: create fills the index from the pool, and the data
        // is built on first write because fDirty is true.
        super(-1, kWilyAttributeName, null);
        fDirty = true;
        create(constantPool, identificationInfo);
    }


    /**
     * Loads the data into the class.
     *
     * @param constantPool The constant pool.
     *
     * @throws IOException If there is an IOException.
     * @throws DGClassLoadingException If there is a class loading error.
     */
    private void load(DGConstantPool constantPool)
        throws DGClassLoadingException, IOException
    {
        initialize(constantPool, null);
        DataInputStream input = null;
        try {
        	input = new DataInputStream(new ByteArrayInputStream(fAttribData));

        	fCurrentData.loadData(input);
        } finally {
        	if(input != null) {
        		input.close();
        	}
        }
        // Registered only after loadData, whose own change notification would otherwise mark a
        // freshly read attribute dirty.
        fCurrentData.addChangeListener(this);
    }


    /**
     * Creates and initializes a new attribute.
     *
     * @param constantPool The constant pool.
     *
     * @throws DGClassModificationException If the constant pool cannot
     *     be modified to add the name of the attribute.
     * @throws IOException if there is an IOException trying to write a UTF string.
     */
    private void create(DGConstantPool constantPool, String identificationInfo)
        throws DGClassModificationException, IOException
    {
        initialize(constantPool, identificationInfo);
        // The name is added to the constant pool and its index replaces the -1 placeholder.
        fCPI_name = fConstantPool.addUtf(getName());
        fCurrentData.addChangeListener(this);
    }


    /**
     * Initializes a new com.wilytech.WilyAttribute.
     *
     * @param constantPool The constant pool.
     */
    private void initialize(DGConstantPool constantPool, String identificationInfo) {
        fConstantPool = constantPool;
        fCurrentData = new DGWilyAttributeCurrent(identificationInfo);
    }


    /**
     * Writes the attribute.
     *
     * @param out The data stream.
     * @throws IOException If there is an IOException.
     */
    public void write(DataOutputStream out) throws IOException {

        // Reserialized only after a change; an untouched attribute, including one read in version
        // 1 layout, keeps its original bytes.
        if (fDirty) {
            ByteArrayOutputStream byteStore = new ByteArrayOutputStream();
            DataOutputStream internalOut = new DataOutputStream(byteStore);
            fCurrentData.write(internalOut);
            internalOut.flush();
            // Replacing the stored bytes means super.write emits the new length and content, and
            // later unchanged writes reuse them.
            fAttribData = byteStore.toByteArray();
            fDirty = false;
        }

        super.write(out);
    }


    /**
     * Notifies the listener that the state has changed.
     */
    public void stateChanged() {
        // Called by the current-version data whenever it loads or changes.
        fDirty = true;
    }


    /**
     * Returns whether changes to the attribute can be undone.
     *
     * @return Always false.
     */
    public boolean canUndoChanges() {
		// Can never undo changes to the attribute
		return false;
	}


	/**
     * Undos all changes to the attribute.
     *
     */
    public void undoChanges() throws DGClassModificationException {
		// Can never undo changes to the attribute.
	}
}
