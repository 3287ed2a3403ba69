/*
 * Builds the entity descriptor for the group of backend calls that hangs under one triage map
 * frontend. The descriptor is usually created through fromFrontend, which derives its name from
 * the frontend descriptor's name. Every constructor except the no-arg one passes the frontend ID
 * to initialize, which stores it as the parent entity ID that getFrontendID casts back. The
 * safe-clone methods go through the copy constructors, so copies keep the same frontend link. The
 * static mmName overloads turn a frontend name or a checked metric prefix into the path URL string
 * used as the name.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendID;
import com.dorratra.introscope.appmap.common.mm.type.BackendCallGroupByFEItemtype;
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
 * This class represents backend call group tied to a triage map frontend
 *
 */
public class BackendCallGroupByFEDescriptor extends AEntityDescriptor
{
  private static final long serialVersionUID = 1L;
  /**
   * Shared label map handed to the superclass by both the private constructor and the deprecated
   * bootstrap constructor, so every instance built that way carries this same label whatever its
   * frontend.
   */
  public static final LocalizedStringMap kLabels = new LocalizedStringMap("Backend Calls");

  /**
   * Reached only through fromFrontend. The parent frontend is attached after the superclass has
   * set up the name, label, type and category.
   */
  private BackendCallGroupByFEDescriptor(
    LocalizedStringMap name, ESEFrontendID frontendID)
    throws BadlyFormedNameException, ESEDescriptorException
  {
    super(name, kLabels, BackendCallGroupByFEItemtype.kBackendCallGroupByFEItemType, true, EntityCategory.FRONTEND);
    initialize(frontendID);
  }

  public static BackendCallGroupByFEDescriptor fromFrontend (
    ESEFrontendID frontendID, FrontendDescriptor frontendDesc) throws ESEDescriptorException, BadlyFormedNameException
  {
    // The name joins the frontend descriptor's own name string with the fixed segment "Backend
    // Calls", so each group's name is built from its frontend's name.
    LocalizedStringMap names = TriageMapDescriptorUtil.createLocalizedMap(TriageMapDescriptorUtil.aggregateAsMetricPath(
      frontendDesc.getNames().getString(), "Backend Calls"));

    return new BackendCallGroupByFEDescriptor(names, frontendID);
  }

  /**
   * Use fromFrontend instead.
   */
  @Deprecated
  public BackendCallGroupByFEDescriptor (ESEBootstrapDescriptor bootstrapDescriptor, 
                                         ESEFrontendID feID)
    throws BadlyFormedNameException, ESEDescriptorException
  {
    super(bootstrapDescriptor, kLabels, BackendCallGroupByFEItemtype.kBackendCallGroupByFEItemType, true, EntityCategory.FRONTEND);
    initialize(feID);
  }

  /**
   * Copies the superclass state, then reads the parent ID back from the source and sets it again,
   * so the copy points at the same frontend.
   */
  public BackendCallGroupByFEDescriptor (BackendCallGroupByFEDescriptor toClone)
  {
    super(toClone);
    initialize(toClone.getFrontendID());
  }
  
  /**
   * @param moduleID
   * @param toClone
   */
  public BackendCallGroupByFEDescriptor(ESEModuleID moduleID, BackendCallGroupByFEDescriptor toClone)
  {
    // Same as the copy constructor, except that the superclass also receives the module ID for the
    // bundled copy.
    super(moduleID, toClone);
    initialize(toClone.getFrontendID());
  }
  
  /**
   * No-arg constructor needed for serialization.
   */
  public BackendCallGroupByFEDescriptor ()
  {
  }

  public String getTypeNameSingularLocalizationKey()
  {
    return "Frontend_Health_Noun";
  }

  public String getTypeNamePluralLocalizationKey()
  {
    return "Frontend_Health_Plural_Noun";
  }

  @Override
  public ItemType getType()
  {
    return BackendCallGroupByFEItemtype.kBackendCallGroupByFEItemType;
  }

  /**
   * Initializes the essential properties of this instance.
   */
  private void initialize (ESEFrontendID frontendID)
  {
    // The frontend is kept only as the generic parent entity ID. getFrontendID casts it, so any
    // other kind of ID stored there fails at that cast.
    setParentEntityID(frontendID);
  }

  @Override
  public AESEDescriptor generateSafeClone()
  {
    return new BackendCallGroupByFEDescriptor(this);
  }

  @Override
  @Deprecated
  public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
  {
    // Yields the same copy as the no-argument form, and newName does not reach the result.
    return new BackendCallGroupByFEDescriptor(this);
  }

  public IBundledDescriptor generateSafeClone(ESEModuleID moduleID) {
      return new BackendCallGroupByFEDescriptor(moduleID, this);
  }
  
  public ESEFrontendID getFrontendID()
  {
    // Throws ClassCastException if the parent entity ID is not an ESEFrontendID.
    return (ESEFrontendID)getParentEntityID();
  }

  /**
   * @param frontendName
   * @return mm name for backend call summary metric for frontend
   */
  public static String mmName (String frontendName)
  {
    try
    {
      // A badly formed name is rethrown as an unchecked UnexpectedExceptionError, so callers need
      // no throws clause for this overload.
      return AppMapMetricUtil.getFEBackendCallGroupSummaryMetricPrefix(frontendName).getPathURL();
    }
    catch (BadlyFormedNameException e)
    {
      throw new UnexpectedExceptionError(e);
    }
  }

  /*
   * @param bcGroupMetricPrefix AgentMetricPrefix representing the backend call
   * group metric prefix
   * 
   * @return mm name for backend call group summary metric prefix
   * 
   * @throws BadlyFormedNameException if bcGroupMetricPrefix is not a valid
   * backend call group summary metric prefix
   * 
   * @see com.dorratra.introscope.appmap.common.AppMapMetricUtil.validateFEBackendCallGroupSummaryMetricPrefix(AgentMetricPrefix)
   */
  public static String mmName (AgentMetricPrefix bcGroupMetricPrefix) throws BadlyFormedNameException
  {
    // The prefix is returned as its path URL only when the validator accepts it. Otherwise the
    // exception message includes the prefix itself.
    if (AppMapMetricUtil.validateFEBackendCallGroupSummaryMetricPrefix(bcGroupMetricPrefix))
    {
      return bcGroupMetricPrefix.getPathURL();
    }
    else
    {
      throw new BadlyFormedNameException("Invalid backend call group metric prefix: " + bcGroupMetricPrefix);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Adds no fields of its own, so the serialized form is exactly the superclass's. The parent ID
    // travels only if the superclass writes it.
    super.writeExternal(out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
  }
}
