/*
 * Holds one class-file field entry: access flags, constant-pool indices of the name and
 * descriptor, and the attribute table. One constructor reads the entry from a stream, and the
 * other adds the name and descriptor strings to a pool for a new field. write emits the same
 * layout, and the name and type are looked up in the pool on demand.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttributes;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class
	DGField
	implements
		DGClassConstants,
		Cloneable {

	protected int fAccessFlags;
	protected int fCPI_name;
	protected int fCPI_descriptor;
	protected DGAttributes fAttributes;

	protected DGConstantPool fConstantPool;
	protected final ICompilerLog fLog;

	public
		DGField(
				DGConstantPool cp,
				DataInputStream in,
				ICompilerLog log)
			throws
				DGClassLoadingException,
				IOException {

		fConstantPool = cp;
		fLog = log;
		// Entries are read in class-file order: access flags, name index, descriptor index, then
		// attributes; write must keep this order.
		fAccessFlags = in.readUnsignedShort();
		fCPI_name = in.readUnsignedShort();
		fCPI_descriptor = in.readUnsignedShort();
		fAttributes = new DGAttributes(fConstantPool, in, log);
	}

	public
		DGField(
				DGConstantPool cp,
				String fieldName,
				String fieldDesc,
				int accessFlags)
			throws
				DGClassModificationException {

		fConstantPool = cp;
		// Fields built in code keep no log.
		fLog = null;
		fAccessFlags = accessFlags;
		fCPI_name = fConstantPool.addUtf(fieldName);
		fCPI_descriptor = fConstantPool.addUtf(fieldDesc);
		fAttributes = new DGAttributes(cp);
	}

	public
		DGConstantPool
		getConstantPool() {

		return fConstantPool;
	}

	public
		String
		getName() {

		return fConstantPool.getUtf(fCPI_name);
	}

	public
		DGAttributes
		getAttributes() {

		return fAttributes;
	}

	public
		String
		getTypeDescriptor() {

		return fConstantPool.getUtf(fCPI_descriptor);
	}

	public
		void
		write(
				DataOutputStream out)
			throws
				IOException {

		out.writeShort(fAccessFlags);
		out.writeShort(fCPI_name);
		out.writeShort(fCPI_descriptor);
		fAttributes.write(out);
	}

	public
		int
		getAccessFlags() {

		return fAccessFlags;
	}

	public
		boolean
		isStatic() {

		// 0x0008 is ACC_STATIC in class-file access flags.
		if((fAccessFlags & 0x0008) != 0)
			return true;

		return false;
	}

	/**
	 * Replaces private or protected access with public access.
	 */
	public
		void
		makePublic() {

		// Flags that already have ACC_PUBLIC (0x0001) are left alone. Otherwise ACC_PRIVATE
		// (0x0002), or failing that ACC_PROTECTED (0x0004), is cleared and ACC_PUBLIC is set. For
		// example, 0x000A (private static) becomes 0x0008 and then 0x0009.
		if((fAccessFlags & 0x0001) == 0) {

			if((fAccessFlags & 0x0002) != 0)
				fAccessFlags ^= 0x0002;
			else if((fAccessFlags & 0x0004) != 0)
				fAccessFlags ^= 0x0004;

			fAccessFlags |= 0x0001;
		}
	}
}
