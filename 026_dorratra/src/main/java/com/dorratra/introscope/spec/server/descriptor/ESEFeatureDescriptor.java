/*
 * Describes a feature item: a named descriptor of type FeatureItemType that carries a string
 * value, an editable flag and an int type code. Constructors that build a new instance pass true
 * as the active flag and require a non-null value through validateOrThrow. The copy constructors
 * let the superclass copy the shared state first and then copy the three fields from the source.
 * writeExternal and readExternal append the three fields after the superclass data, in the same
 * order.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.type.FeatureItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ESEFeatureDescriptor extends AESEDescriptor {
    private static final long serialVersionUID = -2127007533032808340L;
    /**
     * Named values for the editable argument of the constructors, usable in place of a bare true
     * or false.
     */
    public static final boolean kIsEditable = true;
    public static final boolean kIsNotEditable = false;
    private boolean fIsEditable;
    private String fFeatureValue;
    /**
     * Int type code taken from the caller and returned unchanged by getESEType; this class never
     * interprets it.
     */
    private int fESEType;

    public ESEFeatureDescriptor(LocalizedStringMap name, boolean editable, String featureValue, int eseType) throws BadlyFormedNameException,
            ESEDescriptorException
    {
        super(name, true, FeatureItemType.kFeatureItemType);
        // The value check runs only after the superclass has accepted the name, so a bad name
        // reports BadlyFormedNameException before a null value is reported.
        validateOrThrow(featureValue != null, "feature must have a value");
        fIsEditable = editable;
        fFeatureValue = featureValue;
        fESEType = eseType;
    }

    public ESEFeatureDescriptor(String name, boolean editable, String featureValue, int eseType) throws BadlyFormedNameException,
            ESEDescriptorException
    {
        super(name, true, FeatureItemType.kFeatureItemType);
        validateOrThrow(featureValue != null, "feature must have a value");
        fIsEditable = editable;
        fFeatureValue = featureValue;
        fESEType = eseType;
    }

    public ESEFeatureDescriptor(ESEFeatureDescriptor toClone)
    {
        super(toClone);

        fIsEditable = toClone.fIsEditable;
        fFeatureValue = toClone.fFeatureValue;
        fESEType = toClone.fESEType;
    }

    public ESEFeatureDescriptor(LocalizedStringMap newName, ESEFeatureDescriptor toClone) throws BadlyFormedNameException
    {
        super(newName, toClone);

        fIsEditable = toClone.fIsEditable;
        fFeatureValue = toClone.fFeatureValue;
        fESEType = toClone.fESEType;
    }

    public ESEFeatureDescriptor(String newName, ESEFeatureDescriptor toClone) throws BadlyFormedNameException
    {
        super(newName, toClone);

        fIsEditable = toClone.fIsEditable;
        fFeatureValue = toClone.fFeatureValue;
        fESEType = toClone.fESEType;
    }
    
    /**
     * Keeps the source's name, editable flag and type code but substitutes the given value.
     */
    public ESEFeatureDescriptor(ESEFeatureDescriptor toClone, String featureValue) throws ESEDescriptorException {
        super(toClone);
        
        fIsEditable = toClone.fIsEditable;
        fFeatureValue = featureValue;
        fESEType = toClone.fESEType;
    }
    
    /**
     * Public no-argument constructor that Externalizable needs; readExternal then sets all three
     * fields.
     */
    public ESEFeatureDescriptor()
    {
        super();
    }

    @Override
    public String getTypeNameSingularLocalizationKey()
    {
        return "Feature_Noun";
    }

    @Override
    public String getTypeNamePluralLocalizationKey()
    {
        return "Features_Plural_Noun";
    }

    @Override
    public AESEDescriptor generateSafeClone()
    {
        return new ESEFeatureDescriptor(this);
    }

    @Override
    public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
    {
        return new ESEFeatureDescriptor(newName, this);
    }

    @Override
    public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
    {
        return new ESEFeatureDescriptor(newName, this);
    }

    public String getValue()
    {
        return fFeatureValue;
    }

    public int getESEType()
    {
        return fESEType;
    }

    public boolean isEditable()
    {
        return fIsEditable;
    }

    /**
     * Field order is boolean, then the value object, then int, all after the superclass data.
     * readExternal must read in exactly this order, or every later field is read wrongly.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        out.writeBoolean(fIsEditable);
        out.writeObject(fFeatureValue);
        out.writeInt(fESEType);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);

        fIsEditable = in.readBoolean();
        // The cast relies on writeExternal having put a String, or null, at this position in the
        // stream.
        fFeatureValue = (String) in.readObject();
        fESEType = in.readInt();
    }

    public ItemType getType()
    {
        return FeatureItemType.kFeatureItemType;
    }
}
