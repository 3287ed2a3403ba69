/*
 * Maps a MIME-style type string to a supported description content type, and text/plain is the
 * only one.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.em.client.properties.Messages;

import java.util.EnumSet;
import java.util.Iterator;

public enum DescriptionContentType {
	
	TEXT_PLAIN("text/plain");
	
	private String fType;
	
	private DescriptionContentType() {}
	private DescriptionContentType(String type) {
		fType = type;
	}
	
	public static DescriptionContentType getDescriptionContentType(String type) throws IllegalArgumentException {
		// A null type defaults to TEXT_PLAIN; otherwise the match is exact and case-sensitive, so
		// "Text/Plain" falls through and throws IllegalArgumentException with the localized
		// message followed by the type.
		if ( type == null ) return TEXT_PLAIN;
		DescriptionContentType contentType; 
		for ( Iterator it = EnumSet.allOf(DescriptionContentType.class).iterator(); it.hasNext(); ) {
			contentType = (DescriptionContentType) it.next();
			if ( contentType.fType.equals(type) ) return contentType;
		}
		throw new IllegalArgumentException(Messages.getString("DescriptionContentType.UnknownTypeError_Log") + type); //$NON-NLS-1$
	}
	
	public String getType() {
		return fType;
	}
	
}
