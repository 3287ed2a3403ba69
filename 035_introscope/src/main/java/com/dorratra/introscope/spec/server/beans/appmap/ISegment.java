package com.dorratra.introscope.spec.server.beans.appmap;

/**
 * A path segment expressed as a regular expression, combined with other
 * ISegments to build enterprise component specifiers.
 * 
 * @see AEnterpriseComponentSpecifier
 */
public interface ISegment {

	/** 
	 * @return a regular expression string for this path segment
	 */
	public String getSegmentRegex();
}
