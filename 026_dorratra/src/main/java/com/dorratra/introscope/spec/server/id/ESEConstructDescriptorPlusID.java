/*
 * Value key combining a construct ID and a descriptor: equality, hash and text all use both parts,
 * and externalization writes the ID and then the descriptor.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Pairs a construct ID with a descriptor, so that constructs sharing an ID
 * but having different descriptors can be told apart.
 */
public class ESEConstructDescriptorPlusID implements Externalizable {
    
    private static final long serialVersionUID = 1L;
    private AESEConstructID fID;
    private AESEDescriptor fDescriptor;
    
    /**
     * Used for deserialization; both fields stay null until readExternal runs, and hashCode and
     * toString throw NullPointerException while either field is null.
     */
    public ESEConstructDescriptorPlusID () {
    }
    
    
    public ESEConstructDescriptorPlusID (AESEConstructID id, AESEDescriptor descriptor) {
        fID = id;
        fDescriptor = descriptor;
    }
    
    public AESEConstructID getID() {
        return fID;
    }
    
    public AESEDescriptor getDescriptor() {
        return fDescriptor;
    }

    @Override
    public int hashCode() {
        // Sums the two hashes so that equal pairs hash alike; int overflow simply wraps.
        return fID.hashCode() + fDescriptor.hashCode();
    }
    
    @Override
    public String toString() {
        // Joins the two texts with no separator between them.
        return fID.toString() + fDescriptor.toString();
    }
    
    
    @Override
    public boolean equals (Object o) {
        // The instanceof check also rejects null, so equals(null) returns false.
        if (!(o instanceof ESEConstructDescriptorPlusID))
            return false;
        else {
            ESEConstructDescriptorPlusID that = (ESEConstructDescriptorPlusID)o;
            if (fID.equals(that.fID) && fDescriptor.equals(that.fDescriptor))
                return true;
            else
                return false;
        }
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads the ID first and then the descriptor, the same order writeExternal writes them.
        fID = (AESEConstructID)in.readObject();
        fDescriptor = (AESEDescriptor)in.readObject();  
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fID); 
        out.writeObject(fDescriptor);        
    }

    
}
