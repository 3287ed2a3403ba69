/*
 * Represents a method-handle constant-pool entry: a one-byte reference kind and a two-byte pool
 * index, read and written in that order after the tag. validate uses the reference kind to choose
 * which pool entry type the index must point to, then passes the index and that type to the pool's
 * validateType. Any failure from that call comes out of validate as a DGClassLoadingException.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGMethodHandleConstant extends DGConstant
{
	protected DGMethodHandleConstant(DGConstantPool constantPool, int tag) {
		super(constantPool, tag);		
	}


	public DGMethodHandleConstant(DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, 15);
		
		fReferenceKind = in.readUnsignedByte();
		fCPI_referenceIndex = in.readUnsignedShort();
	}

	public void validate() throws DGClassLoadingException {
		
		// Kinds 1 to 4 require type 9, kinds 5 and 8 require type 10, and kind 9 requires type 11.
		// Any kind outside 1 to 9, such as 0 or 12, passes with no check at all.
		switch(fReferenceKind) {
				// Fields
			case 1:
			case 2:
			case 3:
			case 4:
				fPool.validateType(fCPI_referenceIndex, 9);
				break;

			// Methods
			case 5:			//(class, method name, signature)
			case 8:			//[<init>], (class, <init>, ())
				fPool.validateType(fCPI_referenceIndex, 10);
				break;
			case 6:
			case 7:			// from class file version 52 an interface method is allowed as well
				// The accepted type depends on the owning class's major version. For a version 52
				// class with kind 6, either type 10 or type 11 passes; for version 51, only type
				// 10 passes.
				int CFVersion = fPool.getDGClass().getMajorVersion();
				if(CFVersion >= 52)
					fPool.validateType(fCPI_referenceIndex, new int[] { 10, 11 });
				else
					fPool.validateType(fCPI_referenceIndex, 10);
				break;
				
			// Interface
			case 9:			// (class, method name, signature) on an interface
				fPool.validateType(fCPI_referenceIndex, 11);
				break;
			default:
				// Other reference kinds are not validated
				break;
		}
		
	}

	public String toString() {
		return "# " + fIndex + ": Kind = CONSTANT_MethodHandle (" + fTag + ")\n" +
		"\treference_kind = " + this.fReferenceKind +
		"\treference_index = " + this.fCPI_referenceIndex;
	}	
	
    public void write( DataOutputStream out )
		throws IOException
	{
		out.writeByte( fTag );
		out.writeByte(this.fReferenceKind);
		out.writeShort(this.fCPI_referenceIndex);
	}

	private int fReferenceKind;
	private int fCPI_referenceIndex;
	
}
