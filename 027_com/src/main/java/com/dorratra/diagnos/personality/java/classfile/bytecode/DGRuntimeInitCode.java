package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class allows for runtime loading and initialization of
 * the Introscope Java Agent.
 */
public class DGRuntimeInitCode implements DGOpcodes, ByteCodeOperations {
  
  /**
   * Prepends a call to the trace class's static ProbeBuilderEntryPoint_initializeAgentShim,
   * passing this class's package-and-name string as its single argument.
   */
  public void insertApplicationInitializer(DGClass theClass, DGMethod initializerMethod, DGConstantPool constantPool, String traceClassName) throws DGClassModificationException, IOException
  {
    ByteArrayOutputStream initBaos = new ByteArrayOutputStream(20);
    DataOutputStream out = new DataOutputStream(initBaos);

    int cpiInitMethod = constantPool.addMethodReference(traceClassName, "ProbeBuilderEntryPoint_initializeAgentShim", "(Ljava/lang/String;)V");
    int cpiClassName = constantPool.addString(constantPool.addUtf(theClass.getClassName().getPackageAndNameString()));

    // ldc_w takes a two-byte index, so this still works when the string entry lands past index
    // 255.
    out.write(OPCODE_ldc_w);                                                    // Load a Java String as the parameter
    out.writeShort(cpiClassName);                                               // Index in constant pool
    out.write(OPCODE_invokestatic);                                             // Call the agent initializer in the trace class
    out.writeShort(cpiInitMethod);                                              // Index in the constant pool
    // Six bytes: two opcodes, each followed by a two-byte constant pool index.
    byte[] javaCode = initBaos.toByteArray();
      
    // The String is pushed and then consumed by the call, so one extra slot is enough.
    initializerMethod.getCode().bumpMaxStack(1);                                // make sure we are allowed to push one extra value on the stack
    initializerMethod.insertCode(javaCode, 1);                                  // last argument: offset of the insert

  }

}
