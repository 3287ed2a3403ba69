package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class that represents some instrumentation data that is relevant to make a group (or an arbitrarely chosen line in the
 * code) be activated or deactivated
 */
public class GroupInstrumentationInfo extends AbstractInstrumentationInfo implements Externalizable
{
  private static final long serialVersionUID = 9L;

  // Instance fields
  private boolean isStaticActive                   = false;
  /**
   * Neither permanent flag is written by writeExternal, so both come back false after a stream
   * round trip.
   */
  private boolean hasPermanentInstrumentation      = false; // Does it have permanent instrumentation at the source line?
  private boolean hasPermanentGroupInstrumentation = false; // Does it have permanent group instrumentation at the group level
  private boolean canBeToggled                     = false;

  public GroupInstrumentationInfo()
  {
    super();
  }
  
  /**
   * The canBeInstrumented argument is stored as canBeToggled. isPermanent, the line number and the
   * names go to the superclass.
   */
  public GroupInstrumentationInfo(int lineNumber, String groupName, boolean isActive, boolean isStaticActive, boolean isPermanent, String labelName, boolean canBeInstrumented)
  {
    super(lineNumber,isActive,isPermanent,groupName,labelName);
    this.isStaticActive = isStaticActive;
    this.canBeToggled = canBeInstrumented;
  }
  
  /**
   *	@see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Superclass fields come first, then the two flags in the same order as writeExternal.
    super.readExternal(in);
    isStaticActive = in.readBoolean();
    canBeToggled = in.readBoolean();
  }
  
  /**
   *	@see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    out.writeBoolean(isStaticActive);
    out.writeBoolean(canBeToggled);
  }
  
  /**
   * @param isStaticActive the isStaticActive to set
   */
  public void setStaticActive(boolean isStaticActive)
  {
    this.isStaticActive = isStaticActive;
  }
  /**
   * @return the isStaticActive
   */
  public boolean isStaticActive()
  {
    return isStaticActive;
  }
  /**
   * @param value the hasPermanentInstrumentation to set
   */
  public void setHasPermanentInstrumentation(boolean value)
  {
    hasPermanentInstrumentation = value;
  }
  /**
   * @return the hasPermanentInstrumentation
   */
  public boolean hasPermanentInstrumentation()
  {
    return hasPermanentInstrumentation;
  }
  /**
   * @param value the hasPermanentGroupInstrumentation to set
   */
  public void setHasPermanentGroupInstrumentation(boolean value)
  {
    hasPermanentGroupInstrumentation = value;
  }
  /**
   * @return the hasPermanentGroupInstrumentation
   */
  public boolean hasPermanentGroupInstrumentation()
  {
    return hasPermanentGroupInstrumentation;
  }
  
  /**
   * @param canBeToggled the canBeToggled to set
   */
  public void setCanBeToggled(boolean canBeToggled)
  {
    this.canBeToggled = canBeToggled;
  }
  /**
   * @return the canBeToggled
   */
  public boolean canBeToggled()
  {
    return canBeToggled;
  }

}
