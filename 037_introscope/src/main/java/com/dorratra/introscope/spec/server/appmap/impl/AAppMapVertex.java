/*
 * Represents a vertex of a graph whose data lives mostly in the inherited property map. The
 * constructor seeds the keys it uses with no-info placeholders, and getters read them back with
 * casts. Nested classes define named constants for property keys, vertex types, abstraction levels
 * and hierarchy levels. Two of them register each constant in a static array indexed by its level,
 * which valueOf scans by name. Metric paths and the type string live in fields outside the map and
 * are serialized after the superclass data. clone copies the map and the metric set so a copy can
 * be changed independently.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertexUpdatable;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A vertex of an AppMap graph.
 */
public class AAppMapVertex extends AbstractAppMapElement implements IAppMapVertexUpdatable, Externalizable, IAppMapStackCollectDataStructure, Cloneable
{
  /**
   * Shared vertex built with the default constructor, so it holds only the placeholder values;
   * getNullInstance hands out this one object to every caller.
   */
  private static final AAppMapVertex kNullInstance = new AAppMapVertex();

  /**
   * Keys describing where a vertex sits in the hierarchy; each constant is one key in the property
   * map.
   */
  public static class VertexAppMapProperties extends AAppMapPropertyEnum implements IAppMapVertexProperty
  {
    public VertexAppMapProperties()
    {
    }

    private VertexAppMapProperties(final String name)
    {
      super(name);
    }

    // where am I in the hierarchy?

    // 1. Physical vs. Logical
    public static VertexAppMapProperties AbstractionLevel = new VertexAppMapProperties("AbstractionLevel");

    // 2. To which parent type (MethodClass, Process ...) do I belong?
    public static VertexAppMapProperties HierarchyLevel = new VertexAppMapProperties("HierarchyLevel");

    // 3. Who's my parent?
    public static VertexAppMapProperties Parent = new VertexAppMapProperties("Parent");

    // Type is a custom field, not used by the vertex itself
    public static VertexAppMapProperties Type = new VertexAppMapProperties("Type");
  }

  /** OutOfTheBox AppMap Properties for a vertex */
  public static class OutOfTheBoxAppMapVertexProperty extends AAppMapPropertyEnum implements IAppMapVertexProperty
  {

    public OutOfTheBoxAppMapVertexProperty()
    {
    }

    private OutOfTheBoxAppMapVertexProperty(final String name)
    {
      super(name);
    }

    /**
     * Keys for the facts an agent reports about a vertex; the constructor seeds only AgentName and
     * agentSideOwner, so HostName and ProcessName are absent until set.
     */
    public static OutOfTheBoxAppMapVertexProperty AgentName = new OutOfTheBoxAppMapVertexProperty("AgentName");

    public static OutOfTheBoxAppMapVertexProperty V4IPAddress = new OutOfTheBoxAppMapVertexProperty("V4IPAddress");

    public static OutOfTheBoxAppMapVertexProperty V6IPAddress = new OutOfTheBoxAppMapVertexProperty("V6IPAddress");

    public static OutOfTheBoxAppMapVertexProperty MacAddress = new OutOfTheBoxAppMapVertexProperty("MacAddress");

    public static OutOfTheBoxAppMapVertexProperty HostName = new OutOfTheBoxAppMapVertexProperty("HostName");

    public static OutOfTheBoxAppMapVertexProperty FullyQualifiedHostName = new OutOfTheBoxAppMapVertexProperty("FullyQualifiedHostName");

    public static OutOfTheBoxAppMapVertexProperty ProcessName = new OutOfTheBoxAppMapVertexProperty("ProcessName");

    public static OutOfTheBoxAppMapVertexProperty AppServerType = new OutOfTheBoxAppMapVertexProperty("AppServerType");

    public static OutOfTheBoxAppMapVertexProperty AppServerVersion = new OutOfTheBoxAppMapVertexProperty("AppServerVersion");

    public static OutOfTheBoxAppMapVertexProperty DatabaseConnection = new OutOfTheBoxAppMapVertexProperty("DatabaseConnection");

    /** Socket port of the database. */
    public static OutOfTheBoxAppMapVertexProperty DatabaseSocketPort = new OutOfTheBoxAppMapVertexProperty("DatabaseSocketPort");

    public static OutOfTheBoxAppMapVertexProperty DatabaseSQLStatement = new OutOfTheBoxAppMapVertexProperty("DatabaseSQLStatement");

    public static OutOfTheBoxAppMapVertexProperty agentSideOwner = new OutOfTheBoxAppMapVertexProperty("agentSideOwner");
  }

  /** OutOfTheBox AppMap Types for a vertex */
  public static class OutOfTheBoxAppMapVertexType extends AAppMapPropertyEnum implements IAppMapVertexType
  {
    /**
     * Slot of this constant in fValues.
     */
    private int fLevel;

    // must be initialized before the constants below register themselves
    private static OutOfTheBoxAppMapVertexType[] fValues = new OutOfTheBoxAppMapVertexType[10];

    public OutOfTheBoxAppMapVertexType()
    {
    }

    /**
     * Registers the new constant at fValues[level], so the level must be 0 to 9 or construction
     * throws; a repeated level would replace the earlier constant.
     */
    private OutOfTheBoxAppMapVertexType(final String name, final int level)
    {
      super(name);
      fLevel = level;
      fValues[level] = this;
    }

    public static OutOfTheBoxAppMapVertexType Servlet = new OutOfTheBoxAppMapVertexType("Servlet", 0);

    public static OutOfTheBoxAppMapVertexType EJB = new OutOfTheBoxAppMapVertexType("EJB", 1);

    public static OutOfTheBoxAppMapVertexType EJBCLIENT = new OutOfTheBoxAppMapVertexType("EJB-CLIENT", 2);

    public static OutOfTheBoxAppMapVertexType Database = new OutOfTheBoxAppMapVertexType("Database", 3);

    public static OutOfTheBoxAppMapVertexType DatabaseSocket = new OutOfTheBoxAppMapVertexType("DatabaseSocket", 4);

    public static OutOfTheBoxAppMapVertexType Socket = new OutOfTheBoxAppMapVertexType("Socket", 5);
    
    public static OutOfTheBoxAppMapVertexType WebService = new OutOfTheBoxAppMapVertexType("WebService", 6);

    public static OutOfTheBoxAppMapVertexType JMSServer = new OutOfTheBoxAppMapVertexType("JMSServer", 7);

    /** type for vertices leaving the managed environment: a URL, an Exchange server,  a MainFrame ... */
    public static OutOfTheBoxAppMapVertexType External = new OutOfTheBoxAppMapVertexType("External", 8);

    public static OutOfTheBoxAppMapVertexType Null = new OutOfTheBoxAppMapVertexType("Null", 9);

    /**
     * Linear scan over the registered constants comparing names; clazz is not used, and an unknown
     * name yields null, for example "Queue" returns null while "EJB-CLIENT" returns EJBCLIENT.
     */
    public static OutOfTheBoxAppMapVertexType valueOf(final Class clazz, final String name)
    {
      for (int i = 0; i < fValues.length; i++)
      {
        if (fValues[i] != null)
        {
          if (fValues[i].name().equals(name))
          {
            return fValues[i];
          }
        }
      }
      return null;
    }

    /**
     * Returns the registry array itself, so a caller writing into it changes what valueOf finds.
     */
    public static OutOfTheBoxAppMapVertexType[] values()
    {
      return fValues;
    }

  }

  public static class OutOfTheBoxAppMapVertexAbstractionLevel extends AAppMapPropertyEnum implements IAppMapVertexAbstractionLevel
  {

    public OutOfTheBoxAppMapVertexAbstractionLevel()
    {
    }

    private OutOfTheBoxAppMapVertexAbstractionLevel(final String name)
    {
      super(name);
    }

    public static OutOfTheBoxAppMapVertexAbstractionLevel Physical = new OutOfTheBoxAppMapVertexAbstractionLevel("Physical");

    // Vertex at technical, e.g. EJB Level
    public static OutOfTheBoxAppMapVertexAbstractionLevel Logical = new OutOfTheBoxAppMapVertexAbstractionLevel("Logical");
  }

  public static class OutOfTheBoxAppMapVertexHierarchyLevel extends AAppMapPropertyEnum implements IAppMapVertexHierarchyLevel
  {
    /**
     * Depth in the hierarchy, from MethodClass at 0 up to Custom at 5; isParentOf compares these
     * numbers.
     */
    private int fLevel;

    // must be initialized before the constants below register themselves
    private static OutOfTheBoxAppMapVertexHierarchyLevel[] fValues = new OutOfTheBoxAppMapVertexHierarchyLevel[6];

    public OutOfTheBoxAppMapVertexHierarchyLevel()
    {
    }

    /**
     * Stores the constant at fValues[level]; the array has six slots, matching levels 0 to 5.
     */
    private OutOfTheBoxAppMapVertexHierarchyLevel(final String name, final int level)
    {
      super(name);
      fLevel = level;
      fValues[level] = this;
    }

    public static OutOfTheBoxAppMapVertexHierarchyLevel MethodClass = new OutOfTheBoxAppMapVertexHierarchyLevel("MethodClass", 0);

    public static OutOfTheBoxAppMapVertexHierarchyLevel Class = new OutOfTheBoxAppMapVertexHierarchyLevel("Class", 1);

    public static OutOfTheBoxAppMapVertexHierarchyLevel Process = new OutOfTheBoxAppMapVertexHierarchyLevel("Process", 2);

    public static OutOfTheBoxAppMapVertexHierarchyLevel JVM = new OutOfTheBoxAppMapVertexHierarchyLevel("JVM", 3);

    public static OutOfTheBoxAppMapVertexHierarchyLevel Cluster = new OutOfTheBoxAppMapVertexHierarchyLevel("Cluster", 4);

    public static OutOfTheBoxAppMapVertexHierarchyLevel Custom = new OutOfTheBoxAppMapVertexHierarchyLevel("Custom", 5);

    /**
     * True only when the candidate is an OutOfTheBoxAppMapVertexHierarchyLevel exactly one level
     * below this one; for example Class (1) is parent of MethodClass (0), but Process (2) is not,
     * and null or other implementations give false.
     */
    public boolean isParentOf(final IAppMapVertexHierarchyLevel candidateChild)
    {
      if (candidateChild != null)
      {
        if (candidateChild instanceof OutOfTheBoxAppMapVertexHierarchyLevel)
        {
          int level = ((OutOfTheBoxAppMapVertexHierarchyLevel) candidateChild).fLevel;
          if (level + 1 == fLevel)
          {
            return true;
          }
          else
          {
            return false;
          }
        }
        else
        {
          return false;
        }
      }
      else
      {
        return false;
      }
    }

    /**
     * Same name lookup as the vertex-type valueOf: clazz is ignored and no match returns null.
     */
    public static OutOfTheBoxAppMapVertexHierarchyLevel valueOf(final Class clazz, final String name)
    {
      for (int i = 0; i < fValues.length; i++)
      {
        if (fValues[i] != null)
        {
          if (fValues[i].name().equals(name))
          {
            return fValues[i];
          }
        }
      }
      return null;
    }

    public static OutOfTheBoxAppMapVertexHierarchyLevel[] values()
    {
      return fValues;
    }

  }

  // ---------------------- end of Inner classes ----------------------
  public AAppMapVertex()
  {
    // Seeds each key with a no-info placeholder so the getters below find a value of the right
    // kind before anything is reported.
    getProperties().put(OutOfTheBoxAppMapVertexProperty.AgentName,
                        NOINFO_STRING);
    getProperties().put(VertexAppMapProperties.AbstractionLevel,
                        NOINFO_VERTEX_ABSTRACTION_LEVEL);
    getProperties().put(VertexAppMapProperties.Parent,
                        NOINFO_VERTEX);
    getProperties().put(VertexAppMapProperties.HierarchyLevel,
                        NOINFO_VERTEX_HIERARCHY_LEVEL);
    getProperties().put(AbstractAppMapElement.CommonAppMapProperties.CreationDate,
                        NOINFO_DATE);
    getProperties().put(AbstractAppMapElement.CommonAppMapProperties.UpdateDate,
                        NOINFO_DATE);
    getProperties().put(AbstractAppMapElement.CommonAppMapProperties.LastReportedDate,
                        NOINFO_DATE);
    getProperties().put(AbstractAppMapElement.CommonAppMapProperties.Label,
                        NOINFO_STRING);
    getProperties().put(OutOfTheBoxAppMapVertexProperty.agentSideOwner,
                        NOINFO_EDGE_OWNER);
  }

  /** Set of metrics associated with the vertex. */
  protected Set<IMetricPath> fMetrics = new HashSet<IMetricPath>();

  /**
   * Kept outside the property map, so it is not part of the unique key; it holds this default
   * string until setType is called.
   */
  protected String fType = "NO INFO VERTEX TYPE";

  public String getAgentName()
  {
    return (String) getProperties().get(OutOfTheBoxAppMapVertexProperty.AgentName);
  }

  public IAppMapVertexAbstractionLevel getLevel()
  {
    return (IAppMapVertexAbstractionLevel) getProperties().get(VertexAppMapProperties.AbstractionLevel);
  }

  public Set<IMetricPath> getMetricPaths()
  {
    // Returns the live set, so callers adding to it change this vertex.
    return fMetrics;
  }

  public IAppMapVertex getParent()
  {
    return (IAppMapVertex) getProperties().get(VertexAppMapProperties.Parent);
  }

  public IAppMapVertexHierarchyLevel getParentHierarchyLevel()
  {
    return (IAppMapVertexHierarchyLevel) getProperties().get(VertexAppMapProperties.HierarchyLevel);
  }

  /**
   * The unique key of this vertex, built from label, agent, process, host and levels.
   */
  public IAppMapComponentUniqueKey getUniqueKey()
  {
    // Builds a new key object on each call from six values in fixed order: label, agent, process
    // name, host name, abstraction level, hierarchy level; the type and metrics are left out.
    return new AAppMapComponentUniqueKey(new Object[] { getLabel(), getAgentName(),
                                                        getProcessName(),
                                                        getHostName(), getLevel(),
                                                        getParentHierarchyLevel()
    });
  }

  public Object getUniqueKeyObject()
  {
    return getUniqueKey();
  }

  public String getVertexType()
  {
    return fType;
  }

  public void setAgentName(String agentName)
  {
    getProperties().put(OutOfTheBoxAppMapVertexProperty.AgentName, agentName);
  }

  public void setCreationDate(AAppMapDate creationDate)
  {
    getProperties().put(AbstractAppMapElement.CommonAppMapProperties.CreationDate, creationDate);
  }

  /**
   * Wraps the Date in an AAppMapDate and stores it through the other overload.
   */
  public void setCreationDate(Date creationDate)
  {
    setCreationDate(new AAppMapDate(creationDate));
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    // Reads in the same order writeExternal writes: superclass data, then metrics, then type.
    Set<IMetricPath> candidate = (Set) in.readObject();
    // A deserialized no-info set is swapped for the shared NOINFO_METRICS constant so that
    // placeholder stays a single object; a null set is kept as null.
    if (candidate != null && candidate instanceof INoInfo)
    {
      fMetrics = NOINFO_METRICS;
    }
    else
    {
      fMetrics = candidate;
    }
    fType = (String) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    // The order of these writes must match readExternal.
    out.writeObject(fMetrics);
    out.writeObject(fType);
  }

  @Override
  public String toString()
  {
    StringBuilder retVal = new StringBuilder();
    // Produces "[label] (type)" on the first line, then properties, user-defined properties and
    // metrics each on a tab-indented line.
    retVal.append("[").append(getLabel()).append("] (").append(fType).append(")\n").
        append("\t").append(getProperties()).append("\n\t").
        append(getUserDefinedProperties()).append("\n\t").
        append(fMetrics);
    return retVal.toString();

  }

  public Map<IAppMapProperty, Object> getParameters()
  {
    // Gives the same live property map as getProperties, not a copy.
    return getProperties();
  }

  public void eraseMetrics()
  {
    // Replaces the metric set with the shared placeholder rather than clearing the current set, so
    // anyone holding the old set still sees its contents.
    fMetrics = NOINFO_METRICS;
  }

  @Override
  public Object clone() {
    // super.clone copies fields by reference, so the map and set are then replaced with shallow
    // copies; the casts require a HashMap and a HashSet at the time of cloning, and the values
    // inside stay shared.
    AAppMapVertex cloned = (AAppMapVertex) super.clone();
    cloned.setProperties((Map<IAppMapProperty, Object>) ((HashMap) this.getProperties()).clone());
    cloned.fMetrics = (Set<IMetricPath>) ((HashSet) this.getMetricPaths()).clone();
    return cloned;
  }

  public Object cloneObject()
  {
    return clone();
  }

  public String getHostName()
  {
    return (String) getProperties().get(OutOfTheBoxAppMapVertexProperty.HostName);
  }

  public String getProcessName()
  {
    return (String) getProperties().get(OutOfTheBoxAppMapVertexProperty.ProcessName);
  }

  public static IAppMapStackCollectDataStructure getNullInstance()
  {
    return kNullInstance;
  }

  public IAppMapOwner getOwner()
  {
    // Reads the agentSideOwner key, which the constructor seeds with the edge-owner placeholder.
    return (IAppMapOwner) getProperties().get(OutOfTheBoxAppMapVertexProperty.agentSideOwner);
  }

  public String getFullyQualifiedHostName()
  {
    return (String) getProperties().get(OutOfTheBoxAppMapVertexProperty.FullyQualifiedHostName);
  }
  
  /**
   * Sets the free-form type string shown by toString and returned by getVertexType.
   */
  public void setType(String type) {
	  fType = type;
  }
}
