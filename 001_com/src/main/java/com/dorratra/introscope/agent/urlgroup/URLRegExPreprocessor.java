package com.dorratra.introscope.agent.urlgroup;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executes regex-based URL normalization. Rules of normalization are stored in
 * a set of properties.
 */
public class URLRegExPreprocessor {

	protected final Rule[] rules;
	protected final boolean enabled;
	private final Module module;
	private final IModuleFeedbackChannel feedback;
	/**
	 * Matches a slash with no backslash before it, so "\/" inside a rule stays within one
	 * component when "s/regex/replacement/flags" is split.
	 */
	private static final Pattern NON_ESCAPED_SLASH = Pattern.compile("(?<!\\\\)\\/");

	/**
	 * Local inner class to conversion/normalization rules. A rule consists of a
	 * regular expression, a replacement string, and and set of Flags
	 */
	protected static final class Rule {
		final Pattern regex;
		final String replacement;
		final Set<Flags> flags;

		/**
		 * Set of rule-level flags
		 */
		enum Flags {
			/**
			 * 'g' -- global mode, as in "g" modifier in Perl. If set, every substring
			 * matched will be replaced with <b>replacement</b>
			 */
			GLOBAL;

			/**
			 * Parses rule flags from a string consisting of English characters. Currently
			 * supported characer is 'g' (see {@linkplain #GLOBAL})
			 */
			static Set<Flags> parse(String flags) {
				// Any flag string containing 'g' turns on global mode, and every other character
				// is ignored. A null string throws.
				if (flags.contains("g"))
					return EnumSet.of(GLOBAL);
				else
					return EnumSet.noneOf(Flags.class);
			}
		}

		private Rule(Pattern regex, String replacement, Set<Flags> flags) {
			this.regex = regex;
			this.replacement = replacement;
			this.flags = flags;
		}

		private Rule(String regex, String replacement, String strFlags) {
			this(Pattern.compile(regex), replacement, Flags.parse(strFlags));
		}

		/**
		 * Executes replacement with regard to global flag. If GLOBAL is set, every
		 * match is replaced, otherwise only the first one; outside global mode the
		 * replacement must not be null. If the parameter <b>input</b> doesn't match
		 * current rule pattern, no replacement is performed.
		 * 
		 * @param input
		 *            sequence to modify
		 * @return input sequence unchanged if no pattern match found, otherwise
		 *         modified sequence
		 */
		final CharSequence apply(CharSequence input) {
			Matcher matcher = regex.matcher(input);
			if (flags.contains(Flags.GLOBAL)) {
				// Replace all occurrences of the pattern with "replacement".
				boolean result = matcher.find();
				// When nothing matches, the input itself is returned, not a copy. The result may
				// therefore be the caller's own sequence or a new StringBuffer.
				if (!result) {
					return input;
				}
				StringBuffer sb = new StringBuffer(input.length());
				do {
					// appendReplacement treats "$n" as a group reference and backslash as an
					// escape, so literal '$' or '\' in a replacement must be escaped.
					matcher.appendReplacement(sb, replacement);
					result = matcher.find();
				} while (result);
				matcher.appendTail(sb);
				return sb;
			} else {
				String replacement = this.replacement;
				if (replacement == null)
					throw new NullPointerException("replacement is null");
				if (!matcher.find()) {
					return input;
				} else {
					// Only the first match is replaced and appendTail copies the rest unchanged.
					// For example, "s/a/b/" turns "aaa" into "baa".
					StringBuffer sb = new StringBuffer();
					matcher.appendReplacement(sb, replacement);
					matcher.appendTail(sb);
					return sb;
				}
			}
		}

		public String toString() {
			String text = regex.toString() + " will being replaced by " + replacement;
			if (flags.contains(Flags.GLOBAL))
				return "{Each occurence of " + text + "}";
			else
				return "{" + text + " once}";
		}
	} // Rule

	/**
	 * Primary constructor. Reads the rules from the indexed properties under the
	 * given prefix.
	 * 
	 * @param props
	 *            properties collection
	 * @param prefix
	 *            prefix used while extracting the indexed rule properties
	 * @param enabled
	 *            if the processor should be enabled
	 * @param feedback
	 *            an enabled feedback channel
	 * @param localizer
	 *            properly initialized localizer, used to log error messages
	 */
	public URLRegExPreprocessor(IndexedProperties props, String prefix, boolean enabled, Module module,
			IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		this(enabled, props.getTrimmedIndexedProperties(prefix), module, feedback, localizer);
	}

	/**
	 * Constructor creating an always enabled processor.
	 * 
	 * @param properties
	 *            the properties
	 * @param feedback
	 *            an enabled feedback channel (you may provide some dummy
	 *            implementation if needed)
	 * @param localizer
	 *            properly initialized localizer, used to log error messages
	 */
	URLRegExPreprocessor(String[] properties, Module module, IModuleFeedbackChannel feedback,
			IStringLocalizer localizer) {
		this(true, properties, module, feedback, localizer);
	}

	/**
	 * Main constructor. A list of properties is parsed here to extract rules and
	 * to build a set of Rule objects in a readable form.
	 * 
	 * @param enabled
	 *            potentially disables all substitutions.
	 * @param properties
	 *            list of properties, where each item represents an individual
	 *            substitution rule
	 * @param feedback
	 *            an enabled feedback channel
	 * @param localizer
	 *            properly initialized localizer, may be used to log error
	 *            messages
	 */
	URLRegExPreprocessor(boolean enabled, String[] properties, Module module, IModuleFeedbackChannel feedback,
			IStringLocalizer localizer) {
		this.enabled = enabled;
		this.module = module;
		this.feedback = feedback;

		// A disabled processor keeps an empty rule set, and apply returns its input untouched
		// without reading the rules.
		if (!this.enabled) {
			feedback.info(module, "URL RegEx Group preprocessor is disabled");
			this.rules = new Rule[0];
			return;
		}

		// Without properties there are no rules, and apply only converts the input to a string and
		// logs it.
		if (properties == null) {
			this.rules = new Rule[0];
			return;
		}

		final List<Rule> rules = new ArrayList<Rule>(properties.length);
		for (final String strRegex : properties) {
			if (strRegex == null || strRegex.length() == 0)
				continue;
			final Rule r;

			try {
				if (strRegex.startsWith("s/")) {
					// Split drops trailing empty strings. "s/foo/bar/g" gives four tokens and
					// "s/foo/bar/" gives three (first match only). "s/foo//" gives only two, so an
					// empty replacement in the s/// form is rejected as a wrong component count.
					String[] tokens = NON_ESCAPED_SLASH.split(strRegex);
					switch (tokens.length) {
					case 3:
						r = new Rule(tokens[1], tokens[2], "");
						break;
					case 4:
						r = new Rule(tokens[1], tokens[2], tokens[3]);
						break;
					default:
						feedback.warn(module, "Rule has wrong number of components: " + strRegex);
						continue;
					}
				} else {
					// fallback substitution rule support, matched URLs will be
					// deleted
					r = new Rule(strRegex, "", "g");
				}
			} catch (RuntimeException e) {
				// note that stack trace is not logged in this case, user error
				feedback.warn(module,
						"Invalid rule: " + strRegex + ", the detailed cause follows: " + e.getMessage());
				// An invalid pattern (PatternSyntaxException) skips only this rule, and the
				// remaining rules are still loaded.
				continue;
			}

			// Rules keep the property order. apply runs them in this order, each on the previous
			// rule's output, so reordering properties can change results.
			rules.add(r);
		}
		if (feedback.isDebugEnabled(module))
			feedback.debug(module, "Following RegEx preprocessor rule set is configured: " + rules);
		// Logged before the array is built, but the list and the array hold the same rules.
		this.rules = rules.toArray(new Rule[rules.size()]);
	}

	/**
	 * Applies rules of regexp-based processor to the URL string provided
	 * 
	 * @param source
	 *            the string to process in the ASCII format
	 * @returns processed string in the ASCII format, or original string if
	 *          the processor is disabled
	 * @throws NullPointerException
	 *             if source string is null
	 */
	public String apply(String source) {
		if (!this.enabled)
			// filter is disabled
			return source;
		CharSequence input = source;
		// Each rule sees the output of the one before it, not the original source.
		for (Rule rule : rules) {
			input = rule.apply(input);
		}
		String result = input.toString();
		if (feedback.isDebugEnabled(module))
			feedback.debug(module, '"' + source + "\" had been normalized to \"" + result + '"');
		return result;
	} // apply
}
