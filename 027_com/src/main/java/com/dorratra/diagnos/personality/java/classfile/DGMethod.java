/*
 * Models one method of a class file on top of the name, descriptor, flags and attributes that the
 * DGField superclass parses or builds. It adds a name-with-descriptor and links any Code attribute
 * back to this method. Query methods classify the method from its access flags, name and
 * attributes. Mutators check for code and then pass the work to the DGCode object, often after
 * splitting a "class.method(descriptor)" string or adding entries to the constant pool that the
 * class model shares. The second constructor sets neither the owning class nor code; only setCode
 * later gives it code.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidClassFileException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidDescriptorException;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGExceptionsAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.IAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGOpcodes;
import com.dorratra.diagnos.personality.java.classfile.bytecode.SocketReadStaticMethodCallByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.SocketWriteStaticMethodCallByteCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.diagnos.personality.java.tracer.IJavaMethodTracerInstance;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DGMethod extends DGField implements DGOpcodes, IModeledMethod {
	/**
	 * Reads the shared field layout from the stream through the superclass, then builds the method
	 * name from name plus descriptor. A descriptor the library rejects is reported as
	 * DGInvalidClassFileException, which stops loading the class.
	 */
	public DGMethod(DGConstantPool cp, DataInputStream in, ICompilerLog log, DGClass cls) 
							throws DGClassLoadingException, IOException {
		super(cp, in, log);
		
		try {
			fMethodName = MethodName.getMethodNameWithDescriptor
								(getName() + getTypeDescriptor());
		} catch (ClassFileException e) {
			throw new DGInvalidClassFileException();
		}

		fClass = cls;

		// Only a method with a Code attribute gets fCode; under the JVM format, abstract and
		// native methods have none. The null checks in the mutators below rely on this.
		if (fAttributes.hasCodeAttribute()) {
			DGCode code = fAttributes.getCodeAttribute();
			code.setMethod(this);
			fCode = code;
		}

		// Call sites are logged only when dynamic instrumentation logging is on; a method without
		// code logs a null list. A failure while scanning invocations is reported as an invalid
		// class file.
		if (log.ICompilerLog_isLogDynamicInstrEnabled()) {
			try {
				List invocation = null;
				if (fCode != null) invocation = fCode.getInvocations();
				log.ICompilerLog_logMethodCalls(this, invocation);
			} catch (DGClassModificationException e) { throw new DGInvalidClassFileException(); }
		}
	}
	
	/**
	 * Builds a method that was not read from a file: fClass and fCode stay null, so getDGClass
	 * returns null and the code-based mutators do nothing until setCode runs.
	 */
	public DGMethod(DGConstantPool cp, String fieldName, String fieldDesc, int accessFlags) 
											throws DGClassModificationException {
		super(cp, fieldName, fieldDesc, accessFlags);

		try {
			fMethodName = MethodName.getMethodNameWithDescriptor(getName() + getTypeDescriptor());
		} catch (ClassFileException e) {
			throw new DGClassModificationException();
		}
	}
	

	@Override
	public IModeledClass getModeledClass() {
		return getDGClass();
	}
	
	@Override
	public IMethodName getMethodName() {
		return fMethodName;
	}

	@Override
	public IMethodSignature getSignature() {
		return fMethodName.getSignature();
	}

	//
	//  IMethod calls
	//
	@Override
	public boolean isInstanceConstructor()
	{
		// Needs code, the name "<init>" and a void return; for example "(I)V" parses to return
		// type V. A descriptor that fails to parse gives false.
		ClassFileFieldDescriptor returnType = null;
		try {
			returnType= new ClassFileMethodDescriptor(getTypeDescriptor()).getReturnType();
		} catch (InvalidMethodDescriptorException e) {
			// Should never get here, but otherwise this indicates failure
			return false;
		}
		return (getCode() != null && getName().equals("<init>") && returnType != null && returnType.isVoid());
	}
	
	@Override
	public boolean isClassConstructor() {
		return getName().equals("<clinit>");
	}
	
	/**
	 * Example: flags 0x0009 (public static) & 8 = 8, so true; 0x0001 gives 0 and false.
	 */
	@Override
	public boolean isStatic() {
		// 0x0008 = ACC_STATIC
		return (getAccessFlags() & 8) != 0;
	}
	
	@Override
	public boolean isComplex()
	{
		return isComplex(false);
	}

	// Restricted (private/protected) methods count only when considerRestrictedMethods is set.
	@Override
	public boolean isComplex(boolean considerRestrictedMethods)
	{
		// Requires code that DGCode judges complex, a visible access level, a name other than
		// "<init>" or "<clinit>", and no Synthetic attribute. Example: flags 0x0002 (private) pass
		// only when considerRestrictedMethods is true.
		return ((getCode() != null) 
					&& getCode().isComplex()
					&& (considerRestrictedMethods || isPublicOrPackage(getAccessFlags()))
					&& !getName().equals("<init>") 	// Never instrument constructors
					&& !getName().equals("<clinit>") 
					&& !getAttributes().hasAttributeNamed("Synthetic"));	
	}

	// A method is remote if it declares java.rmi.RemoteException
	@Override
	public boolean isRemote()
	{
		// With no Exceptions attribute the method cannot be remote, so the result is false.
		DGExceptionsAttribute exceptions = getExceptions();
		if (exceptions != null) {
			return exceptions.contains(kRemoteException);
		}
		return false;
	}

	/**
	 * Example: 0x0001 gives true, 0x0000 gives true through isPackage, 0x0004 (protected) gives
	 * false.
	 */
	private static boolean isPublicOrPackage(int accessFlags) {
		// 0x0001 = ACC_PUBLIC
		if (	((accessFlags & 1) != 0) ||
				isPackage(accessFlags)	) {
			return true;
		}
		return false;
	}
	
	/**
	 * Example: 0x0010 (final only) has none of bits 1, 2 and 4 set, so it counts as package
	 * access.
	 */
	private static boolean isPackage(int accessFlags) {
		// neither ACC_PUBLIC, ACC_PRIVATE nor ACC_PROTECTED
		if (	((accessFlags & 1) == 0) &&
				((accessFlags & 2) == 0) &&
				((accessFlags & 4) == 0) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Name and descriptor must match exactly and both the public and static bits must be set:
	 * 0x0009 passes, 0x0001 fails.
	 */
	@Override
	public boolean isEntryPoint()
	{
		// public static void main(String[])
		if (	getName().equals(kMainMethodName) && 
				getTypeDescriptor().equals(kMainMethodDescriptor) && 
				(getAccessFlags() & 1) != 0 && 
				(getAccessFlags() & 8) != 0 ) 
		{
			return true;
		}
		return false;
	}
	
	
	public IClassMutator getClassMutator(){
		return fClass;
	}
	/*
	 * End IMethod calls
	 */
		
	public DGExceptionsAttribute getExceptions() {
		return fAttributes.getExceptionsAttribute();
	}
	
	public DGClass getDGClass() {
		return fClass;
	}
		
	public DGCode getCode() {
		return fCode;
	}
	
	/**
	 * Any failure, including a NullPointerException when the method has no code, is logged and
	 * replaced by a new empty list, so callers never get an exception or null.
	 */
	public List getInvocations() {
		try {
			return getCode().getInvocations();
		} catch (DGClassModificationException e) {
			fLog.ICompilerLog_logException(e);
		} catch (Throwable t) {
			fLog.ICompilerLog_logException(t);
		}
		return new ArrayList();
	}
	
	/**
	 * Adds the "Code" UTF entry to the pool, builds a DGCode from the raw bytes and limits,
	 * appends it to the attributes and makes it this method's code.
	 */
	public void setCode(byte[] javaCode, int maxStack, int maxLocals) 
												throws DGClassModificationException
	{
		int cpiName = fConstantPool.addUtf("Code");
		fCode = new DGCode(fConstantPool, cpiName, "Code", maxStack, maxLocals, javaCode);
		fAttributes.addAttribute(fCode);		
	}

    public void widenJumpOffsets(int minOffsetToWiden) 
    										throws DGClassModificationException 
    {
 		if (fCode != null)
			fCode.widenJumpOffsets(minOffsetToWiden);
    }

	public void substituteClassAllocation(Integer[] cpiClassArray, int cpiSubstituteClass) 
						throws DGClassModificationException 
	{
		if (fCode != null)
			fCode.substituteClassAllocation(cpiClassArray, cpiSubstituteClass);
	}

	// substituteMethod has the form "class.method(descriptor)"
	public void substituteObjrefResult(String substituteMethod) 
									throws DGClassModificationException, IOException {
		// Example: "a.b.Agent.wrap(Ljava/lang/Object;)Ljava/lang/Object;" splits at the last '.'
		// into class "a.b.Agent", then at '(' into name "wrap" and descriptor
		// "(Ljava/lang/Object;)Ljava/lang/Object;". Using the last '.' keeps dots in the class
		// name with the class.
		if (fCode != null) {
			int separator = substituteMethod.lastIndexOf('.');
			String className = substituteMethod.substring(0, separator);
			String methodNameAndDescriptor = substituteMethod.substring(separator + 1);
			separator = methodNameAndDescriptor.indexOf('(');
			String methodName = methodNameAndDescriptor.substring(0, separator);
			String methodDescriptor = methodNameAndDescriptor.substring(separator);
			fCode.substituteObjrefResult(className, methodName, methodDescriptor);
		}
	}

	public void substituteResultByNamedProxy(IClassName agentEntryClass, String substituterMethod, 
					String signature, String substituterName, boolean canProvideSampleObject) 
					throws DGClassModificationException, IOException  {
		if (fCode != null) {
			// The return signature string of this method is passed along with the proxy details.
			ISlotSignature originalMethodReturnSignature = getSignature().getReturnSlotSignature();
			fCode.substituteResultByNamedProxy((ClassName)agentEntryClass, substituterMethod, signature, 
					substituterName, originalMethodReturnSignature.getSignatureString(), 
					canProvideSampleObject);
		}		
	}
	
	public void substituteParamByNamedProxy(IClassName agentEntryClass, String substituterMethod, 
					String signature, int paramIndex, String substituterName, 
					boolean canProvideSampleObject) 
					throws DGClassModificationException, IOException  {
		if (fCode != null) {
			// paramIndex picks which parameter's signature is passed with the proxy details.
			ISlotSignature originalParamSignature = getSignature().getParameterSignatureByIndex(paramIndex);
			fCode.substituteParamByNamedProxy((ClassName)agentEntryClass, substituterMethod, signature, 
					paramIndex, substituterName, originalParamSignature.getSignatureString(), 
					canProvideSampleObject);
		}		
	}
	
	
	// notificationMethod has the form "class.method(descriptor)"
	public void noticeConstructorCompletion(String notificationMethod) 
									throws DGClassModificationException, IOException {
		// Splits the string as substituteObjrefResult does, then inserts the static call where the
		// constructor finishes.
		if (fCode != null) {
			int separator = notificationMethod.lastIndexOf('.');
			String className = notificationMethod.substring(0, separator);
			String methodNameAndDescriptor = notificationMethod.substring(separator + 1);
			separator = methodNameAndDescriptor.indexOf('(');
			String methodName = methodNameAndDescriptor.substring(0, separator);
			String methodDescriptor = methodNameAndDescriptor.substring(separator);
			fCode.insertStaticMethodCallAtConstructorFinish(className, methodName, methodDescriptor);
		}
	}

	// insertionMethod has the form "class.method(descriptor)"
	public void insertStaticMethodAtSocketRead(String insertionMethod) 
									throws DGClassModificationException, IOException {
		if (fCode != null) {
			// The socket-read call sequence is prepended at the method start and refers to the
			// method through its constant-pool index.
			addBytecodeToMethodStart(new SocketReadStaticMethodCallByteCode(getStaticMethodCPI(insertionMethod)));
		}
	}

	// parameterChoice tells which parameters of the write method are passed on as well
	public void insertStaticMethodAtSocketWrite(String insertionMethod, int parameterChoice) 
									throws DGClassModificationException, IOException {
		if (fCode != null) {
			addBytecodeToMethodStart(new SocketWriteStaticMethodCallByteCode(getStaticMethodCPI(insertionMethod), parameterChoice));
		}
	}

	// Split as in substituteObjrefResult: class before the last '.', name before '(', descriptor
	// from '(' on.
	private int getStaticMethodCPI(String method) throws DGClassModificationException {
		// A string with no '.' or no '(' makes substring throw StringIndexOutOfBoundsException.
		// The result is the constant-pool index of the method reference built from the three
		// parts.
		int separator = method.lastIndexOf('.');
		String className = method.substring(0, separator);
		String methodNameAndDescriptor = method.substring(separator + 1);
		separator = methodNameAndDescriptor.indexOf('(');
		return fConstantPool.addMethodReferenceIfNecessary(className, methodNameAndDescriptor.substring(0, separator),
				methodNameAndDescriptor.substring(separator));
	}

	public void noticeFieldAssignments(IClassName agentEntryClass, 
				IClassMatcher classesToNotice, IClassName eventNoticingClass) 
				throws DGClassModificationException, IOException
	{
		if (fCode != null) {
			fCode.noticeFieldAssignments((ClassName)agentEntryClass, 
					classesToNotice,(ClassName)eventNoticingClass);
		}
	}

	public void noticeObjectCreations(IClassName agentEntryClass, 
				IClassMatcher classesToNotice, IClassName eventNoticingClass) 
				throws DGClassModificationException, IOException
	{
		if (fCode != null) {
			fCode.noticeObjectCreations((ClassName)agentEntryClass, 
					classesToNotice,(ClassName)eventNoticingClass);
		}

	}
	
	/**
	 * Inserts the sequence's bytes, then raises max_stack by the slots it uses so the method's
	 * declared stack limit covers the new code.
	 */
	public void addBytecodeToMethodStart(DGByteCode bytecode) throws DGClassModificationException {
		insertCode(bytecode.getByteCode(), bytecode.getMaxStackSlotsUsed());
	}

	
	/**
	 * Both steps are skipped for a method without code.
	 */
	public void insertCode(byte[] javaCode, int stackBump) throws DGClassModificationException {
		if (fCode != null) {		
			fCode.insertCode(javaCode);
			fCode.bumpMaxStack(stackBump);
		}
	}

	/**
	 * The method name goes into the pool as a string constant so inserted code can pass it as an
	 * argument.
	 */
	private int getMethodNameCPI() throws DGClassModificationException {
		return fConstantPool.addStringIfNecessary(getName());
	}

	private int getClassNameCPI(String className) throws DGClassModificationException {
		return fConstantPool.addStringIfNecessary(className);
	}

	@Override
	public boolean containsAnnotation(IClassName annotationName)
	{
		// Attributes are scanned only when annotations are present, and the scan stops at the
		// first annotation attribute that holds the name.
		if (this.fAttributes.hasAnnotations()) {
			Iterator fAttribsItr = this.fAttributes.getAttributes().iterator();
			while (fAttribsItr.hasNext()) {
				DGAttribute attribute = (DGAttribute)fAttribsItr.next();
				if (attribute instanceof IAnnotationAttribute) {
					IAnnotationAttribute annotationAttribute = (IAnnotationAttribute)attribute;
					if (annotationAttribute.containsAnnotation(annotationName)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * cpiParams holds two string-constant indexes, the given class name and this method's name,
	 * passed to the inserted static call. Type 0 inserts the call at athrow opcodes, type 1 at
	 * catch handlers, and any other value changes nothing.
	 */
	public void addInstrumentation(String className, int cpiMethodRef, int instrumentationType) 
														throws DGClassModificationException, 
																IOException 
	{
		// 0x0500 = ACC_ABSTRACT | ACC_NATIVE: no bytecode to instrument
		if ((fAccessFlags & 0x500) != 0) { 
			return;
		}

		int cpiParams[] = new int[]{ getClassNameCPI(className), getMethodNameCPI() };
				
		switch (instrumentationType) {
			
			case 0:
				// 191 = athrow
				fCode.insertStaticMethodCallAtOpcode(191, cpiMethodRef, 
																		cpiParams, true);
				break;
				
			case 1:
				fCode.insertStaticMethodCallAtCatch(cpiMethodRef, cpiParams);
				break;
		}
	}

	public void applyTracerMutation(IJavaMethodTracerInstance tracerInst) 
													throws DGClassModificationException, 
															IOException 
	{
		// Assumes the method has code: fCode is used without the null check that the other
		// mutators make.
		fCode.setMethodTracer(tracerInst);
	}

	@Override
	public boolean hasBytecode() {
		// neither ACC_ABSTRACT nor ACC_NATIVE
		return (fAccessFlags & 0x500) == 0;
	}
	
	/**
	 * Like getMethodScore, this needs a non-null fCode.
	 */
	public boolean passesIntelligentInstrumentationCriterea() {
		return fCode.passesIntelligentInstrumentationCriterea();
	}
	
	public int getMethodScore() {
		return fCode.getMethodScore();
	}	
	
	/**
	 * Returns 0 when there is no code or the recorded starting line is not positive.
	 */
	public int getLineOfCode()
	{
		if (fCode != null) {
			int line = fCode.getStartingLineNumber();
			if (line > 0) return line;						
		}
		return 0;
	}

	
	public String getLineOfCodeInfo()
	{
		String result = null;
		if (fClass.getAttributes().hasSourceFileAttribute()) {
			result = fClass.getAttributes().getSourceFileAttribute().getSourceFile();
			if (result != null) {
				if (fCode != null) {
					int line = fCode.getStartingLineNumber();
					if (line > 0) {
						result = result + ":" + line;						
					}
				}
			}
		}	
		return result;
	}
	
	/**
	 * If the descriptor does not parse, Assertion.unimplemented is called, and if it returns, an
	 * empty descriptor is used instead.
	 */
	public DGMethodDescriptor getDescriptor()
	{
		DGMethodDescriptor descriptor;
		try {
			descriptor = new DGMethodDescriptor(getTypeDescriptor());
		} catch (DGInvalidDescriptorException e) {
			Assertion.unimplemented("All methods should have valid descriptors");
			descriptor = new DGMethodDescriptor();
		}
		return descriptor;
	}
	
	
	private static final String kMainMethodName = "main";
	/**
	 * One String[] parameter and a void return, in class-file descriptor form.
	 */
	private static final String kMainMethodDescriptor = "([Ljava/lang/String;)V";
	private DGClass fClass;
	private DGCode fCode;
	/**
	 * Set once in each constructor from name plus descriptor; the signature queries read it.
	 */
	private final IMethodName fMethodName;

	/**
	 * Internal class-file form with '/' separators, the form that the Exceptions attribute lookup
	 * is given.
	 */
	private static final String kRemoteException = "java/rmi/RemoteException";
}
