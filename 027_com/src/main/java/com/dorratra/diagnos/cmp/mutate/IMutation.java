/*
 * A change applied by calling mutate(), which may fail with DGClassModificationException or
 * IOException.
 */
package com.dorratra.diagnos.cmp.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;

import java.io.IOException;

public interface IMutation {
	static final IMutation[] kZeroLengthArray = new IMutation[0];

	public void mutate() throws DGClassModificationException, IOException;

}
