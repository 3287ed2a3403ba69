package com.dorratra.introscope.spec.server.appmap;

import java.util.Map;
import java.util.Set;

/**
 * A vertex of the app map: a component (servlet, EJB, database, socket ...) of an agent, with the
 * metric paths that measure it.
 */
public interface IAppMapVertex
{
  /** A property key of a vertex. */
  interface IAppMapVertexProperty extends IAppMapProperty
  {
  }

  /** The kind of component a vertex is. */
  interface IAppMapVertexType extends IAppMapProperty
  {
  }

  /** Physical or logical. */
  interface IAppMapVertexAbstractionLevel extends IAppMapProperty
  {
  }

  /** The level a vertex's parent stands on: method/class, class, process, JVM, cluster, custom. */
  interface IAppMapVertexHierarchyLevel extends IAppMapProperty
  {
    /**
     * True when candidateChild is the level right below this one.
     */
    boolean isParentOf(IAppMapVertexHierarchyLevel candidateChild);
  }

  String getLabel();

  String getAgentName();

  String getHostName();

  String getProcessName();

  String getFullyQualifiedHostName();

  String getVertexType();

  IAppMapVertexAbstractionLevel getLevel();

  IAppMapVertexHierarchyLevel getParentHierarchyLevel();

  IAppMapVertex getParent();

  IAppMapOwner getOwner();

  Set<IMetricPath> getMetricPaths();

  IAppMapComponentUniqueKey getUniqueKey();

  Map<IAppMapProperty, Object> getProperties();

  Map<String, String> getUserDefinedProperties();

  Map<IAppMapProperty, Object> getParameters();
}
