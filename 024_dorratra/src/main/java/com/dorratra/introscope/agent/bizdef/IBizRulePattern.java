/*
 * Contract for a business rule. A rule has an id, a name and a pattern, and is tied to a parameter
 * type, an action and a name type. Two flags say whether names and values compare
 * case-sensitively. The id and the two flags have getters only.
 */
package com.dorratra.introscope.agent.bizdef;

public abstract interface IBizRulePattern
{
  public abstract long getId();

  public abstract String getName();

  public abstract void setName(String name);

  public abstract String getPattern();

  public abstract void setPattern(String pattern);

  public abstract IBizParameterType getType();

  public abstract void setType(IBizParameterType type);

  public abstract IBizOperationType getAction();

  public abstract void setAction(IBizOperationType action);

  public abstract IBizOperationType getNameType();

  public abstract void setNameType(IBizOperationType nameType);

  public abstract boolean getCaseSensitiveName();

  public abstract boolean getCaseSensitiveValue();
}
