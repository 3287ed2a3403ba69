/*
 * Models one Java class file in memory: the stream constructor reads magic, version, constant
 * pool, access flags, class and superclass indices, interfaces, fields, methods and attributes in
 * class-file order, and write emits them in the same order. A second constructor builds an empty
 * class from names. The constant pool is shared with the interface table, the fields, the methods
 * and the attributes, which resolve and add their names through it, so the whole model changes
 * through one pool. Beyond queries on flags, names, annotations and inheritance, the class acts as
 * a factory for mutation objects that receive this instance as the class being changed.
 * Instrumentation is recorded as a marker attribute that the throwIfAlreadyInstrumented checks
 * test.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidClassFileException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidVersionException;
import com.dorratra.diagnos.cmp.classfile.DGMethodAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.diagnos.cmp.transform.InjectFieldIntoClassTransformation;
import com.dorratra.diagnos.cmp.transform.InsertOnSocketIOTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeFieldAssignmentTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteParamByNamedProxyTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticFieldTransformation;
import com.dorratra.diagnos.cmp.transform.ThrowExceptionTransformation;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttributes;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.DGRuntimeAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.IAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.diagnos.personality.java.classfile.constants.DGFieldMethodRefConstant;
import com.dorratra.diagnos.personality.java.mutate.AgentInitializationMutation;
import com.dorratra.diagnos.personality.java.mutate.CatchExceptionMutation;
import com.dorratra.diagnos.personality.java.mutate.InjectFieldIntoClassClassMutation;
import com.dorratra.diagnos.personality.java.mutate.InsertOnSocketIOMutation;
import com.dorratra.diagnos.personality.java.mutate.NoticeConstructorCompletionMutation;
import com.dorratra.diagnos.personality.java.mutate.NoticeFieldAssignmentMutation;
import com.dorratra.diagnos.personality.java.mutate.NoticeObjectCreationMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteClassMethodMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteObjRefResultMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteParamByNamedProxyMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteResultByNamedProxyMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteStaticFieldMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteStaticMethodMutation;
import com.dorratra.diagnos.personality.java.mutate.SubscribeToClassMutation;
import com.dorratra.diagnos.personality.java.mutate.SubscribeToOneMethodMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteSuperclassClassMutation;
import com.dorratra.diagnos.personality.java.mutate.ThrowExceptionMutation;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateAllParameterConstructorMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateAllParameterMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateConstructorMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateMethodTracerInstance;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.INarrowedMatchingClass;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * One object is both the parsed model and the mutator for itself, so each factory method below
 * passes this as the class the mutation edits.
 */
public class DGClass implements DGClassConstants, IClassMutator, IModeledClass, INarrowedMatchingClass {
	/**
	 * Plain text for the invalid-magic exception; the localized form is given separately by its
	 * message key.
	 */
	private static final String kInvalidMagicNumberMessage = "Bad Magic Number";

	/**
	 * These are only labels for the switch in versionIsSupported, not class-file version numbers;
	 * a label's case accepts its own major version and falls through to every older case.
	 */
	private static final int JDK1_0_2 = 102;

	private static final int JDK1_1 = 11;

	private static final int JDK1_2 = 12;

	private static final int JDK1_3 = 13;

	private static final int JDK1_4 = 14;

	private static final int JDK1_5 = 15;

	private static final int JDK1_6 = 16;

	private static final int JDK1_7 = 17;

	private static final int JDK1_8 = 18;

	private static final int JDK1_9 = 19;

	private static final int JDK10 = 20;

	private static final int JDK11 = 21;

	/**
	 * Static, so setDeepInheritance changes the behaviour of isInstanceOf for every instance,
	 * including ones already built.
	 */
	private static boolean kActivateDeepInheritance = true;

	/**
	 * Tri-state result codes; testUsingThreadLocalClass returns one of them and isInstanceOf
	 * compares against kInconclusive before deciding.
	 */
	private int kIsAssignable = 0;

	private int kIsNotAssignable = 1;

	private int kInconclusive = 2;

	/**
	 * Read after the minor version, because the format stores minor first; write puts both back
	 * unchanged.
	 */
	private int fMajorVersion;

	private int fMinorVersion;

	/**
	 * Raw access_flags bitmask; the is* tests check single bits and makePublic sets ACC_PUBLIC in
	 * place.
	 */
	private int fAccessFlags;

	/**
	 * Shared by the interfaces, fields, methods and attributes, so an entry added by any of them
	 * ends up in the single pool that write emits before those sections.
	 */
	protected DGConstantPool fConstantPool;

	/**
	 * Index of this class's Class entry; it is final, so renameClass changes the name text in the
	 * pool rather than this index.
	 */
	protected final int fCPI_class;

	/**
	 * Set only through setSuperClassCPI, which also refreshes fSuperClassName so the index and the
	 * cached name agree.
	 */
	protected int fCPI_superClass;

	private final DGInterfaces fInterfaces;

	/**
	 * DGField objects in declaration order; write emits the size as the count followed by each
	 * field in this order.
	 */
	private Vector fFields;

	/**
	 * DGMethod objects in declaration order; addNewMethod appends and write emits them in this
	 * order.
	 */
	private Vector fMethods;

	private final DGAttributes fAttributes;

	/**
	 * Never null: the stream constructor asserts it and the name-based constructor uses the null
	 * log.
	 */
	private final com.dorratra.diagnos.cmp.log.ICompilerLog fLog;

	/**
	 * Resolved once from fCPI_class during construction and returned by getClassName from then on.
	 */
	private final IClassName fClassName;

	/**
	 * Stays null only for java/lang/Object; hasSuperClass and getSuperClassQualifiedNameString
	 * rely on that.
	 */
	private IClassName fSuperClassName = null;

	/**
	 * Computed once, at the end of either constructor, and the same array is handed out by
	 * getPossibleKeys.
	 */
	public final String[] fPossibleKeys;

	public static void setDeepInheritance(boolean activateInheritance) {
		// Takes effect on the next isInstanceOf call of any instance.
		kActivateDeepInheritance = activateInheritance;
	}

	public DGClass(InputStream is) throws DGClassLoadingException, java.io.IOException {
		// The null log makes every logging call on this model do nothing.
		this(is, com.dorratra.diagnos.cmp.log.NullCompilerLog.getInstance());
	}

	public DGClass(InputStream is, ICompilerLog log) throws DGClassLoadingException,
			IOException {
		// The log is used while reading fields and methods, so it must exist before any parsing
		// starts.
		Assertion.wilyAssert((log != null));
		fLog = log;

		try {
			// The caller's stream is wrapped but not closed here, so the caller keeps ownership of
			// it.
			DataInputStream in = new DataInputStream(is);

			// The first four bytes must be the class-file magic number; anything else aborts
			// before the version is read.
			int magic = in.readInt();
			if (magic != 0xCAFEBABE) {
				throw new DGInvalidClassFileException(
						kInvalidMagicNumberMessage,
						new SimpleLocalizableMessage(
								"Diagnos_Exception_Invalid_Magic_Number"));
			}

			// Versions are only stored; versionIsSupported is not consulted while reading.
			fMinorVersion = in.readUnsignedShort();
			fMajorVersion = in.readUnsignedShort();

			// (we should double-check the versions here, maybe)

			fConstantPool = new DGConstantPool(in, this);
			// The pool is checked before any index lookup, since the class name and superclass
			// name below resolve through it.
			fConstantPool.validate();

			fAccessFlags = in.readUnsignedShort();
			fCPI_class = in.readUnsignedShort();
			// fClassName must be set before setSuperClassCPI, which compares it with
			// java/lang/Object.
			fClassName = ClassName.getClassName(fConstantPool.getClassName(fCPI_class));

			// An index of 0 is how the format marks no superclass; setSuperClassCPI resolves it
			// only when this class is not java/lang/Object.
			setSuperClassCPI(in.readUnsignedShort());

			// Reads the interface count and indices from the same stream, so it must come right
			// after the superclass index.
			fInterfaces = new DGInterfaces(fConstantPool, in);

			// read fields

			int fieldCount = in.readUnsignedShort();
			// Each DGField consumes exactly its own bytes from the stream, so fields must be read
			// one after another before the method count.
			fFields = new Vector(fieldCount);
			for (int i = 0; i < fieldCount; ++i) {
				DGField field = new DGField(fConstantPool, in, fLog);
				fFields.addElement(field);
			}

			// read methods

			int methodCount = in.readUnsignedShort();
			fMethods = new Vector(methodCount);
			for (int i = 0; i < methodCount; ++i) {
				// Methods also receive this class as their owner, besides the shared pool and log.
				DGMethod method = new DGMethod(fConstantPool, in, fLog, this);
				fMethods.addElement(method);
			}

			// read the rest of the class file attributes

			fAttributes = new DGAttributes(fConstantPool, in, fLog);

			// Runs last because it reads fAttributes, fInterfaces, fClassName and fSuperClassName,
			// all of which are set only above.
			fPossibleKeys = fetchPossibleKeys();
		} catch (EOFException e) {
			// A stream that ends early is reported as an incomplete class file; other IOExceptions
			// pass to the caller as declared.
			throw new com.dorratra.diagnos.cmp.classfile.DGIncompleteClassFileException();
		} catch (UTFDataFormatException e) {
			throw new com.dorratra.diagnos.cmp.classfile.DGInvalidUTFDataException();
		} catch (ClassFileException e) {
			// Format errors raised while resolving pool entries become an invalid-class-file
			// exception, losing the original message.
			throw new com.dorratra.diagnos.cmp.classfile.DGInvalidClassFileException();
		}
	}

	public int getMajorVersion() {
		return fMajorVersion;
	}

	public int getMinorVersion() {
		return fMinorVersion;
	}

	/**
	 * Gathers lookup keys from the class attributes, the interface table, the class's own name
	 * and, when present, the superclass name. For com/x/Foo extending com/x/Bar with one interface
	 * key and no attribute keys the result is that interface key, then the key for com/x/Foo, then
	 * the key for com/x/Bar; for java/lang/Object only the own-name key is added after the others.
	 */
	private String[] fetchPossibleKeys() {
		String[] attributesPossibleKeys = fAttributes.getPossibleKeys();
		String[] interfacesPossibleKeys = fInterfaces.getPossibleKeys();

		// Capacity leaves room for the own-name and superclass keys appended after the two arrays.
		List possibleKeys = new ArrayList(attributesPossibleKeys.length
				+ interfacesPossibleKeys.length + 2);

		for (int i = 0; i < attributesPossibleKeys.length; i++) {
			possibleKeys.add(attributesPossibleKeys[i]);
		}
		for (int i = 0; i < interfacesPossibleKeys.length; i++) {
			possibleKeys.add(interfacesPossibleKeys[i]);
		}
		possibleKeys.add(CompilerSettingsUtility.getKeyFromString(fClassName
				.getPackageAndNameString()));

		if (hasSuperClass()) {
			possibleKeys.add(CompilerSettingsUtility.getKeyFromString(getSuperClassName()
					.getPackageAndNameString()));
		}

		return (String[]) possibleKeys.toArray(new String[0]);
	}

	/**
	 * Builds an empty class with no fields, methods or attribute contents; class and superclass
	 * names are given in internal slash form.
	 */
	public DGClass(String className, String superClassName, int accessFlags,
			String[] interfaces) throws com.dorratra.diagnos.cmp.classfile.DGClassModificationException,
			ClassFileException {
		fLog = NullCompilerLog.getInstance();

		// packages are separated with slashes!

		// class file version 45.3 (JDK 1.1)
		fMajorVersion = 45;
		fMinorVersion = 3;

		// always set ACC_SUPER
		fAccessFlags = (accessFlags | 0x20);

		// The pool starts empty and receives its first entries from the class and superclass
		// references added below.
		fConstantPool = new DGConstantPool();

		fFields = new Vector();
		fMethods = new Vector();

		// Attributes are bound to the same pool so any attribute added later stores its names
		// there.
		fAttributes = new DGAttributes(fConstantPool);

		// The class reference is added and fClassName set before the superclass, because
		// setSuperClassCPI needs the class name.
		fCPI_class = fConstantPool.addClassReference(className);
		fClassName = ClassName.getClassName(fConstantPool.getClassName(fCPI_class));

		setSuperClassCPI(fConstantPool.addClassReference(superClassName));

		// The interface names are added to the shared pool as class references by DGInterfaces.
		fInterfaces = new DGInterfaces(fConstantPool, interfaces);

		// With no attributes yet, the keys come only from the interface names and the two class
		// names.
		fPossibleKeys = fetchPossibleKeys();
	}

	public IClassName getClassName() {
		return fClassName;
	}

	/**
	 * True for every class except java/lang/Object, given how setSuperClassCPI fills
	 * fSuperClassName.
	 */
	public boolean hasSuperClass() {
		if (fSuperClassName != null) {
			return true;
		}
		return false;
	}

	public IClassName getSuperClassName() {
		return fSuperClassName;
	}

	/**
	 * A class read from bytes does not know the loader that defines it.
	 */
	public ClassLoader getClassLoader() {
		return null;
	}

	/**
	 * The names are in reflection form, e.g. "java.io.Serializable".
	 */
	public List<String> getAllImplementedInterfaceNames() {
		// The interface table holds internal slash-form names; each is converted to dotted form in
		// table order.
		String[] names = fInterfaces.getInterfaceNames();
		List<String> result = new ArrayList<String>(names.length);
		for (int i = 0; i < names.length; i++) {
			result.add(names[i].replace('/', '.'));
		}
		return result;
	}

	/**
	 * The names of the annotations declared on the class itself, in reflection form.
	 */
	public List<String> getAllDeclaredAnnotationNames() {
		// Only runtime annotation attributes are read; other attribute kinds on the class are
		// skipped, and names appear in attribute order.
		List<String> result = new ArrayList<String>();
		Iterator fAttribsItr = fAttributes.getAttributes().iterator();
		while (fAttribsItr.hasNext()) {
			DGAttribute attribute = (DGAttribute) fAttribsItr.next();
			if (attribute instanceof DGRuntimeAnnotationAttribute) {
				result.addAll(((DGRuntimeAnnotationAttribute) attribute).getAnnotationClassNames());
			}
		}
		return result;
	}

	public com.dorratra.diagnos.cmp.log.ICompilerLog getLog() {
		return fLog;
	}

	public String getSuperClassQualifiedNameString() {
		// An empty string rather than null lets disassemble print the superclass line without a
		// check.
		if (fSuperClassName == null) {
			return ""; // java/lang/Object
		}
		return fSuperClassName.getPackageAndNameString();
	}

	public boolean isPublic() {
		// Tests the ACC_PUBLIC bit of the access flags.
		if ((fAccessFlags & 0x0001) != 0) {
			return true;
		}
		return false;
	}

	public void makePublic() {
		if (!isPublic()) {
			// Only sets the bit, so calling it on a class that is already public changes nothing.
			fAccessFlags |= 0x0001;
		}
	}

	/**
	 * Both static initializers and instance constructors are made public; null entries in the
	 * method list are skipped.
	 */
	public void makeConstructorsPublic() {
		Iterator temp = getAllDeclaredMethods();
		DGMethod current;

		while (temp.hasNext()) {
			current = (DGMethod) temp.next();
			if ((current != null)
					&& (current.isClassConstructor() || current.isInstanceConstructor())) {
				current.makePublic();
			}
		}
	}

	/**
	 * Matches on the name alone, not the descriptor, and stops at the first match; returns false
	 * when no field has that name.
	 */
	public boolean makeFieldPublic(String name) {
		Object current;
		DGField temp;
		for (Iterator iterator = fFields.iterator(); iterator.hasNext();) {
			current = iterator.next();
			temp = (DGField) current;
			if (temp.getName().equals(name)) {
				temp.makePublic();
				return true;
			}
		}
		return false;
	}

	public boolean isInterface() {
		// Tests the ACC_INTERFACE bit.
		if ((fAccessFlags & 0x0200) != 0) {
			return true;
		}
		return false;
	}

	public boolean isValueType() {
		// Always false for classes modeled from class files here.
		return false;
	}

	public boolean isAnnotation() {
		// Tests the ACC_ANNOTATION bit.
		if ((fAccessFlags & 0x2000) != 0) {
			return true;
		}
		return false;
	}

	public boolean isEnum() {
		// Tests the ACC_ENUM bit.
		if ((fAccessFlags & 0x4000) != 0) {
			return true;
		}
		return false;
	}

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName) {
		// Checks only this class's own interface table, using the slash-form name, so interfaces
		// inherited through superclasses or super-interfaces are not found.
		return getInterfaces().inheritsFrom(interfaceName.getPackageAndNameString());
	}

	public Iterator getAllDeclaredMethods() {
		// The iterator walks the live method Vector, not a copy.
		return fMethods.iterator();
	}

	public void markInstrumented(DGCompilerSettings settings, IModeledMethod targetMethod)
			throws DGClassModificationException, java.io.IOException {
		// The cast means targetMethod must come from this class model. The instrumentation info is
		// recorded before the marker attribute that throwIfAlreadyInstrumented looks for.
		DGMethod dgMethod = (DGMethod) targetMethod;
		dgMethod.getAttributes().setInstrumentationInfo(
				settings.getInstrumentationInfo());
		dgMethod.getAttributes().addWilyAttribute();
	}

	public void preflight(DGCompilerSettings settings, IModeledMethod targetMethod)
			throws DGClassModificationException, java.io.IOException {
		// Do nothing.
	}

	public void throwIfAlreadyInstrumented(IModeledMethod targetMethod)
			throws DGAlreadyInstrumentedException {
		DGMethod dgMethod = (DGMethod) targetMethod;
		// The marker is present only after markInstrumented for this method, so checking first
		// keeps a method from being instrumented twice.
		if (dgMethod.getAttributes().hasWilyAttribute()) {
			throw new DGMethodAlreadyInstrumentedException();
		}
	}

	public IMutation newNoticeConstructorCompletionMethodMutation(
			DGCompilerSettings settings, IModeledMethod targetMethod,
			NoticeConstructorCompletionTransformation transform) {
		// Unlike the other factories, this mutation also receives the compiler log.
		return new NoticeConstructorCompletionMutation(settings, this, transform,
				targetMethod, getLog());
	}

	public IMutation newNoticeFieldAssignmentMethodMutation(
			DGCompilerSettings settings, IModeledMethod targetMethod,
			NoticeFieldAssignmentTransformation transform) {
		return new NoticeFieldAssignmentMutation(settings, this, transform, targetMethod);
	}

	public IMutation newNoticeObjectCreationMethodMutation(
			DGCompilerSettings settings, IModeledMethod targetMethod,
			NoticeObjectCreationTransformation transform) {
		return new NoticeObjectCreationMutation(settings, this, transform, targetMethod);
	}

	public IMutation newSubstituteSuperclassClassMutation(
			DGCompilerSettings settings, IModeledClass targetClass,
			com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation transform) {
		// Class-level factories take the target class rather than a method; the mutation still
		// gets this instance as the class it edits.
		return new SubstituteSuperclassClassMutation(settings, this, transform,
				targetClass);
	}

	public IMutation newInjectFieldIntoClassMutation(DGCompilerSettings settings,
			IModeledClass targetClass, InjectFieldIntoClassTransformation transform) {
		return new InjectFieldIntoClassClassMutation(settings, this, transform,
				targetClass);
	}

	public IMutation newSubstituteClassMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod,
			com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation transform) {
		return new SubstituteClassMethodMutation(settings, this, transform, targetMethod);
	}

	public IMutation newSocketIOMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, InsertOnSocketIOTransformation transform) {
		return new InsertOnSocketIOMutation(settings, this, transform, targetMethod);
	}

	public IMutation newSubscribeToOneMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, String subscriberPluginName) {
		// Subscription mutations take a subscriber plugin name in place of a transformation.
		return new SubscribeToOneMethodMutation(settings, this, targetMethod, subscriberPluginName);
	}

	public IMutation newSubscribeToClassMutation(DGCompilerSettings settings,
			IModeledClass targetClass, String subscriberPluginName) {
		return new SubscribeToClassMutation(settings, this, targetClass, subscriberPluginName);
	}

	public IMutation newSubstituteObjRefResultMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, SubstituteObjRefResultTransformation transform) {
		return new SubstituteObjRefResultMutation(settings, this, transform, targetMethod);
	}

	public IMutation newSubstituteResultByNamedProxyMethodMutation(
			DGCompilerSettings settings, IModeledMethod targetMethod,
			SubstituteResultByNamedProxyTransformation transform) {
		return new SubstituteResultByNamedProxyMutation(settings, this, transform,
				targetMethod);
	}

	public IMutation newSubstituteParamByNamedProxyMethodMutation(
			DGCompilerSettings settings, IModeledMethod targetMethod,
			SubstituteParamByNamedProxyTransformation transform) {
		return new SubstituteParamByNamedProxyMutation(settings, this, transform,
				targetMethod);
	}

	public IMutation newSubstituteStaticFieldClassMutation(
			DGCompilerSettings settings, IModeledClass targetClass,
			SubstituteStaticFieldTransformation transform) {
		return new SubstituteStaticFieldMutation(settings, this, transform, targetClass);
	}

	public IMutation newSubstituteStaticMethodClassMutation(
			DGCompilerSettings settings, IModeledClass targetClass,
			com.dorratra.diagnos.cmp.transform.SubstituteStaticMethodTransformation transform) {
		return new SubstituteStaticMethodMutation(settings, this, transform, targetClass);
	}

	public IMutation newThrowExceptionMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, ThrowExceptionTransformation transform) {
		return new ThrowExceptionMutation(settings, this, transform, targetMethod);
	}

	public IMutation newCatchExceptionMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, CatchExceptionTransformation transform) {
		return new CatchExceptionMutation(settings, this, transform, targetMethod);
	}

	public IMutation newAgentInitializationMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, AgentInitializationTransformation transform) {
		return new AgentInitializationMutation(settings, this, transform, targetMethod);
	}

	public IMutation newAggregateMethodTracerMutation(IModeledMethod targetMethod,
			DGAggregateMethodTracer tracer, IClassName tracerLoadingClass) {
		// The casts require a DGMethod from this model and a ClassName for the loading class;
		// other implementations fail with ClassCastException.
		return new DGAggregateMethodTracerInstance(tracer, (DGMethod) targetMethod,
				(ClassName) tracerLoadingClass);
	}

	public IMutation newAggregateConstructorMethodTracerMutation(
			IModeledMethod targetMethod, DGAggregateMethodTracer tracer,
			IClassName tracerLoadingClass) {
		return new DGAggregateConstructorMethodTracerInstance(tracer,
				(DGMethod) targetMethod, (ClassName) tracerLoadingClass);
	}

	public IMutation newAggregateAllParameterMethodTracerMutation(
			IModeledMethod targetMethod, DGAggregateAllParameterMethodTracer tracer,
			IClassName tracerLoadingClass) {
		return new DGAggregateAllParameterMethodTracerInstance(tracer,
				(DGMethod) targetMethod, (ClassName) tracerLoadingClass);
	}

	public IMutation newAggregateAllParameterConstructorMethodTracerMutation(
			IModeledMethod targetMethod, DGAggregateAllParameterMethodTracer tracer,
			IClassName tracerLoadingClass) {
		return new DGAggregateAllParameterConstructorMethodTracerInstance(tracer,
				(DGMethod) targetMethod, (ClassName) tracerLoadingClass);
	}

	public IMutation newCustomConstructorMethodTracerMutation(IModeledMethod method,
			DGAggregateMethodTracer dgTracer, IClassName tracerLoadingClass) {
		// The tracer itself picks the mutation class, and is passed both as receiver and as the
		// argument the new instance holds.
		return dgTracer.getConstructorMethodTracerMutationInstance(dgTracer,
				(DGMethod) method, (ClassName) tracerLoadingClass);
	}

	public IMutation newCustomMethodTracerMutation(IModeledMethod method,
			DGAggregateMethodTracer dgTracer, IClassName tracerLoadingClass) {
		return dgTracer.getMethodTracerMutationInstance(dgTracer, (DGMethod) method,
				(ClassName) tracerLoadingClass);
	}

	private void validateVersion(int majorVersion, int minorVersion)
			throws DGInvalidVersionException {
		// Checks against the newest label, JDK11, so majors 45 through 55 pass.
		validateVersion(majorVersion, minorVersion, JDK11);

	}

	private void validateVersion(int majorVersion, int minorVersion, int jdkVersion)
			throws DGInvalidVersionException {
		if (!versionIsSupported(majorVersion, minorVersion, jdkVersion)) {
			throw new DGInvalidVersionException(majorVersion, minorVersion);
		}
	}

	/**
	 * The cases fall through on purpose: each checks its own major version and then drops to the
	 * older cases, so jdkVersion sets the newest accepted version. Example: jdkVersion JDK1_4 with
	 * version 46.0 fails the 48 test, falls to JDK1_3, matches 46 and returns true; with
	 * jdkVersion JDK1_2 and version 46.3 it fails the 46.0 test, then the two 45 tests, breaks and
	 * returns false. An unknown jdkVersion reaches default and returns false.
	 */
	private boolean versionIsSupported(int majorVersion, int minorVersion, int jdkVersion) {
		switch (jdkVersion) {
		case JDK11:
			if (majorVersion == 55) {
				return true;
			}
		case JDK10:
			if (majorVersion == 54) {
				return true;
			}
		case JDK1_9:
			if (majorVersion == 53) {
				return true;
			}
		case JDK1_8:
			if (majorVersion == 52) {
				return true;
			}
		case JDK1_7:
			if (majorVersion == 51) {
				return true;
			}
		case JDK1_6:
			if (majorVersion == 50) {
				return true;
			}
		case JDK1_5:
			if (majorVersion == 49) {
				return true;
			}
		case JDK1_4:
			if (majorVersion == 48) {
				return true;
			}
		case JDK1_3:
			// This case accepts major 46 with any minor, so the narrower 46.0 test below decides
			// only when jdkVersion is JDK1_2.
			if ((majorVersion == 47)
					|| (majorVersion == 46)) {
				return true;
			}
		case JDK1_2:
			if ((majorVersion == 46) && (minorVersion == 0)) {
				return true;
			}
		case JDK1_1:
			// The minor range 0 to 65535 covers every unsigned 16-bit value, so any 45.x passes
			// here; the JDK1_0_2 case alone narrows it to 45.0 through 45.3.
			if ((majorVersion == 45) && (minorVersion >= 0)
					&& (minorVersion <= 65535)) {
				return true;
			}

			/* note that this will include JDK1_0 versions */
		case JDK1_0_2:
			if ((majorVersion == 45) && (minorVersion >= 0)
					&& (minorVersion <= 3)) {
				return true;
			}

			break;
		default:
			break;
		}
		return false;
	}

	public DGConstantPool getConstantPool() {
		return fConstantPool;
	}

	public DGInterfaces getInterfaces() {
		return fInterfaces;
	}

	public void throwIfAlreadyInstrumented(IModeledClass targetClass)
			throws DGAlreadyInstrumentedException {
		// The class-level checks only work on this object itself, so any other target trips the
		// assertion.
		Assertion.wilyAssert(targetClass == this);
		if (fAttributes.hasWilyAttribute()) {
			throw new DGClassAlreadyInstrumentedException();
		}
	}

	public void preflight(DGCompilerSettings settings, IModeledClass targetClass)
			throws DGClassModificationException {
		// Widening happens before any mutation so that code inserted later does not push jump
		// offsets past the threshold taken from settings.
		widenJumpOffsets(targetClass, settings.getMinOffsetForJumpWidening());
	}

	private void widenJumpOffsets(IModeledClass targetClass, int minOffsetToWiden)
			throws DGClassModificationException {
		Assertion.wilyAssert(targetClass == this);
		// Every method is widened, including ones no mutation will touch.
		Enumeration e = fMethods.elements();
		while (e.hasMoreElements()) {
			DGMethod m = (DGMethod) (e.nextElement());
			m.widenJumpOffsets(minOffsetToWiden);
		}
	}

	public void markInstrumented(DGCompilerSettings settings, IModeledClass targetClass)
			throws DGClassModificationException, java.io.IOException {
		Assertion.wilyAssert(targetClass == this);
		// Same order as for methods: info first, then the class-level marker that
		// throwIfAlreadyInstrumented checks.
		fAttributes.setInstrumentationInfo(settings.getInstrumentationInfo());
		fAttributes.addWilyAttribute();
	}

	public boolean referencesClass(IClassName referencedName) {
		int cpiClass;

		// findClassReference returns 0 when no Class entry has this slash-form name; pool index 0
		// is never a valid entry, so 0 means not referenced.
		cpiClass = fConstantPool.findClassReference(referencedName
				.getPackageAndNameString());
		if (cpiClass != 0) {
			return true;
		}
		return false;
	}

	public void substituteStaticMethod(FullyQualifiedMethodName sourceMethod,
			FullyQualifiedMethodName replacementMethod)
			throws com.dorratra.diagnos.cmp.classfile.DGClassModificationException {
		// Method and field substitution share one helper, since both are member reference
		// constants found by class, name and descriptor.
		substituteStaticMemberReference(sourceMethod.toString(), sourceMethod
				.getClassName(), sourceMethod.getMethodName().getNameString(),
				sourceMethod.getMethodName().getSignature().getSignatureString(),
				replacementMethod.toString(), replacementMethod.getClassName(),
				replacementMethod.getMethodName().getNameString(), replacementMethod
						.getMethodName().getSignature().getSignatureString());

	}

	public void substituteStaticField(FullyQualifiedFieldName sourceField,
			FullyQualifiedFieldName replacementField)
			throws com.dorratra.diagnos.cmp.classfile.DGClassModificationException {
		substituteStaticMemberReference(sourceField.toString(), sourceField
				.getClassName(), sourceField.getFieldName().getNameString(), sourceField
				.getFieldName().getSignature().getSignatureString(), replacementField
				.toString(), replacementField.getClassName(), replacementField
				.getFieldName().getNameString(), replacementField.getFieldName()
				.getSignature().getSignatureString());
	}

	private void substituteStaticMemberReference(String fullSource,
			IClassName sourceClassName, String sourceMemberName,
			String sourceMemberDescriptor, String fullReplacement,
			IClassName replacementClassName, String replacementMemberName,
			String replacementMemberDescriptor)
			throws com.dorratra.diagnos.cmp.classfile.DGClassModificationException {
		int i;

		// Every matching member reference constant is collected; instructions refer to pool
		// entries by index, so redefining an entry redirects each use of it in this class without
		// touching bytecode.
		DGFieldMethodRefConstant[] memberRefs = fConstantPool.findFieldMethodReferences(
				sourceClassName.toString(), sourceMemberName, sourceMemberDescriptor);

		if (memberRefs.length > 0) {
			// Logged once per substitution and only when something matched; with no match the
			// method returns silently.
			fLog.ICompilerLog_logMemberReferenceChange(fullSource, fullReplacement);

			for (i = 0; i < memberRefs.length; ++i) {
				memberRefs[i].redefine(replacementClassName.toString(),
						replacementMemberName);
			}
			return;
		}
	}

	public void addBytecodeToMethodStart(IClassMatcher classMatcher,
			IMethodMatcher methodMatcher, DGByteCode bytecode)
			throws com.dorratra.diagnos.cmp.classfile.DGClassModificationException {
		DGMethod method;

		if (classMatcher.IClassMatcher_matches(this)) {
			// The class matcher is asked once; only then is each method offered to the method
			// matcher, and the same bytecode object goes to every match.
			for (Enumeration e = fMethods.elements(); e.hasMoreElements();) {
				method = (DGMethod) (e.nextElement());
				if (methodMatcher.IMethodMatcher_matches(method)) {
					method.addBytecodeToMethodStart(bytecode);
				}
			}
		}
	}

	public void disassemble(PrintStream ps) {
		DGField f;
		Enumeration e;

		ps.println("Class Disassembly");
		ps.println("=================");
		ps.println("Class Name: " + getClassName().getPackageAndNameString());
		ps.println("SuperClass: " + getSuperClassQualifiedNameString());
		ps.println();

		fConstantPool.disassemble(ps);

		ps.println("Fields");

		e = fFields.elements();
		while (e.hasMoreElements()) {
			f = (DGField) e.nextElement();
			ps.println(f.toString());
		}
	}

	public void write(OutputStream os) throws java.io.IOException {
		DGField f;
		DGMethod m;
		Enumeration e;

		// Output is buffered, so the flush at the end is what pushes the bytes to os; the stream
		// is not closed, leaving it to the caller.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));

		out.writeInt(0xCAFEBABE);
		out.writeShort(fMinorVersion);
		out.writeShort(fMajorVersion);

		fConstantPool.write(out);

		out.writeShort(fAccessFlags);
		// Indices, not names, are written, so a rename done through the pool text shows up without
		// changing these values.
		out.writeShort(fCPI_class);
		out.writeShort(fCPI_superClass);

		fInterfaces.write(out);

		// write fields

		int fieldCount = fFields.size();
		// writeShort keeps only the low 16 bits of the count, as the format stores counts as
		// unsigned 16-bit values.
		out.writeShort(fieldCount);
		e = fFields.elements();
		while (e.hasMoreElements()) {
			f = (DGField) e.nextElement();
			f.write(out);
		}

		// write methods

		int methodCount = fMethods.size();
		out.writeShort(methodCount);

		e = fMethods.elements();
		while (e.hasMoreElements()) {
			m = (DGMethod) e.nextElement();
			m.write(out);
		}

		// Class-level attributes, including any marker added by markInstrumented, come last as the
		// format requires.
		fAttributes.write(out);

		out.flush();
	}

	public void renameClass(String newName) {
		try {
			// Renames by replacing the pool's UTF text equal to the current internal name, so the
			// Class entry at fCPI_class keeps its index but takes the new text.
			fConstantPool.renameUtf(getClassName().getPackageAndNameString(), newName);
		} catch (DGClassLoadingException e) {
			// ignored
		}
	}

	public void setSuperClassCPI(int newSuperClassCPI) throws ClassFileException {
		// The index is stored even for java/lang/Object, where the cached name is forced to null.
		fCPI_superClass = newSuperClassCPI;
		if (getClassName().getPackageAndNameString().equals("java/lang/Object")) {
			fSuperClassName = null;
		} else {
			// Requires fClassName to be set already, because the branch above depends on it.
			fSuperClassName = ClassName.getClassName(fConstantPool
					.getClassName(fCPI_superClass));
		}
	}

	public int getClassCPI() {
		return fCPI_class;
	}

	public int getSuperClassCPI() {
		return fCPI_superClass;
	}

	public Enumeration getMethods() {
		// Enumeration over the live method Vector.
		return fMethods.elements();
	}

	public DGAttributes getAttributes() {
		return fAttributes;
	}

	public boolean containsAnnotation(IClassName annotationName) {
		// Short-circuits when the attributes report no annotations. This accepts any
		// IAnnotationAttribute, a broader test than the runtime-only one in
		// getAllDeclaredAnnotationNames.
		if (fAttributes.hasAnnotations()) {
			Iterator fAttribsItr = fAttributes.getAttributes().iterator();

			while (fAttribsItr.hasNext()) {
				DGAttribute attribute = (DGAttribute) fAttribsItr.next();
				if (attribute instanceof IAnnotationAttribute) {
					IAnnotationAttribute annotationAttribute = (IAnnotationAttribute) attribute;
					if (annotationAttribute.containsAnnotation(annotationName)) {
						return true;
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}

	public boolean hasMainMethod() {
		DGMethod m;
		Enumeration e;

		e = fMethods.elements();
		while (e.hasMoreElements()) {
			m = (DGMethod) e.nextElement();

			// True as soon as any method reports itself as an entry point.
			if (m.isEntryPoint()) {
				return true;
			}
		}
		return false;
	}

	public DGField addNewField(String fieldName, String fieldDesc, int accessFlags)
			throws DGClassModificationException {
		DGField newField;

		// The field's name and descriptor go into the shared pool, and the field is appended after
		// all existing fields.
		newField = new DGField(fConstantPool, fieldName, fieldDesc, accessFlags);
		fFields.addElement(newField);

		// Field injections are logged; addNewMethod logs nothing.
		fLog.ICompilerLog_logFieldInjection(this, fieldName, fieldDesc);

		return newField;
	}

	public DGMethod addNewMethod(String methodName, String methodDesc, int accessFlags)
			throws DGClassModificationException {
		DGMethod newMethod;

		// Like addNewField, names are added to the shared pool and the method is appended at the
		// end of the list.
		newMethod = new DGMethod(fConstantPool, methodName, methodDesc, accessFlags);
		fMethods.addElement(newMethod);

		return newMethod;
	}

	/**
	 * Tries cheap tests first and returns at the first hit: exact name match, the tri-state test,
	 * the direct superclass name, the direct interface names, and, when enabled, a reflective walk
	 * of loaded classes.
	 */
	public boolean isInstanceOf(IClassName superclassOrInterfaceName) {
		// first, test by just comparing container and class name strings

		if (superclassOrInterfaceName.getContainerAndPackageAndNameString().equals(
				fClassName.getContainerAndPackageAndNameString())) {
			return true;
		}

		// next, test using a thread local instance of the 'real' Class
		int resultFromThreadLocalTest = testUsingThreadLocalClass(superclassOrInterfaceName);
		// A conclusive answer ends the search here; an inconclusive one falls through to the name
		// comparisons.
		if (resultFromThreadLocalTest != kInconclusive) {
			if (resultFromThreadLocalTest == kIsAssignable) {
				return true;
			} else {
				return false;
			}
		}

		// next, test by comparing subclass name with actual superclass name

		String superclassOrInterfaceNameReflectionFriendlyName = superclassOrInterfaceName
				.getReflectionFriendlyQualifiedNameString();
		// Both sides use dotted reflection-form names so the strings compare directly.
		String superClassName = this.getSuperClassName()
				.getReflectionFriendlyQualifiedNameString();
		if (superclassOrInterfaceNameReflectionFriendlyName.equals(superClassName)) {
			return true;
		}

		// next, test the subclass names against the class name of interface(s)
		// we believe it implements...
		String[] interfaceNames = this.getInterfaces().getInterfaceNames();
		for (int i = 0; i < interfaceNames.length; i++) {
			// Interface names from the table are in slash form, so the target's container, package
			// and name string is compared against them as is.
			if (superclassOrInterfaceName.getContainerAndPackageAndNameString().equals(
					interfaceNames[i])) {
				return true;
			}
		}

		// Only classes that ThreadLocalClassHelper can find take part; the class being modeled is
		// not loaded, so the walk starts at its superclass and its interfaces.
		if (kActivateDeepInheritance) {
			// walk the loaded superclass and interface hierarchies
			Class pivot = ThreadLocalClassHelper.findClass(superClassName, false);
			// When the superclass cannot be found, its hierarchy is skipped and only the interface
			// walk below runs.
			if (pivot != null) {
				Set classes = getSuperclassAndImplementedInterfaces(pivot);
				for (Iterator classesIterator = classes.iterator(); classesIterator
						.hasNext();) {
					Class implementedClass = (Class) classesIterator.next();
					if (superclassOrInterfaceNameReflectionFriendlyName.equals(implementedClass
							.getName())) {
						return true;
					}
				}
			}
			// Each direct interface is converted to dotted form, looked up, and all its
			// super-interfaces searched.
			for (int i = 0; i < interfaceNames.length; i++) {
				String interfaceNameReflectionFriendly = interfaceNames[i].replace('/', '.');
				Class interfaceClass = ThreadLocalClassHelper
						.findClass(interfaceNameReflectionFriendly, true);
				if (interfaceClass != null) {
					Set classes = getSuperclassInterfaces(interfaceClass);
					for (Iterator classesIterator = classes.iterator(); classesIterator
							.hasNext();) {
						Class implementedClass = (Class) classesIterator.next();
						if (superclassOrInterfaceNameReflectionFriendlyName
								.equals(implementedClass.getName())) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private Set getSuperclassAndImplementedInterfaces(Class pivot) {
		Set classes = new HashSet();
		Set interfaces = new HashSet();
		while (pivot != null) {
			classes.add(pivot);
			interfaces.addAll(Arrays.asList(pivot.getInterfaces()));
			Class temp = pivot.getSuperclass();
			pivot = temp;
		}
		// The stack can receive the same interface more than once; the set removes duplicates
		// while every pushed entry is still expanded.
		Stack dealtWithInterfaces = new Stack();
		dealtWithInterfaces.addAll(interfaces);
		interfaces.clear();
		while (dealtWithInterfaces.size() > 0) {
			Class myInterface = (Class) dealtWithInterfaces.pop();
			interfaces.add(myInterface);
			Class[] implementedInterfaces = myInterface.getInterfaces();
			for (int j = 0; j < implementedInterfaces.length; j++) {
				dealtWithInterfaces.push(implementedInterfaces[j]);
			}
		}
		classes.addAll(interfaces);
		return classes;
	}

	/**
	 * Returns pivotInterface together with all interfaces it extends, directly or indirectly.
	 */
	private Set getSuperclassInterfaces(Class pivotInterface) {
		Stack dealtWithInterfaces = new Stack();
		dealtWithInterfaces.add(pivotInterface);
		Set interfaces = new HashSet();
		while (dealtWithInterfaces.size() > 0) {
			Class myInterface = (Class) dealtWithInterfaces.pop();
			interfaces.add(myInterface);
			Class[] implementedInterfaces = myInterface.getInterfaces();
			for (int j = 0; j < implementedInterfaces.length; j++) {
				dealtWithInterfaces.push(implementedInterfaces[j]);
			}
		}
		return interfaces;
	}

	private int testUsingThreadLocalClass(IClassName superclassOrInterfaceName) {
		// the thread local class test is disabled; always inconclusive
		return kInconclusive;
	}

	public String[] getPossibleKeys() {
		// The same array instance is returned on every call.
		return fPossibleKeys;
	}

	/**
	 * Dumps only methods whose code has been modified, showing both the code and its stack map
	 * table; methods with no code are skipped.
	 */
	public void debugDump(PrintWriter log) {

		log.println("*********** Debug dump ************  ");

		log.println("Class: " + fClassName.getNameString());

		int i = 0;

		for (i = 0; i < fMethods.size(); i++) {
			DGMethod method = (DGMethod) fMethods.get(i);

			if (method.getCode() != null && method.getCode().isDirty()) {
				log.println();
				method.getCode().debug_showCode(log);
				log.println();
				method.getCode().debug_showStackMapTable(log);
				log.println();
			}
		}
	}

	/**
	 * True when at least one method's code has been modified; methods with no code are skipped and
	 * do not count.
	 */
	public boolean isDirty() {

		int i = 0;

		for (i = 0; i < fMethods.size(); i++) {
			DGMethod method = (DGMethod) fMethods.get(i);

			if (method.getCode() != null && method.getCode().isDirty()) {
				return true;
			}
		}

		return false;

	}

}
