package com.dorratra.introscope.spec.server.appmap;

/**
 * An app map object that carries the current user's permission on it.
 */
public interface IPermissable
{
  /**
   * A permission: read, write, all or none.
   */
  interface IAppMapPermission extends IAppMapProperty
  {
    String getAsString();
  }

  IAppMapPermission getPermission();

  void setPermisson(IAppMapPermission permission);
}
