/*
 * Builds the triage map descriptor for a business transaction whose parent is a business service.
 * fromName builds the transaction's name from the parent service descriptor's name plus the
 * transaction name, and keeps the bare transaction name as the label. The ID of that service goes
 * in as the parent entity ID. Every constructor except the no-arg one records that ID, and the
 * copy constructors read it back through getBusinessServiceID so clones keep it. Static mnName and
 * mmName give path URL strings for summary metric prefixes, the first from names and the second
 * from a validated prefix.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessServiceID;
import com.dorratra.introscope.appmap.common.mm.type.BusinessTransactionItemType;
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
 * This class represents a business transaction in the Triage Map model.
 *
 */
public class BusinessTransactionDescriptor extends AEntityDescriptor
{
  private static final long serialVersionUID = 1L;

  private BusinessTransactionDescriptor(
    LocalizedStringMap name, LocalizedStringMap label, ESEBusinessServiceID bsID)
    throws BadlyFormedNameException, ESEDescriptorException
  {
    // The private constructor, reached only through fromName, passes the BUSINESS category and
    // then attaches the parent service.
    super(name, label, BusinessTransactionItemType.kBusinessTransactionItemType, true, EntityCategory.BUSINESS);
    initializeAndValidate(bsID);
  }

  public static BusinessTransactionDescriptor fromName (String btName, ESEBusinessServiceID bsID, BusinessServiceDescriptor bsDesc) 
      throws ESEDescriptorException, BadlyFormedNameException
  {
    // The service part of the name comes from bsDesc's name string, while bsID separately becomes
    // the parent. The caller must pass a matching pair, since nothing here checks that they agree.
    String mmName = TriageMapDescriptorUtil.aggregateAsMetricPath(bsDesc.getNames().getString(), btName);
    LocalizedStringMap names = TriageMapDescriptorUtil.createLocalizedMap(mmName);
    LocalizedStringMap labels = TriageMapDescriptorUtil.createLocalizedMap(btName);
  
    return new BusinessTransactionDescriptor(names, labels, bsID);
  }

  /**
   * Use fromName instead.
   */
  @Deprecated
  public BusinessTransactionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, LocalizedStringMap label, ESEBusinessServiceID bsID) 
    throws BadlyFormedNameException, ESEDescriptorException
  {
    // Takes its name from the bootstrap descriptor, and the parent still goes through
    // initializeAndValidate.
    super(bootstrapDescriptor, label, BusinessTransactionItemType.kBusinessTransactionItemType, true, EntityCategory.BUSINESS);
    initializeAndValidate(bsID);
  }

  /**
   * Copy Constructor
   */
  public BusinessTransactionDescriptor(BusinessTransactionDescriptor toClone)
  {
    // Copies superclass state, then reapplies the source's parent service ID so the copy stays
    // linked to the same service.
    super(toClone);
    initialize(toClone.getBusinessServiceID());
  }

  /**
   * @param moduleID
   * @param toClone
   */
  public BusinessTransactionDescriptor(ESEModuleID moduleID, BusinessTransactionDescriptor toClone)
  {
    // Bundled copy: the module ID goes to the superclass, and the parent is reapplied as in the
    // copy constructor.
    super(moduleID, toClone);
    initialize(toClone.getBusinessServiceID());
  }
  
  /**
   * No-arg ctor needed for serialization
   */
  public BusinessTransactionDescriptor()
  {
  }

  /**
   * Currently does nothing beyond initialize, so a null bsID is stored as is.
   */
  private void initializeAndValidate(ESEBusinessServiceID bsID)
  {
    initialize(bsID);
  }

  private void initialize(ESEBusinessServiceID bsID)
  {
    // Stored only as the generic parent entity ID, and recovered by a cast in
    // getBusinessServiceID.
    setParentEntityID(bsID);
  }

  public String getTypeNameSingularLocalizationKey()
  {
    return "Business_Txn_Noun";
  }

  public String getTypeNamePluralLocalizationKey()
  {
    return "Business_Txn_Plural_Noun";
  }

  @Override
  public ItemType getType()
  {
    return BusinessTransactionItemType.kBusinessTransactionItemType;
  }

  @Override
  public AESEDescriptor generateSafeClone()
  {
    return new BusinessTransactionDescriptor(this);
  }

  @Override
  @Deprecated
  public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
  {
    return new BusinessTransactionDescriptor(this);
  }

  public IBundledDescriptor generateSafeClone(ESEModuleID moduleID) {
      return new BusinessTransactionDescriptor(moduleID, this);
  }

  public ESEBusinessServiceID getBusinessServiceID()
  {
    // Throws ClassCastException if the stored parent is not an ESEBusinessServiceID.
    return (ESEBusinessServiceID)getParentEntityID();
  }

  /**
   * Builds the prefix from both names and rethrows a badly formed result as an unchecked error, so
   * callers need no throws clause.
   */
  public static String mnName(String bsName, String btName)
  {
    try
    {
      return AppMapMetricUtil.getBTSummaryMetricPrefix(bsName, btName).getPathURL();
    }
    catch (BadlyFormedNameException e)
    {
      throw new UnexpectedExceptionError(e);
    }
  }

  /*
   * @param btMetricPrefix AgentMetricPrefix representing the business transaction metric prefix
   * 
   * @return mm name for business transaction summary metric prefix
   * 
   * @throws BadlyFormedNameException if btMetricPrefix is not a valid business transaction summary metric prefix
   * 
   * @see com.dorratra.introscope.appmap.common.AppMapMetricUtil.validateBTSummaryMetricPrefix(AgentMetricPrefix)
   */
  public static String mmName(AgentMetricPrefix btMetricPrefix) throws BadlyFormedNameException
  {
    // The prefix's path URL is returned only when the validator accepts it, and otherwise the
    // prefix is named in the exception.
    if (AppMapMetricUtil.validateBTSummaryMetricPrefix(btMetricPrefix))
    {
      return btMetricPrefix.getPathURL();
    }
    else
    {
      throw new BadlyFormedNameException("Invalid business transaction metric prefix: " + btMetricPrefix);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Writes only superclass state, and readExternal mirrors it, so the read and write order stays
    // in step.
    super.writeExternal(out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
  }
}
