package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.type.AgentClusterItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

/**
 * Descriptor whose item type is always kAgentClusterItemType. Both naming constructors create it
 * initially active.
 */
public class AgentClusterDescriptor extends AESEDescriptor implements Cloneable {

  private static final long serialVersionUID = 1091644902239708870L;

  /**
   * Default constructor for Serializable
   */
  public AgentClusterDescriptor() {
    super();
  }

  /**
   * @param name - LocalizedStringMap used as the descriptor's name
   * @throws BadlyFormedNameException if name argument is null, or if the name's default value is not a valid name
   * @throws ESEDescriptorException if name argument is null, or if the name's default value is not a valid name
   */
  public AgentClusterDescriptor(LocalizedStringMap name) throws BadlyFormedNameException, ESEDescriptorException {
    // Passes true for initiallyActive. These constructors cannot create an inactive descriptor.
    super(name, true, AgentClusterItemType.kAgentClusterItemType);
  }

  /**
   * @param name - String used as the descriptor's name
   * @throws BadlyFormedNameException if name argument is null, or if the name's default value is not a valid name
   * @throws ESEDescriptorException if name argument is null, or if the name's default value is not a valid name
   */
  public AgentClusterDescriptor(final String name) throws BadlyFormedNameException, ESEDescriptorException {
    super(name, true, AgentClusterItemType.kAgentClusterItemType);
  }

  /**
   * Copy constructor
   */
  protected AgentClusterDescriptor(AgentClusterDescriptor descriptorToClone) {
    super(descriptorToClone);
  }

  @Override
  public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
    return null;
  }

  @Override
  public AESEDescriptor generateSafeClone() {
    return new AgentClusterDescriptor(this);
  }

  @Override
  public String getTypeNamePluralLocalizationKey() {
    return null;
  }

  @Override
  public String getTypeNameSingularLocalizationKey() {
    return null;
  }

  @Override
  public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException {
    return null;
  }

  @Override
  public Object clone() {
    // Goes through the copy constructor rather than Object.clone, so no field-by-field copy from
    // Cloneable takes place.
    return generateSafeClone();
  }

  @Override
  public ItemType getType() {
    // Fixed type, matching what the constructors pass to the superclass.
    return AgentClusterItemType.kAgentClusterItemType;
  }

}
