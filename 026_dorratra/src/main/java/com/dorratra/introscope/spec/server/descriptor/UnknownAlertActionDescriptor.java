package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Element;

/**
 * This is a placeholder for any alert action descriptors that Introscope doesn't currently know how to handle.  It keeps the original action name
 *  and uses an Element to store the action's configuration state.
 */
public class UnknownAlertActionDescriptor extends AAlertActionDescriptor
{
  /**
   * Changing this value makes streams written with the current value unreadable by this class.
   */
  private static final long serialVersionUID = -2481395147099297516L;

  /**
   * Every unknown action registers with the superclass under this one key. The real action name is
   * kept separately in fActionName.
   */
  public static final String kUnknownActionNameKey = "UnknownActionPlaceholder";

  /**
   * Holds the action key as given. It equals kUnknownActionNameKey when the descriptor was built
   * from a bootstrap descriptor alone.
   */
  private String fActionName;
  /**
   * Null when the descriptor was built from a bootstrap descriptor alone.
   */
  private Element fAlertActionState;

  // Default constructor for externalization.
  public UnknownAlertActionDescriptor() {}

  /**
   * @param name
   * @param initiallyActive
   * @param moduleID
   * @param actionKey
   * @throws BadlyFormedNameException
   * @throws ESEDescriptorException
   */
  public UnknownAlertActionDescriptor(LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID, String actionKey, Element alertActionState) throws BadlyFormedNameException, ESEDescriptorException
  {
    // The superclass receives the placeholder key, not actionKey, so getActionKey never returns
    // the real name.
    super(name, initiallyActive, moduleID, kUnknownActionNameKey);
    fActionName = actionKey;
    fAlertActionState = alertActionState;
  }

  /**
   * @param name
   * @param initiallyActive
   * @param moduleID
   * @param actionKey
   * @throws BadlyFormedNameException
   * @throws ESEDescriptorException
   */
  public UnknownAlertActionDescriptor(String name, boolean initiallyActive, ESEModuleID moduleID, String actionKey, Element alertActionState) throws BadlyFormedNameException, ESEDescriptorException
  {
    super(name, initiallyActive, moduleID, kUnknownActionNameKey);
    fActionName = actionKey;
    fAlertActionState = alertActionState;
  }

  /**
   * @param bootstrapDescriptor
   * @throws ESEDescriptorException
   */
  public UnknownAlertActionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException
  {
    super(bootstrapDescriptor, kUnknownActionNameKey);
    // No configuration is supplied, so fAlertActionState stays null and the action name falls back
    // to the placeholder key.
    fActionName = kUnknownActionNameKey;
  }

  public UnknownAlertActionDescriptor(UnknownAlertActionDescriptor toClone)
  {
    super(toClone);
    fActionName = toClone.fActionName;
    // The Element reference is copied, not the DOM tree. Changes to the state through one
    // descriptor appear in every clone.
    fAlertActionState = toClone.fAlertActionState;
  }

  /**
   * @param newName
   * @param toClone
   * @throws BadlyFormedNameException
   */
  public UnknownAlertActionDescriptor(LocalizedStringMap newName, UnknownAlertActionDescriptor toClone) throws BadlyFormedNameException
  {
    super(newName, toClone);
    fActionName = toClone.fActionName;
    fAlertActionState = toClone.fAlertActionState;
  }

  /**
   * @param newName
   * @param toClone
   * @throws BadlyFormedNameException
   */
  public UnknownAlertActionDescriptor(String newName, UnknownAlertActionDescriptor toClone) throws BadlyFormedNameException
  {
    super(newName, toClone);
    fActionName = toClone.fActionName;
    fAlertActionState = toClone.fAlertActionState;
  }

  /**
   * @param newOwningModuleID
   * @param toClone
   */
  public UnknownAlertActionDescriptor(ESEModuleID newOwningModuleID, UnknownAlertActionDescriptor toClone)
  {
    super(newOwningModuleID, toClone);
    fActionName = toClone.fActionName;
    fAlertActionState = toClone.fAlertActionState;
  }

  /**
   * Creates a placeholder for the named alert action, holding the given configuration state.
   * @param bootstrapDescriptor
   * @param alertActionName
   * @param data
   * @throws ESEDescriptorException
   */
  public UnknownAlertActionDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, String alertActionName, Element data) throws ESEDescriptorException
  {
    super(bootstrapDescriptor, kUnknownActionNameKey);
    fActionName = alertActionName;
    fAlertActionState = data;
  }

  /**
   * @param moduleID
   * @see java.lang.Object#clone()
   */
  @Override
  public AESEBundledDescriptor generateSafeClone(ESEModuleID moduleID) {
    // Like every clone path here, the result shares this descriptor's Element.
    return new UnknownAlertActionDescriptor(moduleID, this);
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public AESEDescriptor generateSafeClone() {
    return new UnknownAlertActionDescriptor(this);
  }

  /**
   * @param newName
   * @see java.lang.Object#clone()
   */
  @Override
  public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
    return new UnknownAlertActionDescriptor(newName, this);
  }

  /**
   * @param newName
   * @see java.lang.Object#clone()
   */
  @Override
  public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException {
    return new UnknownAlertActionDescriptor(newName, this);
  }

  /**
   * @return the fActionName
   */
  public String getActionName()
  {
    // Returns the real action name, whereas the superclass holds only kUnknownActionNameKey.
    return fActionName;
  }

  /**
   * @return the fAlertActionState
   */
  public Element getAlertActionState()
  {
    // May be null. The returned Element is shared with any clones of this descriptor.
    return fAlertActionState;
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    // Reads in the same order writeExternal writes: superclass state first, then the name and the state.
    fActionName = in.readUTF();
    fAlertActionState = (Element) in.readObject();
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    // writeUTF throws NullPointerException if fActionName is null. It throws
    // UTFDataFormatException if the encoded name exceeds 65535 bytes.
    out.writeUTF(fActionName);
    out.writeObject(fAlertActionState);
  }
}
