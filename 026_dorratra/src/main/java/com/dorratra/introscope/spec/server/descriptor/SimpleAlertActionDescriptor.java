/*
 * Models an alert action descriptor whose only extra state is a String-to-String parameter map,
 * built on AAlertActionDescriptor. Every constructor that takes a map or a descriptor to clone
 * ends in initialize, so each instance owns a fresh HashMap copy rather than sharing the caller's
 * or the source's map. The generateSafeClone overloads and SimpleAlertActionDescriptorFactory both
 * make copies through these copy constructors. writeExternal and readExternal handle the
 * superclass state first and the map last, and the two must keep that order in step.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * Descriptor for alert actions whose only extra state is a map of string parameters.  For actions that need other configuration,
 *  extend AAlertActionDescriptor directly.
 */
public class SimpleAlertActionDescriptor extends AAlertActionDescriptor
{
  /**
   * Must stay fixed so that streams written earlier still match this class when read back;
   * changing it makes those streams fail to deserialize.
   */
  private static final long serialVersionUID = -2178264967977610780L;

  /**
   * The descriptor's own copy of the parameters; on an instance from the no-argument constructor
   * it stays null until readExternal fills it.
   */
  private Map<String, String> fParameters;

  public SimpleAlertActionDescriptor(LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID, String actionKey, Map<String, String> parameters) throws BadlyFormedNameException, ESEDescriptorException
  {
    super(name, initiallyActive, moduleID, actionKey);
    initialize(parameters);
  }

  public SimpleAlertActionDescriptor(String name, boolean initiallyActive, ESEModuleID moduleID, String actionKey, Map<String, String> parameters) throws BadlyFormedNameException, ESEDescriptorException
  {
    super(name, initiallyActive, moduleID, actionKey);
    initialize(parameters);
  }

  public SimpleAlertActionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, String actionKey, Map<String, String> parameters) throws ESEDescriptorException
  {
    super(bootstrapDescriptor, actionKey);
    initialize(parameters);
  }

  /**
   *  Clones the parameters of an existing SimpleAlertActionDescriptor into a new descriptor built from the given
   *  bootstrapDescriptor and action key.
   */
  public SimpleAlertActionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, String actionKey, SimpleAlertActionDescriptor toClone) throws ESEDescriptorException
  {
    // Reads the field directly rather than through getParameters; the target constructor's
    // initialize still copies it, so the new descriptor and toClone never share one map.
    this(bootstrapDescriptor, actionKey, toClone.fParameters);
  }

  protected SimpleAlertActionDescriptor(SimpleAlertActionDescriptor toClone)
  {
    super(toClone);
    initialize(toClone.getParameters());
  }

  public SimpleAlertActionDescriptor(LocalizedStringMap newName, SimpleAlertActionDescriptor toClone) throws BadlyFormedNameException
  {
    super(newName, toClone);
    initialize(toClone.getParameters());
  }

  public SimpleAlertActionDescriptor(String newName, SimpleAlertActionDescriptor toClone) throws BadlyFormedNameException
  {
    super(newName, toClone);
    initialize(toClone.getParameters());
  }

  public SimpleAlertActionDescriptor(ESEModuleID newOwningModuleID, SimpleAlertActionDescriptor toClone)
  {
    super(newOwningModuleID, toClone);
    initialize(toClone.getParameters());
  }

  public SimpleAlertActionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, SimpleAlertActionDescriptor toClone) throws ESEDescriptorException
  {
    // The action key also comes from toClone, so this gives the same result as the constructor
    // above with toClone.getActionKey() passed explicitly.
    this(bootstrapDescriptor, toClone.getActionKey(), toClone.fParameters);
  }

  // default constructor, for Externalizable only
  public SimpleAlertActionDescriptor() {}

  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor#generateSafeClone(com.dorratra.introscope.spec.server.id.ESEModuleID)
   */
  @Override
  public AESEBundledDescriptor generateSafeClone(ESEModuleID moduleID)
  {
    // Delegates to the module-ID copy constructor, which copies the parameter map into a new
    // HashMap for the clone.
    return new SimpleAlertActionDescriptor(moduleID, this);
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor#generateSafeClone()
   */
  @Override
  public AESEDescriptor generateSafeClone()
  {
    return new SimpleAlertActionDescriptor(this);
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor#generateSafeClone(com.dorratra.introscope.util.LocalizedStringMap)
   */
  @Override
  public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
  {
    return new SimpleAlertActionDescriptor(newName, this);
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor#generateSafeClone(java.lang.String)
   */
  @Override
  public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
  {
    return new SimpleAlertActionDescriptor(newName, this);
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor#getDescriptorFactory()
   */
  @Override
  public IBundledDescriptorFactory<? extends AAlertActionDescriptor> getDescriptorFactory()
  {
    // A new factory is built on each call; the factory holds no fields, so any instance behaves
    // the same.
    return new SimpleAlertActionDescriptorFactory();
  }

  /**
   * @return the fParameters
   */
  public Map<String, String> getParameters()
  {
    // Returns this descriptor's own map, not a copy, so a caller that changes it changes this
    // descriptor's parameters and any clone made afterward.
    return fParameters;
  }

  /**
   *  Builds the internal map of parameters, initializing it from the Map passed in.
   */
  protected void initialize(Map<String, String> parameters)
  {
    // A new HashMap is built even when the source is another descriptor's map, so later edits on
    // either side stay separate. putAll throws NullPointerException on null, so a non-null map is
    // required. Example: passing {host=a} yields a separate {host=a}, and adding port=1 to the
    // source afterward leaves this copy unchanged.
    fParameters = new HashMap<String, String>();
    fParameters.putAll(parameters);
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    // Written after the superclass state so that readExternal finds it in the same position.
    out.writeObject(fParameters);
  }
  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    // The map is kept exactly as deserialized, without passing through initialize; a stream from
    // writeExternal carries the HashMap that initialize created.
    fParameters = (Map<String, String>)in.readObject();
  }

}
