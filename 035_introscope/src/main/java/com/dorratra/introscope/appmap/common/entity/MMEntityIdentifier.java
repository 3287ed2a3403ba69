package com.dorratra.introscope.appmap.common.entity;

import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An entity identifier that encapsulates a mind map entity id
 * 
 * 
 */
public class MMEntityIdentifier extends AEntityIdentifier {

    /** The serialization version ID */
    private static final long serialVersionUID =  -1l;

    /** The entity id located within this identifer. */
    private AESEEntityID fEntityID;

    /**
     * c'tor
     * 
     * @param entityID
     *            The entity id contained within the identifier.
     */
    public MMEntityIdentifier(final AESEEntityID entityID) {
        // The id is stored as given. Null is accepted and is written out as null.
        fEntityID = entityID;
    }

    /**
     * Deprecated public no-arg c'tor (needed for serialization reasons)
     *
     */
    @Deprecated
    public MMEntityIdentifier() {
    }

    /**
     * Gets the entity id.
     * 
     * @return The entity id contained within this identifier.
     */
    public AESEEntityID getEntityID() {
        return fEntityID;
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Only the entity id is written, so readExternal must read exactly this one object back.
        out.writeObject(fEntityID);
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal(final ObjectInput in)
            throws IOException, ClassNotFoundException {
        // The cast fails if the stream holds anything but an AESEEntityID.
        fEntityID = (AESEEntityID) in.readObject();
    }

}
