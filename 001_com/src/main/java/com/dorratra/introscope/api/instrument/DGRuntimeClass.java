/*
 * Models an already loaded java.lang.Class as an IModeledClass, answering the structural questions
 * a class-file model would, but through reflection. Class and superclass names are resolved once
 * in the constructor. The declared-method list, interface names and annotation names are built on
 * first request and cached in their fields. Nearly every reflective call is wrapped so that a
 * Throwable is traced to the shared logger and the query falls back to false or a partial result.
 * getAllDeclaredMethods wraps each entry in DGRuntimeMethod and adds synthesized <clinit> and
 * <init> Methods, so constructors appear under their bytecode names.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.util.SafeReflectionFactory;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DGRuntimeClass implements IModeledClass
{
    /**
     * The wrapped class; every query reads from it, and it is never replaced.
     */
    private final Class fRuntimeClass;
    /**
     * superClassName stays null when Class.getSuperclass returns null, as it does for
     * java.lang.Object, interfaces and primitive types; hasSuperClass relies on that null.
     */
    private ClassName className;
    private ClassName superClassName;
    /**
     * Built lazily by getAllDeclaredMethods, and null means not yet built. Once set it is kept,
     * even if some entries failed to build.
     */
    private List<IModeledMethod> fModeledMethods;
    
    /**
     * Caches for getAllImplementedInterfaceNames and getAllDeclaredAnnotationNames; each stays
     * null until first requested.
     */
    private List<String> fImplementedInterfaceNames;
    private List<String> fDeclaredAnnotationNames;
    /**
     * Shared by all instances and set once by the static initializer below.
     */
    private static IModuleFeedbackChannel logger;
    private static Module kModule;
    static {
        // Uses the agent's module feedback channel when an agent is available, and otherwise a
        // standard-output channel created at SeverityLevel.OFF.
        try {
            logger = AgentShim.getAgent().IAgent_getModuleFeedback();
        }
        catch (AgentNotAvailableException e) {
            logger = new SystemOutFeedbackChannel("DGRuntimeClass", SeverityLevel.OFF);
        }
        kModule = new Module("DGRuntimeClass");
    }
    
    public DGRuntimeClass(final Class cls) throws InvalidClassNameException {
        this.fRuntimeClass = cls;
        // ClassName.getClassName may throw InvalidClassNameException, which propagates, so no
        // instance is built.
        this.className = ClassName.getClassName(this.fRuntimeClass.getName());
        if (this.fRuntimeClass.getSuperclass() != null) {
            this.superClassName = ClassName.getClassName(this.fRuntimeClass.getSuperclass().getName());
        }
        // The three lazy caches start null so that the first call to each getter fills it.
        this.fModeledMethods = null;
        this.fImplementedInterfaceNames = null;
        this.fDeclaredAnnotationNames = null;
    }
    
    @Override
    public IClassName getClassName() {
        return this.className;
    }
    
    @Override
    public ClassLoader getClassLoader() {
        return this.fRuntimeClass.getClassLoader();
    }
    
    @Override
    public boolean hasSuperClass() {
        return this.superClassName != null;
    }
    
    @Override
    public IClassName getSuperClassName() {
        return this.superClassName;
    }
    
    @Override
    public boolean isInterface() {
        return this.fRuntimeClass.isInterface();
    }
    
    /**
     * Only primitive types such as int count as value types; a wrapper class like Integer reports
     * false.
     */
    @Override
    public boolean isValueType() {
        return this.fRuntimeClass.isPrimitive();
    }
    
    /**
     * Checks only the interfaces this class declares directly, as Class.getInterfaces returns
     * them, comparing each Class.getName with the reflection-friendly form of the given name. A
     * superinterface reached through a superclass or another interface does not match. A failure
     * on one interface is traced and the loop moves on; a failure fetching the array gives false.
     */
    @Override
    public boolean inheritsDirectlyFromInterface(final IClassName iClassName) {
        try {
            Class[] intfs = null;
            try {
                intfs = this.fRuntimeClass.getInterfaces();
            }
            catch (Throwable t) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
            }
            if (intfs == null) {
                return false;
            }
            for (final Class intf : intfs) {
                try {
                    if (intf.getName().equals(iClassName.getReflectionFriendlyQualifiedNameString())) {
                        return true;
                    }
                }
                catch (Throwable t2) {
                    DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t2);
                }
            }
            return false;
        }
        catch (Throwable t3) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t3);
            return false;
        }
    }
    
    /**
     * Loads the named type through this class's own loader without initializing it, so no static
     * initializer runs, then asks whether this class is assignable to it. That is true for the
     * class itself, any superclass and any interface at any depth. A name the loader cannot
     * resolve, or any other Throwable, gives false.
     */
    @Override
    public boolean isInstanceOf(final IClassName iClassName) {
        try {
            final Class interfaceClass = Class.forName(iClassName.getReflectionFriendlyQualifiedNameString(), false, this.fRuntimeClass.getClassLoader());
            return interfaceClass.isAssignableFrom(this.fRuntimeClass);
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
            return false;
        }
    }
    
    /**
     * Builds the list once, in this order: each declared method, a synthesized <clinit>, a
     * synthesized default <init> when the class declares no constructors, then one <init> per
     * declared constructor. Any entry that throws while being built is traced and skipped. The
     * result may therefore be partial, and later calls return that same partial list.
     */
    @Override
    public Iterator getAllDeclaredMethods() {
        if (this.fModeledMethods == null) {
            this.fModeledMethods = new ArrayList<IModeledMethod>();
            try {
                final Method[] methods = this.fRuntimeClass.getDeclaredMethods();
                for (final Method m : methods) {
                    try {
                        this.fModeledMethods.add(new DGRuntimeMethod(this, m));
                    }
                    catch (Throwable t) {
                        DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "Issue creating Runtime Method", t);
                    }
                }
            }
            catch (Throwable t2) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t2);
            }
            try {
                final Constructor[] constructors = this.fRuntimeClass.getDeclaredConstructors();
                try {
                    // The class-initializer entry is added whether or not the class actually has a
                    // static initializer; 8 is Modifier.STATIC, and no annotation bytes are
                    // passed.
                    final Method classConstructorMockedToFitBytecode = SafeReflectionFactory.newMethod(this.fRuntimeClass, "<clinit>", new Class[0], Void.TYPE, new Class[0], 8, -1, "<clinit>", null, null, null);
                    this.fModeledMethods.add(new DGRuntimeMethod(this, classConstructorMockedToFitBytecode));
                }
                catch (Throwable t2) {
                    DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "Issue creating class constructor", t2);
                }
                // With no declared constructors, a default <init> is synthesized with modifier 2,
                // which is Modifier.PRIVATE. If that fails, the early return hands back what has
                // been built; falling through would do the same, since the loop below has nothing
                // to visit.
                if (constructors.length == 0) {
                    try {
                        final Method instanceConstructorMockedToFitBytecode = SafeReflectionFactory.newMethod(this.fRuntimeClass, "<init>", new Class[0], Void.TYPE, new Class[0], 2, -1, "<init>", null, null, null);
                        this.fModeledMethods.add(new DGRuntimeMethod(this, instanceConstructorMockedToFitBytecode));
                    }
                    catch (Throwable t2) {
                        DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "Issue creating default constructor", t2);
                        return this.fModeledMethods.iterator();
                    }
                }
                for (final Constructor c : constructors) {
                    try {
                        // Reads the constructor's private slot, generic signature and raw
                        // annotation bytes through setAccessible, so the synthesized <init> Method
                        // mirrors it along with its parameter types, exception types and
                        // modifiers. If any step throws, for example when access to these members
                        // is refused, only that constructor is traced and left out.
                        final Field f = c.getClass().getDeclaredField("slot");
                        f.setAccessible(true);
                        final Integer slot = (Integer)f.get(c);
                        final Method getSignature = c.getClass().getDeclaredMethod("getSignature", (Class<?>[])new Class[0]);
                        getSignature.setAccessible(true);
                        final Method getRawAnnotations = c.getClass().getDeclaredMethod("getRawAnnotations", (Class<?>[])new Class[0]);
                        getRawAnnotations.setAccessible(true);
                        final Method getRawParameterAnnotations = c.getClass().getDeclaredMethod("getRawParameterAnnotations", (Class<?>[])new Class[0]);
                        getRawParameterAnnotations.setAccessible(true);
                        final Method instanceConstructorMockedToFitBytecode2 = SafeReflectionFactory.newMethod(this.fRuntimeClass, "<init>", c.getParameterTypes(), Void.TYPE, c.getExceptionTypes(), c.getModifiers(), slot, (String)getSignature.invoke(c, new Object[0]), (byte[])getRawAnnotations.invoke(c, new Object[0]), (byte[])getRawParameterAnnotations.invoke(c, new Object[0]), null);
                        this.fModeledMethods.add(new DGRuntimeMethod(this, instanceConstructorMockedToFitBytecode2));
                    }
                    catch (Throwable t3) {
                        DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "Issue creating declared constructors", t3);
                    }
                }
            }
            catch (Throwable t2) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t2);
            }
        }
        // The iterator runs over the cached list itself, not over a copy.
        return this.fModeledMethods.iterator();
    }
    
    @Override
    public void debugDump(final PrintWriter printWriter) {
    }
    
    /**
     * Despite the name, only directly declared interfaces are collected, as Class.getInterfaces
     * returns them. There is no try here, so a reflective failure reaches the caller. A copy is
     * returned so callers cannot change the cache.
     */
    @Override
    public List<String> getAllImplementedInterfaceNames() {
        if (this.fImplementedInterfaceNames == null) {
            this.fImplementedInterfaceNames = new ArrayList<String>();
            for (final Class c : this.fRuntimeClass.getInterfaces()) {
                final String name = c.getName();
                if (name != null) {
                    this.fImplementedInterfaceNames.add(name);
                }
            }
        }
        return new ArrayList<String>(this.fImplementedInterfaceNames);
    }
    
    @Override
    public List<String> getAllDeclaredAnnotationNames() {
        if (this.fDeclaredAnnotationNames == null) {
            this.fDeclaredAnnotationNames = new ArrayList<String>();
            for (final Annotation a : this.fRuntimeClass.getDeclaredAnnotations()) {
                final String name = a.annotationType().getName();
                if (name != null) {
                    this.fDeclaredAnnotationNames.add(name);
                }
            }
        }
        return new ArrayList<String>(this.fDeclaredAnnotationNames);
    }
    
    @Override
    public boolean containsAnnotation(final IClassName iClassName) {
        final HashSet<Annotation> annotations = new HashSet<Annotation>();
        try {
            annotations.addAll(Arrays.asList(this.fRuntimeClass.getAnnotations()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        try {
            annotations.addAll(Arrays.asList(this.fRuntimeClass.getDeclaredAnnotations()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        final String annotationName = iClassName.getReflectionFriendlyQualifiedNameString();
        for (final Annotation annotation : annotations) {
            try {
                if (!annotation.annotationType().getName().equals(annotationName)) {
                    continue;
                }
                return true;
            }
            catch (Throwable t) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
            }
        }
        return false;
    }
    
    /**
     * Runs its checks in a fixed order and returns true at the first match: assignability via
     * isInstanceOf, member classes, field types, method return and parameter types, constructor
     * parameter types, and last containsAnnotation. Only erased Class names are compared, so a
     * field declared as List<Foo> matches java.util.List but not Foo. For example, a class with a
     * private field of type java.util.Map references java.util.Map through the getDeclaredFields
     * pass even if it never implements it.
     */
    @Override
    public boolean referencesClass(final IClassName iClassName) {
        if (this.isInstanceOf(iClassName)) {
            return true;
        }
        final String reflectionName = iClassName.getReflectionFriendlyQualifiedNameString();
        // getClasses adds public member classes, including inherited ones, and getDeclaredClasses
        // adds every member class declared here; the set removes the overlap.
        final HashSet<Class> classes = new HashSet<Class>();
        try {
            classes.addAll(Arrays.asList(this.fRuntimeClass.getClasses()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        try {
            classes.addAll(Arrays.asList(this.fRuntimeClass.getDeclaredClasses()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        for (final Class clazz : classes) {
            try {
                if (!clazz.getName().equals(reflectionName)) {
                    continue;
                }
                return true;
            }
            catch (Throwable t) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
            }
        }
        // Each set is cleared once its pass finds nothing, before the next pass builds its own.
        classes.clear();
        // Collects public fields, including inherited ones, plus every field declared here
        // regardless of access.
        final HashSet<Field> fields = new HashSet<Field>();
        try {
            fields.addAll(Arrays.asList(this.fRuntimeClass.getFields()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        try {
            fields.addAll(Arrays.asList(this.fRuntimeClass.getDeclaredFields()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        for (final Field field : fields) {
            try {
                if (!field.getType().getName().equals(reflectionName)) {
                    continue;
                }
                return true;
            }
            catch (Throwable t) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
            }
        }
        fields.clear();
        final HashSet<Method> methods = new HashSet<Method>();
        try {
            methods.addAll(Arrays.asList(this.fRuntimeClass.getMethods()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        try {
            methods.addAll(Arrays.asList(this.fRuntimeClass.getDeclaredMethods()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        // A method matches on its return type or on any parameter type; thrown exception types are
        // not examined.
        for (final Method method : methods) {
            try {
                if (method.getReturnType().getName().equals(reflectionName)) {
                    return true;
                }
            }
            catch (Throwable t) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
            }
            // If fetching the parameter types fails, this method's parameters are skipped and the
            // loop continues with the next method.
            Class[] parameterTypes = null;
            try {
                parameterTypes = method.getParameterTypes();
            }
            catch (Throwable t) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
            }
            if (parameterTypes != null) {
                for (final Class parameter : parameterTypes) {
                    try {
                        if (!parameter.getName().equals(reflectionName)) {
                            continue;
                        }
                        return true;
                    }
                    catch (Throwable t) {
                        DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
                    }
                }
            }
        }
        methods.clear();
        final HashSet<Constructor> constructors = new HashSet<Constructor>();
        try {
            constructors.addAll(Arrays.asList(this.fRuntimeClass.getConstructors()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        try {
            constructors.addAll(Arrays.asList(this.fRuntimeClass.getDeclaredConstructors()));
        }
        catch (Throwable t) {
            DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
        }
        // Constructors have no return type, so only their parameter types are compared.
        for (final Constructor constructor : constructors) {
            Class[] parameterTypes = null;
            try {
                parameterTypes = constructor.getParameterTypes();
            }
            catch (Throwable t) {
                DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
            }
            if (parameterTypes != null) {
                for (final Class parameter : parameterTypes) {
                    try {
                        if (!parameter.getName().equals(reflectionName)) {
                            continue;
                        }
                        return true;
                    }
                    catch (Throwable t) {
                        DGRuntimeClass.logger.trace(DGRuntimeClass.kModule, "", t);
                    }
                }
            }
        }
        constructors.clear();
        // Falls back to annotation presence, which also counts inherited annotations.
        return this.containsAnnotation(iClassName);
    }
}
