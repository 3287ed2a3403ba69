package com.dorratra.introscope.agent.overhead.manager;

/**
 * Switches a tracer group of the directives: the value it takes while the feature is on, and
 * while it is off. Either may be null, and then that state leaves the group as it is.
 */
public class FeatureControlActionTracerGroup extends FeatureControlAction {
  private final Boolean onValue;
  private final Boolean offValue;

  public FeatureControlActionTracerGroup(String name, Boolean onValue, Boolean offValue) {
    super(name);
    this.onValue = onValue;
    this.offValue = offValue;
  }

  public Boolean getOnValue() {
    return onValue;
  }

  public Boolean getOffValue() {
    return offValue;
  }
}
