package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperation;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

/**
 * NOTE: Not to be confused with BizActions, this one is for the test within 
 * the business modes definition. These are referred to as "operations" in the code.
 */
public interface IBizAction extends IBizOperation
{	
	/**
	 * Tests a single value against the pattern, with no parameter map involved.
	 */
	public boolean matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitivity);
	/**
	 * Tests the parameter resolved by name from the map. The parameter may be the undefined-name
	 * sentinel.
	 */
	public boolean matches (Object 						parameter,
							BizDefEncapsulatedPattern 	name,
							BizDefEncapsulatedPattern 	pattern,
							CaseSensitiveMap 			parameterMap,
							boolean 					caseSensitiveName,
							boolean 					caseSensitiveMode);
}
