/*
 * Collects GroupInstrumentationInfo entries keyed by group name in the inherited
 * instrumentationInfo map. addGroupIntrumentationInfo builds and stores an entry,
 * getInstrumentationInfos returns a copied list of entries, and readExternal/writeExternal add the
 * map after the parent's fields.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class that represents an aggregate of GroupInstrumentationInfo objects 
 */
public class GroupInstrumentationInfoResult extends AbstractInstrumentationInfoResult
{

  public GroupInstrumentationInfoResult()
  {
  }

  /**
   * Copy constructor
   * 
   * @param input
   */
  public GroupInstrumentationInfoResult(GroupInstrumentationInfoResult input)
  {
    importAll(input);
  }

  public GroupInstrumentationInfoResult(int status)
  {
    super(status);
  }

  public GroupInstrumentationInfoResult(Integer status)
  {
    // A null Integer throws NullPointerException here.
    super(status.intValue());
  }

  public GroupInstrumentationInfoResult(DynamicDirectivesResult input)
  {
    super(input);
  }

  public void importAll(GroupInstrumentationInfoResult input)
  {
    super.importAll(input);
    // Shares the input's map by reference.
    this.setInstrumentationInfo(input.instrumentationInfo);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    // Read after the parent's fields, matching writeExternal.
    instrumentationInfo = (Map)in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    out.writeObject(instrumentationInfo);
  }

  public DynamicInstrumentationResult addGroupIntrumentationInfo(int lineNumber, String group, boolean isActive, boolean isStaticActive, boolean isPermanent, String label, boolean canBeToggled, boolean hasPermanentGroupInstrumentation)
  {
    GroupInstrumentationInfo info = new GroupInstrumentationInfo(lineNumber,group,isActive,isStaticActive,isPermanent,label,canBeToggled);
    // Set separately because the GroupInstrumentationInfo constructor does not take this flag;
    // canBeToggled goes into its canBeInstrumented argument.
    info.setHasPermanentGroupInstrumentation(hasPermanentGroupInstrumentation);
    // Keyed by group, so adding the same group again replaces the earlier entry.
    this.getIntrumentationInfo().put(group,info);
    return this;
  }
    
  public List getInstrumentationInfos()
  {
    // A fresh list, so changing it leaves the map untouched; order follows the map's value
    // iteration.
    List result = new ArrayList();
    result.addAll(this.getIntrumentationInfo().values());
    return result;
  }  
}
