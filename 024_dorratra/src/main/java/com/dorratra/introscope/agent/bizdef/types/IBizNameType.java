/*
 * Declares matching of a name against an attribute map, with a logging flag.
 */
package com.dorratra.introscope.agent.bizdef.types;

import com.dorratra.introscope.agent.bizdef.IBizOperation;

import java.util.Map;

public interface IBizNameType extends IBizOperation {
    public boolean matches(String iName, Map iAttributes, boolean iShouldLog);
}
