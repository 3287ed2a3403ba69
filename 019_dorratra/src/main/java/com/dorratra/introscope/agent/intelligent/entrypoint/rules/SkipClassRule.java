/*
 * Fail-fast rule that rejects frames whose fully qualified class name wholly matches a regular
 * expression, ignoring case, and passes all others. It also offers a deprecated check on anonymous
 * inner class names.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

import java.util.Map;
import java.util.regex.Pattern;

public class SkipClassRule extends AbstractFailFastRule {
	private Pattern classNamePattern = null;
	
	public SkipClassRule(String classNameRegex) {
		this.classNamePattern = Pattern.compile(classNameRegex, Pattern.CASE_INSENSITIVE);
	}
	
	/**
	 * Returns false when the text after the first "$" is all digits, such as "Foo$1", and true for
	 * "Foo$Bar", "Foo$1$2" or names without "$".
	 */
	@Deprecated
	public boolean apply(StackTraceElement element, Map<String, String> parameters) {
		boolean noAnnoyInnerClass = true;
		String className = element.getClassName();
		if (className.contains("$")) {
			String innerClassName = className.substring(className.indexOf("$") + 1);
			noAnnoyInnerClass = !innerClassName.matches("\\d+");
		}
		return noAnnoyInnerClass;
	}

	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		
		boolean passes = true;
		if(classNamePattern != null) {
			IndexAwareTraceElement traceElement = trace[currentElementIndex];
			// A whole-name match: "com\..*" rejects "com.a.B", but "B" alone does not reject it.
			passes = !classNamePattern.matcher(traceElement.getClassName()).matches();
		}
		return passes;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName() + ", " + "classNamePattern:" + classNamePattern);
	}
}
