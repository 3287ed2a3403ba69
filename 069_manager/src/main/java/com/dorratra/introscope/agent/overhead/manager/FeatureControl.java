package com.dorratra.introscope.agent.overhead.manager;

/**
 * One feature of a features.json file: what it costs, how much it matters, and the actions
 * (tracer groups switched, properties set) that turn it on or off. The overhead manager calculates
 * its state from the overhead level; the enabled value is the state applied to the agent.
 */
public class FeatureControl {
  private final String                 name;
  private final int                    priority;
  private final int                    cost;
  private final boolean                dynamic;
  private final FeatureControlAction[] actions;

  private boolean                      enabled;
  private boolean                      turnedOn;

  /**
   * @param dynamic true when a new state may be applied while the agent runs; else only the state
   *          calculated at startup is applied
   */
  public FeatureControl(String name, int priority, int cost, boolean dynamic, FeatureControlAction[] actions) {
    this.name = name;
    this.priority = priority;
    this.cost = cost;
    this.dynamic = dynamic;
    this.actions = actions;
  }

  public String getName() {
    return name;
  }

  public int getPriority() {
    return priority;
  }

  public int getCost() {
    return cost;
  }

  public boolean isDynamic() {
    return dynamic;
  }

  /**
   * @return the actions, or null when the feature names none
   */
  public FeatureControlAction[] getActions() {
    return actions;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * @return the state last calculated
   */
  public boolean isTurnedOn() {
    return turnedOn;
  }

  public void setState(boolean turnedOn) {
    this.turnedOn = turnedOn;
  }
}
