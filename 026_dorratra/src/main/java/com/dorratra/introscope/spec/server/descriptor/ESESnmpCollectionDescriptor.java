/*
 * Describes an SNMP collection whose only state of its own is the metric grouping it reads from.
 * The name, module and activity constructors check the grouping through validateAndInitialize,
 * which rejects a null grouping only for an individually active descriptor. Every cloning
 * constructor except the bootstrap-plus-clone one copies the grouping with no check, and the
 * bootstrap-only constructor leaves it null. On streams, the grouping is written and read right
 * after the superclass state.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Describes an SNMP collection over a metric grouping.
 */
public class ESESnmpCollectionDescriptor
    extends AESEBundledDescriptor
{
    private static final long serialVersionUID = 5016677673682032860L;


    ///////////////////////////////////////


    private static final IBundledDescriptorFactory sDescriptorFactory =
        new SnmpCollectionDescriptorFactory();


    ///////////////////////////////////////


    public static IBundledDescriptorFactory getDescriptorFactory()
    {
        // All callers share one static factory; it is typed raw, unlike the generic factory of the
        // alert descriptor.
        return sDescriptorFactory;
    }


    ///////////////////////////////////////


    private ESEMetricGroupingID fMetricGrouping;


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(LocalizedStringMap name,
                                       boolean initiallyActive,
                                       ESEModuleID moduleID,
                                       ESEMetricGroupingID metricGroupingID)
      throws BadlyFormedNameException, ESEDescriptorException
    {
        // The superclass sets the name, activity and module first, because validateAndInitialize
        // depends on isIndividuallyActive() and getName().
        super(name,
              initiallyActive,
              moduleID,
              SnmpCollectionItemType.kSnmpCollectionItemType);

        validateAndInitialize(metricGroupingID);
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(String name,
                                       boolean initiallyActive,
                                       ESEModuleID moduleID,
                                       ESEMetricGroupingID metricGroupingID)
      throws BadlyFormedNameException, ESEDescriptorException
    {
        super(name,
              initiallyActive,
              moduleID,
              SnmpCollectionItemType.kSnmpCollectionItemType);

        validateAndInitialize(metricGroupingID);
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
                                       ESEMetricGroupingID metricGroupingID)
        throws ESEDescriptorException
    {
        // The activity state comes from the bootstrap descriptor and decides whether a null
        // grouping is rejected.
        super(bootstrapDescriptor);

        validateAndInitialize(metricGroupingID);
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor)
        throws ESEDescriptorException
    {
        // No grouping is set, so getMetricGroupingID() returns null until something else assigns
        // one; nothing here rejects that for an active descriptor.
        super(bootstrapDescriptor);
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
                                       ESESnmpCollectionDescriptor toClone)
        throws ESEDescriptorException
    {
        // Unlike the other clone constructors, this one goes through validation. A null grouping
        // copied from toClone throws when the bootstrap descriptor is active.
        this(bootstrapDescriptor,
             toClone.getMetricGroupingID());
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(ESESnmpCollectionDescriptor toClone)
    {
        // Copies the grouping reference with no check, so a null grouping on an active source
        // carries over.
        super(toClone);

        initialize(toClone.getMetricGroupingID());
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(LocalizedStringMap newName,
                                 ESESnmpCollectionDescriptor toClone)
      throws BadlyFormedNameException
    {
        // The superclass applies and checks the new name; the grouping is copied unchanged.
        super(newName, toClone);

        initialize(toClone.getMetricGroupingID());
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(String newName,
                                       ESESnmpCollectionDescriptor toClone)
      throws BadlyFormedNameException
    {
        super(newName, toClone);

        initialize(toClone.getMetricGroupingID());
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor(ESEModuleID newOwningModuleID,
                                 ESESnmpCollectionDescriptor toClone)
    {
        // The copy takes a new owning module; the grouping reference is the same as toClone's.
        super(newOwningModuleID, toClone);

        initialize(toClone.getMetricGroupingID());
    }


    ///////////////////////////////////////


    public ESESnmpCollectionDescriptor()
    {
    }


    ///////////////////////////////////////////


    public String getTypeNameSingularLocalizationKey()
    {
        // These keys name localized strings for the type name, singular here and plural below;
        // they are not display text.
        return "SnmpCollection_Noun";
    }


    ///////////////////////////////////////////


    public String getTypeNamePluralLocalizationKey()
    {
        return "SnmpCollection_Plural_Noun";
    }


    ///////////////////////////////////////


    public ESEMetricGroupingID getMetricGroupingID()
    {
        return fMetricGrouping;
    }


    ///////////////////////////////////////


    public AESEDescriptor generateSafeClone()
    {
        // Each generateSafeClone variant delegates to the matching copy constructor, so clones are
        // not revalidated.
        return new ESESnmpCollectionDescriptor(this);
    }


    ///////////////////////////////////////


    public AESEDescriptor generateSafeClone(LocalizedStringMap newName)
      throws BadlyFormedNameException
    {
        return new ESESnmpCollectionDescriptor(newName, this);
    }


    ///////////////////////////////////////


    public AESEDescriptor generateSafeClone(String newName)
          throws BadlyFormedNameException
    {
        return new ESESnmpCollectionDescriptor(newName, this);
    }


    ///////////////////////////////////////


    public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID)
    {
        return new ESESnmpCollectionDescriptor(newOwningModuleID, this);
    }


    ///////////////////////////////////////


    public String toString()
    {
        // A null grouping prints as "null".
        return "ESESnmpCollectionDescriptor: " +getName() + " metric grouping: " + getMetricGroupingID();
    }


    ///////////////////////////////////////


    private void validateAndInitialize(ESEMetricGroupingID metricGrouping)
        throws ESEDescriptorException
    {
        // An inactive descriptor may keep a null grouping; an active one may not.
        if (isIndividuallyActive() &&
            (metricGrouping == null))
        {
            ILocalizableMessage message = new FormattedLocalizableMessage("SnmpCollection_Has_No_Input_Metric_Grouping_Error",
                getName(), false);

            throw new ESEDescriptorException("metric grouping must not be null", message);
        }

        // This is reached only when the check passes or does not apply.
        initialize(metricGrouping);
    }


    ///////////////////////////////////////


    private void initialize(ESEMetricGroupingID metricGrouping)
    {
        fMetricGrouping = metricGrouping;
    }


    ///////////////////////////////////////
    // Externalizable Methods


    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The grouping follows the superclass data, so readExternal must read the superclass data
        // first and then the grouping.
        super.writeExternal(out);

        out.writeObject(fMetricGrouping);
    }


    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(in);

        // The read mirrors writeExternal; the grouping is restored without the activity check.
        fMetricGrouping = (ESEMetricGroupingID)in.readObject();
    }


    ///////////////////////////////////////


    public ItemType getType()
    {
        // Fixed for every instance, and it matches the type passed to the superclass by the
        // name-based constructors.
        return SnmpCollectionItemType.kSnmpCollectionItemType;
    }
}
