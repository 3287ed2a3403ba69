/*
 * Serves as the abstract base for alert-action descriptors and adds one action-key string to the
 * bundled descriptor state. Each constructor hands its arguments to the matching superclass
 * constructor, then sets the key from its own argument or from the descriptor being cloned. The
 * no-argument constructor leaves the key null until readExternal sets it. The item type is always
 * the alert-action item type, and the key is externalized after the superclass state.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

public abstract class AAlertActionDescriptor extends AESEBundledDescriptor {

  private static final long serialVersionUID = 6119873338552666469L;
  private String fActionKey;

  protected AAlertActionDescriptor(LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID, String actionKey) throws BadlyFormedNameException, ESEDescriptorException {
    // Every descriptor built from a name gets the alert-action item type, whatever the subclass.
    super(name, initiallyActive, moduleID, AlertActionItemType.kAlertActionItemType);
    fActionKey = actionKey;
  }

  protected AAlertActionDescriptor(String name, boolean initiallyActive, ESEModuleID moduleID, String actionKey) throws BadlyFormedNameException, ESEDescriptorException {
    super(name, initiallyActive, moduleID, AlertActionItemType.kAlertActionItemType);
    fActionKey = actionKey;
  }

  /**
   * The bootstrap descriptor supplies the superclass state, so only the key is passed separately.
   */
  protected AAlertActionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, String actionKey) throws ESEDescriptorException {
    super(bootstrapDescriptor);
    fActionKey = actionKey;
  }

  protected AAlertActionDescriptor(AAlertActionDescriptor toClone) {
    super(toClone);
    // Each cloning constructor takes the key from the source descriptor through getActionKey.
    fActionKey = toClone.getActionKey();
  }

  protected AAlertActionDescriptor(LocalizedStringMap newName, AAlertActionDescriptor toClone) throws BadlyFormedNameException {
    super(newName, toClone);
    fActionKey = toClone.getActionKey();
  }

  protected AAlertActionDescriptor(String newName, AAlertActionDescriptor toClone) throws BadlyFormedNameException {
    super(newName, toClone);
    fActionKey = toClone.getActionKey();
  }

  protected AAlertActionDescriptor(ESEModuleID newOwningModuleID, AAlertActionDescriptor toClone) {
    super(newOwningModuleID, toClone);
    fActionKey = toClone.getActionKey();
  }

  protected AAlertActionDescriptor() {
  }

  /**
   * Both localization keys name the type as an alarm, in singular and plural forms.
   */
  @Override
  public String getTypeNameSingularLocalizationKey() {
    return "Alarm_Noun";
  }

  @Override
  public String getTypeNamePluralLocalizationKey() {
    return "Alarm_Plural_Noun";
  }

  public String getActionKey() {
    return fActionKey;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // The key is written with writeObject, so a null key round-trips. readExternal must read it
    // after the superclass state, in the same position.
    out.writeObject(fActionKey);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    fActionKey = (String) in.readObject();
  }

  @Override
  public ItemType getType() {
    return AlertActionItemType.kAlertActionItemType;
  }

  /**
   * Throws UnimplementedException naming the concrete class unless a subclass overrides this
   * method.
   */
  public IBundledDescriptorFactory<? extends AAlertActionDescriptor> getDescriptorFactory() {
    throw new UnimplementedException(MessageFormat.format("{0} does not implement getDescriptorFactory", getClass().getName()));
  }

  @Override
  public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
    return null;
  }

}
