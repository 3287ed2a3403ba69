/*
 * Contract for name-level operations: given a name pattern and a parameter map, return the matched
 * entries as a list; the implementations shown return null when nothing matches.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperation;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

// matches the parameter name and possibly the value
public interface IBizNameType extends IBizOperation
{
	public java.util.List matches (BizDefEncapsulatedPattern	name,
						 CaseSensitiveMap 						parameterMap, 
						 boolean 								caseSensitivity, boolean caseSensitivityValue);
}
