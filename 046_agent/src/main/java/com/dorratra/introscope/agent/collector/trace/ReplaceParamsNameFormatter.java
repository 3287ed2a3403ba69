/*
 * Formats metric names by replacing {key} placeholders with values taken from the InvocationData.
 * Each replacement value has ':' and '|' handed to StringUtils.replaceIllegalChars, with '_' as
 * the replacement character. Placeholders whose key has no value stay in the name as literal text.
 */
package com.dorratra.introscope.agent.collector.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.wilyassert.Assertion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceParamsNameFormatter implements INameFormatter {

	// Any string between {}, unless it contains a {, | or :
	private static final String PLACEHOLDER_REGEX = "\\{([^|:\\{]*)\\}";
	/**
	 * For example "Servlet|{INPUT_NAME}" matches "{INPUT_NAME}", while "{a:b}" and "{a|b}" are
	 * never matched. "{}" matches with an empty key.
	 */
	private static final Pattern PATTERN = Pattern.compile(PLACEHOLDER_REGEX);

	private static char[] specialChars = { ':', '|' };
	private static char replacementChar = '_';

	public ReplaceParamsNameFormatter(final IAgent agent) {
	}

	public String INameFormatter_format(String name, final InvocationData data) {
		// A non-null name requires non-null data; a null name is returned unchanged.
		Assertion.wilyAssert(name == null || data != null);

		if (name != null)
			name = formatName(data, name);

		return name;
	}

	private static String formatName(final InvocationData data, String unformattedName) {
		StringBuffer fmtName = new StringBuffer(unformattedName);
		Matcher m = PATTERN.matcher(unformattedName);
		// The scan runs over the original string while edits go into the copy, so inserted values
		// are never rescanned as placeholders. The first match of a repeated placeholder replaces
		// every copy of it, so later matches find nothing left to replace.
		while (m.find()) {
			if (m.groupCount() == 1) {
				String placeHolder = m.group(0); // e.g. {INPUT_NAME}
				String key = m.group(1); // e.g. INPUT_NAME
				if (data.get(key) != null) {
					replaceAll(fmtName, placeHolder, data.get(key));
				}
			}
		}
		return fmtName.toString();
	}

	private static void replaceAll(StringBuffer sb, String target, Object replacement) {
		if (replacement == null)
			return;
		String rep = replaceSpecialCharacters(String.valueOf(replacement));
		// Searching resumes after the inserted text. A value that itself contains the placeholder,
		// such as "{k}" for key k, is therefore not replaced again and the loop cannot run
		// forever.
		for (int index = sb.indexOf(target); index != -1; index += rep.length(), index = sb.indexOf(target, index)) {
			sb.replace(index, index + target.length(), rep);
		}
	}

	private static String replaceSpecialCharacters(String name) {
		return StringUtils.replaceIllegalChars(name, specialChars, replacementChar);
	}

}
