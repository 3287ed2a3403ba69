/*
 * Builds the default ordered rule set for choosing backend candidates. It skips configured
 * packages, anonymous classes, classes without a .java source, classes marked to skip
 * instrumentation and native methods, then selects everything else. The insertion-ordered set
 * keeps that order, with the unconditional select rule last.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.detection.rules.CustomRulesFactory;
import com.dorratra.introscope.agent.intelligent.detection.rules.MatchesSourceFileExtRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipClassRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipMarkedForSkipInsRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipPackageRule;
import com.dorratra.introscope.agent.intelligent.detection.rules.UnconditionalSelectRule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class RulesHelper {

	public static Set<Rule> createDefaultRulesSet(final IAgent agent) {
		Set<Rule> rules = new LinkedHashSet<Rule>();

		// copy so the configured essential packages are not modified
		Set<String> skipPkgs = new HashSet<String>(ExitPointDetectionConfiguration.getEssentialPackagesToSkip());

		// additional packages from configuration
		Set<String> additionalSkipPkgs = ExitPointDetectionConfiguration.getAdditionalPackagesToSkip();
		// Merges the additional packages into the copied essential set, so one SkipPackageRule
		// covers both lists.
		if (additionalSkipPkgs.size() > 0) {
			skipPkgs.addAll(additionalSkipPkgs);
		}
		rules.add(new SkipPackageRule(skipPkgs, false));

		// The pattern matches any class name with a dollar sign followed by digits, such as
		// Outer$1 or Outer$1$Inner.
		rules.add(new SkipClassRule(".*\\$\\d+.*")); // skip anonymous classes (like A$1)
		rules.add(new MatchesSourceFileExtRule(".java")); // Only java classes

		rules.add(new SkipMarkedForSkipInsRule(agent));

        rules.add(CustomRulesFactory.createRuleToSkipNativeMethod());

		// Added last; the LinkedHashSet iterates the rules in the order they were added.
		rules.add(new UnconditionalSelectRule()); // treat every other as candidate to instrument

		return rules;
	}
}
