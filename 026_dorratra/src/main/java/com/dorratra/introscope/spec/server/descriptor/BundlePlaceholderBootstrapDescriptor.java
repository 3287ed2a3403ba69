package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

/**
 * Bootstrap descriptor used when no real module is known. Every instance gets the shared
 * placeholder module ID.
 */
public class BundlePlaceholderBootstrapDescriptor extends ESEBootstrapDescriptor {

  /**
   * Placeholder for the moduleID
   */
  public static final PlaceholderModuleID kModuleID = new PlaceholderModuleID();

  /**
   * Constructor for bootstrapping descriptors
   * 
   * @param name - the name of the descriptor
   * @param initiallyActive - whether or not the descriptor should be loaded
   * @param itemType - the type of the descriptor
   * @throws BadlyFormedNameException - if the name doesn't meet the requirements
   * @throws ESEDescriptorException ESEDescriptorException
   */
  public BundlePlaceholderBootstrapDescriptor(LocalizedStringMap name, boolean initiallyActive, ItemType itemType)
      throws BadlyFormedNameException, ESEDescriptorException {
    // All instances share the single kModuleID placeholder, so their module IDs are all equal.
    super(name, initiallyActive, kModuleID, itemType);
  }

  /**
   * Default constructor for Serializable
   */
  public BundlePlaceholderBootstrapDescriptor() {
    super();
  }


  /**
   * Placeholder for ESEModuleID
   */
  static class PlaceholderModuleID extends ESEModuleID {

    public PlaceholderModuleID() {
      // The placeholder is always built from 0L.
      super(0L);
    }
  }

}
