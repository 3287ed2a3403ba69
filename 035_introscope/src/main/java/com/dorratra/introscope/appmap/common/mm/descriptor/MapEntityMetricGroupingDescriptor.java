/*
 * Describes a metric grouping attached to one map entity and selected by a metric category and a
 * metric attribute name. mmName builds the grouping's name from the entity descriptor's name, the
 * attribute name and the category. The main constructor passes that name to the superclass through
 * a placeholder bootstrap descriptor and keeps the entity id, category and attribute name in
 * fields. Construction checks only that the entity id is present, and copies reuse the source's
 * three fields. writeExternal and readExternal stream those fields after the superclass data, in a
 * fixed order.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.appmap.common.mm.type.MapEntityMetricGroupingItemType;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.descriptor.BundlePlaceholderBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class MapEntityMetricGroupingDescriptor extends AMetricGroupingDescriptor {

	private static final long serialVersionUID = 1340980738584427934L;

	/**
	 * Each constant carries a lowercase value string that is used only for lookup by fromValue.
	 * Names built by mmName use the constant's own name through toString instead, so they contain
	 * Summary rather than summary.
	 */
	public enum MetricCategory {
		Summary("summary"),Location("location");
		
		private final String value;
		 
	    MetricCategory(String val) {
	        this.value = val;
	    }

	    public String getValue() {
			return value;
		}
	    
	    
	    /**
	     * Filled once in the static block from every constant. Enum constants are created before
	     * this field and block run, so values() is complete when the loop reads it.
	     */
	    private static final Map<String, MetricCategory> stringToEnum = new HashMap<String, MetricCategory>();
        static { // Initialize map from constant value to enum constant
            for (MetricCategory obj : values())
            	stringToEnum.put(obj.getValue(), obj);
        }
        
        /**
         * Exact, case-sensitive lookup: fromValue("location") gives Location, while
         * fromValue("Location"), any unknown string, or null gives null.
         */
        public static MetricCategory fromValue(String val) {
            return stringToEnum.get(val);
        }	    
	}


	/**
	 * reference to parent map entity id
	 */
	private AESEEntityID fEntityID;

	/**
	 * Metric category. Either one of "Location","Summary"
	 */
	private MetricCategory fMetricCategory;
	
	/***
	 * Metric attribute name for which it is matching
	 */
	private String fMetricAttrName;

	/**
	 * @return no descriptor factory (always null)
	 */
	public static IBundledDescriptorFactory getDescriptorFactory() {
		return null;
	}

	/**
	 * Create a Metric Grouping descriptor for a given map entity and a given metric locator
	 * 
	 * @param metricAttrName
	 * @throws BadlyFormedNameException
	 */
	public MapEntityMetricGroupingDescriptor(AESEEntityID entity,AEntityDescriptor entityDescriptor, MetricCategory metricCategory, String metricAttrName) throws BadlyFormedNameException, ESEDescriptorException {
		// The name is computed from entityDescriptor before any check runs, so a null
		// entityDescriptor or metricCategory fails inside mmName. Only the separately passed
		// entity id is then checked and stored; entityDescriptor itself is not kept.
		super(new BundlePlaceholderBootstrapDescriptor(mmNames(entityDescriptor,metricCategory, metricAttrName), true , MapEntityMetricGroupingItemType.kMapEntityMetricGroupingItemType));
		validateAndInitialize(entity,metricCategory, metricAttrName);
	}


	/**
	 * @param bootstrapInput
	 * @throws BadlyFormedNameException
	 * @throws ESEDescriptorException
	 */
	@Deprecated
	public MapEntityMetricGroupingDescriptor(ESEBootstrapDescriptor bootstrapInput, AESEEntityID entity, MetricCategory metricCategory, String metricAttrName) throws BadlyFormedNameException,ESEDescriptorException {
		// Takes names and module id from the bootstrap input instead of computing a name;
		// afterwards only the entity id is checked.
		super(bootstrapInput.getNames(), true, bootstrapInput.getModuleID(), MapEntityMetricGroupingItemType.kMapEntityMetricGroupingItemType);
		validateAndInitialize(entity,metricCategory, metricAttrName);
	}

	/**
	 * Copy constructor
	 * 
	 * @param toClone
	 */
	public MapEntityMetricGroupingDescriptor(MapEntityMetricGroupingDescriptor toClone) {
		super(toClone);
		// Copies the three fields from the source without checking them again, so the copy shares
		// the source's entity id, category and attribute name references.
		initialize(toClone.getEntityID(),toClone.getMetricCategory(),toClone.getMetricAttrName());
	}

	/**
	 * @param newOwningModuleID
	 * @param toClone
	 */
	public MapEntityMetricGroupingDescriptor(ESEModuleID newOwningModuleID, MapEntityMetricGroupingDescriptor toClone) {
		super(newOwningModuleID, toClone);
		initialize(toClone.getEntityID(),toClone.getMetricCategory(),toClone.getMetricAttrName());
	}


	public AESEEntityID getEntityID() {
		return fEntityID;
	}


	/**
	 * Constructor for Externalizable interface
	 ******************************************************************************************************************/
	public MapEntityMetricGroupingDescriptor() {
		super();
	}

	public String getTypeNameSingularLocalizationKey() {
		return "MapEntityMetricGrouping_Noun";
	}

	public String getTypeNamePluralLocalizationKey() {
		return "MapEntityMetricGrouping_Plural_Noun";
	}

	@Override
	public AESEDescriptor generateSafeClone() {
		return new MapEntityMetricGroupingDescriptor(this);
	}

	@Override
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
		return new MapEntityMetricGroupingDescriptor(this);
	}

	@Override
	public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID) {
		return new MapEntityMetricGroupingDescriptor(newOwningModuleID, this);
	}

	private void validateAndInitialize(AESEEntityID entity,MetricCategory metricCategory, String metricAttrNames) throws ESEDescriptorException {
		// Only the entity id is required; category and attribute name are stored as given, even
		// when null.
		validateOrThrow(entity != null, "entity is null)");
		initialize(entity,metricCategory, metricAttrNames);
	}

	private void initialize(AESEEntityID entity,MetricCategory metricCategory, String metricAttrNames) {
		fEntityID = entity;
		fMetricCategory = metricCategory;
		fMetricAttrName = metricAttrNames;
	}
	
	public MetricCategory getMetricCategory() {
		return fMetricCategory;
	}

	public String getMetricAttrName() {
		return fMetricAttrName;
	}
	
	/*******************************************************************************************************************
	 * Serialization writes the superclass data, then entity id, metric category and metric attribute name
	 ******************************************************************************************************************/
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The field order here must match readExternal; reordering, or adding a field without
		// changing the read side the same way, breaks reading of streams written earlier.
		super.writeExternal(out);
		out.writeObject(fEntityID);
		// The enum is written as an object, so Java serialization records it by constant name, and
		// renaming a constant makes older streams unreadable.
		out.writeObject(fMetricCategory);
		out.writeObject(fMetricAttrName);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Reads the fields in the same order that writeExternal writes them; each cast throws
		// ClassCastException if the stream holds another type at that point.
		fEntityID = (AESEEntityID) in.readObject();
		fMetricCategory = (MetricCategory) in.readObject();
		fMetricAttrName = (String) in.readObject();
	}

	@Override
	public ItemType getType() {
		return MapEntityMetricGroupingItemType.kMapEntityMetricGroupingItemType;
	}
	
	/**
	 * Returns the localized string map used for the generation of the metric grouping name
	 * @param entityDescriptor
	 * @param metricCategory
	 * @param metricAttributeNames
	 */
	public static LocalizedStringMap mmNames(AEntityDescriptor entityDescriptor,MetricCategory metricCategory, String metricAttributeNames) {
		// Wraps the single computed name in a LocalizedStringMap; the main constructor uses it to
		// name the placeholder bootstrap descriptor.
		return new LocalizedStringMap(mmName(entityDescriptor,metricCategory, metricAttributeNames));
	}
	/**
	 * The name of the this metric grouping.
	 * @param entityDescriptor
	 * @param metricCategory
	 * @param metricAttributeNames
	 */
	public static String mmName(AEntityDescriptor entityDescriptor , MetricCategory metricCategory, String metricAttributeNames) {
		// Worked example: entity name E, category Location and attribute A give
		// aggregateNamesByColon of E with aggregateNamesByUnderscore of A and Location, with the
		// attribute placed before the category.
		return TriageMapDescriptorUtil.aggregateNamesByColon(entityDescriptor.getNames().getString(),
				TriageMapDescriptorUtil.aggregateNamesByUnderscore(metricAttributeNames, metricCategory.toString()));
	}
	
	/**
	 * The name of the this metric grouping.
	 * @param mapEntityName
	 * @param metricCategory
	 * @param metricAttributeNames
	 */
	public static String mmName(String mapEntityName, MetricCategory metricCategory, String metricAttributeNames) {
		// Same composition as the descriptor overload but from a plain entity name, so both return
		// the same string when mapEntityName equals the descriptor's name string.
		return TriageMapDescriptorUtil.aggregateNamesByColon(mapEntityName,
				TriageMapDescriptorUtil.aggregateNamesByUnderscore(metricAttributeNames, metricCategory.toString()));
	}
}
