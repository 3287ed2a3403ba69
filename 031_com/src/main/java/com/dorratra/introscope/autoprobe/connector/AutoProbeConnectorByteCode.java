/*
 * Emits the bytecode that calls the given static method, whose signature is kStaticMethodType.
 * When that method returns non-null, the code stores the result into the caller's byte array,
 * offset and length locals. The constructor first adds the needed constant-pool entries to the
 * parent class. It then pushes the two constants and six locals, invokes the method, and branches
 * over the result handler when the result is null.
 */
package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public final class AutoProbeConnectorByteCode extends DGByteCode {
    
    public AutoProbeConnectorByteCode(final String staticMethodClassName,
            final String staticMethodName, final DGClass parent, final String jvmIdentity, final long classLoaderCheckSum)
            throws DGClassModificationException, IOException {
        // The indices come from parent's constant pool, so the emitted code is valid only inside
        // that class.
        int cpiStaticMethod = parent.getConstantPool()
                .addMethodReferenceIfNecessary(staticMethodClassName,
                        staticMethodName, kStaticMethodType);
        int cpiJVMIdentity = parent.getConstantPool()
                .addStringIfNecessary(jvmIdentity);
        int cpiClassLoaderDigest = parent.getConstantPool().addLong(classLoaderCheckSum);
        
        // write out the jvmIdentity to stack
        write_ldc(cpiJVMIdentity);
        // write out the classLoaderCheckSum to stack
        write_ldc2(cpiClassLoaderDigest);
        // load the parameters for the method
        this.write_aload(0);
        // Together with slot 0 just above, the caller's locals 0 to 5 must hold the class loader,
        // class name, byte array, offset, length and protection domain, in the order the
        // descriptor lists them after the String and the long.
        this.write_aload(1);
        this.write_aload(2);
        this.write_iload(3);
        this.write_iload(4);
        this.write_aload(5);
        // call the method (invokestatic)
        this.write(0xb8);
        this.writeShort(cpiStaticMethod);
        // a non-null result replaces the bytes, offset and length locals
        ResultHandlerByteCode resultHandler = new ResultHandlerByteCode();
        resultHandler.write(89);
        resultHandler.write_astore(2); // bytes = result
        resultHandler.write(190);
        resultHandler.write_istore(4); // length = result.length
        resultHandler.write_iconst(0);
        resultHandler.write_istore(3); // offset = 0
        resultHandler.write(1);
        // fall through
        
        this.write(89);
        // The branch offset is the size of the ifnull instruction plus the handler's length, so a
        // null result skips the handler and a non-null result runs it, and both paths reach the
        // same final instruction.
        this.write_ifnull(this.getsize_ifnull() + resultHandler.getLength());
        this.write(resultHandler);
        this.write(87);
    }
    
    /**
     * Nine slots at the call: the String takes 1, the long 2, the four reference locals 4 and the
     * two int locals 2.
     */
    @Override
    public int getMaxStackSlotsUsed() {
        return 9;
    }
    
    private static final String kStaticMethodType =
            "(Ljava/lang/String;JLjava/lang/ClassLoader;Ljava/lang/String;[BIILjava/security/ProtectionDomain;)[B";
    
    /**
     * Serves as a byte buffer whose length sets the null-branch offset before its bytes are copied
     * into the outer sequence.
     */
    private static class ResultHandlerByteCode extends DGByteCode {
        public int getMaxStackSlotsUsed() {
            // should never be called
            Assertion.unimplemented();
            return 0;
        }
    }
}
