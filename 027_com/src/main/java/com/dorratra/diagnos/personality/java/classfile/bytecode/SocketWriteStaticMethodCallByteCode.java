/*
 * Emits bytecode loading local slot 0, then slot 1 (secondParam 1) or int slot 3 (secondParam 3),
 * then invokestatic on cpiMethod; other values load nothing extra, leaving stack count 1.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class SocketWriteStaticMethodCallByteCode extends DGByteCode {
	private int fMaxStackSlotsUsed = 1;
	
	public SocketWriteStaticMethodCallByteCode(int cpiMethod, int secondParam) throws IOException {
		write(0x2A); //aload_0
		switch (secondParam) {
		case 1: write(0x2B); //aload_1
				++fMaxStackSlotsUsed;
				break;
		case 3: write(0x1D); //iload_3
				++fMaxStackSlotsUsed;
				break;
		}
		write(0xB8); //invokestatic
		writeShort(cpiMethod);
	}

	@Override
	public int getMaxStackSlotsUsed() {
		return fMaxStackSlotsUsed;
	}
}
