/*
 * Declares matching of an action name and attribute, optionally by regular expression, plus an
 * overload that takes an attribute map and a logging flag.
 */
package com.dorratra.introscope.agent.bizdef.types;

import com.dorratra.introscope.agent.bizdef.IBizOperation;

import java.util.Map;

public interface IBizActionType extends IBizOperation {
    public boolean matches(String iActionName, String iAttribute, boolean iIsRegEx);

    public boolean matches(String iActionName, String iAttribute, Map iAttributes, boolean iIsRegEx, boolean iShouldLog);
}
