/*
 * Control message that names a post office that was removed. The no-argument constructor, used for
 * serialization, leaves the post office null until deserialized, and toString prints the
 * specifier.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AControlMessage;

public class PostOfficeRemovedMessage extends AControlMessage {

	private static final long serialVersionUID = 1902577718799193900L;
	private PostOfficeSpecifier fPostOffice;

	public PostOfficeRemovedMessage() {
		// for serialization
	}
	public PostOfficeRemovedMessage(PostOfficeSpecifier po) {
		fPostOffice = po;
	}
	
	public PostOfficeSpecifier getPostOffice() {
		return fPostOffice;
	}
	
	@Override
	public String toString() {
		return super.toString() + " PostOfficeRemovedMessage: {" + fPostOffice + "}";
	}
	
}
