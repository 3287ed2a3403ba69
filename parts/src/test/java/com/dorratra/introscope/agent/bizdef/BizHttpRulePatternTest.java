/*
 * Checks that a parameter rule matches a request's query parameter by regex name, and that rules
 * get distinct ids.
 */
package com.dorratra.introscope.agent.bizdef;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.introscope.agent.bizdef.parameters.BizParameter;
import com.dorratra.introscope.agent.bizdef.patternDef.BizHttpRulePattern;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;

import java.util.Collections;

import org.junit.Test;

/**
 * A business definition's parameter rules, matched against a request's parameters.
 */
public class BizHttpRulePatternTest
{
	@Test
	public void aRegexNameRuleMatchesAsTheRegexDoesWhenNamesIgnoreCase() throws Exception
	{
		// The parameter name ItemId differs from the pattern's "item" only in the case of its
		// first letter, so the assertion holds only when name matching ignores case; the value 7
		// equals the rule's value.
		BizHttpRulePattern rule = new BizHttpRulePattern("item(Id|Code)", BizDefType.kBizHttpURLQueryType, "7",
				KBizConstants.kBizSimpleMatchOperationType, KBizConstants.kBizRegexNameOperationType, false, true);
		BizParameterSetMap query = new BizParameterSetMap();
		query.put(BizDefType.kBizHttpURLQueryType, new BizParameter("query",
				CaseSensitiveMap.getInstance(Collections.singletonMap("ItemId", new String[] { "7" })), BizDefType.kBizHttpURLQueryType));
		assertTrue(rule.matches(query));
	}

	@Test
	public void rulesWithDifferentNamesGetDifferentIds()
	{
		// The two rules share type, value and operations and differ only in name, so any
		// difference in their ids comes from the name.
		BizHttpRulePattern item = new BizHttpRulePattern("item", BizDefType.kBizHttpURLQueryType, "7",
				KBizConstants.kBizSimpleMatchOperationType, KBizConstants.kBizRegexNameOperationType);
		BizHttpRulePattern user = new BizHttpRulePattern("user", BizDefType.kBizHttpURLQueryType, "7",
				KBizConstants.kBizSimpleMatchOperationType, KBizConstants.kBizRegexNameOperationType);
		assertTrue(item.getId() != user.getId());
	}
}
