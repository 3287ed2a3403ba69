package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

/**
 * AMetricGroupingDescriptor Abstract base class for classes that bundle up Metrics
 * 
 */
public abstract class AMetricGroupingDescriptor extends AESEBundledDescriptor {
  private static final long serialVersionUID = 1340980738584427934L;

  public AMetricGroupingDescriptor(LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID, ItemType type)
      throws BadlyFormedNameException, ESEDescriptorException {
    super(name, initiallyActive, moduleID, type);
  }

  /**
   * Constructor for bootstrapping descriptors
   * 
   * @param name - the name of the descriptor
   * @param initiallyActive - whether or not the descriptor should be loaded
   * @param moduleID - ID of the containing module
   * @param type - metric grouping type
   * @throws BadlyFormedNameException - if the name doesn't meet the requirements
   * @throws ESEDescriptorException ESEDescriptorException
   */
  public AMetricGroupingDescriptor(String name, boolean initiallyActive, ESEModuleID moduleID,
      ItemType type) throws BadlyFormedNameException, ESEDescriptorException {
    super(name, initiallyActive, moduleID, type);
  }

  public AMetricGroupingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor)
      throws ESEDescriptorException {
    super(bootstrapDescriptor);
  }

  /**
   * Constructor to use when this object is a copy of toClone
   * 
   * @param toClone the AMetricGroupingDescriptor to clone
   * @param fullAttributeSpec - an attribute specifier, not used by the copy
   * @throws ESEDescriptorException ESEDescriptorException
   */
  public AMetricGroupingDescriptor(AMetricGroupingDescriptor toClone, OldMetricSpecifier fullAttributeSpec)
      throws ESEDescriptorException {
    // Passes useMMAgentExprs as false. Neither the flag nor the attribute specifier reaches the
    // copy.
    this(toClone, false, fullAttributeSpec);
  }

  /**
   * Constructor to use when this object is a copy of toClone
   * 
   * @param toClone the AMetricGroupingDescriptor to clone
   * @param useMMAgentExprs flag indicating whether this metric grouping describes agent claims or mmAgent claims,
   *     not used by the copy
   * @param fullAttributeSpec - an attribute specifier, not used by the copy
   * @throws ESEDescriptorException ESEDescriptorException
   */
  public AMetricGroupingDescriptor(AMetricGroupingDescriptor toClone, boolean useMMAgentExprs, OldMetricSpecifier fullAttributeSpec)
      throws ESEDescriptorException {
    // The copy's state comes from toClone alone.
    super(toClone);
  }

  /**
   * Constructor to use when this object is a copy of toClone
   * 
   * @param toClone - the AMetricGroupingDescriptor to clone
   */
  public AMetricGroupingDescriptor(AMetricGroupingDescriptor toClone) {
    super(toClone);
  }

  /**
   * Constructor to use when this object is a renamed copy of toClone
   * 
   * @param newName - the name of the new object
   * @param toClone - the AMetricGroupingDescriptor to clone
   * @throws BadlyFormedNameException if newName is not valid
   */
  public AMetricGroupingDescriptor(LocalizedStringMap newName, AMetricGroupingDescriptor toClone)
      throws BadlyFormedNameException {
    // Name checks happen in the superclass, which throws BadlyFormedNameException for a name it
    // rejects.
    super(newName, toClone);
  }

  /**
   * Constructor to use when this object is a renamed copy of toClone
   * 
   * @param newName - the name of the new object
   * @param toClone - the AMetricGroupingDescriptor to clone
   * @throws BadlyFormedNameException - if newName cannot be used
   */
  public AMetricGroupingDescriptor(String newName, AMetricGroupingDescriptor toClone)
      throws BadlyFormedNameException {
    super(newName, toClone);
  }

  /**
   * Constructor to use when this object is a copy of toClone owned by another module
   * 
   * @param newOwningModuleID - the ID of the target module
   * @param toClone - the AMetricGroupingDescriptor to clone
   */
  public AMetricGroupingDescriptor(ESEModuleID newOwningModuleID, AMetricGroupingDescriptor toClone) {
    // Same content as toClone, but owned by newOwningModuleID instead of toClone's module.
    super(newOwningModuleID, toClone);
  }

  /**
   * Default constructor for externalization
   */
  public AMetricGroupingDescriptor() {
    // Externalizable requires a public no-arg constructor. The fields are filled in afterwards by
    // readExternal.
    super();
  }

}
