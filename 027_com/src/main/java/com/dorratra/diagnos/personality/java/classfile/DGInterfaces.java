/*
 * Holds a class file's interfaces table as constant-pool indices plus the resolved class-name
 * strings. It is either read from a stream, as a count followed by that many indices, or built
 * from names that are added to the constant pool. Either way, each name is also turned into a
 * settings key through CompilerSettingsUtility. write emits the indices in the same
 * count-then-indices layout, while the lookups use the cached strings.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.personality.java.classfile.constants.DGClassConstant;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class
	DGInterfaces {

	private DGConstantPool fConstantPool;
	private int[] fCPI_interfaces;
	private final String[] fCachedInterfaces;
	private final String[] fPossibleKeys;

	public
		DGInterfaces(
				DGConstantPool constantPool,
				DataInputStream in)
			throws
				IOException {

		fConstantPool = constantPool;

		int count = in.readUnsignedShort();

		fCPI_interfaces = new int[count];
		fCachedInterfaces = new String[count];

		String[] fetchedKeys = new String[count];

		boolean succeded = true;

		for(int i = 0; i < count; ++i) {

			fCPI_interfaces[i] = in.readUnsignedShort();

			// Each index must refer to a class constant; otherwise the cast throws
			// ClassCastException.
			DGClassConstant impl = (DGClassConstant)fConstantPool.getConstant(fCPI_interfaces[i]);

			fCachedInterfaces[i] = impl.getClassNameString();

			try {

				fetchedKeys[i] = CompilerSettingsUtility.getKeyFromString(ClassName.getClassName(fCachedInterfaces[i]).getPackageAndNameString());

			} catch(InvalidClassNameException e) {

				// One unparsable name discards every key: the loop still fills the remaining
				// indices and names, but fPossibleKeys ends up null.
				succeded = false;
				continue;
			}

		}

		if(!succeded)
			fPossibleKeys = null;
		else
			fPossibleKeys = fetchedKeys;
	}

	public
		DGInterfaces(
				DGConstantPool constantPool,
				String[] interfaces)
			throws
				DGClassModificationException {

		fConstantPool = constantPool;

		// A null array gives empty tables and an empty key array, not a null one.
		if(interfaces == null) {

			fCPI_interfaces = new int[0];
			fCachedInterfaces = new String[0];
			fPossibleKeys = new String[0];
			return;

		} else {

			fCPI_interfaces = new int[interfaces.length];
			fCachedInterfaces = new String[interfaces.length];

			String[] fetchedKeys = new String[interfaces.length];

			boolean succeded = true;

			for(int i = 0; i < interfaces.length; ++i) {

				fCPI_interfaces[i] = fConstantPool.addClassReference(interfaces[i]);

				DGClassConstant impl = (DGClassConstant)fConstantPool.getConstant(fCPI_interfaces[i]);

				fCachedInterfaces[i] = impl.getClassNameString();

				try {

					fetchedKeys[i] = CompilerSettingsUtility.getKeyFromString(ClassName.getClassName(fCachedInterfaces[i]).getPackageAndNameString());

				} catch(InvalidClassNameException e) {

					succeded = false;
					continue;
				}

			}

			if(!succeded)
				fPossibleKeys = null;
			else
				fPossibleKeys = fetchedKeys;
		}
	}

	public
		String[]
		getInterfaceNames() {

		// Returns a copy, so callers cannot change the cached names.
		String[] results = new String[fCachedInterfaces.length];

		for(int i = 0; i < fCachedInterfaces.length; ++i)
			results[i] = fCachedInterfaces[i];

		return results;
	}

	public
		boolean
		inheritsFrom(
				String interfaceName) {

		for(int i = 0; i < fCachedInterfaces.length; ++i) {

			// Exact string comparison against the names as the class constants report them.
			if(fCachedInterfaces[i].equals(interfaceName)) {

				return true;
			}
		}

		return false;
	}

	public
		void
		write(
				DataOutputStream out)
			throws
				IOException {

		// The count goes first as an unsigned short, matching what the stream constructor reads.
		out.writeShort(fCPI_interfaces.length);

		for(int i = 0; i < fCPI_interfaces.length; ++i) {

			out.writeShort(fCPI_interfaces[i]);
		}
	}

	/**
	 * Returns the settings keys of the interfaces, or null if an
	 * interface name could not be parsed.
	 */
	public
		String[]
		getPossibleKeys() {

		return fPossibleKeys;
	}
}
