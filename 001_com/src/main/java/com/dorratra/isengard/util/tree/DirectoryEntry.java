package com.dorratra.isengard.util.tree;

import java.io.Externalizable;

/**
 * @Title: DirectoryEntry.java
 *
 * @Description: The data held at a node of a directory tree.
 */
public interface DirectoryEntry extends Externalizable {
}
