/*
 * Emits a static call to the agent entry method named in the descriptor, which takes an Object and
 * seven Strings. The code optionally loads an object from a local, then pushes as string constants
 * the instrumented class name, method name and descriptor, the noticing class name, the event type
 * and two extra info strings. Each string is added to the constant pool through the code's pool.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.java.ClassName;

import java.io.IOException;

public class NoticeEventByteCode extends DGByteCode
{
  public NoticeEventByteCode(DGCode code, String eventType, String extraEventInfo, String extraEventInfo2, ClassName agentEntryClass, ClassName eventNoticingClass) throws IOException, DGClassModificationException
  {
    // Passes -1 as the local, which makes the other constructor emit no object load.
    this(code, eventType, extraEventInfo, extraEventInfo2, agentEntryClass, eventNoticingClass, -1);
  }
  
  public NoticeEventByteCode(DGCode code, String eventType, String extraEventInfo, String extraEventInfo2, ClassName agentEntryClass, ClassName eventNoticingClass, int localVarOfObject) throws IOException, DGClassModificationException
  {
    DGConstantPool constantPool = code.getConstantPool();

    // The object load comes first so that it lies below the seven strings on the stack.
    if (localVarOfObject != -1)
      write_aload(localVarOfObject);

    write_ldc(constantPool.addStringIfNecessary(code.getMethod().getDGClass().getClassName().getPackageAndNameString()));
    write_ldc(constantPool.addStringIfNecessary(code.getMethod().getName()));
    write_ldc(constantPool.addStringIfNecessary(code.getMethod().getTypeDescriptor()));
    
    // Turns a slash-separated name into dotted form, so a/b/C is passed as a.b.C.
    write_ldc(constantPool.addStringIfNecessary(eventNoticingClass.toString().replace('/','.')));
    write_ldc(constantPool.addStringIfNecessary(eventType));
    write_ldc(constantPool.addStringIfNecessary(extraEventInfo));
    write_ldc(constantPool.addStringIfNecessary(extraEventInfo2));
      
    write(OPCODE_invokestatic);                                           // Call the agent entry point.

    // The method reference uses the string form of agentEntryClass as its class.
    writeShort(constantPool.addMethodReferenceIfNecessary(agentEntryClass.toString(),  // Agent class
                                                          "ProbeBuilderEntryPoint_noticeEvent",                                   // Agent method
                                                          "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"));  // Agent signature
  }
  
  public int getMaxStackSlotsUsed()
  {
    // Eight slots: the object plus seven strings.
    return 8;
  }
}
