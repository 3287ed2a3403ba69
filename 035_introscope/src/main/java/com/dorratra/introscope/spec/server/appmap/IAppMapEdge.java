package com.dorratra.introscope.spec.server.appmap;

import java.util.Map;

/**
 * An edge of the app map: a call from the tail vertex to the head vertex, made on behalf of an
 * owner.
 */
public interface IAppMapEdge
{
  /** A property key of an edge. */
  interface IAppMapEdgeProperty extends IAppMapProperty
  {
  }

  /** What kind of owner an edge has: an application or a business transaction component. */
  interface IAppMapEdgeOwnerType extends IAppMapProperty
  {
  }

  String getLabel();

  IAppMapVertex getHeadNode();

  IAppMapVertex getTailNode();

  IAppMapOwner getOwner();

  String getOwnedId();

  String getOwnerName();

  IAppMapEdgeOwnerType getOwnerType();

  IAppMapOwner getSecondaryHeadOwner();

  IAppMapOwner getSecondaryTailOwner();

  int getWeight();

  boolean isCrossAgents();

  boolean isCrossHosts();

  boolean isCrossProcess();

  IAppMapComponentUniqueKey getUniqueKey();

  Map<IAppMapProperty, Object> getProperties();

  Map<String, String> getUserDefinedProperties();

  Map<IAppMapProperty, Object> getParameters();
}
