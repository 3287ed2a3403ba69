/*
 * Splits a name on '|' and checks that it has exactly four usable segments: domain, host, process
 * and agent. Every constructor except the no-argument one calls validate and throws
 * BadlyFormedNameException on the first problem found. The segment index constants here are the
 * positions AgentName uses to read each part.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class AgentNameParser extends StringParser {
	private static final long serialVersionUID = 5629842145261737403L;
	static final int kDomainSegmentIndex = 0;
	static final int kHostSegmentIndex = 1;
	static final int kProcessSegmentIndex = 2;
	static final int kAgentNameSegmentIndex = 3;	
	public static final int kSegmentCount = 4;
	
	public AgentNameParser(String fullName) throws BadlyFormedNameException {
		super('|', fullName);
		validate();
	}

	public AgentNameParser(String[] segments) throws BadlyFormedNameException {
		super('|', segments);
		validate();
	}

	public AgentNameParser(String[] segments, int startIndex, int count) throws BadlyFormedNameException {
		super('|', segments, startIndex, count);
		validate();
	}	
	
	/**
	 * Skips validation. smartReadExternalAgentNameParser fills the parser, and
	 * AgentName.readResolve later revalidates it when the name is not yet cached.
	 */
	public AgentNameParser() {
		// used when reading a parser from a stream
	}

	/**
	 * Validate that the name is okay (4 non empty segments without separator or colon characters)
	 */
	private void validate() throws BadlyFormedNameException {
		// Example: "D|H|P" has three segments and fails here, before any segment is checked.
		if (getSegmentCount() != kSegmentCount) {
			ILocalizableMessage message = new FormattedLocalizableMessage("Agent_Name_Is_Badly_Formed", getEntireString(), false);
			throw new BadlyFormedNameException("wrong number of segments in: " + getEntireString(), message);
		}
		// Stops at the first bad segment, so only that segment's problem is reported.
		for (int i = 0; i < kSegmentCount; i++) {
			String segment = getSegment(i);
			validateSegment(segment);
		}
	}

	private void validateSegment(String segment) throws BadlyFormedNameException {
		if (segment == null) {
			ILocalizableMessage message = new FormattedLocalizableMessage("Agent_Name_Is_Badly_Formed", getEntireString(), false);
			throw new BadlyFormedNameException("null segment in: " + getEntireString(), message);
		}
		if (segment.length() == 0) {
			ILocalizableMessage message = new FormattedLocalizableMessage("Agent_Name_Is_Badly_Formed", getEntireString(), false);
			throw new BadlyFormedNameException("empty segment in: " + getEntireString(), message);
		}
		// A split string cannot yield a '|', so this check matters for the array constructors,
		// whose segments are taken as given.
		if (segment.indexOf("|") != -1) {
			ILocalizableMessage message = new FormattedLocalizableMessage("Agent_Name_Is_Badly_Formed", getEntireString(), false);
			throw new BadlyFormedNameException("illegal character in: " + getEntireString(), message);
		}
		if (segment.indexOf(':') != -1) {
			ILocalizableMessage message = new FormattedLocalizableMessage("Agent_Name_Is_Badly_Formed", getEntireString(), false);
			throw new BadlyFormedNameException("illegal character in: " + getEntireString(), message);
		}
	}
	
	public final void smartWriteExternal(ObjectOutput out) throws IOException {
		super.smartWriteExternal(out);
	}

	public static AgentNameParser smartReadExternalAgentNameParser(ObjectInput in)
	        throws IOException, ClassNotFoundException {
		// The bare constructor is used so the stream contents, not a string argument, set the
		// segments.
		AgentNameParser parser = new AgentNameParser();
		parser.readExternal(in);
		return parser;
	}	
}
