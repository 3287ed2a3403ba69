/*
 * Collects InstrumentationInfo entries in the inherited instrumentationInfo map, where each key
 * maps to a List of entries. addIntrumentationInfo files each entry under its group name and
 * records the group in groups; addInstrumentationInfo does the filing;
 * getInstrumentationInfoByResourceName scans every list. labels and groups are created lazily by
 * their getters and serialized after the map.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that represents an aggregate of InstrumentationInfo objects 
 */
public class InstrumentationInfoResult extends AbstractInstrumentationInfoResult
{
  // Instance fields
  private Set labels;
  private Set groups;
  
	public InstrumentationInfoResult()
	{
	}

	/**
	 * Copy constructor
	 * 
	 * @param input
	 */
	public InstrumentationInfoResult(InstrumentationInfoResult input)
	{
		importAll(input);
	}

	public InstrumentationInfoResult(int status)
	{
		super(status);
	}

	public InstrumentationInfoResult(Integer status)
	{
		// A null Integer throws NullPointerException here.
		super(status.intValue());
	}

	public InstrumentationInfoResult(DynamicDirectivesResult directivesByLabel)
	{
		super(directivesByLabel);
	}

	public void importAll(InstrumentationInfoResult input)
	{
		super.importAll(input);
		// Shares the input's map and sets by reference, including a null set.
		this.setInstrumentationInfo(input.instrumentationInfo);
		this.setGroups(input.groups);
		this.setLabels(input.labels);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// Map, groups, labels: the same order writeExternal writes.
		instrumentationInfo = (Map)in.readObject();
		groups = (Set)in.readObject();
		labels = (Set)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		// Writes the fields directly, so a set never fetched through its getter is written as
		// null.
		out.writeObject(instrumentationInfo);
		out.writeObject(groups);
		out.writeObject(labels);
	}

	public DynamicInstrumentationResult addIntrumentationInfo(List infos)
	{
		InstrumentationInfo info = null;
		for (Iterator i = infos.iterator(); i.hasNext();)
		{
			// Each element must be an InstrumentationInfo or the cast throws ClassCastException;
			// labels are not touched here.
			info = (InstrumentationInfo)i.next();
			this.addInstrumentationInfo(info.getGroupName(),info);
			this.getGroups().add(info.getGroupName());
		}
		return this;
	}

	public DynamicInstrumentationResult addInstrumentationInfo(String key, InstrumentationInfo info)
	{
		// A null info is ignored and its key is not added.
		if (info != null)
		{
			// Appends to the list already under key, otherwise starts a one-element list, so two
			// entries in group "G" give a single key "G" holding both.
			if (this.getIntrumentationInfo().containsKey(key))
			{
				((List)this.getIntrumentationInfo().get(key)).add(info);
			}
			else
			{
				List values = new ArrayList();
				values.add(info);
				this.getIntrumentationInfo().put(key,values);
			}
		}

		return this;
	}

	public List getInstrumentationInfoByResourceName(String resourceName)
	{
		List result = new ArrayList();

		InstrumentationInfo info = null;
		List items = null;
		for (Iterator i = this.getIntrumentationInfo().values().iterator(); i.hasNext();)
		{
			items = (List)i.next();
			for (Iterator j = items.iterator(); j.hasNext();)
			{
				info = (InstrumentationInfo)j.next();
				// An entry whose resource name is null throws NullPointerException here; a null
				// argument simply matches nothing.
				if (info.getResourceName().equals(resourceName))
				{
					result.add(info);
				}
			}
		}

		return result;
	}

  /**
   * @param labels the labels to set
   */
  public void setLabels(Set labels)
  {
    this.labels = labels;
  }

  /**
   * @return the labels
   */
  public Set getLabels()
  {
    // Created on first use, so callers always get a set they can add to.
    if (labels == null) {
      labels = new HashSet();
    }
    return labels;
  }

  /**
   * @param groups the groups to set
   */
  public void setGroups(Set groups)
  {
    this.groups = groups;
  }

  /**
   * @return the groups
   */
  public Set getGroups()
  {
    // Created on first use so addIntrumentationInfo can add group names straight away.
    if (groups == null) {
      groups = new HashSet();
    }
    return groups;
  }
}
