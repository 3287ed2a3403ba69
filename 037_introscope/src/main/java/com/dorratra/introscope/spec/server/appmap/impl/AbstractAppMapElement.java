package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the app map's vertices and edges: a map of properties, keyed by the elements' property
 * enumerations, and a map of user defined properties. A property that is not known holds one of
 * the NOINFO_ placeholders, which implement INoInfo (except NOINFO_STRING).
 */
public abstract class AbstractAppMapElement implements Externalizable, Cloneable
{
  private static final long serialVersionUID = 1L;

  /**
   * Marks a placeholder that stands for a value that is not known.
   */
  public interface INoInfo extends Serializable
  {
  }

  /** Properties that vertices and edges share. */
  public static class CommonAppMapProperties extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexProperty, IAppMapEdge.IAppMapEdgeProperty
  {
    public CommonAppMapProperties()
    {
    }

    private CommonAppMapProperties(final String name)
    {
      super(name);
    }

    public static CommonAppMapProperties Label = new CommonAppMapProperties("Label");

    public static CommonAppMapProperties CreationDate = new CommonAppMapProperties("CreationDate");

    public static CommonAppMapProperties UpdateDate = new CommonAppMapProperties("UpdateDate");

    public static CommonAppMapProperties LastReportedDate = new CommonAppMapProperties("LastReportedDate");
  }

  /** A date that is not known. */
  public static class NoInfoAppMapDate extends AAppMapDate implements INoInfo
  {
    private static final long serialVersionUID = 1L;

    public NoInfoAppMapDate()
    {
    }

    @Override
    public String toString()
    {
      return NOINFO_STRING;
    }
  }

  /** Metric paths that are not known. */
  public static class NoInfoMetricPaths extends HashSet<IMetricPath> implements INoInfo
  {
    private static final long serialVersionUID = 1L;
  }

  /** An abstraction level that is not known. */
  public static class NoInfoAbstractionLevel extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexAbstractionLevel, INoInfo
  {
    public NoInfoAbstractionLevel()
    {
      super(NOINFO_STRING);
    }
  }

  /** A hierarchy level that is not known: it is parent of nothing. */
  public static class NoInfoHierarchyLevel extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexHierarchyLevel, INoInfo
  {
    public NoInfoHierarchyLevel()
    {
      super(NOINFO_STRING);
    }

    public boolean isParentOf(final IAppMapVertex.IAppMapVertexHierarchyLevel candidateChild)
    {
      return false;
    }
  }

  /** An edge owner type that is not known. */
  public static class NoInfoOwnerType extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeOwnerType, INoInfo
  {
    public NoInfoOwnerType()
    {
      super(NOINFO_STRING);
    }
  }

  /** An owner that is not known; it counts as the null owner. */
  public static class NoInfoAppMapOwner implements IAppMapOwner, INoInfo
  {
    private static final long serialVersionUID = 1L;

    public long getId()
    {
      return 0;
    }

    public String getName()
    {
      return NOINFO_STRING;
    }

    public boolean isNullInstance()
    {
      return true;
    }

    public boolean isDelayedInstance()
    {
      return false;
    }

    @Override
    public boolean equals(Object other)
    {
      return other instanceof NoInfoAppMapOwner;
    }

    @Override
    public int hashCode()
    {
      return 0;
    }

    @Override
    public String toString()
    {
      return NOINFO_STRING;
    }
  }

  /** A vertex that is not known, e.g. the parent of a vertex that has none. */
  public static class NoInfoAppMapVertex extends AbstractAppMapElement implements IAppMapVertex, INoInfo
  {
    public NoInfoAppMapVertex()
    {
    }

    public String getAgentName()
    {
      return NOINFO_STRING;
    }

    public String getHostName()
    {
      return NOINFO_STRING;
    }

    public String getProcessName()
    {
      return NOINFO_STRING;
    }

    public String getFullyQualifiedHostName()
    {
      return NOINFO_STRING;
    }

    public String getVertexType()
    {
      return NOINFO_STRING;
    }

    public IAppMapVertexAbstractionLevel getLevel()
    {
      return NOINFO_VERTEX_ABSTRACTION_LEVEL;
    }

    public IAppMapVertexHierarchyLevel getParentHierarchyLevel()
    {
      return NOINFO_VERTEX_HIERARCHY_LEVEL;
    }

    public IAppMapVertex getParent()
    {
      return null;
    }

    public IAppMapOwner getOwner()
    {
      return NOINFO_EDGE_OWNER;
    }

    public Set<IMetricPath> getMetricPaths()
    {
      return NOINFO_METRICS;
    }

    public IAppMapComponentUniqueKey getUniqueKey()
    {
      return new AAppMapComponentUniqueKey(new Object[] { NOINFO_STRING });
    }

    public Map<IAppMapProperty, Object> getParameters()
    {
      return getProperties();
    }

    @Override
    public String getLabel()
    {
      return NOINFO_STRING;
    }

    @Override
    public String toString()
    {
      return NOINFO_STRING;
    }
  }

  public static final String NOINFO_STRING = "NO INFO";

  public static final AAppMapDate NOINFO_DATE = new NoInfoAppMapDate();

  public static final Set<IMetricPath> NOINFO_METRICS = new NoInfoMetricPaths();

  public static final IAppMapVertex.IAppMapVertexAbstractionLevel NOINFO_VERTEX_ABSTRACTION_LEVEL = new NoInfoAbstractionLevel();

  public static final IAppMapVertex.IAppMapVertexHierarchyLevel NOINFO_VERTEX_HIERARCHY_LEVEL = new NoInfoHierarchyLevel();

  public static final IAppMapEdge.IAppMapEdgeOwnerType NOINFO_EDGE_OWNER_TYPE = new NoInfoOwnerType();

  public static final IAppMapOwner NOINFO_EDGE_OWNER = new NoInfoAppMapOwner();

  public static final IAppMapVertex NOINFO_VERTEX = new NoInfoAppMapVertex();

  private Map<IAppMapProperty, Object> fProperties = new HashMap<IAppMapProperty, Object>();

  private Map<String, String> fUserDefinedProperties = new HashMap<String, String>();

  /**
   * The live property map of this element.
   */
  public Map<IAppMapProperty, Object> getProperties()
  {
    return fProperties;
  }

  public void setProperties(final Map<IAppMapProperty, Object> properties)
  {
    fProperties = properties;
  }

  /**
   * The live map of the properties that the user defined for this element (e.g. by the agent's
   * configuration), by name.
   */
  public Map<String, String> getUserDefinedProperties()
  {
    return fUserDefinedProperties;
  }

  public String getLabel()
  {
    Object label = fProperties.get(CommonAppMapProperties.Label);
    return label == null ? null : label.toString();
  }

  /**
   * Reads the properties in the order writeExternal writes them.
   */
  @SuppressWarnings("unchecked")
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    Map<IAppMapProperty, Object> properties = (Map<IAppMapProperty, Object>) in.readObject();
    fProperties = properties == null ? new HashMap<IAppMapProperty, Object>() : properties;
    Map<String, String> userDefinedProperties = (Map<String, String>) in.readObject();
    fUserDefinedProperties = userDefinedProperties == null ? new HashMap<String, String>() : userDefinedProperties;
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(fProperties);
    out.writeObject(fUserDefinedProperties);
  }

  /**
   * A shallow copy: the copy shares the maps until a subclass copies them.
   */
  @Override
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
  }
}
