package com.dorratra.introscope.agent.overhead.manager;

/**
 * What a feature changes when it is turned on or off; the subclasses say which kind of thing it
 * is and the values for on and off.
 */
public abstract class FeatureControlAction {
  private final String name;

  protected FeatureControlAction(String name) {
    this.name = name;
  }

  /**
   * @return the name of the tracer group or property
   */
  public String getName() {
    return name;
  }
}
