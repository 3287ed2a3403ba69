/*
 * Builds the triage map descriptor for a component of a business transaction, the third level
 * below service and transaction. fromName builds the component's name by combining the parent
 * transaction descriptor's name with the component name, and uses the bare component name as the
 * label. The transaction ID becomes the parent entity ID. Every constructor except the no-arg one
 * sets that parent, and the copy constructors carry it over, so safe clones stay attached to the
 * same transaction. Static mmName overloads turn three names, or a validated metric prefix, into a
 * path URL string.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessTransactionID;
import com.dorratra.introscope.appmap.common.mm.type.BusinessTxnComponentItemType;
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

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class represents a business transaction component in the Triage Map
 * model.
 * 
 */
public class BusinessTxnComponentDescriptor extends AEntityDescriptor
{
  private static final long serialVersionUID = 1L;

  private BusinessTxnComponentDescriptor(LocalizedStringMap name, LocalizedStringMap label, ESEBusinessTransactionID btID)
    throws BadlyFormedNameException, ESEDescriptorException
  {
    // Unlike the service, transaction and backend-call-group descriptors, this passes false as the
    // superclass's boolean argument. It still uses the BUSINESS category.
    super(name, label, BusinessTxnComponentItemType.kBusinessTxnComponentItemType, false, EntityCategory.BUSINESS);
    initializeAndValidate(btID);
  }

  public static BusinessTxnComponentDescriptor fromName (String btcName, ESEBusinessTransactionID btID, BusinessTransactionDescriptor btDesc) 
      throws ESEDescriptorException, BadlyFormedNameException
  {
    // The name nests under btDesc's name string, while btID becomes the parent. The two are not
    // checked against each other, so the caller must pass the descriptor and the ID of the same
    // transaction.
    String mmName = TriageMapDescriptorUtil.aggregateAsMetricPath(btDesc.getNames().getString(), btcName);
    LocalizedStringMap names = TriageMapDescriptorUtil.createLocalizedMap(mmName);
    LocalizedStringMap labels = TriageMapDescriptorUtil.createLocalizedMap(btcName);
  
    return new BusinessTxnComponentDescriptor(names, labels, btID);
  }
  
  /**
   * Use fromName instead.
   */
  @Deprecated
  public BusinessTxnComponentDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, LocalizedStringMap label, ESEBusinessTransactionID btID) 
    throws BadlyFormedNameException, ESEDescriptorException
  {
    // Takes its name from the bootstrap descriptor instead of deriving it, but sets the parent the
    // same way as the factory path.
    super(bootstrapDescriptor, label, BusinessTxnComponentItemType.kBusinessTxnComponentItemType, false, EntityCategory.BUSINESS);
    initializeAndValidate(btID);
  }

  /**
   * Copy Constructor
   */
  public BusinessTxnComponentDescriptor(BusinessTxnComponentDescriptor toClone)
  {
    // Copies superclass state and reapplies the source's transaction ID through the typed getter.
    super(toClone);
    initialize(toClone.getBusinessTransactionID());
  }

  /**
   * @param moduleID
   * @param toClone
   */
  public BusinessTxnComponentDescriptor(ESEModuleID moduleID, BusinessTxnComponentDescriptor toClone)
  {
    // Bundled copy: the module ID goes to the superclass, and the parent is reapplied afterwards.
    super(moduleID, toClone);
    initialize(toClone.getBusinessTransactionID());
  }
  
  /**
   * No-arg ctor needed for serialization
   */
  public BusinessTxnComponentDescriptor()
  {
  }

  /**
   * Only forwards to initialize, so any btID, including null, is stored unchecked.
   */
  private void initializeAndValidate(ESEBusinessTransactionID btID)
  {
    initialize(btID);
  }
  
  private void initialize(ESEBusinessTransactionID btID)
  {
    // The transaction ID lives only in the generic parent slot, which getBusinessTransactionID
    // casts back.
    setParentEntityID(btID);
  }

  public String getTypeNameSingularLocalizationKey()
  {
    // Paired with the plural key below, these supply the localization keys for this type's display
    // name.
    return "Business_Txn_Component_Noun";
  }

  public String getTypeNamePluralLocalizationKey()
  {
    return "Business_Txn_Component_Plural_Noun";
  }

  @Override
  public ItemType getType()
  {
    // Returns the same constant that every constructor passes to the superclass.
    return BusinessTxnComponentItemType.kBusinessTxnComponentItemType;
  }

  @Override
  public AESEDescriptor generateSafeClone()
  {
    return new BusinessTxnComponentDescriptor(this);
  }

  @Override
  @Deprecated
  public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
  {
    // Yields the same copy as generateSafeClone(), and newName does not reach the result.
    return new BusinessTxnComponentDescriptor(this);
  }

  public IBundledDescriptor generateSafeClone(ESEModuleID moduleID) {
      return new BusinessTxnComponentDescriptor(moduleID, this);
  }

  public ESEBusinessTransactionID getBusinessTransactionID()
  {
    // Throws ClassCastException if the parent slot holds some other kind of ID.
    return (ESEBusinessTransactionID)getParentEntityID();
  }

  public static String mmName(String bsName, String btName, String btcName)
  {
    try
    {
      // All three names build one summary prefix. A badly formed result is rethrown as
      // UnexpectedExceptionError rather than a checked exception.
      return AppMapMetricUtil.getBTCSummaryMetricPrefix(bsName, btName, btcName).getPathURL();
    }
    catch (BadlyFormedNameException e)
    {
      throw new UnexpectedExceptionError(e);
    }
  }

  /*
   * @param btcMetricPrefix AgentMetricPrefix representing the business transaction component metric prefix
   * 
   * @return mm name for business transaction component summary metric prefix
   * 
   * @throws BadlyFormedNameException if btcMetricPrefix is not a valid business transaction component summary metric prefix
   * 
   * @see com.dorratra.introscope.appmap.common.AppMapMetricUtil.validateBTCSummaryMetricPrefix(AgentMetricPrefix)
   */
  public static String mmName(AgentMetricPrefix btcMetricPrefix) throws BadlyFormedNameException
  {
    // An accepted prefix is returned as its path URL. A rejected one raises
    // BadlyFormedNameException naming the prefix.
    if (AppMapMetricUtil.validateBTCSummaryMetricPrefix(btcMetricPrefix))
    {
      return btcMetricPrefix.getPathURL();
    }
    else
    {
      throw new BadlyFormedNameException("Invalid business transaction component metric prefix: " + btcMetricPrefix);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Adds nothing to the serialized form, so any fields added here later must be written and read
    // in the same order in both methods.
    super.writeExternal(out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
  }
}
