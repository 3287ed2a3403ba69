/*
 * Builds the triage map descriptor for a business service, which has no parent entity. The two
 * factories differ only in where the name and the label come from. fromName builds the name
 * through the string mmName and uses the raw service name as the label. fromAppMapMetric validates
 * a metric prefix through the prefix mmName and takes the label from the prefix's last segment.
 * Both factories end in the private constructor, and the safe-clone methods copy through the copy
 * constructors.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.type.BusinessServiceItemType;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * This class represents a business service in the Triage Map model.
 * 
 * 
 */
public class BusinessServiceDescriptor extends AEntityDescriptor
{
  private static final long serialVersionUID = 1L;

  /**
   * The only path used by the factories. It fixes the item type and the BUSINESS category, and the
   * caller supplies both string maps.
   */
  private BusinessServiceDescriptor(LocalizedStringMap name, LocalizedStringMap label)
    throws BadlyFormedNameException, ESEDescriptorException
  {
    super(name, label, BusinessServiceItemType.kBusinessServiceItemType, true, EntityCategory.BUSINESS);
  }

  public static BusinessServiceDescriptor fromName(String bsName) throws ESEDescriptorException, BadlyFormedNameException
  {
    // The name is the path URL of the summary metric prefix built from bsName. The label keeps
    // bsName unchanged for display.
    LocalizedStringMap names = TriageMapDescriptorUtil.createLocalizedMap(mmName(bsName));
    LocalizedStringMap labels = TriageMapDescriptorUtil.createLocalizedMap(bsName);

    return new BusinessServiceDescriptor(names, labels);
  }
  
  public static BusinessServiceDescriptor fromAppMapMetric(AgentMetricPrefix bsMetricPrefix) throws ESEDescriptorException, BadlyFormedNameException
  {
    // mmName throws BadlyFormedNameException before any map is built if the prefix fails
    // validation.
    LocalizedStringMap names = TriageMapDescriptorUtil.createLocalizedMap(mmName(bsMetricPrefix));
    // For a prefix whose last segment is "Orders", the label is "Orders" and the name is the full
    // path URL.
    LocalizedStringMap labels = TriageMapDescriptorUtil.createLocalizedMap(bsMetricPrefix.getLastSegment());

    return new BusinessServiceDescriptor(names, labels);
  }

  /**
   * Use fromName or fromAppMapMetric instead.
   */
  @Deprecated
  public BusinessServiceDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, LocalizedStringMap label) 
    throws BadlyFormedNameException, ESEDescriptorException
  {
    // Unlike the factories, this takes its name from the bootstrap descriptor rather than deriving
    // it here.
    super(bootstrapDescriptor, label, BusinessServiceItemType.kBusinessServiceItemType, true, EntityCategory.BUSINESS);
  }

  /**
   * Copy Constructor
   */
  public BusinessServiceDescriptor(BusinessServiceDescriptor toClone)
  {
    // Copies only superclass state, since this class keeps no fields of its own.
    super(toClone);
  }

  /**
   * @param moduleID
   * @param toClone
   */
  public BusinessServiceDescriptor(ESEModuleID moduleID, BusinessServiceDescriptor toClone)
  {
    // Bundled copy: the superclass receives the module ID along with the source.
    super(moduleID, toClone);
  }
  
  /**
   * No-arg ctor needed for serialization
   */
  public BusinessServiceDescriptor()
  {
  }

  public String getTypeNameSingularLocalizationKey()
  {
    return "Business_Service_Noun"; 
  }

  public String getTypeNamePluralLocalizationKey()
  {
    return "Business_Service_Plural_Noun";
  }

  @Override
  public ItemType getType()
  {
    // Returns the same constant that every constructor passes to the superclass.
    return BusinessServiceItemType.kBusinessServiceItemType;
  }

  @Override
  public AESEDescriptor generateSafeClone()
  {
    return new BusinessServiceDescriptor(this);
  }

  @Override
  @Deprecated
  public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
  {
    // Yields the same copy as generateSafeClone(); newName does not reach the result.
    return new BusinessServiceDescriptor(this);
  }

  public IBundledDescriptor generateSafeClone(ESEModuleID moduleID) {
      return new BusinessServiceDescriptor(moduleID, this);
  }
  
  public static String mmName(String bsName)
  {
    try
    {
      // A failure to build the prefix is treated as unexpected and rethrown unchecked, which is
      // why this overload declares no exception.
      return AppMapMetricUtil.getBSSummaryMetricPrefix(bsName).getPathURL();
    }
    catch (BadlyFormedNameException e)
    {
      throw new UnexpectedExceptionError(e);
    }
  }

  /*
   * @param bsMetricPrefix AgentMetricPrefix representing the business service metric prefix
   * 
   * @return mm name for business service summary metric prefix
   * 
   * @throws BadlyFormedNameException if bsMetricPrefix is not a valid business service summary metric prefix
   * 
   * @see com.dorratra.introscope.appmap.common.AppMapMetricUtil.validateBSSummaryMetricPrefix(AgentMetricPrefix)
   */
  public static String mmName(AgentMetricPrefix bsMetricPrefix) throws BadlyFormedNameException
  {
    // Validation decides whether to return: an accepted prefix comes back as its path URL, and a
    // rejected one raises an exception naming it.
    if (AppMapMetricUtil.validateBSSummaryMetricPrefix(bsMetricPrefix))
    {
      return bsMetricPrefix.getPathURL();
    }
    else
    {
      throw new BadlyFormedNameException("Invalid business service metric prefix: " + bsMetricPrefix);
    }
  }

}
