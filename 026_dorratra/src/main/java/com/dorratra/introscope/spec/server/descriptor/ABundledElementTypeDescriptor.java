package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.xml.ESEBindingAssistant;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.xml.binding.ElementType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for descriptors that are defined by {@link ElementType}s
 * This abstract class implements all of the common methods and a
 * template method approach for Descriptor-specific validation of the ElementType.
 * Descriptors for objects that are defined by ElementTypes should extend
 * this class. Once the ElementType has been handled by this abstract class,
 * sub-classes will need to implement the handling of Descriptor-specific
 * data that is defined by the ElementType.
 *
 * @param <D> Descriptor type
 * @param <E> ElementType type
 *
   */
public abstract class ABundledElementTypeDescriptor<D extends IBundledDescriptor,E extends ElementType> extends AESEUniqueExternalizableObject implements IBundledDescriptor<D>, Externalizable {

    /**
     * Creates a new empty instance. This is only for deserialization.
     */
    protected ABundledElementTypeDescriptor() {}

    /**
     * These stay null in an instance from the no-arg constructor until readExternal fills them.
     */
    private E fElementType;
    private ItemType fItemType;
    private ESEModuleID fModuleID;

    protected ABundledElementTypeDescriptor(ItemType itemType, ESEModuleID moduleID, E element, boolean bootstrapping) throws ESEException {
        // The element is written with writeObject, so it must be Externalizable. This is checked
        // only when assertions are enabled.
        assert (element instanceof Externalizable);
        fElementType = element;
        fItemType = itemType;
        fModuleID = moduleID;
        // Called from this constructor, so a subclass's validate runs before the subclass
        // constructor body and its field initializers. It must rely only on the element passed in.
        validateElementType(element, bootstrapping);
    }
    
    /**
     * Validate the general principles of the {@link ElementType} for which we are creating this descriptor.
     */
    private final void validateElementType(E element, boolean bootstrapping) throws ESEException {
        // A missing name is always rejected, even while bootstrapping.
        if(null == element.getName()) {
            throw new BadlyFormedNameException();
        }

        // Bootstrapping skips only the descriptor-specific checks in validate.
        if(!bootstrapping){
            validate(element);
        }

    }
    
    /**
     * This is variant of the Template method pattern.
     * The actual Template is the Descriptor constructor. 
     */
    protected abstract void validate(E element) throws ESEException;
    
    public final E getElementType() {
        return fElementType;
    }

    @Override
    public boolean isTranslatable() {
        return false;
    }

    @Override
    public final D generateSafeClone(ESEModuleID moduleID) {
        // The cast assumes generateSafeClone() returns an instance of this same class. Only the
        // module ID is changed on the clone.
        @SuppressWarnings("unchecked")
        ABundledElementTypeDescriptor<D,E> newDescriptor = (ABundledElementTypeDescriptor<D,E>) generateSafeClone();
        newDescriptor.fModuleID = moduleID;
        @SuppressWarnings("unchecked")
        D otherDD = (D)newDescriptor;
        return otherDD;
    }

    @Override
    public final ESEModuleID getModuleID() {
        return fModuleID;
    }

    @Override
    public final LocalizedStringMap getDescriptions() {
        // Names and descriptions are rebuilt from the element on every call, so setDescription
        // changes show up immediately.
        return ESEBindingAssistant.createLocalizedStringMap(fElementType.getDescription());
    }

    @Override
    public final String getDescription() {
        return getDescriptions().getString();
    }

    @Override
    public final DescriptionContentType getDescriptionContentType() {
        return DescriptionContentType.getDescriptionContentType(fElementType.getDescriptionContentType());
    }

    @Override
    public final LocalizedStringMap getNames() {
        return ESEBindingAssistant.createLocalizedStringMap(fElementType.getName());
    }

    @Override
    public final String getName() {
        return getNames().getString();
    }

    @Override
    public final ItemType getType() {
        return fItemType;
    }

    @Override
    public final boolean isIndividuallyActive() {
        return fElementType.isIsActive();
    }

    public void setDescription(LocalizedStringMap description) {
        // Writes into the element's description in place. isTranslatable() is false unless a
        // subclass overrides it.
        ESEBindingAssistant.setLocalizedText(fElementType.getDescription(), description, isTranslatable());
    }

    public void setDescription(String description) {
        ESEBindingAssistant.setLocalizedText(fElementType.getDescription(), new LocalizedStringMap(description), isTranslatable());
    }

    public void setDescriptionContentType(DescriptionContentType descriptionContentType) {
        fElementType.setDescriptionContentType(descriptionContentType.getType());
    }

    public D generateSafeClone(String newName) throws BadlyFormedNameException {
        return null;
    }
    
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Superclass state must be read before this class's fields.
        super.readExternal(in);
        
        //Deserialization order must exactly match that in 
        // writeExternal(...)
        fModuleID = (ESEModuleID) in.readObject();
        fElementType = (E) in.readObject();
        fItemType = (ItemType) in.readObject();
    }

    /**
     * Field order here must match readExternal: module ID, element, item type.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(fModuleID);
        out.writeObject(fElementType);
        out.writeObject(fItemType);
    }


}
