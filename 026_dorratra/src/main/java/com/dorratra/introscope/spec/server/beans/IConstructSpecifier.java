package com.dorratra.introscope.spec.server.beans;

/**
 * Interface for identifying a subset of {@link IConstruct} objects. By
 * inspecting properties like the name of any {@link IConstruct} one can
 * determine if the construct matches some specified criteria like being
 * named "myConstruct_4" or "foo_16" etc.
 * 
 */
public interface IConstructSpecifier {

  /**
   * Determines if the <tt>construct</tt> is selected by the criteria in this
   * specifier.
   * 
   * @param construct
   *            the {@link IConstruct} to check
   * @return true if the <tt>construct</tt> is selected, false otherwise
   */
  public boolean matchesTrackedConstruct(IConstruct construct);

}
