/*
 * Describes a module-owned bundled descriptor that carries an ItemType. The ItemType is passed to
 * the superclass and also kept in fItemType, so getType and the type-name localization keys can
 * delegate to it. The copy constructors are reached through the generateSafeClone overloads,
 * optionally with a new name or owning module, and each carries the same ItemType reference over
 * from the source. Serialization appends the item type after the superclass state, so readExternal
 * must read it back in that same position.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ESEBootstrapDescriptor extends AESEBundledDescriptor {
    private static final long serialVersionUID = 6239240736448949785L;
    private ItemType fItemType;
    
    public ESEBootstrapDescriptor(LocalizedStringMap name, boolean intiallyActive, ESEModuleID moduleID, ItemType itemType) throws BadlyFormedNameException, ESEDescriptorException {
        super(name, intiallyActive, moduleID, itemType);
        fItemType = itemType;
    }
    
    public ESEBootstrapDescriptor(String name, boolean intiallyActive, ESEModuleID moduleID, ItemType itemType) throws BadlyFormedNameException, ESEDescriptorException {
        super(name, intiallyActive, moduleID, itemType);
        fItemType = itemType;
    }
    
    public ESEBootstrapDescriptor(ESEBootstrapDescriptor toClone) {
        super(toClone);
        fItemType = toClone.fItemType;
    }
    
    public ESEBootstrapDescriptor(LocalizedStringMap newName, ESEBootstrapDescriptor toClone) throws BadlyFormedNameException {
        super(newName, toClone);
        fItemType = toClone.fItemType;
    }
    
    public ESEBootstrapDescriptor(String newName, ESEBootstrapDescriptor toClone) throws BadlyFormedNameException {
        super(newName, toClone);
        fItemType = toClone.fItemType;
    }
    
    public ESEBootstrapDescriptor(ESEModuleID newOwningModuleID, ESEBootstrapDescriptor toClone) {
        super(newOwningModuleID, toClone);
        fItemType = toClone.fItemType;
    }
    
    /**
     * The no-arg constructor leaves fItemType null until readExternal fills it, so getType and the
     * localization-key getters would throw NullPointerException before then.
     */
    public ESEBootstrapDescriptor() {
    }

    /**
     * Delegates to the stored item type, so bootstrap descriptors built with different ItemTypes
     * report different noun keys.
     */
    public String getTypeNameSingularLocalizationKey() {
        return fItemType.getNameSingularLocalizationKey();
    }

    public String getTypeNamePluralLocalizationKey() {
        return fItemType.getNamePluralLocalizationKey();
    }
    
    public AESEDescriptor generateSafeClone() {
        return new ESEBootstrapDescriptor(this);
    }
    
    public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
        return new ESEBootstrapDescriptor(newName, this);
    }
    
    public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException {
        return new ESEBootstrapDescriptor(newName, this);
    }
    
    public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID) {
        return new ESEBootstrapDescriptor(newOwningModuleID, this);
    }
    
    // ****************** Serialization Code ************************
    
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeObject(fItemType);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        
        // This read must stay after super.readExternal, mirroring writeExternal, because the
        // stream holds the superclass fields first and the item type last.
        fItemType = (ItemType)(in.readObject()); 
    }

    public ItemType getType() {
        return fItemType;
    }
    
}
