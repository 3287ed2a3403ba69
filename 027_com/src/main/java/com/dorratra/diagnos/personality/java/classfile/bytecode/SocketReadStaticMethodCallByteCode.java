/*
 * Emits bytecode that loads local slot 0 and calls, via invokestatic, the method whose
 * constant-pool index follows as two bytes.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class SocketReadStaticMethodCallByteCode extends DGByteCode {
	private final int fMaxStackSlotsUsed = 2;
	
	public SocketReadStaticMethodCallByteCode(int cpiMethod) throws IOException {
		write(0x2A); //aload_0
		write(0xB8); //invokestatic
		writeShort(cpiMethod);
	}

	@Override
	public int getMaxStackSlotsUsed() {
		return fMaxStackSlotsUsed;
	}
}
