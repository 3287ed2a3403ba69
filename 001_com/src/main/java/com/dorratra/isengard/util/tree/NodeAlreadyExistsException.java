package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * @Title: NodeAlreadyExistsException.java
 *
 * @Description: Thrown when a node of the same name already exists in a directory.
 */
public class NodeAlreadyExistsException extends IsengardException {
	private static final long serialVersionUID = 7335466437262434227L;

	public NodeAlreadyExistsException() {
		super();
	}
}
