package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A regular expression specifier (RegEx).
 * 
 */
public class RegExSpecifier implements Externalizable {
	private static final long serialVersionUID = -150564000315257172L;

	/**
	 * Placeholder input for creating the Matcher. matches() always resets it to the real input
	 * first.
	 */
	private static final StringBuffer kEmptyBuffer = new StringBuffer(0);
	
	/**
	 * The characters that have a special meaning in a regular expression.
	 */
	private static final String kSpecialChars = "^$[]().?*{},+|&";

	//
	// These booleans are provided to make code more readable
	//
	/**
	 * <b>false</b> Used when a result should match the specifier in its entirety.
	 */
	public static final boolean kExactMatch = false;
	/**
	 * <b>true</b> Used when a result should match any part of the specifier.
	 */
	public static final boolean kMatchAny = true;

	/**
	 * A regular expression specifier (RegEx) is composed of a pattern String and the case settings.
	 * The pattern String represents the specified pattern for a number of constraints. The case
	 * settings identifies whether the pattern is case-sensitive or not.
	 */
	private String fPatternAsString;

	/**
	 * A cache for prefix matching.
	 */
	private transient FastMatcher fPrefixFilter;

	/**
	 * A cache for suffix matching.
	 */
	private transient FastMatcher fSuffixFilter;

	/**
	 * A boolean indicating if the RegEx instance should consider case when matching regular
	 * expressions against a CharSequence. <b>true</b> (the default) makes matching case-sensitive.
	 * <b>false</b> means case does not matter.
	 */
	private boolean fCaseSensative = true;

	/**
	 * A boolean indicating if the fSuffixFilter should be used as an index into an increasing string,
	 * ie, to filter out all strings that don't contain fSuffixFilter as a subString. Otherwise
	 * fSuffixFilter must end the string.
	 */
	private transient boolean fUseAsIndexFilter;

	/**
	 * The specifier for the alternative following the first top level '|'.
	 */
	private transient RegExSpecifier fSubSpecifier;

	/**
	 * The compiled pattern, used when the fast filters cannot decide a match.
	 */
	private transient java.util.regex.Matcher fMatcher;

	/**
	 * Every String matches.
	 */
	private static final int kMatchAll = 7;
	/**
	 * Use String.equals() only.
	 */
	private static final int kUseEquals = 6;
	/**
	 * Use isSubsetOf() only.
	 */
	private static final int kUseSubsetOf = 5;
	/**
	 * Use ends() only.
	 */
	private static final int kUseEnds = 4;
	/**
	 * Use starts() only.
	 */
	private static final int kUseStarts = 3;
	/**
	 * Use Matcher lookingAt() eventually.
	 */
	private static final int kUseLookingAt = 2;
	/**
	 * Use Matcher find() eventually.
	 */
	private static final int kUseFind = 1;
	/**
	 * Use Matcher matches() eventually.
	 */
	private static final int kUseMatches = 0;
	/**
	 * Matches nothing by itself; only a sub specifier can produce a match.
	 */
	private static final int kMatchNone = -1;

	/**
	 * REs can be matched using Java Regex methods find(), matches() or lookingAt().
	 */
	private transient int fSearchMechanism = kUseMatches;

	/**
	 * flag to indicate fallback to legacy code
	 */
	private static boolean kUseLegacyMode = false;

	/**
	 * method to disable new FastPath algorithm and use legacy code for determining FastPath for a
	 * Regular Expression.
	 * 
	 * @param useLegacyMode
	 */
	public static void setUseLegacyMode(boolean useLegacyMode) {
		// Global switch. It affects only specifiers compiled after the call. Legacy mode compiles
		// the whole pattern and uses matches() with no fast filters.
		kUseLegacyMode = useLegacyMode;
	}

	/**
	 * A fast matcher for case & non-case sensitive Strings based on the CharSequence interface.
	 * 
	 */
	private final class FastMatcher {
		/**
		 * The preprocessed search String. Always pre-capitalized if fCaseSensative == <b>false</b>.
		 */
		private final char[] fBuffer;

		public FastMatcher(final String seq) {
			fBuffer = new char[seq.length()];
			seq.getChars(0, fBuffer.length, fBuffer, 0);
			// When case does not matter, only the search string is uppercased here. Comparisons
			// then uppercase just the input characters, so the buffer depends on fCaseSensative at
			// construction time.
			if (!fCaseSensative) {
				for (int index = 0; index < fBuffer.length; index++) {
					fBuffer[index] = Character.toUpperCase(fBuffer[index]);
				}
			}
		}

		/**
		 * A String.equals() implementation that does not require context (has case via fCaseSensative) or
		 * the expense of creating Pattern and Matcher instances.
		 * 
		 * @param str
		 *            The String to be matched.
		 * @return <b>true</b> if the passed string matches this matcher's regEx.
		 */
		public boolean equals(final CharSequence str) {
			if (fBuffer.length != str.length()) {
				return false;
			}
			if (fCaseSensative) {
				for (int index = fBuffer.length - 1; index >= 0; index--) {
					if (fBuffer[index] != str.charAt(index)) {
						return false;
					}
				}
				return true;
			}
			for (int index = fBuffer.length - 1; index >= 0; index--) {
				if (fBuffer[index] != Character.toUpperCase(str.charAt(index))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Tests whether the search String occurs anywhere in the passed CharSequence.
		 * 
		 * @param str
		 *            The CharSequence to be searched.
		 * @return <b>true</b> if str contains the search String of this matcher.
		 */
		public boolean isSubsetOf(final CharSequence str) {
			// Last start index at which the search string still fits. For input length 10 and a
			// buffer of 3 this is 7. fBuffer[0] is read up front, so the search string must be
			// non-empty.
			final int overlapLength = str.length() - fBuffer.length;
			final char startChar = fBuffer[0];

			int seqIdx = 0;
			seqLoop: while (true) {
				if (fCaseSensative) {
					// Search for first letter of subSet member. Start search after last found.
					do {
						if (seqIdx > overlapLength) {
							return false;
						}
					} while (startChar != str.charAt(seqIdx++));
				} else {
					do {
						if (seqIdx > overlapLength) {
							return false;
						}
					} while (startChar != Character.toUpperCase(str.charAt(seqIdx++)));
				}

				// seqIdx already points past the matched first character. For "abc" found at 4,
				// seqIdx is 5 and this is 7, so str[5] and str[6] are compared with 'b' and 'c'.
				final int endOfSearchString = seqIdx + fBuffer.length - 1;
				int valueIdx = 1; // already matched fBuffer[0]
				int remainingSeqIdx = seqIdx;
				if (fCaseSensative) {
					do {
						if (remainingSeqIdx >= endOfSearchString) {
							return true;
						}
					} while (fBuffer[valueIdx++] == str.charAt(remainingSeqIdx++));
				} else {
					while (remainingSeqIdx < endOfSearchString) {
						if (fBuffer[valueIdx++] != Character.toUpperCase(str.charAt(remainingSeqIdx++))) {
							continue seqLoop;
						}
					}
					return true;
				}
			}
		}

		/**
		 * A String.startsWith() implementation that does not require context (has case via
		 * fCaseSensative) or the expense of creating Pattern and Matcher instances.
		 * 
		 * @param str
		 *            The CharSequence to be searched.
		 * @return <b>true</b> if the passed charSequence starts with matches this matcher's regEx.
		 */
		public boolean starts(final CharSequence str) {
			if (fBuffer.length > str.length()) {
				return false;
			}
			if (fCaseSensative) {
				for (int index = fBuffer.length - 1; index >= 0; index--) {
					if (fBuffer[index] != str.charAt(index)) {
						return false;
					}
				}
				return true;
			}
			for (int index = fBuffer.length - 1; index >= 0; index--) {
				if (fBuffer[index] != Character.toUpperCase(str.charAt(index))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * A String.endsWith() implementation that does not require context (has case via fCaseSensative)
		 * or the expense of creating Pattern and Matcher instances.
		 * 
		 * @param str
		 *            The CharSequence to be searched.
		 * @return <b>true</b> if the passed charSequence ends with this matcher's search String.
		 */
		public boolean ends(final CharSequence str) {
			final int sequenceLenth = str.length();
			if (fBuffer.length > sequenceLenth) {
				return false;
			}
			// The input is compared backwards from its last character, aligned with the end of the
			// buffer.
			int bufIndex = fBuffer.length - 1;
			int seqIndex = sequenceLenth - 1;
			if (fCaseSensative) {
				for (; bufIndex >= 0; bufIndex--) {
					if (fBuffer[bufIndex] != str.charAt(seqIndex)) {
						return false;
					}
					seqIndex--;
				}
				return true;
			}
			for (; bufIndex >= 0; bufIndex--) {
				if (fBuffer[bufIndex] != Character.toUpperCase(str.charAt(seqIndex))) {
					return false;
				}
				seqIndex--;
			}
			return true;
		}
	}

	/**
	 * 
	 * @param regExpString
	 *            A Regular Expression string.
	 * @throws InvalidRegexException
	 *             if the given pattern string is invalid.
	 */
	protected RegExSpecifier(final String regExpString) throws InvalidRegexException {
		// Compiled eagerly, so an invalid pattern fails at construction.
		fPatternAsString = regExpString;
		compilePattern();
	}

	/**
	 * Required by Externalizable; the fields are filled in by readExternal.
	 */
	public RegExSpecifier() {
	}

	/**
	 * @param caseSensitive
	 *            <b>true</b> means {@link #matches(CharSequence)} is case senstive, <b>false</b> means it is
	 *            not.
	 */
	public void setCaseSensitive(final boolean caseSensitive) {
		fCaseSensative = caseSensitive;
		try {
			// Recompiled because the fast-matcher buffers and the Pattern flags are fixed at
			// compile time.
			compilePattern();
		} catch (InvalidRegexException e) {
			// RegEx has been checked for correctness. Cannot throw an exception.
			throw new UnexpectedExceptionError(e);
		}
	}

	private void compilePattern() throws InvalidRegexException {
		if (fPatternAsString == null || fPatternAsString.length() == 0) {
			fSearchMechanism = kMatchNone;
			return;
		}
		else if (fPatternAsString.equals(".*") || fPatternAsString.equals("(.*)")
				|| fPatternAsString.equals("(.*)\\|(.*)\\|(.*)")) {
			// Special case code makes these patterns match everything.
			fSearchMechanism = kMatchAll;
			return;
		}

		String patternCompileString = fPatternAsString;

		if (!RegExSpecifier.kUseLegacyMode) {
			patternCompileString = compilePatternEnhanced();
			// null means the search mechanism was fully decided without a regex, so fMatcher is
			// not created.
			if (patternCompileString == null) {
				return;
			}
		}
		try {
			final java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(patternCompileString,
					(fCaseSensative) ? 0 : (java.util.regex.Pattern.CASE_INSENSITIVE));
			// FIXME fix this Matcher creation. Not all REs need a Matcher instance.
			fMatcher = pattern.matcher(kEmptyBuffer);
		} catch (java.util.regex.PatternSyntaxException mpe) {
			fMatcher = null;
			// The Matcher is cleared before the exception is converted.
			throw new InvalidRegexException(mpe.getPattern(), mpe.getDescription());
		}

	}

	/**
	 * @return a Pattern string that can be used for creating a java.util.regex.Pattern, or
	 *         <code>null</code> if no Pattern is needed.
	 * @throws InvalidRegexException
	 */
	private String compilePatternEnhanced() throws InvalidRegexException {

		String patternString = fPatternAsString;

		// Strip one pair of enclosing parentheses only when the first ')' is the last character.
		// "(abc)" becomes "abc", but "(a)(b)" stays as it is because its first ')' is at index 2.
		if (patternString.charAt(0) == '(' && patternString.indexOf(')') == patternString.length() - 1
				&& patternString.charAt(1) != '?') {
			patternString = patternString.substring(1, patternString.length() - 1);
		}

		if (patternString.length() == 0) {
			fSearchMechanism = kMatchNone;
			return null;
		}

		// Split the pattern at the first top level '|'. Everything after it becomes a sub specifier.
		final int pipeLineIndex = firstTopLevelOR(patternString);
		// The right side is built recursively, so "a|b|c" becomes a chain of three specifiers.
		// matches() falls back along this chain.
		if (pipeLineIndex >= 0 && pipeLineIndex < patternString.length()) {
			fSubSpecifier = new RegExSpecifier(patternString.substring(pipeLineIndex + 1, patternString
			    .length()));
			if (!fCaseSensative) {
				fSubSpecifier.setCaseSensitive(false);
			}
			patternString = patternString.substring(0, pipeLineIndex);

			// Having constructed a subSpecifier we eliminate certain forms.
			if (fSubSpecifier.fSearchMechanism == kMatchNone) {
				fSubSpecifier = null;
			}
			else
			// one of the alternatives matches everything
			if (fSubSpecifier.fSearchMechanism == kMatchAll || patternString.equals(".*")
			    || patternString.equals("(.*)")) {
				fSubSpecifier = null;
				fSearchMechanism = kMatchAll;
				return null;
			}
			if (patternString.length() == 0) // Nothing before the '|'
			{
				fSearchMechanism = kMatchNone;
				return null;
			}
			// Parentheses are stripped again for the left alternative, so "(a)|b" leaves "a".
			if (patternString.charAt(0) == '(' && patternString.indexOf(')') == patternString.length() - 1) {
				patternString = patternString.substring(1, patternString.length() - 1);
			}
			if (patternString.length() == 0) {
				fSearchMechanism = kMatchNone;
				return null;
			}
		}

		//
		// At this point, all ORs have been removed. We can set fSearchMechanism by looking just at the
		// first subRE string.
		//

		// A pattern that starts and ends with .* can be matched with find(), one that only ends with .*
		// with lookingAt(). A pattern that ends with .* can still have a non-empty literal suffix
		// for indexOf() use, i.e., all matches will CONTAIN the literal suffix.
		//
		boolean startsWithDotStar = patternString.startsWith(".*") || patternString.startsWith("(.*)");
		final boolean endsInDotStar = patternString.endsWith(".*") || patternString.endsWith("(.*)");
		String patternCompilePattern;
		if (endsInDotStar) {
			int len = patternString.length();
			if (startsWithDotStar) {
				fSearchMechanism = kUseFind;
				// Remove the leading and trailing wildcard, whose widths are 4 for "(.*)" and 2
				// for ".*". For ".*foo.*" (length 7) this is substring(2, 5), giving "foo". The
				// specifier then becomes kUseSubsetOf.
				patternCompilePattern = patternString.substring(
						(patternString.charAt(0) == '(') ? 4 : 2, (patternString.charAt(len - 1) == ')') ? len - 4
								: len - 2);
				// A leading '?' left over from a reluctant ".*?" is dropped. ".*?foo.*" becomes
				// "?foo" and then "foo".
				if (patternCompilePattern.length() != 0 && patternCompilePattern.charAt(0) == '?') // reluctant .*?
				{
					patternCompilePattern = patternCompilePattern
					    .substring(1, patternCompilePattern.length());
				}
			}
			else {
				fSearchMechanism = kUseLookingAt;
				// The pattern only ends in a wildcard, so only the tail is cut. "abc.*" gives
				// "abc", which becomes kUseStarts below.
				patternCompilePattern = patternString.substring(0,
						(patternString.charAt(len - 1) == ')') ? len - 4 : len - 2);
			}

			// remove wrapping parens left over after the ".*" affixes were removed
			if (patternCompilePattern.length() != 0 && patternCompilePattern.charAt(0) == '('
			    && patternCompilePattern.indexOf(')') == patternCompilePattern.length() - 1) {
				patternCompilePattern = patternCompilePattern.substring(1, patternCompilePattern.length() - 1);
			}

			if (patternCompilePattern.length() == 0) {
				// has been something like (.*) or .* or (.*).* etc
				fSearchMechanism = kMatchAll;
				return null;
			}
		}
		else {
			patternCompilePattern = patternString;
		}

		// Test pattern for fSuffixFilter cache. We CAN generate a suffix for a match that starts with .*.
		// It is possible to look for simple end strings for such subRes.
		//

		// Find the content that we can use in a fallback indexOf search. We need to know if this is
		// sufficient to fail the entire pattern if a fast match fails. To do that we need to know if the
		// RE stopped before the end of the pattern & whether this includes content material that completed
		// the pattern as a whole.
		final int segStart = getLastNonReSegStart(patternCompilePattern);
		final int pLen = patternCompilePattern.length();

		// are there valid segments left to filter on at all
		if (segStart != pLen) {
			final String segment = getSegmentOfRE(patternCompilePattern.substring(segStart, pLen));

			fSuffixFilter = new FastMatcher(segment);

			// segStart 0 means the whole remaining pattern is literal. The fast matcher alone
			// decides the match and no Pattern is compiled.
			if (segStart == 0) {
				switch (fSearchMechanism) {
				case kUseFind:
					// if RE ends in wildcard, & the beginning wildcard was removed (because the whole thing
					// is a subset)
					fSearchMechanism = kUseSubsetOf;
					return null;
				case kUseLookingAt:
					// if RE starts with literal & ends in wildcard
					fSearchMechanism = kUseStarts;
					return null;
				default:
					// RE Generic literal
					fSearchMechanism = kUseEquals;
					return null;
				}
			}
			else
			// the literal suffix must occur somewhere in a match
			if (endsInDotStar) {
				fUseAsIndexFilter = true;
			}
			else if (startsWithDotStar) {
				// The literal starts right after the leading wildcard, as in ".*abc" where
				// segStart is 2. Only ends() is needed.
				final int firstIdxPastDotStar = (patternCompilePattern.charAt(0) == '(') ? 4 : 2;
				if (segStart == firstIdxPastDotStar) {
					fSearchMechanism = kUseEnds;
					return null;
				}
			}
		}

		// OK, presumably we have a pattern format that can be optimized. Most of them can be.
		//
		// Test pattern for fPrefixFilter cache.
		// Note that a pattern must not start with .* to create this filter.
		//
		if (!startsWithDotStar) {
			final String segment = getSegmentOfRE(patternCompilePattern);
			if (segment.length() > 0) {
				fPrefixFilter = new FastMatcher(segment);
			}
		}

		return patternCompilePattern;
	}

	/**
	 * This returns the current pattern string that this matcher is compiled for
	 * 
	 * @return the string pattern that this matcher is using
	 */
	protected String getPatternString() {
		return fPatternAsString;
	}

	/**
	 * Tests if a string matches this REs pattern.
	 * 
	 * @param str
	 *          The CharSequence to be matched.
	 * @return <b>true</b> if the passed CharString matches this matcher's regular expression.
	 */
	public boolean matches(final CharSequence str) {
		// Every fast path also consults the sub specifier. A miss only rules out this alternative,
		// not the whole pattern.
		switch (fSearchMechanism) {
		case kMatchAll:
			return true;
		case kMatchNone:
			return (fSubSpecifier != null && fSubSpecifier.matches(str));
		case kUseEquals:
			return (fSuffixFilter.equals(str) || (fSubSpecifier != null && fSubSpecifier.matches(str)));
		case kUseSubsetOf:
			return (fSuffixFilter.isSubsetOf(str) || (fSubSpecifier != null && fSubSpecifier
			    .matches(str)));
		case kUseEnds:
			return (fSuffixFilter.ends(str) || (fSubSpecifier != null && fSubSpecifier.matches(str)));
		case kUseStarts:
			return (fSuffixFilter.starts(str) || (fSubSpecifier != null && fSubSpecifier.matches(str)));
		default:
			//
			// Do cheap lexical fallback filters first!
			//
			if ((fPrefixFilter != null) && !fPrefixFilter.starts(str)) {
				return (fSubSpecifier != null && fSubSpecifier.matches(str));
			}

			//
			// Do cheap lexical post filter.
			//
			if (fSuffixFilter != null) {
				/*
				 * fSuffixFilter is either contained anywhere in a match (fUseAsIndexFilter) or ends it.
				 */
				if (fUseAsIndexFilter) {
					if (!fSuffixFilter.isSubsetOf(str)) {
						return fSubSpecifier != null && fSubSpecifier.matches(str);
					}
				}
				else if (!fSuffixFilter.ends(str)) {
					return (fSubSpecifier != null && fSubSpecifier.matches(str));
				}
			}
			if (fSubSpecifier != null && fSubSpecifier.matches(str)) {
				return true;
			}

			try {
				// One Matcher is shared by all callers, so reset and match must happen under the
				// same lock.
				synchronized (fMatcher) {
					fMatcher.reset(str);
					switch (fSearchMechanism) {
					case kUseFind:
						return fMatcher.find();
					case kUseLookingAt:
						return fMatcher.lookingAt();
					}
					return fMatcher.matches();
				}
			} catch (Exception e) {
				// Any failure switches this specifier to match everything from then on. Later
				// calls return true without logging.
				final ApplicationFeedback feedback = new ApplicationFeedback("RegEx", false);
				feedback.error(Messages.getString("RegExSpecifier.BadRegexError_Log", fPatternAsString,
                        str, e));
				feedback.debug("RegEx error stack", e);
				fSearchMechanism = kMatchAll;
				return true;
			}
		}
	}

	/**
	 * Returns the pattern string.
	 */
	@Override
	public String toString() {
		return getPatternString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes only the pattern. This is consistent with equals, because equal specifiers share
		// the pattern even though equals also compares case.
		return fPatternAsString.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RegExSpecifier)) {
			return false;
		}
		final RegExSpecifier other = (RegExSpecifier) o;
		if (other.fCaseSensative != this.fCaseSensative
		    || !other.fPatternAsString.equals(this.fPatternAsString)) {
			return false;
		}
		return true;
	}

	/**
	 * @param s
	 *          The String to be escaped to be a valid reg exp.
	 * @return the string that represents the reg exp.
	 */
	public static String escape(final String s) {
		return RegularExpressionBuilder.convertClearTextToRegExp(s);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public final void writeExternal(ObjectOutput out) throws IOException {
		// Only the pattern and case flag are written; the transient caches are rebuilt on read.
		out.writeObject(fPatternAsString);
		out.writeBoolean(fCaseSensative);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fPatternAsString = (String) in.readObject();
		fCaseSensative = in.readBoolean();
		try {
			// Rebuilds the transient filters and Matcher for the values just read.
			compilePattern();
		} catch (InvalidRegexException e) {
			// RegEx has been checked for correctness. Cannot throw an exception.
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * Return a contiguous segment of the regex string starting at position 0. Do not go past any
	 * special (unescaped) characters.
	 * 
	 * @param inputRE
	 *          The RE (a single pattern with no unquoted OR signals) that is to be searched.
	 * @return The literal segment at the start of the inputRE.
	 */
	private static String getSegmentOfRE(final String inputRE) {
		char curChar;
		final char[] characters = inputRE.toCharArray();
		final StringBuffer outputSeg = new StringBuffer(inputRE.length()); // Worst case length!
		boolean escaped = false;
		boolean inQuote = false;

		for (int index = 0; index < characters.length; index++) {
			curChar = characters[index];
			if (curChar == '\\' && !inQuote) {
				if (escaped) {
					// Two successive slashes are always interpreted as one literal in the original string
					outputSeg.append('\\');
					escaped = false;
				}
				else {
					escaped = !escaped;
				}
				continue;
			}

			// if currently in a quotation sequence (\Q...)
			if (inQuote) {
				// if \\E for next in, then treat current \ as regular char,
				// otherwise current \ is signalling termination of quotation
				if (curChar == '\\' && characters[index + 1] != '\\') {
					escaped = true;
				}
				else {
					if (curChar == 'E' && escaped) {
						inQuote = false;
					}
					else {
						// A slash inside the quotation that did not end it is kept as a literal.
						if (characters[index - 1] == '\\' && curChar != 'E') {
							outputSeg.append(characters[index - 1]);
						}
						outputSeg.append(curChar);
					}
					escaped = false;
				}
				continue; // keep looking for end of \Q\E
			}

			if (escaped) {
				if (curChar == 'Q') {
					inQuote = true;
					escaped = false;
					continue;
				}

				// An escaped letter or digit is a character class or back reference, not a
				// literal, so the segment ends before it.
				if (Character.isLetterOrDigit(curChar)) {
					break;
				}

				// An escaped special character is kept as a literal, so "a\.b" yields "a.b".
				outputSeg.append(curChar);
				escaped = false;
				continue;
			}

			switch (curChar) {
			case '^':
			case '$':
			case '[':
			case ']':
			case '(':
			case ')':
			case '.':
			case '}':
			case ',':
			case '+':
			case '&':
				// If we find a special character then we return the string up to that point.
				return outputSeg.toString();

			case '{':
			case '*':
			case '?':
				// If we find a quantifier that should apply to the last character then we can't include
				// it in the output.
				int curSegLength = outputSeg.length();
				if (curSegLength != 0) {
					outputSeg.deleteCharAt(curSegLength - 1);
				}
				return outputSeg.toString();

			case '|':
				// this function should never be called for a string that has a top level OR.
				Assertion.wilyAssert("RegExSpecifier: Found top level '|' char in RE processing");
				return kEmptyBuffer.toString();
			}

			// This handles all the normal characters not caught above.
			outputSeg.append(curChar);
		}
		return outputSeg.toString();
	}

	/**
	 * @param inputRE
	 *          The input regular expression String.
	 * @return The index of the first '|' outside of parentheses, ranges and quotations, or -1.
	 */
	private int firstTopLevelOR(final String inputRE) {
		char curChar;
		final char[] characters = inputRE.toCharArray();
		boolean escaped = false;
		boolean inQuote = false;
		int parenLevel = 0;
		int rangeLevel = 0;

		for (int index = 0; index < characters.length; index++) {
			curChar = characters[index];
			if (curChar == '\\') {
				if (inQuote) {
					escaped = true;
				}
				else {
					escaped = !escaped;
				}
			}
			else {
				// if currently in a quotation sequence (\Q...)
				if (inQuote) {
					if (curChar == 'E' && escaped) {
						// terminate quotation sequence
						inQuote = false;
					}
					escaped = false;
					// go to next character, already have determined that the current character
					// should be treated as a normal character in a quoted pattern
					continue;
				}

				if (escaped) {
					// Inside a range, \Q does not start a quotation.
					if (curChar == 'Q' && rangeLevel == 0) {
						inQuote = true;
						continue;
					}

					// An escaped letter or digit is a class or reference and does not affect
					// where the top-level '|' is.
					if (Character.isLetterOrDigit(curChar)) {
						// skip it like any other escaped character
						escaped = false;
						continue;
					}

					escaped = false;
					continue;
				}

				if (inQuote) {
					continue;
				}
				if (rangeLevel > 0) {
					if (curChar == '[') { // Range can be nested!
						rangeLevel++;
					}
					else {
						// A ']' directly after "[^" belongs to the range and does not close it.
						if (curChar == ']'
								&& (index < 2 || characters[index - 1] != '^' || characters[index - 2] != '[')) { // otherwise
																																													// confirm
																																													// that
							rangeLevel--; // the ']' is REALLY
																																													// the end of a
																																													// range!
						}
					}
				}
				else {
					switch (curChar) {
					case '(':
						parenLevel++;
						break;
					case ')':
						parenLevel--;
						break;
					case '|':
						if (parenLevel != 0) {
							break;
						}
						return index;
					case '[':
						rangeLevel++;
						break;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Compute the start index of the last valid input sequence. Skip escaped sequences and regular
	 * characters. Stop if an unescaped special character is encountered.
	 * 
	 * @param inputRE
	 *          The input regular expression String.
	 * @return The start index of the last valid input sequence.
	 */
	private static int getLastNonReSegStart(final String inputRE) {
		char curChar;
		final char[] characters = inputRE.toCharArray();
		final int inputRElen = inputRE.length();

		int index;

		reLoop: for (index = inputRE.length() - 1; index >= 0; index--) {
			curChar = characters[index];

			// Ordinary characters extend the literal suffix.
			if (kSpecialChars.indexOf(curChar) == -1 && curChar != '\\') {
				continue;
			}

			// Check for escaped chars and skip them if found
			if (index > 0 && characters[index - 1] == '\\' && (index <= 1 || characters[index - 2] != '\\')) {
				index--;
				continue;
			}

			// An unescaped '|' means the string has alternatives, so no common suffix exists.
			if (curChar == '|') {
				return inputRElen;
			}
			if (curChar == '\\' && index < inputRElen - 1) {
				int end = 0;
				switch (characters[index + 1]) {
				case '0':
					// octal escape
					end = Math.min(inputRElen, index + 5);
					index += 2;
					for (; index < end; index++) {
						final int digit = characters[index] - '0';
						if ((digit & ~7) != 0) {
							break;
						}
					}
					index--;
					break reLoop;
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					// back reference
					if (index < inputRElen - 2 && Character.isDigit(characters[index + 2])) {
						index++;
						break;
					}
					index++;
					break reLoop;
				case 'E': {
					// end of a quotation: skip back to its start
					final int qIndex = inputRE.indexOf("\\Q");
					if (qIndex != -1 && inputRE.indexOf("\\E", qIndex + 2) == index) {
						index = qIndex;
						continue reLoop;
					}
					index++;
					break reLoop;
				}
				case 'c':
					index += 2;
					break reLoop;
				case 'u':
					end = Math.min(inputRElen, index + 6);
					break;
				case 'x':
					end = Math.min(inputRE.length(), index + 4);
					break;
				default:
					if (!Character.isLetter(characters[index + 1])) {
						continue reLoop;
					}
					index++;
					break reLoop;
				}
				// skip the hexadecimal digits of the escape
				index += 2;
				for (; index < end; index++) {
					final char ch = characters[index];
					if (ch < '0' || ch > 'f' || ch > '9' && ch < 'A' || ch > 'F' && ch < 'a') {
						break;
					}
				}
				index--;
			}
			break;
		}
		// The literal suffix starts one past the stopping point. "a(b)cd" stops at ')' (index 3)
		// and returns 4, giving the suffix "cd".
		return index + 1;
	}
}
