package com.dorratra.introscope.agent.overhead.manager;

/**
 * Sets an agent property: the value it takes while the feature is on, and while it is off. Either
 * may be null, and then that state leaves the property as the profile has it.
 */
public class FeatureControlActionProperty extends FeatureControlAction {
  private final String onValue;
  private final String offValue;

  public FeatureControlActionProperty(String name, String onValue, String offValue) {
    super(name);
    this.onValue = onValue;
    this.offValue = offValue;
  }

  public String getOnValue() {
    return onValue;
  }

  public String getOffValue() {
    return offValue;
  }
}
